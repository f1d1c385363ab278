import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PuzzleTest
{
    /**
     * These are game states, matched against the state field. Game also uses 80 (menu) and 91
     * (title) directly.
     */
    private static final int ROOM = 0, DIALOGUE = 4, REWARD = 6, PUZZLE = 10, CUTSCENE = 30, CARTOON = 31;

    @Test
    public void eachModeStartsAndItsKeysMoveTheBoard()
    {
        // Puzzles opens the mode menu: 0 swap, 1 slide, 2 rotate.
        Game game = Game.start().choose(1);
        // Swap: fire takes the tile under the cursor, an arrow swaps it with its neighbour.
        game.choose(0).await(PUZZLE);
        int[][] before = ready(game);
        // The cursor starts at 0, 0, so the tiles at 0, 0 and 0, 1 trade places.
        game.press(Game.FIRE).press(Game.RIGHT);
        settle(game);
        assertEquals(before[0][0], board(game)[0][1]);
        assertEquals(before[0][1], board(game)[0][0]);

        // Slide: an arrow moves the tile beside the gap into it; with none there, nothing moves.
        game.press(Game.SOFT_RIGHT).choose(1).await(PUZZLE);
        ready(game);
        // Each UP moves the tile below the gap up, so the gap goes down one row until it reaches
        // row 3.
        while((Integer) game.get("Overlay", "emptyY") < 3)
        {
            int x = (Integer) game.get("Overlay", "emptyX"), y = (Integer) game.get("Overlay", "emptyY");
            int below = board(game)[y + 1][x];
            game.press(Game.UP);
            settle(game);
            assertEquals(below, board(game)[y][x]);
        }
        before = board(game);
        // With the gap in the bottom row there is no tile below it, and UP must leave the board
        // unchanged.
        game.press(Game.UP);
        settle(game);
        assertTrue(java.util.Arrays.deepEquals(before, board(game)));
        // A tap on the tile above the gap slides it down; cell x, y is centred on 57 + 42x, 171 + 30y.
        int gapX = (Integer) game.get("Overlay", "emptyX");
        // Row 2 is just above the gap in row 3. For example, gapX 1 is tapped at 99, 231.
        game.tap(57 + 42 * gapX, 171 + 30 * 2);
        settle(game);
        assertEquals(before[2][gapX], board(game)[3][gapX]);
        // After the tap the arrows still slide: up brings that tile back.
        game.press(Game.UP);
        settle(game);
        assertEquals(before[2][gapX], board(game)[2][gapX]);

        // Rotate: an arrow turns the cursor's row or column by one, round the edge.
        game.press(Game.SOFT_RIGHT).choose(2).await(PUZZLE);
        before = ready(game);
        game.press(Game.FIRE).press(Game.LEFT);
        settle(game);
        int[][] after = board(game);
        for(int x = 0; x < 4; x++)
            assertEquals(before[0][(x + 1) % 4], after[0][x]);
        game.press(Game.DOWN);
        settle(game);
        for(int y = 0; y < 4; y++)
            assertEquals(after[(y + 3) % 4][0], board(game)[y][0]);
    }

    @Test
    public void aFreeSolveAboveTheRecordKeepsItAndRecordsShowIt()
    {
        Game game = Game.start().choose(1).choose(0).await(PUZZLE);
        assertEquals(0, game.call("recordOf", 0));
        solve(game);
        assertTrue((Boolean) game.get("Overlay", "solved"));
        // The solved board flashes white while it waits for its scene.
        while((Integer) game.get("flashTimer") == 0 && game.state() == PUZZLE)
            Game.sleep(20);
        assertTrue((Boolean) game.get("puzzleSolved"));
        game.await(DIALOGUE);
        assertEquals("A new record!", game.get("currentText"));
        game.confirmUntil(80);
        int record = ((int[]) game.get("awardCounts"))[0];
        assertTrue(record > 900 && record < 1000);
        assertTrue(((boolean[]) game.get("awardedFlags"))[0]);
        // Extras (2), then records (1), gives state 72; the record must come back from the file
        // store after the restart.
        game = game.restart().choose(2).choose(1).await(72);
        assertEquals(record, ((int[]) game.get("awardCounts"))[0]);
        Game.sleep(300);
        // "Record: 0nnn" is wider than "Locked".
        assertTrue(MenusTest.brightSpan(game, 180) > 50);
    }

    @Test
    public void aFreeSolveBelowTheRecordKeepsTheOldOne() throws IOException
    {
        // 9999 is above the 900 to 1000 that a solve scores in the test above, so the solve counts
        // as no new record.
        Game game = withProgress(0, 0, 0, 0, 9999);
        game.choose(1).choose(0).await(PUZZLE);
        solve(game);
        game.await(DIALOGUE);
        assertEquals("Solved, but no new record.", game.get("currentText"));
        game.confirmUntil(80);
        assertEquals(9999, ((int[]) game.get("awardCounts"))[0]);
    }

    @Test
    public void aTimedWinPlaysTheIntroThenGivesGemsAndTheAward() throws IOException
    {
        Game game = inTheAttic(0, 0);
        assertEquals("Beat the clock!", game.get("currentText"));
        assertTrue((Boolean) game.call("isSceneReady"));
        game.confirmUntil(PUZZLE);
        solve(game);
        game.await(DIALOGUE);
        assertEquals("Solved!", game.get("currentText"));
        game.confirmUntil(REWARD).await(ROOM);
        assertEquals(10, game.get("gemCount"));
        assertTrue((Boolean) game.call("isAwardUnlocked", 0));
        assertEquals(2, game.call("getLevel"));
        // Won: nothing more in the attic.
        game.press(Game.FIRE).await(3);
    }

    @Test
    public void timeUpReturnsToTheRoomWithThePuzzleStillToWin() throws IOException
    {
        Game game = inTheAttic(0, 0).confirmUntil(PUZZLE);
        long end = System.currentTimeMillis() + 200000;
        while(game.state() == PUZZLE && System.currentTimeMillis() < end)
            Game.sleep(500);
        assertEquals(DIALOGUE, game.state());
        assertEquals("Time is up. Try again.", game.get("currentText"));
        game.confirmUntil(ROOM);
        assertEquals(0, game.get("gemCount"));
        assertFalse((Boolean) game.call("isAwardUnlocked", 0));
        game.press(Game.FIRE).await(PUZZLE);
    }

    @Test
    public void theFourthWinPlaysTheEndingAndSavesTheStoryCompleted() throws IOException
    {
        // The cellar, library and garden are won.
        Game game = inTheAttic(4 | 8 | 16, 2 | 4 | 8).confirmUntil(PUZZLE);
        solve(game);
        game.confirmUntil(REWARD).await(CUTSCENE);
        assertEquals(1, game.get("cutsceneIndex"));
        game.confirmUntil(REWARD);
        assertEquals(4, game.get("messageIndex"));
        game.await(CARTOON).press(Game.FIRE).await(80);
        assertEquals(0, game.get("menuId"));
        game = game.restart();
        assertTrue((Boolean) game.get("completed"));
        assertTrue((Boolean) game.call("isAwardUnlocked", 4));
        assertEquals(40, game.get("gemCount"));
    }

    // Continues a saved story in the attic, its item found, and starts its timed puzzle.
    private static Game inTheAttic(int won, int awards) throws IOException
    {
        // Gems are 10 for each room won. For example, 4 | 8 | 16 has three bits, giving 30, and
        // the attic win then makes 40.
        Game game = withProgress(won, awards, 1, 30 * Integer.bitCount(won) / 3, 0);
        // Play opens a menu whose item 0 leads to the room. Fire there starts the puzzle, whose
        // intro dialogue follows.
        return game.choose(0).await(80).choose(0).await(ROOM).press(Game.FIRE).await(PUZZLE).await(DIALOGUE);
    }

    // Writes a saved story in the game's own record format, then starts the game on it.
    private static Game withProgress(int won, int awards, int room, int gems, int record) throws IOException
    {
        // Field order and widths must match what the game reads. A field added or dropped shifts
        // every later one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("en");
        // This is the volume; 33 is the value sound on gives.
        out.writeByte(33);
        out.writeBoolean(true);
        out.writeByte(awards);
        // Each of the three records is an int and a set flag. Record 0 is the free swap one, read
        // back as awardCounts[0].
        out.writeInt(record);
        out.writeBoolean(record > 0);
        for(int i = 0; i < 2; i++)
        {
            out.writeInt(0);
            out.writeBoolean(false);
        }
        out.writeBoolean(true);
        out.writeBoolean(false);
        // room, visited, looked at, won, character, coins, gems, play time
        out.write(new byte[] {(byte) room, 31, 3, (byte) won, 0, 2, (byte) gems, 0, 0, 0});
        byte[] items = new byte[20];
        // -1 marks an empty item slot; only slots 0 and 1 hold items.
        java.util.Arrays.fill(items, (byte) -1);
        items[0] = 0;
        items[1] = 1;
        out.write(items);
        // A game is started and ended so that its screen object can write the store with its own
        // saveRecord. boot(true) then starts a new MIDlet without deleting it.
        Game game = Game.start();
        game.destroy();
        game.call("saveRecord", 0, bytes.toByteArray());
        return Game.boot(true).toMenu();
    }

    private static int[][] board(Game game)
    {
        int[][] values = (int[][]) game.get("Overlay", "values");
        // Each row is cloned because values is the live array the game changes. Without the
        // copies, a saved board would change along with it.
        int[][] copy = new int[4][];
        for(int y = 0; y < 4; y++)
            copy[y] = values[y].clone();
        return copy;
    }

    // Waits until the board is shuffled and takes keys.
    private static int[][] ready(Game game)
    {
        // Keys are taken only once shuffling has finished and the wait ticks have run out; a board
        // read earlier could still change.
        while((Integer) game.get("Overlay", "shuffleCount") > 0 || (Integer) game.get("Overlay", "waitTicks") > 0)
            Game.sleep(50);
        return board(game);
    }

    private static void settle(Game game)
    {
        while((Boolean) game.get("Overlay", "sliding"))
            Game.sleep(20);
    }

    /**
     * Brings the swap board to solved with its own keys, tile 0 first: the cursor goes to the
     * tile, fire takes it, and it is swapped left or right along its row, then up its column.
     */
    private static void solve(Game game)
    {
        ready(game);
        for(int tile = 0; tile < 16; tile++)
        {
            int[][] values = board(game);
            int x = 0, y = 0;
            // Every tile 0 to 15 is on the board once, so the scan always finds it before running
            // off the end.
            while(values[y][x] != tile)
                if(++x == 4)
                {
                    x = 0;
                    y++;
                }
            if(x == tile % 4 && y == tile / 4)
                continue;
            int cursorX = (Integer) game.get("Overlay", "cursorX"), cursorY = (Integer) game.get("Overlay", "cursorY");
            game.press(x > cursorX ? Game.RIGHT : Game.LEFT, Math.abs(x - cursorX));
            game.press(y > cursorY ? Game.DOWN : Game.UP, Math.abs(y - cursorY));
            // Fire takes the tile under the cursor. The second fire, after the moves, puts it
            // down.
            game.press(Game.FIRE);
            // Every lower tile is already in place, so this tile lies at or after its cell in
            // reading order. Moving along its row and then up its column never crosses a placed
            // cell.
            for(; x != tile % 4; x += x < tile % 4 ? 1 : -1)
                swap(game, x < tile % 4 ? Game.RIGHT : Game.LEFT);
            for(; y != tile / 4; y--)
                swap(game, Game.UP);
            game.press(Game.FIRE);
        }
    }

    // Swaps the taken tile with its neighbour, then waits for the slide to end.
    private static void swap(Game game, int key)
    {
        int[][] before = board(game);
        game.press(key);
        // sliding may not be set yet just after the press, so the wait first looks for the board
        // to change, then for the slide to end.
        while(java.util.Arrays.deepEquals(before, board(game)))
            Game.sleep(20);
        settle(game);
    }
}
