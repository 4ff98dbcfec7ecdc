package hal8999.font;

/**
 * What describes a font apart from its glyph measures: units, dates, classification,
 * the cmap and name contents, and the glyphs.
 */
abstract class FontData {
    int unitsPerEm;
    int halfEm;
    int quarterEm;
    /**
     * This is 16.16 fixed point: 0x10000 is 1.0 and 0x18000 would be 1.5.
     */
    int fontRevision = 0x10000;          // 1.0
    int fontFlags;
    long created;                        // seconds since 1904-01-01
    long modified;
    int pitchType = -1;                  // negative: fixed pitch

    // OS/2
    int subscriptXSize;
    int subscriptYSize;
    int subscriptYOffset;
    int superscriptXSize;
    int superscriptYSize;
    int superscriptYOffset;
    byte[] panose = new byte[10];
    /**
     * Always four characters, the length of the OS/2 vendor tag.
     */
    String vendorId = "    ";
    /**
     * These are 64 bits, the two 32-bit OS/2 code page range fields.
     */
    long codePageRanges;

    int[][] cmapEncodings;               // {platformID, encodingID, languageID, subtable format}
    char[][] cmapCodeTables;             // character code to Unicode, one per cmapEncodings entry
    String[][] nameStrings;              // names by nameID, one list per cmapEncodings entry
    Glyph[] glyphs;
}
