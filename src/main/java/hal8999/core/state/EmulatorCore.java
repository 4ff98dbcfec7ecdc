package hal8999.core.state;

import hal8999.blocks.EmulatorThread;
import hal8999.blocks.Machine;
import hal8999.font.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the CPU for the machine thread: plain or, while the debugger is on, one
 * debug-aware step at a time with break checks; holds the run after a break or a
 * single step; tells the monitor and tracer windows; loads ROM images.
 */
public final class EmulatorCore {
	// the log names of the CPUs, by Machine.getId()
	public static final String[] machineNames = new String[2];

	public static final char[] digits = "0123456789ABCDEF".toCharArray();

	private final Mc6800Cpu cpu;
	private final Machine memory;
	private final String id;
	// added by the windows while the machine thread tells them
	private final CopyOnWriteArrayList<Machine> listeners = new CopyOnWriteArrayList<Machine>();

	// the debug bus is switched in; the run stopped itself; the run is held until Run is pressed
	private boolean exact, done, hold, trace;
	// steps left of a single step, breaks to pass, the only break command that stops (-1: any)
	private int steps, skips, command = -1;
	private String name;
	// the monitor's view of the memory: to be read again once the machine has run or memory was loaded
	private DataWindow bus;

	public EmulatorCore(Mc6800Cpu cpu, Machine memory, String id, String cpuName) {
		this.cpu = cpu;
		this.memory = memory;
		this.id = id;
		machineNames[cpu.getId()] = cpuName;
	}

	/** Reads size bytes of the file from offset into dst at adr; a missing or short file leaves 0xFF. */
	public static void loadRom(String tag, int[] dst, int adr, int size, String path, long offset) {
		// Filled first, so a failed open leaves 0xFF. Past the end read returns -1, which & 0xFF
		// also turns into 0xFF. An offset beyond the file throws and leaves the whole range 0xFF.
		Arrays.fill(dst, adr, adr + size, 0xFF);
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			in.skipNBytes(offset);
			for (int i = 0; i < size; i++)
				dst[adr + i] = in.read() & 0xFF;
			Log.info(tag, path);
		} catch (IOException e) {
			Log.error(tag, e);
		}
	}

	/** A buffer for the addresses from adr on, at most length of them and none past hi; null when adr is outside lo..hi. */
	public static int[] selectRange(int lo, int hi, int adr, int length) {
		if (adr < lo || adr > hi || length <= 0)
			return null;
		// Example: lo 0, hi 0xFFFF, adr 0xFFF0, length 0x100 gives 16 entries.
		return new int[Math.min(length, hi - adr + 1)];
	}

	public static void reportDump(String name, String block) {
		Log.info(name, block);
	}

	/** Hex dump of size bytes of page from index (address base + index) with a character column. */
	public static String formatTable(int[] page, int index, int base, int size, char[] digits) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i += 16) {
			sb.append(Log.hex(base + index + i, 2)).append(" :");
			int n = Math.min(16, size - i);
			for (int k = 0; k < n; k++) {
				int v = page[index + i + k];
				// Values are taken as 0..255; higher bits do not show.
				sb.append(' ').append(digits[v >>> 4 & 15]).append(digits[v & 15]);
			}
			sb.append(" : ");
			for (int k = 0; k < n; k++) {
				int v = page[index + i + k] & 0xFF;
				sb.append(v >= 0x20 && v < 0x7F ? (char)v : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Copy (HEX): Intel HEX records of 16 bytes and the end record. */
	public static String formatIntelHex(int[] page, int index, int base, int size) {
		return records(page, index, base, size, false);
	}

	/** Copy (MOT): Motorola S1 records of 16 bytes and the S9 end record. */
	public static String formatMotorolaHex(int[] page, int index, int base, int size) {
		return records(page, index, base, size, true);
	}

	private static String records(int[] page, int index, int base, int size, boolean mot) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i += 16) {
			// + binds tighter than &, so the whole address wraps to 16 bits.
			int n = Math.min(16, size - i), adr = base + index + i & 0xFFFF;
			// The Motorola count n + 3 covers the two address bytes and the checksum; the Intel
			// record type 00 adds nothing. Example, Intel, one byte 0x12 at 0x0100: sum 0x01 +
			// 0x01 + 0x00 + 0x12 = 0x14, checksum 0xEC.
			int sum = (mot ? n + 3 : n) + (adr >>> 8) + adr;
			sb.append(mot ? "S1" + Log.hex(n + 3, 1) : ":" + Log.hex(n, 1)).append(Log.hex(adr, 2)).append(mot ? "" : "00");
			for (int k = 0; k < n; k++) {
				sum += page[index + i + k];
				sb.append(Log.hex(page[index + i + k], 1));
			}
			// Intel takes the two's complement of the sum, Motorola the one's complement; the low
			// byte is the checksum.
			sb.append(Log.hex(mot ? ~sum : -sum, 1)).append('\n');
		}
		// Fixed end records: S9 with address 0, and Intel type 01.
		return sb.append(mot ? "S9030000FC\n" : ":00000001FF\n").toString();
	}

	// hex dump listings (DumpConverter) with the line's sum: style 0 DMP:ASCII, 8 bytes a line, the sum with the
	// address bytes; 1 DMP:I/O, 8 bytes, without them; 2 DMP:TECH08 and 3 DMP:TECH16, 8 and 16 bytes, with them.
	// The last line is filled up from the page.
	public static String formatDumpListing(int[] page, int index, int base, int size, int style) {
		int width = style == 3 ? 16 : 8;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i += width) {
			// Style 1 leaves the address bytes out of the sum.
			int adr = base + index + i & 0xFFFF, sum = style == 1 ? 0 : (adr >>> 8) + adr;
			sb.append(Log.hex(adr, 2)).append(" :");
			// Runs to full width past size, stopping only at the end of page; those bytes count in
			// the sum too.
			for (int k = 0; k < width && index + i + k < page.length; k++) {
				sum += page[index + i + k];
				sb.append(' ').append(Log.hex(page[index + i + k], 1));
			}
			sb.append(" : ").append(Log.hex(sum, 1)).append('\n');
		}
		return sb.toString();
	}

	// Copy (BAS:DATA): BASIC DATA lines of count bytes in decimal, numbered from 1000 by 10
	public static String formatBasicData(int[] page, int index, int base, int size, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i++)
			sb.append(i % count == 0 ? (i == 0 ? "" : "\n") + (1000 + i / count * 10) + " DATA " : ",").append(page[index + i]);
		return sb.append('\n').toString();
	}

	// Copy (ASM:DB): DB lines of count bytes in hex
	public static String formatAsmData(int[] page, int index, int base, int size, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i++)
			sb.append(i % count == 0 ? (i == 0 ? "" : "\n") + "\tDB\t" : ",").append('$').append(Log.hex(page[index + i], 1));
		return sb.append('\n').toString();
	}

	public final Machine getMachine(int index) {
		// Only this core's CPU answers; any other index gives null, which makes setDebugger and
		// setBreakNames do nothing.
		return index == cpu.getId() ? cpu : null;
	}

	public final Machine getTarget(int index) {
		return getMachine(index);
	}

	public final void addListener(Machine listener) {
		listeners.add(listener);
	}

	public final DataWindow getBus() {
		// Each call makes a new window, and only the latest one is marked dirty by endRun and
		// refresh.
		return bus = new DataWindow(memory);
	}

	/** Runs through the debugger (one step at a time with break checks) while it is switched in. */
	public final boolean isCycleExact() {
		return exact;
	}

	/** One debug step; a break (that is not passed) or the end of a single step ends the run. */
	public final int nextCycles() {
		int cycles = cpu.stepTraced();
		// && binds tighter than ||. A break stops the run only if it matches the command and skips
		// has run out, and skips counts down only on matching breaks. Otherwise a single step ends
		// when steps reaches 0.
		if (cpu.checkBreak(true) && (command < 0 || cpu.getCommand() == command) && --skips < 0
				|| steps > 0 && --steps == 0)
			done = true;
		return cycles;
	}

	public final boolean isFrameDone() {
		return done;
	}

	/** After the machine's reset: forgets a pending step; answers whether the run stays held. */
	public final boolean reset() {
		done = false;
		steps = skips = 0;
		return hold;
	}

	/** Run (or Pause) pressed while the machine is idle: releases the hold, or sets it if none; answers whether it stays held. */
	public final boolean toggleHold() {
		hold = !hold;
		return hold;
	}

	/** Pause pressed while the machine runs: it is to stop and stay held. */
	public final boolean holdRun() {
		hold = true;
		return hold;
	}

	/** Debug step button: 0 a single step, n > 0 run to the n-th break; answers whether the machine counts as paused. */
	public final boolean debugStep(int mode) {
		hold = false;
		// Mode 0 gives one step, and skips -1 lets any matching break end it too. Mode n gives
		// skips n - 1, so the n-th matching break stops the run; mode 3 passes two breaks.
		steps = mode == 0 ? 1 : 0;
		skips = mode - 1;
		return mode == 0;
	}

	/** Whether a resume must leave the machine stopped. */
	public final boolean isHeld() {
		return hold;
	}

	/** Debugger of CPU #bit on or off (the bus is switched by flush); answers whether it is on. */
	public final boolean setDebugger(int bit, boolean state) {
		Machine target = getMachine(bit);
		if (target == null)
			return false;
		target.setLocked(state);
		return state;
	}

	public final boolean needsBusSwitch() {
		// True when the debugger's on state differs from the bus in use; switchBus then brings
		// them back in line.
		return cpu.isLocked() != exact;
	}

	/** Switches the debug bus in or out, as the debugger is on or off; to be called while the machine is idle. */
	public final void switchBus() {
		exact = cpu.isLocked();
		cpu.switchBus(exact ? 0 : -2);
		done = false;
	}

	/** Debug command: only break entries of this command stop the run (-1: all). */
	public final void setBreakCommand(int command) {
		this.command = command;
	}

	/** Names of the break entries of CPU #index in the trace (null: their kinds). */
	public final void setBreakNames(int index, String[] names) {
		Machine target = getMachine(index);
		if (target != null)
			target.setNames(names);
	}

	/** Trace of every debug step on or off. */
	public final void setTrace(boolean on) {
		trace = on;
		cpu.setTrace(on);
	}

	/** The machine is released: the windows show it running. */
	public final void startRun() {
		for (Machine listener : listeners)
			listener.pause();
	}

	/** The machine has gone idle: prints the trace, holds it if it stopped itself, and tells the windows. */
	public final void endRun() {
		if (bus != null)
			bus.dirty = true;
		if (trace && exact)
			EmulatorThread.sendOutput(cpu);
		// A run that stopped by itself stays held until Run is pressed.
		hold |= done;
		done = false;
		for (Machine listener : listeners) {
			// With a break entry as the position, the windows get a zero timeout; otherwise they
			// are resumed.
			if (cpu.getPosition() >= 0)
				listener.setTimeout(0);
			else
				listener.resume();
		}
	}

	/** Memory was loaded: the windows show it again. */
	public final void refresh() {
		if (bus != null)
			bus.dirty = true;
		for (Machine listener : listeners)
			listener.start();
	}

	/**
	 * Loads the break entries of a debug file, one a line: kind (IRQ SWI NMI M1 MR MW PC),
	 * then for the memory kinds an address or first-last in hex, then an optional command;
	 * a line may start with # (the editor marks it as a break), a ;; line is switched off,
	 * and // starts a comment. null clears them. Answers the file, or null when it can't be read.
	 */
	public final File loadDebugFile(File file) {
		// Cleared before reading, so entries of an earlier file never mix with these.
		cpu.refresh();
		name = null;
		if (file == null)
			return null;
		try (BufferedReader reader = Log.openReader(file)) {
			String line;
			while ((line = reader.readLine()) != null) {
				// '-' and '#' split tokens too: "#MR 1000-10FF 5" gives MR, 1000, 10FF and 5.
				line = line.replaceFirst("//.*", "");
				StringTokenizer token = new StringTokenizer(line, " \t-#");
				// The ';;' test is made on the line without its comment, and only at its first
				// column.
				if (!token.hasMoreTokens() || line.startsWith(";;"))
					continue;
				String kind = token.nextToken();
				int index = cpu.findIndex(kind, token.hasMoreTokens() ? 0 : -1);
				if (index < 0) {
					Log.warn(id, line);
					continue;
				}
				int first = index < 3 ? 0 : Integer.parseInt(token.nextToken(), 16);
				// The second address is read only when a '-' appears after the first column.
				int last = index >= 3 && line.indexOf('-') > 0 ? Integer.parseInt(token.nextToken(), 16) : first;
				// The command is decimal, and 0 when absent.
				cpu.addBreak(index, first, last, token.hasMoreTokens() ? Integer.parseInt(token.nextToken()) : 0);
			}
		} catch (IOException | RuntimeException e) {
			Log.error(id, e);
			cpu.refresh();
			return null;
		}
		name = file.getName();
		return file;
	}

	/** The name of the loaded debug file, null when none is. */
	public final String getDebugFileName() {
		return name;
	}
}
