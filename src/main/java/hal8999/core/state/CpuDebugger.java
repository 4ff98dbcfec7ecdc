package hal8999.core.state;

public final class CpuDebugger {

	// addressing modes of the opcode table, and the bytes each one takes
	public static final int INH = 0, IMM = 1, IMM16 = 2, DIR = 3, IDX = 4, EXT = 5, REL = 6;
	public static final int[] LENGTHS = { 1, 2, 3, 2, 2, 3, 2 };

	// the 6800's mnemonics by opcode (null where undefined) and their addressing modes
	public static final String[] MNEMONICS = new String[256];
	public static final int[] MODES = new int[256];

	private static void define(int op, String names, int mode) {
		for (String name : names.split(" ")) {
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
		int[] modes = { IMM, DIR, IDX, EXT };
		for (int n = 0; n < 4; n++) {
			define(0x80 + n * 16, accA, modes[n]);
			define(0xC0 + n * 16, accB, modes[n]);
		}
		MNEMONICS[0x87] = MNEMONICS[0x8F] = MNEMONICS[0x9D] = null;
		MNEMONICS[0xC7] = MNEMONICS[0xCF] = null;
		MNEMONICS[0x8D] = "BSR";
		MODES[0x8D] = REL;
		MODES[0x8C] = MODES[0x8E] = MODES[0xCE] = IMM16;
	}
}
