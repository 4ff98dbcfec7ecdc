package hal8999.tape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TapeStreamTest {

	/** 4800 samples a second; bit 0 (space) plays 0s, bit 1 (mark) plays 1s, 4 samples a cycle. */
	private static ToneFormat tone() {
		int[][] tables = TapeStream.createBlockBuffers(4, 2);
		Arrays.fill(tables[1], 1);
		Arrays.fill(tables[3], 1);
		return new BaudRateFormat(tables, 4800);
	}

	private static TapeStream tape(int format, int[]... blocks) {
		TapeStream tape = new TapeStream(188);
		tape.beginLabel("T");
		tape.addMark(-1);
		if (format != -1) {
			tape.setDataFormat(format);
		}
		for (int i = 0; i < blocks.length; i++) {
			tape.open(null, null, -1);
			for (int b : blocks[i]) {
				tape.write(b);
			}
			tape.flushBlock("B" + i);
			tape.addMark(-1);
		}
		return tape;
	}

	/** Bytes of an asynchronous serial line (start bit 0, 8 bits LSB first, stop bit 1). */
	private static List<Integer> decode(TapeStream tape, int samplesPerBit, int count) {
		List<Integer> bytes = new ArrayList<>();
		int last = 0;
		int high = 0;
		// The 40000-read cap ends the loop on a tape that never gives enough bytes.
		for (int n = 0; n < 40000 && bytes.size() < count; n++) {
			int s = tape.read();
			// A start bit is a fall to 0 after at least one bit time of 1s.
			if (s == 0 && last == 1 && high >= samplesPerBit) {
				int[] bits = new int[samplesPerBit * 10];
				bits[0] = s;
				for (int i = 1; i < bits.length; i++) {
					bits[i] = tape.read();
				}
				int b = 0;
				for (int k = 0; k < 8; k++) {
					// Bits are sampled mid-bit: at 16 samples a bit, bit 0 is sample 24 and the
					// stop bit sample 152.
					b |= bits[samplesPerBit * (k + 1) + samplesPerBit / 2] << k;
				}
				assertEquals(1, bits[samplesPerBit * 9 + samplesPerBit / 2], "stop bit");
				bytes.add(b);
				// The stop bit counts as a full bit time of 1s, so a start bit right after it is
				// found.
				s = 1;
				high = samplesPerBit;
			}
			high = s == 1 ? high + 1 : 0;
			last = s;
		}
		return bytes;
	}

	@Test
	void playsBlockBytesAsSerialBitsAtTheRateOfTheDataFormat() throws Exception {
		// 4800 samples/s at 16 samples a bit is 300 bits/s by default; format 6 gives 4 samples,
		// 1200 bits/s.
		TapeStream slow = tape(-1, new int[] {0x55, 0xC3}, new int[] {0x01});
		slow.prepareReading(1, tone(), 4);
		assertEquals(List.of(0x55, 0xC3, 0x01), decode(slow, 16, 3));

		TapeStream fast = tape(6, new int[] {0x55, 0xC3});
		fast.prepareReading(1, tone(), 4);
		assertEquals(List.of(0x55, 0xC3), decode(fast, 4, 2));
	}

	@Test
	void skipBlockNearTheEndMovesOnWithoutGoingRoundTheTape() throws Exception {
		TapeStream tape = tape(-1, new int[] {1, 2, 3, 4}, new int[] {5, 6, 7, 8});
		tape.prepareReading(1, tone(), 4);
		for (int n = 0; n < 20000 && tape.getProgressPercent() == 999; n++) {
			tape.read();
		}
		tape.getStatus();

		assertTrue(tape.skipBlock() > 0);
		assertEquals(0, tape.getStatus() & 0xA0);
		assertEquals(List.of(5, 6, 7, 8), decode(tape, 16, 4));
	}
}
