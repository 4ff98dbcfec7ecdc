package hal8999.j68;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.j68.machine.Tape;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clicks on the virtual keyboard and the touch panel of the main window and a file dropped on it, the machine not running (needs a display). */
class KeyboardWindowTest {
	@TempDir
	Path dir;

	MainWindow window;
	Tape tape;

	@BeforeEach
	void open() throws Exception {
		window = new MainWindow(new MachineConfig(new File("stubs/j68.cfg"), "/res/relay"), true);
		window.startEmulation();
		// Cast to Tape so the matrix rows can be read directly.
		tape = (Tape) window.core.keyboard;
		Thread.sleep(200); // an action within 125 ms of the last one is dropped
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(window::dispose);
	}

	/**
	 * Only the press is sent, and it is dispatched on the event thread.
	 */
	static void press(Component target, int x, int y) throws Exception {
		SwingUtilities.invokeAndWait(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED,
				0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	void clickOnTheVirtualKeyboardPressesItsKeyAndItsShiftKeyLocks() throws Exception {
		SwingUtilities.invokeAndWait(window.vkeyItem::doClick);
		// The keyboard dialog is taken as the first window the main window owns.
		Window dialog = window.getOwnedWindows()[0];
		Component keyboard = ((Container) ((javax.swing.RootPaneContainer) dialog).getContentPane()).getComponent(0);
		press(keyboard, 48, 80); // A: row 2, bit 1
		// Rows read active low: a pressed key clears its bit, so bit 1 gives 0xFD.
		assertEquals(0xFD, tape.read(2));
		press(keyboard, 112, 208); // SHIFT, lock 0
		assertEquals(0xF7, tape.read(6));
		assertTrue(window.lockItems[0].isSelected());
	}

	@Test
	void droppedTextFileIsTypedNotPlayedAsATape() throws Exception {
		File text = Files.writeString(dir.resolve("a.txt"), "B").toFile();
		// Subclassed so the drop runs without a real drag: every flavor is accepted, and accepting
		// and completing do nothing.
		DropTargetDropEvent drop = new DropTargetDropEvent(new DropTarget(new Canvas(), null).getDropTargetContext(),
				new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return true;
			}

			public void acceptDrop(int action) {
			}

			public Transferable getTransferable() {
				return new FileList(text);
			}

			public void dropComplete(boolean success) {
			}
		};
		window.drop(drop);
		// One clock pulse is needed before the typed key reaches the matrix.
		tape.clockPulse();
		assertEquals(0xFB, tape.read(2)); // B: row 2, bit 2
	}

	/**
	 * Hands the dropped file over as a one-file list, the form javaFileListFlavor answers with.
	 */
	record FileList(File file) implements Transferable {
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.javaFileListFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return true;
		}

		public Object getTransferData(DataFlavor flavor) {
			return List.of(file);
		}
	}

	@Test
	void clickOnTheTouchPanelTypesItsKeys() throws Exception {
		// A panel of one tab-separated line; the press at (10, 10) falls in its area, and its text
		// AB is typed.
		File panel = Files.writeString(dir.resolve("a.pnl"), "0\t0\t128\t96\tAB\n").toFile();
		window.core.loadKeymap(1, panel); // +Typer.PNL
		press(window.display, 10, 10);
		StringBuilder rows = new StringBuilder();
		// last starts at 0xFF, the idle row, so only changes are recorded, at most 60 pulses.
		for (int i = 0, last = 0xFF; i < 60; i++) {
			tape.clockPulse();
			if (tape.read(2) != last)
				rows.append(Integer.toHexString(last = tape.read(2))).append(' ');
		}
		assertEquals("fd ff fb ff ", rows.toString()); // A, then B
	}
}
