package hal8999.apu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

class SoundChipTest {

	static final int RATE = 48000;

	// rising edges of the square wave over one second of samples
	static int frequency(IntSupplier chip) {
		int edges = 0;
		// One sample is read before the loop, so one second is RATE samples and the edge count is
		// the frequency in Hz.
		boolean high = chip.getAsInt() > 0;
		for (int n = 1; n < RATE; n++) {
			boolean now = chip.getAsInt() > 0;
			if (now && !high) edges++;
			high = now;
		}
		return edges;
	}

	@Test
	void ayToneSoundsAtTheRegistersPeriod() {
		SoundChip ay = new SoundChip(RATE, 4);
		// Registers 0 and 1 set tone A's period to 0x100. Mixer value 0x3E enables tone A alone,
		// since enable bits are active low. Register 8 gives it full volume. 754560 / 16 / 256 is
		// about 184 Hz.
		int[][] writes = { { 0, 0x00 }, { 1, 0x01 }, { 7, 0x3E }, { 8, 15 } };
		for (int[] w : writes) {
			ay.selectRegister(w[0]);
			ay.writeRegister(w[1]);
		}
		// clock / (16 * 256)
		assertEquals(754560 / 16 / 256, frequency(ay::nextSample), 2);
	}

	@Test
	void snToneFollowsLatchAndDataWrites() {
		NoiseChannel sn = new NoiseChannel(RATE, 4);
		// 0xBF, 0xDF and 0xFF set channels 1, 2 and noise to full attenuation, so only tone 0 is
		// heard.
		for (int silence : new int[] { 0xBF, 0xDF, 0xFF }) sn.writeRegister(silence);
		sn.writeRegister(0x8F);	// tone 0, low bits 0xF
		sn.writeRegister(0x03);	// high bits: period 0x03F
		sn.writeRegister(0x90);	// tone 0 at full volume
		// 754560 / 32 / 63 is about 374 Hz.
		assertEquals(754560 / 32 / 0x3F, frequency(sn::nextSample), 2);
		sn.writeRegister(0x82);	// latch only: period 0x032
		// 754560 / 32 / 50 is about 472 Hz.
		assertEquals(754560 / 32 / 0x32, frequency(sn::nextSample), 2);
	}
}
