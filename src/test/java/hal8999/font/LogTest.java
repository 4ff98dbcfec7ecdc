package hal8999.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LogTest {

	@Test
	void cfgOptionsAndCommandsCarryTheirNumber() {
		// The number is taken from the digits that end the text or from what follows '='; a 0x
		// prefix reads it as hex.
		assertEquals(3, Log.getInt("-smooth3"));            // OPTION line (ConfigReader)
		assertEquals(0xFF8000, Log.getInt("-bg=0xFF8000")); // KEY:n line (MachineConfig)
		assertEquals(5, Log.getInt("SS.burst=5"));          // menu action command
		// With no digits after the name there is no number, and getInt throws instead of answering
		// 0.
		assertThrows(NumberFormatException.class, () -> Log.getInt("-vkey"));
	}

	@Test
	void binAddressWrittenToACasScriptReadsBack() {
		// TapeImageWriter writes "address=0x…", CasConverter reads it with getInt
		assertEquals(0xC000, Log.getInt("address=0x" + Log.hex(0xC000, 2)));
	}

	@Test
	void indexedNamesGiveTheirIndex() {
		assertEquals(3, Log.parseIndex("KEY:3"));
		assertEquals(2, Log.parseIndex("SYS.slot:2=1"));
		// A non-numeric or absent index after ':' gives -1, not an exception.
		assertEquals(-1, Log.parseIndex("KEY:x"));
		assertEquals(-1, Log.parseIndex("KEY"));
	}
}
