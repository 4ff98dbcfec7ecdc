/*
 * Swing action that forwards each firing to the editor's copy method and ignores the event itself.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CopyAction extends AbstractAction
{
	private BinEditor editor;

	CopyAction(BinEditor editor)
	{
		this.editor = editor;
	}

	public final void actionPerformed(ActionEvent e)
	{
		editor.copy();
	}
}
