/*
 * A compact hex number entry: a text field with up and down arrow buttons that holds an integer in
 * [0, max) and sends one ActionListener the command "spinnerChanged" whenever the committed value
 * changes. Keys, buttons, the mouse wheel and typed text all feed commitValue, which clamps or
 * rejects the candidate and then redraws through showValue. The field shows the committed value in
 * a bold DialogInput font and switches to plain Monospaced while an edit is pending. Escape, focus
 * loss and unparsable input put the committed value back in the field.
 */
package hal8999.hexedit;

import hal8999.font.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicArrowButton;

public final class ValueSpinner extends JPanel
	implements ActionListener, FocusListener, MouseWheelListener, DocumentListener
{
	private JTextField textField;
	private JButton decButton, incButton;

	private Font monoFont, dialogFont;
	private ActionListener listener; 

	private int min, max;
	/**
	 * value is the committed number; displayValue is the number last written to the field, and all
	 * steps are taken from it.
	 */
	private int displayValue, value;

	public ValueSpinner(ActionListener listener)
	{
		super(new BorderLayout());

		this.listener = listener;

		// The field is five columns wide, and input methods are turned off so that keystrokes
		// reach it directly.
		this.textField = new JTextField(5);
		this.textField.enableInputMethods(false);
		// UP maps to dec and DOWN to inc, the same commands as the north and south arrow buttons,
		// while PAGE_UP and PAGE_DOWN step by 16.
		this.textField.registerKeyboardAction(this, "dec", KeyStroke.getKeyStroke("UP"), JComponent.WHEN_FOCUSED);
		this.textField.registerKeyboardAction(this, "inc", KeyStroke.getKeyStroke("DOWN"), JComponent.WHEN_FOCUSED);
		this.textField.registerKeyboardAction(this, "sub", KeyStroke.getKeyStroke("PAGE_UP"), JComponent.WHEN_FOCUSED);
		this.textField.registerKeyboardAction(this, "add", KeyStroke.getKeyStroke("PAGE_DOWN"), JComponent.WHEN_FOCUSED);
		this.textField.registerKeyboardAction(this, "cancel", KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_FOCUSED);

		//create fonts
		Font f = this.textField.getFont();
		this.monoFont = new Font("Monospaced", Font.PLAIN, f.getSize());
		// Both fonts reuse the field's size, so switching between them does not change the layout
		// height.
		this.dialogFont = new Font("DialogInput", Font.BOLD, f.getSize());

		this.textField.setFont(this.dialogFont);
		this.textField.addActionListener(this);
		this.textField.getDocument().addDocumentListener(this);

		//create spinner button
		this.decButton = new BasicArrowButton(SwingConstants.NORTH);
		this.decButton.setActionCommand("dec");
		this.decButton.addActionListener(this);

		//create spinner button
		this.incButton = new BasicArrowButton(SwingConstants.SOUTH);
		this.incButton.setActionCommand("inc");
		this.incButton.addActionListener(this);

		//create spinner box
		Box box = new Box(BoxLayout.Y_AXIS);

		box.add(Box.createGlue());
		box.add(this.decButton);
		box.add(Box.createGlue());
		box.add(new JSeparator(SwingConstants.HORIZONTAL));
		box.add(Box.createGlue());
		box.add(this.incButton);
		box.add(Box.createGlue());

		//create spinner layout
		add(this.textField, BorderLayout.CENTER);
		add(box, BorderLayout.EAST);

		setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

		//add listeners
		this.textField.addFocusListener(this);
		addMouseWheelListener(this);
	}

	public final JTextField getTextField()
	{
		return this.textField;
	}

	public final void setRange(int max, int value)
	{
		this.min = 0;
		this.max = max;
		
		// The value is taken as given, without clamping to max, and the listener is not notified.
		this.displayValue = this.value = value;
		
		// A range of 0 or 1 leaves nothing to choose, so all three controls are disabled and
		// showValue blanks the field.
		boolean isEnabled = max>1;
		this.textField.setEnabled(isEnabled);
		this.decButton.setEnabled(isEnabled);
		this.incButton.setEnabled(isEnabled);
		
		showValue(this.value);
	}

	public final int getValue()
	{
		return this.value;
	}

	/**
	 * Wheel moves (scroll true) that leave [min, max) are dropped and the display reverts, while
	 * key, button and typed values are clamped instead; for example, with max 0x100, typing 0x1ff
	 * commits 0xff.
	 */
	private void commitValue(int newValue, boolean scroll)
	{
		//check for range limit
		if(scroll)
		{
			//abort when out of range
			if(newValue<this.min || newValue>=this.max)
			{
				//only abort...
				cancel();
				return;
			}
		}
		else
		{
			//saturate at ends
			if(newValue<this.min) newValue=this.min;
			else if(newValue>=this.max) newValue=this.max-1;
		}

		//unchanged value only refreshes the display
		if(newValue==this.value)
		{
			showValue(newValue);
			return;
		}

		//store the new value
		this.value = newValue;

		//report new value to the listener
		showValue(newValue);
		// The listener hears only about real changes and only after the field shows them; it gets
		// no value in the event and must read it back with getValue.
		this.listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "spinnerChanged"));
	}

	private void showValue(int value)
	{
		if(this.textField.isEnabled())
		{
			this.displayValue = value;
			this.textField.setText("0x"+ Log.hex(this.displayValue, 1));
			// The font must be set after setText, because setText fires document events whose
			// handlers switch to monoFont, and this line restores the bold font for a committed
			// value.
			this.textField.setFont(this.displayValue==this.value? this.dialogFont : this.monoFont);
		}
		else this.textField.setText("");

	}

	private void cancel()
	{
		//undo
		showValue(this.value);
	}

	/**
	 * handle scroll wheel movements
	 */
	public final void mouseWheelMoved(MouseWheelEvent e)
	{
		//controls disabled?
		if(!this.textField.isEnabled()) return;

		//commit the change
		commitValue(this.displayValue+e.getUnitsToScroll(), true);
	}

	/**
	 * handle hex entry
	 */
	public final void actionPerformed(ActionEvent e)
	{
		//check for self-initiated actions
		String action = e.getActionCommand();

		// Up and down step by 1 and the page keys by 16, all clamped; for example, at 0 with max
		// 0x40, dec stays at 0 and, since the value is unchanged, only refreshes the field.
		if(action.equals("dec")) commitValue(this.displayValue-1, false);
		else if(action.equals("inc")) commitValue(this.displayValue+1, false);
		else if(action.equals("sub")) commitValue(this.displayValue-16, false);
		else if(action.equals("add")) commitValue(this.displayValue+16, false);
		else if(action.equals("cancel")) cancel();
		else
		{
			//else attempt to numeric parse text input
			int hex=-1;

			// Any other command is the field's text, sent when Enter is pressed. Integer.decode
			// accepts 0x or # hex, leading-zero octal and decimal, so "0x1A", "#1A" and "26" all
			// give 26.
			try { hex = Integer.decode(action).intValue(); }
			catch(NumberFormatException nfe) { cancel(); return; }

			// Negative or oversized results are clamped by commitValue, so "-5" commits 0.
			commitValue(hex, false);
		}
	}

	/**
	 * event indicating pending commit
	 */
	public final void insertUpdate(DocumentEvent e)
	{
		// Any typing switches to the plain font to mark the text as not yet committed.
		this.textField.setFont(this.monoFont);
	}

	public final void removeUpdate(DocumentEvent e)
	{
		this.textField.setFont(this.monoFont);
	}
	
	/**
	 * only interested in user edit applications.
	 */
	public final void changedUpdate(DocumentEvent e) {}

	public final void focusGained(FocusEvent e) {} //not used

	public final void focusLost(FocusEvent e)
	{
		cancel();
	}
}
