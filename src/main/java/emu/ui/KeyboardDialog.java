package emu.ui;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

public final class KeyboardDialog extends JDialog
{
    private EmulatorWindow editorWindow;
    
    public KeyboardDialog(EmulatorWindow emulatorWindow, JPanel keyboardEditor, int padSize)
    {
        super(emulatorWindow, "Keyboard");
        editorWindow = emulatorWindow;

        enableInputMethods(false);
        addKeyListener(emulatorWindow);
        
        Container contentPane = getContentPane();      
        contentPane.setLayout(new FlowLayout(FlowLayout.CENTER, padSize, 8));
        contentPane.setBackground(keyboardEditor.getBackground());
        contentPane.add(keyboardEditor);
        
        setResizable(false);
        pack();
    }
    
    protected final void processWindowEvent(WindowEvent e)
    {
        switch(e.getID())
        {
        case WindowEvent.WINDOW_CLOSING:
            setVisible(false);
            editorWindow.clearVkey();
            break;
        default:
            break;
        }
    }
}
