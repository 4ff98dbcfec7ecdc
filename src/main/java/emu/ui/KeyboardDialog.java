/*
 * Keyboard window for the emulator: a dialog owned by the emulator window that holds a keyboard
 * panel, sizes itself to fit that panel and sends its key events to the window. Closing hides the
 * dialog rather than disposing it, then calls the window's clearVkey.
 */
package emu.ui;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

public final class KeyboardDialog extends JDialog
{
    private EmulatorWindow emulatorWindow;
    
    public KeyboardDialog(EmulatorWindow emulatorWindow, JPanel keyboardPanel, int padSize)
    {
        super(emulatorWindow, "Keyboard");
        this.emulatorWindow = emulatorWindow;

        // Input methods are turned off so keystrokes arrive as plain key events for the window's
        // listener.
        enableInputMethods(false);
        addKeyListener(emulatorWindow);
        
        Container contentPane = getContentPane();      
        // The horizontal gap padSize pads both sides of the centered panel; the vertical gap is
        // fixed at 8 pixels.
        contentPane.setLayout(new FlowLayout(FlowLayout.CENTER, padSize, 8));
        contentPane.setBackground(keyboardPanel.getBackground());
        contentPane.add(keyboardPanel);
        
        setResizable(false);
        pack();
    }
    
    /**
     * Because the superclass handler is never called, window events reach no registered window
     * listeners; only closing is acted on.
     */
    protected final void processWindowEvent(WindowEvent e)
    {
        switch(e.getID())
        {
        case WindowEvent.WINDOW_CLOSING:
            setVisible(false);
            emulatorWindow.clearVkey();
            break;
        default:
            break;
        }
    }
}
