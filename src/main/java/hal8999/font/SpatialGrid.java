/*
 * Registers rectangles under sequential indices in parallel arrays. It files each index in every
 * cell it overlaps of a 10 by 5 grid laid over the width by height area. find maps a point to one
 * cell and scans only that cell's list, so lookups skip rectangles far away. clear empties the
 * grid while keeping the arrays for reuse.
 */
package hal8999.font;

/**
 矩形領域を登録し、座標からそれを含む領域を探すクラス。
 座標領域を横 10 × 縦 5 のセルに分けて検索する。
 */
public class SpatialGrid {
    private int[][] cellItems;
    private int[] cellCounts;
    private int width;    //領域の大きさ
    private int height;
    
    private String[] texts;
    private long[] keys;
    private int[] minX;
    private int[] minY;
    private int[] maxX;
    private int[] maxY;
    private int lastIndex;
    
    /**
     座標領域(左上の座標原点を含む)の
     横幅と縦幅を指定してグリッドを構築する。
     */
    public SpatialGrid( int _width, int _height ) {
        width =_width;
        height =_height;
        clear();
    }
    /**
     もう一度領域を再定義する準備をする。
     登録された領域を消す。
     */
    public final void clear() {
        // Resets only the index and the cell counts; old entries are overwritten by later add
        // calls.
        lastIndex=-1;
        if( cellCounts==null )
            return;
        for( int i=0; i<50;  i++)
            cellCounts[i] =0;
    }
    /**
     領域を追加する。逐次追加する。追加した領域のインデックスを返す。
     */
    public int add( int left, int top, int _width, int _height, long key, String text ) {
        int index = ++lastIndex;
        
        // Storage is created on the first add with room for 100 rectangles and grows by 10 when
        // full. Each cell list starts with room for 6 and grows by 4.
        if( cellItems==null ) {
            cellItems= new int[50][];
            cellCounts=new int[50];
            for( int i=0; i<50;  i++)
                cellCounts[i] =0;
            int n=100;
            
            texts=new String[n];
            keys=new long[n];
            minX=new int[n];
            minY=new int[n];
            maxX=new int[n];
            maxY=new int[n];
        }
        else if( index==texts.length ) {
            int n=10;
            texts=Log.growStrings(texts,n);
            keys=Log.growLongs(keys,n);
            minX=Log.growInts(minX,n);
            minY=Log.growInts(minY,n);
            maxX=Log.growInts(maxX,n);
            maxY=Log.growInts(maxY,n);
        }
        
        texts[index]=text;
        keys[index]=key;
        minX[index]=left;
        minY[index]=top;
        // Right and bottom edges are exclusive.
        maxX[index]=left+_width;
        maxY[index]=top+_height;
        
        //領域が重なるすべてのセルに登録する
        int gy0=0;
        int gi=0;
        for( int gx,x,y=0; y<5; y++ ) {
            final int gy1=gy0;
            // Cell edges use integer division, so with height 100 the rows end at 20, 40, 60, 80
            // and 100. gi counts cells row by row, matching gridX + 10*gridY in find.
            gy0=(y+1)*height/5;
            gx=0;
            for( x=0; x<10; x++ ) {
                final int gx1=gx;
                gx=(x+1)*width/10;
                
                // Applies a strict overlap test against the cell's span: with width 200, a
                // rectangle from x 15 of width 10 falls in columns 0 and 1.
                if( left<gx && top<gy0 && maxX[index]>gx1 && maxY[index]>gy1 ) {
                    //このcellの対象とする
                    final int n=cellCounts[gi]++;
                    if( cellItems[gi]==null )
                        cellItems[gi]=new int[6];
                    else if( n==cellItems[gi].length )
                        cellItems[gi]=Log.growInts(cellItems[gi],4);
                    cellItems[gi][n]=index;
                }
                
                gi++;
            }
        }
        return index;
    }
    
    public final int length() { return lastIndex+1; }
    
    /**
     指定した点を含む領域のインデックスを返す。無ければ -1。
     */
    public final int find( int x, int y ) {
        if( cellCounts==null )
            return -1;
        // Points outside the area find nothing, even if a rectangle reaches there.
        if( x<0 || x>=width || y<0 || y>=height )
            return -1;
        int gridX=x*10/width;
        int gridY=y*5/height;
        int gi=gridX+10*gridY;
        int n;
        
        if( (n=cellCounts[gi])==0 )
            return -1;
        else {
            final int[] ii=cellItems[gi];
            // Each cell list holds indices in the order they were added, so where rectangles
            // overlap, the earliest added wins.
            for( int index,j=0; j<n; j++ ) {
                index=ii[j];
                if( x>=minX[index] && y>=minY[index] && x<maxX[index] && y<maxY[index] )
                    return index;
            }
        }
        return -1;
    }
    
    public final String textAt( int x, int y ) {
        final int i=find(x,y);
        if( i==-1 )
            return null;
        else
            return texts[i];
    }
    
    public final long keyAt( int index ) {
        return keys[index];
    }
}
