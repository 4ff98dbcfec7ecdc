/*
 * Emulates an MC6800-style 8-bit processor behind the Machine interface. step runs either one
 * pending interrupt entry or one instruction, and returns its cost as a cycle count scaled by 64;
 * for example, a two-cycle op returns 128. All memory traffic goes through activeMemory, which
 * switchBus points at either the main BusPort or the debugger's memory. stepTraced copies the
 * registers into the CpuDebugger before calling step. Interrupt requests arrive as bits in the
 * shared StatusFlags and are cleared here once serviced, while flag results for add and subtract
 * come from static tables built once in the static initializer.
 */
package hal8999.core.state;

import hal8999.blocks.Machine;
import hal8999.font.Log;

public final class Mc6800Cpu implements Machine {

	/**
	 * Builds a multi-line listing that starts with a column header. disassembleLine returns the
	 * index of the next instruction, so the loop stops at the first instruction that starts at or
	 * past index+max. That last instruction may itself extend beyond the range.
	 */
	public static String disassemble(int[] buffer, int index, int base, int max)
	{
		int end = (index + max);
		
		StringBuffer sb = new StringBuffer("addr : +0 +1 +2 +3 : - - - - - - - - - -;");
		sb.append("\n");
		while(index < end)
		{
			index = CpuDebugger.disassembleLine(sb, buffer, index, base, true);
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * The public entry point, which passes a zero byte to the private constructor.
	 */
	public Mc6800Cpu(final StatusFlags flags, final BusPort port) {
		this(flags, port, (byte)0);
	}
	
	private Mc6800Cpu(final StatusFlags flags, final BusPort port, final byte r) {
		interrupts = flags;
		mainMemory = activeMemory = port;
		// Bits 6 and 7 of the condition codes are kept set throughout: TAP, RTI and every table
		// entry OR in 0xc0.
		condCodes = (0xc0);
		// PC, SP and X start at random 16-bit values, so a program must call reset, and set up its
		// own stack, before it can rely on any of them.
		pc = (int)(Math.random() * 0x10000);
		sp = (int)(Math.random() * 0x10000);
		ix = (int)(Math.random() * 0x10000);
		id = 0;
		debugger = new CpuDebugger(this, port);
	}

	/**
	 * Clears the WAI state, masks IRQ, loads PC big-endian from the two bytes at 0xfffe and resets
	 * the interrupt flags. SP and X keep whatever value they had before.
	 */
	public final void reset() {
		waiting = false;
		condCodes |= 0x10; // a reset masks IRQ until the program clears I
		pc = readWord(0xfffe);
		Log.info("MC6800", "PC=$"+Log.hex(pc,2));
		interrupts.reset();
	}

	public final int step() {
		// get flags
		int flags = interrupts.getStatus();
		if (flags > 0) {
			int v;
			if ((flags & 1) == 1) {
				// nmi
				v = NMIV;
				// push pc, x, a, b, status
				if (!waiting) {
					pushPc();
					pushIndex();
					push(accA);
					push(accB);
					push(condCodes);
				}
				waiting = false;
				// status |= I
				condCodes |= 0x10;
				// pc = vector
				pc = readWord(v); 
				interrupts.clearFlags(1);
				return 640;
			} else if ((flags & 2) == 2) {
				// swi
				v = SWIV;

				// SWI always stacks the registers, because the SWI opcode only raises flag 2; the
				// actual entry happens at the start of the next step.
				pushPc();
				pushIndex();
				push(accA);
				push(accB);
				push(condCodes);
				waiting = false;
				// status |= I
				condCodes |= 0x10;
				// pc = vector
				pc = readWord(v); 
				interrupts.clearFlags(2);
				return 640;
			} else if ((condCodes & 0x10) == 0){
				// irq, only when not masked
				v = IRQV;
				
				if (!waiting) {
					pushPc();
					pushIndex();
					push(accA);
					push(accB);
					push(condCodes);
				}
				waiting = false;
				// status |= I
				condCodes |= 0x10;
				// pc = vector
				pc = readWord(v); 
				interrupts.clearFlags(4);
				return 640;
			}
		}

		// While waiting, PC stays where it is and each call costs two cycles. The call still
		// performs a latched read at PC until an interrupt arrives or setRegister(0) moves PC.
		if (waiting) {
			activeMemory.readLatched(pc);
			return 128;
		}

		int opc = pc;
		// PC already points past the opcode when the operand helpers run, so they read their
		// operands from pc onward.
		pc = ((pc+1) & 0xffff);
		// The opcode fetch uses readLatched, while operand and data accesses use read. A byte that
		// matches no case falls through to the final return: it is consumed as a one-byte
		// instruction that costs 128.
		switch (activeMemory.readLatched (opc)) {
		case 0x6: // TAP: a -> cc
			// Bits 6 and 7 are forced on here, so TPA always returns a value of at least 0xc0.
			condCodes = 0xc0 | accA;
			return 128;
		case 0x7: // TPA cc -> a
			accA = (condCodes);
			return 128;
		case 0x8: // INX
			ix = ((ix + 1) & 0xffff);
			if ((ix == 0)) {
				condCodes |= 4;
			} else
				condCodes = ((condCodes & 0xfb));
			return 256;
		case 0x9: // DEX
			ix = ((ix - 1) & 0xffff);
			if ((ix == 0)) {
				condCodes |= 4;
			} else
				condCodes = ((condCodes & 0xfb));
			return 256;
		case 0xa: // CLV
			condCodes &= 0xfd;
			return 128;
		case 0xb: // SEV
			condCodes |= 2;
			return 128;
		case 0xc: // CLC
			condCodes &= 0xfe;
			return 128;
		case 0xd: // SEC
			condCodes |= 1;
			return 128;
		case 0xe: // CLI
			condCodes &= 0xef; 
			return 128;
		case 0xf: // SEI
			condCodes |= (0x10);
			return 128;
		case 0x10: // SBA(2)
			// SBA and CBA share the subtract table. CBA discards the difference and keeps only the
			// N, Z, V and C flags.
			accA = subtract(accA, accB);
			return 128;
		case 0x11: // CBA(2)
			subtract(accA , accB);
			return 128;
		case 0x16: // TAB
			accB = setLogicFlags(accA);
			return 128;
		case 0x17: // TBA
			accA = setLogicFlags(accB);
			return 128;
		// Bit 0x20 is the half-carry that the add table stores. For example, 0x15 plus 0x27 leaves
		// 0x3C with H clear; the low nibble is greater than 9, so 6 is added to give 0x42 with no
		// carry.
		case 0x19: {// DAA
			int carry = 0;
			if (((condCodes & 0x20) == 0x20) || ((accA & 0xf) > 9))
				accA += 0x6;
			// After the first adjustment accA can reach 0x105, which is above 0x9f, so the mask
			// keeps the result in one byte.
			if (((condCodes & 0x1) == 0x1) || (accA > 0x9f)) {
				accA = ((accA + 0x60) & 0xff);
				carry = 1;
			}
			// The mask 0xf2 clears N, Z and C but keeps V. N is then bit 7 of the result, moved
			// down to bit 3.
			if (accA == 0)
				condCodes = ((condCodes & 0xf2) | ((accA >>> 4) & 8) | 4 | carry);
			else
				condCodes = ((condCodes & 0xf2) | ((accA >>> 4) & 8) | carry);
			return 128;
			}
		case 0x1b: // ABA(2)
			// logicalOp looks up the no-carry add table, so ABA and every ADD opcode add and set
			// H, N, Z, V and C.
			accA = logicalOp(accA , accB);
			return 128;
		case 0x20: // BRA
			branch(true);
			return 256;
		case 0x22: // BHI
			branch(((condCodes & (1|4))== 0));
			return 256;
		case 0x23: // BLS
			branch(((condCodes & (1|4))!= 0));
			return 256;
		case 0x24: // BCC
			branch(((condCodes & 0x01)== 0));
			return 256;
		case 0x25: // BCS
			branch(((condCodes & 0x01)!= 0));
			return 256;
		case 0x26: // BNE
			branch(((condCodes & 0x04)== 0 ));
			return 256;
		case 0x27: // BEQ
			branch(((condCodes & 0x04)!= 0));
			return 256;
		case 0x28: // BVC
			branch(((condCodes & 0x02)== 0));
			return 256;
		case 0x29: // BVS
			branch(((condCodes & 0x02)!= 0));
			return 256;
		case 0x2a: // BPL
			branch(((condCodes & 0x08)== 0));
			return 256;
		case 0x2b: // BMI
			branch(((condCodes & 0x08)!= 0));
			return 256;
		case 0x2c: // BGE
			// BGE and BLT use the N-xor-V table. BGT and BLE use the Z-or-(N-xor-V) table.
			branch((branchMaskLow [condCodes & 0x0f]== 0));
			return 256;
		case 0x2d: // BLT
			branch((branchMaskLow [condCodes & 0x0f]!= 0));
			return 256;
		case 0x2e: // BGT
			branch((branchMaskHigh [condCodes & 0x0f]== 0));
			return 256;
		case 0x2f: // BLE
			branch((branchMaskHigh [condCodes & 0x0f]!= 0));
			return 256;
		case 0x30: // TSX
			// The stack is post-decrement, so SP points one below the last pushed byte. TSX
			// therefore gives X the address of the top item, and TXS undoes it by subtracting 1.
			ix = (((sp+1)&0xffff));
			return 256;
		case 0x31: // INS
			sp = ((sp + 1) & 0xffff);
			return 256;
		case 0x32: // PUL a(4)
			accA = (popByte());
			return 256;
		case 0x33: // PUL b(4)
			accB = (popByte());
			return 256;
		case 0x34: // DES
			sp = ((sp - 1) & 0xffff);
			return 256;
		case 0x35: // TXS
			sp = (((ix-1) & 0xffff));
			return 256;
		case 0x36: // PSH a(4)
			push(accA);
			return 256;
		case 0x37: // PSH b(4)
			push(accB);
			return 256;
		case 0x39: // RTS(5)
			pc = (popWord());
			return 320;
		case 0x3b: // RTI
			// Pops in the reverse of the push order used by interrupts and WAI: CC, then B, A, X
			// and PC.
			condCodes = (popByte()| 0xc0);
			accB = (popByte());
			accA = (popByte());
			ix = (popWord());
			pc = (popWord());
			return 640;
		case 0x3e: // WAI(9)
			// Stacks PC, X, A, B and CC now, so the interrupt branches in step only need to load
			// the vector.
			pushPc();
			pushIndex();
			push(accA);
			push(accB);
			push(condCodes);
			waiting = true;
			return 576;
		case 0x3f: // SWI
			interrupts.setFlags(2);
			return 128;
		case 0x40: // NEG a(2)
			accA = negate(accA);
			return 128;
		case 0x43: // COM a(2)
			accA = complement(accA);
			return 128;
		case 0x44: // LSR a(2)
			accA = logicalShiftRight(accA);
			return 128;
		case 0x46: // ROR a(2)
			accA = rotateRight(accA);
			return 128;
		case 0x47: // ASR a(2)
			accA = arithmeticShiftRight(accA);
			return 128;
		case 0x48: // ASL a(2)
			accA = arithmeticShiftLeft(accA);
			return 128;
		case 0x49: // ROL a(2)
			accA = rotateLeft(accA);
			return 128;
		case 0x4a: // DEC a(2)
			accA = decrement(accA);
			return 128;
		case 0x4c: // INC a(2)
			accA = increment(accA);
			return 128;
		case 0x4d: // TST a(2)
			testFlags(accA);
			return 128;
		case 0x4f: // CLR a(2)
			accA = clear();
			return 128;
		case 0x50: // NEG b(2)
			accB = negate(accB);
			return 128;
		case 0x53: // COM b(2)
			accB = complement(accB);
			return 128;
		case 0x54: // LSR b(2)
			accB = logicalShiftRight(accB);
			return 128;
		case 0x56: // ROR b(2)
			accB = rotateRight(accB);
			return 128;
		case 0x57: // ASR b(2)
			accB = arithmeticShiftRight(accB);
			return 128;
		case 0x58: // ASL b(2)
			accB = arithmeticShiftLeft(accB);
			return 128;
		case 0x59: // ROL b(2)
			accB = rotateLeft(accB);
			return 128;
		case 0x5a: // DEC b(2)
			accB = decrement(accB);
			return 128;
		case 0x5c: // INC b(2)
			accB = increment(accB);
			return 128;
		case 0x5d: // TST b(2)
			testFlags(accB);
			return 128;
		case 0x5f: // CLR b(2)
			accB = clear();
			return 128;
		case 0x60: // NEG x(7)
			// Indexed read-modify-write ops take seven cycles (448), and the extended ones below
			// take six (384).
			negateMemory(indexedAddress());
			return 448;
		case 0x63: // COM x(7)
			complementMemory(indexedAddress());
			return 448;
		case 0x64: // LSR x(7)
			logicalShiftRightMemory(indexedAddress());
			return 448;
		case 0x66: // ROR x(7)
			rotateRightMemory(indexedAddress());
			return 448;
		case 0x67: // ASR x(7)
			arithmeticShiftRightMemory(indexedAddress());
			return 448;
		case 0x68: // ASL x(7)
			arithmeticShiftLeftMemory(indexedAddress());
			return 448;
		case 0x69: // ROL x(7
			rotateLeftMemory(indexedAddress());
			return 448;
		case 0x6a: // DEC x(7)
			decrementMemory(indexedAddress());
			return 448;
		case 0x6c: // INC x(7)
			incrementMemory(indexedAddress());
			return 448;
		case 0x6d: // TST x(7)
			testMemory(indexedAddress());
			return 448;
		case 0x6e: // JMP x(4)
			pc = (indexedAddress());
			return 256;
		case 0x6f: // CLR x(7)
			clearMemory(indexedAddress());
			return 448;			
		case 0x70: // NEG y(6)
			negateMemory(fetchExtendedAddress());
			return 384;
		case 0x73: // COM y(6)
			complementMemory(fetchExtendedAddress());
			return 384;
		case 0x74: // LSR y(6)
			logicalShiftRightMemory(fetchExtendedAddress());
			return 384;
		case 0x76: // ROR y(6)
			rotateRightMemory(fetchExtendedAddress());
			return 384;
		case 0x77: // ASR y(6)
			arithmeticShiftRightMemory(fetchExtendedAddress());
			return 384;
		case 0x78: // ASL y(6)
			arithmeticShiftLeftMemory(fetchExtendedAddress());
			return 384;
		case 0x79: // ROL y(6
			rotateLeftMemory(fetchExtendedAddress());
			return 384;
		case 0x7a: // DEC y(6)
			decrementMemory(fetchExtendedAddress());
			return 384;
		case 0x7c: // INC y(6)
			incrementMemory(fetchExtendedAddress());
			return 384;
		case 0x7d: // TST y(6)
			testMemory(fetchExtendedAddress());
			return 384;
		case 0x7e: // JMP y(3)
			pc = (fetchExtendedAddress());
			return 192;
		case 0x7f: // CLR y(6)
			clearMemory(fetchExtendedAddress());
			return 384;
		case 0x80: // SUB a #(2)
			// CMP uses the same table lookup as SUB and discards the result.
			accA = (subtract(accA,fetchByte()));
			return 128;
		case 0x81: // CMP a #(2)
			subtract(accA,fetchByte());
			return 128;
		case 0x82: // SBC a #(2)
			accA =(subtractWithCarry(accA , fetchByte()));
			return 128;
		case 0x84: // AND a #(2)
			accA = setLogicFlags (accA & fetchByte());
			return 128;
		case 0x85: // AND m a #(2)
			// These "AND m" forms set N and Z from A AND operand, clear V, and leave A unchanged.
			setLogicFlags (accA & fetchByte());
			return 128;
		case 0x86: // LDA a #(2)
			accA = setLogicFlags (fetchByte());
			return 128;		
		case 0x88: // EOR a #(2)
			accA = setLogicFlags (accA ^ fetchByte());
			return 128;
		case 0x89: // ADC a #(2)
			accA = (addWithCarry(accA , fetchByte()));
			return 128;
		case 0x8a: // ORA a #(2)
			accA = setLogicFlags (accA | fetchByte());
			return 128;
		case 0x8b: // ADD a #(2)
			accA = (logicalOp(accA,fetchByte()));
			return 128;
		case 0x8c: // CPX #
			// getPC returns the address of the two immediate bytes and skips them, so compareIndex
			// and loadIndex read their operand straight from the instruction stream.
			compareIndex(getPC());
			return 192;
		case 0x8d: {// BSR (8)
			// The offset is fetched before PC is pushed, so the return address is the byte after
			// BSR. For example, BSR at 0x1000 with offset 0x10 pushes 0x1002 and continues at
			// 0x1012.
			int d = fetchByte();
			pushPc();
			pc = ((pc + (byte)d) & 0xffff);
			return 512;
			}
		case 0x8e: // LDS # (3)
			sp = loadIndex(getPC());
			return 192;
		case 0x90: // SUB a i(3)
			accA = (subtract(accA,readDirect()));
			return 192;
		case 0x91: // CMP a i(3)
			subtract(accA,readDirect());
			return 192;
		case 0x92: // SBC a i(3)
			accA = (subtractWithCarry(accA , readDirect()));
			return 192;
		case 0x94: // AND a i(3)
			accA = setLogicFlags (accA & readDirect());
			return 192;
		case 0x95: // AND m a i(3)
			setLogicFlags (accA & readDirect());
			return 192;
		case 0x96: // LDA a i(3)
			accA = setLogicFlags (readDirect());
			return 192;
		case 0x97: // STA i(4)
			// fetchImmediate reads the one-byte direct address, and the flags are set from the
			// stored value.
			activeMemory.write (fetchImmediate(), setLogicFlags (accA));
			return 256;
		case 0x98: // EOR a i(3)
			accA = setLogicFlags (accA ^ readDirect());
			return 192;
		case 0x99: // ADC a i(3)
			accA = (addWithCarry(accA , readDirect()));
			return 192;
		case 0x9a: // ORA a i(3)
			accA = setLogicFlags (accA | readDirect());
			return 192;
		case 0x9b: // ADD a i(3)
			accA = (logicalOp(accA,readDirect()));
			return 192;
		case 0x9c: // CPX i
			compareIndex(fetchImmediate());
			return 256;
		case 0x9d: // NOP
			return 128;
		case 0x9e: // LDS i(4)
			sp = loadIndex(fetchImmediate());
			return 256;
		case 0x9f: // STS i(5)
			storeWord(fetchImmediate(), sp);
			return 320;
		case 0xa0: // SUB a x(5)
			accA = (subtract(accA,readIndexed()));
			return 320;
		case 0xa1: // CMP a x(5)
			subtract(accA,readIndexed());
			return 320;
		case 0xa2: // SBC a x(5)
			accA = (subtractWithCarry(accA , readIndexed()));
			return 320;
		case 0xa4: // AND a x(5)
			accA = (setLogicFlags(accA & readIndexed()));
			return 320;
		case 0xa5: // AND m a x(5)
			setLogicFlags(accA & readIndexed());
			return 320;
		case 0xa6: // LDA a x(5)
			accA = (setLogicFlags(readIndexed()));
			return 320;
		case 0xa7: // STA x(6)
			activeMemory.write (indexedAddress(), (setLogicFlags(accA )));
			return 384;
		case 0xa8: // EOR a x(5)
			accA = setLogicFlags (accA ^ readIndexed());
			return 320;
		case 0xa9: // ADC a x(5)
			accA = (addWithCarry(accA , readIndexed()));
			return 320;
		case 0xaa: // ORA a x(5)
			accA = setLogicFlags (accA | readIndexed());
			return 320;
		case 0xab: // ADD a x(5)
			accA = (logicalOp(accA,readIndexed()));
			return 320;
		case 0xac: // CPX x
			compareIndex(indexedAddress());
			return 384;
		case 0xad: // JSR(8)
			// indexedAddress is evaluated as the argument, so PC already points past the offset
			// byte when jumpSubroutine pushes it.
			jumpSubroutine(indexedAddress());
			return 512;
		case 0xae: // LDS x(6)
			sp = loadIndex(indexedAddress());
			return 384;
		case 0xaf: // STS x(7)
			storeWord(indexedAddress(), sp);
			return 448;
			
		case 0xb0: // SUB a y(4)
			accA = (subtract(accA,readExtended()));
			return 256;
		case 0xb1: // CMP a y(4)
			subtract(accA,readExtended());
			return 256;
		case 0xb2: // SBC a y(4)
			accA = (subtractWithCarry(accA , readExtended()));
			return 256;
		case 0xb4: // AND a y(4)
			accA = (setLogicFlags(accA & readExtended()));
			return 256;
		case 0xb5: // AND m a y(4)
			setLogicFlags(accA & readExtended());
			return 256;
		case 0xb6: // LDA a y(4)
			accA = (setLogicFlags(readExtended()));
			return 256;
		case 0xb7: // STA y(5)
			activeMemory.write (fetchExtendedAddress(), (setLogicFlags(accA )));
			return 320;
		case 0xb8: // EOR a y(4)
			accA = setLogicFlags (accA ^ readExtended());
			return 256;
		case 0xb9: // ADC a y(4)
			accA = (addWithCarry(accA , readExtended()));
			return 256;
		case 0xba: // ORA a y(4)
			accA = setLogicFlags (accA | readExtended());
			return 256;
		case 0xbb: // ADD a y(4)
			accA = (logicalOp(accA,readExtended()));
			return 256;
		case 0xbc: // CPX y
			compareIndex(fetchExtendedAddress());
			return 320;
		case 0xbd: // JSR(9)
			jumpSubroutine(fetchExtendedAddress());
			return 576;
		case 0xbe: // LDS y(5)
			sp = loadIndex(fetchExtendedAddress());
			return 320;
		case 0xbf: // STS y(6)
			storeWord(fetchExtendedAddress(), sp);
			return 384;

		case 0xc0: // SUB B #(2)
			accB = (subtract(accB,fetchByte()));
			return 128;
		case 0xc1: // CMP B #(2)
			subtract(accB,fetchByte());
			return 128;
		case 0xc2: // SBC B #(2)
			accB =(subtractWithCarry(accB , fetchByte()));
			return 128;
		case 0xc4: // AND B #(2)
			accB = setLogicFlags (accB & fetchByte());
			return 128;
		case 0xc5: // AND m B #(2)
			setLogicFlags (accB & fetchByte());
			return 128;
		case 0xc6: // LDB B #(2)
			accB = setLogicFlags (fetchByte());
			return 128;		
		case 0xc8: // EOR B #(2)
			accB = setLogicFlags (accB ^ fetchByte());
			return 128;
		case 0xc9: // ADC B #(2)
			accB = (addWithCarry(accB , fetchByte()));
			return 128;
		case 0xca: // ORA B #(2)
			accB = setLogicFlags (accB | fetchByte());
			return 128;
		case 0xcb: // ADD B #(2)
			accB = (logicalOp(accB,fetchByte()));
			return 128;	
		case 0xce: // LDX # (3)
			ix = loadIndex (getPC());
			return 192;
		case 0xd0: // SUB B i(3)
			accB = (subtract(accB,readDirect()));
			return 192;
		case 0xd1: // CMP B i(3)
			subtract(accB,readDirect());
			return 192;
		case 0xd2: // SBC B i(3)
			accB =(subtractWithCarry(accB , readDirect()));
			return 192;
		case 0xd4: // AND B i(3)
			accB = setLogicFlags (accB & readDirect());
			return 192;
		case 0xd5: // AND m B i(3)
			setLogicFlags (accB & readDirect());
			return 192;
		case 0xd6: // LDB B i(3)
			accB = setLogicFlags (readDirect());
			return 192;
		case 0xd7: // STB i(4)
			activeMemory.write (fetchImmediate(), setLogicFlags (accB));
			return 256;
		case 0xd8: // EOR B i(3)
			accB = setLogicFlags (accB ^ readDirect());
			return 192;
		case 0xd9: // ADC B i(3)
			accB = (addWithCarry(accB , readDirect()));
			return 192;
		case 0xda: // ORA B i(3)
			accB = setLogicFlags (accB | readDirect());
			return 192;
		case 0xdb: // ADD B i(3)
			accB = (logicalOp(accB,readDirect()));
			return 192;
		case 0xde: // LDX i(4)
			ix = loadIndex(fetchImmediate());
			return 256;
		case 0xdf: // STX i(5)
			storeWord(fetchImmediate(), ix);
			return 320;
		case 0xe0: // SUB B x(5)
			accB = (subtract(accB,readIndexed()));
			return 320;
		case 0xe1: // CMP B x(5)
			subtract(accB,readIndexed());
			return 320;
		case 0xe2: // SBC B x(5)
			accB = (subtractWithCarry(accB , readIndexed()));
			return 320;
		case 0xe4: // AND B x(5)
			accB = (setLogicFlags(accB & readIndexed()));
			return 320;
		case 0xe5: // AND m B x(5)
			setLogicFlags(accB & readIndexed());
			return 320;
		case 0xe6: // LDB B x(5)
			accB = (setLogicFlags(readIndexed()));
			return 320;
		case 0xe7: // STB x(6)
			activeMemory.write (indexedAddress(), (setLogicFlags(accB )));
			return 384;
		case 0xe8: // EOR B x(5)
			accB = setLogicFlags (accB ^ readIndexed());
			return 320;
		case 0xe9: // ADC B x(5)
			accB = (addWithCarry(accB , readIndexed()));
			return 320;
		case 0xea: // ORA B x(5)
			accB = setLogicFlags (accB | readIndexed());
			return 320;
		case 0xeb: // ADD B x(5)
			accB = (logicalOp(accB,readIndexed()));
			return 320;
		case 0xee: // LDX x(6)
			ix = loadIndex(indexedAddress());
			return 384;
		case 0xef: // STx x(7)
			storeWord(indexedAddress(), ix);
			return 448;
			
		case 0xf0: // SUB B y(4)
			accB = (subtract(accB,readExtended()));
			return 256;
		case 0xf1: // CMP B y(4)
			subtract(accB,readExtended());
			return 256;
		case 0xf2: // SBC B y(4)
			accB = (subtractWithCarry(accB , readExtended()));
			return 256;
		case 0xf4: // AND B y(4)
			accB = (setLogicFlags(accB & readExtended()));
			return 256;
		case 0xf5: // AND m B y(4)
			setLogicFlags(accB & readExtended());
			return 256;
		case 0xf6: // LDB B y(4)
			accB = (setLogicFlags(readExtended()));
			return 256;
		case 0xf7: // STB y(5)
			activeMemory.write (fetchExtendedAddress(), (setLogicFlags(accB )));
			return 320;
		case 0xf8: // EOR B y(4)
			accB = setLogicFlags (accB ^ readExtended());
			return 256;
		case 0xf9: // ADC B y(4)
			accB = (addWithCarry(accB , readExtended()));
			return 256;
		case 0xfa: // ORA B y(4)
			accB = setLogicFlags (accB | readExtended());
			return 256;
		case 0xfb: // ADD B y(4)
			accB = (logicalOp(accB,readExtended()));
			return 256;
		case 0xfe: // LDX y(5)
			ix = loadIndex(fetchExtendedAddress());
			return 320;
		case 0xff: // STx y(6)
			storeWord(fetchExtendedAddress(), ix);
			return 384;
					
		}

		// Reached only by opcodes that have no case above.
		return 128;
	}

	/**
	 * Reads the byte at PC and advances PC, wrapping at 0xffff.
	 */
	private int fetchByte() {
		int a = pc;
		pc = (pc+1)&0xffff;
		return activeMemory.read(a);
	}

	/**
	 * Pre-increments SP, which matches the post-decrement in push.
	 */
	private int popByte() {
		sp = ((sp + 1) & 0xffff) ;
		return activeMemory.read(sp);
	}

	/**
	 * The high byte sits at the lower address, matching pushPc, which writes the low byte at SP
	 * and the high byte at SP-1.
	 */
	private int popWord() {
		int a = ((sp + 1) & 0xffff);
		sp = ((sp + 2) & 0xffff);
		return ((activeMemory.read(a) << 8) | activeMemory.read(sp));
	}

	/**
	 * Big-endian read, used for the reset and interrupt vectors.
	 */
	private int readWord(int aAddr) {
		int a = activeMemory.read(aAddr) << 8;
		return (a | activeMemory.read(aAddr+1));
	}

	private int readDirect() {
		return activeMemory.read(fetchByte());
	}

	private int readIndexed() {
		return activeMemory.read(((ix + fetchByte()) & 0xffff));
	}

	/**
	 * Reads a big-endian 16-bit address from the operand, advances PC past it, and returns the
	 * byte stored at that address.
	 */
	private int readExtended() {
		int a = pc;
		pc = ((pc+2)&0xffff);
		return activeMemory.read((activeMemory.read(a) << 8) | activeMemory.read(((a+1)&0xffff)));
	}

	/**
	 * Returns the address of a two-byte operand instead of its value.
	 */
	private int getPC() {
		int a = pc;
		pc = ((pc+2)&0xffff);
		return a;
	}

	/**
	 * Same as fetchByte. The callers use the byte as a direct-page address.
	 */
	private int fetchImmediate() {
		int a = pc;
		pc = ((pc+1)&0xffff);
		return activeMemory.read(a);
	}

	/**
	 * Adds the unsigned offset byte to X, wrapping at 16 bits; for example, X=0xfff0 with offset
	 * 0x20 gives 0x0010.
	 */
	private int indexedAddress() {
		int c = pc;
		pc = ((pc+1)&0xffff);
		return ( (ix + activeMemory.read(c)) & 0xffff);
	}

	private int fetchExtendedAddress() {
		int a = pc;
		pc = ((pc+2)&0xffff);
		return ((activeMemory.read(a) << 8) | activeMemory.read(((a+1)&0xffff)) );
	}

	/**
	 * Writes at SP, then decrements it, so SP always names the next free byte.
	 */
	private void push(int aValue) {
		activeMemory.write (sp, (aValue));
		sp = ((sp - 1) & 0xffff);
	}

	private void pushPc() {
		activeMemory.write (sp, (pc & 0xff));
		activeMemory.write (((sp - 1) & 0xffff), (pc >>> 8));
		sp = ((sp - 2) & 0xffff);
	}

	private void pushIndex() {
		activeMemory.write (sp, (ix & 0xff));
		activeMemory.write (((sp - 1) & 0xffff), (ix >>> 8));
		sp = ((sp - 2) & 0xffff);
	}

	/**
	 * The offset is always fetched, so PC moves past the operand even when the branch is not
	 * taken. The cast to byte makes it signed; offset 0xfe at 0x1000 loops back to 0x1000.
	 */
	private void branch(boolean aCond) {
		int d = fetchByte();
		if ((aCond))
			pc = ((pc + (byte) d) & 0xffff);
	}
	
	private void jumpSubroutine(int aAddress) {
		pushPc();
		pc = aAddress;
	}

	/**
	 * Subtracts the word at aAddress from X byte by byte. N is bit 7 of the high-byte difference,
	 * and Z is set when both byte differences are zero modulo 256. V comes from signed overflow of
	 * the high-byte subtraction. The 0xf1 mask leaves C untouched.
	 */
	private void compareIndex(int aAddress) {
		int m = activeMemory.read(aAddress);
		
		int ixh = (ix >>> 8);
		int ix1 = ixh - m;
		int ix2 = ((ix & 0xff) - activeMemory.read((aAddress+1)&0xffff));
		
		condCodes = ((condCodes & 0xf1) | ((ix1 & 0x80) >>> 4) | ( (((ix1 | ix2) & 0xff) == 0) ? 4 : 0) | ((ixh ^ m) & (ixh ^ ix1) & 0x80) >>> 6);
	}

	/**
	 * Reads a big-endian word, sets N from bit 15 and Z when it is zero, clears V and keeps C.
	 */
	private int loadIndex(int aAddress) {
		int v = ((activeMemory.read(aAddress) << 8) | activeMemory.read(
				(aAddress+1)&0xffff));
		condCodes = ((condCodes & 0xf1) | ((v & 0x8000) >>> 12) | ((v == 0) ? 4 : 0));
		return v;
	}

	/**
	 * Stores big-endian and sets the flags with the same rules as loadIndex.
	 */
	private void storeWord(int aAddress, int aData) {
		activeMemory.write (aAddress, (aData >>> 8));
		activeMemory.write (((aAddress+1)&0xffff), (aData & 0xff));
		condCodes = ((condCodes & 0xf1) | ((aData & 0x8000) >>> 12) | (aData == 0 ? 4 : 0));
	}

	/**
	 * C is set for every non-zero result and V only for 0x80; for example, negating 0x01 gives
	 * 0xff with N and C set.
	 */
	private int negate(int aValue) {
		int negated = (0 - aValue) & 0xff;
		condCodes = ((condCodes & 0xf0) | ((negated & 0x80) >>> 4)
				| (negated == 0 ? 4 : 1) | ((negated == 0x80) ? 2 : 0));
		return negated;
	}

	private void negateMemory(int aAddress) {
		activeMemory.write(aAddress, (negate(activeMemory.read(aAddress))));
	}

	/**
	 * C is always set and V cleared. Z and C together give the value 5 when the input is 0xff.
	 */
	private int complement(int aValue) {
		int one = 0xff - aValue;
		condCodes = ((condCodes & 0xf0) | (
				(one & 0x80) >>> 4) | (one == 0 ? 5 : 1));
		return one;
	}

	private void complementMemory(int aAddress) {
		activeMemory.write(aAddress, (complement(activeMemory.read(aAddress))));
	}

	/**
	 * N is always cleared, and both V and C take the bit shifted out, because V equals N xor C.
	 */
	private int logicalShiftRight(int aValue) {
		int shifted = aValue >>> 1;
		int first = (aValue & 0x1);
		condCodes = ((condCodes & 0xf0) | (shifted == 0 ? 4 : 0) | (first << 1) | first);
		return shifted;
	}

	private void logicalShiftRightMemory(int aAddress) {
		activeMemory.write(aAddress, (logicalShiftRight(activeMemory.read(aAddress))));
	}

	/**
	 * Shifts the old carry into bit 7. Java binds ^ before |, so the third term sets V to N xor
	 * the new carry.
	 */
	private int rotateRight(int aValue) {
		int rotated = ((condCodes & 0x1) << 7) | (aValue >>> 1);
		int first = (aValue & 1);
		int negative = (rotated & 0x80) >>> 4;
		condCodes = ((condCodes & 0xf0) | negative | (rotated == 0 ? 4 : 0) | (negative >>> 2) ^ (first << 1) | first);
		return rotated;
	}

	private void rotateRightMemory(int aAddress) {
		activeMemory.write(aAddress, (rotateRight(activeMemory.read(aAddress))));
	}

	/**
	 * Bit 7 is copied back into the result, so negative values stay negative; for example, 0x81
	 * becomes 0xc0 with C set.
	 */
	private int arithmeticShiftRight(int aValue) {
		int arithShifted = (aValue & 0x80) | (aValue >>> 1);
		int first = aValue & 0x01;
		int negative = (arithShifted & 0x80) >>> 4;
		condCodes = ((condCodes & 0xf0) | negative | (arithShifted == 0 ? 4 : 0) | (negative >>> 2) ^ (first << 1) | first);
		return arithShifted;		
	}

	private void  arithmeticShiftRightMemory(int aAddress) {
		activeMemory.write(aAddress,(arithmeticShiftRight(activeMemory.read(aAddress))));
	}
	
	/**
	 * C takes the old bit 7, and V is N xor C. For example, 0x40 becomes 0x80 with N and V set and
	 * C clear.
	 */
	private int arithmeticShiftLeft(int aValue) {
		int shifted = (aValue << 1) & 0xff;
		int first = aValue >>> 7;
		int negative = (shifted & 0x80) >>> 4;
		condCodes = ((condCodes & 0xf0) | negative
				| (shifted == 0 ? 4 : 0) | (negative >>> 2) ^ (first << 1) | first);
		return shifted;
	}

	private void  arithmeticShiftLeftMemory(int aAddress) {
		activeMemory.write(aAddress,(arithmeticShiftLeft(activeMemory.read(aAddress))));
	}
	
	
	/**
	 * Shifts the old carry into bit 0 and moves bit 7 out into C.
	 */
	private int rotateLeft(int aValue) {
		int rotated = ((aValue << 1) | (condCodes & 0x1)) & 0xff;
		int first = aValue >>> 7;
		int negative = (rotated & 0x80) >>> 4;
		condCodes = ((condCodes & 0xf0) | negative
				| (rotated == 0 ? 4 : 0)
				| (negative >>> 2) ^ (first << 1) | first);
		return rotated;
	}

	private void  rotateLeftMemory(int aAddress) {
		activeMemory.write(aAddress,(rotateLeft(activeMemory.read(aAddress))));
	}
	
	/**
	 * V is set only when 0x80 wraps to 0x7f. C is kept, because the mask 0xf1 preserves bit 0.
	 */
	private int decrement(int aValue) {
		int dec = ((aValue - 1) & 0xff);
		condCodes = ((condCodes & 0xf1)	| ((dec & 0x80) >>> 4) | (dec == 0 ? 4 : 0) | (dec == 127 ? 2 : 0));
		return dec;
	}

	private void decrementMemory(int aAddress) {
		activeMemory.write(aAddress, (decrement(activeMemory.read(aAddress))));
	}

	/**
	 * V is set only when 0x7f becomes 0x80; 0xff wraps to 0 and sets Z.
	 */
	private int increment(int aValue) {
		int inc = ((aValue + 1) & 0xff);
		condCodes = ((condCodes & 0xf1) | ((inc & 0x80) >>> 4) | (inc == 0 ? 4	: 0) | (inc == 0x80 ? 2 : 0));
		return inc;
	}

	private void incrementMemory(int aAddress) {
		activeMemory.write(aAddress,(increment(activeMemory.read(aAddress))));
	}

	/**
	 * Clears V and C and sets N and Z from the value.
	 */
	private void testFlags(int aValue) {
		condCodes = ((condCodes & 0xf0) | ((aValue & 0x80) >>> 4) | (aValue == 0 ? 4 : 0));
	}

	private void testMemory(int aAddress) {
		testFlags(activeMemory.read(aAddress));
	}
	
	/**
	 * Sets Z and clears N, V and C.
	 */
	private int clear() {
		condCodes = ((condCodes & 0xf0) | 4 );
		return 0;
	}

	private void clearMemory(int aAddress) {
		// The location is read before being written, so the bus sees both accesses.
		activeMemory.read(aAddress);
		activeMemory.write(aAddress,(clear()));	
	}
	
	/**
	 * Adds with carry-in 0. The 0xd0 mask keeps bits 7, 6 and I, and the 0x2f mask brings in H, N,
	 * Z, V and C. For example, 0x7f+0x01 has entry 0x80EA, giving result 0x80 with H, N and V set.
	 */
	private int logicalOp(int aData, int aOp) {
		int result = logicTable[aOp][aData];
		condCodes = (condCodes & 0xd0) | (result & 0x2f);
		return (result >>> 8);
	}

	private int addWithCarry(int aData, int aOp) {
		// The current carry selects the table plane, so the same lookup handles ADC.
		int result = addTables[condCodes & 0x01][aOp][aData];
				condCodes = (condCodes & 0xd0) | (result & 0x2f);
		return (result >>> 8);
	}

	/**
	 * Subtraction flags include no H, so only the low nibble is replaced. For example, 0x10-0x20
	 * gives 0xF0 with N and C (borrow) set and V clear.
	 */
	private int subtract(int aData, int aOp) {
		int result = subLogicTable[aOp][aData];
		condCodes = (condCodes & 0xf0) | (result & 0xf);
		return (result >>> 8);
	}

	private int subtractWithCarry(int aData, int aOp) {
		int result = subTables[condCodes & 0x1] [aOp][aData];
		condCodes = (condCodes & 0xf0) | (result & 0xf);
		return (result >>> 8);
	}
	
	/**
	 * Sets N and Z from the value, clears V and keeps C. Loads, stores, AND, ORA, EOR, TAB and TBA
	 * all use it.
	 */
	private int setLogicFlags(int aA) {
		condCodes = ((condCodes & 0xf1) | ((aA & 0x80) >>> 4) | (aA == 0 ? 4 : 0));
		return aA;
	}
	
	// N xor V, indexed by the low nibble (N Z V C) of the condition codes
	static final int branchMaskLow[] = {
			0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0,
			1, 1, 0, 0 };
	// Z or (N xor V), indexed by the low nibble (N Z V C) of the condition codes
	static final int branchMaskHigh[] = {
			0, 0, 1, 1, 
			1, 1, 1, 1,
			1, 1, 0, 0,
			1, 1, 1, 1 };

	public final int getId() {
		return id;
	}

	public final void setNames(final String[] names) {
		debugger.setNames(names);
	}
	
	public final void setTrace(final boolean flag) {
		debugger.setTrace(flag);
	}

	public final String getText() {
		return debugger.getText();
	}

	public final void setLocked(final boolean flag) {
		debug = flag;
	}

	public final boolean isLocked() {
		return debug;
	}

	/**
	 * Maps a breakpoint name prefix to an index. The interrupt indices 0, 1 and 2 match the codes
	 * that stepTraced passes to setPendingInterrupt for IRQ, SWI and NMI. Unknown prefixes return
	 * -1.
	 */
	public final int findIndex(String markup, final int type) {
		int index;
		if (markup.startsWith("IRQ"))
			index = 0;
		else if (markup.startsWith("SWI"))
			index = 1;
		else if (markup.startsWith("NMI"))
			index = 2;
		else if (markup.startsWith("M1"))
			index = 3;
		else if (markup.startsWith("MR"))
			index = 4;
		else if (markup.startsWith("MW"))
			index = 5;
		else if (markup.startsWith("PC"))
			index = 6;
		else
			return -1;

		// without a type only the interrupt entries are accepted
		if ((type == -1) && ((index != 0) && (index != 1) && (index != 2)))
			return -1;

		return index;
	}

	public final void addBreak(final int kind, final int first, final int last, final int command) {
		debugger.addBreak(kind, first, last, command);
	}
	
	public final void refresh() {
		debugger.refresh();
	}
	
	/**
	 * The debug flag set by setLocked chooses the bus. The debugging flag records that choice, and
	 * stepTraced and checkBreak use it. A flags value of -2 is passed to deactivate as true.
	 */
	public final void switchBus(final int flags) {
		// activate memory switch
		if (debug) {
			activeMemory = debugger.debugMemory;
			debugger.activate(flags);
			debugging = true;
		} else {
			activeMemory = mainMemory;
			if (debugger != null)
				debugger.deactivate(flags == -2);
			debugging = false;
		}
	}

	/**
	 * Follows the same priority as step to report which interrupt will be taken next, or -1. It
	 * then copies the registers in the order that getRegister numbers them, before executing.
	 */
	public final int stepTraced() {
		if (debugging) {
			int flags = interrupts.getStatus();
			if (flags > 0) {
				if ((flags & 1) == 1)
					debugger.setPendingInterrupt(2);
				else if ((flags & 2) == 2)
					debugger.setPendingInterrupt(1);
				else if ((condCodes & 0x10) == 0)
					debugger.setPendingInterrupt(0);
				else
					debugger.setPendingInterrupt(-1);
			} else {
				debugger.setPendingInterrupt(-1);
			}

			debugger.registers[0] = pc;
			debugger.registers[1] = sp;
			debugger.registers[2] = ix;
			debugger.registers[3] = accA;
			debugger.registers[4] = accB;
			debugger.registers[5] = condCodes;
		}

		return step();
	}

	public final boolean checkBreak(final boolean lockState) {
		if (debugging && debugger.checkBreak(lockState))
			return true;

		return false;
	}

	public final int getCommand() {
		return debugger.getCommand();
	}

	public final int getPosition() {
		return debugger.getPosition();
	}

	public final boolean isWaiting() {
		return waiting;
	}

	public final boolean isIrqEnabled() {
		if ((condCodes & 0x10) == 0)
			return true;
		return false;
	}

	/**
	 * Indices 0 to 5 are PC, SP, X, A, B and CC; any other index also returns CC.
	 */
	public final int getRegister(final int i) {
		int data = 0;
		switch (i) {
		case 0:
			data = pc;
			break;
		case 1:
			data = sp;
			break;
		case 2:
			data = ix;
			break;
		case 3:
			data = accA;
			break;
		case 4:
			data = accB;
			break;
		case 5:
			data = condCodes;
			break;
		default:
			data = condCodes;
			break;
		}

		return data;
	}

	/**
	 * The value is stored without masking. Writing PC ends a WAI wait, and an unknown index
	 * changes nothing but still returns data.
	 */
	public final int setRegister(final int i, final int data) {
		switch (i) {
		case 0:
			pc = data;
			waiting = false;
			break;
		case 1:
			sp = data;
			break;
		case 2:
			ix = data;
			break;
		case 3:
			accA = data;
			break;
		case 4:
			accB = data;
			break;
		case 5:
			condCodes = data;
			break;
		}

		return data;
	}
	
	public final int appendTo(final StringBuffer sb, final int[] buf, 
			final int index, int size) {
		return CpuDebugger.disassembleLine(sb, buf, index, size, false);
	}

	
	/**
	 * Bit 1 requests NMI, bit 2 SWI and bit 4 IRQ; step reads these bits and clears each one it
	 * services.
	 */
	private StatusFlags interrupts;
	private BusPort mainMemory;
	/**
	 * The bus that all reads and writes use; switchBus points it at either mainMemory or the
	 * debugger's memory.
	 */
	private BusPort activeMemory;
	
	private int pc;
	private int sp;
	private int ix;
	private int accA;
	private int accB;
	/**
	 * Bits: C=0x01, V=0x02, Z=0x04, N=0x08, I=0x10, H=0x20. Bits 6 and 7 are normally set.
	 */
	private int condCodes;
	/**
	 * Set by WAI after the registers are stacked, and cleared by reset, by any interrupt taken, or
	 * by setting PC.
	 */
	private boolean waiting;
	
	/**
	 * Indexed [carry][operand][data]. Each entry holds the 8-bit result shifted left by 8, OR'd
	 * with a flag byte that has bits 6 and 7 set.
	 */
	private static final int[][][] addTables = new int[2][256][256];
	private static final int[][][] subTables = new int[2][256][256];
	
	/**
	 * The carry-0 planes, used by ADD/ABA and by SUB/CMP.
	 */
	private static final int[][] logicTable = addTables[0];
	private static final int[][] subLogicTable = subTables[0];

	static {
		for (int i = 0; i < 256; ++i) {
			for (int j = 0; j < 256; ++j) {
				int k = i + j;
				// H is the carry out of the low nibbles, moved to bit 5. V is set when both inputs
				// share a sign that differs from the result's sign, and C is bit 8 of the sum.
				addTables[0][j][i] = (((k & 0xff) << 8) | 0xc0)
						| (((((i & 0xf) + (j & 0xf)) & 0x10) << 1) | ((k & 0x80) >>> 4))
						| ((((k & 0xff) == 0))
								? 4
								: 0)
						| (((~(i ^ j) & (i ^ k) & 0x80) >>> 6) | (k >>> 8));
				k = i + j + 1;
				addTables[1][j][i] = (((k & 0xff) << 8) | 0xc0)
						| (((((i & 0xf) + (j & 0xf) + 1) & 0x10) << 1) | ((k & 0x80) >>> 4))
						| ((((k & 0xff) == 0))
								? 4
								: 0)
						| (((~(i ^ j) & (i ^ k) & 0x80) >>> 6) | (k >>> 8));
				k = i - j;
				// A negative difference sets bit 8, which becomes the borrow in C. V is set when
				// the inputs differ in sign and the result's sign differs from the minuend's.
				subTables[0][j][i] = (((k & 0xff) << 8) | 0xc0)
						| (((k & 0x80) >>> 4)
								| ((((k & 0xff) == 0))
										? 4
										: 0))
						| ((((i ^ j) & (i ^ k) & 0x80) >>> 6) | ((k & 0x100) >>> 8));
				k = i - j - 1;
				subTables[1][j][i] = (((k & 0xff) << 8) | 0xc0)
						| (((k & 0x80) >>> 4)
								| ((((k & 0xff) == 0))
										? 4
										: 0))
						| ((((i ^ j) & (i ^ k) & 0x80) >>> 6) | ((k & 0x100) >>> 8));
			}
		}
	}

	private static final int IRQV = 0xfff8;
	private static final int SWIV = 0xfffa;
	private static final int NMIV = 0xfffc;
	
	private int id;

	/**
	 * Owns the debug memory, breakpoints, trace text and register snapshot that the public debug
	 * methods forward to.
	 */
	private CpuDebugger debugger;
	private boolean debug;
	/**
	 * True while activeMemory is the debugger's memory; it gates the snapshot in stepTraced and
	 * the test in checkBreak.
	 */
	private boolean debugging;
}
