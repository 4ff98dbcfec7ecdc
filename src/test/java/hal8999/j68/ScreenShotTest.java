package hal8999.j68;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screen > Screen Shot on the booted stand-in machine (needs a display). */
class ScreenShotTest {
	@Test
	void screenShotIsANumberedPngOfTheScreenShowingTheBanner(@TempDir Path dir) throws Exception {
		MachineConfig config = new MachineConfig(new File("stubs/j68.cfg"), "/res/relay");
		// Set before the window is built so the shot lands in the temporary folder.
		config.pngDir = dir.toFile();   // the cfg's -PNG folder
		MainWindow window = new MainWindow(config, true);
		try {
			int dots = MainWindowTest.powerOnAndAwaitBanner(window);
			JMenuItem shot = null;
			// Menu 1 is Screen; separators come back as null items, hence the null check.
			JMenu screen = window.getJMenuBar().getMenu(1);
			for (int i = 0; i < screen.getItemCount(); i++)
				if (screen.getItem(i) != null && "ScreenShot".equals(screen.getItem(i).getActionCommand())) shot = screen.getItem(i);

			SwingUtilities.invokeAndWait(shot::doClick);
			// Shots are numbered from 0001.
			BufferedImage image = readWhenWritten(new File(dir.toFile(), "0001.png"));
			assertEquals(256, image.getWidth());
			assertEquals(192, image.getHeight());
			int blank = image.getRGB(255, 191), lit = 0;
			// The same count as litInTopRow, taken from the written file.
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 256; x++)
					if (image.getRGB(x, y) != blank) lit++;
			assertEquals(dots, lit, "the banner's dots in the PNG's top text row");

			// Waits past the 125 ms in which a repeated action is dropped.
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(shot::doClick);
			// A second shot takes the next number.
			readWhenWritten(new File(dir.toFile(), "0002.png"));
			window.core.exit();
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	// the shot is written by the emulator thread at the end of the next frame
	static BufferedImage readWhenWritten(File file) throws Exception {
		// Up to 100 tries of 50 ms, 5 s in all.
		for (int i = 0; ; i++) {
			assertTrue(i < 100, "no " + file.getName());
			Thread.sleep(50);
			try {
				// null when no reader recognises the bytes, as with an empty file.
				BufferedImage image = ImageIO.read(file);
				if (image != null) return image;
			} catch (Exception notYet) {
				// not there or not complete yet
			}
		}
	}
}
