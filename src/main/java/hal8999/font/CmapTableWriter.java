/*
 * Builds a 'cmap' table from byte-coded glyphs. It writes the header and one encoding record per
 * row of fontData.cmapEncodings, each with a zero offset. It then writes one subtable per record
 * in the same order, and finally seeks back to patch each record's offset. Format 0 subtables map
 * the 256 byte codes directly. Format 4 subtables use the matching row of fontData.cmapCodeTables
 * to turn byte codes into code points, report mapped ones to Os2Table, and pack them into
 * segments.
 */
package hal8999.font;

import java.util.ArrayList;

final class CmapTableWriter extends TaggedTable {
    static boolean isCmap( int tag ) { return ( tag==1668112752 ); }   // 'cmap'

    static {
        String[] formats=new String[]{ "Byte encoding table", " *** ERROR(1) ***", "High-byte mapping through table", " *** ERROR(3) ***"
                , "Segment mapping to delta values", " *** ERROR(5) ***", "Trimmed table mapping", " *** ERROR(7) ***"
                , "mixed 16-bit and 32-bit coverage", " *** ERROR(9) ***", "Trimmed array", " *** ERROR(11) ***", "Segmented coverage"
                , "any-to-one range mappings", "Unicode Variation Sequences" };
    }
    
    CmapTableWriter(FontHeader fontHead, int index, FontData fontData, Glyph[] glyphs) {
        super(1668112752, index);   // 'cmap'
        int[][] cmapHeads = fontData.cmapEncodings;
        char[][] cmapData = fontData.cmapCodeTables;
        // Maps byte code to glyph index, filled from each glyph's charCode. A later glyph with the
        // same code wins, codes of 0 and below are skipped, and codes must stay below 256.
        int[] charGlyphs = new int[256];
        for( int i=0; i<glyphs.length; i++ )
            if( glyphs[i].charCode>0)    
                charGlyphs[glyphs[i].charCode]=i;
        writeShort(0);  //version
        writeShort(cmapHeads.length);  
        
        int[] subtableLocations = new int[cmapHeads.length];
        for( int i=0; i<cmapHeads.length; i++) {
            int[] cmapHead = cmapHeads[i];
            // Each record holds the platform ID and then the encoding ID from entries 0 and 1 of
            // its row. Entry 2 is the language and entry 3 the subtable format.
            writeShort(cmapHead[0]);  
            writeShort(cmapHead[1]);
            writeInt(0);   //subtable offset, filled in at the end
        }
        // Subtables start after the 4-byte header and the 8-byte records, so with 2 records the
        // first one sits at offset 20.
        int location = 8 * cmapHeads.length + 4;   
        for( int i=0, lid; i<cmapHeads.length; i++) {
            subtableLocations[i]=location;
            
            int[] cmapHead = cmapHeads[i];
            // Sets the language field: on platform 1 a nonzero stored value is raised by one (11
            // becomes 12), platform 3 always gets 0, and other platforms use the stored value.
            switch(cmapHead[0]) {
                case 1:
                    lid=cmapHead[2];
                    if(lid!=0)lid++;
                    break;
                case 3:
                    lid=0; 
                    break;
                default: lid=cmapHead[2];
            }
            writeShort(cmapHead[3]);  
            switch( cmapHead[3] ) {
                case 0:
                    // Length 262 is the 6-byte header plus one byte for each of the 256 codes.
                    writeShort(262); 
                    writeShort(lid);
                    for( int i2=0; i2<256; i2++ ) writeByte(charGlyphs[i2]);
                    location+=262;
                    break;
                case 4:
                    char[] mapData = cmapData[i];
                    int[] codeForChar = new int[65536];
                    int[] glyphForChar = new int[65536];
                    // The code table is read in rows of 256, with ix & 0xff as the byte code, and
                    // byte code 0 and zero entries are skipped. When two byte codes give the same
                    // code point, a warning is logged and the later code wins.
                    for( int code,ix=0; ix<mapData.length; ix++) {
                        char c;
                        if( (code=ix & 0xff)!=0 && (c=mapData[ix])!='\0' ) {
                            int gi=charGlyphs[code];
                            if( codeForChar[c]!=0 && codeForChar[c]!=code )
                                Log.warn("u"+Log.hex(c,2)
                                        , "chr$(&h"+Log.hex(codeForChar[c],1)+"), chr$(&h"+Log.hex(code,1)+")");
                            glyphForChar[c]=gi;
                            codeForChar[c]=code;
                            if( gi!=0 ) Os2Table.addCodePoint(fontHead, c);
                        }
                    }
                    ArrayList segStart = new ArrayList();
                    ArrayList segEnd = new ArrayList();
                    ArrayList idDelta = new ArrayList();
                    ArrayList idRangeOffset = new ArrayList();
                    int lastStart=-1, lastEnd=-1, lastGI=-1;
                    int currSegHasDelta=1;
                    int glyphIdArraySize=0;
                    // Scans all 65536 code points and cuts runs of consecutive mapped ones into
                    // segments. A run keeps currSegHasDelta at 1 only while glyph indices rise by
                    // exactly one with the code, so a single delta maps the whole run. Otherwise
                    // the run gets its own glyphIdArray slice, and its size in bytes is recorded
                    // in idRangeOffset.
                    for( int c2,ix=0; ix<glyphForChar.length; ix++) {
                        c2=glyphForChar[ix];
                        if( lastStart==-1 ) {
                            if( c2!=0 ) {
                                lastEnd = lastStart= ix;
                                lastGI = c2;
                                currSegHasDelta = 1;   }    }
                        else if( c2!=0 && ix - lastEnd == 1 ) {
                            currSegHasDelta = ( currSegHasDelta!=0 && c2 - lastGI==1 ) ? 1 : 0;
                            lastGI = c2;
                            ++lastEnd; }
                        else {
                            segStart.add(new Integer(lastStart));
                            segEnd.add(new Integer(lastEnd));
                            if( currSegHasDelta!=0 ) {
                                // For codes 65 to 67 mapped to glyphs 5 to 7, the delta is (7 -
                                // 67) & 0xffff = 65476, and 65 + 65476 wraps to 5 mod 65536.
                                idDelta.add(new Integer(lastGI - lastEnd & 0xffff));
                                idRangeOffset.add(new Integer(0)); }
                            else {  int count=lastEnd - lastStart+1;
                            glyphIdArraySize+=count;
                            idDelta.add(new Integer(0));
                            idRangeOffset.add(new Integer(count<<1)); }
                            lastStart=-1;    
                        }
                    }
                    // Format 4 must end with a segment at 0xFFFF, and delta 1 wraps that code to
                    // glyph 0.
                    segStart.add(new Integer(0xFFFF));
                    segEnd.add(new Integer(0xFFFF));
                    idDelta.add(new Integer(1));
                    idRangeOffset.add(new Integer(0));
                    int amSeg = segStart.size();
                    // Counts 14 bytes for the seven header words, four per-segment arrays plus the
                    // 2-byte pad, and the glyph array, so 3 segments with no glyph array give 40.
                    int totalByteSize = 14 + (amSeg << 1) + 2 + (amSeg << 1) + (amSeg << 1) + (amSeg << 1)+ (glyphIdArraySize << 1);
                    
                    // These are the binary search fields: with 3 segments, maxEntry (searchRange)
                    // is 4, entrySelector is 1 and rangeShift is 6 - 4 = 2.
                    int maxEntry = 2 << (int)(Math.log(amSeg) / Math.log(2.0));
                    int entrySelector = (int)(Math.log(maxEntry / 2) / Math.log(2.0));
                    int rangeShift = (amSeg << 1) - maxEntry;
                    writeShort(totalByteSize);
                    writeShort(lid);
                    writeShort(amSeg << 1);
                    writeShort(maxEntry);
                    writeShort(entrySelector);  
                    writeShort(rangeShift); 
                    for( int s=0; s<amSeg; s++) writeShort( (Integer)segEnd.get(s) );
                    writeShort(0);  
                    for( int s=0; s<amSeg; s++) writeShort( (Integer)segStart.get(s) );
                    for( int s=0; s<amSeg; s++) writeShort( (Integer)idDelta.get(s) );
                    // The stored offset counts bytes from this segment's own idRangeOffset slot:
                    // the 2*(amSeg-i2) bytes of this and later slots, plus the slices of earlier
                    // array segments. With 3 segments, an array segment at slot 0 gets 6, and if
                    // it has 4 codes, an array segment at slot 1 gets 4 + 8 = 12.
                    for( int glyphidarraySize=0,s,i2=0; i2<amSeg;i2++) {
                        if( (s=(Integer)idRangeOffset.get(i2)) == 0 ) writeShort(0);
                        else {
                            writeShort(glyphidarraySize+2*(amSeg-i2+0));
                            glyphidarraySize+=s;
                        }
                    }
                    // Writes the slices in segment order, one glyph index per code from the
                    // segment start, matching the offsets above.
                    for( int s,i2=0; i2<amSeg;i2++ )
                        if( (s=(Integer)idRangeOffset.get(i2))!=0 ) {
                            for( int end=(Integer)segStart.get(i2)+s/2
                                    ,ix2=(Integer)segStart.get(i2); ix2<end; ix2++ )
                                writeShort(glyphForChar[ix2]);  }
                    location+=totalByteSize;
                    break;
                default:    }
        }
        close(); 
        // Offsets are patched only here, once every subtable's location is known. pos 4 + 8i + 4
        // skips the header and record i's two ID words.
        for( int i=0; i<cmapHeads.length; i++) {
            pos=4+i*8+4;  
            writeInt(subtableLocations[i]);
        }
        close();    
    }
}
