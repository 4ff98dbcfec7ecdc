/*
 * Mixes three tone channels, gated by a shared noise shift register, into one sample per
 * nextSample call, configured through selectRegister followed by writeRegister. Periods become
 * per-sample phase steps, and each volume register picks a row of attenuationTable. Rows 0-15 are
 * fixed levels, and rows 16-31 are 64-column envelope curves from rebuildTables. nextSample reads
 * the current square bits and envelope column before it advances the phases, the envelope position
 * and the noise clock. rebuildTables refills the same row arrays, so levelTable sees a new volume
 * at once.
 */
package hal8999.apu;

// Three tone channels with noise and envelope, driven through 16 registers
public final class SoundChip {
	
	/**
	 * Indexed by shape: on reaching 64 steps the envelope position drops back within 32, and an
	 * entry of 0x200000 (32 steps) places it in the curve's second half rather than restarting.
	 */
	private static final int[] wrapTable = {
		0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
		0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
		0x200000, 0x200000, 0x200000, 0x200000, 0x200000, 0x200000, 0x200000, 0x200000,
		0x000000, 0x200000, 0x000000, 0x200000, 0x000000, 0x200000, 0x000000, 0x200000
	};
	private static final int[] attenuationHigh = new int[32];
	private static final int[] attenuationLow = new int[32];
	
	private final int sampleRate;
	private int periodBase;
	private int periodBaseB;
	private int maxPeriod;
	
	private int regIndex;
	private int[] regs = new int[0x10];
	
	private int[] periods = new int[3];
	private int rateDivisor;
	private int[] modes = new int[6];
	private int[] tableIndex = new int[3];
	private int noisePeriod;
	private int shape;
	
	private int[] baseStep = new int[3];
	private int[] stepSize = new int[3];
	private int[] phaseAcc = new int[3];
	private int rateStep;
	private int rateAcc;
	private int lfsr;
	private int[] lfsrBits = new int[3];
	private int noiseStep;
	private int position;
	private final boolean invert;
	
	private int volume;
	private int phase;
	private int[][] attenuationTable = new int[32][64];
	private int[][] levelTable = new int[3][64];
	private final boolean highTables;
	
	public SoundChip(int sampleRate, int t_ver) {
		this(754560, t_ver, sampleRate, 0, true);
	}
	
	private SoundChip(int clock, int v, int sampleRate, int mode, boolean t_invert) {
		this.sampleRate = sampleRate;
		highTables = mode != 0;
		invert = t_invert;
		mode = mode == 2 ? 2 : 1;
		// With the public constructor, 754560 << 8 = 193167360 divided by 44100 >>> 4 = 2756 gives
		// 70089, so maxPeriod is 2; divided by 1378, periodBaseB is 140179.
		periodBase = (clock << 9 - mode) / (this.sampleRate >>> 4);
		maxPeriod = periodBase >>> 15;
		periodBaseB = (clock << 9 - mode) / (this.sampleRate >>> 5);
		setPeriod(0, periods[0]);
		setPeriod(1, periods[1]);
		setPeriod(2, periods[2]);
		setRateDivisor(rateDivisor);
		reset();
		volume = v;
		phase = 0;
		rebuildTables();
	}
	
	public final void reset() {
		for (int n = 0; n < 14; n++) {
			selectRegister(n);
			writeRegister(0);
		}
		
		for (int n = 14; n < 16; n++) {
			selectRegister(n);
			writeRegister(255);
		}
		
		regIndex = 0;
		// Seeded with 17 ones, because an all-zero register would never change through its XOR
		// taps.
		lfsr = 131071;
		int[] lfsrBits = this.lfsrBits;
		int[] lfsrBits2 = this.lfsrBits;
		this.lfsrBits[0] = 1;
		lfsrBits2[1] = 1;
		lfsrBits[2] = 1;
	}
	
	public final void selectRegister(int t_index) {
		// An index with any of bits 4 to 9 set keeps the previous selection.
		if ((t_index & 0x3f0) != 0) return;
		regIndex = t_index & 15;
	}
	
	public final void writeRegister(int data) {
		regs[regIndex] = data;
		
		switch(regIndex) {
			case 0: case 2: case 4: {
				int nchn = regIndex >>> 1;
				setPeriod(nchn, periods[nchn] & 0xf00 | data);
				break;
			}
			case 1: case 3: case 5: {
				int nchn = regIndex >>> 1;
				setPeriod(nchn, periods[nchn] & 255 | (data & 15) << 8);
				break;
			}
			case 6: {
				setRateDivisor(data & 31);
				break;
			}
			case 7: {
				// A set bit stops the tone's step and holds bit 15 at 1, leaving only noise and
				// level; bits 3-5 take effect at the next noise clock, where a set bit removes
				// noise gating.
				setGate(0, (modes[0] = data & 1) == 0);
				setGate(1, (modes[1] = data >>> 1 & 1) == 0);
				setGate(2, (modes[2] = data >>> 2 & 1) == 0);
				modes[3] = data >>> 3 & 1;
				modes[4] = data >>> 4 & 1;
				modes[5] = data >>> 5 & 1;
				break;
			}
			case 8: case 9: case 0xa: {
				// bit 4 selects the envelope shape instead of a fixed level
				int nchn = regIndex & 3;
				tableIndex[nchn] = (data & 16) == 0 ? data & 15 : shape;
				levelTable[nchn] = attenuationTable[tableIndex[nchn]];
				break;
			}
			case 0xb: {
				setNoisePeriod(noisePeriod & 65280 | data);
				break;
			}
			case 0xc: {
				setNoisePeriod(noisePeriod & 255 | data << 8);
				break;
			}
			case 0xd: {
				// Channels already on an envelope switch to the new row, and the position restarts
				// at column 0.
				shape = data & 15 | 16;
				if (tableIndex[0] > 15) {
					tableIndex[0] = shape;
					levelTable[0] = attenuationTable[shape];
				}
				
				if (tableIndex[1] > 15) {
					tableIndex[1] = shape;
					levelTable[1] = attenuationTable[shape];
				}
				
				if (tableIndex[2] > 15) {
					tableIndex[2] = shape;
					levelTable[2] = attenuationTable[shape];
				}
				
				noiseStep = 0;
				break;
			}
			case 0xe: {
				break;
			}
			case 0xf: {
				break;
			}
		}
	}
	
	public final int readRegister() {
		int n = regIndex;
		return regs[regIndex];
	}
	
	private void setGate(int nchn, boolean apply) {
		if (apply) {
			stepSize[nchn] = baseStep[nchn];
		} else {
			stepSize[nchn] = 0;
			phaseAcc[nchn] |= 0x8000;
		}
	}
	
	private void setPeriod(int nchn, int period) {
		if (period == 0) period = 1;
		periods[nchn] = period;
		// Steps cap at 32768 so short periods toggle bit 15 every sample; period 100 gives 70089 /
		// 100 = 700.
		baseStep[nchn] = period > maxPeriod ? periodBase / period : 32768;
		if (modes[nchn] == 0) {
			stepSize[nchn] = baseStep[nchn];
		}
	}
	
	private void setRateDivisor(int rate) {
		if (rate == 0) rate = 1;
		rateDivisor = rate;
		rateStep = periodBase / rate;
	}
	
	private void setNoisePeriod(int period) {
		if (period == 0) period = 65536;
		noisePeriod = period;
		position = periodBaseB / period;
	}
	
	public final int nextSample() {
		int n = 0;
		// The 16.16 envelope position picks one of 64 columns; fixed rows hold one value in all of
		// them.
		final int tindex = noiseStep >>> 16;
		n += ((phaseAcc[0] >>> 15 & lfsrBits[0]) * levelTable[0][tindex]);
		n += ((phaseAcc[1] >>> 15 & lfsrBits[1]) * levelTable[1][tindex]);
		n += ((phaseAcc[2] >>> 15 & lfsrBits[2]) * levelTable[2][tindex]);
		phaseAcc[0] = phaseAcc[0] + stepSize[0] & 65535;
		phaseAcc[1] = phaseAcc[1] + stepSize[1] & 65535;
		phaseAcc[2] = phaseAcc[2] + stepSize[2] & 65535;
		noiseStep += position;
		
		// 4194304 is 64 << 16; the mask keeps the position within 32 steps.
		if (noiseStep >= 4194304) {
			noiseStep = noiseStep & 0x1fffff | wrapTable[shape];
		}
		
		rateAcc += rateStep;
		
		if (rateAcc >= 65536) {
			// Feedback is bit 16 XOR bit 13 of the noise register.
			int noiseBit = (lfsr >>> 16 ^ lfsr >>> 13) & 1;
			lfsr = lfsr << 1 | noiseBit;
			lfsrBits[0] = modes[3] | noiseBit;
			lfsrBits[1] = modes[4] | noiseBit;
			lfsrBits[2] = modes[5] | noiseBit;
			rateAcc &= 65535;
		}
		
		return n;
	}
	
	public final void setVolume(int volume) {
		this.volume = volume;
		phase = 0;
		rebuildTables();
	}
	
	private void rebuildTables() {
		int[][] table = attenuationTable;
		boolean highTables = this.highTables;
		boolean invert = this.invert;
		
		int shift1;
		if (volume == 0) shift1 = 15; else shift1 = 5 - volume;
		
		int level = (int)(100.0 * Math.pow(10.0, 0.0));
		if (invert == false) level = -level;
		
		// rows 0-15: fixed levels
		for (int n = 0; n < 16; n++) {
			// Fixed level n reads entry 2n, so level 15 gives 16384 and level 0 silence, before
			// the volume shift.
			int step = level * (attenuationLow[n << 1] >>> shift1) / 100;
			for (int n2 = 0; n2 < 64; n2++) {
				table[n][n2] = step;
			}
		}
		
		// rows 16-31: envelope shapes, a 32-step ramp followed by its continuation
		final int[] table2 = highTables ? attenuationHigh : attenuationLow;
		int n = 0;
		
		for (int n2 = 16; n2 < 32; n2++) {
			int isReset = (n2 & 8) == 8 ? 1 : 0;
			int isLsR = (n2 & 4) == 4 ? 1 : 0;
			int isFlip = (n2 & 2) == 2 ? 1 : 0;
			int isDown = (n2 & 1) == 1 ? 1 : 0;
			int n3 = 0;
			// Bit 2 picks a ramp up over entries 0..31, otherwise down from 31; after the loop, n4
			// + n is the ramp's last index and n4 its first.
			int n4 = isLsR != 0 ? 0 : 31;
			int step2 = isLsR != 0 ? 1 : -1;
			int n5 = 0;
			
			while(n3 < 32) {
				n = n5 * step2;
				table[n2][n3] = level * (table2[n4 + n] >>> shift1) / 100;
				n5++;
				n3++;
			}
			
			int n6 = 0;
			int n7 = 0;
			
			// Without bit 3 the second half reads entry 0, which is silent. With it, bit 0 holds
			// the last ramp value, or the first when bit 1 is set. Otherwise bit 1 clear repeats
			// the ramp and bit 1 set runs it back.
			if (isReset != 0) {
				n6 = isDown != 0 ? (isFlip == 0 ? n4 + n : n4) : (isFlip != 0 ? n4 + n : n4);
				n7 = isDown != 0 ? 0 : (isFlip != 0 ? -step2 : step2);
			}
			
			int n8 = 0;
			while(n3 < 64) {
				table[n2][n3] = level * (table2[n6 + n8 * n7] >>> shift1) / 100;
				n8++;
				n3++;
			}
		}
	}
	
	static {
		for (int n = 1; n < 32; n++) {
			// Entry 31 is 16384 and each step down divides by 2^0.25, so entry 27 is 8192; entry 0
			// stays 0.
			attenuationHigh[n] = (int)(16384.0 * Math.pow(2.0, -0.25 * (31 - n)));
		}
		
		for (int n = 2; n < 32; n++) {
			// Pairs share the odd entry, giving 16 levels twice as far apart; entries 0 and 1 stay
			// 0.
			attenuationLow[n] = attenuationHigh[n | 1];
		}
	}
}
