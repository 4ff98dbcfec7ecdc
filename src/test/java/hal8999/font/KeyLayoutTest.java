package hal8999.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyLayoutTest {

	@Test
	void romGlyphDrawsAtPrivateUseCode(@TempDir Path dir) throws Exception {
		// an 'A' with a hole, a lone corner pixel and two pixels touching only at a corner
		int[] a = {0x18, 0x24, 0x42, 0x7E, 0x42, 0x42, 0x01, 0x82};
		byte[] rom = new byte[4 + 2048];   // 4 bytes before the font, skipped by the offset
		for (int row = 0; row < 8; row++) {
			rom[4 + 0x41 * 8 + row] = (byte) a[row];
			rom[4 + 0x42 * 8 + row] = (byte) ~a[row];   // a neighbour that would show if the codes slipped
		}
		File file = dir.resolve("font.rom").toFile();
		Files.write(file.toPath(), rom);

		Font font = Font.createFont(Font.TRUETYPE_FONT, new KeyLayout(file.getPath(), 4)).deriveFont(32f);
		assertTrue(font.canDisplay(0xF041));

		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.drawString("\uF041", 0, g.getFontMetrics().getAscent());
		g.dispose();

		int[] drawn = new int[8];   // the centre of each 4x4 block
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				if ((image.getRGB(col * 4 + 2, row * 4 + 2) & 0xFFFFFF) != 0) drawn[row] |= 0x80 >> col;
		assertArrayEquals(a, drawn);
	}
}
