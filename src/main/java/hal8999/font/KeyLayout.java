package hal8999.font;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The machine's character font as a TrueType font file, read as a stream.
 * It is made from the character ROM (256 characters of 8 rows, one byte a row, bit 7 the
 * leftmost pixel); character code c is at U+F000 + c.
 */
public final class KeyLayout extends ByteArrayInputStream {
    // names by nameID: copyright, family, subfamily, unique name, full name, version, PostScript name
    private static final String[] NAMES = {null, "MB-6880", "Regular", "MB-6880 Character ROM", "MB-6880",
            "Version 1.0", "MB-6880"};
    // seconds from 1904-01-01 (TrueType dates) to 1970-01-01
    private static final long EPOCH_1904 = 2082844800L;

    /**
     * @param fontPath the character ROM file
     * @param fontOffset where the font starts in the file
     */
    public KeyLayout(String fontPath, long fontOffset) throws IOException {
        // Milliseconds become seconds, then move to the 1904 epoch. A missing file has
        // lastModified 0, so the font is dated at the Unix epoch.
        super(build(readRom(fontPath, fontOffset), new File(fontPath).lastModified() / 1000 + EPOCH_1904));
    }

    /** The ROM's rows: [code][row]. */
    private static int[][] readRom(String fontPath, long fontOffset) throws IOException {
        int[][] rows = new int[256][8];
        try (InputStream stream = new BufferedInputStream(new FileInputStream(fontPath))) {
            // Skips by single reads, since past the end read just returns -1.
            for (long skipped = 0; skipped < fontOffset; ++skipped)
                stream.read();
            for (int code = 0; code < rows.length; ++code) {
                // A short file reads -1, which & 0xFF turns into 0xFF, so missing rows come out
                // with every pixel set.
                for (int row = 0; row < rows[code].length; ++row)
                    rows[code][row] = stream.read() & 0xFF;
            }
        }
        return rows;
    }

    /** Puts the tables together: the offset table, the table directory (sorted by tag) and the tables. */
    private static byte[] build(int[][] glyph_texts, long time) {
        FontHeader fontHead = new FontHeader();
        FontData fontData = new GlyphDataTable(fontHead, time, time, glyph_texts, NAMES);
        // Array order is write order and must match the directory's tag order: OS/2, cmap, glyf,
        // head, hhea, hmtx, loca, maxp, name, post. Upper case sorts before lower case.
        Table[] tables = new Table[10];
        tables[1] = new CmapTableWriter(fontHead, 1, fontData, fontData.glyphs);   // before OS/2: fills the code ranges
        tables[0] = new Os2Table(fontHead, 0, fontData);
        tables[2] = new GlyfTableWriter(fontHead, 2, fontData.glyphs);
        tables[3] = new HeadTableWriter(fontHead, 3, fontData);
        tables[4] = new MetricsTableWriter(fontHead, 4);                            // hhea
        tables[5] = new HmtxTableWriter(fontHead, 5);
        tables[6] = new LocaTableWriter(fontHead, 6);
        tables[7] = new MaxpTableWriter(fontHead, 7);
        tables[8] = new NameTableWriter(fontHead, 8, fontData);
        tables[9] = new MetricsTableWriter(fontHead, 9, fontData);                  // post

        // The size is the 12-byte offset table, plus a 16-byte directory entry per table, plus
        // each table padded to 4 bytes (a length of 54 takes 56).
        int size = 12 + 16 * tables.length;
        for (Table table : tables) size += table.length + 3 & ~3;
        int[] data = new int[size];
        // For 10 tables this gives searchRange 8 * 16 = 128, entrySelector 3 and rangeShift 2 * 16
        // = 32. The leading 1, 0 is version 0x00010000.
        int searchRange = Integer.highestOneBit(tables.length);
        int[] header = {1, 0, tables.length, searchRange * 16, Integer.numberOfTrailingZeros(searchRange),
                (tables.length - searchRange) * 16};
        for (int i = 0; i < header.length; i++) {
            // Each header value is stored as a big-endian 16-bit word.
            data[2 * i] = header[i] >>> 8 & 0xff;
            data[2 * i + 1] = header[i] & 0xff;
        }
        int offset = 12 + 16 * tables.length, headOffset = 0;
        for (Table table : tables) {
            // head's offset is kept so the table can be written again with the adjustment.
            if (table == tables[3]) headOffset = offset;
            offset = table.writeTable(data, offset, fontHead);
        }

        // head again, now with the adjustment that makes the whole file sum to 0xB1B0AFBA
        int sum = 0;
        // Sums big-endian 32-bit words, wrapping on overflow. size is a multiple of 4 because
        // every part is padded, and checkSumAdjustment is still 0 at this point.
        for (int i = 0; i < size; i += 4)
            sum += data[i] << 24 | data[i + 1] << 16 | data[i + 2] << 8 | data[i + 3];
        fontHead.checkSumAdjustment = 0xB1B0AFBA - sum;
        // Written over the first head, at the same offset.
        tables[3].writeTable(data, headOffset, fontHead);

        byte[] bytes = new byte[size];
        // data holds byte values 0-255, and the cast keeps the low 8 bits.
        for (int i = 0; i < size; i++) bytes[i] = (byte) data[i];
        return bytes;
    }
}
