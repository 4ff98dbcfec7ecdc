package hal8999.font;

import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The program's shared static helpers: console logging, number formatting and parsing,
 * array growing, files and readers, start-up and shutdown.
 */
public final class Log {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private Log() {
	}

	// ------------------------------------------------------------------ console

	private static PrintStream out() {
		return System.out;
	}

	/** One log line: "[tag] text", or just the text when the tag is null. */
	private static String line(String tag, String text) {
		return tag == null ? text : "[" + tag + "] " + text;
	}

	/** Text of an exception for a log line: its message, or its class name if it has none. */
	private static String describe(Throwable e) {
		if (e == null) return "null";
		String msg = e.getMessage();
		return msg == null ? e.getClass().getName() : msg;
	}

	public static void info(String tag, Object msg) {
		out().println(line(tag, String.valueOf(msg)));
	}

	public static void warn(String tag, String msg) {
		out().println(line(tag, "WARNING : " + msg));
	}

	public static void warn(String tag, Throwable e) {
		warn(tag, describe(e));
	}

	/** An error with its exception; unexpected (non-checked) exceptions also print their stack trace. */
	public static void error(String tag, Throwable e) {
		out().println(line(tag, "ERROR : " + describe(e)));
		if (e instanceof RuntimeException || e instanceof Error) e.printStackTrace(out());
	}

	/** Called before a modal dialog is shown: flushes the console so the log is complete meanwhile. */
	public static void prepareDialog() {
		out().flush();
	}

	// ------------------------------------------------------------------ numbers to text

	/** Upper-case hex of the low {@code bytes} bytes of v, 2 digits per byte. */
	public static String hex(int v, int bytes) {
		return toHexDigits(v, bytes * 2);
	}

	/** Upper-case hex of the low {@code digits} nibbles of v. */
	public static String toHexDigits(int v, int digits) {
		char[] c = new char[digits];
		for (int i = digits - 1; i >= 0; i--, v >>>= 4) c[i] = HEX_DIGITS[v & 15];
		return new String(c);
	}

	public static String repeat(char c, int n) {
		char[] a = new char[Math.max(0, n)];
		Arrays.fill(a, c);
		return new String(a);
	}

	/** Number of decimal digits of v (a minus sign counts as one). */
	public static int digitCount(int v) {
		return Integer.toString(v).length();
	}

	/** Decimal v, right-aligned in {@code width} characters with {@code fill} on the left. */
	public static String pad(char fill, int v, int width) {
		String s = Integer.toString(v);
		return s.length() >= width ? s : repeat(fill, width - s.length()) + s;
	}

	// ------------------------------------------------------------------ text to numbers

	/**
	 * A number in the syntax of the cfg file and the action commands: decimal, or hex with 0x.
	 * Throws NumberFormatException.
	 */
	private static int parseNumber(String s) {
		s = s.trim();
		boolean negative = s.startsWith("-");
		if (negative || s.startsWith("+")) s = s.substring(1);
		int radix = 10;
		if (s.startsWith("0x") || s.startsWith("0X")) {
			s = s.substring(2);
			radix = 16;
		}
		if (s.isEmpty() || s.charAt(0) == '-' || s.charAt(0) == '+') throw new NumberFormatException("Bad Number : " + s);
		long v = Long.parseLong(s, radix);
		if (v > 0xFFFFFFFFL) throw new NumberFormatException("Too Big : " + s);
		return (int) (negative ? -v : v);
	}

	/**
	 * The number of an option or command: the text after '=' when there is one ("-bg=0xFF8000",
	 * "SS.burst=3", "address=0x1000"), else the digits after the option name ("-smooth3").
	 * Accepts 0x for hex. Throws NumberFormatException.
	 */
	public static int getInt(String s) {
		int eq = s.indexOf('=');
		if (eq >= 0) return parseNumber(s.substring(eq + 1));
		int i = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
		if (i < s.length() && Character.isDigit(s.charAt(i))) return parseNumber(s);
		i = 0;
		while (i < s.length() && !Character.isDigit(s.charAt(i))) i++;
		return parseNumber(s.substring(i));
	}

	/**
	 * The index in a name or command such as "KEY:3", "Debug:1", "+CRT:2" or "SYS.slot:3=1": the number
	 * after ':' (up to a following '='). -1 when there is no valid number.
	 */
	public static int parseIndex(String s) {
		int colon = s.indexOf(':');
		if (colon < 0) return -1;
		int eq = s.indexOf('=', colon);
		try {
			return parseNumber(s.substring(colon + 1, eq < 0 ? s.length() : eq));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ------------------------------------------------------------------ arrays

	public static int[] growInts(int[] a, int extra) {
		return Arrays.copyOf(a, a.length + extra);
	}

	public static long[] growLongs(long[] a, int extra) {
		return Arrays.copyOf(a, a.length + extra);
	}

	public static String[] growStrings(String[] a, int extra) {
		return Arrays.copyOf(a, a.length + extra);
	}

	public static int[][] growIntTables(int[][] a, int extra) {
		return Arrays.copyOf(a, a.length + extra);
	}

	// ------------------------------------------------------------------ characters

	/** The machine's one-byte code for c in {@code charset}; -1 when c has no one-byte code there. */
	public static int charCode(String charset, char c) {
		try {
			byte[] b = String.valueOf(c).getBytes(charset == null ? "ISO-8859-1" : charset);
			if (b.length == 1 && (b[0] != '?' || c == '?')) return b[0] & 0xFF;
		} catch (UnsupportedEncodingException e) {
			warn("Charset", e);
		}
		return -1;
	}

	// ------------------------------------------------------------------ FontException messages

	/** Joins the non-empty parts with line breaks. */
	private static String lines(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (p == null || p.isEmpty()) continue;
			if (sb.length() > 0) sb.append('\n');
			sb.append(p);
		}
		return sb.toString();
	}

	private static String fileLine(File file) {
		return file == null ? null : "File : " + file.getPath();
	}

	/** "tool : title", with an error number when there is one. */
	private static String head(int code, String tool, String title) {
		String s = tool == null ? title : title == null ? tool : tool + " : " + title;
		return code == 0 ? s : s + " (" + code + ")";
	}

	/** An exception while working on a file. */
	public static String formatError(Exception cause, File file) {
		return lines(describe(cause), fileLine(file));
	}

	/** "tool : title" and a detail line. */
	public static String formatMessage(int code, String tool, String title, String detail) {
		return lines(head(code, tool, title), detail);
	}

	/** "tool : title", a detail line and the file. */
	public static String formatFileMessage(String tool, String title, String detail, File file) {
		return lines(head(0, tool, title), detail, fileLine(file));
	}

	/** "tool : title" and the file. */
	public static String formatFileParam(String tool, String title, File file) {
		return lines(head(0, tool, title), fileLine(file));
	}

	/** "tool : message". */
	public static String formatParam(int code, String tool, String message) {
		return head(code, tool, message);
	}

	/** "tool : exception" and where it happened (e.g. "Line(3) : ..."). */
	public static String formatNestedError(int code, String tool, Exception cause, String where) {
		return lines(head(code, tool, describe(cause)), where);
	}

	/** An exception, where it happened, and the file; {@code tool} may be null. */
	public static String formatActionError(String tool, Exception cause, String where, File file) {
		return lines(head(0, tool, describe(cause)), where, fileLine(file));
	}

	/** "tool : exception" and the file. */
	public static String formatSourceError(String tool, Exception cause, File file) {
		return lines(head(0, tool, describe(cause)), fileLine(file));
	}

	/** "tool : exception". */
	public static String formatCauseError(int code, String tool, Exception cause) {
		return head(code, tool, describe(cause));
	}
}
