/*
 * Keeps a list of options as parallel value, label and enabled arrays plus the current choice. In
 * implicit mode, select looks a value up among the labeled, enabled options and falls back to the
 * default option. Explicit mode is set by the constructor taking value arrays and by the empty
 * one; there any value is stored as given. The isInvalid checks answer whether a value, or a
 * string parsed into one, may be chosen.
 */
package hal8999.font;

/**
 ユーザに選択させる選択肢の一覧。
 各選択肢の値、表記、選択可否、現在の選択を保持する。
 */
public final class OptionList {
    private boolean explicitValues = false;   // true なら選択値を選択肢と照合せずそのまま受け入れる
    public  int[] value;           // 各選択肢に対応する変数値。
    public  String[] labels;           // ユーザ向けの選択肢表記。未定義は null とする。
    public  boolean[] enabled;         // 各選択肢が選択可能かどうか
    private int defaultIndex;           // 選択肢の中に値が見つからない場合は、このデフォルトを使う
    public  int index;                // 現在の選択肢 index (valueのそれではなく)

    public  int length;                // 選択肢の実数
    public  int selected;              // 選択値

    /**
     整数値の配列から選択肢を作る。表記は値の前後に文字を付けたもの。
     @param values    選択肢の値
     @param prefix    選択肢表記の前に付ける文字
     @param suffix    選択肢表記の後ろに付ける文字
     @param _selected 初期選択値(この絶対値と等しい値の選択肢が初期選択になる)
     */
    public OptionList( int[] values, String prefix, String suffix, int _selected ) {
        value = new int[ values.length ];
        labels = new String[ values.length ];
        enabled = new boolean[ values.length ];
        // Matching uses the absolute value but selected keeps the sign, so -12 picks the option
        // with value 12 and selected stays -12. With no match the first option is used, so values
        // must not be empty.
        int initialValue=Math.abs(_selected);
        
        defaultIndex = 0;
        index = 0;
        this.selected = values[ index ];
        length = labels.length;
        
        // Only values above 0 raise max, and its digit count is passed to Log.pad for every label.
        // If a value repeats, its last occurrence becomes the default.
        int max=0;
        for(int i=0; i < labels.length; i++)
            if( values[i]>max ) max=values[ i ];
        int digits=Log.digitCount(max);

        for( int i = 0; i < labels.length; i++ ) {
            value[ i ] = values[i];
            labels[ i ] = prefix+Log.pad( ' ', value[ i ]
                                   , digits )+suffix;
            enabled[ i ] = true;
            if( value[ i ]==initialValue ) {
                selected = _selected;
                defaultIndex = i;
                index = i;
            }
        }
    }
    /**
     表記の配列から選択肢を作る。値は start からの連番(reverse なら逆順)。
     表記が null の選択肢は選択できない。
     @param template 選択肢表記の配列
     @param start      値の開始
     @param reverse    true なら値を逆順に振る
     @param initialValue 初期選択値
     */
    private OptionList( String[] template, int start, boolean reverse, int initialValue ) {
        value = new int[ template.length ];
        labels = new String[ template.length ];
        enabled = new boolean[ template.length ];
        defaultIndex = 0;
        index = 0;
        int increase;
        // Values step by increase, with start adjusted first. Four labels from 0 reversed give 3,
        // 2, 1, 0, and five labels from -2 forward give -2 to 2. Null labels still use up a value.
        if( reverse ) {
            start += labels.length;
            increase = -1;
        }
        else {
            start--;
            increase = 1;
        }
        length = 0;
        
        for( int i=0; i<labels.length; i++ ) {
            start += increase;
            value[ i ] = start;
            labels[ i ] = template[i];
            if( template[i]!=null ) {
                enabled[ i ] = true;
                // Here length counts only labeled options.
                length++;
                if( value[i]==initialValue ) {
                    defaultIndex = i;
                    index = i; }
            }
        }
        // If initialValue matched no labeled option, index stays 0 even when that label is null.
        selected = value[ index ];
    }
    /**
     選択肢表記をとるコンストラクタ。値は 0 からの連番。
     @param labels  選択肢表記の配列
     @param _selected 初期選択値
     */
    public OptionList( String[] labels, int _selected ) {
        this( labels, 0, false, _selected );
    }
    /**
     選択肢表記をとるコンストラクタ。値は逆順の連番(最後の選択肢が 0)、初期選択値は 3。
     @param labels  選択肢表記の配列
     */
    public OptionList( String[] labels ) {
        this( labels, 0, true, 3 );
    }
    /**
     選択肢表記をとるコンストラクタ。値は -2 からの連番、初期選択値は 0。
     @param labels  選択肢表記の配列
     */
    public OptionList( String[] labels, byte unused ) {
        this( labels, -2, false, 0 );
    }
    /**
     選択肢を表す値配列をとるコンストラクタ。
     @param template 選択肢表記の配列(表記未定義部はnullとする)
     @param values    対応する選択肢変数値(null ならインデックスを値とする)
     @param _selected  選択変数値
     */
    public OptionList( String[] template, int[] values, int _selected ) {
        explicitValues = true;
        // select never reads defaultIndex in explicit mode. A null values array makes each
        // option's value its index.
        defaultIndex = -1;
        labels = new String[ template.length ];
        value = new int[ template.length ];
        enabled = new boolean[ template.length ];
        length = 0;
        for( int i=0; i<labels.length; i++ ) {
            labels[i] = template[i];
            value[i] = (values==null) ? i : values[i];
            if( template[i]!=null ) {
                enabled[i] = true;
                length++;
            }
        }
        selected = _selected;
    }
    /**
     表記なしの 4 つの選択肢(値 0〜3)を作る。
     */
    public OptionList() {
        explicitValues = true;
        // All labels stay null and enabled is never allocated. The explicit-mode checks read
        // enabled only for labeled options, so it is never touched.
        labels = new String[ 4 ];
        value = new int[ 4 ];
        length = 4;
        for( int i=0; i<4; i++ )
            value[i] = i;
    }
    /**
     選択肢を値で指定する(内部的にもこの形式)。
     選択可能な選択肢に値が無い場合、デフォルトの選択肢の値を返し、選択値もそれと差し替える。
     @param n 選択値
     */
    public final int select( int n ) {
        // Explicit mode stores n without any check.
        if( explicitValues ) {
            selected = n;
            return selected; }
        
        if( explicitValues ) return selected;
        // In implicit mode, the first labeled, enabled option holding n wins. Otherwise the
        // default option's value replaces the choice: with values 8, 16, 24 and initial 16,
        // select(20) returns 16.
        for( int i = 0; i < labels.length; i++ )
            if( labels[ i ] != null && enabled[ i ] )
                if( value[ i ] == n ) {
                    index = i;
                    selected=n;
                    return n; }
        
        selected = value[ defaultIndex ];
        index = defaultIndex;
        return selected;
    }
    /**
     文字列の値が解釈できない、または選択できない値なら true を返す
     @param valueStr 選択値の文字列
     */
    public final boolean isInvalidValueString( String valueStr )
    { int val; try { val=Log.parseIndex(valueStr); } catch( NumberFormatException nfex ) { return true; }
    // A NumberFormatException from Log.parseIndex has already returned true by this point.
    return isInvalid( val ); }
    /**
     整数文字列が解釈できない、または選択できない値なら true を返す
     @param valueStr 選択値の文字列
     */
    public final boolean isInvalidIntString( String valueStr )
    { int val; try { val=Log.getInt(valueStr); } catch( NumberFormatException nfex ) { return true; }
    return isInvalid( val ); }
    /**
     指定値が選択肢に無いか選択できないかどうかを返す
     @param val 選択値
     */
    private boolean isInvalid( int val ) {
        if( explicitValues ) {
            // Explicit mode rejects negatives and absent values, and refuses a matching option
            // only when it is labeled but disabled. For the empty constructor, 2 is accepted and 4
            // is not.
            if( val<0 )return true;
            for( int i=0; i<labels.length; i++ )
                if( value[i]==val ) {
                    return ( labels[i]!=null && !enabled[i] );
                }
            return true;
        }
        // Implicit mode matches only labeled options, and the first match decides by its enabled
        // flag.
        for( int i=0; i<labels.length; i++ )
            if( labels[i]!=null && value[i]==val )
                return !enabled[i];
        return true;
    }

    public final boolean isImplicit() {
        // Returns true for the integer-array constructor and for those built on the private
        // template constructor.
        return !explicitValues;
    }
}
