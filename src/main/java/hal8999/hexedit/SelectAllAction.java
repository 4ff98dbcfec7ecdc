/*
 * Swing action that forwards each firing to the editor's selectAll method and ignores the event
 * itself.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectAllAction extends AbstractAction
{
	private BinEditor editor;

	SelectAllAction(BinEditor editor)
	{
		this.editor = editor;
	}

	public final void actionPerformed(ActionEvent e)
	{
		editor.selectAll();
	}
}
