/*
 * Builds the 54-byte 'head' table with checkSumAdjustment still 0. When writeTable runs, it stores
 * fontHead.checkSumAdjustment both in the field and in the table bytes at offset 8, then hands off
 * to the inherited writeTable.
 */
package hal8999.font;

final class HeadTableWriter extends TaggedTable {
    private int checkSumAdjustment = 0;
    
    static {
        String[] locFormats = {"0 (short format)", "1 (long format)"};
        String[] macStyles = {"bold", "italic", "underline", "outline", "shadow", "condensed (narrow)", "extended"};
    }
    
    static boolean isHead( int tag ) { return ( tag == 1751474532 ); }   // 'head'
    
    HeadTableWriter( FontHeader fontHead, int index, FontData fontData ) {
        super(1751474532, index, 54);   // 'head'
        writeInt( 0x10000 );  
        writeInt( fontData.fontRevision );
        writeInt( checkSumAdjustment );
        writeInt( 0x5F0F3CF5 );
        writeShort( 0 );        
        writeShort( fontData.unitsPerEm);
        writeLong( fontData.created );
        writeLong( fontData.modified);
        
        writeShort( fontHead.xMin );
        writeShort( fontHead.yMin );
        writeShort( fontHead.xMax );
        writeShort( fontHead.yMax );
        writeShort(  0  );
        writeShort( 8 );
        writeShort( 2 ); 
        writeShort( fontHead.locFormat );   
        writeShort( 0 );        
        close();
    }
    
    final int checksum() {
        // Subtracts the stored adjustment from the inherited checksum, so the value patched in at
        // offset 8 does not count toward it.
        return super.checksum()-checkSumAdjustment;
    }
    
    final int writeTable( int[] data, int offset, FontHeader fontHead ) {
        checkSumAdjustment = fontHead.checkSumAdjustment;
        // Offset 8 follows the 4-byte version and the 4-byte font revision.
        pos=8;
        writeInt(checkSumAdjustment);
        return super.writeTable(data,offset,fontHead);
    }
    
}
