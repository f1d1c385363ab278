import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step, not part of the MIDlet: makes the jar's resources from the readable files in
 * src/main/data. Run as: java Pack.java <data folder> <output folder>
 * - <locale>/<name>.txt and locales.txt, langs.txt: string tables, an int count and then that
 *   many UTF strings, one for each line, as /<locale>_<name>.bin and /<name>.bin.
 * - art.txt: blank placeholder images, silent sounds, the dialogue records and the font file,
 *   alone or as the blocks of a pack, each block a 4-byte length and its bytes.
 */
public final class Pack
{
    /**
     * The data folder, set by main before anything reads through lines().
     */
    private static File data;

    public static void main(String[] args) throws IOException
    {
        data = new File(args[0]);
        File out = new File(args[1]);
        // Creates the output folder so the writes below have somewhere to go; an existing folder
        // is left as it is.
        out.mkdirs();
        // These two tables keep every line, blank or # ones too, while the loop below reads
        // locales.txt through lines(), which drops them.
        writeStrings(new File(data, "locales.txt"), new File(out, "locales.bin"));
        writeStrings(new File(data, "langs.txt"), new File(out, "langs.bin"));
        // Each listed locale must have a folder of that name, and every file in it becomes a
        // table, e.g. en/menu.txt gives en_menu.bin.
        for(String locale : lines("locales.txt"))
            for(File file : new File(data, locale).listFiles())
                writeStrings(file, new File(out, locale + "_" + file.getName().replace(".txt", ".bin")));

        // Insertion order keeps the packs in the order art.txt first names them, and a pack's
        // blocks in the order of its lines.
        Map<String, ByteArrayOutputStream> packs = new LinkedHashMap<>();
        for(String line : lines("art.txt"))
        {
            // Single spaces divide the fields: the output name, the kind, then the kind's own
            // arguments.
            String[] f = line.split(" ");
            byte[] bytes;
            // The colour is parsed as a long, so 8 hex digits with the top bit set, e.g. FF336699,
            // fit; the cast keeps those 32 bits as the ARGB int.
            if(f[1].equals("png"))
                bytes = png(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), (int) Long.parseLong(f[5], 16));
            else if(f[1].equals("wav"))
                bytes = wav(Integer.parseInt(f[2]));
            else if(f[1].equals("records"))
                bytes = records(f[2]);
            else
                bytes = font(f[2]);
            // Names ending in .bin collect blocks in memory; any other name is written at once as
            // its own file.
            if(f[0].endsWith(".bin"))
            {
                // A fresh DataOutputStream on the same buffer each time writes straight through,
                // so blocks from lines far apart still append in order.
                DataOutputStream pack = new DataOutputStream(packs.computeIfAbsent(f[0], k -> new ByteArrayOutputStream()));
                pack.writeInt(bytes.length);
                pack.write(bytes);
            }
            else
                Files.write(new File(out, f[0]).toPath(), bytes);
        }
        // Packs are written only after every art line is read, so a pack named on scattered lines
        // comes out whole.
        for(Map.Entry<String, ByteArrayOutputStream> pack : packs.entrySet())
            Files.write(new File(out, pack.getKey()).toPath(), pack.getValue().toByteArray());
    }

    // The lines of a data file, less blank lines and # comments
    private static List<String> lines(String name) throws IOException
    {
        List<String> lines = Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8);
        lines.removeIf(line -> line.isEmpty() || line.startsWith("#"));
        return lines;
    }

    private static void writeStrings(File in, File out) throws IOException
    {
        // Unlike lines(), every line stays, so string n of the table is line n of the file,
        // counting from 0.
        List<String> lines = Files.readAllLines(in.toPath(), StandardCharsets.UTF_8);
        DataOutputStream table = new DataOutputStream(new FileOutputStream(out));
        // The count and the strings are big-endian DataOutput, as DataInputStream reads them; a
        // line over 65535 encoded bytes makes writeUTF throw.
        table.writeInt(lines.size());
        for(String line : lines)
            table.writeUTF(line);
        table.close();
    }

    // One flat colour, as an indexed PNG with a one-entry palette; a sheet holds 8 frames to a row.
    private static byte[] png(int frameWidth, int frameHeight, int frames, int argb) throws IOException
    {
        // For example 10 frames of 22x22 give 8 columns and 2 rows, a 176x44 sheet; 3 frames give
        // 3 columns and 1 row.
        int columns = Math.min(frames, 8);
        int rows = (frames + 7) / 8;
        // Each channel is one byte of the ARGB value: 0x80FF0000 gives alpha 0x80 and red 0xFF.
        IndexColorModel palette = new IndexColorModel(8, 1, new byte[] {(byte) (argb >> 16)}, new byte[] {(byte) (argb >> 8)}, new byte[] {(byte) argb}, new byte[] {(byte) (argb >>> 24)});
        // A new image's pixels are all 0, so every pixel takes the single palette entry; frames
        // must be at least 1, as a 0 width makes the image constructor throw.
        BufferedImage image = new BufferedImage(frameWidth * columns, frameHeight * rows, BufferedImage.TYPE_BYTE_INDEXED, palette);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // Silence: 8-bit mono PCM at 8000 Hz
    private static byte[] wav(int millis) throws IOException
    {
        // 8000 one-byte samples a second is 8 a millisecond: 250 ms gives 2000 data bytes.
        int samples = 8 * millis;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV fields are little-endian and DataOutputStream writes big-endian, hence every
        // reverseBytes. 36 is the header bytes after this field: 4 for WAVE, 24 for the fmt chunk,
        // 8 for the data chunk header.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        // A 16-byte fmt chunk: format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes a second, 1-byte
        // blocks, 8 bits.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        // 8-bit PCM is unsigned, so 128 is the centre line, silence.
        for(int i = 0; i < samples; i++)
            out.write(128);
        return bytes.toByteArray();
    }

    // 5 bytes a record: scene, variant, portrait (set in the high nibble, -1 for none), text index
    private static byte[] records(String name) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(String line : lines(name))
        {
            String[] f = line.split(" ");
            // With a set below 0 the whole byte is 0xFF and the fourth field is not read.
            // Otherwise set and portrait must each be 0 to 15: set 2, portrait 5 give 0x25.
            int set = Integer.parseInt(f[2]);
            out.writeByte(Integer.parseInt(f[0]));
            out.writeByte(Integer.parseInt(f[1]));
            out.writeByte(set < 0 ? -1 : set << 4 | Integer.parseInt(f[3]));
            // writeShort keeps the low 16 bits of the text index.
            out.writeShort(Integer.parseInt(f[4]));
        }
        return bytes.toByteArray();
    }

    // Height, line height, spacing and space width, the characters covered, then their widths
    private static byte[] font(String name) throws IOException
    {
        List<String> lines = lines(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first line's numbers become one byte each; Font reads exactly four.
        for(String metric : lines.get(0).split(" "))
            out.writeByte(Integer.parseInt(metric));
        StringBuilder chars = new StringBuilder();
        ByteArrayOutputStream widths = new ByteArrayOutputStream();
        for(String line : lines.subList(1, lines.size()))
        {
            // A line such as "5 abc" gives a, b and c a width of 5 each.
            String group = line.substring(line.indexOf(' ') + 1);
            chars.append(group);
            for(int i = 0; i < group.length(); i++)
                widths.write(Integer.parseInt(line.substring(0, line.indexOf(' '))));
        }
        // The widths follow in the order of chars, one per char, which is how Font sizes its width
        // array.
        out.writeUTF(chars.toString());
        out.write(widths.toByteArray());
        return bytes.toByteArray();
    }
}
