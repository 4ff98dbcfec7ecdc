/*
 * Menu bar that forwards each change in menu selection to its EmulatorWindow instead of handling
 * it itself.
 */
package emu.ui;

import javax.swing.JMenuBar;

public final class EditorMenuBar extends JMenuBar
{
	private EmulatorWindow window;
	
	public EditorMenuBar (EmulatorWindow window)
	{
		super ();
		this.window = window;
	}
	
	public final void menuSelectionChanged (boolean isIncluded) {
		this.window.menuSelectionChanged (isIncluded);
	}
}
