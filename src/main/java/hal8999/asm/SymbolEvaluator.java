/*
 * Evaluates assembler expressions and keeps the symbol and function-macro tables they refer to.
 * Each evaluation entry point hands its text to tokenize, which turns it into operator codes,
 * numbers, strings, symbol names and call texts in two parallel arrays and then runs the
 * recursive-descent parseLevel over them, leaving the number or string result in slot 0 for the
 * caller to check and mask. Symbols hold 16-bit values plus a relocatable flag; labels added with
 * add take the program counter, also readable as "$", and set the scope that names beginning with
 * '.' are resolved against. init resets the program counter, scope and defined flags while keeping
 * names and values; clear also drops every symbol and function. Errors are FontException, rethrown
 * from several methods without a throws clause through sneakyThrow.
 */
package hal8999.asm;

import hal8999.font.FontException;
import hal8999.font.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Each top-level evaluation writes its tokens and result into the same two instance arrays, so an
 * instance handles one expression at a time; function calls tokenize into arrays of their own so
 * the outer token stream is not overwritten.
 */
final class SymbolEvaluator {

	/**
	 * Returns true when the text starts like a numeric literal (a digit, %0 or %1, $ plus a hex
	 * digit, @ plus an octal digit) or holds any operator, quote or comma character anywhere; it
	 * is used to reject symbol, function and parameter names. The text must be non-empty, since
	 * its first character is read unconditionally. Example: "loop1" gives false, "$FF" and "a+b"
	 * give true, and a lone "$" gives false.
	 */
	static boolean looksLikeFormulaToken(final String string) {
		// 数字処理
		boolean isNumber = false;
		{
			final char firstChar = string.charAt(0);
			if ("0123456789".indexOf(firstChar) >= 0) {
				isNumber = true;
			} else if (string.length() > 1) {
				final char secondChar = string.charAt(1);
				if (firstChar == '%') {
					isNumber = ("01".indexOf(secondChar) >= 0);
				} else if (firstChar == '$') {
					isNumber = ("0123456789ABCDEFabcdef".indexOf(secondChar) >= 0);
				} else if (firstChar == '@') {
					isNumber = ("01234567".indexOf(secondChar) >= 0);
				}
			}

			if (isNumber) {
				return true;
			}
		}

		// 他の否定判定
		final int len = string.length();
		for (int i = 0; i < len; i++) {
			if ("()~!*/%+-&^|<>=?:,\"'".indexOf(string.charAt(i)) != -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the low byte is kept, so 0x1241 and 0x41 both give "A".
	 */
	private final static String charFromCode(final int intValue) {
		return String.valueOf((char) (intValue & 0x00FF));
	}

	/**
	 * Tried in this order against the text, so a two-character operator must come before the
	 * one-character operator it starts with: "<<" and "<=" precede "<", "&&" precedes "&", "!="
	 * precedes "!". Entry j pairs with OPERATOR_CODES[j], whose low bits index the operator within
	 * its level, e.g. "*" is 3 << 20, "/" one more, "%" two more; ")" is 1 << 20 and "(" one more,
	 * which parseLevel uses to find the closer as code - 1.
	 */
	private static final String[] OPERATORS = { "==", "!=", ")", "(", "~", "!",
			"*", "/", "%", "+", "-", "<<", ">>", "<=", "<", ">=", ">", "&&",
			"||", "&", "^", "|", "?", ":" };

	// 上位ビット (>>> 20) が演算子の優先レベル
	private static final int[] OPERATOR_CODES = { 7340032, 7340033, 1048576,
			1048577, 2097152, 2097153, 3145728, 3145729, 3145730, 4194304,
			4194305, 5242880, 5242881, 6291456, 6291457, 6291458, 6291459,
			11534336, 12582912, 8388608, 9437184, 10485760, 13631488, 13631489 };

	/**
	 * Filled from slot 0 upward with no gaps, so lookups stop at the first null; slot 0 is always
	 * "$", the program counter.
	 */
	private String[] symbolNames;

	/**
	 * Low 16 bits hold the value; bit 16 (0x010000) marks a relocatable symbol, which writeSymbols
	 * prints with a colon and parseLevel can offset against baseValue.
	 */
	private int[] symbolValues;

	/**
	 * Set by each definition and by getSymbolValue, cleared by init while names and values survive
	 * it; isSymbolDefined reports it.
	 */
	private boolean[] symbolDefined;

	/**
	 * Prefixed to names that start with '.'; null until a label sets it and again after init.
	 */
	private String currentScope;

	/**
	 * Its applyCounter is applied to every name before a table lookup.
	 */
	private MacroTable resolver;

	/**
	 * Function macros packed from slot 0 in definition order; at most 19.
	 */
	private FunctionMacro[] functions;

	/**
	 * Always 16 bits; mirrored in symbolValues[0] with the relocatable flag.
	 */
	private int programCounter;

	/**
	 * Slot 0 receives the result, slots from 1 hold the tokens and then the 0xFF0000 end marker,
	 * so at most 98 tokens fit in one expression.
	 */
	private String[] stringResults;

	/**
	 * Parallel to stringResults: a non-null string in slot k means token k, or the result in slot
	 * 0, is a string and the number there is not used as its value.
	 */
	private int[] numberResults;

	/**
	 * Used by Log.charCode when quoted characters and string results become codes; loadSymbolFile
	 * decodes its file with its own fixed charset instead.
	 */
	private String charset;

	/**
	 * Table sizes are fixed here: 5000 symbols, 19 functions and 100 token slots.
	 */
	SymbolEvaluator(MacroTable resolver, int programCounter, String charset) {
		this.resolver = resolver;
		this.charset = charset;

		this.symbolNames = new String[5000];
		this.symbolValues = new int[5000];
		this.symbolDefined = new boolean[5000];
		this.symbolNames[0] = "$";

		this.setProgramCounter(programCounter);

		this.functions = new FunctionMacro[19];

		this.stringResults = new String[100];

		this.numberResults = new int[100];
	}

	/**
	 * Forgets all symbols and functions; symbolValues are left in place but become unreachable
	 * once their names are null.
	 */
	final void clear() {
		Arrays.fill(this.symbolNames, null);
		this.symbolNames[0] = "$";

		Arrays.fill(this.symbolDefined, false);
		this.symbolDefined[0] = true;

		Arrays.fill(this.functions, null);

		this.init();
	}

	/**
	 * Names and values are kept, so a later defineSymbol with the same value and flag succeeds and
	 * one with a different value throws "Redefined Symbol", while add throws for any name already
	 * present.
	 */
	final void init() {
		Arrays.fill(this.symbolDefined, false);
		this.symbolDefined[0] = true;

		this.setProgramCounter(0);

		this.currentScope = null;
	}

	/**
	 * Example: 0x12345 stores programCounter 0x2345 and returns 0x012345, the "$" entry with its
	 * relocatable flag.
	 */
	final int setProgramCounter(final int programCounter) {
		this.symbolValues[0] = 0x010000 | (this.programCounter = programCounter & 0x00FFFF);

		return this.symbolValues[0];
	}

	final int getProgramCounter() {
		return this.programCounter;
	}

	/**
	 * With isSet, a name without a dot becomes the scope and "a.b" makes "a" the scope; a name
	 * starting with '.' is local and gets the scope prepended when one exists. Example: after
	 * add("main"), ".loop" is looked up as "main.loop".
	 */
	private String qualifySymbol(String symbolName, final boolean isSet) {
		final int dotIndex = symbolName.indexOf('.');
		if (dotIndex < 0) {
			if (isSet) {
				this.currentScope = symbolName;
			}
		} else if (dotIndex == 0) {
			if (this.currentScope != null) {
				symbolName = this.currentScope + symbolName;
			}
		} else {
			if (isSet) {
				this.currentScope = symbolName.substring(0, dotIndex);
			}
		}
		return this.resolver.applyCounter(symbolName);
	}

	/**
	 * A trailing colon marks the symbol relocatable. The expression is evaluated with baseValue
	 * -1, so relocatable symbols inside it count with their plain 16-bit value, and the scope is
	 * read but never changed here.
	 */
	final int defineSymbol(String symbolName, final String expression)
			throws FontException {
		boolean relocatable = false;
		if (symbolName.endsWith(":")) {
			symbolName = Assembler.stripTrailingColons(symbolName);
			relocatable = true;
		}

		if (SymbolEvaluator.looksLikeFormulaToken(symbolName)) {
			throw new FontException("Invalid Symbol Name");
		}

		symbolName = this.qualifySymbol(symbolName, false);

		int value = this.evaluateMasked(expression, -1, 0xFFFF);

		// Appends at the first free slot, or accepts an existing entry again only when both value
		// and relocatable flag match, which lets the same definition run again after init.
		for (int i = 0; i < this.symbolNames.length; i++) {
			if (this.symbolNames[i] == null) {
				this.symbolNames[i] = symbolName;
				this.symbolDefined[i] = true;
				this.symbolValues[i] = value | (relocatable ? 0x010000 : 0x000000);

				return value;
			} else if (symbolName.equals(this.symbolNames[i])) {
				if ((value | (relocatable ? 0x010000 : 0x000000)) != this.symbolValues[i]) {
					throw new FontException("Redefined Symbol");
				}
				this.symbolDefined[i] = true;

				return value;
			}
		}

		// Reached only when all 5000 slots hold other names.
		throw new FontException("Too Many Symbols");
	}

	/**
	 * Defines a label at the current program counter, always relocatable, and updates the scope as
	 * qualifySymbol does with isSet. Any existing entry with the same qualified name throws,
	 * including one kept from before init.
	 */
	final int add(String symbolName) throws FontException {
		symbolName = Assembler.stripTrailingColons(symbolName);
		if (SymbolEvaluator.looksLikeFormulaToken(symbolName)) {
			throw new FontException("Invalid Symbol Name");
		}

		symbolName = this.qualifySymbol(symbolName, true);

		for (int i = 0; i < this.symbolNames.length; i++) {
			if (this.symbolNames[i] == null) {
				this.symbolNames[i] = symbolName;
				this.symbolDefined[i] = true;
				this.symbolValues[i] = 0x010000 | this.programCounter;

				return this.programCounter;
			} else if (symbolName.equals(this.symbolNames[i])) {
				throw new FontException("Redefined Symbol");
			}
		}

		throw new FontException("Too Many Symbols");
	}

	/**
	 * isLabel lets the lookup update the scope like a label definition. A hit marks the entry
	 * defined and returns the value without its relocatable flag.
	 */
	final int getSymbolValue(final String symbolName, final boolean isLabel)
			throws FontException {
		final String qualifiedSymbolName = this.qualifySymbol(
				Assembler.stripTrailingColons(symbolName), isLabel);
		for (int i = 0; i < this.symbolNames.length; i++) {
			if (this.symbolNames[i] == null) {
				break;
			}

			if (this.symbolNames[i].equals(qualifiedSymbolName)) {
				this.symbolDefined[i] = true;

				return this.symbolValues[i] & 0x00FFFF;
			}
		}

		throw new FontException("Undefined Symbol");
	}

	/**
	 * False both for unknown names and for known names not defined or read since the last init.
	 */
	final boolean isSymbolDefined(final String symbolName) {
		String qualifiedSymbolName = Assembler.stripTrailingColons(symbolName);
		qualifiedSymbolName = this.qualifySymbol(qualifiedSymbolName, false);

		for (int i = 0; i < this.symbolNames.length; i++) {
			if (this.symbolNames[i] == null) {
				return false;
			}

			if (this.symbolNames[i].equals(qualifiedSymbolName)) {
				return this.symbolDefined[i];
			}
		}

		return false;
	}

	/**
	 * Pads each name with tabs so values line up at column 24 with 8-column tabs, the colon on
	 * relocatable names counting toward the width. Example: relocatable "start" is 6 characters
	 * with its colon and gets (24 - 5 - 2) / 8 = 2 tabs, then the value's own tab reaches column
	 * 24; names too long for any padding get only that last tab.
	 */
	final void writeSymbols(final BufferedWriter bw) throws IOException {
		if (bw == null) {
			return;
		}

		for (int i = 0; i < this.symbolNames.length; i++) {
			if (this.symbolNames[i] == null) {
				break;
			}

			int tabCount;
			// Values above 0xFFFF carry the relocatable flag.
			if (this.symbolValues[i] > 0x00FFFF) {
				bw.write(this.symbolNames[i] + ":");
				tabCount = (24 - this.symbolNames[i].length() - 2) / 8;
			} else {
				bw.write(this.symbolNames[i]);
				tabCount = (24 - this.symbolNames[i].length() - 1) / 8;
			}

			for (int j = 0; j < tabCount; j++) {
				bw.write("\t");
			}

			bw.write("\t0" + Log.hex(this.symbolValues[i], 2) + "H\n");
		}
	}

	final void writeListingFooter(final BufferedWriter bw) {
	}

	/**
	 * Each tab-separated entry is four hex digits, one separator character, then the name, and
	 * becomes defineSymbol(name, "0x" + digits); a trailing colon on the name makes it relocatable
	 * and a clash with a different existing value fails. Example: "1A2B main:" defines relocatable
	 * main = 0x1A2B.
	 */
	final void loadSymbolFile(final File f) throws FontException {
		int lineCount = 0;
		String lineString = "";
		// Decoded as Windows-31J whatever the charset field holds.
		String charset = "Windows-31J";

		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(f), charset))) {
			while ((lineString = br.readLine()) != null) {
				lineCount++;

				if (lineString.length() == 0) {
					continue;
				}

				final StringTokenizer tokens = new StringTokenizer(lineString,
						"\t");
				while (tokens.hasMoreTokens()) {
					final String symbolString = tokens.nextToken();

					this.defineSymbol(symbolString.substring(5), "0x"
							+ symbolString.substring(0, 4));
				}
			}
		} catch (final IOException ex) {
			// Both handlers report the number and text of the line being read when the error
			// occurred.
			throw new FontException("Asm2Obj", ex, "Line(" + lineCount
					+ ") : " + lineString);
		} catch (final FontException ex2) {
			throw new FontException("Asm2Obj", ex2, "Error : "
					+ ex2.getMessage() + "\n" + "Line(" + lineCount + ") : "
					+ lineString);
		}
	}

	/**
	 * args holds the parameter names followed by one final element that is neither checked as a
	 * name nor counted by match, so the parameter count is args.length - 1, at most 15. Errors are
	 * collected rather than thrown at once, a name error taking precedence, and the function is
	 * still stored with its error flag set before the error leaves; a later definition with the
	 * same name and count then fails as a redefinition. FontException leaves through sneakyThrow
	 * since no throws clause is declared.
	 */
	final void defineFunction(String functionName, final String[] args) {
		FontException exception = null;
		if (functionName.startsWith(".")) {
			exception = new FontException("Invalid Func. Name");
		}

		if (exception == null
				&& SymbolEvaluator.looksLikeFormulaToken(functionName)) {
			exception = new FontException("Invalid Func. Name");
		}

		try {
			if (args.length == 0) {
				throw new FontException("Syntax Error");
			}

			if (args.length > 16) {
				throw new FontException("Too Many Parameters");
			}

			int len = args.length - 1;
			for (int i = 0; i < len; i++) {
				final String arg = args[i];
				if (SymbolEvaluator.looksLikeFormulaToken(arg)) {
					throw new FontException("Invalid Parameter");
				}

				// Example: parameters (a, b, a) throw "Duplicate Parameter".
				for (int j = i + 1; j < len; j++) {
					if (args[j].equals(arg)) {
						throw new FontException("Duplicate Parameter");
					}
				}
			}
		} catch (final FontException ex) {
			if (exception == null) {
				exception = ex;
			}
		}

		// A match on name and parameter count before the first free slot is a redefinition;
		// otherwise the first free slot takes the new entry.
		for (int k = 0; k < this.functions.length; k++) {
			if (this.functions[k] == null) {
				this.functions[k] = new FunctionMacro(functionName, args,
						exception != null);

				if (exception != null) {
					try {
						throw exception;
					} catch (final Throwable t) {
						throw SymbolEvaluator.sneakyThrow(t);
					}
				}

				return;
			}

			if (this.functions[k].match(functionName, args.length - 1)) {
				try {
					throw new FontException("Redefined Function");
				} catch (final Throwable t) {
					throw SymbolEvaluator.sneakyThrow(t);
				}
			}
		}

		// Reached when all 19 slots are taken.
		try {
			throw new FontException("Too Many Functions");
		} catch (final Throwable t) {
			throw SymbolEvaluator.sneakyThrow(t);
		}
	}

	/**
	 * An undefined symbol or function yields 0x01000000, above any 16-bit result, so callers can
	 * tell it apart; any other error is rethrown as it is.
	 */
	final int evaluateOrDefault(final String expression, final int baseValue) {
		try {
			return this.evaluateMasked(expression, baseValue, 65535);
		} catch (final Throwable t) {
			if (t instanceof FontException) {
				final String string = t.getMessage();

				if (string == "Undefined Symbol" || string == "Undefined Function") {
					return 0x01000000;
				}
			}

			throw SymbolEvaluator.sneakyThrow(t);
		}
	}

	/**
	 * baseValue -1 reads every symbol as an absolute value; a positive baseValue makes relocatable
	 * symbols relative to it, as parseLevel shows. A string result is rejected before the mask is
	 * applied.
	 */
	final int evaluateMasked(final String expression, final int baseValue,
			final int andValue) {
		try {
			this.tokenize(numberResults, stringResults, expression,
					baseValue);

			if (this.stringResults[0] != null) {
				throw new FontException("Type Mismatch");
			}

			return this.numberResults[0] & andValue;
		} catch (final Throwable t) {
			throw SymbolEvaluator.sneakyThrow(t);
		}
	}

	/**
	 * Fails for numbers and for the empty string; a quoted literal of exactly one character
	 * tokenizes as a number and so fails here too.
	 */
	final String getString(final String expression) throws FontException {
		this.tokenize(numberResults, stringResults, expression, -1);

		if (this.stringResults[0] == null) {
			throw new FontException("Type Mismatch");
		}

		if (this.stringResults[0].length() == 0) {
			throw new FontException("Null String");
		}

		return this.stringResults[0];
	}

	/**
	 * A number becomes a one-character string from its low byte, e.g. 0x141 gives "A"; an empty
	 * string result is returned as it is.
	 */
	final String evaluateStringOrChar(final String expression)
			throws FontException {
		this.tokenize(numberResults, stringResults, expression, -1);

		if (this.stringResults[0] != null) {
			if (this.stringResults[0].length() == 0) {
				return "";
			}
			return this.stringResults[0];
		} else {
			return charFromCode(this.numberResults[0] & 0x00FF);
		}
	}

	/**
	 * Same sentinel as evaluateOrDefault, returned as this one shared array.
	 */
	private static final int[] UNDEFINED_VALUE = { 0x01000000 };

	final int[] evaluateOrDefaultArray(final String expression) {
		try {
			return this.evaluateToCodes(expression);
		} catch (final Throwable t) {
			if (t instanceof FontException) {
				final String string = t.getMessage();

				if (string == "Undefined Symbol" || string == "Undefined Function") {
					return SymbolEvaluator.UNDEFINED_VALUE;
				}
			}

			throw SymbolEvaluator.sneakyThrow(t);
		}
	}

	/**
	 * A number gives one 16-bit element; a string gives one code per character through
	 * Log.charCode with the configured charset, and the empty string throws.
	 */
	final int[] evaluateToCodes(final String expression) {
		try {
			this.tokenize(numberResults, stringResults, expression, -1);

			if (this.stringResults[0] == null) {
				return new int[] { this.numberResults[0] & 0x00FFFF };
			}

			final String string = this.stringResults[0];
			final int len = string.length();
			if (len == 0) {
				throw new FontException("Null String");
			}

			final int[] codes = new int[len];
			for (int i = 0; i < len; i++) {
				codes[i] = Log.charCode(charset, string.charAt(i));
			}

			return codes;
		} catch (final Throwable t) {
			throw SymbolEvaluator.sneakyThrow(t);
		}
	}

	/**
	 * A non-empty string gives that text and a fixed label, a non-zero number gives one
	 * "ErrorCode=" text, and zero gives null.
	 */
	final String[] evaluateErrorMessage(final String expression)
			throws FontException {
		this.tokenize(numberResults, stringResults, expression, -1);

		if (this.stringResults[0] != null) {
			if (this.stringResults[0].length() == 0) {
				throw new FontException("Null String");
			}

			return new String[] { this.stringResults[0], "User-Defined Error" };
		}

		if (this.numberResults[0] != 0) {
			return new String[] { "ErrorCode=" + this.numberResults[0] };
		}

		return null;
	}

	// 式のトークン化
	private void tokenize(final int[] codes, final String[] names,
			final String expression, final int baseValue) throws FontException {
		// Token k is codes[k] with names[k]: an operator has its OPERATOR_CODES entry and a null
		// name, a number its value below 0x010000, a string literal code 0 with its text, a symbol
		// 0x010000 and a function call 0x020000, both with their source text. Slot 0 is left for
		// the result.
		int i = 0;
		int index = 1;
		final int len = expression.length();

		tokenLoop: while (i < len) {
			char c = expression.charAt(i);
			if (" \t".indexOf(c) != -1) {
				i++;
				continue;
			}

			// Operators are tried before operands, so "-5" is a minus token followed by 5, which
			// parseLevel treats as unary.
			for (int j = 0; j < OPERATORS.length; j++) {
				if (expression.startsWith(OPERATORS[j], i)) {
					codes[index] = OPERATOR_CODES[j];
					names[index++] = null;

					i += OPERATORS[j].length();
					continue tokenLoop;
				}
			}

			final int start = i;
			i = Assembler.scanOperand(expression, start, len, "()~!*/%+-&^|<>=?: \t");
			// No operand character was read, e.g. at a lone '=', which stops operands but is no
			// operator.
			if (i == start) {
				throw new FontException("Invalid Formula");
			} else if (i - start > 3
					&& (expression.charAt(start) == 'X' || expression
							.charAt(start) == 'x')
					&& expression.charAt(start + 1) == '\''
					&& expression.charAt(i - 1) == '\'') {
				// X'...' hex form: X'1F' becomes "0X1F" and so 31; the length test needs at least
				// one digit between the quotes.
				codes[index] = SymbolEvaluator.parseNumber("0X"
						+ expression.substring(start + 2, i - 1).toUpperCase());

				names[index++] = null;
			} else if (Assembler.isQuotedString(expression, start, i)) {
				// A quoted literal with exactly one character is a character code, so it acts as a
				// number; every other length, the empty literal included, stays a string.
				if (i - start == 3) {
					codes[index] = Log.charCode(charset, expression.charAt(start + 1));
					names[index++] = null;
				} else {
					codes[index] = 0;
					names[index++] = expression.substring(start + 1, i - 1);
				}
			} else if (index > 1 && codes[index - 1] == 3145730
					&& "01".indexOf(c) >= 0
					&& (index == 2 || codes[index - 2] > 1048576)) {
				// A '%' token followed by 0 or 1 is a binary literal when it starts the expression
				// or follows an operator or '(', and the '%' token is overwritten in place.
				// Example: "%101" gives 5, but in "4 %101" the '%' follows a number and stays
				// modulo; after ')', whose code is exactly 1048576, it also stays modulo.
				codes[index - 1] = SymbolEvaluator.parseNumber(expression.substring(
						start - 1, i).toUpperCase());
			} else if ("0123456789".indexOf(c) >= 0) {
				// Decimal and suffix or prefix forms such as 1234H, 0x1F or 101B, upper-cased for
				// parseNumber.
				codes[index] = SymbolEvaluator.parseNumber(expression.substring(start, i)
						.toUpperCase());

				names[index++] = null;
			} else if (i - start > 1 && expression.charAt(start) == '$'
					&& "0123456789ABCDEFabcdef".indexOf(expression.charAt(start + 1)) >= 0) {
				// $ followed by a hex digit, e.g. $1F = 31; a lone '$' falls through to the symbol
				// branch and reads the program counter.
				codes[index] = SymbolEvaluator.parseNumber(expression.substring(start, i)
						.toUpperCase());

				names[index++] = null;
			} else if (i - start > 1
					&& expression.charAt(start) == '@'
					&& "01234567".indexOf(expression.charAt(start + 1)) >= 0) {
				// @ followed by an octal digit, e.g. @17 = 15.
				codes[index] = SymbolEvaluator.parseNumber(expression.substring(start, i)
						.toUpperCase());

				names[index++] = null;
			} else {
				// 名前の後に "(...)" が続けば関数呼び出し
				int e = i;
				int openParen;

				// e ends up past the matching ')' only when the name is followed, after optional
				// blanks, by '(' and scanToCloseParen ends on a ')'; in every other case it
				// becomes start, which is not past i, so the name is a plain symbol. Example: "f
				// (1,2)" is one call token, "f" alone a symbol.
				e = e == len ? start : (openParen = Assembler.skipChars(expression, e, len,
						" \t")) == len ? start : expression.charAt(openParen) != '(' ? start
						: (e = Assembler.scanToCloseParen(expression, openParen + 1, len)) == openParen ? start
								: expression.charAt(e - 1) != ')' ? start : e;

				if (e > i) {
					i = e;
					// The token keeps both name and argument list for callFunction.
					codes[index] = 0x020000;
					names[index++] = expression.substring(start, i);
				} else {
					codes[index] = 0x010000;
					names[index++] = expression.substring(start, i);
				}
			}
		}
		// End marker; its level, 0xFF0000 >>> 20 = 15, matches no operator level, so every
		// operator loop stops on it.
		codes[index] = 0xFF0000;

		// The whole expression is parsed at level 13; stopping anywhere but the marker, as with "1
		// 2" or a stray ')', is an error.
		if (codes[this.parseLevel(codes, names, 1, 13, baseValue)] != 0xFF0000) {
			throw new FontException("Invalid Formula");
		}
	}

	/**
	 * Recursive descent over the token array: level 1 is an operand or parenthesised group, 2
	 * unary operators, 3 * / %, 4 + -, 5 shifts, 6 ordering comparisons, 7 == !=, 8 &, 9 ^, 10 |,
	 * 11 &&, 12 ||, 13 ?:. Each call parses from index i, leaves the value in codes[0] and any
	 * string in names[0] (null for numbers), and returns the index of the first token it did not
	 * use. Truth values are 0x00FF for true and 0 for false.
	 */
	private int parseLevel(final int[] codes, final String[] names,
			final int i, final int nestLevel, final int baseValue)
			throws FontException {
		if (nestLevel == 1) {
			final int code = codes[i];
			// "(" has the low bit set and its closer is code - 1, the ")" code; a ")" where an
			// operand is due is reported against '('.
			if ((code & 0x00F00000) == 0x00100000) {
				if ((code & 0x00000001) == 0x00000001) {
					final int lastIndex = this.parseLevel(codes, names, i + 1, 13,
							baseValue);

					if (codes[lastIndex] == code - 1) {
						return lastIndex + 1;
					}
					throw new FontException("Invalid Formula: ')'");
				}

				throw new FontException("Invalid Formula: '('");
			} else if (code < 0x010000) {
				codes[0] = code;
				names[0] = names[i];

				return i + 1;
			} else if (code == 0x010000) {
				// Local names get the scope here without qualifySymbol, so reading a symbol never
				// changes the scope, and unlike getSymbolValue this lookup does not mark the
				// symbol defined.
				String symbolName = names[i];
				if (this.currentScope != null && symbolName.startsWith(".")) {
					symbolName = this.currentScope + symbolName;
				}

				symbolName = this.resolver.applyCounter(symbolName);
				for (int j = 0; j < this.symbolNames.length; j++) {
					if (this.symbolNames[j] == null) {
						break;
					}

					if (this.symbolNames[j].equals(symbolName)) {
						// With baseValue -1 the plain value is used; with a positive baseValue a
						// relocatable symbol is made relative to it and wrapped to 16 bits, while
						// 0 or other negatives leave every value absolute. Example: label 0x1234
						// with baseValue 0x1000 gives 0x0234, and with baseValue 0x2000 gives
						// 0xF234.
						codes[0] = baseValue == -1 ? this.symbolValues[j] & 0x00FFFF
								: this.symbolValues[j] > 0x00FFFF && baseValue > 0 ? (this.symbolValues[j] & 0x00FFFF)
										- baseValue & 0x00FFFF
										: this.symbolValues[j] & 0x00FFFF;

						names[0] = null;

						return i + 1;
					}
				}

				throw new FontException("Undefined Symbol");
			} else if (code == 0x020000) {
				// The call's number or string lands directly in codes[0] and names[0].
				this.callFunction(codes, names, names[i], baseValue);

				return i + 1;
			}

			throw new FontException("Invalid Formula");
		}

		if (nestLevel == 2) {
			// Unary operators apply right to left by recursing at level 2: "-~0" is -(~0) = 1.
			switch (codes[i]) {
			case 2097152: {
				final int iEx2 = this.parseLevel(codes, names, i + 1,
						nestLevel, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				// Complements all 32 bits; callers mask the result, so ~0 read through 0xFFFF
				// gives 0xFFFF.
				codes[0] ^= 0xFFFFFFFF;

				return iEx2;
			}
			case 2097153: {
				final int iEx2 = this.parseLevel(codes, names, i + 1,
						nestLevel, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				codes[0] = codes[0] == 0 ? 0x00FF
						: 0x0000;

				return iEx2;
			}
			case 4194304: {
				final int iEx2 = this.parseLevel(codes, names, i + 1,
						nestLevel, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				// Unary plus only checks that the operand is a number.
				return iEx2;
			}
			case 4194305: {
				final int iEx2 = this.parseLevel(codes, names, i + 1,
						nestLevel, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				codes[0] = -codes[0];

				return iEx2;
			}
			}
		}

		// Each binary level first parses its left operand one level down, then folds operators of
		// its own level.
		int iEx = this.parseLevel(codes, names, i, nestLevel - 1, baseValue);
		int value = codes[0];
		String stringValue = names[0];

		if (nestLevel == 13) {
			final int currentCode = codes[iEx];
			// Only the chosen branch is evaluated; the other is walked by skipLevel, so an
			// undefined symbol or a division by zero there raises nothing. The branch after ':' is
			// parsed at level 13, so a?b:c?d:e groups as a?b:(c?d:e).
			if (currentCode == 13631488) {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				if (value == 0) {
					iEx = SymbolEvaluator.skipLevel(codes, names, iEx + 1, 13);
				} else {
					iEx = this.parseLevel(codes, names, iEx + 1, 13, baseValue);
				}

				if (codes[iEx] != 13631489) {
					throw new FontException("Invalid Formula: ':'");
				}

				if (value == 0) {
					iEx = this.parseLevel(codes, names, iEx + 1, 13, baseValue);
				} else {
					iEx = SymbolEvaluator.skipLevel(codes, names, iEx + 1, 13);
				}

				return iEx;
			} else if (currentCode == 13631489) {
				return iEx;
			}
		}

		// A '!' after a finished operand is not unary; it is rewritten in the token array to '|',
		// so "1!2" evaluates as 1|2 = 3.
		if (codes[iEx] == 2097153) {
			codes[iEx] = 10485760;
		}

		// Folding in a loop makes each level left-associative: 10-3-2 is (10-3)-2 = 5.
		while (codes[iEx] >>> 20 == nestLevel) {
			final int operatorValue = codes[iEx];

			switch (operatorValue) {
			case 3145728: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				value *= codes[0];
				break;
			}
			case 3145729: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				if (codes[0] == 0) {
					throw new FontException("Division by Zero");
				}

				// Java integer division truncates toward zero, so -7/2 gives -3 and -7%2 gives -1.
				value /= codes[0];
				break;
			}
			case 3145730: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				if (codes[0] == 0) {
					throw new FontException("Division by Zero");
				}

				value %= codes[0];
				break;
			}
			case 4194304: {
				// + also joins strings; a number on either side becomes one character from its low
				// byte, so "AB"+$43 gives "ABC".
				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] == null && stringValue == null) {
					value += codes[0];
				} else if (stringValue == null) {
					stringValue = names[0] = charFromCode(value)
							+ names[0];
				} else if (names[0] == null) {
					stringValue = names[0] = stringValue
							+ charFromCode(codes[0]);
				} else {
					stringValue = names[0] = stringValue
							+ names[0];
				}
				break;
			}
			case 4194305: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				value -= codes[0];
				break;
			}
			case 5242880: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				// Counts of 32 or more give 0, where Java alone would use only the low five bits
				// of the count.
				value = codes[0] < 32 ? value << codes[0]
						: 0;
				break;
			}
			case 5242881: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				// Arithmetic shift; counts of 32 or more give -1 for negative values and 0
				// otherwise, the sign fill a full shift would produce.
				value = codes[0] < 32 ? value >> codes[0]
						: value < 0 ? 0xFFFFFFFF : 0x0000;
				break;
			}
			case 6291456: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				// Comparisons are signed on the 32-bit values, so -1 < 0 holds even though -1
				// masked to 16 bits is 0xFFFF.
				value = value <= codes[0] ? 0x00FF : 0x0000;
				break;
			}
			case 6291457: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				value = value < codes[0] ? 0x00FF : 0x0000;
				break;
			}
			case 6291458: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				value = value >= codes[0] ? 0x00FF : 0x0000;
				break;
			}
			case 6291459: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				value = value > codes[0] ? 0x00FF : 0x0000;
				break;
			}
			case 7340032: {
				// == and != also compare strings, a number on one side first becoming a
				// one-character string; the result is always a number, so "AB"=="AB" gives 0x00FF
				// and can feed arithmetic.
				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] == null && stringValue == null) {
					value = value == codes[0] ? 0x00FF : 0x0000;
					break;
				} else if (stringValue == null) {
					value = names[0].equals(charFromCode(value)) ? 0x00FF
							: 0x0000;
				} else if (names[0] == null) {
					value = stringValue
							.equals(charFromCode(codes[0])) ? 0x00FF
							: 0x0000;
				} else {
					value = names[0].equals(stringValue) ? 0x00FF
							: 0x0000;
				}
				stringValue = null;
				break;
			}
			case 7340033: {
				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] == null && stringValue == null) {
					value = value != codes[0] ? 0x00FF : 0x0000;
					break;
				} else if (stringValue == null) {
					value = names[0].equals(charFromCode(value)) ? 0x0000
							: 0x00FF;
				} else if (names[0] == null) {
					value = stringValue
							.equals(charFromCode(codes[0])) ? 0x0000
							: 0x00FF;
				} else {
					value = names[0].equals(stringValue) ? 0x0000
							: 0x00FF;
				}
				stringValue = null;
				break;
			}
			case 8388608: {
				// With a string on either side & concatenates like +; callFunction builds ("" & c)
				// forms for this.
				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] == null && stringValue == null) {
					value &= codes[0];
				} else if (stringValue == null) {
					stringValue = charFromCode(value) + names[0];
				} else if (names[0] == null) {
					stringValue = stringValue
							+ charFromCode(codes[0]);
				} else {
					stringValue = stringValue + names[0];
				}
				break;
			}
			case 9437184: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				value ^= codes[0];
				break;
			}
			case 10485760: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

				if (names[0] != null) {
					throw new FontException("Type Mismatch");
				}

				value |= codes[0];
				break;
			}
			// && and || short-circuit through skipLevel and return 0x00FF or 0, so 0 && (1/0)
			// gives 0 without a division error.
			case 11534336: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				if (value == 0) {
					iEx = SymbolEvaluator.skipLevel(codes, names, iEx + 1, nestLevel - 1);
					value = 0;
				} else {
					iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

					if (names[0] != null) {
						throw new FontException("Type Mismatch");
					}

					value = codes[0] != 0 ? 0x00FF : 0x0000;
				}
				break;
			}
			case 12582912: {
				if (stringValue != null) {
					throw new FontException("Type Mismatch");
				}

				if (value != 0) {
					iEx = SymbolEvaluator.skipLevel(codes, names, iEx + 1, nestLevel - 1);
					value = 0x00FF;
				} else {
					iEx = this.parseLevel(codes, names, iEx + 1, nestLevel - 1, baseValue);

					if (names[0] != null) {
						throw new FontException("Type Mismatch");
					}

					value = codes[0] != 0 ? 0x00FF : 0x0000;
				}
				break;
			}
			// Reached at level 2 by a '~' that follows an operand.
			default:
				throw new FontException("Invalid Formula");
			}
		}

		// Stores the folded result where the caller reads it.
		codes[0] = value;
		names[0] = stringValue;

		return iEx;
	}

	/**
	 * Evaluates each argument in the caller's context, turns each result back into literal text,
	 * passes those texts to expand on the FunctionMacro with the same name and argument count, and
	 * evaluates the returned text with fresh token arrays, so the caller's codes and names change
	 * only in slot 0.
	 */
	private void callFunction(final int[] codes, final String[] names,
			final String functionString, final int baseValue) throws FontException {
		// end indexes the closing ')', which tokenize makes the last character of the call text.
		final int end = functionString.length() - 1;
		int i = functionString.indexOf('(');
		final String functionName = Assembler.substringTrimmed(functionString, 0, i);

		i++;
		int paramCount = 0;
		final String[] args = new String[16];

		// Arguments are split at ',' or ';' and an empty argument counts as "0", so "f(1,)" has
		// the two arguments 1 and 0, while "f()" has none.
		while (i < end) {
			final int start = Assembler.skipChars(functionString, paramCount == 0 ? i : i + 1,
					end, " \t");

			i = Assembler.scanOperand(functionString, start, end, ",;");

			if (i == start) {
				if (paramCount == 16) {
					throw new FontException("Too Many Arguments");
				}

				args[paramCount++] = "0";

				if (functionString.charAt(start) != ',') {
					break;
				}
			} else {
				if (paramCount == 16) {
					throw new FontException("Too Many Arguments");
				}

				args[paramCount++] = Assembler.substringTrimmed(functionString, start, i);
			}
		}

		int funcIndex = -1;
		// The first entry matching name and argument count wins; the scan stops at the first free
		// slot.
		for (int j = 0; j < this.functions.length; j++) {
			if (this.functions[j] == null) {
				break;
			}

			if (this.functions[j].match(functionName, paramCount)) {
				funcIndex = j;
				break;
			}
		}

		if (funcIndex == -1) {
			throw new FontException("Undefined Function");
		}

		final int count = this.numberResults.length;
		final String[] stringValues = new String[count];
		final int[] numberValues = new int[count];
		final String[] expressions = new String[paramCount];

		for (int j = 0; j < expressions.length; j++) {
			// Each argument is fully evaluated before substitution, so "2+3" is passed as the text
			// "5".
			this.tokenize(numberValues, stringValues, args[j], baseValue);
			if (stringValues[0] == null) {
				expressions[j] = Integer.toString(numberValues[0]);
			} else {
				final String stringValue = stringValues[0];

				// A one-character string would tokenize back as a character code, so it is wrapped
				// as ("" & c) to stay a string.
				if (stringValue.length() == 1) {
					expressions[j] = "(\"\"&"
							+ Assembler.quoteChar(stringValue.charAt(0)) + ")";
				} else if (stringValue.indexOf('"') == -1) {
					expressions[j] = "\"" + stringValue + '"';
				} else if (stringValue.indexOf('\'') == -1) {
					expressions[j] = "'" + stringValue + '\'';
				} else {
					// Text holding both quote kinds is rebuilt as "" joined by & to each
					// character: quotes as the codes $22 and $27, other characters as
					// one-character literals.
					final StringBuffer expressionBuffer = new StringBuffer();
					expressionBuffer.append("(\"\"");

					for (int k = 0; k < stringValue.length(); k++) {
						final char c = stringValue.charAt(k);

						if (c == '"') {
							expressionBuffer.append("&$22");
						} else if (c == '\'') {
							expressionBuffer.append("&$27");
						} else {
							expressionBuffer.append("&'").append(c).append('\'');
						}

					}

					expressionBuffer.append(")");
					expressions[j] = expressionBuffer.toString();
				}
			}
		}

		// The expansion uses the same baseValue, and its number or string becomes the value of
		// this call.
		this.tokenize(numberValues, stringValues, this.functions[funcIndex]
				.expand(expressions), baseValue);

		codes[0] = numberValues[0];
		names[0] = stringValues[0];
	}

	/**
	 * Walks tokens as parseLevel would at the same level and returns the same end index without
	 * evaluating: symbols and calls are accepted at level 1 without being looked up, and only
	 * syntax errors are thrown.
	 */
	private final static int skipLevel(final int[] codes, final String[] names,
			int i, int nestLevel) throws FontException {
		int value;
		int iEx;
		while (true) {
			if (nestLevel == 1) {
				final int flagValue = codes[i];
				if ((flagValue & 0x00F00000) == 0x00100000) {
					if ((flagValue & 0x00000001) == 0x00000001) {
						final int lastIndex = SymbolEvaluator.skipLevel(codes, names, i + 1, 13);

						if (codes[lastIndex] == flagValue - 1) {
							return lastIndex + 1;
						}
						throw new FontException("Invalid Formula: ')'");
					}
					throw new FontException("Invalid Formula: '('");
				} else if (flagValue < 0x100000) {
					return i + 1;
				}
				throw new FontException("Invalid Formula");
			}

			else if (nestLevel == 2) {
				// Unary operators are stepped over and the loop retries level 2 on the next token.
				switch (codes[i]) {
				case 2097152:
				case 2097153:
				case 4194304:
				case 4194305:
					i++;
					continue;
				}
			}

			iEx = SymbolEvaluator.skipLevel(codes, names, i, nestLevel - 1);

			if (nestLevel != 13) {
				break;
			}

			final int currentCode = codes[iEx];
			// Skips both branches of a nested ternary, then goes on at level 13 after the ':',
			// matching parseLevel's right-associative grouping.
			if (currentCode == 13631488) {
				i = SymbolEvaluator.skipLevel(codes, names, iEx + 1, 13);

				if (codes[i] != 13631489) {
					throw new FontException("Invalid Formula: ':'");
				}
				i++;

				nestLevel = 13;

				continue;
			} else if (currentCode == 13631489) {
				return iEx;
			}
			break;
		}

		if (codes[iEx] == 2097153) {
			codes[iEx] = 10485760;
		}

		while (codes[iEx] >>> 20 == nestLevel) {
			value = codes[iEx];
			iEx = SymbolEvaluator.skipLevel(codes, names, iEx + 1, nestLevel - 1);

			// Level 2 has no binary operators, so a '~' after an operand is an error here as in
			// parseLevel.
			if ((value & 0x00F00000) == 0x00200000) {
				throw new FontException("Invalid Formula");
			}
		}

		return iEx;
	}

	/**
	 * Expects upper-case text. Prefixes @, $, %, 0X, 0O, 0B and suffixes H, O or Q, B, D pick the
	 * radix, tested in the order below, so "0X1B" is hex 0x1B rather than binary by suffix. A
	 * character's table position minus one is its digit; position 0 is '_', which is skipped, so
	 * "1_000" is 1000. Example: "1234H" drops the H and gives 0x1234.
	 */
	private static final int parseNumber(final String expression)
			throws FontException {
		int start;
		int radix;
		String asciiTable;

		int finish = expression.length();
		switch (expression.charAt(0)) {
		default:
			throw new FontException("Bad Number Format");

		case '@':
			start = 1;
			radix = 8;
			asciiTable = "_01234567";
			break;
		case '$':
			start = 1;
			radix = 16;
			asciiTable = "_0123456789ABCDEF";
			break;

		case '%':
			start = 1;
			radix = 2;
			asciiTable = "_01";
			break;
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			// Suffix forms reach here only when the first character is a digit, so a hex value
			// starting with a letter needs a leading 0, as in 0FFH.
			if (expression.endsWith("H")) {
				start = 0;
				radix = 16;
				asciiTable = "_0123456789ABCDEF";

				finish--;
			} else if (expression.startsWith("0X")) {
				start = 2;
				radix = 16;
				asciiTable = "_0123456789ABCDEF";
			} else if (expression.endsWith("O") || expression.endsWith("Q")) {
				start = 0;
				radix = 8;
				asciiTable = "_01234567";

				finish--;
			} else if (expression.startsWith("0O")) {
				start = 2;
				radix = 8;
				asciiTable = "_01234567";
			} else if (expression.endsWith("B")) {
				start = 0;
				radix = 2;
				asciiTable = "_01";

				finish--;
			} else if (expression.startsWith("0B")) {
				start = 2;
				radix = 2;
				asciiTable = "_01";
			} else if (expression.endsWith("D")) {
				start = 0;
				radix = 10;
				asciiTable = "_0123456789";

				finish--;
			} else {
				start = 0;
				radix = 10;
				asciiTable = "_0123456789";
			}
			break;
		}

		int value = 0;
		for (int i = start; i < finish; i++) {
			final char digitChar = expression.charAt(i);
			final int digit = asciiTable.indexOf(digitChar);

			if (digit == -1) {
				throw new FontException("Bad Number Format");
			}

			// The int may overflow on long inputs, but wrapping keeps the low 16 bits exact for
			// the final mask.
			if (digit > 0) {
				value = value * radix + (digit - 1);
			}
		}

		return value & 0x00FFFF;
	}

	/**
	 * True only when the text parses as a number from 0x80 to 0xFF; text that does not parse keeps
	 * the starting 0x7F and so gives false. Example: "0C8H" gives true, "7FH" false.
	 */
	static final boolean isExtendedByte(final String expression) {
		int value = 0x007F;
		try {
			value = parseNumber(expression.toUpperCase());
		} catch (final FontException ex) {
		}

		return value >= 0x80 && value <= 0xFF;
	}

	/**
	 * Rethrows any Throwable, checked ones included, without a throws clause: T is inferred as an
	 * unchecked type at each call and the cast is erased at run time, so the original exception
	 * object propagates. The RuntimeException return type only lets callers write throw
	 * sneakyThrow(t), which tells the compiler the path ends.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable t) throws T {
		throw (T) t;
	}
}
