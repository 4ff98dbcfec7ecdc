package hal8999.font;

class MetricsTableWriter extends TaggedTable {
    
    MetricsTableWriter(FontHeader map, int index) {
        super(1751672161, index, 36);   // 'hhea'
        writeInt( 0x10000 );      
        writeShort( map.ascender );
        writeShort( map.descender );
        writeShort( 0 );            
        writeShort( map.advanceWidthMax);
        
        writeShort( map.minLeftSideBearing );
        writeShort( map.minRightSideBearing );
        writeShort( map.xMaxExtent );
        writeShort( 1 );            
        
        writeShort( 0 );         
        writeShort( 0 );            
        writeShort( 0);            
        writeShort( 0 );           
        writeShort( 0 );            
        writeShort( 0 );           
        writeShort( 0 );          
        writeShort( map.hMetricCount );    
        
        close();
    }
    
    MetricsTableWriter(FontHeader map, int index, FontData fontData) {
        super( 1886352244, index, 32 );   // 'post'
        
        writeInt( 0x30000 );  
        writeInt( 0 );     
        writeShort( map.underlinePosition );
        writeShort( map.underlineThickness );
        
        writeInt( fontData.pitchType < 0 ? 1 : 0 );
        
        writeInt( 0 );        
        writeInt( 0 );        
        writeInt( 0 );        
        writeInt( 0 );        
    }
    
}
