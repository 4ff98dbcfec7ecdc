/*
 * Chooses the view for each element of the editor's document: text runs get WhitespaceLabelView,
 * paragraphs NoWrapParagraphView and the section root EofView, while embedded components and icons
 * keep the standard views.
 */
package emu.ui;

import javax.swing.text.AbstractDocument;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

final class EditorViewFactory implements ViewFactory
{
	public final View create (Element element)
	{
		String name;
		if ((name = element.getName ()) != null) {
			if      (name.equals (AbstractDocument.ContentElementName))
				return new WhitespaceLabelView (element);
			else if (name.equals (AbstractDocument.ParagraphElementName))
				return new NoWrapParagraphView (element);
			else if (name.equals (AbstractDocument.SectionElementName))
				return new EofView (element);
			else if (name.equals (StyleConstants.ComponentElementName))
				return new ComponentView (element);
			else if (name.equals (StyleConstants.IconElementName))
				return new IconView (element);
		}
		// Unnamed or unknown elements fall back to the text-run view instead of returning null.
		return new WhitespaceLabelView (element);
	}
}
