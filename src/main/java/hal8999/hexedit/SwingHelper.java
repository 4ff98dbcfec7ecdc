/*
 * Static Swing helpers that share no state: system-clipboard text, font, image and cursor loading,
 * colour adjustment and comparison, and menus built from an OptionList. Explicit option lists
 * become check boxes, and implicit ones become a radio group. The open and save dialogs are set up
 * the same way from a starting file or directory, then screen the chosen file through an optional
 * FileFilter, usually an ExtensionFileFilter from createFilter or createExtensionFilter.
 */
package hal8999.hexedit;

import hal8999.font.Log;
import hal8999.font.OptionList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public final class SwingHelper
{
	public static final Color accentColor=Color.orange;


	/**
	 * Returns null when the clipboard content cannot be read as a string or reading fails with an
	 * I/O error.
	 */
	public static String getClipboardText()
	{
		Clipboard clip=Toolkit.getDefaultToolkit().getSystemClipboard();
		try
		{
			Transferable t=clip.getContents(null);
			return (String)t.getTransferData(DataFlavor.stringFlavor);
		}
		catch (UnsupportedFlavorException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static void setClipboardText(String str)
	{
		Clipboard clip=Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection selection=new StringSelection(str);
		// The selection serves as both the contents and the clipboard owner.
		clip.setContents(selection,selection);
	}


	/**
	 * Reads a TrueType font through a buffer that the finally block always closes. On an I/O or
	 * format error the trace is printed and null returned; otherwise the font is derived to size
	 * 16.
	 */
	public static Font loadFont(InputStream in)
	{
		Font f=null;

		BufferedInputStream bin=null;
		try
		{
			bin=new BufferedInputStream(in);
			f=java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT,bin);
		}
		catch (java.io.IOException e)
		{
			f=null;
			e.printStackTrace();
		}
		catch (java.awt.FontFormatException e)
		{
			f=null;
			e.printStackTrace();
		}
		finally
		{
			if (bin!=null)
			{
				try{bin.close();}catch (Exception e){e.printStackTrace();}
			}
		}

		if (f==null) return null;
		return f.deriveFont((float)16);
	}


	/**
	 * Colours whose channel sum is below 64 move 10% of the way toward white, and all others lose
	 * 10% per channel. For example, (20,20,20) becomes (43,43,43), since 20+(int)(235*0.1)=43,
	 * while (200,100,0) becomes (180,90,0).
	 */
	public static Color adjustBrightness(Color c)
	{
		int red,green,blue;

		red=c.getRed();
		green=c.getGreen();
		blue=c.getBlue();

		if ((red+green+blue)<64)
		{
			return new Color(red+(int)((255-red)*0.1),
				green+(int)((255-green)*0.1),
				blue+(int)((255-blue)*0.1));
		}
		else
		{
			return new Color(red-(int)(red*0.1),
				green-(int)(green*0.1),
				blue-(int)(blue*0.1));
		}
	}


	/**
	 * Colours are similar when their summed per-channel absolute differences stay below 256;
	 * (255,0,0) and (200,40,0) differ by 95 and match.
	 */
	public static boolean isSimilarColor(Color c1,Color c2)
	{
		if ((Math.abs(c1.getRed()-c2.getRed()) + Math.abs(c1.getGreen()-c2.getGreen()) + Math.abs(c1.getBlue()-c2.getBlue()))<256)
		{
			return true;
		}
		return false;
	}


	public static JMenuItem addMenuItem(ActionListener listener,JMenu menu,String label,String command,Color color)
	{
		JMenuItem item;

		item=new JMenuItem(label);
		if (color!=null) item.setForeground(color);
		item.setActionCommand(command);
		item.addActionListener(listener);
		menu.add(item);

		return item;
	}


	public static JCheckBoxMenuItem addCheckBoxMenuItem(ActionListener listener,JMenu menu,String label,String command,boolean state)
	{
		JCheckBoxMenuItem item;

		item=new JCheckBoxMenuItem(label,state);
		item.setActionCommand(command);
		item.addActionListener(listener);
		menu.add(item);

		return item;
	}


	public static JMenuItem addPopupMenuItem(ActionListener listener,JPopupMenu menu,String label,String command)
	{
		JMenuItem item;

		item=new JMenuItem(label);
		item.setActionCommand(command);
		item.addActionListener(listener);
		menu.add(item);

		return item;
	}


	public static JCheckBoxMenuItem[] addMenuItems(ActionListener listener,JMenu menu,OptionList options,String command)
	{
		return addMenuItems(listener,menu,options,command,false);
	}


	/**
	 * Returns null for an implicit OptionList. The array is indexed by each option's value, not
	 * its list position, so values must be below the label count, and slots with no labelled entry
	 * stay null. Each action command is the command followed by the value. With selected 5 (binary
	 * 101), option 1 gives (5>>>1)&1 = 0 and starts checked, while option 0 gives 1 and starts
	 * unchecked.
	 */
	public static JCheckBoxMenuItem[] addMenuItems(ActionListener listener,JMenu menu,OptionList options,String command,boolean hideDisabled)
	{
		String name;
		int count;
		int selected;
		int opt;
		JCheckBoxMenuItem[] items;

		if (options.isImplicit()) return null;

		count=options.labels.length;
		selected=options.selected;
		items=new JCheckBoxMenuItem[count];

		for (int i=0;i<count;i++)
		{
			name=options.labels[i];
			opt=options.value[i];

			// Unlabelled entries add nothing except value -2, which adds a separator.
			if (name==null)
			{
				if (opt==-2) menu.addSeparator();
			}
			else
			{
				// an option is checked when its bit in the mask is cleared
				items[opt]=SwingHelper.addCheckBoxMenuItem(listener,menu,name,
					command+""+opt,
					((selected>>>opt)&1)==0);
				// Disabled options stay greyed out, or are also hidden when hideDisabled is set.
				if (options.enabled[i])
				{
					items[opt].setEnabled(true);
				}
				else
				{
					items[opt].setEnabled(false);
					items[opt].setVisible(!hideDisabled);
				}
			}
		}
		return items;
	}


	/**
	 * Skips the null slots that addMenuItems leaves.
	 */
	public static void setItemsEnabled(JCheckBoxMenuItem[] items,boolean state)
	{
		for (int i=0;i<items.length;i++)
		{
			if (items[i]==null) continue;
			items[i].setEnabled(state);
		}
	}


	/**
	 * The counterpart of addMenuItems: only implicit lists get a group, and others return null.
	 * The entry at list position options.index starts selected, and unlabelled entries are
	 * skipped.
	 */
	public static ButtonGroup createRadioGroup(ActionListener listener,JMenu menu,OptionList options,String command)
	{
		int count;
		int selectedIndex;
		String name;
		ButtonGroup group;
		JRadioButtonMenuItem item;

		if (!options.isImplicit()) return null;

		count=options.labels.length;
		selectedIndex=options.index;
		group=new ButtonGroup();

		for (int i=0;i<count;i++)
		{
			name=options.labels[i];
			if (name==null) continue;
			item=new JRadioButtonMenuItem(name,i==selectedIndex);
			item.setActionCommand(command+""+options.value[i]);
			item.addActionListener(listener);
			item.setEnabled(options.enabled[i]);
			group.add(item);
			menu.add(item);
		}

		return group;
	}


	public static int selectItem(ButtonGroup group,String selPref)
		{return selectItem(group,Log.getInt(selPref));}

	/**
	 * Selects the first enabled button whose action command, passed through Log.getInt, equals
	 * sel, and returns that number, or -1 when none matches.
	 */
	public static int selectItem(ButtonGroup group,int sel)
	{
		int num;
		AbstractButton b;

		for (Enumeration e=group.getElements();e.hasMoreElements();)
		{
			b=(AbstractButton)e.nextElement();
			if (!b.isEnabled()) continue;
			num=Log.getInt(b.getActionCommand());
			if (num==sel)
			{
				b.setSelected(true);
				return num;
			}
		}
		return -1;
	}


	/**
	 * The image is a resource relative to appParent's class. A MediaTracker waits for it before
	 * the cursor is built, and an interruption just ends the wait.
	 */
	public static Cursor createCursor(Component appParent,String filename,Point hotPoint,String cursorName)
	{
		Toolkit kit;
		Image img;
		MediaTracker tracker;

		kit=Toolkit.getDefaultToolkit();
		img=kit.getImage(appParent.getClass().getResource(filename));
		tracker=new MediaTracker(appParent);
		tracker.addImage(img,0);
		try{tracker.waitForID(0);}catch(InterruptedException e){}
		return kit.createCustomCursor(img,hotPoint,cursorName);
	}


	/**
	 * A null name changes nothing, and System maps to the platform look and feel. On success the
	 * tree under rootComp is refreshed; on any failure the error is logged along with the
	 * installed look and feels.
	 */
	public static void setLookAndFeel(Component rootComp,String className)
	{
		if (className==null) return;
		try
		{
			if (className.equals("System")) className=UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(className);
			SwingUtilities.updateComponentTreeUI(rootComp);
		}
		catch (Exception e)
		{
			Log.error("LookAndFeel",e);
			UIManager.LookAndFeelInfo[] feels=UIManager.getInstalledLookAndFeels();
			for (int i=0;i<feels.length;i++) Log.info(null,feels[i].toString());
		}
	}


	public static void copyKeyBindings(JComponent destination,JComponent source)
	{
		destination.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW,source.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
		destination.setActionMap(source.getActionMap());
	}


	public static int getTextWidth(JComponent component,String text)
	{
		FontMetrics fm;

		fm=component.getFontMetrics(component.getFont());
		return fm.stringWidth(text);
	}


	public static int getMaxTextWidth(JComponent component,String[] strings)
	{
		FontMetrics fm;
		int width,maxWidth=0;

		fm=component.getFontMetrics(component.getFont());
		for (int i=0;i<strings.length;i++)
		{
			width=fm.stringWidth(strings[i]);
			if (width>maxWidth) maxWidth=width;
		}
		return maxWidth;
	}


	public static void showInfoDialog(JFrame parent,String title,String product,String version,String copyright)
	{
		Log.prepareDialog();
		JOptionPane.showMessageDialog(parent,
			product+"\n"+
			version+"\n"+
			copyright,
			title,JOptionPane.PLAIN_MESSAGE,
			new ImageIcon(parent.getIconImage()));
	}


	/**
	 * Waits on a MediaTracker until the image finishes or fails loading; an interruption ends the
	 * wait early, and the same image is returned either way.
	 */
	public static Image waitForImage(Image image,Component comp)
	{
		MediaTracker tracker=new MediaTracker(comp);
		tracker.addImage(image,0);
		try{tracker.waitForID(0);}catch(InterruptedException e){}
		return image;
	}


	/**
	 * The name goes straight to the default toolkit, not through a class resource as in
	 * createCursor.
	 */
	public static Image loadImage(String name,Component comp)
	{
		Toolkit kit=Toolkit.getDefaultToolkit();
		return waitForImage(kit.getImage(name),comp);
	}


	public static FileFilter createFilter(String description,String extension)
	{
		return new ExtensionFileFilter(description,new String[]{extension});
	}


	public static FileFilter createExtensionFilter(String description,String[] extensions)
	{
		return new ExtensionFileFilter(description,extensions);
	}


	/**
	 * The filter must be an ExtensionFileFilter or the cast fails.
	 */
	public static void updateFilter(FileFilter filter,String description,String[] extensions)
	{
		((ExtensionFileFilter)filter).applyDefaults(description,extensions);
	}


	public static File openFile(Component parent,String title,File currentDir)
	{
		return showOpenDialog(parent,title,null,currentDir);
	}
	public static File openFile(Component parent,String title,FileFilter filter,File currentDir)
	{
		return showOpenDialog(parent,title,filter,currentDir);
	}


	/**
	 * currentDir must not be null: a directory becomes the starting folder, and anything else is
	 * preselected. The result is null on cancel, for a directory, or when a filter is set and the
	 * file neither matches it nor exists.
	 */
	private static File showOpenDialog(Component parent,String title,FileFilter filter,File currentDir)
	{
		JFileChooser chooser;
		int result;
		File selected=null;

		chooser=new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setMultiSelectionEnabled(false);

		if (filter!=null)
		{
			chooser.addChoosableFileFilter(filter);
			chooser.setAcceptAllFileFilterUsed(true);
			chooser.setFileFilter(filter);
		}
		else
		{
			chooser.setAcceptAllFileFilterUsed(true);
		}

		if (currentDir.isDirectory())
		{
			chooser.setCurrentDirectory(currentDir);
		}
		else
		{
			chooser.setSelectedFile(currentDir);
		}

		result=chooser.showOpenDialog(parent);

		if (result==JFileChooser.APPROVE_OPTION)
		{
			selected=chooser.getSelectedFile();
		}

		if ((selected==null)||
			selected.isDirectory()||
			(filter!=null && !filter.accept(selected) && !selected.exists()))
		{
			selected=null;
		}

		return selected;
	}


	public static File saveFile(Component parent,String title,File currentDir)
	{
		return showSaveDialog(parent,title,null,currentDir,null);
	}
	public static File saveFile(Component parent,String title,FileFilter filter,File currentFile,String extension)
	{
		return showSaveDialog(parent,title,filter,currentFile,extension);
	}


	/**
	 * Set up like showOpenDialog, but instead of rejecting a new name that misses the filter, it
	 * appends defExtension.
	 */
	private static File showSaveDialog(Component parent,String title,FileFilter filter,File currentFile,String defExtension)
	{
		JFileChooser chooser;
		int result;
		File selected=null;

		chooser=new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setMultiSelectionEnabled(false);

		if (filter!=null)
		{
			chooser.addChoosableFileFilter(filter);
			chooser.setAcceptAllFileFilterUsed(true);
			chooser.setFileFilter(filter);
		}
		else
		{
			chooser.setAcceptAllFileFilterUsed(true);
		}

		if (currentFile.isDirectory())
		{
			chooser.setCurrentDirectory(currentFile);
		}
		else
		{
			chooser.setSelectedFile(currentFile);
		}

		result=chooser.showSaveDialog(parent);

		if (result==JFileChooser.APPROVE_OPTION)
		{
			selected=chooser.getSelectedFile();
		}

		// With a filter and defExtension for .bin, a new file named dump becomes dump.bin, while
		// an existing dump is returned unchanged.
		if (selected!=null)
		{
			if (selected.isDirectory())
			{
				selected=null;
			}
			else if (filter!=null && !filter.accept(selected) && !selected.exists())
			{
				// append the default extension when the chosen name does not match the filter
				selected=new File(selected.getParent(),selected.getName()+defExtension);
			}
		}

		return selected;
	}
}
