/*
 * Builds a debugger toolbar of CPU check boxes, four step buttons and a run button, and each of
 * them sends its action command to the one listener passed in. The constructor fixes the layout
 * and the initial enabled state. After that, the owner calls updateState when the run state or the
 * machines change, and refreshSelection when only the check boxes need to follow the lock state.
 */
package emu.ui;

import hal8999.blocks.Machine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

final class DebugPanel extends JPanel {
	/**
	 * Step button i shows stepLabels[i] and sends stepCommands[i]; cpuLabels is indexed by
	 * Machine.getId(), which must therefore return 0 or 1.
	 */
	final private static String stepLabels[] = { "\u25BA\u220E",
			"\u25BA\u25BA\u25AF", "\u25BA\u25BA.\u25AF", "\u25BA\u25BA..\u25AF" },
			stepCommands[] = { "Debug.step=0", "Debug.step=1",
					"Debug.step=2", "Debug.step=3" },
			cpuLabels[] = { "CPU #1", "CPU #2", };

	private JCheckBox cpu1CheckBox, cpu2CheckBox;
	private JButton stepButtons[], runButton;

	/**
	 * Index (1 to 3) of the step button that had focus when the step buttons were last disabled,
	 * or -1; updateState gives focus back to it once they are enabled again.
	 */
	private int focusIndex = -1;

	private Machine cpu1, cpu2;

	DebugPanel(ActionListener listener, Machine cpu1, Machine cpu2) {
		// Step buttons start enabled only if some CPU is locked and has a position above -2.
		boolean locked = cpu1.isLocked() && cpu1.getPosition() > -2
				|| cpu2 != null && cpu2.isLocked() && cpu2.getPosition() > -2;
		this.cpu1 = cpu1;
		this.cpu2 = cpu2;

		setLayout(new GridBagLayout());
		GridBagConstraints constraint = new GridBagConstraints();
		Border border = BorderFactory.createEmptyBorder(1, 2, 1, 2);

		cpu1CheckBox = new JCheckBox(cpuLabels[cpu1.getId()], cpu1.isLocked());
		cpu1CheckBox.setBorder(border);
		cpu1CheckBox.setActionCommand("Debug:0");
		cpu1CheckBox.addActionListener(listener);

		constraint.fill = GridBagConstraints.BOTH;
		constraint.weightx = 1.0;
		constraint.weighty = 1.0;
		constraint.gridx = 0;
		constraint.gridy = 0;
		constraint.gridwidth = 1;

		// A lone CPU check box spans both grid rows to match the two-row-high buttons; two check
		// boxes stack in rows 0 and 1 of column 0.
		if (cpu2 == null) {
			constraint.gridheight = 2;
			add(cpu1CheckBox, constraint);
		} else {
			constraint.gridheight = 1;
			add(cpu1CheckBox, constraint);

			constraint.gridx = 0;
			constraint.gridy = 1;

			cpu2CheckBox = new JCheckBox(cpuLabels[cpu2.getId()],
					cpu2.isLocked());
			cpu2CheckBox.setBorder(border);
			cpu2CheckBox.setActionCommand("Debug:1");
			cpu2CheckBox.addActionListener(listener);

			add(cpu2CheckBox, constraint);
		}

		Font font = new Font("SansSerif", Font.PLAIN, 15);

		stepButtons = new JButton[stepLabels.length];

		constraint.gridy = 0;
		constraint.gridheight = 2;
		for (int i = 0; i < stepButtons.length; ++i) {
			stepButtons[i] = new JButton(stepLabels[i]);
			stepButtons[i].setPreferredSize(new Dimension(64, 32));
			stepButtons[i].setFont(font);
			stepButtons[i].setEnabled(locked);
			stepButtons[i].setActionCommand(stepCommands[i]);
			stepButtons[i].addActionListener(listener);

			// gridx advances before each add, which places the step buttons in columns 1 to 4 and
			// the run button in column 5.
			constraint.gridx += constraint.gridwidth;
			add(stepButtons[i], constraint);
		}

		runButton = new JButton("Run");
		runButton.setPreferredSize(new Dimension(64, 32));
		Font buttonFont = runButton.getFont();
		runButton.setFont(new Font(buttonFont.getFontName(), buttonFont
				.getStyle() | Font.BOLD, buttonFont.getSize()));
		runButton.setForeground(Color.red);
		runButton.setActionCommand("Pause");
		runButton.addActionListener(listener);

		constraint.gridx += constraint.gridwidth;
		add(runButton, constraint);

		setBorder(BorderFactory.createEtchedBorder());
	}

	final void updateState(boolean running) {
		boolean cpu1Locked = cpu1.isLocked(), cpu2Locked = cpu2 != null
				&& cpu2.isLocked();
		boolean updated = cpu1.getPosition() >= 0
				|| cpu2 != null && cpu2.getPosition() >= 0;
		boolean active = cpu1Locked || cpu2Locked;

		// Running with a locked CPU shows "Break", running with none locked shows "Pause", and
		// stopped shows "Run"; the action command stays "Pause" throughout.
		runButton.setText(running ? active ? "Break" : "Pause" : "Run");
		stepButtons[0].setEnabled(active);

		// Buttons 1 to 3 need some CPU position of 0 or more, whereas button 0 needs only a lock.
		if (updated) {
			for (int i = 1; i < stepButtons.length; ++i)
				stepButtons[i].setEnabled(true);
			if (focusIndex >= 0)
				stepButtons[focusIndex].grabFocus();
		} else {
			// remember which step button had the focus so it can be restored
			focusIndex = -1;
			for (int i = 1; i < stepButtons.length; ++i) {
				if (stepButtons[i].hasFocus())
					focusIndex = i;
				stepButtons[i].setEnabled(false);
			}
		}

		cpu1CheckBox.setSelected(cpu1Locked);
		if (cpu2CheckBox == null)
			return;

		cpu2CheckBox.setSelected(cpu2Locked);
	}

	final void refreshSelection() {
		cpu1CheckBox.setSelected(cpu1.isLocked());
		if (cpu2CheckBox == null)
			return;

		cpu2CheckBox.setSelected(cpu2.isLocked());
	}
}
