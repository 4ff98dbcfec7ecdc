package hal8999.font;

final class NameTableWriter extends TaggedTable {

    NameTableWriter(FontHeader fontHead, int index, FontData fontData) {
        super(1851878757, index);   // 'name'
        int[][] nameHeads = fontData.cmapEncodings;
        String[][] names = fontData.nameStrings;
        int count = 0;
        // Only non-null names get a record. names must have at least as many rows as nameHeads.
        for( int i=0; i<nameHeads.length; i++ )
            for( int id=0; id<names[i].length; id++ )
                if( names[i][id]!=null ) count++;
        writeShort(0);  //format
        writeShort(count);
        // The string storage starts after the 6-byte header and the 12-byte records. For example,
        // 3 names give an offset of 6 + 36 = 42.
        writeShort(6 + 12*count);   // strings follow the records

        int stringOffset = 0;
        for( int i=0; i<nameHeads.length; i++ ) {
            int unitSize = nameHeads[i][0]==1 ? 1 : 2;   // Macintosh: one byte a character, else UTF-16
            for( int id=0; id<names[i].length; id++ ) {
                if( names[i][id]==null ) continue;
                writeShort(nameHeads[i][0]);
                writeShort(nameHeads[i][1]);
                writeShort(nameHeads[i][2]);
                writeShort(id);
                // The length is in bytes, so a Macintosh name of 5 characters takes 5 bytes and
                // any other takes 10.
                writeShort(names[i][id].length()*unitSize);
                writeShort(stringOffset);
                stringOffset += names[i][id].length()*unitSize;
            }
        }
        // Strings go out in the same order as the records, so the running offsets written above
        // match.
        for( int i=0; i<nameHeads.length; i++ ) {
            int unitSize = nameHeads[i][0]==1 ? 1 : 2;
            for( int id=0; id<names[i].length; id++ ) {
                if( names[i][id]==null ) continue;
                for( int ci=0; ci<names[i][id].length(); ci++ )
                    writeValue(names[i][id].charAt(ci), unitSize);
            }
        }
        close();
    }
}
