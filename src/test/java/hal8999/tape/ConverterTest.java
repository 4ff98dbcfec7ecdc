package hal8999.tape;

import static hal8999.tape.TapeBlocks.concat;
import static hal8999.tape.TapeBlocks.file;
import static hal8999.tape.TapeBlocks.read;
import static hal8999.tape.TapeBlocks.record;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.blocks.KeyBuffer;
import hal8999.font.FontException;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {

	@TempDir
	Path dir;

	/**
	 * Each test gets a fresh tape with one title, so reading from title 1 sees only what the
	 * converter wrote.
	 */
	private static TapeStream tape() {
		TapeStream tape = new TapeStream(188);
		tape.beginLabel("T");
		return tape;
	}

	// line 10: link, line number, PRINT, end of line; then the end link
	private static final int[] PROGRAM = {0x06, 0x80, 0x0A, 0x00, 0x91, 0x00, 0x00, 0x00};

	@Test
	void basFileBecomesNameBlockAndProgramBlock() throws Exception {
		TapeStream tape = tape();
		BasExporter.exportFile(tape, file(dir, "p.bas", PROGRAM), -1, "HELLO", -1, false);

		List<int[]> blocks = read(tape);
		assertEquals(2, blocks.size());
		assertArrayEquals(new int[] {0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3,
				'H', 'E', 'L', 'L', 'O', 0}, blocks.get(0));
		assertArrayEquals(concat(PROGRAM, new int[10]), blocks.get(1));
	}

	@Test
	void basRemOptionBlanksTheTokensOfThatLine() throws Exception {
		int[] program = {0x08, 0x80, 0x0A, 0x00, 0x0F, 0x05, 0x91, 0x00, 0x00, 0x00};
		TapeStream tape = tape();
		BasExporter.exportFile(tape, file(dir, "p.bas", program), -1, null, 10, false);

		int[] data = read(tape).get(1);
		// Only the line body changes: 0x0F becomes 0x8F and the next two bytes 0xEC; link, number
		// and terminator stay.
		assertArrayEquals(new int[] {0x08, 0x80, 0x0A, 0x00, 0x8F, 0xEC, 0xEC, 0x00, 0x00, 0x00},
				Arrays.copyOf(data, 10));
	}

	@Test
	void n80FileBecomesLoaderBlockAndMonitorBlock() throws Exception {
		// 0x7F40 = 32576 bytes = 127 records of 255 plus one of 191 (0xBF).
		int[] image = new int[0x7F40];
		Arrays.fill(image, 0x11);
		TapeStream tape = tape();
		N80Writer.writeN80(tape, file(dir, "g.n80", image));

		List<int[]> blocks = read(tape);
		assertEquals(2, blocks.size());
		assertArrayEquals(new int[] {0x3A, 0xEA, 0x68, 0xAE}, Arrays.copyOf(blocks.get(0), 4));
		int[] data = blocks.get(1);
		int[] full = new int[255];
		Arrays.fill(full, 0x11);
		// Header 3A, load address 0x8000 high byte first, and its checksum -(0x80 + 0x00) & 0xFF =
		// 0x80.
		assertArrayEquals(concat(new int[] {0x3A, 0x80, 0x00, 0x80}, record(full)), Arrays.copyOf(data, 4 + 258));
		// 127 full records, one of 0xBF bytes, and the end record
		assertEquals(4 + 127 * 258 + (0xBF + 3) + 3, data.length);
		assertArrayEquals(new int[] {0x3A, 0x00, 0x00}, Arrays.copyOfRange(data, data.length - 3, data.length));
	}

	@Test
	void cmuDataEndsOneByteAfterTheTenthTripletStartingWithFE() throws Exception {
		// Three header bytes, ten triplets led by 0xFE, then one closing byte; the two 0x55
		// appended below must not be written.
		int[] music = new int[3 + 30 + 1];
		music[0] = 0x01;
		music[1] = 0x02;
		music[2] = 0x03;
		for (int i = 3; i < 33; i += 3) {
			music[i] = 0xFE;
		}
		music[33] = 0x7F;
		TapeStream tape = tape();
		KeyBuffer.writeCmu(tape, file(dir, "m.cmu", concat(music, new int[] {0x55, 0x55})), -1, -1, null);

		List<int[]> blocks = read(tape);
		assertEquals(2, blocks.size());
		int[] name = new int[16];
		name[0] = 'J';
		name[1] = '8';
		name[2] = '0';
		name[3] = '\r';
		int[] lead = new int[10];
		Arrays.fill(lead, 0xAA);
		assertArrayEquals(concat(lead, name), blocks.get(0));
		assertArrayEquals(concat(record(music), new int[] {0x3A, 0x00, 0x00}), blocks.get(1));
	}

	@Test
	void brokenFilesAreReported() throws Exception {
		File bas = file(dir, "cut.bas", Arrays.copyOf(PROGRAM, 5));
		File n80 = file(dir, "short.n80", new int[0x100]);
		// Only one 0xFE triplet before the file ends, never the tenth.
		File cmu = file(dir, "cut.cmu", 0xFE, 0, 0, 0xFE);
		// The first link 0x8006 reaches the second line at offset 6, but that line's link 0x9000
		// points past the 14-byte file.
		File brokenLink = file(dir, "link.bas", concat(Arrays.copyOf(PROGRAM, 6),
				new int[] {0x00, 0x90, 0x14, 0x00, 0x91, 0x00, 0x00, 0x00}));

		assertTrue(assertThrows(FontException.class, () -> BasExporter.exportFile(tape(), bas, -1, null, -1, false))
				.getMessage().contains("Bad BAS File"));
		assertTrue(assertThrows(FontException.class, () -> BasExporter.exportFile(tape(), brokenLink, -1, null, -1, false))
				.getMessage().contains("BASIC Link Error"));
		assertTrue(assertThrows(FontException.class, () -> N80Writer.writeN80(tape(), n80))
				.getMessage().contains("Bad N80 File"));
		assertTrue(assertThrows(FontException.class, () -> KeyBuffer.writeCmu(tape(), cmu, -1, -1, null))
				.getMessage().contains("Bad CMU File"));
	}
}
