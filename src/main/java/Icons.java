import javax.microedition.lcdui.Graphics;

/**
 * The items of the story: each one's icon frame, name index and description index.
 */
public final class Icons
{
    /**
     * Each row: icon frame, name index, description index, one for each item 0 to 4.
     */
    private static final int[][] ITEMS = {{0, 0, 0}, {1, 1, 1}, {2, 2, 2}, {3, 3, 3}, {4, 4, 4}};
    // 22x22 item icons, handed on by GameScreen.loadGameAssets
    public static Sprite sprite;

    public static void draw(Graphics g, int item, int x, int y)
    {
        // 11 is half of the 22-pixel icon, so x and y are its centre.
        sprite.draw(g, x - 11, y - 11, ITEMS[item][0]);
    }

    public static int getIndex(int item, int column)
    {
        return ITEMS[item][column];
    }
}
