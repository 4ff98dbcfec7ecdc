/*
 * Shows a keyboard picture whose key rectangles come from a tab-separated map and turns mouse
 * presses and drags on it into key presses and releases. Picture and map come from files on disk
 * when present, otherwise from classpath resources. parseMap builds the hit regions and links keys
 * that share a code into rings, so one press can repaint every copy of that key. The subclass
 * decides in onPress and onRelease whether a key is handled, and the states array marks which keys
 * are drawn darkened. loadImages must run before any painting or mouse handling, since it creates
 * the grid, the rings and states.
 */
package emu.ui;

import hal8999.blocks.Machine;
import hal8999.font.Log;
import hal8999.hexedit.HitRegionMap;
import hal8999.hexedit.SwingHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public abstract class KeyMapPanel extends JPanel implements MouseListener, MouseMotionListener {
	/**
	 * Half-transparent black laid over every key whose state is not 0.
	 */
	private static final Color overlayColor = new Color(0, 0, 0, 128);
	private Image image;
	private int width;
	private int height;
	private HitRegionMap grid;
	/**
	 * After parseMap, each entry points to another key with the same code, forming a ring; a key
	 * with a unique code points to itself.
	 */
	private int[] groupPrev;
	/**
	 * Ring over keys sharing both code and group number; during parsing it briefly holds each
	 * key's raw group number instead.
	 */
	private int[] groupNext;
	/**
	 * release always resets this to -1; mouseExited and mouseDragged treat any other value as the
	 * key being held.
	 */
	public int pressedIndex = -1;	// input(mouse)
	/**
	 * One entry per key: 0 is drawn plain, any other value darkened; setPressedStates writes 2 or
	 * 0 and init clears only 1.
	 */
	public int[] states;

	/**
	 * Six slots: slot n holds the index of the key whose code is -1-n, so code -1 uses slot 0 and
	 * code -6 uses slot 5; -1 means no such key.
	 */
	private int[] keyIndexByCode;

	protected Machine listener;

	/**
	 * Key events go to the window, while this panel listens to its own mouse and motion events.
	 */
	private KeyMapPanel(final EmulatorWindow window, final Machine listener) {
		this.listener = listener;

		setOpaque(true);
		setDoubleBuffered(false);
		enableInputMethods(false);


		addKeyListener(window);

		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public KeyMapPanel(final EmulatorWindow window, final Machine listener, final String resname, final String filename, final Color bgColor) {
		this(window, listener);
		this.loadImages(resname, filename, bgColor);

	}
	/**
	 * A disk image is used only if the path names an existing regular file; its map path is set
	 * even if that image fails to load, and the resource map is used whenever that file cannot be
	 * opened.
	 */
	public final void loadImages(final String resname, final String filename, final Color bgColor) {
		final Toolkit tk = Toolkit.getDefaultToolkit();

		String file2 = null;

		image = null;
		File f;
		if (filename != null && (f = new File(filename)).exists() && f.isFile()) {
			image = SwingHelper.loadImage(filename, this);
			file2 = Log.replaceExtension(filename, ".map");
		}
		if (image == null) {
			image = SwingHelper.waitForImage(tk.getImage(getClass().getResource(new StringBuffer().append(resname).append(".png").toString())), this);
		}

		InputStream rs = null;
		if (file2 != null)
			try {
				rs = new FileInputStream(file2);
			} catch (final FileNotFoundException e) {
				rs = null;
			}
		if (rs == null)
			rs = getClass().getResourceAsStream(new StringBuffer().append(resname).append(".map").toString());

		parseMap(rs, bgColor);
	}

	/**
	 * The grid is created once and cleared on later reloads, so keyIndexByCode keeps its six slots
	 * and is only reset to -1.
	 */
	private void parseMap(final InputStream rs, final Color bgColor) {
		width = image.getWidth(null);
		height = image.getHeight(null);

		if (grid == null) {
			grid = new HitRegionMap(width, height);
			keyIndexByCode = new int[6];
		} else {
			grid.clear();
		}

		Arrays.fill(keyIndexByCode, -1);

		BufferedReader in = null;
		int gi = 0;
		// Starts with room for 100 keys and grows by 10 each time the index returned by the grid
		// reaches the array length.
		groupNext = new int[100];
		try {
			in = new BufferedReader(new InputStreamReader(rs, "UTF-8"));

			String line;
			int nextX = 0, nextY = 0;
			while ((line = in.readLine()) != null) {
				if (line.length() == 0) continue;

				final StringTokenizer strtok = new StringTokenizer(line, "\t");
				// Only the first tab-separated token is checked, so a line whose first field
				// starts with "//" is skipped.
				if (!strtok.hasMoreTokens() || (line = strtok.nextToken()).startsWith("//")) continue;

				// A "##" line writes its second field, if any, to the log followed by a newline.
				if (line.startsWith("##")) {
					if (strtok.hasMoreTokens()) {
						Log.print(strtok.nextToken());
					}
					Log.print("\n");
					continue;
				}

				// x, y, width, height, code[#group]; a negative x or y continues from the previous key
				final int paren;
				int x = Integer.parseInt(line);
				int y = Integer.parseInt(strtok.nextToken());
				final int w = Integer.parseInt(strtok.nextToken());
				final int h = Integer.parseInt(strtok.nextToken());
				long code;
				int group;
				// For example "-3#2" gives code -3 in group 2, while "0x41" is decoded by
				// Long.decode as 65 with no group.
				if ((paren = (line = strtok.nextToken()).indexOf('#')) >= 0) {
					code = Long.decode(line.substring(0, paren));
					group = Integer.parseInt(line.substring(paren+1));
				} else {
					code = Long.decode(line);
					group = -1;
				}

				// For example, after a key at x 10 with width 20 on row y 40, an x of -1 becomes
				// 30 and a y of -1 becomes 40.
				if (x < 0) x = nextX;
				if (y < 0) y = nextY;
				if ((gi = grid.add(x, y, w, h, code, "TEST")) == groupNext.length) {
					groupNext = Log.growInts(groupNext, 10);
				}
				groupNext[gi] = group;
				// store vkeycode -> keyindex
				if (code < 0 && (-1-(int)code) < keyIndexByCode.length) {
					keyIndexByCode[-1-(int)code] = gi;
				}
				nextX = x+w;
				nextY = y;
			}
		} catch (final IOException e) {
			Log.error("VKEY", e);
		} catch (final NoSuchElementException e) {
			Log.error("VKEY", e);
		} catch (final IndexOutOfBoundsException e) {
			Log.error("VKEY", e);
		} catch (final NumberFormatException e) {
			Log.error("VKEY", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					Log.warn("VKEY", e);
				}
			}
		}

		final int len = grid.length();
		states = new int[len];
		groupPrev = new int[len];
		// link each key to the next key with the same code, wrapping around
		for (int i = 0; i < len; i++) {
			groupPrev[i] = i;
			final long vk = grid.keyAt(i);
			checkgr:{
				final int[] a = groupPrev;
				for (int j = i+1; j < len; j++) if (grid.keyAt(j) == vk) {
					a[i] = j;
					break checkgr;
				}
				for (int j = 0; j < i; j++) {
					if (grid.keyAt(j) == vk) {
						a[i] = j;
						break checkgr;
					}
				}
			}
		}

		// convert groupNext[] (group-DEF to group-REF)
		final int[] a = groupNext;
		groupNext = new int[len];
		for (int i = 0; i < len; i++) {
			final long vk = grid.keyAt(i);
			final int ri = a[i];
			groupNext[i] = i;	// empty
			checkgn:{
				final int[] b = groupNext;
				for (int j = i+1; j < len; j++) if (ri != -1 && a[j] == ri && grid.keyAt(j) == vk) {
					b[i] = j;
					break checkgn;
				}
				for (int j = 0; j < i; j++) {
					if (ri != -1 && a[j] == ri && grid.keyAt(j) == vk) {
						b[i] = j;
						break checkgn;
					}
				}
			}
		}


		setOpaque(true);
		setDoubleBuffered(false);
		enableInputMethods(false);

		// Minimum, maximum and preferred size are all fixed to the picture's size.
		final Dimension d = new Dimension(width, height);
		setMaximumSize(d);
		setMinimumSize(d);
		setPreferredSize(d);

		setBackground(bgColor);
		repaint();
	}

	public final int getImageWidth() {
		return width;
	}

	/**
	 * pressed must hold at least six entries; only keys registered with codes -1 to -6 change.
	 */
	public final void setPressedStates(final boolean[] pressed) {
		for (int i = 0; i < 6; i++) {
			final int gi;
			if ((gi = keyIndexByCode[i]) != -1) {
				states[gi] = pressed[i] ? 2 : 0;
			}
		}
		repaint();
	}

	/**
	 * Clears only state 1 and leaves other non-zero states, such as the 2 set by setPressedStates,
	 * in place.
	 */
	public final void init() {
		for (int i = 0; i < states.length; i++) {
			if (states[i] == 1) {
				states[i] = 0;
			}
		}
		repaint();
	}


	/**
	 * Does not change states itself; if onPress returns false, every key in the groupNext ring is
	 * repainted at once. The loop ends because the ring always returns to keyIndex.
	 */
	private void press(final int keyIndex, final boolean button1Down) {
		boolean handled = onPress(keyIndex, grid.keyAt(keyIndex), button1Down);
		if (handled) return;

		int tidx = keyIndex;
		do {
			paintImmediately(grid.getRegion(tidx));
		} while ((tidx = groupNext[tidx]) != keyIndex);
	}
	protected abstract boolean onPress(int keyIndex, long ks, boolean button1Down);
	/**
	 * pressedIndex is reset before the subclass callback runs, so onRelease sees it as -1.
	 */
	private void release(final int keyIndex, final boolean button1Down) {
		pressedIndex = -1;		// input(mouse)
		boolean handled = onRelease(keyIndex, grid.keyAt(keyIndex), button1Down);
		if (handled) return;

		int tidx = keyIndex;
		do {
			paintImmediately(grid.getRegion(tidx));
		} while ((tidx = groupNext[tidx]) != keyIndex);
	}
	protected abstract boolean onRelease(int keyIndex, long ks, boolean button1Down);
	/**
	 * Walks the groupPrev ring, skipping keyIndex itself, and returns false as soon as any other
	 * key with the same code is not 0; a key with a unique code is always idle.
	 */
	protected final boolean isGroupIdle(final int keyIndex) {
		for (int gi = groupPrev[keyIndex]; gi != keyIndex; gi = groupPrev[gi]) {
			if (states[gi] != 0) return false;
		}
		return true;
	}
	/**
	 * Sets the state of keyIndex and of every key in its groupNext ring without repainting them.
	 */
	public final void setGroupState(final int keyIndex, final int state) {
		int tidx = keyIndex;
		do {
			states[tidx] = state;
		} while ((tidx = groupNext[tidx]) != keyIndex);
	}


	/**
	 * The picture is drawn unscaled, and only the part of each darkened key inside the clip area
	 * is filled.
	 */
	protected final void paintComponent(final Graphics g) {
		super.paintComponent(g);

		g.drawImage(image, 0, 0, width, height, 0, 0, width, height, null);

		g.setColor(overlayColor);
		final Rectangle r = g.getClipBounds();
		final int len = states.length;
		for (int i = 0; i < len; i++) {
			if (states[i] != 0) {
				final Rectangle r2 = grid.getRegion(i).intersection(r);
				if (!r2.isEmpty())
					g.fillRect(r2.x, r2.y, r2.width, r2.height);
			}
		}
	}

	/**
	 * The flag passed on is true when the first mouse button is held; a press outside every key is
	 * ignored but still consumed.
	 */
	public final void mousePressed(final MouseEvent e) {
		int index;
		if ((index = grid.find(e.getX(), e.getY())) != -1) {
			press(index, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
		}
		e.consume();
	}
	public final void mouseReleased(final MouseEvent e) {
		int index;
		if ((index = grid.find(e.getX(), e.getY())) != -1) {
			release(index, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
		}
		e.consume();
	}
	public final void mouseClicked(final MouseEvent e) {
	}
	public final void mouseEntered(final MouseEvent e) {
	}
	/**
	 * Releases the held key when the pointer leaves the panel, so it does not stay pressed.
	 */
	public final void mouseExited(final MouseEvent e) {
		// or drag beyond view
		if (pressedIndex != -1) {
			release(pressedIndex, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
		}
		e.consume();
	}
	public final void mouseMoved(final MouseEvent e) {
	}
	/**
	 * While a key is held, moving onto another key, or off all keys, releases it and presses the
	 * new one if there is one; with no key held, the key under the pointer is pressed.
	 */
	public final void mouseDragged(final MouseEvent e) {
		if (pressedIndex != -1) {
			int index;
			if ((index = grid.find(e.getX(), e.getY())) != pressedIndex) {
				release(pressedIndex, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
				if (index != -1) {
					press(index, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
				}
			}
		} else {
			int index;
			if ((index = grid.find(e.getX(), e.getY())) != -1) {
				press(index, (e.getModifiers() & InputEvent.BUTTON1_MASK) > 0);
			}
		}
		e.consume();
	}

}
