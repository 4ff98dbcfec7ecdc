package hal8999.j68.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.ui.SoundOutput;
import hal8999.core.state.CpuDebugger;
import hal8999.core.state.DataWindow;
import hal8999.j68.MachineConfig;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The machine built from the stand-in config (stubs/j68.cfg), run without a window. */
class MachineTest {
	static final File CFG = new File("stubs/j68.cfg");
	static final String BANNER = "MB-6880 STAND-IN MONITOR";

	@TempDir
	Path dir;

	final Screen screen = new Screen();
	Machine machine;

	/** The view the CRT draws into. */
	static final class Screen implements hal8999.blocks.Machine {
		/**
		 * volatile because the emulator thread writes these and the test thread reads them.
		 */
		volatile int[] pixels;
		volatile int frames;
		final byte[] font;

		Screen() {
			try {
				font = Files.readAllBytes(Path.of("stubs/rom/font.bin"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void fillPixels(int[] buffer, int color) {
			// Only the buffer reference is kept, so shows reads whatever the CRT drew last.
			pixels = buffer;
		}

		public void setBackgroundColor(int color) {
		}

		public void fillSolid(int color) {
		}

		public void exit() {
		}

		public void startFrame() {
		}

		public void markDirty(int x, int y) {
		}

		public void endFrame(int color) {
			frames++;
		}

		/** Whether text stands at column col of text row row: lit exactly where its glyphs have dots. */
		boolean shows(int col, int row, String text) {
			int[] p = pixels;
			if (p == null)
				return false;
			// The bottom right pixel serves as the background colour.
			int blank = p[191 * 256 + 255];
			for (int i = 0; i < text.length(); i++)
				for (int y = 0; y < 8; y++)
					for (int x = 0; x < 8; x++) {
						// Bit 7 of a glyph row is its leftmost dot.
						boolean dot = (font[text.charAt(i) * 8 + y] >> 7 - x & 1) == 1;
						// 256 pixels per line, 8 pixels per text row and column.
						if (dot != (p[(row * 8 + y) * 256 + (col + i) * 8 + x] != blank))
							return false;
					}
			return true;
		}
	}

	Machine build(File cfgFile) {
		MachineConfig cfg = new MachineConfig(cfgFile, "/res/relay");
		machine = new Machine(cfg);
		machine.configure(cfg, SoundOutput.create(cfg, machine.getHost()));
		machine.connectOutputs(screen, null);
		return machine;
	}

	// the stand-in config with another SYSTEM line
	File system(String line) throws Exception {
		// Only the first SYSTEM line's value is replaced.
		String text = Files.readString(CFG.toPath()).replaceFirst("SYSTEM\t\\S+", "SYSTEM\t" + line);
		return Files.writeString(dir.resolve("j68.cfg"), text).toFile();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// 500 polls of 10 ms, 5 s in all.
			assertTrue(i < 500, "timed out");
			Thread.sleep(10);
		}
	}

	@AfterEach
	void exit() {
		if (machine != null)
			machine.exit();
	}

	@Test
	void standInMonitorShowsItsBannerAndThePrompt() throws Exception {
		build(CFG).start();
		await(() -> screen.shows(0, 0, BANNER) && screen.shows(0, 2, ">\u007f"));
	}

	@Test
	void keyPressedOnTheKeyboardIsEchoedOnTheScreen() throws Exception {
		build(CFG).start();
		await(() -> screen.shows(0, 2, ">\u007f"));
		hal8999.blocks.Machine keys = machine.getKeyboard();
		keys.isSet(KeyEvent.VK_A);
		await(() -> screen.shows(0, 2, ">A\u007f"));
		keys.isActive(KeyEvent.VK_A);
		keys.isSet(KeyEvent.VK_SHIFT);
		int frames = screen.frames;
		await(() -> screen.frames > frames + 1); // SHIFT is down by the scan that sees B
		keys.isSet(KeyEvent.VK_B);
		// The shifted B is echoed as 'b'.
		await(() -> screen.shows(0, 2, ">Ab\u007f"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "0,1", "1,0", "2,1", "3,0" })
	void eachModelBoots(String system) throws Exception {
		build(system(system)).start();
		await(() -> screen.shows(0, 0, BANNER));
	}

	@Test
	void malformedSystemLineIsReportedWithItsLineAndTheDefaultModelStays() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		MachineConfig cfg;
		try {
			cfg = new MachineConfig(system("1,x"), "/res/relay");
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("Line(5) : SYSTEM\t1,x"), log.toString());
		assertEquals(0, cfg.level);
	}

	@Test
	void sectionLinesWithoutAFileAreSkippedAndTheLinesAfterThemAreRead() throws Exception {
		File cfg = system("1,0");
		// Two section lines without a file go before the cfg; the SYSTEM line after them still
		// gives level 1.
		Files.writeString(cfg.toPath(), "BUS\nPIA\t// none\n" + Files.readString(cfg.toPath()));
		assertEquals(1, new MachineConfig(cfg, "/res/relay").level);
	}

	@Test
	void silentMachineRunsSixtyFramesASecond() throws Exception {
		build(CFG).start();
		await(() -> screen.frames > 0);
		int first = screen.frames;
		Thread.sleep(2000);
		int frames = screen.frames - first;
		// 2 s at 60 frames is 120; the bounds allow for scheduling.
		assertTrue(frames > 90 && frames < 150, frames + " frames in 2 s");
	}

	@ParameterizedTest
	@CsvSource(delimiter = ';', value = { "1,0; 255", "1,1; 0" })
	void ramOptionOfTheSystemLineSizesTheRam(String system, int at7FC0) throws Exception {
		DataWindow bus = build(system(system)).getCore().getBus();
		// above 8K the address space reads $FF; 32K of RAM starts with $FF and $00 by turns every $40 bytes
		assertEquals(at7FC0, bus.currentPage[0x7FC0]);
		assertEquals(0xFF, bus.currentPage[0x7F80]);
	}

	@Test
	void hexAndMotorolaFilesLoadIntoMemoryUpToABrokenLine() throws Exception {
		build(CFG);
		// The ":ZZ" line ends loading, so the valid line after it is not applied.
		File hex = Files.writeString(dir.resolve("a.hex"), ":03100000010203E7\n:ZZ\n:0210030004FFE8\n").toFile();
		File mot = Files.writeString(dir.resolve("a.s"), "S0030000FC\nS1061010AABBCCA8\nS9030000FC\n").toFile();
		machine.getSaveFile(hex);
		machine.getStateFile(mot);
		DataWindow bus = machine.getCore().getBus();
		int[] memory = bus.currentPage;
		assertEquals(1, memory[0x1000]);
		assertEquals(3, memory[0x1002]);
		assertEquals(0x00, memory[0x1003]); // the RAM as it was, not the 04 after the broken line
		assertEquals(0xAA, memory[0x1010]);
		assertEquals(0xCC, memory[0x1012]);
	}

	@Test
	void breakEntryHoldsTheMachineAndAStepRunsOneInstruction() throws Exception {
		// the first instruction of the frame interrupt (vector at $FFF8), and the two after it
		byte[] rom = Files.readAllBytes(Path.of("stubs/rom/monitor.bin"));
		// The ROM sits at $F000, so vector $FFF8 is at offset $FF8, high byte first.
		int irq = (rom[0xFF8] & 0xFF) << 8 | rom[0xFF9] & 0xFF;
		// MODES gives the opcode's addressing mode and LENGTHS that mode's byte count.
		int next = irq + CpuDebugger.LENGTHS[CpuDebugger.MODES[rom[irq - 0xF000] & 0xFF]];
		int after = next + CpuDebugger.LENGTHS[CpuDebugger.MODES[rom[next - 0xF000] & 0xFF]];
		build(CFG);
		File dbg = Files.writeString(dir.resolve("a.dbg"), "PC\t" + Integer.toHexString(irq) + "\n").toFile();
		assertEquals(dbg, machine.loadDebugFile(dbg));
		assertTrue(machine.toggleDebug(0));
		machine.start();
		hal8999.blocks.Machine cpu = machine.getCore().getMachine(0);
		await(() -> machine.getCore().isHeld());
		// Held with PC already past the break address: the instruction there has run.
		assertEquals(next, cpu.getRegister(0));
		machine.resume();
		Thread.sleep(100);
		// Resume alone does not run a held machine.
		assertEquals(next, cpu.getRegister(0));
		assertTrue(machine.debugStep(0));
		machine.resume();
		await(() -> cpu.getRegister(0) == after && machine.getCore().isHeld());
	}

	// the stand-in's test program: prints "HELLO J68" LF CR, then plays 754560 / (16 * $76) Hz on the BUS board
	static final File TONE = new File("stubs/sound/tone.asm");

	@Test
	void boardInTheBusSlotTurnsRegisterWritesIntoAToneInTheMixedOutput() throws Exception {
		File wav = dir.resolve("out.wav").toFile();
		// The property is read while the outputs are built, so it is cleared right after.
		System.setProperty("wavout.file", wav.getPath());
		try {
			build(new File("stubs/sound.cfg"));
		} finally {
			System.clearProperty("wavout.file");
		}
		machine.setSlot(1, 1);
		machine.resolveDirectory(TONE);
		machine.start();
		int rate = 48000;
		// After the 44-byte header, waits for more than 1 s of 2-byte samples.
		await(() -> wav.length() > 44 + 2 * rate);
		// 16-bit mono little-endian: rising crossings of the middle level over the last half second
		java.nio.ByteBuffer data = java.nio.ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		short[] samples = new short[rate / 2];
		// The last half of the first second: bytes 44 + 48000 up to 44 + 96000.
		data.position(44 + 2 * rate - samples.length * 2);
		data.asShortBuffer().get(samples);
		int min = Short.MAX_VALUE, max = Short.MIN_VALUE, edges = 0;
		for (short v : samples) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		// One rising crossing per cycle of the tone.
		for (int n = 1, mid = (min + max) / 2; n < samples.length; n++)
			if (samples[n - 1] <= mid && samples[n] > mid)
				edges++;
		assertTrue(max - min > 1000, "silent");
		// 754560 / 16 / 0x76 = 399 Hz; half a second holds about 200 crossings, doubled to
		// compare.
		assertEquals(754560 / 16 / 0x76, edges * 2, 4);
	}

	@Test
	void bytesWrittenToPiaPortBLandInThePrinterFile() throws Exception {
		File out = Files.createFile(dir.resolve("printer.txt")).toFile();
		build(CFG);
		machine.setPrinterFile(out);
		machine.resolveDirectory(TONE);
		machine.start();
		// 11 bytes: the 9 characters, LF and CR.
		await(() -> out.length() == 11);
		assertEquals("HELLO J68\n\r", Files.readString(out.toPath()));
	}

	@Test
	void traceListsTheInstructionsRunUpToTheBreakOfTheDbgFileAndTheStep() throws Exception {
		// PUTC at $F083: LDX CURSOR, STAA 0,X, ...; the banner is printed through it
		build(CFG);
		File dbg = Files.writeString(dir.resolve("a.dbg"), "// the monitor\n#PC\tF083\t// PUTC\n;;#MW\t0100-03FF\n").toFile();
		assertEquals(dbg, machine.loadDebugFile(dbg));
		assertTrue(machine.toggleDebug(0));
		assertTrue(machine.toggleTrace(1));
		hal8999.blocks.Machine cpu = machine.getCore().getMachine(0);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			machine.start();
			await(() -> machine.getCore().isHeld());
			// Held after the LDX at $F083, with PC at $F085.
			assertEquals(0xF085, cpu.getRegister(0));
			assertTrue(machine.debugStep(0));
			machine.resume();
			// The step runs the STAA and holds again at $F087.
			await(() -> cpu.getRegister(0) == 0xF087 && machine.getCore().isHeld());
		} finally {
			System.setOut(out);
		}
		String trace = log.toString();
		assertTrue(trace.contains("F000 : 0F          : SEI"));
		assertTrue(trace.contains("F083 : DE 00       : LDX $00            ; SP=1FFB IX=F178 A=4D B=00 CCR=D8 <PC>\n"));
		assertTrue(trace.contains("F085 : A7 00       : STAA 0,X           ; SP=1FFB IX=0100 A=4D B=00 CCR=D0\n"));
	}

	@Test
	void pauseWhileTheMachineIsIdleHoldsItAndPauseAgainReleasesIt() throws Exception {
		build(CFG).start();
		await(() -> screen.frames > 0);
		machine.waitIdle(); // a menu is open
		assertTrue(machine.pollIdle());
		machine.resume();
		int frames = screen.frames;
		// No frame drawn in 200 ms means the machine is held.
		Thread.sleep(200);
		assertEquals(frames, screen.frames);
		assertFalse(machine.pollIdle());
		machine.resume();
		await(() -> screen.frames > frames);
	}

	@Test
	void waitForIdleReturnsOnceAnExceptionInAFrameHasEndedTheRun() throws Exception {
		AtomicBoolean thrown = new AtomicBoolean();
		build(CFG).connectOutputs(new hal8999.blocks.Machine() {
			public void setBackgroundColor(int color) {
			}

			public void fillPixels(int[] buffer, int color) {
				thrown.set(true);
				throw new IllegalStateException("the view fails");
			}
		}, null);
		Machine ended = machine;
		// Cleared so the AfterEach exit is not run on the ended machine.
		machine = null; // exit() waits for idle too
		ended.start();
		await(thrown::get);
		// Fails the test if waitIdle still blocks after 5 s.
		assertTimeoutPreemptively(Duration.ofSeconds(5), ended::waitIdle);
	}
}
