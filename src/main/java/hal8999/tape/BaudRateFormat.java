package hal8999.tape;

/** タイミングテーブル用テンプレートクラス
 *
 */

public final class BaudRateFormat extends BaudFormat {
	/**
	 * Only the low five bits of index count; codes not listed return defaultRate.
	 */
	private static int lookupRate(int index, int defaultRate) {
		switch (index & 0x1f) {
		case 1:
			return 11;
		case 3:
			return 8;
		case 4:
			return 4;
		case 5:
			return 2;
		case 6:
			return 1;
		default:
			return defaultRate;
		}
	}

	
	/** Constructor
	 * 
	 * @param table		タイミングテーブル
	 * @param hz		サンプリングレート
	 */
	
	public BaudRateFormat(int[][] table, int hz) {
		super(table, 0, hz);
		// Index 5 maps to rate 2, which becomes the starting rate.
		setRate(lookupRate(5, 2));
	}
	
	/** ビットレート設定
	 * 
	 * @param bps		ビットレート指定
	 * @param currentRate	既設定値
	 * @return			新設定値
	 */

	public final int selectRate(int bps, int currentRate) {
		return setRate(lookupRate(bps, currentRate));
	}

	/** 現在のレートに応じた係数
	 * 
	 * @return	レートが 11 なら 2、それ以外は 1
	 */

	public final int getStopBits() {
		// Rate 11 comes only from index 1.
		if (currentRate == 11) {
			return 2;
		} else {
			return 1;
		}
	}
	
	public final int rateOf(int index) {
		return lookupRate(index, 2);
	}
}
