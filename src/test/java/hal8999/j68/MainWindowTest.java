package hal8999.j68;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.ui.EditorPopupMenu;
import emu.ui.SourceEditor;
import emu.ui.TracerDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window started as j68 starts it, on the stand-in config (needs a display). */
class MainWindowTest {
	@TempDir
	Path dir;

	// shows the window, presses POWER ON and waits until the top text row lights exactly the dots of the banner's glyphs;
	// answers that count
	static int powerOnAndAwaitBanner(MainWindow window) throws Exception {
		window.setVisible(true);
		window.startEmulation();
		click(window.resetItem);
		// Counting set bits of the banner's glyph rows gives the exact number of pixels the
		// finished banner lights.
		byte[] font = Files.readAllBytes(Path.of("stubs/rom/font.bin"));
		int dots = 0;
		for (char c : "MB-6880 STAND-IN MONITOR".toCharArray())
			for (int y = 0; y < 8; y++)
				dots += Integer.bitCount(font[c * 8 + y] & 0xFF);
		// Polls every 50 ms for up to 10 s.
		for (int i = 0; litInTopRow(window) != dots; i++) {
			assertTrue(i < 200, "no banner on the screen panel");
			Thread.sleep(50);
		}
		return dots;
	}

	@Test
	void powerOnShowsTheStandInMonitorsBannerOnTheScreenPanel() throws Exception {
		MainWindow window = new MainWindow(new MachineConfig(new File("stubs/j68.cfg"), "/res/relay"), true);
		try {
			powerOnAndAwaitBanner(window);
			window.core.exit();
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	// the main window on the stand-in config with the cfg line option<TAB>path of a file holding text
	MainWindow windowWith(String option, String name, String text) throws Exception {
		Path file = Files.writeString(dir.resolve(name), text);
		// The option line goes after the base cfg and names a file in the temporary folder.
		Path cfg = Files.writeString(dir.resolve("j68.cfg"), Files.readString(Path.of("stubs/j68.cfg")) + option + "\t" + file + "\n");
		return new MainWindow(new MachineConfig(cfg.toFile(), "/res/relay"), true);
	}

	@Test
	void inpFileOfTheCfgIsTypedAtThePromptAfterPowerOn() throws Exception {
		MainWindow window = windowWith("-INP", "a.txt", "AB\nC\n");
		try {
			window.setVisible(true); // OPTION -power: the machine starts as the window opens
			window.startEmulation();
			// Spaces pad each row to its end, hence the " +" between the two prompts.
			for (int i = 0; !new String(memory(window), 0x0140, 64).matches(">AB +>C .*"); i++) { // text rows 2 and 3
				assertTrue(i < 200, "not typed");
				Thread.sleep(50);
			}
			window.core.exit();
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	// pixels of text row 0 that differ from the blank bottom right corner, as the screen panel paints them
	static int litInTopRow(MainWindow window) throws Exception {
		BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
		// Painted on the event thread into an image of the screen's size, 256 by 192.
		SwingUtilities.invokeAndWait(() -> window.display.paint(image.getGraphics()));
		// The bottom right pixel stays blank under the banner, so it serves as the background
		// colour.
		int blank = image.getRGB(255, 191), lit = 0;
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 256; x++)
				if (image.getRGB(x, y) != blank)
					lit++;
		return lit;
	}

	@Test
	void patchFileItemOfTheCfgAppliesItsFileAgainAfterResetClearsTheMemory() throws Exception {
		MainWindow window = windowWith("-MOD", "a.hex", ":04100000DEADBEEFB4\n:00000001FF\n");
		try {
			powerOnAndAwaitBanner(window);
			// Switching the item on applies the hex line, which puts DE at $1000.
			click(window.modItem);
			assertEquals(0xDE, memory(window)[0x1000]);
			// With clear-on-reset selected, the next reset zeroes the RAM, patch included.
			click(window.resetClearItem);
			click(window.resetItem);
			assertEquals(0x00, memory(window)[0x1000]);
			// The patch is applied only when the item is switched on, so it is switched off and on
			// again.
			click(window.modItem); // off
			click(window.modItem); // on again
			assertEquals(0xDE, memory(window)[0x1000]);
			window.core.exit();
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	static void click(AbstractButton item) throws Exception {
		Thread.sleep(200); // an action within 125 ms of the last one is dropped
		SwingUtilities.invokeAndWait(item::doClick);
	}

	static int[] memory(MainWindow window) {
		// The bus's current page serves as the memory view.
		return window.core.getCore().getBus().currentPage;
	}

	// shows the window and opens Util > Tracer on the cfg's -DBG file
	static TracerDialog openTracer(MainWindow window) throws Exception {
		window.setVisible(true);
		window.startEmulation();
		Thread.sleep(200);
		// "Util:7" is the action command of Util > Tracer.
		SwingUtilities.invokeAndWait(() -> window.actionPerformed(new ActionEvent(window, 0, "Util:7")));
		// An empty task queued after the tracer's events returns only once they have run.
		SwingUtilities.invokeAndWait(() -> {}); // the tracer has read the file
		TracerDialog tracer = null;
		for (Window w : window.getOwnedWindows())
			if (w instanceof TracerDialog)
				tracer = (TracerDialog) w;
		// null if no tracer window was opened.
		return tracer;
	}

	// the tracer's part at that place of its window: the editor (CENTER) or the panel of the Update button (NORTH)
	static Object part(TracerDialog tracer, String place) {
		return ((BorderLayout) tracer.getContentPane().getLayout()).getLayoutComponent(place);
	}

	static SourceEditor editor(TracerDialog tracer) {
		return (SourceEditor) ((JScrollPane) part(tracer, BorderLayout.CENTER)).getViewport().getView();
	}

	@Test
	void tracerSavesTheDbgFileWithItsCommentsAndLoadsItAgain() throws Exception {
		// Comment lines, a trailing comment and the ";;" line must all come back unchanged.
		String text = "// the monitor\n#PC\tF083\t// PUTC\n;;#MW\t0100-03FF\n// end\n";
		MainWindow window = windowWith("-DBG", "a.dbg", text);
		try {
			TracerDialog tracer = openTracer(window);
			SwingUtilities.invokeAndWait(tracer::save); // Ctrl+S
			assertEquals(text, Files.readString(dir.resolve("a.dbg")));
			assertEquals("a.dbg", window.core.getDebugFileName());
			window.core.exit();
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	@Test
	void tracerEditorOpensItsPopupOnThePressAndRedoesTheTypingThatUndoTookBack() throws Exception {
		MainWindow window = windowWith("-DBG", "a.dbg", "#PC\tF083\n");
		try {
			SourceEditor editor = editor(openTracer(window));
			EditorPopupMenu popup = (EditorPopupMenu) Arrays.stream(editor.getMouseListeners()).filter(l -> l instanceof EditorPopupMenu)
					.findAny().get();
			SwingUtilities.invokeAndWait(() -> editor.dispatchEvent(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0,
					InputEvent.BUTTON3_DOWN_MASK, 20, 5, 1, true))); // the right button's press: the popup trigger on X11
			assertTrue(popup.isVisible());
			SwingUtilities.invokeAndWait(() -> {
				popup.setVisible(false);
				editor.setCaretPosition(0);
				editor.replaceSelection("X"); // typed
			});
			SwingUtilities.invokeAndWait(() -> editor.actionPerformed(new ActionEvent(editor, 0, "undo"))); // Ctrl+Z
			SwingUtilities.invokeAndWait(() -> {}); // the line is coloured again
			assertEquals("#PC\tF083\n", editor.getText());
			SwingUtilities.invokeAndWait(() -> editor.actionPerformed(new ActionEvent(editor, 0, "redo"))); // Ctrl+Y
			assertEquals("X#PC\tF083\n", editor.getText());
			window.core.exit();
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	@Test
	void tracerKeepsItsEditsUnsavedWhenTheFileCannotBeWritten() throws Exception {
		MainWindow window = windowWith("-DBG", "a.dbg", "#PC\tF083\n");
		try {
			TracerDialog tracer = openTracer(window);
			SwingUtilities.invokeAndWait(() -> editor(tracer).replaceSelection("X"));
			Files.delete(dir.resolve("a.dbg"));
			// A directory under the file's name makes the write fail whatever the permissions.
			Files.createDirectory(dir.resolve("a.dbg")); // no file can be written there, not even by root
			SwingUtilities.invokeAndWait(tracer::save); // Ctrl+S
			// The Update button sits EAST in the NORTH panel; still enabled means the edits count
			// as unsaved.
			JButton update = (JButton) ((BorderLayout) ((Container) part(tracer, BorderLayout.NORTH)).getLayout())
					.getLayoutComponent(BorderLayout.EAST);
			assertTrue(update.isEnabled());
			window.core.exit();
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}
}
