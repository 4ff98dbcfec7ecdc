package hal8999.font;

/**
 * The font-wide measures and the values the tables pass to each other.
 * Filled in while the glyphs are made, read by the table writers.
 */
final class FontHeader {
    // glyphs
    int glyphCount;
    int hMetricCount;            // advance widths in hmtx
    int[] advanceWidths;
    int[] leftSideBearings;
    /**
     * The extra last entry is where the last glyph ends, so glyph g spans glyphOffsets[g] to
     * glyphOffsets[g + 1].
     */
    int[] glyphOffsets;          // place of each glyph in glyf, glyphCount + 1 entries
    /**
     * Short loca stores offset / 2 in 16 bits, so it only reaches glyf tables of up to 128K bytes.
     */
    int locFormat;               // loca format: 0 short, 1 long
    int maxPoints;               // most points in one glyph
    int maxContours;             // most contours in one glyph

    // box around all glyphs
    int xMin;
    int yMin;
    int xMax;
    int yMax;

    // horizontal measures (hhea, OS/2)
    int ascender;                // baseline to the top of the cell
    int descender;               // baseline to the bottom of the cell (negative)
    int advanceWidthMax;
    int minLeftSideBearing;
    int minRightSideBearing;
    int xMaxExtent;
    int xHeight;
    int capHeight;

    // underline and strikeout (post, OS/2)
    int underlinePosition;
    int underlineThickness;
    int strikeoutSize;
    int strikeoutPosition;

    // character range, filled by cmap and written to OS/2
    int firstCodePoint = 0xffff;
    int lastCodePoint;
    /**
     * These are 128 bits, the four 32-bit OS/2 Unicode range fields.
     */
    int[] unicodeRanges = new int[4];

    int checkSumAdjustment;      // written to head: makes the whole file sum to 0xB1B0AFBA
}
