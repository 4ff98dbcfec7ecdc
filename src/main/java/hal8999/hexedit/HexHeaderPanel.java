/*
 * Paints a fixed 436x15 header strip that labels the sixteen byte columns, taking each label's x
 * position from the editor's COLUMN_X table and its characters from HEX_DIGITS.
 */
package hal8999.hexedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

final class HexHeaderPanel extends JPanel
{
	private Color[] colors;

	HexHeaderPanel(Color[] colors)
	{
		this.colors = colors;

		//dimension and color setup
		setPreferredSize(new Dimension(436, 15));
		setSize(getPreferredSize());
		setBackground(colors[8]);
	}

	/**
	 * draw the column headers
	 */
	protected final void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		//get insets
		Insets insets = getInsets();
		int left=insets.left, top=insets.top + 12;

		g.setColor(colors[12]);
		g.setFont(BinEditor.dialogFont);

		for(int i=0; i<16; ++i)
		{
			int x = left + BinEditor.COLUMN_X[i] + 2;

			//draw chars
			g.drawChars(BinEditor.HEX_DIGITS, 16, 1, x, top);
			g.drawChars(BinEditor.HEX_DIGITS, i, 1, x+7, top);
			g.drawChars(BinEditor.HEX_DIGITS, i, 1, left + BinEditor.COLUMN_X[i|16] + 1, top);
		}
	}
}
