import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theSplashesAndTheTitleLeadToTheMainMenu()
    {
        // boot rather than start, so the splashes and the title are watched rather than passed.
        Game game = Game.boot(false);
        while((Integer) game.get("splash") < 3)
            Game.sleep(50);
        // Both sounds load on the tests' null sound device.
        assertEquals(2, game.get("playerCount"));
        // The title waits for a key.
        Game.sleep(1500);
        assertEquals(91, game.state());
        game.press(Game.FIRE).await(80);
        assertEquals(0, game.get("menuId"));
        assertArrayEquals(new String[] {"Play", "Puzzles", "Extras", "Options", "Help", "About", "Exit"}, (String[]) game.get("menuItems"));
    }

    @Test
    public void exitThenYesEndsTheMidlet()
    {
        Game game = Game.start().choose(6).await(80);
        // Menu 8 asks whether to quit; its item 0 ends the MIDlet and item 1 returns to the main
        // menu.
        assertEquals(8, game.get("menuId"));
        game.choose(0);
        assertTrue(game.destroyed());
        assertFalse((Boolean) game.get("running"));
    }

    @Test
    public void exitThenNoAndBackReturnToTheMainMenu()
    {
        Game game = Game.start().choose(6).choose(1).await(80);
        assertEquals(0, game.get("menuId"));
        assertEquals(6, game.get("selectedIndex"));
        // Back on the main menu asks to quit too.
        game.press(Game.SOFT_RIGHT).await(80);
        assertEquals(8, game.get("menuId"));
        game.press(Game.SOFT_RIGHT).await(80);
        assertEquals(0, game.get("menuId"));
    }

    @Test
    public void wrapTextBreaksLinesAtSpacesByTheFontsWidths()
    {
        Game game = Game.start();
        // "Solve" is 7+6+3+5+6 = 27 pixels wide, a space 3, "it" 3+4.
        int[] lines = (int[]) game.call("wrapText", "Solve it Solve", 40, new int[20]);
        // "Solve it" is 27 + 3 + 7 = 37 and fits in 40. Adding " Solve" would need 37 + 3 + 27 =
        // 67, so "Solve" starts line two.
        assertEquals(37, lines[0]);
        assertEquals(14 + 12, lines[1]);
        // width, top, start and length of each line, then -1
        assertArrayEquals(new int[] {37, 0, 0, 8, 27, 14, 9, 5, -1}, Arrays.copyOfRange(lines, 2, 11));
        // A word wider than the line is cut where it runs out of room.
        lines = (int[]) game.call("wrapText", "Solvesolve", 30, new int[20]);
        // lines[5] is the first line's length. "Solve" is 27 pixels, and the next letter would
        // pass 30, so the cut comes after 5 characters.
        assertEquals(5, lines[5]);
        assertTrue(lines[6] > 0);
    }
}
