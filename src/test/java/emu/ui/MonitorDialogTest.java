package emu.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hal8999.font.Log;
import hal8999.hexedit.BinEditor;
import hal8999.j68.MachineConfig;
import hal8999.j68.MainWindow;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The monitor opened on the stand-in machine's main window (not started), showing the Current Map (needs a display). */
class MonitorDialogTest {
	@TempDir
	Path dir;

	MainWindow window;
	MonitorDialog monitor;

	@BeforeEach
	void open() throws Exception {
		window = new MainWindow(new MachineConfig(new File("stubs/j68.cfg"), "/res/relay"), true);
		// The monitor is built on the event thread, and invokeAndWait makes sure the field is set
		// before any test runs.
		SwingUtilities.invokeAndWait(() -> monitor = new MonitorDialog(window, window.core.getCore(), null, new char[256], ""));
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			monitor.dispose();
			window.dispose();
		});
	}

	// a drop of the file on the window, as the desktop delivers it
	static void drop(DropTargetListener window, File file) throws Exception {
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return List.of(file);
			}
		};
		// The DropTarget on a throwaway Canvas only supplies a context. acceptDrop and
		// dropComplete do nothing because no real drag session exists.
		DropTargetDropEvent e = new DropTargetDropEvent(new DropTarget(new Canvas(), null).getDropTargetContext(),
				new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return files.isDataFlavorSupported(flavor);
			}

			public Transferable getTransferable() {
				return files;
			}

			public void acceptDrop(int action) {
			}

			public void dropComplete(boolean success) {
			}
		};
		// The drop is delivered on the event thread, like a real one.
		SwingUtilities.invokeAndWait(() -> window.drop(e));
	}

	/**
	 * A .bin file is loaded raw from $0000, so the text 1A2B lands as its character codes 31 41 32
	 * 42.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"a.hex; :03100000010203E7\\n:00000001FF\\n; 1000; 01 02 03",
			"a.mot; S1061010AABBCCA8\\nS9030000FC\\n; 1010; AA BB CC",
			"a.bin; 1A2B; 0000; 31 41 32 42",
			"a.dmp; 0110 : 01 02 03 04 05 06 07 08 : 24\\n; 0110; 01 02 03 04 05 06 07 08",
			"a.asm; \\tORG\\t$1020\\n\\tLDAA\\t#$12\\n\\tSTAA\\t$0100\\n\\tEND\\n; 1020; 86 12 B7 01 00" })
	void droppedFileIsReadInTheFormatOfItsExtension(String name, String text, String at, String bytes) throws Exception {
		// The CSV rows carry \n and \t as two characters each. They become real line breaks and
		// tabs before the file is written.
		drop(monitor, Files.writeString(dir.resolve(name), text.replace("\\n", "\n").replace("\\t", "\t")).toFile());
		int[] expected = java.util.Arrays.stream(bytes.split(" ")).mapToInt(b -> Integer.parseInt(b, 16)).toArray();
		int address = Integer.parseInt(at, 16);
		int[] memory = window.core.getCore().getBus().currentPage;
		assertArrayEquals(expected, java.util.Arrays.copyOfRange(memory, address, address + expected.length));
	}

	@Test
	void memoryImageDroppedOnTheMainWindowShowsInTheOpenMonitor() throws Exception {
		// This is one record putting 58 at $0120. The already open monitor is expected to show it.
		drop(window, Files.writeString(dir.resolve("b.hex"), ":010120005886\n:00000001FF\n").toFile());
		BinEditor editor = MemoryEditorPanelTest.find(monitor, BinEditor.class, 0);
		editor.setPosition(0x0120);
		assertEquals("58", editor.getValue());
	}

	@Test
	void openMonitorShowsMemoryAndRegistersAsTheMachineLeftThemWithDebugOff() throws Exception {
		window.setVisible(true); // the machine is switched on
		window.startEmulation();
		Thread.sleep(200); // an action within 125 ms of the last one is dropped
		SwingUtilities.invokeAndWait(window.resetItem::doClick);
		BinEditor editor = MemoryEditorPanelTest.find(monitor, BinEditor.class, 0);
		editor.setPosition(0x0141); // the cursor after the first prompt, once the machine has booted
		// The loop allows up to 20 runs of 250 ms and stops once $0141 reads 7F.
		for (int i = 0; i < 20 && !"7F".equals(editor.getValue()); i++) {
			window.pauseOrResume(false);
			Thread.sleep(250); // a run of the machine starts with some 50 ms of timer calibration
			window.pauseOrResume(true); // as the monitor's activation holds the machine
			SwingUtilities.invokeAndWait(() -> {}); // the monitor has been told
		}
		assertEquals("7F", editor.getValue());
		JTextField pc = MemoryEditorPanelTest.find(MemoryEditorPanelTest.find(monitor, CpuRegisterPanel.class, 0), JTextField.class, 0);
		// The PC field matches the CPU's PC as the machine was held.
		assertEquals(Log.hex(window.core.getCore().getMachine(0).getRegister(0), 2), pc.getText());
		// The machine was started, so it is stopped here before the windows are disposed.
		window.core.exit();
	}
}
