package hal8999.font;

final class MaxpTableWriter extends TaggedTable {
    
    MaxpTableWriter(FontHeader map, int index) {
        super(1835104368, index, 32);   // 'maxp'
        writeInt( 0x10000 );  
        writeShort( map.glyphCount);  
        writeShort( map.maxPoints );
        writeShort( map.maxContours );
        writeShort( 0 );        
        writeShort( 0 );        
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
