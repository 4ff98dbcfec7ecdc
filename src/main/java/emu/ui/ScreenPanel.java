/*
 * Shows an emulated screen held in an int pixel array through an animated MemoryImageSource,
 * scaled, optionally stretched vertically and turned a quarter turn. Each frame runs as
 * startFrame, markDirty for the pixels that changed, then endFrame, which pushes the changed
 * rectangle to the image and repaints only the matching panel area. endFrame also writes PNG
 * screenshots over several frames, blending them into one extra image. Mouse points are mapped
 * back to source pixels for an optional tooltip provider. fillPixels or fillPixelsFlag must run
 * before endFrame or screenshots, because they allocate the image source and blend buffer.
 */
package emu.ui;

import hal8999.blocks.Machine;
import hal8999.font.ImageWriter;
import hal8999.font.Log;
import hal8999.font.OptionList;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

public class ScreenPanel extends JPanel implements Machine, MouseListener, MouseMotionListener {
	/**
	 * Index 0 gives the values 1 to 10 with suffix "F" and 1 selected, index 1 four mix choices,
	 * index 2 three rotation labels; any other index returns null.
	 */
	public static final OptionList createOptions(final int index) {
		OptionList ol = null;
		switch (index) {
		case 0:
			ol = new OptionList(new int[]{1,2,3,4,5,6,7,8,9,10}, "", "F", 1);
			break;
		case 1:
			ol = new OptionList(new String[]{"No Mix", "Type #0", "Type #1", "Type #2"}, 0);
			break;
		case 2:
			ol = new OptionList(new String[]{"default :     \u20e2","Rotate :     \u20e2  \u2938","Rotate : \u2939  \u20e2"}, 0);
			break;
		}
		return ol;
	}


	private final int sourceWidth;
	private final int sourceHeight;
	/**
	 * Taken from config.quality; 100 means uniform scaling, any other value stretches height by
	 * scaleY = scaleX * scalePercent / 100.
	 */
	private final int scalePercent;
	private int pixelWidth;
	private int pixelHeight;
	private int[] pixels;
	private MemoryImageSource pixelSource;
	private Image image;
	private boolean solidFill;
	private boolean reversed;
	private int paddingX;
	private int paddingY;
	/**
	 * The dirty bounds are in source pixels; endFrame treats max below min as nothing to redraw.
	 */
	private int dirtyMinX;
	private int dirtyMaxX;
	private int dirtyMinY;
	private int dirtyMaxY;
	private boolean flipped;
	private int fillColor;
	private Container contentPane;
	/**
	 * The colour last given to the content pane; endFrame compares against it to skip redundant
	 * updates.
	 */
	private int backgroundColor = 0xffffffff;
	private float scale;
	private float scaleX;
	private float scaleY;
	private int width;
	private int height;
	private int rotation;
	private int outerWidth;
	private int outerHeight;
	// screenshot
	private File screenshotFile;
	/**
	 * Blend buffer for multi-frame screenshots; element 0 set to 0 means it has not yet been
	 * seeded.
	 */
	private int[] previousPixels;
	private int screenshotCount;
	private int screenshotInterval;	// -1 for single
	private boolean screenshotPending;
	private Image overlay;

	private Robot robot;

	public ScreenPanel(final EmulatorWindow window, final int width, final int height, final MachineConfig config) {
		contentPane = window.getContentPane();

		sourceWidth = width;
		sourceHeight = height;
		scalePercent = config.quality;

		flipped = config.redrawMode;

		setScale(config.windowBounds[0], config.pivotControl.selected);

		setOpaque(true);
		setDoubleBuffered(false);
		enableInputMethods(false);

		addKeyListener(window);

		// If Robot cannot be created, the stack trace is printed and robot stays null.
		try {
			robot = new Robot();
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a 256x192 source at 200 percent with scalePercent 100, scale is 2.0 and the size
	 * 512x384; with scalePercent 120, scaleY is 2.4 and height 460. Only the fields of the chosen
	 * branch are updated. Any rotation other than 0 swaps the outer size.
	 */
	public final void setScale(final int percent, final int rotationValue) {
		if (scalePercent == 100) {
			scale = percent / 100.0f;
			width = sourceWidth * percent / 100;
			height = sourceHeight * percent / 100;
		} else {
			scaleX = percent / 100.0f;
			scaleY = scaleX*scalePercent/100.0f;
			width = (int) (sourceWidth * scaleX);
			height = (int)(sourceHeight * scaleY);
		}
		rotation = rotationValue;
		if (rotationValue == 0) {
			outerWidth = width;
			outerHeight = height;
		} else {
			outerWidth = height;
			outerHeight = width;
		}

		setPreferredSize(new Dimension(outerWidth, outerHeight));
		setSize(outerWidth, outerHeight);
	}


	/**
	 * Returns corrected source-x of given point(in panel context)
	 * @param e point with panel context
	 * @return scaled-unscaled x
	 */
	private int toSourceX(final MouseEvent e) {
		if (scalePercent == 100) {
			if (scale == 1.0f) {
				if (rotation == 0) return e.getX();
				else if (rotation == 1) return e.getY();
				else return sourceWidth-e.getY();
			} else {
				if (rotation == 0) return (int) (e.getX() / scale);
				else if (rotation == 1) return (int) (e.getY() / scale);
				else return sourceWidth-(int) (e.getY() / scale);
			}
		} else {
			if (rotation == 0) return (int) (e.getX() / scaleX);
			else if (rotation == 1) return (int) (e.getY() / scaleY);
			else return sourceWidth-(int) (e.getY() / scaleY);
		}
	}
	/**
	 * Returns corrected source-y of given point(in panel context)
	 * @param e point with panel context
	 * @return scaled-unscaled y
	 */
	private int toSourceY(final MouseEvent e) {
		if (scalePercent == 100) {
			if (scale == 1.0f) {
				if (rotation == 0) return e.getY();
				else if (rotation == 2) return e.getX();
				else return sourceHeight-e.getX();
			} else {
				if (rotation == 0) return (int) (e.getY() / scale);
				else if (rotation == 2) return (int) (e.getX() / scale);
				else return sourceHeight-(int) (e.getX() / scale);
			}
		} else {
			if (rotation == 0) return (int) (e.getY() / scaleY);
			else if (rotation == 2) return (int) (e.getX() / scaleX);
			else return sourceHeight-(int) (e.getX() / scaleX);
		}
	}

	public final void setOverlay(final Image image) {
		overlay = image;
		repaintRegion(0,0,width,height);
	}

	/**
	 * rotation aware repaint helper routine
	 */
	private void repaintRegion(final int x, final int y, final int w, final int h) {
		if (rotation == 0) {
			paintImmediately(x, y, w, h);
		} else {
			if (rotation == 1) {
				paintImmediately(height-y-h, x, h, w);
			} else {
				paintImmediately(y, width-x-w, h, w);
			}
		}
	}


	protected final void paintComponent(final Graphics g) {
		// The rotation plus translation puts the unrotated picture's area back inside the panel,
		// so later drawing can use unrotated width and height.
		if (rotation != 0) {
			if (rotation == 1) {
				((Graphics2D) g).rotate(Math.PI / 2);
				((Graphics2D) g).translate(0, -height);
			} else {
				((Graphics2D) g).rotate(-Math.PI / 2);
				((Graphics2D) g).translate(-width, 0);
			}
		}

		// Before a pixel array has been supplied there is no image, so only the normal background
		// is painted.
		if (image == null) {
			super.paintComponent(g);
		} else {
			// After fillSolid the screen is one flat colour until endFrame pushes new pixels and
			// clears solidFill.
			if (solidFill) {
				g.setColor(new Color(fillColor));
				g.fillRect(0, 0, width, height);
			} else {
				g.drawImage(image, 0, 0, width, height, 0, 0, sourceWidth, sourceHeight, null);
			}
		}
		if (overlay == null)
			return;
		// The overlay's top-left sourceWidth by sourceHeight area is scaled to the same
		// destination as the screen.
		g.drawImage(overlay, 0, 0, width, height, 0, 0, sourceWidth, sourceHeight, null);
	}


	public String getToolTipText(final MouseEvent event) {
		if (tooltipProvider == null)
			return null;
		return tooltipProvider.touchText(toSourceX(event), toSourceY(event));
	}

	/**
	 * Bit 0 records whether this panel is registered as its own mouse listener; the other bits
	 * control the motion listener.
	 */
	private int listenerFlags;
	private void setMouseTracking(boolean flag) {
		int mask = 1;
		int newflags = flag ? (listenerFlags | mask) : (listenerFlags & ~mask);
		// Listeners change only when bit 0 actually flips, so the panel is never added twice.
		if ((newflags & mask) != (listenerFlags & mask)) {
			if (newflags == 0) {
				this.removeMouseListener(this);
			} else if (listenerFlags == 0) {
				this.addMouseListener(this);
			}
			if ((newflags & ~mask) == 0 && (listenerFlags & ~mask) > 0) {
				this.removeMouseMotionListener(this);
			} else if ((newflags & ~mask) > 0 && (listenerFlags & ~mask) == 0) {
				this.addMouseMotionListener(this);
			}
			listenerFlags = newflags;
		}
	}

	/**
	 * Passes the press to the provider in source pixel coordinates.
	 */
	public void mousePressed(final MouseEvent e) {
		if (tooltipProvider == null)
			return;
		tooltipProvider.touch(toSourceX(e), toSourceY(e));
	}
	public void mouseReleased(final MouseEvent e) {
	}
	public void mouseClicked(final MouseEvent e) {
	}
	public void mouseEntered(final MouseEvent e) {
	}
	public void mouseExited(final MouseEvent e) {
	}
	public void mouseMoved(final MouseEvent e) {
	}
	public void mouseDragged(final MouseEvent e) {
	}


	/**
	 * The caller's array is adopted and shared with the image source; it is filled with the colour
	 * and the panel switches to solid fill.
	 */
	public final void fillPixels(final int[] pixels1, final int color) {
		fillColor = color;
		allocatePixels(pixels1, true);
		fillSolid(color);
	}
	/**
	 * Adopts the caller's array without filling it, and turns solid fill off so the image is
	 * drawn.
	 */
	public final void fillPixelsFlag(final int[] pixels1, final int color, final boolean dummy) {
		fillColor = color;
		solidFill = false;
		allocatePixels(pixels1, false);
	}
	/**
	 * The array is read as rows of sourceWidth pixels; setAnimated(true) is needed so that later
	 * newPixels calls reach the image.
	 */
	private void allocatePixels(final int[] pixels1, final boolean fillFlag) {
		pixels = pixels1;
		previousPixels = new int[pixels.length];
		pixelWidth = sourceWidth;
		pixelHeight = sourceHeight;
		if (fillFlag)
			Arrays.fill(pixels1, fillColor);
		pixelSource = new MemoryImageSource(sourceWidth, sourceHeight, pixels1, 0, sourceWidth);
		pixelSource.setAnimated(true);
		image = createImage(pixelSource);
	}

	/**
	 * Needs an image, so fillPixels or fillPixelsFlag must have run.
	 */
	public final void exit() {
		image.flush();
	}

	public final void fillSolid(final int rgb) {
		backgroundColor = rgb;

		contentPane.setBackground(new Color(rgb));
		fillColor = rgb;
		solidFill = true;
		repaintRegion(0, 0, width, height);
	}

	/**
	 * Padding of 8 columns and 1 row is added to the dirty maxima in endFrame. In flipped mode the
	 * whole screen is marked up front, with maxima chosen so the padded size equals the source
	 * size, and markDirty is ignored; otherwise the bounds start inverted.
	 */
	public final void startFrame() {
		paddingX = 8;
		paddingY = 1;
		reversed = flipped;
		if (reversed) {
			dirtyMinX = 0;
			dirtyMaxX = sourceWidth-paddingX;
			dirtyMinY = 0;
			dirtyMaxY = sourceHeight-paddingY;
		} else {
			dirtyMinX = sourceWidth;
			dirtyMaxX = 0;
			dirtyMinY = sourceHeight;
			dirtyMaxY = 0;
		}
	}
	/**
	 * X widens both bounds, and dirtyMaxY takes the y of the most recent call.
	 */
	public final void markDirty(final int x, final int y) {
		if (reversed) return;

		if (x < dirtyMinX) dirtyMinX = x;
		if (x > dirtyMaxX) dirtyMaxX = x;
		if (y < dirtyMinY) dirtyMinY = y;
		dirtyMaxY = y;
	}
	/**
	 * Each capture frame writes one PNG; when blending, the first frame seeds the buffer, later
	 * ones are blended in, and after the last one the blend is written too, so 3 frames give 4
	 * files.
	 */
	public final void endFrame(final int backgroundColor1) {
		if (screenshotCount > 0) {
			final File of = Log.nextFile(screenshotFile, ".png");
			Log.info("ScreenShot", of);
			ImageWriter.write(of, pixels, pixelWidth, pixelHeight, 0, 0);
			screenshotCount--;
			if (screenshotInterval >= 0) {
				if (previousPixels[0] == 0) {
					System.arraycopy(pixels, 0, previousPixels, 0, previousPixels.length);
				} else {
					ImageWriter.blend(previousPixels, pixelWidth, pixelHeight, pixels, screenshotInterval, false);
					if (screenshotCount == 0) {
						final File opf = Log.nextFile(screenshotFile, ".png");
						Log.info("ScreenShot", opf);
						ImageWriter.write(opf, previousPixels, pixelWidth, pixelHeight, 0, 0);
					}
				}
			}
		}

		// The content pane background changes only when the frame's colour differs from the last
		// one set.
		if (backgroundColor1 != backgroundColor) {
			backgroundColor = backgroundColor1;
			contentPane.setBackground(new Color(backgroundColor));
		}
		if (dirtyMaxX < dirtyMinX) return;

		// Dirty x 10 to 20 and y 5 to 7 give a rectangle at (10, 5) of size 18 by 3.
		final int nx = dirtyMinX;
		final int ny = dirtyMinY;
		final int nw = dirtyMaxX + paddingX - nx;
		final int nh = dirtyMaxY + paddingY - ny;

		// Only this rectangle of the shared array is sent to the image; solidFill is turned off so
		// the picture shows again.
		pixelSource.newPixels(nx, ny, nw, nh);
		solidFill = false;

		// At scale 1.0 the source rectangle is repainted as it is; in the stretched path one extra
		// row covers rounding, so nh 3 at scaleY 2.4 repaints 8 rows.
		if (scalePercent == 100) {
			if (scale == 1.0f) {
				repaintRegion(nx, ny, nw, nh);
				return;
			} else {
				repaintRegion((int) (nx * scale), (int) (ny * scale), (int) (nw * scale), (int) (nh * scale));
			}
		}
		repaintRegion((int)(nx*scaleX), (int)(ny*scaleY), (int)(nw*scaleX), 1+(int)(nh*scaleY));
	}

	public final void setBackgroundColor(final int rgb) {
		backgroundColor = rgb;
		contentPane.setBackground(new Color(rgb));
		this.setBackground(new Color(rgb));
	}


	public final void setOpaqueBackground(final int value) {
		backgroundColor = value;
		// Colour(int) builds an opaque colour, while backgroundColor keeps the value exactly as
		// passed.
		contentPane.setBackground(new Color(0xff000000 | value));
		this.setBackground(new Color(0xff000000 | value));
	}
	/**
	 * Writes one PNG of the current pixels at once, unless a multi-frame capture is still running.
	 */
	public final void loadScript(final File baseFile) {
		if (screenshotCount > 0) {
			Log.showNotice("ScreenShot", "busy");
			return;
		} else {
			final File shotFile = Log.nextFile(baseFile, ".png");
			Log.info("ScreenShot", shotFile);
			ImageWriter.write(shotFile, pixels, pixelWidth, pixelHeight, 0, 0);
			return;
		}
	}
	/**
	 * Starts capturing screenshots over the given number of frames.
	 */
	public final void saveFile(final File baseFile, final int frames, final int mixStrength) {
		// The files are written later by endFrame; zeroing element 0 marks the blend buffer
		// unseeded, one frame means no blending, and zero frames capture nothing.
		if (screenshotCount > 0) {
			Log.showNotice("ScreenShot", "busy");
			return;
		}
		screenshotFile = baseFile;

		previousPixels[0] = 0;
		screenshotCount = frames;
		screenshotInterval = frames==1 ? -1 : mixStrength;
		screenshotPending = false;
	}
	public final void changeCursor(final Cursor cursor) {
		setCursor(cursor);
	}

	public final boolean toggleFlipped() {
		// The new value takes effect at the next startFrame.
		return (this.flipped = !this.flipped);
	}



	private Machine tooltipProvider;
	/**
	 * Null detaches the provider and stops mouse handling and tooltips; otherwise presses and
	 * tooltip requests go to the given item.
	 */
	public final void copyFrom(final Machine item) {
		if (item == null) {
			setMouseTracking(false);
			setToolTipText(null);
			tooltipProvider = null;
			return;
		}
		tooltipProvider = item;
		setMouseTracking(true);
		// a non-null tip text registers the panel with the tooltip manager
		setToolTipText("");
	}
}
