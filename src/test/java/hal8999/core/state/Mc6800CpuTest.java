package hal8999.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Mc6800CpuTest {

	static final class Ram extends BusPort {
		final int[] mem = new int[0x10000];
		protected int readLatched(int addr) { return mem[addr]; }
		protected int read(int addr) { return mem[addr]; }
		/**
		 * Writes keep only the low 8 bits.
		 */
		protected void write(int addr, int data) { mem[addr] = data & 0xff; }
	}

	final Ram ram = new Ram();
	final StatusFlags flags = new StatusFlags();
	final Mc6800Cpu cpu = new Mc6800Cpu(flags, ram);

	void poke(int addr, int... bytes) {
		for (int b : bytes) ram.mem[addr++] = b;
	}

	// program at $0100, every vector at $0200 (an RTI), then reset
	void load(int... program) {
		poke(0x100, program);
		poke(0x200, 0x3B);
		// The vectors from $FFF8 are IRQ, SWI, NMI and reset. The first three go to $0200 and
		// reset goes to $0100.
		poke(0xFFF8, 0x02, 0x00, 0x02, 0x00, 0x02, 0x00, 0x01, 0x00);
		// Reset comes last so it reads the reset vector just written.
		cpu.reset();
	}

	void assertPcSp(int pc, int sp) {
		assertEquals(pc, cpu.getRegister(0), "PC");
		assertEquals(sp, cpu.getRegister(1), "SP");
	}

	boolean interruptMask() {
		// Bit 4 of the CCR is the interrupt mask I.
		return (cpu.getRegister(5) & 0x10) != 0;
	}

	@Test
	void programWithBcdAddLoopAndSubroutineEndsWithItsResults() {
		// 0x19 + 0x28 is 0x41, and DAA turns it into the BCD value 0x47.
		load(0x8E, 0x01, 0xFF, // LDS #$01FF
				0xCE, 0x00, 0x03, // LDX #$0003
				0x86, 0x19, // LDAA #$19
				0x8B, 0x28, // ADDA #$28
				0x19, // DAA
				0x97, 0x80, // STAA $80
				0xBD, 0x01, 0x30, // loop: JSR $0130
				0x09, // DEX
				0x26, 0xFA, // BNE loop
				0xCE, 0x00, 0x90, // LDX #$0090
				0xA7, 0x05, // STAA 5,X
				0x20, 0xFE); // BRA *
		poke(0x130, 0x7C, 0x00, 0x81, 0x39); // INC $0081, RTS
		// $0118 is the BRA *. The bound of 100 steps stops a run that never gets there.
		for (int n = 0; cpu.getRegister(0) != 0x118; n++) {
			assertTrue(n < 100);
			cpu.step();
		}
		assertEquals(0x47, ram.mem[0x80]);
		// X starts at 3, so the subroutine runs three times.
		assertEquals(3, ram.mem[0x81]);
		// 5,X with X = $90 addresses $95.
		assertEquals(0x47, ram.mem[0x95]);
		assertEquals(0x47, cpu.getRegister(3));
		assertEquals(0x90, cpu.getRegister(2));
		assertPcSp(0x118, 0x1FF);
	}

	@Test
	void swiAndNmiReturnThroughRtiWithStackAndInterruptMaskRestored() {
		load(0x8E, 0x01, 0xFF, 0x0F, 0x3F, 0x0E, 0x01); // LDS #$01FF, SEI, SWI, CLI, NOP
		for (int n = 0; n < 3; n++)
			cpu.step();
		cpu.step(); // SWI entry
		// SWI pushes 7 bytes (PC, X, A, B and CCR), so SP goes from $1FF to $1F8.
		assertPcSp(0x200, 0x1F8);
		cpu.step();
		// RTI returns past the SWI at $0104 and restores the mask set by SEI.
		assertPcSp(0x105, 0x1FF);
		assertTrue(interruptMask());

		cpu.step(); // CLI
		flags.setFlags(1);
		cpu.step();
		assertPcSp(0x200, 0x1F8);
		// The mask is set while the handler runs and cleared again by RTI, because CLI ran before
		// the request.
		assertTrue(interruptMask());
		cpu.step();
		assertPcSp(0x106, 0x1FF);
		assertFalse(interruptMask());
	}

	@Test
	void maskedIrqWaitsAndWaiTakesItWithoutPushingTwice() {
		load(0x8E, 0x01, 0xFF, 0x0F, 0x01, 0x0E, 0x3E, 0x01); // LDS #$01FF, SEI, NOP, CLI, WAI, NOP
		cpu.step();
		cpu.step();
		flags.setFlags(4);
		cpu.step(); // NOP runs, the IRQ stays pending
		assertPcSp(0x105, 0x1FF);
		cpu.step(); // CLI
		cpu.step();
		assertPcSp(0x200, 0x1F8);
		cpu.step();
		assertPcSp(0x106, 0x1FF);

		cpu.step(); // WAI
		cpu.step();
		// WAI pushes the state at once and then waits, so SP is already $1F8 before any request.
		// The IRQ then goes to the vector without a second push.
		assertPcSp(0x107, 0x1F8);
		flags.setFlags(4);
		cpu.step();
		assertPcSp(0x200, 0x1F8);
		cpu.step();
		assertPcSp(0x107, 0x1FF);
	}

	@Test
	void irqRightAfterResetWaitsUntilTheProgramClearsTheMask() {
		load(0x8E, 0x01, 0xFF, 0x0E, 0x01); // LDS #$01FF, CLI, NOP
		// Reset leaves the mask set.
		assertTrue(interruptMask());
		flags.setFlags(4);
		cpu.step(); // LDS runs, the IRQ stays pending
		assertPcSp(0x103, 0x1FF);
		cpu.step(); // CLI
		cpu.step();
		assertPcSp(0x200, 0x1F8);
	}

	@Test
	void disassembleWritesTheBytesAsMotorolaSource() {
		int[] code = { 0x86, 0x12, 0x97, 0x80, 0xFE, 0x12, 0x34, 0xA7, 0x05,
				0xCE, 0x12, 0x34, 0x26, 0xF2, 0x87, 0x39 };
		// $87 is not a 6800 instruction, so it is shown as FCB. BNE F2 at $010C targets $010E - 14
		// = $0100.
		assertEquals("addr : +0 +1 +2 +3 : - - - - - - - - - -;\n"
				+ "0100 : 86 12       : LDAA #$12          ;\n"
				+ "0102 : 97 80       : STAA $80           ;\n"
				+ "0104 : FE 12 34    : LDX $1234          ;\n"
				+ "0107 : A7 05       : STAA 5,X           ;\n"
				+ "0109 : CE 12 34    : LDX #$1234         ;\n"
				+ "010C : 26 F2       : BNE $0100          ;\n"
				+ "010E : 87          : FCB $87            ;\n"
				+ "010F : 39          : RTS                ;\n",
				Mc6800Cpu.disassemble(code, 0, 0x100, code.length));
		StringBuffer sb = new StringBuffer();
		// appendTo returns the index after the instruction: 12 + 2 = 14.
		assertEquals(14, cpu.appendTo(sb, code, 12, 0x100));
		assertEquals("BNE $0100", sb.toString());
	}

	@Test
	void debuggerStopsAtAWriteEntryAndReportsTheStep() {
		load(0x86, 0x12, 0x97, 0x80, 0x20, 0xFE); // LDAA #$12, STAA $80, BRA *
		cpu.setRegister(1, 0x1FF);
		cpu.setRegister(2, 0);
		cpu.setRegister(4, 0);
		cpu.addBreak(cpu.findIndex("MW $80", 0), 0x80, 0x80, 7);
		assertEquals(-2, cpu.getPosition());
		cpu.setLocked(true);
		cpu.switchBus(0);
		assertEquals(-1, cpu.getPosition());
		cpu.stepTraced();
		assertFalse(cpu.checkBreak(true));
		cpu.stepTraced();
		assertTrue(cpu.checkBreak(true));
		assertEquals(0, cpu.getPosition());
		assertEquals(7, cpu.getCommand());
		assertEquals("0102 : 97 80       : STAA $80           ; SP=01FF IX=0000 A=12 B=00 CCR=D0 <MW>\n", cpu.getText());

		cpu.refresh();
		cpu.setRegister(0, 0x102);
		cpu.stepTraced();
		assertFalse(cpu.checkBreak(true));
		assertEquals(-1, cpu.getPosition());
	}

	@Test
	void debuggerTracesStepsAndStopsAtAnInterruptEntry() {
		load(0x0E, 0x20, 0xFE); // CLI, BRA *
		cpu.setRegister(1, 0x1FF);
		cpu.setRegister(2, 0);
		cpu.setRegister(4, 0);
		assertEquals(-1, cpu.findIndex("MW", -1));
		cpu.addBreak(cpu.findIndex("IRQ", -1), 0, 0, 3);
		cpu.setLocked(true);
		cpu.switchBus(0);
		cpu.setTrace(true);
		for (int n = 0; n < 3; n++) {
			cpu.stepTraced();
			assertFalse(cpu.checkBreak(true));
		}
		flags.setFlags(4);
		cpu.stepTraced();
		assertTrue(cpu.checkBreak(true));
		assertEquals(3, cpu.getCommand());
		assertEquals("0100 : 0E          : CLI                ; SP=01FF IX=0000 A=00 B=00 CCR=D0\n"
				+ "0101 : 20 FE       : BRA $0101          ; SP=01FF IX=0000 A=00 B=00 CCR=C0\n"
				+ "0101 : 20 FE       : BRA $0101          ; SP=01FF IX=0000 A=00 B=00 CCR=C0\n"
				+ "0101 :             : IRQ                ; SP=01FF IX=0000 A=00 B=00 CCR=C0 <IRQ>\n",
				cpu.getText());
		assertEquals("PC=0200 SP=01F8 IX=0000 A=00 B=00 CCR=D0", cpu.getText());

		cpu.setLocked(false);
		cpu.switchBus(-2);
		assertEquals(-2, cpu.getPosition());
		cpu.stepTraced();
		// Once unlocked, a step runs the RTI at $0200 and returns to $0101.
		assertPcSp(0x101, 0x1FF);
	}
}
