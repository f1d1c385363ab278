/**
 * Holds only constant tables for implementing classes: width, height, centre x and base y for four
 * sprites, lists of animation frames, and a 24-entry table of frame numbers. Each ANIMATIONS row
 * is a frame list; the two rows ending in -1 stop there, and several rows share the same arrays.
 */
public interface Updatable
{
    
    static final int[] SPRITE_WIDTHS = new int[] { 27, 27, 40, 26 };
    static final int[] SPRITE_HEIGHTS = new int[] { 38, 38, 40, 48 };
    static final int[] SPRITE_CENTER_X = new int[] { 13, 13, 20, 12 };
    static final int[] SPRITE_BASE_Y = new int[] { 35, 35, 36, 44 };
    static final byte[] PING_PONG_FRAMES = new byte[] { 0, 1, 2, 3, 2, 1 };
    static final byte[] LOOP_FRAMES = new byte[] { 16, 17, 18, 17 };
    static final byte[] BLINK_FRAMES = new byte[] { 19, 20 };
    static final byte[] STEP_OFFSETS = new byte[] { 12, 8, 4, 0 };
    // frame sequences; -1 ends a sequence that does not loop
    static final byte[][] ANIMATIONS = new byte[][] { LOOP_FRAMES, { 2 }, PING_PONG_FRAMES, { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 4, 5, -1 }, { 5, 4, 3, 2, 1, 0, 1, 0 }, { 11 }, { 12 }, LOOP_FRAMES, { 27, 28 }, { 25, 24, 25, 26 }, { 7, 8, 9, 10 }, { 21, 22, 23 }, { 12 }, { 0 }, PING_PONG_FRAMES, PING_PONG_FRAMES, { 0, 1, 2, 1, 0, 1, 3, 4 }, { 5, 6 }, { 13, 14, 13, 14, 13, 14, 15, 16, 17, 18, -1 } };
    static final byte[] MIRROR_FRAMES = new byte[] { 3, 2, 1, 0, 7, 6, 5, 4, 12, 13, 14, 15, 8, 9, 10, 11, 19, 20, 20, 17, 18, 21, 22, 23 };

}
