/*
 * Right-click menu for the source editor that wraps the editor's existing select-all and clipboard
 * actions, the Update action the editor registers, and undo and redo entries. It listens to mouse
 * events on the editor and, just before showing, enables each entry from the editor's current
 * selection, modified flag and undo history.
 */
package emu.ui;

import hal8999.hexedit.SwingHelper;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class EditorPopupMenu extends JPopupMenu implements MouseListener
{
	private SourceEditor editor;
	private JMenuItem copyItem;
	private JMenuItem cutItem;
	private JMenuItem pasteItem;
	private JMenuItem updateItem;
	private JMenuItem undoItem;
	private JMenuItem redoItem;
	
	public EditorPopupMenu (SourceEditor editor)
	{
		super ();
		this.editor = editor;
		JMenuItem selectAllItem = null;
		// Standard text actions are matched by their Action.NAME; each entry must be found here,
		// since the later add and setEnabled calls use these items directly.
		Action[] actions = editor.getActions ();
		for (int idx = 0;  idx < actions.length;  idx++) {
			String name;
			if ((name = (String)actions[idx].getValue (Action.NAME)).equals ("select-all")) {
				selectAllItem = new JMenuItem (actions[idx]);
				selectAllItem.setText ("Select All");
			}
			else if (name.equals ("copy-to-clipboard")) {
				this.copyItem = new JMenuItem (actions[idx]);
				this.copyItem.setText ("Copy");
			}
			else if (name.equals ("cut-to-clipboard")) {
				this.cutItem = new JMenuItem (actions[idx]);
				this.cutItem.setText ("Cut");
			}
			else if (name.equals ("paste-from-clipboard")) {
				this.pasteItem = new JMenuItem (actions[idx]);
				this.pasteItem.setText ("Paste");
			}
		}
		ActionMap map = editor.getActionMap ();
		Object[] keys = map.keys ();
		// Only the map's own keys are scanned and actions without a NAME are skipped; Update is
		// matched by the display name SourceEditor gives it, not by its key.
		for (int idx = 0;  idx < keys.length;  idx++) {
			String name;
			Action action = map.get (keys[idx]);
			if ((name = (String)action.getValue (Action.NAME)) != null)
				if (name.equals ("Update"))
					this.updateItem = new JMenuItem (action);
		}
		this.add (selectAllItem);
		this.add (this.copyItem);
		this.add (this.cutItem);
		this.add (this.pasteItem);
		this.addSeparator ();
		this.add (this.updateItem);
		this.addSeparator ();
		this.undoItem = SwingHelper.addPopupMenuItem (editor, this, "Undo", "undo");
		this.redoItem = SwingHelper.addPopupMenuItem (editor, this, "Redo", "redo");
		editor.addMouseListener (this);
	}
	
	/**
	 * Popup triggers arrive on press on some platforms and on release on others, so both events
	 * run the same check.
	 */
	public final void mousePressed (MouseEvent event) {
		this.mouseReleased (event);
	}
	public final void mouseReleased (MouseEvent event) {
		if (!this.isEnabled ())
			return;
		if (event.isPopupTrigger ()) {
			boolean hasSelection;
			this.copyItem.setEnabled (hasSelection = this.editor.hasSelection ());
			this.cutItem.setEnabled (hasSelection);
			this.updateItem.setEnabled (this.editor.isModified ());
			this.undoItem.setEnabled (this.editor.canUndo ());
			this.redoItem.setEnabled (this.editor.canRedo ());
			// The source is the editor, since this listener is only added to it; consuming marks
			// the trigger as handled.
			this.show ((JComponent)event.getSource (), event.getX (), event.getY ());
			event.consume ();
		}
	}
	public final void mouseClicked (MouseEvent event) {
	}
	public final void mouseEntered (MouseEvent event) {
	}
	public final void mouseExited (MouseEvent event) {
	}
}
