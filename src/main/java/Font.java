import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game's font: its metrics and the characters it covers come from a .cf file, which holds no
 * glyph art, so each character is drawn with the device's small font in its own cell.
 */
public final class Font
{
    /**
     * Glyphs come from this device font; the advance between them comes only from the file's
     * widths.
     */
    private static final javax.microedition.lcdui.Font DEVICE_FONT = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
    /**
     * Index 0 for ordinary text, 1 for charset characters in style 2.
     */
    private static final int[] COLORS = {0xFFFFFF, 0xFFD040};

    public int height, lineHeight, charSpacing, spaceWidth;
    // 2 draws the characters of the charset in their own colour: scores and the footer
    public int style;
    // While a mask is set, character n drawn since setMask is raised by charOffsets[n]
    public int[] charOffsets;
    /**
     * chars and widths run in parallel: widths[i] is the width of chars.charAt(i).
     */
    private String chars;
    private byte[] widths;
    private String charset = "";
    private boolean[] mask;
    private int drawn;

    /**
    * The file holds height, line height, character spacing and space width as bytes, then the
    * characters it covers as a UTF string, then one width byte for each of them.
    */
    public Font(String path)
    {
        // path.getClass() is String's class, so the path must begin with / to be found from the
        // jar's root rather than String's package.
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        try
        {
            // The four metrics come back unsigned, 0 to 255, in the order Pack writes them.
            height = in.readUnsignedByte();
            lineHeight = in.readUnsignedByte();
            charSpacing = in.readUnsignedByte();
            spaceWidth = in.readUnsignedByte();
            chars = in.readUTF();
            widths = new byte[chars.length()];
            in.readFully(widths);
            in.close();
        }
        catch(IOException e)
        {
        }
    }

    public void setCharset(char[] charset)
    {
        this.charset = new String(charset);
    }

    /**
     * The count restarts here and goes on across draw calls; mask and charOffsets need an entry
     * for every character drawn, spaces included, until the next setMask. null turns masking off.
     */
    public void setMask(boolean[] mask)
    {
        this.mask = mask;
        drawn = 0;
    }

    // Characters the file does not cover have no width and are not drawn.
    public int charWidth(char c)
    {
        // A space always takes spaceWidth, even where the file covers ' '.
        if(c == ' ')
            return spaceWidth;
        int i = chars.indexOf(c);
        // Widths are signed bytes, so a width above 127 would come back negative.
        return i < 0 ? 0 : widths[i];
    }

    public int stringWidth(String text)
    {
        return substringWidth(text, 0, text.length());
    }

    private int substringWidth(String text, int offset, int length)
    {
        int width = 0;
        for(int i = offset; i < offset + length; i++)
            width += charWidth(text.charAt(i));
        // Spacing falls only between characters: widths 5 and 6 with spacing 1 give 12. Empty text
        // gives 0.
        return length > 1 ? width + (length - 1) * charSpacing : width;
    }

    public void draw(Graphics g, String text, int x, int y, int anchor)
    {
        drawSubstring(g, text, 0, text.length(), x, y, anchor);
    }

    public void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor)
    {
        // A shift halves the width: 25 moves x left by 12.
        if((anchor & Graphics.HCENTER) != 0)
            x -= substringWidth(text, offset, length) >> 1;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= substringWidth(text, offset, length);
        // Vertical anchors use height, not lineHeight.
        if((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        else if((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        g.setFont(DEVICE_FONT);
        for(int i = offset; i < offset + length; i++)
        {
            char c = text.charAt(i);
            int dy = 0;
            boolean shown = true;
            if(mask != null)
            {
                // A mask entry and an offset are used for every character, hidden or a space
                // alike, and dy raises the character by that many pixels.
                shown = mask[drawn];
                dy = charOffsets[drawn++];
            }
            if(shown && c != ' ')
            {
                g.setColor(COLORS[style == 2 && charset.indexOf(c) >= 0 ? 1 : 0]);
                g.drawChar(c, x, y - dy, Graphics.TOP | Graphics.LEFT);
            }
            // Hidden characters still advance x, so the visible ones keep their places.
            x += charWidth(c) + charSpacing;
        }
    }
}
