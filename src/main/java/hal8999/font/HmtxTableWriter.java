/*
 * Writes 'hmtx': an advance width and left side bearing pair for each of the first hMetricCount
 * glyphs, then a bearing alone for each remaining glyph. For example, 3 pairs among 5 glyphs take
 * 12 + 4 = 16 bytes, matching 6 + 10 in the size formula.
 */
package hal8999.font;

final class HmtxTableWriter extends TaggedTable {
    
    HmtxTableWriter(FontHeader fontHead, int index) {
        super( 1752003704, index, (fontHead.hMetricCount << 1 ) + ( fontHead.glyphCount << 1 ) );   // 'hmtx'
        int gi = fontHead.glyphCount;   
        int ni = fontHead.hMetricCount;  
        int ci;
        for( ci=0; ci<ni; ci++ ) {
            writeShort(fontHead.advanceWidths[ci]);
            writeShort(fontHead.leftSideBearings[ci]);    }
        for( ; ci<gi; ci++)
            writeShort(fontHead.leftSideBearings[ci]);
        close();
    }
    
}
