package emu.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hal8999.blocks.Machine;
import hal8999.j68.MachineConfig;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The monitor's register panel over the stand-in machine's CPU. */
class CpuRegisterPanelTest {
	final Machine cpu = new hal8999.j68.machine.Machine(new MachineConfig(new File("stubs/j68.cfg"), "/res/relay"))
			.getCore().getMachine(0);
	final CpuRegisterPanel panel = new CpuRegisterPanel(cpu);

	@Test
	void registerAndFlagEditedInThePanelReachTheCpu() {
		panel.refresh();
		// Index 3 in that order is A, and "12" is read as hex, giving 0x12.
		JTextField a = MemoryEditorPanelTest.find(panel, JTextField.class, 3); // PC SP IX A B CCR
		a.setText("12");
		a.postActionEvent();
		assertEquals(0x12, cpu.getRegister(3));
		int ccr = cpu.getRegister(5);
		MemoryEditorPanelTest.find(panel, JCheckBox.class, 5).doClick(); // H I N Z V C
		// Index 5 is C, bit 0 of the CCR, and one click flips only that bit.
		assertEquals(ccr ^ 0x01, cpu.getRegister(5));
	}
}
