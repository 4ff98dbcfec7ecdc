/*
 * Swing action that calls the editor's searchSelection and passes true when Shift was held during
 * the triggering event.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ShiftSelectAction extends AbstractAction
{
	private BinEditor editor;

	ShiftSelectAction(BinEditor editor)
	{
		this.editor = editor;
	}

	public final void actionPerformed(ActionEvent e)
	{
		editor.searchSelection((e.getModifiers()&ActionEvent.SHIFT_MASK)!=0);
	}
}
