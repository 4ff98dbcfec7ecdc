/*
 * Styled text editor for the host machine's source in which each line's leading prefix (;;, ##, #
 * or CMD:) and any // comment set its colour, both in the text and in the LineNumberBar built
 * beside it. The private constructor makes createScrollPane the only way to build one; install
 * then sets tab stops, colours everything and starts listening. Each later insert or removal is
 * restyled in a deferred task, stops the host, resizes the number bar and marks the text modified,
 * and write clears the mark.
 */
package emu.ui;

import hal8999.blocks.Machine;
import hal8999.font.Log;
import hal8999.hexedit.SwingStateObjectTask;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Writer;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.undo.UndoManager;

public final class SourceEditor extends JTextPane implements Machine, ActionListener, DocumentListener, UndoableEditListener
{
	private static Font editorFontHolder;
	
	/**
	 * The holder and monospaceFont refer to the same 14 pt font; the constructor reads it through
	 * the holder.
	 */
	static final Font monospaceFont = SourceEditor.editorFontHolder = new Font("Monospaced", Font.PLAIN, 14);
	
	static final Color whitespaceColor = Color.lightGray;
	static final Color eofColor = Color.lightGray;
	static {
		new Color (240, 248, 255);
	}
	static final Color currentLineColor = new Color(240, 255, 248);
	static final Color hiddenCharColor = Color.gray;
	static final Color commentColor = new Color(0, 128, 0);
	
	private static final SimpleAttributeSet ignoredLineAttrs = new SimpleAttributeSet();
	private static final SimpleAttributeSet debugLineAttrs = new SimpleAttributeSet();
	private static final SimpleAttributeSet normalLineAttrs = new SimpleAttributeSet();
	private static final SimpleAttributeSet commentLineAttrs = new SimpleAttributeSet();
	static {
		StyleConstants.setForeground(SourceEditor.ignoredLineAttrs, Color.lightGray);
		StyleConstants.setForeground(SourceEditor.debugLineAttrs, Color.magenta);
		StyleConstants.setForeground(SourceEditor.normalLineAttrs, Color.black); 
		StyleConstants.setForeground(SourceEditor.commentLineAttrs, SourceEditor.commentColor);
	}
	
	// fill, frame and text colour per line state
	static final Color[][] lineColors = new Color[][] {
		null,  // 0 plain, empty or // line
		{null, Color.lightGray, null},  // 1 ;; prefix
		{new Color(0, 128, 0), null, Color.white},  // 2 CMD:
		{Color.magenta, null, Color.white},  // 3 ## prefix
		{Color.red, null, Color.white}  // 4 # line
	};
	static final Color lineNumberColor = Color.darkGray;
	
	/**
	 * The only place an editor is created, so every editor gets a LineNumberBar sized to its
	 * current document.
	 */
	public static final JScrollPane createScrollPane (Machine host) {
		SourceEditor editor = new SourceEditor (host);
		if (editor.lineNumbers == null)
			editor.lineNumbers = new LineNumberBar (editor, SourceEditor.getLineCount (editor.getDocument ()), editor.lineHeight);
		JScrollPane pane = new JScrollPane (editor, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.setRowHeaderView (editor.lineNumbers);
		return pane;
	}
	
	private static final Dimension measureTabStops (JTextPane textPane) {
		FontMetrics metrics;
		// Tab width is four 'w' widths, and twenty stops sit at its multiples, e.g. 8 px glyphs
		// give stops at 32, 64 and so on up to 640.
		int tabWidth = (metrics = textPane.getFontMetrics (textPane.getFont ())).charWidth ('w') << 2;
		TabStop[] tabStops = new TabStop[20];
		int pos = 0;
		for (int idx = 0;  idx < tabStops.length;  idx++)
			tabStops[idx] = new TabStop (pos += tabWidth);
		SimpleAttributeSet attrs = new SimpleAttributeSet ();
		StyleConstants.setTabSet (attrs, new TabSet (tabStops));
		StyledDocument document = textPane.getStyledDocument ();
		// Covers length + 1 so the final paragraph, which ends past the last character, also gets
		// the tab set.
		document.setParagraphAttributes (0, document.getLength () + 1, attrs, false);
		return new Dimension (tabWidth, metrics.getHeight ());
	}
	
	// colours each line by its prefix, then any trailing // comment
	private static final void applyStyles (StyledDocument document, int offset, int length, boolean addNewline) {
		try {
			int finalOffset = offset + length;
			// For an insertion ending in a newline, one more offset is included so the line after
			// the new break is restyled too.
			if (addNewline)
				if (document.getText (offset, length).endsWith ("\n"))
					finalOffset++;
			while (offset < finalOffset) {
				Element paragraph = document.getParagraphElement (offset);
				int startOffset = paragraph.getStartOffset ();
				// Moves offset to the end of this paragraph; if that does not advance, the loop
				// stops instead of spinning.
				if (offset == (offset = paragraph.getEndOffset ()))
					return;
				int lineLength = offset - startOffset;
				String line = document.getText (startOffset, lineLength);
				int commentIndex = line.indexOf ("//");
				int commentLength;
				if (commentIndex == 0)
					commentLength = lineLength;
				else {
					// Prefix colour covers the text before any //, e.g. "CMD: go // x\n" gets it
					// on its first 8 characters and comment colour on the last 5.
					commentLength = commentIndex < 0 ? 0 : lineLength - commentIndex;
					if      (line.startsWith (";;"))
						document.setCharacterAttributes (startOffset, lineLength - commentLength, SourceEditor.ignoredLineAttrs, false);
					else if (line.startsWith ("##"))
						document.setCharacterAttributes (startOffset, lineLength - commentLength, SourceEditor.debugLineAttrs, false);
					else
						document.setCharacterAttributes (startOffset, lineLength - commentLength, SourceEditor.normalLineAttrs, false);
					if (commentLength == 0)
						continue;
				}
				document.setCharacterAttributes (startOffset + commentIndex, commentLength, SourceEditor.commentLineAttrs, false);
			}
		} catch (BadLocationException e) {
			Log.error ("DbgEditor", e);
		}
	}
	
	// cycles the line prefix; returns the line offset, or -1 if nothing was changed
	private static final int toggleLinePrefix (StyledDocument document, int offset) {
		// offset is expected at a line start, as toggleLineAtY gets it from x 0; the text read
		// runs to the end of the paragraph, newline included.
		int endOffset = document.getParagraphElement (offset).getEndOffset ();
		try {
			String line = document.getText (offset, endOffset - offset);
			if (line.startsWith ("\n"))
				return -1;
			if (line.startsWith ("//"))
				return -1;
			// The cycle is ## to ;;, ;; to no prefix, and an unprefixed line gains ## or ;;
			// depending on its content.
			if (line.startsWith ("##")) {
				document.remove (offset, 2);
				document.insertString (offset, ";;", SourceEditor.ignoredLineAttrs);
			}
			else if (line.startsWith (";;"))
				document.remove (offset, 2);
			else {
				int index1 = line.indexOf ("-fmt=");
				int index2 = line.indexOf ("//");
				int commentIndex = index2 == -1 ? line.length () : index2;
				// Lines with -fmt= before any comment gain ##; others gain ;; only if the first
				// non-tab character is # or starts CMD:, e.g. "\tCMD: run" gains it before the tab
				// while "mov a" returns -1.
				if (index1 == -1 || index1 >= commentIndex) {
					index1 = 0;
					char[] vector = line.toCharArray ();
					while (index1 < commentIndex)
						if (vector[index1] != '\t') {
							if (vector[index1] != '#' && line.indexOf ("CMD:", index1) != index1)
								offset = -1;
							break;
						} else
							index1++;
					if (offset != -1)
						document.insertString (offset, ";;", SourceEditor.ignoredLineAttrs);
					return offset;
				}
				else
					document.insertString (offset, "##", SourceEditor.debugLineAttrs);
			}
		} catch (BadLocationException e) {
			Log.error ("DbgEditor", e);
		}
		return offset;
	}
	
	private static int getLineState (StyledDocument document, int offset) {
		int endOffset = document.getParagraphElement (offset).getEndOffset ();
		// Returns the lineColors row: 0 for blank, // or unmatched lines, 3 for ##, 1 for ;;, 4
		// when the first non-tab character is #, 2 when CMD: starts there; ## is tested first, so
		// it never reads as 4.
		int result = 0;
		try {
			String line = document.getText (offset, endOffset - offset);
			if (line.startsWith ("\n"))
				return 0;
			if (line.startsWith ("//"))
				return 0;
			if (line.startsWith ("##"))
				return 3;
			if (line.startsWith (";;"))
				return 1;
			char[] vector = line.toCharArray ();
			offset = 0;
			while (offset < vector.length)
				if (vector[offset] != '\t') {
					if (vector[offset] == '#')
						return 4;
					if (line.indexOf ("CMD:", offset) == offset)
						return 2;
					return result;
				} else
					offset++;
		} catch (BadLocationException e) {
			Log.error ("DbgEditor", e);
		}
		return result;
	}
	
	private static final boolean isComposing (DocumentEvent e) {
		// Input-method text still being composed carries ComposedTextAttribute at the event
		// offset.
		return ((StyledDocument)e.getDocument ()).getCharacterElement (e.getOffset ()).getAttributes ().isDefined (StyleConstants.ComposedTextAttribute);
	}
	
	private static final int getLineCount (Document document) {
		return document.getDefaultRootElement ().getElementCount ();
	}
	
	/**
	 * Returns the paragraph index only when offset is exactly that paragraph's start, else -1, so
	 * WhitespaceLabelView shades each line only once.
	 */
	static final int getLineIndex (Document document, int offset) {
		Element root;
		int index = (root = document.getDefaultRootElement ()).getElementIndex (offset);
		if (offset == root.getElement (index).getStartOffset ())
			return index;
		return -1;
	}
	
	private Machine host;
	private DebugEditorKit editorKit;
	private LineNumberBar lineNumbers;
	private int lineHeight;
	private boolean composing;
	private boolean modified;
	private UndoManager undoManager;
	
	private SourceEditor (Machine host) {
		// The font must be set before measureTabStops, which measures it.
		this.setFont (SourceEditor.editorFontHolder);
		Dimension size = SourceEditor.measureTabStops (this);
		this.lineHeight = size.height;
		this.setPreferredSize (new Dimension (size.width * 20, this.lineHeight * 20));
		this.host = host;
		ActionMap actions = this.getActionMap ();
		InputMap inputs = this.getInputMap (WHEN_FOCUSED);
		Action action = new UpdateAction(host);
		String name = "update";
		// The display name Update is what EditorPopupMenu searches for; the key update is what
		// Ctrl+S is bound to.
		action.putValue (Action.NAME, "Update");
		actions.put (name, action);
		inputs.put (KeyStroke.getKeyStroke ("control S"), name);
		// Replacing the standard caret-up and caret-down actions makes the arrow keys keep a
		// remembered column.
		actions.put ("caret-up", new CaretLineAction(this, true));
		actions.put ("caret-down", new CaretLineAction(this, false));
		this.undoManager = new UndoManager ();
		this.registerKeyboardAction (this, "undo", KeyStroke.getKeyStroke ("control Z"), WHEN_FOCUSED);
		this.registerKeyboardAction (this, "redo", KeyStroke.getKeyStroke ("control Y"), WHEN_FOCUSED);
	}
	
	/**
	 * Tab stops and styles belong to the current document, so they are set again here, and offset
	 * becomes the number bar's line offset; listeners are added on every call, so a second call
	 * would restyle each edit twice.
	 */
	public final void install (int offset) {
		SourceEditor.measureTabStops (this);
		StyledDocument styledDocument;
		SourceEditor.applyStyles (styledDocument = this.getStyledDocument (), 0, styledDocument.getLength (), true);
		Document document;
		(document = this.getDocument ()).addDocumentListener (this);
		document.addUndoableEditListener (this);
		this.lineNumbers.refresh (SourceEditor.getLineCount (document), offset);
	}
	final int getLineStateAtY (int y) {
		return SourceEditor.getLineState (this.getStyledDocument (), this.viewToModel (new Point (0, y)));
	}
	
	public final boolean hasSelection () {
		if (this.getSelectionEnd () - this.getSelectionStart () > 0)
			return true;
		return false;
	}
	public final boolean isModified () {
		return this.modified;
	}
	public final boolean canUndo () {
		return this.undoManager.canUndo ();
	}
	public final boolean canRedo () {
		return this.undoManager.canRedo ();
	}
	/**
	 * x 0 gives the start of the row at y; the caret moves there only when a prefix changed.
	 */
	final void toggleLineAtY (int y) {
		int index;
		if ((index = SourceEditor.toggleLinePrefix (this.getStyledDocument (), this.viewToModel (new Point (0, y)))) >= 0)
			this.setCaretPosition (index);
	}
	
	protected final EditorKit createDefaultEditorKit () {
		// JTextPane's constructor calls this before this class's constructor body runs, so the kit
		// is created lazily here.
		if (this.editorKit == null)
			this.editorKit = new DebugEditorKit ();
		return this.editorKit;
	}
	
	public final void write (Writer out) throws IOException {
		super.write (out);
		// Cleared only after the superclass write returns; if it throws, the text stays marked
		// modified.
		this.modified = false;
	}
	
	public final void actionPerformed (ActionEvent event) {
		if (event.getActionCommand ().equals ("undo")) {
			// Guarded because UndoManager throws when there is nothing to undo or redo.
			if (this.undoManager.canUndo ())
				this.undoManager.undo ();
		}
		else
		if (event.getActionCommand ().equals ("redo"))
			if (this.undoManager.canRedo ())
				this.undoManager.redo ();
	}
	public final void insertUpdate (DocumentEvent e) {
		if (SourceEditor.isComposing (e))
			this.composing = true;
		else {
			if (this.composing)
				this.composing = false;
			// Restyling changes the document, which a listener may not do during notification, so
			// the work is posted; flag 0 is what setValue reads as an insertion.
			SwingStateObjectTask.runLater (this, 0, e);
		}
	}
	public final void removeUpdate (DocumentEvent e) {
		if (SourceEditor.isComposing (e))
			this.composing = true;
		else {
			// The first removal after composition ends only clears the flag and posts nothing.
			if (this.composing) {
				this.composing = false;
				return;
			}
			SwingStateObjectTask.runLater (this, 1, e);
		}
	}
	public final void changedUpdate (DocumentEvent e) {
	}
	// only text edits are undone: the colouring is redone after each of them
	public final void undoableEditHappened (UndoableEditEvent e) {
		if (((DocumentEvent)e.getEdit ()).getType () != DocumentEvent.EventType.CHANGE)
			this.undoManager.addEdit (e.getEdit ());
	}
	public final void setValue (int flags, Object param) {
		DocumentEvent documentEvent = (DocumentEvent)param;
		boolean addNewline = flags == 0;
		SourceEditor.applyStyles ((StyledDocument)documentEvent.getDocument (), documentEvent.getOffset (), documentEvent.getLength (), addNewline);
		// Any edit stops the host machine, and the number bar is resized to the new line count
		// while keeping its offset.
		this.host.stop ();
		this.lineNumbers.init (SourceEditor.getLineCount (this.getDocument ()));
		this.modified = true;
	}
}
