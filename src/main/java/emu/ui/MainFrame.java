/*
 * Top-level window that ends the program through Log.shutdown when it is closed and moves keyboard
 * focus to itself when it first opens. Its key, action and most mouse callbacks are empty.
 */
package emu.ui;

import hal8999.font.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

public final class MainFrame extends JFrame implements ActionListener, KeyListener, MouseListener {

	/**
	 * Overrides the JFrame method without calling super, so other window events are not passed on
	 * to window listeners.
	 */
	protected final void processWindowEvent(final WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			Log.shutdown("*** bye ***\n");
		} else if (e.getID() == WindowEvent.WINDOW_OPENED) {
			// Focus is requested for both the content pane and the frame once the window first
			// opens.
			getContentPane().requestFocus();
			this.requestFocus();
		}
	}

	public final void mousePressed(final MouseEvent e) {
		// Swing reports the popup trigger on the press on some platforms and on the release on
		// others, so both handlers check it.
		if (e.isPopupTrigger()) {
			((JPopupMenu)null).show((JComponent) e.getSource(), e.getX(), e.getY());
			e.consume();
		}
	}
    public final void mouseReleased(final MouseEvent e)
    {
        if(e.isPopupTrigger())
        {
            ((JPopupMenu)null).show((JComponent)e.getSource(), e.getX(), e.getY());
            e.consume();
        }
    }
    public final void mouseClicked(final MouseEvent e) {
    }
    public final void mouseEntered(final MouseEvent e) {
    }

    public final void mouseExited(final MouseEvent e) {
    }

	public final void keyPressed(final KeyEvent arg0) {
	}
	public final void keyReleased(final KeyEvent arg0) {
	}
	public final void keyTyped(final KeyEvent arg0) {
	}

	public final void actionPerformed(final ActionEvent ev) {
	}
}
