/*
 * Holds one glyph's outline and writes it in TrueType simple-glyph layout: contour count, bounding
 * box, contour end points, a zero instruction length, flags, then x and y coordinates as deltas.
 */
package hal8999.font;

class Glyph {
    protected int xMin;    
    protected int yMin;    
    protected int xMax;    
    protected int yMax;    
    protected int leftBearing; 
    protected int topBearing;  
    protected int contourCount;   
    
    protected int[] endPoints;     
    protected int pointCount;       
    protected int[] flags; 
    protected int[] xCoords;   
    protected int[] yCoords;  
    
    int length;     
    int charCode;   
    
    final boolean isEmpty() {  return ( contourCount == 0 ); }
    
    final void write(GlyfTableWriter glyfTableWriter) {
        glyfTableWriter.writeShort( contourCount);
        glyfTableWriter.writeShort(  xMin );
        glyfTableWriter.writeShort(  yMin );
        glyfTableWriter.writeShort(  xMax );
        glyfTableWriter.writeShort(  yMax );
        if( contourCount == 0 )
            System.out.println("\u8f2a\u90ed\u5b9a\u7fa9\u306a\u3057");
        for( int pi = 0; pi < contourCount; pi++ )
            glyfTableWriter.writeShort( endPoints[pi] );
        // Instruction length 0 means no hinting instructions follow.
        glyfTableWriter.writeShort( 0 );
        
        // Point arrays run from index 1 to pointCount, and index 0 holds the starting position, so
        // each array needs pointCount + 1 entries.
        for( int fi = 1; fi <= pointCount; fi++){
            glyfTableWriter.writeByte( flags[fi] );
        }
        for( int ci = 1; ci <= pointCount; ci++ ) {
            // Each coordinate is written as a 16-bit step from the previous point: x values 0,
            // 100, 150 give 100 and then 50.
            int deltaX = ( xCoords[ci] - xCoords[ci-1]);
            glyfTableWriter.writeShort( deltaX );
        }
        for( int ci = 1; ci <= pointCount; ci++ ) {
            int deltaY = yCoords[ci] - yCoords[ci-1];
            glyfTableWriter.writeShort( deltaY );
        }
        
    }
    
}
