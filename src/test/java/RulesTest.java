/*
 * Tests static helpers of Main and BaseCanvas directly, with no MIDlet booted. They cover
 * findChunk reading and rewriting a PNG chunk, the string replacers, and digit arrays counted
 * against per-digit limits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The rules beneath the screens: PNG chunks, string templates and digit counters. */
public class RulesTest
{
    @Test
    public void findChunkReadsAChunkAndWritesItInPlaceWithANewCrc() throws Exception
    {
        // ImageIO writes a 4x4 indexed PNG whose one-colour palette makes PLTE exactly 3 bytes
        // long.
        byte[] red = {(byte) 200, 0, 0};
        IndexColorModel palette = new IndexColorModel(8, 1, new byte[] {red[0]}, new byte[] {0}, new byte[] {0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, palette), "png", bytes);
        byte[] png = bytes.toByteArray();

        assertArrayEquals(red, Main.findChunk("PLTE", png, null));
        // Given an array, findChunk writes it over the chunk's data inside png itself.
        Main.findChunk("PLTE", png, new byte[3]);
        assertArrayEquals(new byte[3], Main.findChunk("PLTE", png, null));
        // The CRC after the chunk covers its type and data, as java.util.zip.CRC32 counts it.
        int at = indexOf(png, "PLTE");
        CRC32 crc = new CRC32();
        crc.update(png, at, 4 + 3);
        // at points to the type name, so the data sits at at+4 to at+6 and the big-endian CRC at
        // at+7 to at+10.
        int written = (png[at + 7] & 255) << 24 | (png[at + 8] & 255) << 16 | (png[at + 9] & 255) << 8 | png[at + 10] & 255;
        assertEquals((int) crc.getValue(), written);
        assertEquals(0, ImageIO.read(new java.io.ByteArrayInputStream(png)).getRGB(0, 0) & 0xFFFFFF);
    }

    @Test
    public void replaceStringReplacesEveryMatchAndReplaceAllEachPair()
    {
        assertEquals("a-b-c", BaseCanvas.replaceString("a%x%b%x%c", "%x%", "-"));
        assertEquals("3 of 40", BaseCanvas.replaceAll("%n% of %t%", new String[] {"%n%", "%t%"}, new int[] {3, 40}));
        assertEquals("none", BaseCanvas.replaceInt("none", "%n%", 1));
    }

    @Test
    public void digitsCarryAndBorrowAtTheirWrapsAndStopAtTheirEnds()
    {
        // Each digit counts up to its own limit, and carries run leftward. {0,5,9} becomes
        // {1,0,0}, while {9,5,9}, every digit at its limit, keeps 9 in front.
        int[] wraps = {9, 5, 9};
        int[] time = {0, 5, 9};
        Main.incrementDigits(time, wraps);
        assertArrayEquals(new int[] {1, 0, 0}, time);
        time = new int[] {9, 5, 9};
        Main.incrementDigits(time, wraps);
        assertEquals(9, time[0]);

        int[] clock = {0, 1, 0, 0};
        int[] clockWraps = {0, 9, 5, 9};
        // Borrowing: {0,1,0,0} becomes {0,0,5,9} and returns true; all zeros return false and stay
        // unchanged.
        assertTrue(Main.decrementDigits(clock, clockWraps));
        assertArrayEquals(new int[] {0, 0, 5, 9}, clock);
        clock = new int[] {0, 0, 0, 0};
        assertFalse(Main.decrementDigits(clock, clockWraps));
        assertArrayEquals(new int[] {0, 0, 0, 0}, clock);
    }

    private static int indexOf(byte[] data, String type)
    {
        // The loop ends only at a match; with none, new String reads past the array and throws.
        for(int i = 0; ; i++)
            if(new String(data, i, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals(type))
                return i;
    }
}
