package hal8999.font;

final class GlyfTableWriter extends TaggedTable {
    private Glyph[] glyphi;
    
    GlyfTableWriter(FontHeader map, int offset, Glyph[] glyphi) {
        super( 1735162214, offset );   // 'glyf'
        this.glyphi = glyphi;
        for( int i=0; i<map.glyphCount; i++ )
            if( !this.glyphi[i].isEmpty() ) this.glyphi[i].write(this);
        close();
    }
}
