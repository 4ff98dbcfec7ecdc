/*
 * Writes the outlines of the first fontHead.glyphCount glyphs back to back into the 'glyf' table,
 * skipping glyphs with no contours; the glyphs array must hold at least that many entries.
 */
package hal8999.font;

final class GlyfTableWriter extends TaggedTable {
    private Glyph[] glyphs;
    
    GlyfTableWriter(FontHeader fontHead, int index, Glyph[] glyphs) {
        super( 1735162214, index );   // 'glyf'
        this.glyphs = glyphs;
        for( int i=0; i<fontHead.glyphCount; i++ )
            if( !this.glyphs[i].isEmpty() ) this.glyphs[i].write(this);
        close();
    }
}
