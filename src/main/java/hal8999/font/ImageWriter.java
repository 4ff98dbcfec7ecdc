package hal8999.font;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Screen shots: writes a frame of 0xAARRGGBB pixels as a PNG file, and mixes frames of a burst.
 */
public final class ImageWriter {

	private ImageWriter() {
	}

	/**
	 * Writes the part of a frame from (x, y) to its bottom-right corner as a PNG file (alpha dropped).
	 * A failure is logged.
	 * @param pixels the frame, row by row
	 * @param w the frame's width (and row length in pixels)
	 * @param h the frame's height
	 * @param x left edge of the part written
	 * @param y top edge of the part written
	 */
	public static void write(File file, int[] pixels, int w, int h, int x, int y) {
		// x and y must lie inside the frame, because a negative width or height makes this throw.
		BufferedImage image = new BufferedImage(w - x, h - y, BufferedImage.TYPE_INT_RGB);
		// Offset y * w + x with scan length w steps through the frame's rows. For example, w 320,
		// x 8 and y 2 start at 648.
		image.setRGB(0, 0, w - x, h - y, pixels, y * w + x, w);
		try {
			if (!ImageIO.write(image, "png", file)) Log.warn("PNG", "no PNG writer : " + file);
		} catch (IOException e) {
			Log.error("PNG", e);
		}
	}

	/**
	 * Mixes a frame into the burst's mix: each colour channel of mix moves 1/2^(type+1) of the way
	 * to the frame's, so Type #0 gives the two equal weight and higher types keep more of the earlier frames.
	 * @param mix the mix so far (the burst's first frame at the start), w x h pixels, changed in place
	 * @param frame the next frame, w x h pixels
	 * @param type the mixer's type number (0-2)
	 * @param alpha true to mix the alpha byte as well; false keeps the mix's
	 */
	public static void blend(int[] mix, int w, int h, int[] frame, int type, boolean alpha) {
		int shift = type + 1;
		// Without alpha, the top byte is outside the mask and is copied from the mix unchanged.
		int channels = alpha ? 0xffffffff : 0x00ffffff;
		for (int i = 0; i < w * h; i++) {
			int m = mix[i], result = m & ~channels;
			for (int bit = 0; bit < 32; bit += 8) {
				if ((channels >>> bit & 0xff) == 0) continue;
				int a = m >>> bit & 0xff, b = frame[i] >>> bit & 0xff;
				// The signed difference is shifted arithmetically. With a 100 and b 200, type 0
				// gives 150 and type 1 gives 125; with a 200 and b 100, type 0 gives 150.
				result |= (a + (b - a >> shift) & 0xff) << bit;
			}
			mix[i] = result;
		}
	}
}
