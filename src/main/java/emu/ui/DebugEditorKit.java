/*
 * Styled editor kit whose only change is handing out a single EditorViewFactory, which builds the
 * source editor's views.
 */
package emu.ui;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

final class DebugEditorKit extends StyledEditorKit
{
	private ViewFactory viewFactory;
	
	DebugEditorKit () {
		super ();
		this.viewFactory = new EditorViewFactory();
	}
	
	public final ViewFactory getViewFactory () {
		return this.viewFactory;
	}
}
