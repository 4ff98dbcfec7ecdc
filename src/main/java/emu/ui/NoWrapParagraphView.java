/*
 * Paragraph view that never wraps: rows may be as wide as they like, and the minimum width is
 * raised to the preferred one so layout cannot squeeze a line narrower than its text.
 */
package emu.ui;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;

final class NoWrapParagraphView extends ParagraphView
{
	NoWrapParagraphView (Element element) {
		super (element);
	}
	
	public final int getFlowSpan (int index) {
		return Integer.MAX_VALUE;
	}

	protected final SizeRequirements calculateMinorAxisRequirements (int axis, SizeRequirements r)
	{
		SizeRequirements requirements;
		(requirements = super.calculateMinorAxisRequirements (axis, r)).minimum = requirements.preferred;
		return requirements;
	}
}
