/*
 * Calls the editor's restoreCurrent with the constructor's backspace flag XOR the Shift state, so
 * holding Shift inverts the flag that was chosen for this binding.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ToggleSelectAction extends AbstractAction
{
	private BinEditor editor;
	private boolean backspace;

	ToggleSelectAction(BinEditor editor, boolean backspace)
	{
		this.editor = editor;
		this.backspace = backspace;
	}

	public final void actionPerformed(ActionEvent e)
	{
		editor.restoreCurrent(backspace ^ (e.getModifiers()&ActionEvent.SHIFT_MASK)!=0);
	}
}
