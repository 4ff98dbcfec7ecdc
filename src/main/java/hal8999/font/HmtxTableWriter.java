package hal8999.font;

final class HmtxTableWriter extends TaggedTable {
    
    HmtxTableWriter(FontHeader map, int index) {
        super( 1752003704, index, (map.hMetricCount << 1 ) + ( map.glyphCount << 1 ) );   // 'hmtx'
        int gi = map.glyphCount;   
        int ni = map.hMetricCount;  
        int ci;
        for( ci=0; ci<ni; ci++ ) {
            writeShort(map.advanceWidths[ci]);
            writeShort(map.leftSideBearings[ci]);    }
        for( ; ci<gi; ci++)
            writeShort(map.leftSideBearings[ci]);
        close();
    }
    
}
