/*
 * Writes a 32-byte version 1.0 'maxp' table carrying the glyph count and the outline point and
 * contour maxima from fontHead.
 */
package hal8999.font;

final class MaxpTableWriter extends TaggedTable {
    
    MaxpTableWriter(FontHeader fontHead, int index) {
        super(1835104368, index, 32);   // 'maxp'
        writeInt( 0x10000 );  
        writeShort( fontHead.glyphCount);  
        writeShort( fontHead.maxPoints );
        writeShort( fontHead.maxContours );
        writeShort( 0 );        
        writeShort( 0 );        
        // After the maxima, this 1 (maxZones in TrueType field order) is the only nonzero limit;
        // all instruction-related limits stay 0.
        writeShort( 1 );        
        writeShort( 0 );        
        writeShort( 0 );        
        writeShort( 0 );        
        
        writeShort( 0 );        
        writeShort( 0 );        
        writeShort( 0 );        
        writeShort( 0 );        
        writeShort( 0 );        
        
        close();
    }
    
}
