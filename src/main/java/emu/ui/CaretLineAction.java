/*
 * Moves the editor's caret one line up or down while keeping a remembered horizontal position, so
 * repeated vertical moves stay near one column across shorter lines; SourceEditor installs it
 * under the standard caret-up and caret-down action names.
 */
package emu.ui;

import hal8999.font.Log;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;

final class CaretLineAction extends AbstractAction
{
	private SourceEditor editor;
	private boolean up;
	
	CaretLineAction (SourceEditor editor, boolean up)
	{
		super ();
		this.editor = editor;
		this.up = up;
	}

	public final void actionPerformed (ActionEvent event)
	{
		this.editor.getStyledDocument ();
		Caret caret = this.editor.getCaret ();
		Point magicCaretPosition = caret.getMagicCaretPosition ();
		int index = caret.getDot ();
		try
		{
			Rectangle rectangle = this.editor.getUI ().modelToView (this.editor, index);
			// The target is one line height above or below the current caret box, at the
			// remembered x if one is stored, else at the caret's own x.
			Point point = new Point (magicCaretPosition == null ? rectangle.x : magicCaretPosition.x, this.up ? rectangle.y - rectangle.height : rectangle.y + rectangle.height);
			index = this.editor.getUI ().viewToModel (this.editor, new Point (point.x - 1, point.y));
			Rectangle rectangle1 = this.editor.getUI ().modelToView (this.editor, index);
			// viewToModel can resolve to the character after the target column, e.g. target x 40
			// landing on a box at x 42, so the index steps back one.
			if (rectangle1.x != rectangle.x && rectangle1.x > point.x)
				index--;
			caret.setDot (index);
			// Storing the target point rather than the landed box keeps the column for the next
			// move.
			caret.setMagicCaretPosition (point);
		}
		catch (BadLocationException e)
		{
			Log.error ("DbgEditor", e);
		}
	}
}
