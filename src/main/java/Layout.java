/**
 * Heights of the screen's header image and soft-key bar, set when the assets load.
 */
public final class Layout
{
    /**
     * Both stay 0 until set.
     */
    public static int headerHeight, footerHeight;
}
