package hal8999.font;

public final class GlyphDataTable extends FontData {

    public GlyphDataTable(FontHeader fontHead, long created, long modified, int[][] glyph_texts, String[] names) {
        this(fontHead, 0, created, modified, glyph_texts);
        this.cmapEncodings = new int[][]{{1, 0, 0, 0}, {3, 0, 1041, 4}};
        this.cmapCodeTables = new char[this.cmapEncodings.length][];
        this.cmapCodeTables[1] = new char[256];
        System.arraycopy(CharMaps.SINGLE_BYTE, 0, this.cmapCodeTables[1], 0, 256);
        this.codePageRanges = -9223372034707292160L;
        this.nameStrings = new String[this.cmapEncodings.length][];

        for(int index = 0; index < this.nameStrings.length; ++index) {
            this.nameStrings[index] = names;
        }

    }

    private GlyphDataTable(FontHeader fontHead, int reserved, long created, long modified, int[][] glyph_texts) {
        this.unitsPerEm = 2048;
        this.halfEm = this.unitsPerEm / 2;
        this.quarterEm = this.unitsPerEm / 4;
        int glyph_count = glyph_texts.length;
        fontHead.glyphCount = glyph_count;
        fontHead.hMetricCount = glyph_count;
        fontHead.advanceWidths = new int[glyph_count];
        fontHead.leftSideBearings = new int[glyph_count];
        fontHead.glyphOffsets = new int[glyph_count + 1];
        this.glyphs = new Glyph[glyph_count];
        int loca_size = 0;

        for(int i = 0; i < glyph_count; ++i) {
            fontHead.glyphOffsets[i] = loca_size;
            glyphs[i] = new TextGlyph(fontHead, this, glyph_texts[i], i);
            loca_size += this.glyphs[i].length;
        }

        fontHead.glyphOffsets[glyph_count] = loca_size;
        int ysc = fontHead.strikeoutSize;
        fontHead.strikeoutSize = ysc / 2;
        fontHead.underlinePosition = fontHead.underlinePosition - ysc - ysc / 4;
        fontHead.strikeoutPosition -= ysc / 4;
        this.fontFlags = 0;
        this.created = created;
        this.modified = modified;
        fontHead.locFormat = 1;
        this.subscriptXSize = this.unitsPerEm / 4;
        this.subscriptYSize = this.unitsPerEm / 4;
        this.subscriptYOffset = -fontHead.yMin;
        this.superscriptXSize = this.subscriptXSize;
        this.superscriptYSize = this.subscriptYSize;
        this.superscriptYOffset = fontHead.yMax;
        this.panose[0] = '\u0000';
    }
}
