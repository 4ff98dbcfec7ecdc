/*
 * Mixes three square tones and a noise source into one sample per nextSample call, and single-byte
 * writeRegister calls configure them. A byte with bit 7 set latches a register index and its low
 * nibble. A byte with bit 7 clear fills the upper six period bits of the last latched tone.
 * Periods become phase increments for 16-bit accumulators, and attenuations become amplitudes
 * through levels.
 */
package hal8999.apu;

public final class NoiseChannel {
	
	/**
	 * Noise rate divisors picked by the low two bits of register 6; rate 3 has no entry because it
	 * takes its clock from tone 2.
	 */
	private static final int[] divisors = new int[] { 16, 32, 64 };
	private static final int[] volumeTable = new int[16];
	private final int clockRate;
	
	private int regIndex;
	private int[] regs = new int[8];
	private int[] periods = new int[4];
	private int[] phaseAcc = new int[4];
	private int lfsrHigh;
	private int lfsrLow;
	private int outBit;
	private boolean periodFixed;
	private boolean shortMode;
	
	private boolean positive = true;
	private int[] levels = new int[16];
	private int[] channelLevels = new int[4];
	
	
	public NoiseChannel(int rate, int ver) {
		// Base for every phase increment: for rate 44100, 44100 >>> 6 is 689, and the division
		// gives 35044.
		clockRate = 24145920 / (rate >>> 6);
		resetRegisters(true);
		// Must come after the reset, because levels are still zero during its writes; setVolume
		// then re-reads the stored attenuations.
		setVolume(ver);
	}
	
	public final void resetRegisters(boolean on) {
		if (on == false) return;
		int n = 0;
		
		// the low nibbles of the signature's first characters seed the tone attenuations
		for (int n2 = 0; n2 < 3; n2++) {
			// Latch bytes 0x80, 0xA0 and 0xC0 set the low period nibble of tones 0-2 from the
			// signature; ORing 30 then selects index 1, 3 or 5 with attenuation 14.
			int n3 = 128 | n2 << 5;
			int n4 = signature[n] & 15;
			n = (n + 1) % signature.length;
			writeRegister(n3 | n4);
			writeRegister(0);
			writeRegister(n3 | 30);
		}
		
		// 0xE4 picks the 15-bit register with divisor 16, and 0xFC sets noise attenuation 12.
		writeRegister(228);
		writeRegister(252);
		// Both seeds are nonzero, since either register would stay at zero once it held zero.
		lfsrHigh = 32767;
		lfsrLow = 1;
		outBit = (shortMode ? lfsrLow : lfsrHigh) & 1;
	}
	
	public final void writeRegister(int data) {
		if ((data & 128) == 128) {
			regIndex = data >>> 4 & 7;
			
			switch(regIndex) {
				case 0: {
					int chdata = regs[0] = regs[0] & 1008 | data & 15;
					setPeriod(0, chdata);
					break;
				}
				case 1: {
					channelLevels[0] = levels[regs[4] = data & 15];
					break;
				}
				case 2: {
					int chdata = regs[1] = regs[1] & 1008 | data & 15;
					setPeriod(1, chdata);
					break;
				}
				case 3: {
					channelLevels[1] = levels[regs[5] = data & 15];
					break;
				}
				case 4: {
					int chdata = regs[2] = regs[2] & 1008 | data & 15;
					setPeriod(2, chdata);
					break;
				}
				case 5: {
					channelLevels[2] = levels[regs[6] = data & 15];
					break;
				}
				case 6: {
					regs[3] = data & 7;
					shortMode = (regs[3] & 4) == 0;
					int ndx = regs[3] & 3;
					// rate 3 clocks the noise from tone channel 2
					if (periodFixed = (ndx == 3)) { return; }
					periods[3] = clockRate / divisors[ndx];
					break;
				}
				case 7: {
					channelLevels[3] = levels[regs[7] = data & 15];
					break;
				}
			}
		} else {
			switch(regIndex) {
				case 0: {
					// Example: latch 0x85 then data 0x12 gives 5 | 0x120 = 293, an increment of
					// 119 at clockRate 35044.
					int chdata = regs[0] = regs[0] & 15 | (data & 63) << 4;
					setPeriod(0, chdata);
					break;
				}
				case 2: {
					int chdata = regs[1] = regs[1] & 15 | (data & 63) << 4;
					setPeriod(1, chdata);
					break;
				}
				case 4: {
					int chdata = regs[2] = regs[2] & 15 | (data & 63) << 4;
					setPeriod(2, chdata);
				}
			}
		}
	}
	
	private void setPeriod(int nchn, int period) {
		if (period == 0) period = 1;
		periods[nchn] = clockRate / period;
	}
	
	public final int nextSample() {
		int n = 0;
		n += (phaseAcc[0] >>> 15) * channelLevels[0];
		n += (phaseAcc[1] >>> 15) * channelLevels[1];
		n += (phaseAcc[2] >>> 15) * channelLevels[2];
		n += outBit * channelLevels[3];
		int n2 = periods[0];
		phaseAcc[0] = phaseAcc[0] + n2 & 65535;
		n2 = periods[1];
		phaseAcc[1] = phaseAcc[1] + n2 & 65535;
		// These two stay unmasked until the test below, so a value of 65536 or more marks the wrap
		// that clocks the noise.
		phaseAcc[2] += periods[2];
		phaseAcc[3] += periods[3];
		int lls = lfsrLow & 1;
		int hls = lfsrHigh & 1;
		
		if (periodFixed && phaseAcc[2] >= 65536 || !periodFixed && phaseAcc[3] >= 65536) {
			// The low register rotates right over 16 bits; the high one shifts right and takes bit
			// 0 XOR bit 1 into bit 14.
			lfsrLow = lfsrLow >>> 1 | lls << 15;
			lfsrHigh = lfsrHigh >>> 1 | (lfsrHigh << 13 ^ hls << 14) & 16384;
		}
		
		phaseAcc[2] &= 65535;
		phaseAcc[3] &= 65535;
		// outBit takes bit 0 from before this call's shift and is mixed in on the next call.
		outBit = shortMode ? lls : hls;
		return n;
	}
	
	public final void setVolume(int t_volume) {
		int n2 = positive ? 1 : -1;
		int shift;
		if (t_volume == 0) shift = 15;
		else shift = 5 - t_volume;
		
		for (int n = 0; n < 16; n++) {
			levels[n] = n2 * (volumeTable[n] >>> shift);
		}
		
		channelLevels[0] = levels[regs[4]];
		channelLevels[1] = levels[regs[5]];
		channelLevels[2] = levels[regs[6]];
		channelLevels[3] = levels[regs[7]];
	}
	
	private static final char[] signature = "Copyright (c) 2020 Alex SAMPLE ( DEMO0000 )".toCharArray();
	
	static {
		for (int n = 0; n < 15; n++) {
			// Each step divides by 2^(1/3), so index 3 is 8192 and index 6 is 4096.
			volumeTable[n] = (int)(16384.0 * Math.pow(2.0, n / -3.0));
		}
		
		volumeTable[15] = 0;
	}
}
