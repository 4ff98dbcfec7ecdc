package hal8999.asm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextAssemblerTest {

	@TempDir
	File dir;

	final int[] memory = new int[0x10000];

	int assemble(String... lines) throws IOException {
		File src = new File(dir, "test.asm");
		Files.write(src.toPath(), Arrays.asList(lines));
		return new TextAssembler().assembleFile("test", memory, 0, src);
	}

	int[] bytes(int answer) {
		// The answer packs the start address in the low 16 bits and the byte count above them.
		return Arrays.copyOfRange(memory, answer & 0xFFFF, (answer & 0xFFFF) + (answer >>> 16));
	}

	@Test
	void assemblesAProgram() throws IOException {
		int answer = assemble(
				"* test program",
				"COUNT\tEQU\t3",
				"PORT\tEQU\t$E800",
				"LOAD\tMACRO\tVAL,ADDR",
				"\tLDAA\t#VAL",
				"\tSTAA\tADDR",
				"\tENDM",
				"\tORG\t$0100",
				"START\tLDAA\t#$41\t\t; A = 'A'",
				"\tSTAA\t$80",
				"\tSTAA\tPORT",
				"\tLDX\t#TABLE",
				"\tSTAA\t0,X",
				"\tLDAB\t,X",
				"\tBEQ\tDONE",
				"\tJSR\tSUB",
				"\tLOAD\t$55,$81",
				"\tIF\tCOUNT-3",
				"\tNOP",
				"\tELSE",
				"\tINCA",
				"\tENDIF",
				"DONE\tSWI",
				"SUB:\tRTS",
				"TABLE\tFCB\t1,$FF,'A'",
				"\tFDB\t$1234,START",
				"\tFCC\t\"HI\"",
				"\tRMB\t2",
				"\tFCB\tCOUNT",
				"\tDB\t$4D,$42",
				"\tEND",
				"\tFCB\t$EE");
		// The program starts at $0100 and has 40 bytes. The FCB after END is not assembled.
		assertEquals(0x0100 | 40 << 16, answer);
		// STAA $80 takes the direct form 97 and STAA PORT the extended form B7. LDX #TABLE uses
		// $011A, which is defined later. COUNT-3 is 0, so the ELSE branch gives INCA (4C). RMB
		// leaves its two bytes as they were, which is 0 here.
		int[] expected = {
				0x86, 0x41, 0x97, 0x80, 0xB7, 0xE8, 0x00, 0xCE, 0x01, 0x1A,
				0xA7, 0x00, 0xE6, 0x00, 0x27, 0x08, 0xBD, 0x01, 0x19,
				0x86, 0x55, 0x97, 0x81, 0x4C, 0x3F, 0x39,
				0x01, 0xFF, 0x41, 0x12, 0x34, 0x01, 0x00, 0x48, 0x49, 0x00, 0x00, 0x03, 0x4D, 0x42 };
		assertArrayEquals(expected, bytes(answer));
	}

	@Test
	void assemblesOneStatement() {
		int[] buf = new int[16];
		assertEquals(2, new TextAssembler().assembleStatement(buf, "LDAA #$12"));
		assertArrayEquals(new int[] { 0x86, 0x12 }, Arrays.copyOf(buf, 2));
		// $ is the address of the instruction, not of its operand
		assertEquals(3, new TextAssembler().assembleStatement(buf, "LDX #$"));
		assertArrayEquals(new int[] { 0xCE, 0x00, 0x00 }, Arrays.copyOf(buf, 3));
	}

	@Test
	void reportsAnUndefinedSymbolWithItsLine() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		int answer;
		try {
			answer = assemble("\tORG\t0", "\tNOP", "\tLDAA\tNOWHERE");
		} finally {
			System.setOut(out);
		}
		// A failed assembly answers 0.
		assertEquals(0, answer);
		assertTrue(log.toString().contains("Undefined Symbol"), log.toString());
		assertTrue(log.toString().contains("Line(3) : \tLDAA\tNOWHERE"), log.toString());
	}

	@Test
	void forwardReferenceKeepsTheExtendedForm() throws IOException {
		int answer = assemble("\tORG\t0", "\tLDAA\tZP", "ZP\tEQU\t$40", "\tLDAA\tZP");
		// ZP is unknown on first use, so that LDAA gets the three-byte extended form and keeps it.
		// After the EQU, the same operand takes the direct form 96.
		assertArrayEquals(new int[] { 0xB6, 0x00, 0x40, 0x96, 0x40 }, bytes(answer));
	}

	@Test
	void repeatsBlocksAndNumbersMacroLabels() throws IOException {
		int answer = assemble(
				"DEBUG\tEQU\t1",
				"WAIT\tMACRO\tN",
				"\tLDAB\t#N",
				"LOOP#\tDECB",
				"\tBNE\tLOOP#",
				"\tENDM",
				"\tORG\t$2000",
				"\tWAIT\t2",
				"\tWAIT\t3",
				"\tIFDEF\tDEBUG",
				"\tREPT\t2",
				"\tNOP",
				"\tENDM",
				"\tENDIF",
				"\tIRP\tV,1,2",
				"\tFCB\tV*2",
				"\tENDM");
		// Each expansion gets its own LOOP#, and BNE FD branches back to the DECB of that
		// expansion. REPT runs because DEBUG is defined. IRP gives 1*2 and 2*2.
		int[] expected = {
				0xC6, 0x02, 0x5A, 0x26, 0xFD, 0xC6, 0x03, 0x5A, 0x26, 0xFD,
				0x01, 0x01, 0x02, 0x04 };
		assertArrayEquals(expected, bytes(answer));
	}

	@Test
	void rejectsBadStatements() {
		TextAssembler asm = new TextAssembler();
		int[] buf = new int[16];
		// The 6800 has no immediate store, no Y register and no TAX. NOP takes no operand, and
		// this ENDIF has no IF. With $ at 0, as the LDX #$ case shows, $0100 is out of a branch's
		// -128..+127 reach.
		for (String bad : new String[] { "BRA $0100", "STAA #1", "LDAA 0,Y", "TAX", "NOP 1", "ENDIF" }) {
			assertEquals(0, asm.assembleStatement(buf, bad), bad);
		}
	}
}
