package hal8999.asm;

import hal8999.core.state.CpuDebugger;
import hal8999.font.FontException;
import hal8999.font.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Two pass 6800 assembler in Motorola syntax.
 */
public final class TextAssembler extends Assembler {

	// opcodes by mnemonic, indexed by the addressing mode (-1 where none)
	private static final HashMap<String, int[]> OPCODES = new HashMap<String, int[]>();

	static {
		// Each mnemonic gets one slot per addressing mode; LENGTHS has one entry per mode, so its
		// length is also the slot count.
		for (int op = 0; op < 256; op++) {
			final String mnemonic = CpuDebugger.MNEMONICS[op];
			if (mnemonic != null) {
				int[] codes = OPCODES.get(mnemonic);
				if (codes == null) {
					codes = new int[CpuDebugger.LENGTHS.length];
					Arrays.fill(codes, -1);
					OPCODES.put(mnemonic, codes);
				}
				codes[CpuDebugger.MODES[op]] = op;
			}
		}
	}

	/**
	 * Used to read the source and also passed to the symbol evaluator.
	 */
	private static final String CHARSET = "Windows-31J";

	private final MacroTable macros;

	private final SymbolEvaluator symbols;

	private final ConditionStack conditions;

	// extended (true) or direct addressing of each memory operand, decided in pass 1
	private final BitSet longForms = new BitSet();

	/**
	 * Counts memory-operand statements; pass 2 must meet them in the same order as pass 1 for each
	 * longForms bit to apply to the right statement.
	 */
	private int statementIndex;

	private int expansions;

	private int pass;

	private boolean ended;

	private int[] dest;

	private int base;

	private int low;

	private int high;

	public TextAssembler() {
		this.macros = new MacroTable(null, null);
		this.symbols = new SymbolEvaluator(this.macros, 0, CHARSET);
		this.conditions = new ConditionStack();
	}

	public final int assembleFile(final String name, final int[] dest, final int base, final File src) {
		final ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(src), CHARSET))) {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			return this.assemble(lines.toArray(new String[0]), dest, base);
		} catch (final IOException ex) {
			Log.error(name, new FontException("Asm2Obj", ex, src));
		} catch (final FontException ex) {
			Log.error(name, ex);
		}
		return 0;
	}

	public final int assembleStatement(final int[] buf, final String line) {
		try {
			// The leading tab keeps the statement from being read as a label; base 0 puts the
			// bytes at buf[0] on, and the shift keeps only the byte count.
			return this.assemble(new String[] { "\t" + line }, buf, 0) >>> 16;
		} catch (final FontException ex) {
			Log.error(null, ex);
			return 0;
		}
	}

	// answers the offset of the first byte and the byte count as the low and high halves
	private int assemble(final String[] lines, final int[] dest, final int base)
			throws FontException {
		this.dest = dest;
		this.base = base;
		// Cleared once, not per pass, because pass 2 reads the forms pass 1 chose.
		this.longForms.clear();
		for (this.pass = 1; this.pass <= 2; this.pass++) {
			if (this.pass == 1) {
				this.symbols.clear();
			} else {
				this.symbols.init();
			}
			this.macros.clear();
			this.conditions.clear();
			this.symbols.setProgramCounter(base);
			this.statementIndex = 0;
			this.expansions = 0;
			this.ended = false;
			// If no byte is emitted, high stays below low and assemble answers 0.
			this.low = dest.length;
			this.high = -1;
			for (int n = 0; n < lines.length && !this.ended; n++) {
				try {
					this.assembleLine(lines[n]);
				} catch (final FontException ex) {
					// Line numbers are 1-based; an error inside a macro or REPT expansion is
					// reported against the line that set off the expansion.
					throw new FontException("Asm2Obj", ex, "Error : "
							+ ex.getMessage() + "\n" + "Line(" + (n + 1) + ") : "
							+ lines[n]);
				}
			}
		}
		// Example: bytes written at offsets 0x10 to 0x13 answer 0x10 | 4 << 16 = 0x00040010.
		return this.high < this.low ? 0 : (this.low & 0xFFFF) | (this.high - this.low + 1) << 16;
	}

	private void assembleLine(final String line) throws FontException {
		// A '*' in column one makes the whole line a comment; after END nothing is assembled, not
		// even the rest of an expansion.
		if (this.ended || line.startsWith("*")) {
			return;
		}
		// Only a ';' outside quotes and parentheses starts the comment.
		final int end = Assembler.scanOperand(line, 0, line.length(), ";");
		String label = null;
		int i = 0;
		// Whatever starts in column one is the label; a line starting with a blank has none.
		if (end > 0 && " \t".indexOf(line.charAt(0)) < 0) {
			i = Assembler.scanOperand(line, 0, end, " \t");
			label = line.substring(0, i);
		}
		final int nameIndex = Assembler.skipChars(line, i, end, " \t");
		final String name = line.substring(nameIndex, Assembler.scanOperand(line, nameIndex, end, " \t"));
		final String op = name.toUpperCase();
		final int operandIndex = Assembler.skipChars(line, nameIndex + name.length(), end, " \t");
		final String operand = Assembler.substringTrimmed(line, operandIndex, end);

		// While a definition or a REPT/IRP body is open, lines are stored unassembled until ENDM,
		// including IF and labelled lines.
		if (this.macros.isBusy()) {
			if (op.equals("ENDM")) {
				this.endMacro();
			} else {
				this.macros.appendLine(line);
			}
			return;
		}

		// Conditionals are handled before the skip test, so their nesting is still tracked inside
		// a skipped block.
		switch (op) {
		case "IF":
		case "IFDEF":
		case "IFNDEF":
			if (!this.conditions.push()) {
				this.conditions.setCondition(op.equals("IF")
						? this.symbols.evaluateMasked(operand, -1, 0xFFFF) != 0
						: this.symbols.isSymbolDefined(operand) == op.equals("IFDEF"));
			}
			return;
		case "ELSE":
			if (this.conditions.isTopLevel()) {
				throw new FontException("ELSE without IF");
			}
			if (!this.conditions.isSuppressed()) {
				this.conditions.setState(this.conditions.isSkipping() ? 1 : 3);
			}
			return;
		case "ENDIF":
			if (this.conditions.isTopLevel()) {
				throw new FontException("ENDIF without IF");
			}
			this.conditions.level--;
			return;
		}
		if (this.conditions.isSkipping()) {
			return;
		}

		// EQU and MACRO need a label and use it as the symbol or macro name, not as an address
		// label.
		if (op.equals("EQU") || op.equals("MACRO")) {
			if (label == null) {
				throw new FontException("Syntax Error");
			}
			if (op.equals("MACRO")) {
				this.macros.define(label, split(operand));
			} else {
				this.defineSymbol(label, operand);
			}
			return;
		}
		if (label != null) {
			if (this.pass == 1) {
				this.symbols.add(label);
			} else {
				this.symbols.getSymbolValue(label, true);
			}
		}

		switch (op) {
		case "":
			return;
		case "ORG":
			this.symbols.setProgramCounter(this.symbols.evaluateMasked(operand, -1, 0xFFFF));
			return;
		case "RMB":
			this.symbols.setProgramCounter(this.symbols.getProgramCounter()
					+ this.symbols.evaluateMasked(operand, -1, 0xFFFF));
			return;
		case "DB":
		case "FCB":
		case "FCC":
			for (final String expression : split(operand)) {
				// In pass 1, emit only moves the program counter, so only the byte count matters
				// there. It must equal the pass 2 count, or later addresses shift.
				for (final int code : this.pass == 1
						? this.symbols.evaluateOrDefaultArray(expression)
						: this.symbols.evaluateToCodes(expression)) {
					this.emit(code);
				}
			}
			return;
		case "FDB":
			for (final String expression : split(operand)) {
				this.emitWord(this.value(expression, 0xFFFF));
			}
			return;
		case "END":
			this.ended = true;
			return;
		case "REPT":
			this.macros.level++;
			this.macros.addMacro(new Macro(this.symbols.evaluateMasked(operand, -1, 0xFFFF), false), null);
			return;
		case "IRP":
			this.macros.level++;
			this.macros.addMacro(new Macro(split(operand), false), null);
			return;
		}

		final int[] codes = OPCODES.get(op);
		if (codes != null) {
			this.instruction(codes, operand);
		} else if (this.macros.isInvocation(name, line, operandIndex)) {
			this.expand(this.macros.macros[this.macros.matchIndex].expand(split(operand)));
		} else {
			throw new FontException("Unknown Mnemonic");
		}
	}

	// EQU: a forward reference is left undefined until pass 2
	private void defineSymbol(final String label, final String operand) throws FontException {
		try {
			this.symbols.defineSymbol(label, operand);
		} catch (final FontException ex) {
			// Pass 1 lets only an undefined symbol through; every other error, and every error in
			// pass 2, propagates.
			if (this.pass == 2 || !"Undefined Symbol".equals(ex.getMessage())) {
				throw ex;
			}
		}
	}

	// ENDM: closes a macro definition, or repeats a REPT/IRP block
	private void endMacro() throws FontException {
		// macros[macroCount] is the entry just collected. A named macro is kept by moving
		// macroCount on, while a block without a name runs at once and macroCount stays where it
		// is.
		final Macro macro = this.macros.macros[this.macros.macroCount];
		if (macro.name != null) {
			this.macros.macroCount++;
		}
		this.macros.level = this.macros.macroCount;
		if (macro.name == null) {
			// The body runs paramCount times, with the k-th entry of varargNames as its argument
			// when there are names.
			for (int k = 0; k < macro.paramCount; k++) {
				this.expand(macro.expand(macro.varargNames == null ? new String[0]
						: new String[] { macro.varargNames[k] }));
			}
		}
	}

	private void expand(final String[] statements) throws FontException {
		// ENTER and EXIT bracket a nested expansion. Each entry takes the next expansion number as
		// counter, and EXIT restores the counter this call started with.
		final int counter = this.macros.counter;
		for (final String statement : statements) {
			if (statement.equals("\000ENTER")) {
				this.macros.depth++;
				this.macros.counterActive++;
				this.macros.counter = this.expansions++;
			} else if (statement.equals("\000EXIT")) {
				this.macros.depth--;
				this.macros.counterActive--;
				this.macros.counter = counter;
			} else {
				this.assembleLine(statement);
			}
		}
	}

	private void instruction(final int[] codes, final String operand) throws FontException {
		final int pc = this.symbols.getProgramCounter();
		final int comma = Assembler.scanOperand(operand, 0, operand.length(), ",");
		if (codes[CpuDebugger.INH] >= 0) {
			if (operand.length() != 0) {
				throw new FontException("Syntax Error");
			}
			this.emit(codes[CpuDebugger.INH]);
		} else if (codes[CpuDebugger.REL] >= 0) {
			// The offset is measured from the address after the two-byte branch and sign-extended
			// from 16 bits. At pc 0x0100, target 0x0105 gives 3 and target 0x00F0 gives -18.
			final int offset = this.value(operand, 0xFFFF) - pc - 2 << 16 >> 16;
			// The range is checked only in pass 2, where the target is known.
			if (this.pass == 2 && (offset < -128 || offset > 127)) {
				throw new FontException("Out of Range");
			}
			this.emit(codes[CpuDebugger.REL]);
			this.emit(offset);
		} else if (operand.startsWith("#")) {
			final String expression = operand.substring(1);
			if (codes[CpuDebugger.IMM] >= 0) {
				final int value = this.value(expression, 0xFF);
				this.emit(codes[CpuDebugger.IMM]);
				this.emit(value);
			} else if (codes[CpuDebugger.IMM16] >= 0) {
				final int value = this.value(expression, 0xFFFF);
				this.emit(codes[CpuDebugger.IMM16]);
				this.emitWord(value);
			} else {
				throw new FontException("Syntax Error");
			}
		} else if (comma < operand.length()) {
			if (codes[CpuDebugger.IDX] < 0
					|| !Assembler.substringTrimmed(operand, comma + 1, operand.length()).equalsIgnoreCase("X")) {
				throw new FontException("Syntax Error");
			}
			// An empty offset, as in ",X", means 0.
			final int value = comma == 0 ? 0 : this.value(operand.substring(0, comma), 0xFF);
			this.emit(codes[CpuDebugger.IDX]);
			this.emit(value);
		} else {
			// direct when the value is known in pass 1 and fits in a byte
			if (this.pass == 1) {
				this.longForms.set(this.statementIndex, codes[CpuDebugger.DIR] < 0
						|| this.symbols.evaluateOrDefault(operand, -1) > 0xFF);
			}
			// The form is fixed in pass 1, so the statement's length, and every address after it,
			// is the same in both passes.
			if (this.longForms.get(this.statementIndex++)) {
				final int value = this.value(operand, 0xFFFF);
				this.emit(codes[CpuDebugger.EXT]);
				this.emitWord(value);
			} else {
				final int value = this.value(operand, 0xFF);
				this.emit(codes[CpuDebugger.DIR]);
				this.emit(value);
			}
		}
	}

	// pass 1 takes 0 for a forward reference
	private int value(final String expression, final int mask) {
		return this.pass == 1 ? this.symbols.evaluateOrDefault(expression, -1) & mask
				: this.symbols.evaluateMasked(expression, -1, mask);
	}

	private void emitWord(final int value) throws FontException {
		// High byte first; emit keeps only the low 8 bits of each.
		this.emit(value >> 8);
		this.emit(value);
	}

	private void emit(final int value) throws FontException {
		final int pc = this.symbols.getProgramCounter();
		if (this.pass == 2) {
			// Bytes land at address minus base. Pass 1 only advances the program counter, so the
			// range is checked only in pass 2.
			final int at = pc - this.base;
			if (at < 0 || at >= this.dest.length) {
				throw new FontException("Out of Range");
			}
			this.dest[at] = value & 0xFF;
			this.low = Math.min(this.low, at);
			this.high = Math.max(this.high, at);
		}
		this.symbols.setProgramCounter(pc + 1);
	}

	// comma separated operands, quotes and parentheses kept together
	private static String[] split(final String operand) {
		if (operand.length() == 0) {
			return new String[0];
		}
		final ArrayList<String> parts = new ArrayList<String>();
		// Starting at -1 makes the first operand begin at 0. A trailing comma yields an empty last
		// operand, and "a,,b" yields an empty middle one.
		int i = -1;
		do {
			final int start = i + 1;
			i = Assembler.scanOperand(operand, start, operand.length(), ",");
			parts.add(Assembler.substringTrimmed(operand, start, i));
		} while (i < operand.length());
		return parts.toArray(new String[0]);
	}
}
