/*
 * Action that prints the memory editor's current selection to the log in mode 1, the plain memory
 * dump, instead of copying it to the clipboard.
 */
package emu.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DumpAction extends AbstractAction
{
    private MemoryEditorPanel editor;
    private int mode;
    private boolean disabled;
    
    DumpAction(MemoryEditorPanel editor)
    {
        this.editor = editor;
        this.mode = 1;
        disabled = false;
    }
    
    public final void actionPerformed(ActionEvent e)
    {
        editor.copyOrDump(mode, false);
    }

}
