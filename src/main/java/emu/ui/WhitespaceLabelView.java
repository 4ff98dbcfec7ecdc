/*
 * Text-run view that paints marks under the normal text: a pale band on alternate lines, a small
 * arrow for each tab, a marker glyph for each newline, and a gray copy of other characters one
 * pixel right except in comment-coloured runs. super.paint then draws the styled text over these
 * marks.
 */
package emu.ui;

import hal8999.font.Log;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Position;

final class WhitespaceLabelView extends LabelView
{
	WhitespaceLabelView (Element element) {
		super (element);
	}

	public final void paint (Graphics g, Shape allocation)
	{
		try
		{
			int startOffset = this.getStartOffset ();
			int endOffset = this.getEndOffset ();
			String text = this.getText (startOffset, endOffset).toString ();
			char[] chars = text.toCharArray ();
			int lineIndex;
			// Only a run that begins a line paints the band, from its x to the container's right
			// edge; lines with even index, that is numbers 1, 3 and 5, are shaded.
			if ((lineIndex = SourceEditor.getLineIndex (this.getDocument (), startOffset)) >= 0 && (lineIndex & 1) == 0)
			{
				Rectangle rectangle1 = allocation.getBounds ();
				g.setColor (SourceEditor.currentLineColor);
				g.fillRect (rectangle1.x, rectangle1.y, this.getContainer ().getWidth (), rectangle1.height);
			}
			for (int idx = 0;  idx < chars.length;  idx++) {
				if (chars[idx] == '\t') {
					Rectangle rectangle1 = this.modelToView (startOffset + idx, allocation, Position.Bias.Forward).getBounds ();
					g.setColor (SourceEditor.whitespaceColor);
					int x;
					int y = rectangle1.y + (rectangle1.height >>> 1);
					// Two strokes form a right-pointing chevron 3 px into the tab's box, centred
					// vertically.
					g.drawLine (x = rectangle1.x + 3, y - 2, x + 2, y);
					g.drawLine (x + 2, y, x, y + 2);
					continue;
				}
				if (chars[idx] == '\n') {
					// The array is a copy of the run's text, so replacing the newline here only
					// changes what is drawn.
					chars[idx] = 8626;
					FontMetrics metrics = this.getFontMetrics ();
					Rectangle rectangle1 = this.modelToView (startOffset + idx, allocation, Position.Bias.Backward).getBounds ();
					g.setColor (SourceEditor.whitespaceColor);
					g.drawChars (chars, idx, 1, rectangle1.x, rectangle1.y + metrics.getAscent ());
				}
				else {
					if (this.getForeground ().equals (SourceEditor.commentColor))
						continue;
					FontMetrics metrics = this.getFontMetrics ();
					Rectangle rectangle1 = this.modelToView (startOffset + idx, allocation, Position.Bias.Backward).getBounds ();
					g.setColor (SourceEditor.hiddenCharColor);
					g.drawChars (chars, idx, 1, rectangle1.x + 1, rectangle1.y + metrics.getAscent ());
				}
			}
		}
		catch (BadLocationException e)
		{
			Log.error ("DbgEditor", e);
		}
		super.paint (g, allocation);
	}
}
