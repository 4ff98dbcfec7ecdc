/*
 * Writes 'loca' as glyphCount + 1 glyph offsets taken from fontHead.glyphOffsets.
 */
package hal8999.font;

final class LocaTableWriter extends TaggedTable {
    
    LocaTableWriter(FontHeader fontHead, int index) {
        super(1819239265, index, (fontHead.glyphCount + 1) << (fontHead.locFormat+1));   // 'loca'
        // The shift binds after the addition, so locFormat 0 gives 2-byte entries and locFormat 1
        // gives 4-byte entries.
        int n = fontHead.locFormat + 1 << 1;   
        for( int ci=0; ci <= fontHead.glyphCount; ci++ ) {
            writeValue(fontHead.glyphOffsets[ci], n);
        }
        close();
    }
    
}
