package hal8999.j68.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.ui.SoundOutput;
import hal8999.j68.MachineConfig;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The keyboard jobs of the machine built from the stand-in config, without a window. */
class KeyboardTest {
	@TempDir
	Path dir;

	final MachineTest.Screen screen = new MachineTest.Screen();
	Machine machine;

	Tape build(String cfgLines) throws Exception {
		// The newline before the extra lines keeps them from joining the cfg's last line.
		File cfg = Files.writeString(dir.resolve("j68.cfg"), Files.readString(MachineTest.CFG.toPath()) + "\n" + cfgLines).toFile();
		MachineConfig config = new MachineConfig(cfg, "/res/relay");
		machine = new Machine(config);
		machine.configure(config, SoundOutput.create(config, machine.getHost()));
		machine.connectOutputs(screen, null);
		return (Tape) machine.getKeyboard();
	}

	/**
	 * machine is null when build threw before creating it.
	 */
	@AfterEach
	void exit() {
		if (machine != null)
			machine.exit();
	}

	@Test
	void keyMapFileOfTheCfgPutsAHostKeyOnAnotherMatrixKeyAndDropsTheKeysItLeavesOut() throws Exception {
		// 81 is KeyEvent.VK_Q.
		Path key = Files.writeString(dir.resolve("q.key"), "// Q types Z\n81\t4\t5\t0\n");
		Tape tape = build("-KEY\t" + key + "\n");
		// Pressing Q is accepted because the key file maps it.
		assertTrue(tape.isSet(KeyEvent.VK_Q));
		assertEquals(0xFB, tape.read(5)); // Z: row 5, bit 2
		assertEquals(0xFF, tape.read(4)); // not Q
		// A is not in the key file, so it is refused and row 2 stays 0xFF.
		assertFalse(tape.isSet(KeyEvent.VK_A));
		assertEquals(0xFF, tape.read(2));
	}

	@Test
	void pastedTextIsTypedOnTheStandInMonitorInOrder() throws Exception {
		build("");
		machine.start();
		MachineTest.await(() -> screen.shows(0, 2, ">\u007f"));
		machine.feedText("AB\nC"); // Typer.#CLP, which holds the machine until the window resumes it
		machine.resume();
		MachineTest.await(() -> screen.shows(0, 2, ">AB") && screen.shows(0, 3, ">C\u007f"));
	}

	@Test
	void autoBlasterLetsAHeldKeyGoAndPressesItAgain() throws Exception {
		Tape tape = build("");
		// Holds A down.
		tape.isSet(KeyEvent.VK_A);
		// With 30 pulses down and 30 up, 120 pulses make 4 changes.
		assertTrue(machine.enableBlaster(10)); // Blaster=10: 30 pulses down, 30 up
		int changes = 0;
		for (int i = 0, last = tape.read(2); i < 120; i++) {
			tape.clockPulse();
			if (tape.read(2) != last) {
				last = tape.read(2);
				changes++;
			}
		}
		assertEquals(4, changes);
	}
}
