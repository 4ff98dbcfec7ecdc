package hal8999.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class DumpConverterTest {

	@Test
	void reportsALineWithAWrongSum() throws Exception {
		int[] data = new int[0x10000];
		String dump = "0110 : 01 02 03 04 05 06 07 08 : 24\n"
				+ "0118 : 11 12 13 14 15 16 17 18 : A5\n";
		String report = DumpConverter.convert(data, new BufferedReader(new StringReader(dump)), 0);
		// The sum covers the data bytes only: 0x11 + ... + 0x18 is 0xA4. The report ends with the
		// range loaded and the kind of sum found.
		assertEquals("0118 : 11 12 13 14 15 16 17 18 : A5 ### A4\n0110-011F I/O", report);
		assertEquals(-1, data[0x010F]);
		// The line with the wrong sum is still loaded.
		assertEquals(0x18, data[0x011F]);
	}

	@Test
	void readsAZeroPageDumpWithDataAfterItsSumLine() throws Exception {
		// in page 0 the sums with and without the address high byte agree, so the kind of sum stays unknown
		int[] data = new int[0x10000];
		String dump = "0000 : 01 02 03 04 05 06 07 08 : 24\n"
				+ "0008 : 11 12 13 14 15 16 17 18 : AC\n"
				+ "SUM  : 12 14 16 18 1A 1C 1E 20 : D0\n"
				+ "0010 : 21 22 23 24 25 26 27 28 : 34\n";
		String report = DumpConverter.convert(data, new BufferedReader(new StringReader(dump)), 0);
		// The SUM line holds column sums, for example 12 = 01 + 11 and D0 = 24 + AC. It stores
		// nothing, and loading continues after it up to $0017.
		assertEquals("0000-0017 unknown", report);
		assertEquals(0x28, data[0x0017]);
	}
}
