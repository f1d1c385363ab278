/*
 * Drives a Game harness through the story with JUnit. Each test starts its own game through the
 * helpers, sends presses and taps, waits on state numbers and reads fields by name to check text,
 * rooms, items, play time and saving. newGame feeds skipIntro, which feeds inTheHall, so most
 * tests begin in the hall's room state. The save test replaces its Game with the one restart
 * returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest
{
    /**
     * State numbers that await and state() are compared against; moves between scenes pass through
     * STRIPE first.
     */
    private static final int ROOM = 0, INVENTORY = 1, DIALOG = 3, DIALOGUE = 4, STRIPE = 5, CUTSCENE = 30;

    // Play, then a character: the wipe into the intro
    static Game newGame(int character)
    {
        return Game.start().choose(0).await(80).choose(character).await(STRIPE).await(CUTSCENE);
    }

    // Skips both cutscenes of the intro, into the hall's dialogue
    static Game skipIntro(Game game)
    {
        game.press(Game.SOFT_RIGHT);
        // The first press only starts the change of cutscene, so this waits for cutsceneId to
        // leave 0; a second press sent earlier would act on the first cutscene again.
        while((Integer) game.get("cutsceneId") == 0)
            Game.sleep(50);
        return game.press(Game.SOFT_RIGHT).await(DIALOGUE);
    }

    // New game, the intro skipped and the hall's dialogue read
    static Game inTheHall()
    {
        return skipIntro(newGame(0)).confirmUntil(ROOM);
    }

    @Test
    public void aNewGameWithACharacterWatchesTheIntroIntoTheHall()
    {
        Game game = newGame(2);
        // lastChoice keeps the index given to the last choose, here the character 2.
        assertEquals(2, game.get("lastChoice"));
        game.confirmUntil(DIALOGUE).confirmUntil(ROOM);
        assertEquals("Hall", game.get("footerText"));
        assertEquals(0, game.get("room"));
    }

    @Test
    public void theCutsceneChainFadesTheFirstInAndTheSkipGoesOnToTheNext()
    {
        Game game = newGame(0);
        assertEquals(0, game.get("cutsceneId"));
        assertNotNull(game.get("cutsceneImage"));
        game.press(Game.SOFT_RIGHT);
        while((Integer) game.get("cutsceneId") == 0)
            Game.sleep(50);
        // The second has no image: its text starts at once.
        assertNull(game.get("cutsceneImage"));
        assertEquals("The hall is quiet.", game.get("currentText"));
        game.press(Game.SOFT_RIGHT).await(STRIPE).await(DIALOGUE);
        assertEquals(0, game.get("room"));
    }

    @Test
    public void theHallsDialogueShowsItsLinesInOrderWithTheChosenCharacter()
    {
        Game game = skipIntro(newGame(3));
        Image[][] portraits = (Image[][]) game.get("portraits");
        assertEquals("Welcome to the hall. Look around!", game.get("currentText"));
        // Two FIRE presses move this dialogue on by one line, and the next two end it, which sets
        // finished.
        game.press(Game.FIRE).press(Game.FIRE);
        assertEquals("Thanks. Where do these doors lead?", game.get("currentText"));
        // The wait gives currentSprite time to change before it is compared by identity with set
        // 0, frame 3, the character from newGame(3).
        Game.sleep(800);
        // The player's lines use portrait set 0, in the frame of the character chosen.
        assertSame(portraits[0][3], game.get("currentSprite"));
        game.press(Game.FIRE).press(Game.FIRE);
        assertTrue((Boolean) game.get("finished"));
        game.await(ROOM);
    }

    @Test
    public void aWalkChangesTheRoomAndPlaysItsDialogueOnce()
    {
        Game game = inTheHall();
        // the up pad, above the others
        game.tap(120, 340).await(STRIPE).await(DIALOGUE);
        assertEquals(1, game.get("room"));
        assertEquals("Dusty up here.", game.get("currentText"));
        game.confirmUntil(ROOM);
        assertEquals("Attic", game.get("footerText"));
        // No room lies left of the attic.
        game.press(Game.LEFT);
        assertEquals(ROOM, game.state());
        game.press(Game.DOWN).await(STRIPE).await(ROOM);
        assertEquals(0, game.get("room"));
        // The second visit awaits ROOM straight after the stripe; the sleep then checks that no
        // dialogue appears late, so the attic's dialogue plays once.
        game.press(Game.UP).await(STRIPE).await(ROOM);
        Game.sleep(500);
        assertEquals(ROOM, game.state());
        assertEquals(1, game.get("room"));
    }

    @Test
    public void lookingFindsTheItemAndCoinOnceThenNothingMore()
    {
        Game game = inTheHall().press(Game.FIRE).await(DIALOG);
        assertEquals("You found: Lamp", game.get("currentText"));
        // The first look gives one coin and puts item 0, the Lamp, in the first slot.
        assertEquals(1, game.get("coinCount"));
        assertEquals(0, ((int[]) game.get("primaryItems"))[0]);
        game.press(Game.FIRE).await(ROOM).press(Game.FIRE).await(DIALOG);
        assertEquals("Nothing more here.", game.get("currentText"));
        assertEquals(1, game.get("coinCount"));
        // The second look adds no coin and no item, so the next slot stays -1.
        assertEquals(-1, ((int[]) game.get("primaryItems"))[1]);
    }

    @Test
    public void theInventoryShowsTheFoundItemAndItsCursorWrapsAndStops()
    {
        Game game = inTheHall().press(Game.FIRE).await(DIALOG).press(Game.FIRE).await(ROOM);
        // Option 1 of the menu opened by SOFT_RIGHT leads to the inventory.
        game.press(Game.SOFT_RIGHT).await(80).choose(1).await(INVENTORY);
        assertEquals("Lamp", game.call("getItemName", game.call("getSlotItem", 0)));
        assertEquals("A brass lamp that still works.", game.get("currentText"));
        // Columns wrap, rows stop at the edges.
        game.press(Game.LEFT).press(Game.UP);
        // From column 0, LEFT wraps to 4, so the grid has five columns; UP at row 0 stays at 0.
        assertEquals(4, game.get("cursorCol"));
        assertEquals(0, game.get("cursorRow"));
        // Five DOWN presses from row 0 stop at 3, so there are four rows.
        game.press(Game.DOWN, 5);
        assertEquals(3, game.get("cursorRow"));
        // A tap picks the cell under it: the first one.
        int boxX = (Integer) game.get("boxX"), boxY = (Integer) game.get("boxY");
        // An offset of 20 from the box's corner lands inside cell 0.
        game.tap(boxX + 20, boxY + 20);
        assertEquals(0, game.get("cellIndex"));
        game.press(Game.SOFT_RIGHT).await(ROOM);
    }

    @Test
    public void aMinuteOfStoryAddsAMinuteOfPlayTime()
    {
        Game game = inTheHall();
        int[] time = (int[]) game.get("valueDigits");
        long end = System.currentTimeMillis() + 90000;
        // Polls until the third digit turns nonzero, with 90 seconds as the limit so that a
        // stalled clock fails the test instead of hanging it.
        while(time[2] == 0 && System.currentTimeMillis() < end)
            Game.sleep(500);
        assertEquals("0:01", game.call("formatDigits", time, new int[] {0}));
    }

    @Test
    public void theMainMenuSavesAndContinueRestoresTheRoomAfterARestart()
    {
        // UP from the hall leads to the attic, whose dialogue is confirmed first.
        Game game = inTheHall().press(Game.UP).await(DIALOGUE).confirmUntil(ROOM);
        // Option 2 of that menu saves; the test then finds menuId back at 0.
        game.press(Game.SOFT_RIGHT).await(80).choose(2).await(80);
        assertEquals(0, game.get("menuId"));
        game = game.restart().choose(0).await(80);
        // After the restart and Play, menuId 1 is shown, and option 0 there restores the attic.
        assertEquals(1, game.get("menuId"));
        game.choose(0).await(ROOM);
        assertEquals(1, game.get("room"));
        assertEquals("Attic", game.get("footerText"));
    }
}
