package hal8999.j68.machine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.ui.SoundOutput;
import hal8999.blocks.RelayDriver;
import hal8999.j68.MachineConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cassette deck of the machine, driven at the relay ($EE00/$EE20) and the tape port ($EE80) as the CPU drives them. */
class CassetteTest {
	// a 300-baud bit is 160 samples at 48000 Hz
	static final int BIT = 160;
	// a.bin: start $1000, end $1003, then AA BB CC; on tape: a loader record, one data record, the end record
	static final byte[] BIN = {0x00, 0x10, 0x03, 0x10, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC};
	static final byte[] TAPE = bytes(0x3A, 0x10, 0x00, 0xF0, 0x3A, 0x03, 0xAA, 0xBB, 0xCC, 0xCC, 0x3A, 0x00, 0x00);

	@TempDir
	Path dir;

	Machine machine;
	RelayDriver relay;

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	@BeforeEach
	void build() {
		MachineConfig cfg = new MachineConfig(MachineTest.CFG, "/res/relay");
		machine = new Machine(cfg);
		machine.configure(cfg, SoundOutput.create(cfg, machine.getHost()));
		relay = machine.getHost();
	}

	/** Plays 5 s of the tape (3 s blank, 1 s lead, the data) with the relay on, reading bit 7 of $EE80 once a sample; the bytes of its frames. */
	byte[] play(File image) {
		machine.openDeckFile(0, image, 1);
		relay.setOn(true);
		// 240000 samples are 5 s at 48000 Hz.
		boolean[] bits = new boolean[240000];
		for (int i = 0; i < bits.length; i++) {
			bits[i] = (relay.read() & 0x80) != 0;
			relay.nextOutput();
		}
		relay.setOn(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stops 10 bits before the end so the stop-bit sample stays inside the array.
		for (int i = 1; i + 10 * BIT < bits.length; i++) {
			if (bits[i] || !bits[i - 1])
				continue; // not the edge of a start bit
			int b = 0;
			for (int k = 0; k < 8; k++)
				b |= (bits[i + (k + 1) * BIT + BIT / 2] ? 1 : 0) << k;
			// A frame counts only if its stop bit reads 1; otherwise the search moves on by one
			// sample.
			if (bits[i + 9 * BIT + BIT / 2]) {
				out.write(b);
				// Skips to the stop bit, which is high, so the next falling edge is the next start
				// bit.
				i += 9 * BIT;
			}
		}
		return out.toByteArray();
	}

	@Test
	void binImagePlayedThroughTheDeckReachesThePortAsItsBytes() throws Exception {
		File bin = Files.write(dir.resolve("a.bin"), BIN).toFile();
		assertArrayEquals(TAPE, play(bin));
	}

	/** Writes bit 0 of $EE80 as a lead of 2400 Hz, then each byte as a start bit, 8 data bits and the given stop bits;
	 *  a 0 is 4 cycles of 1200 Hz, a 1 is 8 cycles of 2400 Hz. */
	void send(byte[] data, int... stop) {
		// 30 one bits of lead, 0.1 s of 2400 Hz.
		for (int k = 0; k < 30; k++)
			bit(1);
		for (byte b : data) {
			bit(0);
			for (int k = 0; k < 8; k++)
				bit(b >> k & 1);
			for (int s : stop)
				bit(s);
		}
	}

	void bit(int v) {
		// 40 samples per cycle is 1200 Hz and 20 is 2400 Hz at 48000 Hz, giving 4 and 8 cycles in
		// 160 samples.
		int cycle = v == 0 ? 40 : 20;
		for (int i = 0; i < BIT; i++) {
			// High for the first half of each cycle.
			relay.write(i % cycle < cycle / 2 ? 1 : 0);
			relay.nextOutput();
		}
	}

	@Test
	void bitsWrittenAtThePortWhileRecordingMakeACmtThatPlaysBack() throws Exception {
		File cmt = dir.resolve("r.cmt").toFile();
		machine.recordDeckFile(0, cmt);
		relay.setOn(true);
		// Two stop bits per byte.
		send(TAPE, 1, 1);
		relay.setOn(false);

		assertArrayEquals(TAPE, Files.readAllBytes(cmt.toPath()));
		assertArrayEquals(TAPE, play(cmt));
	}

	@Test
	void aFrameWithoutItsStopBitIsDroppedAndTheFramesAfterItAreRecorded() throws Exception {
		File cmt = dir.resolve("r.cmt").toFile();
		machine.recordDeckFile(0, cmt);
		relay.setOn(true);
		// 0x55 gets a 0 first stop bit, so its frame is dropped and the file holds TAPE alone.
		send(bytes(0x55), 0, 1);
		send(TAPE, 1, 1);
		relay.setOn(false);

		assertArrayEquals(TAPE, Files.readAllBytes(cmt.toPath()));
	}

	@Test
	void brokenImageIsReportedAndLeavesTheDeckEmpty() throws Exception {
		// Two bytes, fewer than the four of the start and end addresses.
		File bin = Files.write(dir.resolve("short.bin"), bytes(0x00, 0x10)).toFile();
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Output is captured and restored in finally so later tests print normally.
		System.setOut(new PrintStream(log, true));
		try {
			// Even for a broken image, openDeckFile answers the image's folder.
			assertEquals(dir.toFile(), machine.openDeckFile(0, bin, 1));
		} finally {
			System.setOut(stdout);
		}
		assertTrue(log.toString().contains("Bad BIN File"), log.toString());
		assertNull(machine.getDeckFileName(0, false));
		assertNull(machine.getDeckDetails(0));
	}
}
