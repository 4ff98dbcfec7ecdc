package hal8999.font;

final class LocaTableWriter extends TaggedTable {
    
    LocaTableWriter(FontHeader map, int index) {
        super(1819239265, index, (map.glyphCount + 1) << (map.locFormat+1));   // 'loca'
        int n = map.locFormat + 1 << 1;   
        for( int ci=0; ci <= map.glyphCount; ci++ ) {
            writeValue(map.glyphOffsets[ci], n);
        }
        close();
    }
    
}
