/*
 * Drives the submenus of the main menu through Game and checks what they set. Each test starts the
 * MIDlet, picks items by index with choose and waits for a state number. It then checks fields of
 * the running canvas, read by reflection, or pixels of its 240x400 back buffer. Game.start deletes
 * the record store and restart keeps it, which lets the options test see its settings outlast a
 * restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenusTest
{
    /**
     * Indices into the main menu, whose items StartTest lists as Play, Puzzles, Extras, Options,
     * Help, About and Exit.
     */
    private static final int EXTRAS = 2, OPTIONS = 3, HELP = 4, ABOUT = 5;

    @Test
    public void helpScrollsWithKeysAndArrowsAndBackClosesIt()
    {
        Game game = Game.start().choose(HELP).await(82);
        Game.sleep(500);
        assertEquals(2, game.call("getScrollFlags"));
        // Three presses of down must move scrollOffset above 0, so the help text has to be taller
        // than its view.
        game.press(Game.DOWN, 3);
        int offset = (Integer) game.get("scrollOffset");
        assertTrue(offset > 0);
        // the up arrow, left of the centre of the bar
        game.tap(95, 380);
        assertTrue((Integer) game.get("scrollOffset") < offset);
        // Soft right works as back: menuId 0 is the main menu, and Help stays selected there.
        game.press(Game.SOFT_RIGHT).await(80);
        assertEquals(0, game.get("menuId"));
        assertEquals(HELP, game.get("selectedIndex"));
    }

    @Test
    public void aboutShowsTheVersionOfTheJar()
    {
        Game game = Game.start().choose(ABOUT).await(82);
        assertTrue(((String) game.get("textBody")).contains("Version 1.0.0"));
    }

    @Test
    public void awardsTurnPagesAndDrawLockedAwardsBlanked()
    {
        // Award image arrays are read as the canvas holds them, before anything is drawn.
        Game game = Game.start().choose(EXTRAS).choose(0).await(71);
        Image[] open = (Image[]) game.get("awardImages");
        Image[] locked = (Image[]) game.get("awardImagesDim");
        // rgb gives the first pixel and the pixel count, so for images of one size this compares
        // their first pixels.
        assertNotEquals(rgb(open[0]), rgb(locked[0]));
        // The locked award is drawn with its palette blanked.
        Game.sleep(300);
        // The sleep lets a frame be drawn, so the point below the centre reads black, 0, where the
        // locked award is.
        assertEquals(0, game.pixel(120, 270));
        game.press(Game.RIGHT, 2);
        assertEquals(2, game.get("awardSlot"));
        // the left arrow
        game.tap(95, 380);
        assertEquals(1, game.get("awardSlot"));
        // Back lands on menuId 3 with item 0 selected, the item that opened the awards.
        game.press(Game.SOFT_RIGHT).await(80);
        assertEquals(3, game.get("menuId"));
        assertEquals(0, game.get("selectedIndex"));
    }

    @Test
    public void recordsShowLockedWhereNoRecordIsSet()
    {
        Game game = Game.start().choose(EXTRAS).choose(1).await(72);
        Game.sleep(300);
        // "Locked" is 34 pixels wide, centred; a record's line would be wider.
        assertTrue(brightSpan(game, 180) <= 34);
        assertTrue(brightSpan(game, 180) > 20);
    }

    @Test
    public void statsShowFourRowsOneByOne()
    {
        Game game = Game.start().choose(EXTRAS).choose(2).await(70);
        boolean[] lit = (boolean[]) game.get("itemLit");
        // The rows light one by one, so the test waits 1.5 s before it expects all four lit.
        Game.sleep(1500);
        assertFalse((Boolean) game.get("useShortList"));
        assertEquals(4, game.get("itemCount"));
        assertTrue(lit[0] && lit[1] && lit[2] && lit[3]);
    }

    @Test
    public void soundAndVibrationToggleAndSurviveARestart()
    {
        // In options, item 0 toggles sound and item 1 toggles vibration; a first press of each
        // turns it off.
        Game game = Game.start().choose(OPTIONS).choose(0).choose(1);
        assertEquals(0, game.get("volume"));
        assertFalse((Boolean) game.get("vibrationEnabled"));
        assertArrayEquals(new String[] {"Sound: off", "Vibration: off", "Language"}, (String[]) game.get("menuItems"));
        game = game.restart();
        assertEquals(0, game.get("volume"));
        assertFalse((Boolean) game.get("vibrationEnabled"));
        // Toggling sound again after the restart sets the volume to 33.
        game.choose(OPTIONS).choose(0).await(80);
        assertEquals(33, game.get("volume"));
    }

    @Test
    public void aLanguageShowsTheMenusInItAndBackReturnsWhereItCameFrom()
    {
        Game game = Game.start().choose(OPTIONS).choose(2).await(80);
        assertArrayEquals(new String[] {"English", "Español"}, (String[]) game.get("menuItems"));
        // After Español is chosen the options menu returns, menuId 4, in Spanish and with
        // Language, index 2, selected.
        game.choose(1).await(80);
        assertEquals("es", game.get("localePrefix"));
        assertEquals(4, game.get("menuId"));
        assertEquals("Idioma", ((String[]) game.get("menuItems"))[2]);
        assertEquals(2, game.get("selectedIndex"));
        game.press(Game.SOFT_RIGHT).await(80);
        assertEquals("Jugar", ((String[]) game.get("menuItems"))[0]);
        assertEquals(OPTIONS, game.get("selectedIndex"));
    }

    @Test
    public void pauseKeepsTheStateUntilAKey()
    {
        Game game = Game.start().choose(HELP).await(82);
        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        // Showing a Form hides the canvas, which moves the game to state 90 with halted set.
        display.setCurrent(new Form("call"));
        game.await(90);
        assertTrue((Boolean) game.get("halted"));
        display.setCurrent(canvas);
        Game.sleep(500);
        // Showing the canvas again does not resume the game; only a key press brings back state
        // 82.
        assertEquals(90, game.state());
        game.press(Game.FIRE).await(82);
        assertFalse((Boolean) game.get("halted"));
    }

    @Test
    public void theComboUnlocksEveryAward()
    {
        Game game = Game.start();
        assertFalse((Boolean) game.call("isAwardUnlocked", 0));
        // The keys 1, 9, 7, 9 pressed on the main menu unlock all five awards, 0 to 4.
        game.press(Game.NUM1).press(Game.NUM9).press(Game.NUM7).press(Game.NUM9);
        for(int i = 0; i < 5; i++)
            assertTrue((Boolean) game.call("isAwardUnlocked", i));
    }

    /**
     * A cheap fingerprint of an image: its first pixel and its pixel count.
     */
    private static int[] rgb(Image image)
    {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new int[] {rgb[0], rgb.length};
    }

    // Width of the text drawn in a band of rows around y
    static int brightSpan(Game game, int y)
    {
        // The bounds start crossed, so a band with no bright pixel gives -1 - 240 + 1 = -240 and
        // fails any span check.
        int left = 240, right = -1;
        for(int row = y - 6; row < y + 6; row++)
            for(int x = 0; x < 240; x++)
                if((game.pixel(x, row) >> 16) > 0xC0)
                {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
        return right - left + 1;
    }
}
