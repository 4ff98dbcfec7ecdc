/*
 * Swing action that, when fired, asks the editor it was built with to revert.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ClearAction extends AbstractAction
{
	private BinEditor editor;

	ClearAction(BinEditor editor)
	{
		this.editor = editor;
	}

	public final void actionPerformed(ActionEvent e)
	{
		editor.revert();
	}
}
