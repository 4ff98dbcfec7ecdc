package hal8999.hexedit;

import hal8999.blocks.Machine;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Context menu for the editor, built from the editor's own ActionMap so menu items share each
 * action's name and key binding.
 */
public final class EditorPopupMenu extends JPopupMenu
	implements MouseListener
{
	private BinEditor editor;
	private JMenuItem fillItem;

	public EditorPopupMenu(BinEditor editor, Machine m)
	{
		this.editor = editor;
		// A null machine is allowed; then no handler is attached.
		if(m!=null) m.attachHandler(this);

		//try to find standard menu items
		JMenuItem selAllItem = null;
		JMenuItem copyItem = null;
		JMenuItem pasteItem = null;
		JMenuItem backupItem = null;
		JMenuItem restoreItem = null;

		// Items are matched by the action's NAME value, not by map key, so renaming an action
		// drops it from this menu.
		ActionMap actionMap = editor.getActionMap();
		Object[] keys = actionMap.keys();

		for(int i=0; i<keys.length; ++i)
		{
			Action action = actionMap.get(keys[i]);
			String name = (String)action.getValue(Action.NAME);

			//check for known action name
			if(name!=null)
			{
				if(name.equals("Select All"))
				{
					//get known bindings of action
					selAllItem = new JMenuItem(action);
					// The editor is also told of the click, in addition to the action itself
					// running.
					selAllItem.addActionListener(editor);
				}
				else if(name.equals("Copy"))
				{
					//get known bindings of action
					copyItem = new JMenuItem(action);
					copyItem.addActionListener(editor);
				}
				else if(name.equals("Paste"))
				{
					//get known bindings of action
					pasteItem = new JMenuItem(action);
					pasteItem.addActionListener(editor);
				}
				else if(name.equals("Backup"))
				{
					//get known bindings of action
					backupItem = new JMenuItem(action);
					backupItem.addActionListener(editor);
				}
				else if(name.equals("Restore"))
				{
					//get known bindings of action
					restoreItem = new JMenuItem(action);
					restoreItem.addActionListener(editor);
				}
			}
		}

		//add the found menu items
		add(selAllItem);
		add(copyItem);
		add(pasteItem);
		add(backupItem);
		add(restoreItem);
		addSeparator();

		// Kept so its label can be refreshed each time the menu opens.
		this.fillItem = SwingHelper.addPopupMenuItem(editor, this, "Fill", "fill");

		//add self to editor
		editor.addMouseListener(this);
	}

	/**
	 * check for popup event and show menu
	 */
	public final void mouseReleased(MouseEvent e)
	{
		//check for popup trigger event
		if(e.isPopupTrigger())
		{
			// The label is rebuilt on every opening so it shows the editor value at that moment.
			this.fillItem.setText("Fill:0x"+this.editor.getValue());
			show((JComponent)e.getSource(), e.getX(), e.getY());
			e.consume();
		}
	}

	/**
	 * empty
	 */
	public final void mouseExited(MouseEvent e) {}

	public final void mouseEntered(MouseEvent e) {}

	/**
	 * Some platforms raise the popup trigger on press and others on release, so both paths run the
	 * same check.
	 */
	public final void mousePressed(MouseEvent e) { mouseReleased(e); }

	public final void mouseClicked(MouseEvent e) {}
}
