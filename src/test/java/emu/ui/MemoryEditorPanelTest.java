package emu.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.core.state.MemoryImporter;
import hal8999.hexedit.BinEditor;
import hal8999.hexedit.SwingHelper;
import hal8999.j68.MachineConfig;
import hal8999.j68.machine.Machine;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The monitor's memory editor over the stand-in machine's memory (Current Map, address = index). */
class MemoryEditorPanelTest {
	@TempDir
	Path dir;

	Machine machine;
	MemoryEditorPanel panel;

	@BeforeEach
	void open() {
		machine = new Machine(new MachineConfig(new File("stubs/j68.cfg"), "/res/relay"));
		panel = new MemoryEditorPanel(machine.getCore().getBus(), null, null, new char[256], "JIS_X0201"); // as Tape names it
	}

	// the machine's memory as it reads now
	int[] memory(int address, int length) {
		int[] bytes = new int[length];
		// This copies straight from the current page array, so the address is the index.
		System.arraycopy(machine.getCore().getBus().currentPage, address, bytes, 0, length);
		return bytes;
	}

	// what the program logs while job runs
	static String log(Runnable job) {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Auto-flush is on, so everything printed is in the buffer by the time it is read.
		System.setOut(new PrintStream(log, true));
		try {
			job.run();
		} finally {
			// Output is restored even when the job throws, so later output is not swallowed.
			System.setOut(out);
		}
		return log.toString();
	}

	// the nth component of the type inside c, depth first
	static <T extends Component> T find(Container c, Class<T> type, int nth) {
		List<T> found = new ArrayList<>();
		collect(c, type, found);
		// nth counts from 0 in the depth-first order below. Too few matches throws
		// IndexOutOfBoundsException.
		return found.get(nth);
	}

	static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			// A matching container is added before its own children, so it comes first in the
			// order.
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}

	@Test
	void dumpLineWithAWrongSumIsReported() throws Exception {
		File dmp = Files.writeString(dir.resolve("a.dmp"), "0110 : 01 02 03 04 05 06 07 08 : 24\n"
				+ "0118 : 11 12 13 14 15 16 17 18 : A5\n").toFile();
		String log = log(() -> panel.importFile(dmp, 4));
		// 0x11 + ... + 0x18 is 0xA4, so the second line's A5 is reported with the computed sum
		// after "###". The first line's 0x24 is 1 + ... + 8.
		assertTrue(log.contains("0118 : 11 12 13 14 15 16 17 18 : A5 ### A4"), log);
	}

	@Test
	void asmSearchSelectsTheAssembledBytes() throws Exception {
		// This is one Intel HEX record putting CE 56 78, which is LDX #$5678, at $1234.
		panel.importFile(Files.writeString(dir.resolve("a.hex"), ":03123400CE56781B\n").toFile(), 1);
		find(find(panel, SearchPanel.class, 0), JTextField.class, 0).setText("ASM:LDX #$5678");
		panel.actionPerformed(new ActionEvent(this, 0, "searchNext"));
		// A selection is { address, length }.
		assertArrayEquals(new int[] { 0x1234, 3 }, find(panel, BinEditor.class, 0).getSelection()[0]);
	}

	@Test
	void ascSearchFindsAKatakanaCharacter() throws Exception {
		// In JIS X 0201, ｱ and ｲ are B1 and B2.
		panel.importFile(Files.writeString(dir.resolve("a.hex"), ":02123400B1B255\n").toFile(), 1);
		find(find(panel, SearchPanel.class, 0), JTextField.class, 0).setText("ASC:\uFF71\uFF72"); // ｱｲ
		panel.actionPerformed(new ActionEvent(this, 0, "searchNext"));
		assertArrayEquals(new int[] { 0x1234, 2 }, find(panel, BinEditor.class, 0).getSelection()[0]);
	}

	// what the popup's Copy (HEX), (MOT) and (DMP:ASCII, I/O, TECH08, TECH16) give, read back by the importer of that format
	@ParameterizedTest
	@CsvSource({ "8, a.hex", "9, a.mot", "4, a.dmp", "5, a.dmp", "6, a.dmp", "7, a.dmp" })
	void copiedBytesReadBackAtTheirAddresses(int mode, String name) throws Exception {
		BinEditor editor = find(panel, BinEditor.class, 0);
		// Nineteen moves from $F000 cover 20 bytes, because the starting byte counts.
		editor.setPosition(0xF000);
		for (int i = 0; i < 19; i++) // select $F000-$F013 of the monitor ROM
			editor.keyPressed(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_RIGHT,
					KeyEvent.CHAR_UNDEFINED));
		// The copied text is taken from what the panel prints.
		String copy = log(() -> panel.copyOrDump(mode, false));
		File file = Files.writeString(dir.resolve(name), copy).toFile();
		// The page starts zeroed, so any byte the importer does not write reads 0.
		int[] page = new int[0x10000];
		String report = log(() -> {
			if (name.endsWith(".hex"))
				MemoryImporter.importHex("t", page, 0, file);
			else if (name.endsWith(".mot"))
				MemoryImporter.importMot("t", page, 0, file);
			else
				MemoryImporter.importDump("t", page, 0, file);
		});
		assertArrayEquals(memory(0xF000, 20), java.util.Arrays.copyOfRange(page, 0xF000, 0xF014), copy);
		assertEquals(0, page[0xF020], copy); // a dump listing fills its last line up, to $F01F at most
		// The importers flag a line whose sum does not match with "###".
		assertTrue(!report.contains("###"), report);
	}

	@Test
	void disassembleAndMemoryDumpGoToTheLog() {
		find(panel, BinEditor.class, 0).setPosition(0xF000); // SEI at the monitor ROM's start
		assertEquals("addr : +0 +1 +2 +3 : - - - - - - - - - -;\nF000 : 0F          : SEI                ;\n",
				log(() -> panel.actionPerformed(new ActionEvent(this, 0, "dump=0"))));
		assertEquals("F000 : 0F : .\n", log(() -> panel.actionPerformed(new ActionEvent(this, 0, "dump=1"))));
	}

	@Test
	void hexDigitsTypedInTheEditorWriteTheMachinesMemory() {
		BinEditor editor = find(panel, BinEditor.class, 0);
		editor.setPosition(0x0100);
		for (char c : "4142".toCharArray())
			type(editor, c);
		// Two hex digits make one byte, so "4142" fills $0100 and $0101.
		assertArrayEquals(new int[] { 0x41, 0x42 }, memory(0x0100, 2));
	}

	static void type(BinEditor editor, char c) {
		editor.keyTyped(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	@Test
	void pasteUpToTheLastByteLeavesTheCursorOnIt() {
		BinEditor editor = find(panel, BinEditor.class, 0);
		editor.setPosition(0xFFFE);
		SwingHelper.setClipboardText("1234");
		editor.getActionMap().get("paste").actionPerformed(null); // Ctrl+V
		// From $FFFE the two pasted bytes end on $FFFF, where the cursor stays, so it shows 34.
		assertEquals("34", editor.getValue());
	}

	@Test
	void selectAllFromTheCharacterColumnTypesACharacterAtTheFirstByte() {
		BinEditor editor = find(panel, BinEditor.class, 0);
		editor.setPosition(0x10100); // the character cell of $0100
		editor.getActionMap().get("selectAll").actionPerformed(null); // Ctrl+A
		type(editor, 'B');
		// After select all, a typed character writes 'B' to $0000, the first byte, not to $0100.
		assertArrayEquals(new int[] { 'B' }, memory(0x0000, 1));
	}

	@Test
	void clickPastTheDataInTheLastRowPutsTheCursorOnTheLastByte() {
		int[] data = new int[20]; // the last row holds $10-$13
		BinEditor editor = (BinEditor) BinEditor.createScrollPane(data, new int[20], 0, null, new char[256], "JIS_X0201",
				new hal8999.blocks.Machine() {
					public void bytesChanged(int at, int count) { // told of each write
					}
				}).getViewport().getView();
		editor.mousePressed(new MouseEvent(editor, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 10 * 18 + 5, 17 + 5,
				1, false)); // the hex cell +A of that row
		// The cell +A lies past $13, the row's last byte, so the cursor falls on data[19]. The
		// typed '4' is its high digit, giving 0x40.
		type(editor, '4');
		assertEquals(0x40, data[19]);
	}
}
