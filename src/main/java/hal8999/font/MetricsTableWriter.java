/*
 * The constructor taking two arguments writes the 36-byte 'hhea' table from fontHead metrics; the
 * one taking FontData writes the 32-byte 'post' table.
 */
package hal8999.font;

class MetricsTableWriter extends TaggedTable {
    
    MetricsTableWriter(FontHeader fontHead, int index) {
        super(1751672161, index, 36);   // 'hhea'
        writeInt( 0x10000 );      
        writeShort( fontHead.ascender );
        writeShort( fontHead.descender );
        writeShort( 0 );            
        writeShort( fontHead.advanceWidthMax);
        
        writeShort( fontHead.minLeftSideBearing );
        writeShort( fontHead.minRightSideBearing );
        writeShort( fontHead.xMaxExtent );
        // Caret slope rise 1, with run 0 below, gives a vertical caret.
        writeShort( 1 );            
        
        writeShort( 0 );         
        writeShort( 0 );            
        writeShort( 0);            
        writeShort( 0 );           
        writeShort( 0 );            
        writeShort( 0 );           
        writeShort( 0 );          
        // Must equal the hMetricCount that HmtxTableWriter uses, since it tells readers how many
        // full pairs 'hmtx' holds.
        writeShort( fontHead.hMetricCount );    
        
        close();
    }
    
    MetricsTableWriter(FontHeader fontHead, int index, FontData fontData) {
        super( 1886352244, index, 32 );   // 'post'
        
        // Version 3.0 carries no glyph names.
        writeInt( 0x30000 );  
        writeInt( 0 );     
        writeShort( fontHead.underlinePosition );
        writeShort( fontHead.underlineThickness );
        
        // isFixedPitch is 1 only for a negative pitchType.
        writeInt( fontData.pitchType < 0 ? 1 : 0 );
        
        writeInt( 0 );        
        writeInt( 0 );        
        writeInt( 0 );        
        writeInt( 0 );        
    }
    
}
