package emu.ui;

import javax.swing.JMenuBar;

public final class EditorMenuBar extends JMenuBar
{
	private EmulatorWindow menu;
	
	public EditorMenuBar (EmulatorWindow menu)
	{
		super ();
		this.menu = menu;
	}
	
	public final void menuSelectionChanged (boolean isIncluded) {
		this.menu.menuSelectionChanged (isIncluded);
	}
}
