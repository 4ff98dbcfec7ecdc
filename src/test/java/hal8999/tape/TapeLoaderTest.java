package hal8999.tape;

import static hal8999.tape.TapeBlocks.concat;
import static hal8999.tape.TapeBlocks.file;
import static hal8999.tape.TapeBlocks.read;
import static hal8999.tape.TapeBlocks.record;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.font.FontException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TapeLoaderTest {

	@TempDir
	Path dir;

	private static final int[] END = {0x3A, 0x00, 0x00};

	/** The T88 signature and a tag: id, length, body. */
	private static int[] t88(int[]... tags) {
		// 23 signature characters and a 0 byte.
		int[] head = new int[24];
		String sign = "PC-8801 Tape Image(T88)";
		for (int i = 0; i < sign.length(); i++) {
			head[i] = sign.charAt(i);
		}
		return concat(head, concat(tags));
	}

	private static int[] tag(int id, int... body) {
		// Id and length are 16-bit little-endian, so tag 0x101 starts 01 01.
		return concat(new int[] {id & 0xFF, id >> 8, body.length & 0xFF, body.length >> 8}, body);
	}

	/** A data tag of 1200 baud, 8 bits, no parity. */
	private static int[] dataTag(int... data) {
		// Byte 8 holds data.length, of which only the low byte reaches the file.
		return tag(0x101, concat(new int[] {0, 0, 0, 0, 0, 0, 0, 0, data.length, 0, 0xCC, 0x01}, data));
	}

	@Test
	void binFileWithAddressHeaderBecomesMonitorRecords() throws Exception {
		// Header 0x1000 and 0x1003, little-endian, three apart like the three data bytes that
		// follow.
		File bin = file(dir, "a.bin", 0x00, 0x10, 0x03, 0x10, 0xAA, 0xBB, 0xCC);
		List<int[]> blocks = read(TapeLoader.openTape(bin, 1, null));

		assertEquals(1, blocks.size());
		// 0xF0 = -(0x10 + 0x00) & 0xFF, the checksum of the address 0x1000.
		assertArrayEquals(concat(new int[] {0x3A, 0x10, 0x00, 0xF0}, record(0xAA, 0xBB, 0xCC), END), blocks.get(0));
	}

	@Test
	void cmtFileBecomesOneBlockOfTheRecordedBytes() throws Exception {
		int[] recorded = {0xFF, 0x00, 0x3A, 0x12, 0x34};
		TapeStream tape = TapeLoader.openTape(file(dir, "r.cmt", recorded), 1, null);

		List<int[]> blocks = read(tape);
		assertEquals(1, blocks.size());
		assertArrayEquals(recorded, blocks.get(0));
		assertTrue(tape.dump().contains("r.cmt<*,8N> (5byte)"));
	}

	/** A block led by ten 0xAA, a name, and a record {@code 3A 12 34 ck 3A} whose checksum is the sum of its address. */
	private static int[] wbyte(int sum) {
		int[] lead = new int[10];
		Arrays.fill(lead, 0xAA);
		// 10 lead bytes, 6 name bytes, 5 record bytes and 7 more make the 28 bytes named in the
		// dump.
		return concat(lead, new int[] {'W', 'B', 'Y', 'T', 'E', ' ', 0x3A, 0x12, 0x34, sum, 0x3A,
				0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07});
	}

	@Test
	void cmtBlockIsNamedWriteByteFormatOnlyWhenItsRecordChecksumHolds() throws Exception {
		// 0x12 + 0x34 = 0x46 is the checksum that holds; 0x47 is one off, so that block keeps the
		// file name.
		TapeStream good = TapeLoader.openTape(file(dir, "g.cmt", wbyte(0x46)), 1, null);
		TapeStream bad = TapeLoader.openTape(file(dir, "b.cmt", wbyte(0x47)), 1, null);

		assertTrue(good.dump().contains("I/O:WBYTE<*,8N> [WBYTE ] (28byte)"), good.dump());
		assertTrue(bad.dump().contains("b.cmt<*,8N> (28byte)"), bad.dump());
	}

	@Test
	void binaryFileSumsAndDifferencesKeepTheBitsOfTheMask() throws Exception {
		BinaryFile data = new BinaryFile(file(dir, "d.bin", 0x01, 0x02, 0x01, 0x02));

		// 0x1000 + 0x01 + 0x02 = 0x1003 and 0x1000 - 0x01 - 0x02 = 0x0FFD, both within the mask.
		assertEquals(0x1003, data.sumBytes(2, 0x1000, 0xFFFF));
		assertEquals(0x0FFD, data.diffBytes(2, 0x1000, 0xFFFF));
	}

	@Test
	void t88TagsBecomeGapsAndJoinedDataBlocks() throws Exception {
		// The two data tags between the 0x103 tags join into one 3-byte block, numbered 001-002;
		// the data tag after the second 0x103 starts a new block.
		File t88 = file(dir, "t.t88", t88(tag(0x0001, 0x00, 0x01), tag(0x103, 0, 0, 0, 0, 0xC0, 0x12, 0, 0),
				dataTag(0x11, 0x22), dataTag(0x33), tag(0x103, 0, 0, 0, 0, 0xC0, 0x12, 0, 0), dataTag(0x44), tag(0)));
		TapeStream tape = TapeLoader.openTape(t88, 1, null);

		List<int[]> blocks = read(tape);
		assertEquals(2, blocks.size());
		assertArrayEquals(new int[] {0x11, 0x22, 0x33}, blocks.get(0));
		assertArrayEquals(new int[] {0x44}, blocks.get(1));
		assertTrue(tape.dump().contains("DataTag#001-002<1200,8N> (3byte)"));
	}

	@Test
	void casScriptMakesTitlesAndPassesOptionsToTheConverters() throws Exception {
		file(dir, "x.bin", 0x01, 0x02);
		file(dir, "y.cmt", 0x07, 0x08, 0x09);
		File cas = dir.resolve("s.cas").toFile();
		// *BIN address=0x2000 gives the 3A 20 00 E0 header, *USART -1200 shows as <1200,8N> on
		// y.cmt, and the ## line's text lands in the dump.
		Files.writeString(cas.toPath(), "// tape\n*TITLE\tONE\n*BIN\tx.bin\taddress=0x2000\n"
				+ "*TITLE\tTWO\n##\thello\n*USART\t-1200\ny.cmt\n");
		TapeStream tape = TapeLoader.openTape(cas, 1, null);

		assertArrayEquals(new String[] {"ONE", "TWO"}, tape.getLabelNames());
		List<int[]> blocks = read(tape);
		assertEquals(2, blocks.size());
		assertArrayEquals(concat(new int[] {0x3A, 0x20, 0x00, 0xE0}, record(0x01, 0x02), END), blocks.get(0));
		assertArrayEquals(new int[] {0x07, 0x08, 0x09}, blocks.get(1));
		assertTrue(tape.dump().contains("hello\n"));
		tape.rewindToTitle(2);
		assertEquals("y.cmt<1200,8N> (3byte)", tape.getBlockName());
	}

	@Test
	void brokenFilesAreReported() throws Exception {
		// Cut one byte into the two data bytes of the tag.
		File t88 = file(dir, "cut.t88", Arrays.copyOf(t88(dataTag(0x11, 0x22), tag(0)), 24 + 4 + 12 + 1));
		File cmt = file(dir, "empty.cmt");
		File bin = file(dir, "short.bin", 0x00, 0x10);
		File cas = dir.resolve("bad.cas").toFile();
		Files.writeString(cas.toPath(), "*TITLE\tT\n*INDEX\tx\n");

		assertTrue(assertThrows(FontException.class, () -> TapeLoader.openTape(t88, 1, null))
				.getMessage().contains("Bad T88 File"));
		assertTrue(assertThrows(FontException.class, () -> TapeLoader.openTape(cmt, 1, null))
				.getMessage().contains("No Data"));
		assertTrue(assertThrows(FontException.class, () -> TapeLoader.openTape(bin, 1, null))
				.getMessage().contains("Bad BIN File"));
		assertTrue(assertThrows(FontException.class, () -> TapeLoader.openTape(cas, 1, null))
				.getMessage().contains("Line(2)"));
	}
}
