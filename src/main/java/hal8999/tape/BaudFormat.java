package hal8999.tape;

/** タイミングテーブル用テンプレートクラス
 *
 */

public abstract class BaudFormat extends ToneFormat {
	protected int currentRate;
	private final int unitSize;

	
	/** Constructor
	 * 
	 * @param table		タイミングテーブル
	 * @param mode		モード (未使用)
	 * @param hz		サンプリングレート
	 */
	
	protected BaudFormat(int[][] table, int mode, int hz) {
		super(table, 0, hz);
		unitSize = 2;
	}

	
	/** (Protected) ビットレート設定
	 * 
	 * @param rate		設定値
	 * @return	設定値
	 */

	protected final int setRate(int rate) {
		// Each length is entry count times rate; e.g. a 4-entry table at rate 2 gives 8.
		lengths[0] = tables[0].length * rate;
		lengths[1] = tables[1].length * rate;
		currentRate = rate;
		return rate;
	}

	
	/** 比率の計算
	 * 
	 * @param value		入力値
	 * @return	1/4 倍
	 */

	public final int quarterCount(int value) {
		// Shifting left first drops the sign bit, so the result is never negative; e.g. 100 gives
		// 200, then 25.
		return value << 1 >>> 3;
	}
	
	
	/** 比率の計算
	 * 
	 * @param value		入力値
	 * @return	1/2 倍
	 */

	public final int halfCount(int value) {
		return value << 1 >>> 2;
	}
	
}
