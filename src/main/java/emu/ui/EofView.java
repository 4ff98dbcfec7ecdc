/*
 * Vertical box view for the document's section element that paints its children normally and then
 * writes a light gray [EOF] label at the end of the text.
 */
package emu.ui;

import hal8999.font.Log;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;

final class EofView extends BoxView
{
	EofView (Element element) {
		super (element, Y_AXIS);
	}

	public final void paint (Graphics g, Shape allocation)
	{
		super.paint (g, allocation);
		try
		{
			// Backward bias measures the end offset against the character before it, so the label
			// sits on the last line, baseline aligned by the descent.
			Rectangle rectangle1 = this.modelToView (this.getEndOffset (), allocation, Position.Bias.Backward).getBounds ();
			FontMetrics metrics = g.getFontMetrics ();
			g.setColor (SourceEditor.eofColor);
			g.drawString ("[EOF]", rectangle1.x, rectangle1.y + rectangle1.height - metrics.getDescent ());
		}
		catch (BadLocationException e)
		{
			Log.error ("DbgEditor", e);
		}
	}
}
