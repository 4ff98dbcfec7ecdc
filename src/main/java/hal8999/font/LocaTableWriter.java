package hal8999.font;

final class LocaTableWriter extends TaggedTable {
    
    LocaTableWriter(FontHeader map, int offset) {
        super(1819239265, offset, (map.glyphCount + 1) << (map.locFormat+1));   // 'loca'
        int n = map.locFormat + 1 << 1;   
        for( int ci=0; ci <= map.glyphCount; ci++ ) {
            writeValue(map.glyphOffsets[ci], n);
        }
        close();
    }
    
}
