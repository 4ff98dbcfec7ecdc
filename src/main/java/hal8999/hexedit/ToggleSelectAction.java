package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ToggleSelectAction extends AbstractAction
{
	private BinEditor editor;
	private boolean extended;

	ToggleSelectAction(BinEditor editor, boolean extended)
	{
		this.editor = editor;
		this.extended = extended;
	}

	public final void actionPerformed(ActionEvent e)
	{
		editor.restoreCurrent(extended ^ (e.getModifiers()&ActionEvent.SHIFT_MASK)!=0);
	}
}
