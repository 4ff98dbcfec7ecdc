package hal8999.asm;

import java.io.File;

public abstract class Assembler {

	/**
	 * Assembles a source file into dest[address - base].
	 * @return The offset of the first byte written in the low 16 bits
	 * and the number of bytes from there in the high 16 bits; 0 on error.
	 */
	public abstract int assembleFile(String name, int[] dest, int base, File src);

	/**
	 * Assembles one statement into buf.
	 * @return The number of bytes, 0 on error.
	 */
	public abstract int assembleStatement(int[] buf, String line);

	// index of the first char in [from, end) that is not one of chars
	static int skipChars(final String s, int from, final int end, final String chars) {
		while (from < end && chars.indexOf(s.charAt(from)) >= 0) {
			from++;
		}
		return from;
	}

	// index of the first delimiter outside quotes and parentheses, or end
	static int scanOperand(final String s, final int from, final int end, final String delims) {
		int depth = 0;
		// Delimiters count only at depth 0 and outside quotes; a stray ')' at depth 0 is ignored,
		// so depth never goes negative.
		for (int i = from; i < end; i++) {
			final char c = s.charAt(i);
			if (depth == 0 && delims.indexOf(c) >= 0) {
				return i;
			}
			if (c == '\'' || c == '"') {
				// A quote jumps to its match; if the match is missing or lies at or past end, the
				// rest of the range is one operand.
				i = s.indexOf(c, i + 1);
				if (i < 0 || i >= end) {
					return end;
				}
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && depth > 0) {
				depth--;
			}
		}
		return end;
	}

	// index just past the ')' that closes the '(' before from, or end
	static int scanToCloseParen(final String s, final int from, final int end) {
		// Depth starts at 1 for the '(' already passed, so only its own ')' brings it back to 0.
		int depth = 1;
		for (int i = from; i < end; i++) {
			final char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				i = s.indexOf(c, i + 1);
				if (i < 0 || i >= end) {
					return end;
				}
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i + 1;
			}
		}
		return end;
	}

	static String stripTrailingColons(String s) {
		while (s.endsWith(":")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	// number of comma separated operands from operandIndex up to a ';' comment
	static int countOperands(final String line, final int operandIndex) {
		final int end = line.length();
		int i = skipChars(line, operandIndex, end, " \t");
		if (i == end || line.charAt(i) == ';') {
			return 0;
		}
		int count = 1;
		// A ';' outside quotes ends the count, so "1,'a,b',3 ; c,d" gives 3.
		while ((i = scanOperand(line, i, end, ",;")) < end && line.charAt(i) == ',') {
			count++;
			i++;
		}
		return count;
	}

	static boolean isQuotedString(final String s, final int start, final int end) {
		final char c = s.charAt(start);
		// At least two chars are needed, so a lone quote is not both opener and closer; start must
		// index a char of s.
		return end - start > 1 && (c == '\'' || c == '"') && s.charAt(end - 1) == c;
	}

	static String substringTrimmed(final String s, final int start, final int end) {
		return s.substring(start, end).trim();
	}

	// a one char string as an expression operand
	static String quoteChar(final char c) {
		// A quote character cannot sit between quotes of its own kind, so it is written as its hex
		// code.
		return c == '"' ? "$22" : c == '\'' ? "$27" : "'" + c + "'";
	}
}
