/*
 * Holds a timing table split into lead tone, trail tone and two per-bit tables, and leaves rate
 * selection and ratio arithmetic to subclasses, which fill lengths.
 */
package hal8999.tape;

/** タイミングテーブル用テンプレートクラス
 *
 */

public abstract class ToneFormat  {

	/** タイミングテーブル (table[2], table[3])
	 */
	
	public final int[][] tables;

	protected final int[] lengths = new int[2];
	public final int[] leadTone;
	public final int[] trailTone;
	public final int mode;
	private final int clockHz;

	static {
		String[] names = new String[] {
				"FSK - 1200Hz / 2400Hz (KCS)",
				"FSK - 1800Hz / 3600Hz (KCSx3/2)",
				"FSK - 2400Hz / 4800Hz (KCSx2)",
				"FSK - \u2007500Hz / 1000Hz (ORANGE)",
				"FSK - 2400Hz / 1200Hz (PWM)",
				"ASK - 2400Hz (ToneBurst)"
		};
	}
	
	/**
	 * Rows 0 and 1 become the lead and trail tones, and rows 2 and 3 become the per-bit tables.
	 */
	public ToneFormat(int[][] table, int mode, int hz) {
		tables = new int[2][];
		tables[0] = table[2];
		tables[1] = table[3];
		leadTone = table[0];
		trailTone = table[1];
		this.mode = mode;
		clockHz = hz;
	}

	public abstract int selectRate(int bps, int currentRate);

	public abstract int quarterCount(int value);

	public abstract int halfCount(int value);
	
	/**
	 * The division by 50 happens first; for example, 48000 Hz gives 960 * value / 96, which is 10
	 * * value.
	 */
	public final int scale(int value) {
			return clockHz / 50 * value / 96;
	}

	public abstract int getStopBits();

	public abstract int rateOf(int bps);
}
