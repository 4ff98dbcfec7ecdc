package hal8999.core.state;

import hal8999.font.Log;

import java.util.Arrays;

public final class CpuDebugger {

	// addressing modes of the opcode table, and the bytes each one takes
	public static final int INH = 0, IMM = 1, IMM16 = 2, DIR = 3, IDX = 4, EXT = 5, REL = 6;
	public static final int[] LENGTHS = { 1, 2, 3, 2, 2, 3, 2 };

	// the 6800's mnemonics by opcode (null where undefined) and their addressing modes
	public static final String[] MNEMONICS = new String[256];
	public static final int[] MODES = new int[256];

	private static void define(int op, String names, int mode) {
		for (String name : names.split(" ")) {
			// A '-' keeps its column, so op always equals the row base plus the column.
			if (!name.equals("-")) {
				MNEMONICS[op] = name;
				MODES[op] = mode;
			}
			op++;
		}
	}

	static {
		define(0x00, "- NOP - - - - TAP TPA INX DEX CLV SEV CLC SEC CLI SEI", INH);
		define(0x10, "SBA CBA - - - - TAB TBA - DAA - ABA", INH);
		define(0x20, "BRA - BHI BLS BCC BCS BNE BEQ BVC BVS BPL BMI BGE BLT BGT BLE", REL);
		define(0x30, "TSX INS PULA PULB DES TXS PSHA PSHB - RTS - RTI - - WAI SWI", INH);
		define(0x40, "NEGA - - COMA LSRA - RORA ASRA ASLA ROLA DECA - INCA TSTA - CLRA", INH);
		define(0x50, "NEGB - - COMB LSRB - RORB ASRB ASLB ROLB DECB - INCB TSTB - CLRB", INH);
		String memory = "NEG - - COM LSR - ROR ASR ASL ROL DEC - INC TST JMP CLR";
		define(0x60, memory, IDX);
		define(0x70, memory, EXT);
		String accA = "SUBA CMPA SBCA - ANDA BITA LDAA STAA EORA ADCA ORAA ADDA CPX JSR LDS STS";
		String accB = "SUBB CMPB SBCB - ANDB BITB LDAB STAB EORB ADCB ORAB ADDB - - LDX STX";
		// Rows 0x80 to 0xB0 and 0xC0 to 0xF0 repeat the same columns in immediate, direct, indexed
		// and extended mode.
		int[] modes = { IMM, DIR, IDX, EXT };
		for (int n = 0; n < 4; n++) {
			define(0x80 + n * 16, accA, modes[n]);
			define(0xC0 + n * 16, accB, modes[n]);
		}
		// Removes cells that the shared rows define but that hold no instruction: STAA, STS, STAB
		// and STX immediate, and JSR direct.
		MNEMONICS[0x87] = MNEMONICS[0x8F] = MNEMONICS[0x9D] = null;
		MNEMONICS[0xC7] = MNEMONICS[0xCF] = null;
		// 0x8D falls in the JSR column but is BSR, a relative branch.
		MNEMONICS[0x8D] = "BSR";
		MODES[0x8D] = REL;
		// CPX, LDS and LDX immediate take a 16-bit operand.
		MODES[0x8C] = MODES[0x8E] = MODES[0xCE] = IMM16;
	}

	// names of the break kinds, as Mc6800Cpu.findIndex numbers them
	private static final String[] KINDS = { "IRQ", "SWI", "NMI", "M1", "MR", "MW", "PC" };

	/**
	 * Disassembles the instruction at mem[index], the byte at address base + index, into sb.
	 * With header the line has the columns of the header of Mc6800Cpu.disassemble:
	 * "0100 : 86 12       : LDAA #$12          ;", else only "LDAA #$12".
	 * Returns the index of the next instruction.
	 */
	public static int disassembleLine(StringBuffer sb, int[] mem, int index, int base, boolean header) {
		int op = byteAt(mem, index, 0);
		String name = MNEMONICS[op];
		// An undefined opcode takes INH, one byte, and is shown as FCB of that byte.
		int mode = name == null ? INH : MODES[op];
		int length = LENGTHS[mode];
		int address = (base + index) & 0xffff;
		int start = sb.length();
		if (header) {
			sb.append(Log.hex(address, 2)).append(" : ");
			// Four byte columns, blank where the instruction is shorter, keep the mnemonic column
			// aligned; no instruction is longer than three bytes.
			for (int i = 0; i < 4; i++)
				sb.append(i < length ? Log.hex(byteAt(mem, index, i), 1) + " " : "   ");
			sb.append(": ");
			start = sb.length();
		}
		// Three-byte forms read a big-endian word.
		int operand = length == 3 ? byteAt(mem, index, 1) << 8 | byteAt(mem, index, 2) : byteAt(mem, index, 1);
		if (name == null)
			sb.append("FCB $").append(Log.hex(op, 1));
		else {
			sb.append(name);
			switch (mode) {
			case IMM:
			case IMM16:
				sb.append(" #$").append(Log.hex(operand, length - 1));
				break;
			case DIR:
			case EXT:
				sb.append(" $").append(Log.hex(operand, length - 1));
				break;
			case IDX:
				sb.append(' ').append(operand).append(",X");
				break;
			case REL:
				// The target is the address after the two-byte branch plus the signed offset: at
				// 0x0100, an operand of 0xFE gives 0x0100.
				sb.append(" $").append(Log.hex(address + 2 + (byte)operand, 2));
				break;
			}
		}
		if (header) {
			// Pads the instruction text to 19 characters before the ';' column.
			while (sb.length() < start + 19)
				sb.append(' ');
			sb.append(';');
		}
		return index + length;
	}

	// the byte n places after mem[index]; the buffer wraps around like the address space
	private static int byteAt(int[] mem, int index, int n) {
		// The modulo lets an instruction at the end of mem read its operand bytes from the start.
		return mem[(index + n) % mem.length] & 0xff;
	}

	// the CPU's bus as seen while debugging, and the registers before the current step
	final TrackedBusPort debugMemory;
	final int[] registers = new int[6];

	private final Mc6800Cpu cpu;
	// entry n of the break table is bit n of the bus masks; its kind, its command and its name
	private final int[] kinds = new int[32];
	private final int[] commands = new int[32];
	private String[] names;
	private int count;
	// per interrupt kind (IRQ, SWI, NMI) the entries that watch it
	private final int[] interruptMasks = new int[3];
	private int pending = -1;
	private boolean idle;
	private boolean trace;
	private int position = -2;
	private int command = -1;
	private final StringBuffer text = new StringBuffer();

	CpuDebugger(Mc6800Cpu cpu, BusPort port) {
		this.cpu = cpu;
		debugMemory = new TrackedBusPort(port);
	}

	// the CPU runs through debugMemory from now on, and no entry has been hit
	void activate(int flags) {
		position = -1;
		command = -1;
	}

	// the CPU runs on its own bus again; off: the debugger is switched off altogether
	void deactivate(boolean off) {
		if (off)
			position = -2;
	}

	/**
	 * Called before every debug step with the interrupt the step will take
	 * (-1 none, 0 IRQ, 1 SWI, 2 NMI): starts a new access history.
	 */
	void setPendingInterrupt(int kind) {
		debugMemory.pos = 0;
		debugMemory.dirtyBits = 0;
		pending = kind;
		idle = kind < 0 && cpu.isWaiting();
		position = -1;
		command = -1;
	}

	/**
	 * Called after every debug step: traces it when tracing is on, and looks up the entries it hit.
	 * With stop a hit stops the run: the hit entry becomes the position, and true is returned.
	 */
	boolean checkBreak(boolean stop) {
		int hits = debugMemory.dirtyBits;
		// An interrupt step is matched against the entries watching that interrupt. Otherwise the
		// PC entries for the address in registers[0] apply, except while the CPU is waiting.
		if (pending >= 0)
			hits |= interruptMasks[pending];
		else if (!idle)
			hits |= debugMemory.flagMask[registers[0]];
		// The lowest-numbered entry wins when several hit; with no hits this is 32 and is not
		// used.
		int hit = Integer.numberOfTrailingZeros(hits);
		// A waiting CPU writes nothing to the text, even with tracing on.
		if ((trace || hits != 0) && !idle) {
			appendStep(text);
			if (hits != 0)
				text.append(" <").append(names != null && hit < names.length && names[hit] != null ? names[hit] : KINDS[kinds[hit]]).append('>');
			text.append('\n');
		}
		if (!stop || hits == 0)
			return false;
		position = hit;
		command = commands[hit];
		return true;
	}

	// the step just made: its instruction, read back from the bus history, and the registers before it
	private void appendStep(StringBuffer sb) {
		if (pending >= 0) {
			sb.append(Log.hex(registers[0], 2)).append(" :             : ").append(KINDS[pending]).append("                ;");
		} else {
			int[] bytes = new int[3];
			// Rewinds the bus history to read back the first three recorded values as the
			// instruction bytes; disassembleLine uses only as many as the instruction's length.
			debugMemory.pos = 0;
			for (int i = 0; i < 3; i++)
				bytes[i] = debugMemory.popValue();
			disassembleLine(sb, bytes, 0, registers[0], true);
		}
		sb.append(" SP=").append(Log.hex(registers[1], 2)).append(" IX=").append(Log.hex(registers[2], 2))
			.append(" A=").append(Log.hex(registers[3], 1)).append(" B=").append(Log.hex(registers[4], 1))
			.append(" CCR=").append(Log.hex(registers[5], 1));
	}

	/** Sets entry count as a break of kind (Mc6800Cpu.findIndex) on the addresses first..last, reported with command. */
	void addBreak(int kind, int first, int last, int command) {
		// Each entry owns one bit of an int mask and one slot of kinds and commands, so count must
		// stay below 32.
		int bit = 1 << count;
		kinds[count] = kind;
		commands[count++] = command;
		// Kinds 0 to 2 are interrupts and take no address range.
		if (kind < 3) {
			interruptMasks[kind] |= bit;
			return;
		}
		int[] masks = kind == 3 ? debugMemory.latchMasks : kind == 4 ? debugMemory.readMasks
			: kind == 5 ? debugMemory.writeMasks : debugMemory.flagMask;
		// Addresses wrap to 16 bits; if first is greater than last, nothing is set.
		for (int a = first; a <= last; a++)
			masks[a & 0xffff] |= bit;
	}

	// forgets every entry
	void refresh() {
		// kinds and commands are not cleared; later entries overwrite them from slot 0.
		count = 0;
		Arrays.fill(interruptMasks, 0);
		Arrays.fill(debugMemory.latchMasks, 0);
		Arrays.fill(debugMemory.readMasks, 0);
		Arrays.fill(debugMemory.writeMasks, 0);
		Arrays.fill(debugMemory.flagMask, 0);
	}

	// the names shown for the entries in the trace (null: their kinds)
	void setNames(String[] names) {
		this.names = names;
	}

	// tracing on or off: every debug step is written to the text
	void setTrace(boolean flag) {
		trace = flag;
	}

	/** The trace gathered since the last call, or else the registers as they are now. */
	String getText() {
		if (text.length() == 0)
			return "PC=" + Log.hex(cpu.getRegister(0), 2) + " SP=" + Log.hex(cpu.getRegister(1), 2) + " IX=" + Log.hex(cpu.getRegister(2), 2)
				+ " A=" + Log.hex(cpu.getRegister(3), 1) + " B=" + Log.hex(cpu.getRegister(4), 1) + " CCR=" + Log.hex(cpu.getRegister(5), 1);
		String s = text.toString();
		text.setLength(0);
		return s;
	}

	// -2 off, -1 running (or stopped without a hit), else the entry that stopped the run
	int getPosition() {
		return position;
	}

	// the command of the entry that stopped the run, -1 if none
	int getCommand() {
		return command;
	}
}
