package hal8999.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class KeyLayoutTest {

	@Test
	void standInRomGlyphDrawsAtPrivateUseCode() throws Exception {
		// Each glyph is 8 bytes, one per row with bit 7 leftmost, so code 0x41 starts at byte
		// 0x208.
		byte[] rom = Files.readAllBytes(Path.of("stubs/rom/font.bin"));
		int[] a = new int[8];
		for (int row = 0; row < 8; row++)
			a[row] = rom[0x41 * 8 + row] & 0xFF;

		// at 32 px a pixel is 2 wide and 4 tall, and the 8 rows fill the cell: the monitor's text column has half-width cells
		Font font = Font.createFont(Font.TRUETYPE_FONT, new KeyLayout("stubs/rom/font.bin", 0)).deriveFont(32f);
		// The ROM glyph of code 0x41 is served at U+F041, 0xF000 above its ROM code.
		assertTrue(font.canDisplay(0xF041));

		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.drawString("\uF041", 0, 24);   // as the text column draws it: baseline 12 of 16 pixels down
		g.dispose();

		// Sampling block centres keeps edge rounding from flipping a bit.
		int[] drawn = new int[8];   // the centre of each 2x4 block
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				if ((image.getRGB(col * 2 + 1, row * 4 + 2) & 0xFFFFFF) != 0) drawn[row] |= 0x80 >> col;
		assertArrayEquals(a, drawn);
	}

	@Test
	void os2CharRangeStopsAtFFFFForCodesBeyondTheBmp() {
		FontHeader fontHead = new FontHeader();
		FontData fontData = new GlyphDataTable(fontHead, 0, 0, new int[256][8], new String[7]);
		Os2Table.addCodePoint(fontHead, 0xF041);
		Os2Table.addCodePoint(fontHead, 0x1F600);
		// A 12-byte offset table and one 16-byte table record come first, so the 96-byte OS/2
		// table starts at 28.
		int[] data = new int[12 + 16 + 96];
		new Os2Table(fontHead, 0, fontData).writeTable(data, 28, fontHead);
		// usFirstCharIndex and usLastCharIndex at 64 and 66 in the table
		assertEquals(0xF041, data[28 + 64] << 8 | data[28 + 65]);
		// The field is 16 bits wide, so U+1F600 cannot be stored and the range ends at 0xFFFF.
		assertEquals(0xFFFF, data[28 + 66] << 8 | data[28 + 67]);
	}
}
