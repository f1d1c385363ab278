import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet
{
    private Screen screen;
    private Display display;
    private static int[] crcTable;

    public Main()
    {
        display = Display.getDisplay(this);
        screen = new Screen(this, display);
    }



    static
    {
        System.gc();
        crcTable = null;
    }

    /* Standard MIDP12 midlet procedures */
    public final void startApp()
    {
        display.setCurrent(screen);
        screen.start();
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag)
    {
        screen.stop();
    }

    private static void writeInt(byte[] dest, int offset, int value)
    {
        dest[offset] = (byte)(255 & value >> 24);
        dest[offset+1] = (byte)(255 & value >> 16);
        dest[offset+2] = (byte)(255 & value >>  8);
        dest[offset+3] = (byte)(255 & value);
    }

    /**
    * Walks the chunks that follow the 8-byte signature of src. Returns a copy of the
    * data of the chunk called name, or, if newData is given, overwrites that data instead.
    * The length and CRC of every chunk are written back.
    */
    public static byte[] findChunk(String name, byte[] src, byte[] newData)
    {
        // Chunks start right after the 8-byte file signature; each chunk is a 4-byte big-endian
        // length, a 4-byte type, the data and a 4-byte CRC.
        int pos = 8;
        byte extracted[] = null;
        String t;
        while(pos < src.length)
        {
            int len, p;
            // p keeps the start of the length field so the length can be written back once the
            // chunk has been walked.
            len = ((0xFF & src[p = pos++]) << 24) | ((0xFF & src[pos++]) << 16) | ((0xFF & src[pos++]) << 8) | (0xFF & src[pos++]);
            int offset;
            // Type bytes are widened to chars one by one, so only single-byte type names can match
            // name.
            t = new String(new char[] {(char)src[offset = pos++], (char)src[pos++], (char)src[pos++], (char)src[pos++]});
            int dataOffset = pos;
            if(t.equals(name))
            {
                if(newData == null)
                {
                    extracted = new byte[len];
                    System.arraycopy(src, dataOffset, extracted, 0, len);
                }
                else
                {
                   // newData overwrites the chunk in place: it must be no longer than len, or the
                   // bytes that follow are overwritten.
                   System.arraycopy(newData, 0, src, dataOffset, newData.length);
                }
            }
            pos += len;
            writeInt(src, p, len);
            // The CRC covers the type and the data but not the length, starting from all ones and
            // inverted at the end, and is rewritten for every chunk whether or not it matched.
            writeInt(src, pos, ~crc32Update(crc32Update(0xFFFFFFFF, src, offset, 4), src, dataOffset, len));
            // skip the CRC
            pos += 4;
        }
        return extracted;
    }

    private static int crc32Update(int crc, byte data[], int offset, int count)
    {
        // The 256-entry table is built on first use and then kept in the static field.
        if (crcTable == null)
        {
            crcTable = new int[256];
            int i = 256;
            while (--i >= 0)
            {
                int k = i;
                for (int j = 0; j < 8; j++)
                {
                    boolean bit = (k & 1) > 0;
                    k >>>= 1;
                    if (bit)
                        k ^= 0xedb88320;
                }
                // Each entry is the byte value run through eight shifts of the reflected
                // polynomial 0xedb88320.
                crcTable[i] = k;
            }
        }
        while (--count >= 0)
        {
            // The byte is sign-extended, but the mask to 255 keeps the index in range.
            crc = crc >>> 8 ^ crcTable[(crc ^ data[offset++]) & 255];
        }
        return crc;
    }

    /**
    * Counts a multi-digit number down by one; a digit below zero wraps to its value in wrapVals.
    * Returns false, with all digits set to zero, once the number has run out.
    */
    public static boolean decrementDigits(int idata[], int wrapVals[])
    {
        boolean continued = true;
        int i = idata.length;
        while (--i >= 0)
        {
            // Digits are worked from the last one; a borrow moves one place left only when a digit
            // drops below zero.
            int val = idata[i] - 1;
            idata[i] = val;
            if (val >= 0)
                break;
            idata[i] = wrapVals[i];
            if (i == 0)
            {
                // Underflow of the first digit clears the whole number instead of leaving the
                // wrapped values, so a finished countdown always reads all zeros.
                while (i < idata.length)
                    idata[i++] = 0;
                continued = false;
                break;
            }
        }
        return continued;
    }

    /**
    * Counts a multi-digit number up by one; a digit above its value in wrapVals wraps to zero.
    * At its limit the whole number stops.
    */
    public static void incrementDigits(int idata[], int wrapVals[])
    {
        int i = idata.length;
        while (--i >= 0)
        {
            // A carry moves one place left only when the digit passes its wrap value; the first
            // digit saturates, so the count never rolls over.
            int val = idata[i] + 1;
            idata[i] = val;
            if (val <= wrapVals[i])
                break;
            if (i == 0)
            {
                while (i < idata.length)
                    idata[i] = wrapVals[i++];
                break;
            }
            idata[i] = 0;
        }
    }

}
