package hal8999.font;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

	/** Console status fields (0 tape, 1 touch panel, 2 printer); no window takes status yet. */
	private static final String[] statusFields = new String[3];
	/** Length of the status line now on the console (0 = none). */
	private static int statusShown;

	private static PrintStream out() {
		return System.out;
	}

	/** One log line: "tag : text", or just the text when the tag is null. */
	private static String line(String tag, String text) {
		return tag == null ? text : tag + " : " + text;
	}

	/** Text of an exception for a log line: its message, or its class name if it has none. */
	private static String describe(Throwable e) {
		// A null exception gives the text "null" instead of failing.
		if (e == null) return "null";
		String msg = e.getMessage();
		return msg == null ? e.getClass().getName() : msg;
	}

	/** Writes text to the console, first wiping the status line and afterwards drawing it again. */
	private static synchronized void emit(String text) {
		PrintStream o = out();
		// \r, blanks the width of the status line and \r again wipe it, so the text starts at
		// column 0.
		if (statusShown > 0) o.print("\r" + repeat(' ', statusShown) + "\r");
		o.print(text);
		statusShown = 0;
		// The status is drawn again only after a complete line, so text printed in pieces is not
		// split by it.
		if (text.endsWith("\n")) drawStatus();
		o.flush();
	}

	private static void drawStatus() {
		StringBuilder sb = new StringBuilder();
		for (String f : statusFields) {
			if (f == null) continue;
			if (sb.length() > 0) sb.append("  ");
			sb.append(f);
		}
		// With nothing to draw and nothing to wipe, nothing is printed.
		if (sb.length() == 0 && statusShown == 0) return;
		// Blanks past the new text cover what is left of a longer old status.
		int wipe = Math.max(0, statusShown - sb.length());
		// An empty status ends with \r so the next text starts at column 0.
		out().print("\r" + sb + repeat(' ', wipe) + (sb.length() == 0 ? "\r" : ""));
		out().flush();
		statusShown = sb.length();
	}

	public static void print(String text) {
		emit(text);
	}

	public static void println(String text) {
		emit(text + "\n");
	}

	/** An ordinary log line; msg may be any object (a File prints as its path). */
	public static void info(String tag, Object msg) {
		println(line(tag, String.valueOf(msg)));
	}

	public static void warn(String tag, String msg) {
		println(line(tag, "WARNING : " + msg));
	}

	public static void warn(String tag, Throwable e) {
		warn(tag, describe(e));
	}

	/** An error with its exception; unexpected (non-checked) exceptions also print their stack trace. */
	public static void error(String tag, Throwable e) {
		println(line(tag, "ERROR : " + describe(e)));
		// Checked exceptions get one line; anything else also gets its stack trace.
		if (e instanceof RuntimeException || e instanceof Error) e.printStackTrace(out());
	}

	/** An error in an input file, with where it happened (e.g. "Line(3) : ..."). */
	public static void reportError(String tag, String msg, String where) {
		println(line(tag, "ERROR : " + msg) + "\n" + where);
	}

	public static void reportError(String tag, Throwable e, String where) {
		reportError(tag, describe(e), where);
	}

	/** A switch that was turned on or off. */
	public static void logFlag(String name, boolean on) {
		info(name, on ? "ON" : "OFF");
	}

	/** text with {@code prefix} before each of its lines (a final line break gets none). */
	public static String indentLines(String text, String prefix) {
		// Example: "a\nb\n" with "> " gives "> a\n> b\n".
		boolean last = text.endsWith("\n");
		String body = last ? text.substring(0, text.length() - 1) : text;
		return prefix + body.replace("\n", "\n" + prefix) + (last ? "\n" : "");
	}

	/** text centred in the blank middle of {@code frame} (e.g. "|      |"). */
	public static String boxed(String text, String frame) {
		int inner = frame.length() - 2;
		// Text that leaves no blank on either side keeps only the frame's two ends around " text
		// ".
		if (text.length() + 2 > inner) return frame.charAt(0) + " " + text + " " + frame.charAt(frame.length() - 1);
		// Example: frame "|      |" (inner 6) with "ab" gives left 2 and "|  ab  |". An odd
		// remainder goes to the right.
		int left = (inner - text.length()) / 2;
		return frame.substring(0, 1 + left) + text + frame.substring(1 + left + text.length());
	}

	/** Called before a modal dialog is shown: flushes the console so the log is complete meanwhile. */
	public static void prepareDialog() {
		out().flush();
	}

	// ------------------------------------------------------------------ status (console until a window takes it)

	/** Shows text in status field {@code field}; {@code alsoLog} also writes it as a log line. */
	public static synchronized void showStatus(int field, String text, boolean alsoLog) {
		// field must be 0-2, and any other index throws.
		statusFields[field] = text;
		// println draws the status again after the line, so the new field shows either way.
		if (alsoLog) println(text);
		else drawStatus();
	}

	public static void showStatus(int field, String label, String text, boolean alsoLog) {
		showStatus(field, label + " " + text, alsoLog);
	}

	/** Ends what {@code label} was showing in the status line (recording stopped and so on). */
	public static synchronized void clearStatus(String label) {
		Arrays.fill(statusFields, null);
		drawStatus();
	}

	/** The file a device now uses; null when it was taken out. */
	public static void showFileName(String device, String name) {
		info(device, name == null ? "(none)" : name);
	}

	/** A problem the user should see; {@code problem} is a message or an exception. */
	public static void showError(String tag, Object problem) {
		println(line(tag, "ERROR : " + (problem instanceof Throwable ? describe((Throwable) problem) : String.valueOf(problem))));
	}

	public static void showNotice(String tag, String msg) {
		info(tag, msg);
	}

	/**
	 * A setting changed (e.g. the printer's log file). Nothing in the program reads settings back
	 * (the .ini keeps only the window position), so the change is only reported.
	 */
	public static void putSetting(String key, String value) {
		info(key, value == null ? "(none)" : value);
	}

	// ------------------------------------------------------------------ start-up and shutdown

	/** Start-up: a clean status line, and uncaught exceptions reported through the log. */
	public static void init() {
		Arrays.fill(statusFields, null);
		// Uncaught exceptions are logged with the thread's name as the tag.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> error(t.getName(), e));
	}

	/** "1.6:20251231" (Java version : build date) as shown in the banner and by -version. */
	public static String formatVersion(String version) {
		int colon = version.indexOf(':');
		if (colon < 0) return "Version " + version;
		String date = version.substring(colon + 1);
		// An eight-digit date YYYYMMDD becomes YYYY-MM-DD. Any other text after the colon is shown
		// as it is.
		if (date.length() == 8) date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
		return "Version " + version.substring(0, colon) + " (" + date + ")";
	}

	/**
	 * Compares the running Java's version with the one before the colon of "1.6:20251231":
	 * 1 (and a message) when the running Java is older, else 0.
	 */
	public static int checkVersion(String version) {
		int colon = version.indexOf(':');
		String[] need = (colon < 0 ? version : version.substring(0, colon)).split("\\.");
		int major = Integer.parseInt(need[0]);
		// "1.x" is the old numbering of Java x
		if (major == 1 && need.length > 1) major = Integer.parseInt(need[1]);
		// Only the feature release counts: "1.8" needs 8 and "17.0.2" needs 17.
		if (Runtime.version().feature() < major) {
			println("Java " + major + " or later is required (running " + System.getProperty("java.version") + ")");
			return 1;
		}
		return 0;
	}

	/** Prints the message and ends the program (window close, Exit). */
	public static void shutdown(String message) {
		print(message);
		System.exit(0);
	}

	// ------------------------------------------------------------------ numbers to text

	/** Upper-case hex of the low {@code bytes} bytes of v, 2 digits per byte. */
	public static String hex(int v, int bytes) {
		return toHexDigits(v, bytes * 2);
	}

	/** Upper-case hex of the low {@code digits} nibbles of v. */
	public static String toHexDigits(int v, int digits) {
		char[] c = new char[digits];
		// The unsigned shift gives a negative v its two's complement digits. Higher digits are
		// dropped, so hex(0x1234, 1) is "34".
		for (int i = digits - 1; i >= 0; i--, v >>>= 4) c[i] = HEX_DIGITS[v & 15];
		return new String(c);
	}

	public static String repeat(char c, int n) {
		// A negative n gives an empty string.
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

	/** text left-aligned in {@code width} characters, filled on the right with {@code fill}. */
	public static String pad(String text, char fill, int width) {
		return text.length() >= width ? text : text + repeat(fill, width - text.length());
	}

	/** The 16 low bits of v in binary. */
	public static String binary(int v) {
		// Bit 16 forces 17 digits so leading zeros survive, and the first digit is then cut off: 5
		// gives 0000000000000101.
		return Integer.toBinaryString(0x10000 | (v & 0xFFFF)).substring(1);
	}

	// ------------------------------------------------------------------ text to numbers

	/**
	 * A number in the syntax of the cfg file and the action commands: decimal, or hex with 0x.
	 * Throws NumberFormatException.
	 */
	private static int parseNumber(String s) {
		s = s.trim();
		boolean negative = s.startsWith("-");
		// The sign comes before the 0x, so "-0x10" is -16.
		if (negative || s.startsWith("+")) s = s.substring(1);
		int radix = 10;
		if (s.startsWith("0x") || s.startsWith("0X")) {
			s = s.substring(2);
			radix = 16;
		}
		// A second sign ("--5", "-0x-5") or an empty rest is refused here, since Long.parseLong
		// would accept one sign.
		if (s.isEmpty() || s.charAt(0) == '-' || s.charAt(0) == '+') throw new NumberFormatException("Bad Number : " + s);
		long v = Long.parseLong(s, radix);
		// Values up to 0xFFFFFFFF are accepted and wrap into int, so "0xFFFFFFFF" gives -1.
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
		// A leading sign followed by a digit makes the whole text the number, so "-5" is -5.
		int i = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
		if (i < s.length() && Character.isDigit(s.charAt(i))) return parseNumber(s);
		// Otherwise the name is skipped up to its first digit: "-smooth3" gives 3, and a sign
		// before the name is not kept.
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
		// "SYS.slot:3=1" gives 3. Hex is accepted too, so "KEY:0x10" gives 16.
		int eq = s.indexOf('=', colon);
		try {
			return parseNumber(s.substring(colon + 1, eq < 0 ? s.length() : eq));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The numbers of an option such as "-boot0x1000,0x2000" (or "-test=1,2") into {@code values},
	 * as many as there are and fit. Throws NumberFormatException.
	 */
	public static void parseInts(String s, int[] values) {
		int eq = s.indexOf('=');
		int i = eq + 1;
		// Without '=', the option name is skipped to its first digit, so "-boot0x1000,0x2000"
		// reads from "0x1000".
		if (eq < 0) while (i < s.length() && !Character.isDigit(s.charAt(i))) i++;
		String[] parts = s.substring(i).split(",");
		// Extra numbers are dropped. With fewer numbers, the remaining values keep what they held.
		for (int k = 0; k < parts.length && k < values.length; k++) values[k] = parseNumber(parts[k]);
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

	/** A copy twice as long. */
	public static String[][] growStringTable(String[][] a) {
		// An empty table grows to length 1 instead of staying at 0.
		return Arrays.copyOf(a, Math.max(1, a.length * 2));
	}

	// ------------------------------------------------------------------ characters

	/** The machine's one-byte code for c in {@code charset}; -1 when c has no one-byte code there. */
	public static int charCode(String charset, char c) {
		try {
			// Without a charset, ISO-8859-1 is used, where U+0000-U+00FF map to their own values.
			byte[] b = String.valueOf(c).getBytes(charset == null ? "ISO-8859-1" : charset);
			// getBytes puts '?' for a char the charset cannot encode, so a '?' counts only when c
			// itself is '?'. A result of more than one byte is no one-byte code.
			if (b.length == 1 && (b[0] != '?' || c == '?')) return b[0] & 0xFF;
		} catch (UnsupportedEncodingException e) {
			warn("Charset", e);
		}
		return -1;
	}

	/** The machine's code of c in {@code charset} (for text typed in), or c itself when it has none. */
	public static int mapChar(String charset, char c) {
		int code = charCode(charset, c);
		return code < 0 ? c : code;
	}

	/**
	 * Characters that show the machine's codes 0-255 when no font of its own is loaded:
	 * ASCII, the JIS X 0201 katakana at A1-DF, '.' for the rest.
	 */
	public static final char[] defaultChars = new char[256];

	static {
		for (int i = 0; i < 256; i++) {
			// 0xA1-0xDF map to U+FF61-U+FF9F, the halfwidth katakana, so 0xB1 becomes U+FF71.
			defaultChars[i] = i >= 0x20 && i < 0x7F ? (char) i : i >= 0xA1 && i <= 0xDF ? (char) (0xFF61 + i - 0xA1) : '.';
		}
	}

	/**
	 * The codes of text (one per char, each 0-255). With {@code fill} >= 0 the result has exactly
	 * {@code length} codes, cut or filled with {@code fill}; with fill < 0 it has the text's length,
	 * or is null when the text is longer than {@code length}. Throws NumberFormatException for a
	 * char without a one-byte code.
	 */
	public static int[] toCodes(String text, int length, int fill) {
		if (fill < 0 && text.length() > length) return null;
		// Example: toCodes("AB", 4, 0x20) gives {65, 66, 32, 32}.
		int[] codes = new int[fill < 0 ? text.length() : length];
		// With fill < 0 the array is as long as the text, so every fill entry is overwritten.
		Arrays.fill(codes, fill);
		for (int i = 0; i < codes.length && i < text.length(); i++) {
			char c = text.charAt(i);
			// The code is the char value itself, with no charset applied.
			if (c > 0xFF) throw new NumberFormatException("Bad Character : " + c);
			codes[i] = c;
		}
		return codes;
	}

	/** The text of codes[from..to), ending early at a 0 code. */
	public static String codesToString(int[] codes, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to && i < codes.length && codes[i] != 0; i++) sb.append((char) (codes[i] & 0xFF));
		return sb.toString();
	}

	public static String codesToString(int[] codes) {
		return codesToString(codes, 0, codes.length);
	}

	/** A cfg text with its escapes \t \n \r \\ turned into the characters. */
	public static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				// A backslash before any other char yields that char, so two backslashes give one.
				// A lone final backslash is kept.
				c = n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Text to type in: full-width ASCII and the ideographic space become ASCII; a BOM goes. */
	public static String normalizeText(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// U+FF01-U+FF5E minus 0xFEE0 is 0x21-0x7E, so U+FF21 becomes 'A'.
			if (c >= '\uFF01' && c <= '\uFF5E') c = (char) (c - 0xFEE0);
			else if (c == '\u3000') c = ' ';
			else if (c == '\uFEFF') continue;
			sb.append(c);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ files and readers

	/** name resolved against dir (or the working directory) unless it is absolute. */
	public static File resolveFile(String dir, String name) {
		File f = new File(name);
		// A null dir resolves against the working directory.
		if (!f.isAbsolute()) f = new File(dir, name);
		// normalize drops "." and ".." segments.
		return f.getAbsoluteFile().toPath().normalize().toFile();
	}

	public static String resolvePath(String dir, String name) {
		return resolveFile(dir, name).getPath();
	}

	/**
	 * The file a device (named {@code device}) should read; when it is no readable file, a
	 * directory to choose one from instead.
	 */
	public static File selectInputFile(String device, File file) {
		File f = file.getAbsoluteFile();
		if (f.isDirectory() || f.isFile()) return f;
		warn(device, "File Not Found : " + f.getPath());
		return toDirectory(f);
	}

	/** The file a device should write; a directory (to choose a file from) when one is given. */
	public static File selectOutputFile(String device, File file) {
		return file.getAbsoluteFile();
	}

	/** The directory of a file (to choose another one from); the working directory if it has none. */
	public static File toDirectory(File file) {
		File dir = file.getAbsoluteFile();
		while (dir != null && !dir.isDirectory()) dir = dir.getParentFile();
		return dir != null ? dir : new File(System.getProperty("user.dir"));
	}

	/** path with its extension (if any) replaced by {@code ext} (e.g. ".ini"). */
	public static String replaceExtension(String path, String ext) {
		int dot = path.lastIndexOf('.');
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		// A dot counts only after the last separator: "a.b/c" becomes "a.b/c.ini" and "x.txt"
		// becomes "x.ini".
		return (dot > slash ? path.substring(0, dot) : path) + ext;
	}

	/**
	 * The next unused numbered file: in {@code base} when it is a directory (0001.png, 0002.png …),
	 * else next to it (base0001.png …).
	 */
	public static File nextFile(File base, String ext) {
		File dir = base.isDirectory() ? base : base.getAbsoluteFile().getParentFile();
		String prefix = base.isDirectory() ? "" : base.getName();
		int n = 1;
		// A directory that cannot be listed gives null, and numbering then starts at 0001.
		String[] names = dir == null ? null : dir.list();
		if (names != null) {
			for (String name : names) {
				if (!name.startsWith(prefix) || !name.endsWith(ext)) continue;
				try {
					// The result is one past the highest number found, not the first gap: with
					// shot0003.png present, it is shot0004.png.
					n = Math.max(n, Integer.parseInt(name.substring(prefix.length(), name.length() - ext.length())) + 1);
				} catch (NumberFormatException e) {
					// not one of ours
				}
			}
		}
		// pad keeps at least 4 digits, and past 9999 the number just grows longer.
		return new File(dir, prefix + pad('0', n, 4) + ext);
	}

	public static BufferedReader openReader(File file) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()));
	}

	/** The charset a byte-order mark at the start of the file names, or null. */
	public static String detectBom(File file) throws IOException {
		byte[] b = new byte[3];
		int n;
		try (InputStream in = new FileInputStream(file)) {
			// readNBytes may read fewer bytes from a short file, so n limits the checks.
			n = in.readNBytes(b, 0, 3);
		}
		if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) return "UTF-8";
		if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) return "UTF-16BE";
		if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) return "UTF-16LE";
		return null;
	}

	/**
	 * The encoding of a text file: "UTF-8" when its bytes are UTF-8 with at least one non-ASCII
	 * character, else "Windows-31J"; null when it is no text (control codes other than tab, CR, LF).
	 */
	public static String detectEncoding(File file) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		boolean ascii = true;
		for (byte b : data) {
			int c = b & 0xFF;
			// 0x1A, the DOS end-of-file mark, is allowed as well.
			if (c < 0x20 && c != '\t' && c != '\r' && c != '\n' && c != 0x1A) return null;
			if (c >= 0x80) ascii = false;
		}
		// Pure ASCII never reaches the decoder and reports Windows-31J.
		if (ascii) return "Windows-31J";
		try {
			// A fresh decoder reports malformed input instead of replacing it, so bad UTF-8 falls
			// back to Windows-31J.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return "Windows-31J";
		}
	}

	/** The name of an encoding for the log. */
	public static String encodingName(String encoding) {
		// Charset.forName throws for an unknown or unsupported name.
		return encoding == null ? "RAW" : Charset.forName(encoding).displayName();
	}

	/** A reader of a text file in the BOM's encoding, else the detected one. */
	public static BufferedReader openEncodedReader(File file, String bomEncoding, String encoding) throws IOException {
		String cs = bomEncoding != null ? bomEncoding : encoding != null ? encoding : Charset.defaultCharset().name();
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), cs));
	}

	/** Skips a byte-order mark at the start of the reader. */
	public static void prepareReader(BufferedReader reader, String encoding) throws IOException {
		reader.mark(1);
		// mark(1) lets one char be read and put back when it is not a BOM.
		if (reader.read() != '\uFEFF') reader.reset();
	}

	// The tracer's .dbg file: an optional header (the "//" comment lines at its top) and footer
	// (the "//" comment lines at its end) that the tracer keeps; the editor shows the body between.

	private static final class BodyReader extends BufferedReader {
		final int headerLines;

		BodyReader(String body, int headerLines) {
			super(new StringReader(body));
			this.headerLines = headerLines;
		}
	}

	private static String[] splitLines(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
		// The lookbehind keeps each line's \n, so joining the pieces gives the text back. An empty
		// file gives no lines rather than one empty line.
		return text.isEmpty() ? new String[0] : text.split("(?<=\n)");
	}

	private static boolean isComment(String line) {
		return line.startsWith("//");
	}

	/** The header of a .dbg file, or null when it has none. */
	public static String readHeader(File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String l : splitLines(file)) {
			if (!isComment(l)) break;
			sb.append(l);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** The footer of a .dbg file, or null when it has none. */
	public static String readFooter(File file) throws IOException {
		String[] lines = splitLines(file);
		int start = lines.length;
		while (start > 0 && isComment(lines[start - 1])) start--;
		boolean bodyBefore = false;
		// Trailing comments count as footer only when a non-comment line comes before them, so a
		// file of comments only is all header.
		for (int i = 0; i < start; i++) bodyBefore |= !isComment(lines[i]);
		if (!bodyBefore || start == lines.length) return null;
		return String.join("", Arrays.asList(lines).subList(start, lines.length));
	}

	/** A reader of the body of a .dbg file: the text after the header, up to the footer only when there is no header (the tracer then keeps no footer to write back). */
	public static BufferedReader openReader(File file, String header, String footer) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
		int from = header != null && text.startsWith(header) ? header.length() : 0;
		int to = header == null && footer != null && text.endsWith(footer) && text.length() - footer.length() >= from ? text.length() - footer.length() : text.length();
		// The number of line breaks in the header is what the editor adds to body line numbers.
		int headerLines = (int) text.substring(0, from).chars().filter(c -> c == '\n').count();
		return new BodyReader(text.substring(from, to), headerLines);
	}

	/** The line number before the body of a reader from {@link #openReader(File, String, String)} (for the editor's numbering). */
	public static int readBody(BufferedReader reader, String footer) {
		return reader instanceof BodyReader ? ((BodyReader) reader).headerLines : 0;
	}

	/** A writer of a .dbg file: it writes the header first and the footer when closed. */
	public static BufferedWriter openWriter(File file, String header, final String footer) throws IOException {
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset())) {
			private boolean closed;

			@Override
			public void close() throws IOException {
				// The flag stops a second close from writing the footer again.
				if (!closed && footer != null) write(footer);
				closed = true;
				super.close();
			}
		};
		if (header != null) w.write(header);
		return w;
	}

	// ------------------------------------------------------------------ FontException messages

	/** Joins the non-empty parts with line breaks. */
	private static String lines(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			// Null and empty parts are skipped, so a null file adds no line.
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
		// Code 0 means no number is shown.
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
