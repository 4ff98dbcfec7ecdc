package hal8999.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageWriterTest {

	@Test
	void frameWrittenAsPngReadsBack(@TempDir Path dir) throws Exception {
		// Opaque ARGB values, so the comparison holds whether or not the PNG keeps an alpha
		// channel.
		int[] pixels = {0xFF000000, 0xFFFFFFFF, 0xFF123456, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
		File file = Log.nextFile(dir.toFile(), ".png");
		// The array is read row by row, 3 per row, which is why getRGB below uses a scan width of
		// 3.
		ImageWriter.write(file, pixels, 3, 2, 0, 0);

		BufferedImage image = ImageIO.read(file);
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		assertArrayEquals(pixels, image.getRGB(0, 0, 3, 2, null, 0, 3));
	}

	@Test
	void mixerTypeSetsTheNewFramesShare() {
		int[] mix = {0xFF000000, 0xFF000000};
		int[] frame = {0xFF804020, 0xFF804020};
		ImageWriter.blend(mix, 1, 1, frame, 0, false);   // Type #0: half
		ImageWriter.blend(mix, 1, 1, new int[]{0xFF000000}, 1, false);   // Type #1: a quarter towards black
		// Half of 0x804020 is 0x402010, and three quarters of that is 0x30180C.
		assertEquals(0xFF30180C, mix[0]);
		assertEquals(0xFF000000, mix[1]);   // only w x h pixels are mixed
	}
}
