/*
 * Lets a file chooser show only files whose lowercased name ends with one of the given extensions.
 * Directories always pass, and every file passes while no extension list is set.
 */
package hal8999.hexedit;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ExtensionFileFilter extends FileFilter
{
	private String description;
	private String[] extensions;

	ExtensionFileFilter(String description,String[] extensions)
	{
		this.description = description;
		this.extensions = extensions;
	}

	public final void applyDefaults(String description,String[] extensions)
	{
		// Fills only fields still null, so values given to the constructor win.
		if (this.description==null) this.description = description;
		if (this.extensions==null) this.extensions = extensions;
	}

	public final String getDescription()
	{
		return description;
	}

	public final boolean accept(File file)
	{
		if (file.isDirectory() || extensions==null) return true;
		String name = file.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++)
		{
			if (name.endsWith(extensions[i])) return true;
		}
		return false;
	}
}
