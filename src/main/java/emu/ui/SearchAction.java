/*
 * Enter-key action for a search or replace field: with Shift held it runs the editor's search or
 * replace in mode 1 (previous), otherwise in mode 2 (next).
 */
package emu.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

final class SearchAction extends AbstractAction
{
    private MemoryEditorPanel editor;
    private boolean replaceMode;
    
    SearchAction(MemoryEditorPanel editor, boolean replaceMode)
    {
        this.editor = editor;
        this.replaceMode = replaceMode;
    }
    
    public final void actionPerformed(ActionEvent e)
    {
        int mod = e.getModifiers();
        boolean shift = (mod & KeyEvent.SHIFT_MASK) != 0;
        
        if(replaceMode)
            editor.replace(shift ? 1 : 2);
        else
            editor.search(shift ? 1 : 2);
    }
}
