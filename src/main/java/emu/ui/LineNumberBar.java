/*
 * Row header for the source editor that paints a right-aligned line number for each text row, with
 * a fill, frame and text colour taken from the line's state in SourceEditor.lineColors. A press on
 * the bar asks the editor to cycle the prefix of the line under the pointer. Insets are copied
 * from the editor so the numbers line up with the text rows.
 */
package emu.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

final class LineNumberBar extends JPanel implements MouseListener
{
	private SourceEditor editor;
	private int lineHeight;
	private int offset;
	private int topInset;
	private int bottomInset;
	private int leftInset;
	private int rightInset;
	private int descent;
	private int charWidth;
	
	LineNumberBar (SourceEditor editor, int lineCount, int lineHeight) {
		super ();
		this.editor = editor;
		this.lineHeight = lineHeight;
		this.addMouseListener (this);
		this.init (lineCount);
	}
	
	final void init (int lineCount) {
		this.refresh (lineCount, this.offset);
	}
	final void refresh (int lineCount, int offset) {
		this.offset = offset;
		Insets insets1 = this.editor.getInsets ();
		this.getInsets ();
		this.topInset = insets1.top;
		this.bottomInset = insets1.bottom;
		this.leftInset = insets1.left;
		this.rightInset = insets1.right;
		FontMetrics metrics = this.getFontMetrics (SourceEditor.monospaceFont);
		this.descent = metrics.getDescent ();
		this.charWidth = metrics.charWidth ('w');
		// Width fits four 'w' widths plus the editor's side insets, e.g. 8 px glyphs give 32 px;
		// height covers every line.
		this.setPreferredSize (new Dimension (this.leftInset + (this.charWidth << 2) + this.rightInset, this.topInset + lineCount * this.lineHeight + this.bottomInset));
		this.setSize (this.getPreferredSize ());
		this.repaint ();
	}

	public final void mousePressed (MouseEvent event) {
		this.editor.toggleLineAtY (event.getY ());
	}
	public final void mouseReleased (MouseEvent event) {
	}
	public final void mouseClicked (MouseEvent event) {
	}
	public final void mouseEntered (MouseEvent event) {
	}
	public final void mouseExited (MouseEvent event) {
	}
	
	protected final void paintComponent (Graphics g) {
		super.paintComponent (g);
		Rectangle rectangle1;
		int firstLine = (rectangle1 = g.getClipBounds ()).y / this.lineHeight;
		if (firstLine == 0) firstLine = 1;
		int lastLine = (rectangle1.y + rectangle1.height) / this.lineHeight + 2;
		g.setFont (SourceEditor.monospaceFont);
		Insets insets2 = this.getInsets ();
		int x = this.leftInset - insets2.left;
		int y = this.topInset - insets2.top + firstLine * this.lineHeight - this.descent;
		rectangle1 = new Rectangle (x, y - this.lineHeight + this.descent + 1, (this.charWidth << 2) + 1, this.lineHeight - 3);
		for (int logicalLine = firstLine;  logicalLine <= lastLine;  logicalLine++) {
			int state = this.editor.getLineStateAtY (y);
			Color[] colorRow;
			if ((colorRow = SourceEditor.lineColors[state]) != null) {
				if (colorRow[0] != null) {
					g.setColor (colorRow[0]);
					g.fillRect (x, rectangle1.y, rectangle1.width, rectangle1.height);
				}
				if (colorRow[1] != null) {
					g.setColor (colorRow[1]);
					g.drawRect (x, rectangle1.y, rectangle1.width - 1, rectangle1.height - 1);
				}
				if (colorRow[2] != null)
					g.setColor (colorRow[2]);
				else
					g.setColor (SourceEditor.lineNumberColor);
			}
			else
				g.setColor (SourceEditor.lineNumberColor);
			String number = new StringBuffer ().append (logicalLine + this.offset).toString ();
			// Left padding right-aligns within four columns: "12" with 8 px glyphs shifts by 16
			// px.
			int length = (4 - number.length ()) * this.charWidth;
			g.drawString (number, x + length, y);
			y += this.lineHeight;
			rectangle1 = new Rectangle (x, rectangle1.y + this.lineHeight, (this.charWidth << 2) + 1, this.lineHeight - 3);
		}
	}
}
