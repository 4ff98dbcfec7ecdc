/*
 * Swing action that forwards each firing to the editor's paste method and ignores the event
 * itself.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PasteAction extends AbstractAction
{
	private BinEditor editor;

	PasteAction(BinEditor editor)
	{
		this.editor = editor;
	}

	public final void actionPerformed(ActionEvent e)
	{
		editor.paste();
	}
}
