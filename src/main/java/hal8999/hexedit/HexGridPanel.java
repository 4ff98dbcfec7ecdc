/*
 * Draws the left-hand column of four-digit hex row addresses, one 17-pixel row per 16 bytes,
 * starting from a base offset rounded down to a 16-byte boundary. setRows stores the row count and
 * offset, resizes the panel and requests a repaint, and paintComponent then draws only the rows
 * that intersect the clip.
 */
package hal8999.hexedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

final class HexGridPanel extends JPanel
{
	Color[] colors;

	private int rowCount;
	private int baseOffset;

	HexGridPanel(int rowCount, int offset, Color[] colors)
	{
		this.colors = colors;
		setRows(rowCount, offset);
	}

	final void setRows(int rowCount, int offset)
	{
		this.rowCount = rowCount;

		setPreferredSize(new Dimension(36, 17*rowCount));
		setSize(getPreferredSize());

		// The mask also drops bits above 16, so an offset of 0x12345 gives a base of 0x2340.
		baseOffset = offset & 0xfff0; //set base offset aligned to 16 bytes
		repaint();
	}

	/**
	 * draw the row addresses
	 */
	protected final void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		//draw characters only for visible part
		Rectangle cr = g.getClipBounds();
		int overlap=0, minR, maxR;

		minR = cr.y / 17 - overlap;
		maxR = (cr.y+cr.height) / 17 + overlap + 1;
		// Clamping keeps the loop from drawing rows past the last one.
		if(maxR >= rowCount) maxR = rowCount-1;

		//get insets
		Insets insets = getInsets();
		int left=insets.left, top=insets.top + 17*minR;
		// Each row covers 16 bytes, so row minR starts minR*16 bytes past the base.
		int address = baseOffset + (minR<<4);

		g.setFont(BinEditor.defaultFont);

		//draw all rows
		for(int i=minR; i<=maxR; ++i)
		{
			int x=left, y = top + 12;

			//background alternates every 256 bytes
			g.setColor(colors[8 | (0x100 & address)>>>8]);
			g.fillRect(x, top, 36, 17);

			g.setColor(colors[12]);

			//draw numbers
			g.drawChars(BinEditor.HEX_DIGITS, address>>>12, 1, 4+0*7, y);
			g.drawChars(BinEditor.HEX_DIGITS, (address>>>8)&15, 1, 4+1*7, y);
			g.drawChars(BinEditor.HEX_DIGITS, (address>>>4)&15, 1, 4+2*7, y);
			g.drawChars(BinEditor.HEX_DIGITS, address&15, 1, 4+3*7, y);

			top+=17; //next row
			address+=16;
		}
	}
}
