/*
 * Shows an int array as an editable grid: each row holds 16 cells, with two hex digits per cell on
 * the left and one character per cell on the right. The class works as its own key, mouse, focus
 * and action listener. Every input path updates one set of fields: cursor, selStart and selEnd are
 * data indexes, while position and caret are grid cells offset by startColumn, with bit 0x10000
 * set when the character column is active. Cells that differ from originalData are tinted, and
 * each edit is reported through listener.bytesChanged. Moves call markDirty before changing the
 * cursor and repaintFrom afterwards, so only the rows that were left and entered get repainted.
 */
package hal8999.hexedit;

import hal8999.blocks.Machine;
import hal8999.font.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.UIManager;

public final class BinEditor extends JPanel implements ActionListener, FocusListener, KeyListener, MouseListener, MouseMotionListener, Scrollable {

    /**
     * Indexed by each nibble of a value when paintComponent draws the hex column.
     */
    static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', '+' };
    // 0-15: x of the hex cells, 16-31: x of the character cells
    static final int[] COLUMN_X = new int[32];
    /**
     * Paired with COLUMN_X to build the one-cell rectangles that scrollRectToVisible receives.
     */
    private final static int[] COLUMN_WIDTH = new int[32];

    static {
        // Hex cells are 18 pixels wide starting at x=0, so column 15 spans 270 to 288.
        for (int i = 0; i < 16; i++) {
            COLUMN_X[i] = i * 18;
            COLUMN_WIDTH[i] = 18;
        }
        // Character cells are 9 pixels wide starting at 292, so column 31 spans 427 to 436, which
        // is the panel width used throughout.
        for (int i = 16; i < 32; i++) {
            COLUMN_X[i] = 292 + (9 * (i & 0xF));
            COLUMN_WIDTH[i] = 9;
        }
    }

    static final Font defaultFont = new Font("DialogInput", Font.PLAIN, 12);
    static final Font dialogFont = defaultFont;
    /**
     * Used for the hex digits; dataFont is used for the character column.
     */
    private static Font hexDigitFont = defaultFont;

    /**
     * Edited values, one per cell; originalData is compared index by index to decide which cells
     * count as changed.
     */
    private int[] data;
    private int[] originalData;

    /**
     * Address of data[0]. startColumn is its low four bits, so rows line up on 16-address
     * boundaries: offset 0x1234 puts data[0] in column 4 of row 0.
     */
    private int offset;
    private int startColumn;
    private int rowCount;

    private Color[] colors;
    private char[] chars;

    /**
     * Font for the character column; it falls back to hexDigitFont when none is given.
     */
    private Font dataFont;

    private HexHeaderPanel columnHeader;
    private HexGridPanel rowHeader;

    /**
     * Data index of the edited byte. selStart..selEnd is an inclusive data range and equals cursor
     * when nothing is selected.
     */
    private int cursor;
    private int selStart;
    private int selEnd;
    // cell of the cursor including startColumn; 0x10000 marks the character column
    private int position;
    // other end of the selection, same layout as position
    private int caret;
    private String charset;
    /**
     * True once the high digit of the cursor byte has been typed, so the next hex digit goes into
     * the low four bits.
     */
    private boolean highNibble;
    /**
     * Receives bytesChanged(start, count) after every write to data.
     */
    private Machine listener;

    /**
     * Address built from Alt+digit presses. altStep starts at 0x1000 and is divided by 16 after
     * each press, so four digits form a 16-bit address.
     */
    private int altAccumulator;
    private int altStep = 0x1000;

    /**
     * Row span recorded by markDirty before a move; repaintFrom repaints it together with the new
     * cursor row.
     */
    private int dirtyFirstRow;
    private int dirtyLastRow;

    /**
     * The constructor is private, so this is the way to build an editor. It wraps the panel in a
     * scroll pane whose row header shows addresses, whose column header is a HexHeaderPanel, and
     * whose corners use the header colors.
     */
    public final static JScrollPane createScrollPane(int[] data, int[] originalData, int offset, Font fixedfont, char[] chars, String charset, Machine listener) {
        BinEditor panel = new BinEditor(data, originalData, offset, fixedfont, chars, charset, listener);

        HexGridPanel rows = panel.rowHeader;
        JScrollPane sp = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        sp.setRowHeaderView(rows);
        sp.setColumnHeaderView(panel.columnHeader);
        JLabel spacer = new JLabel("addr", JLabel.CENTER);
        spacer.setFont(defaultFont);
        spacer.setForeground(rows.colors[12]);
        spacer.setBackground(rows.colors[8]);
        spacer.setPreferredSize(new Dimension(36, 15));
        spacer.setSize(rows.getPreferredSize());
        sp.setCorner(JScrollPane.UPPER_LEFT_CORNER, spacer);

        JPanel upperRight = new JPanel();
        upperRight.setBackground(panel.colors[8]);
        sp.setCorner(JScrollPane.UPPER_RIGHT_CORNER, upperRight);

        return sp;
    }

    /**
     * The panel is sized from the data, the fourteen colors are resolved from the look and feel,
     * the headers are built, and the keyboard bindings and listeners are installed.
     */
    private BinEditor(int[] data, int[] originalData, int offset, Font fixedfont, char[] chars, String charset, Machine listener) {
        this.data = data;
        this.originalData = originalData;
        this.offset = offset;
        startColumn = offset & 15;

        dataFont = fixedfont == null ? hexDigitFont : fixedfont;
        this.chars = chars;
        this.listener = listener;

        // rows of 16 cells, rounded up
        rowCount = (data.length + startColumn + 15) >>> 4;

        // Each row is 17 pixels high, and the width of 436 matches the right edge of the last
        // character cell.
        setPreferredSize(new Dimension(436, 17 * rowCount));
        setSize(getPreferredSize());

        cursor = 0;
        selStart = 0;
        selEnd = 0;
        // data[0] sits at grid cell startColumn, so that cell is where the cursor starts.
        position = startColumn;
        caret = startColumn;

        // 0/1: plain, 2/3: changed, 4/5: selected, 6/7: selected and changed
        // (odd index for odd 256-byte blocks), 8/9: header, 10-12: text, 13: cursor
        colors = new Color[14];

        // Each look-and-feel color falls back to the component's own background or foreground when
        // the key is absent.
        colors[0] = UIManager.getColor("TextField.background");
        if (colors[0] == null)
            System.out.println("TextField.background");
        if (colors[0] == null)
            colors[0] = getBackground();

        // Odd entries are brightness-adjusted twins, used for every other 256-byte block.
        colors[1] = SwingHelper.adjustBrightness(colors[0]);

        colors[4] = UIManager.getColor("TextField.selectionBackground");

        if (colors[4] == null) {
            colors[4] = UIManager.getColor("Tree.selectionBackground");
        }
        if (colors[4] == null)
            colors[4] = getForeground();
        colors[5] = SwingHelper.adjustBrightness(colors[4]);

        colors[2] = SwingHelper.accentColor;
        colors[3] = SwingHelper.adjustBrightness(colors[2]);
        colors[6] = SwingHelper.adjustBrightness(colors[5]);
        colors[7] = SwingHelper.adjustBrightness(colors[6]);

        colors[8] = UIManager.getColor("TableHeader.background");

        if (colors[8] == null)
            colors[8] = getBackground();
        colors[9] = SwingHelper.adjustBrightness(colors[8]);

        colors[10] = UIManager.getColor("TextField.foreground");

        if (colors[10] == null)
            colors[10] = getForeground();

        colors[11] = UIManager.getColor("TextField.selectionForeground");

        if (colors[11] == null) {
            colors[11] = UIManager.getColor("Tree.selectionForeground");
        }
        if (colors[11] == null)
            colors[11] = getBackground();

        colors[12] = UIManager.getColor("TableHeader.foreground");

        if (colors[12] == null)
            colors[12] = getForeground();

        // cursor color: the first text color that differs from every cell background, else red
        colors[13] = Color.red;
        // Foreground 10 is tried first and foreground 11 second; the first one not similar to any
        // of backgrounds 0 to 7 becomes the cursor color.
        outer: for (int n = 10; n <= 11; n++) {
            for (int i = 0; i < 8; i++) {
                if (SwingHelper.isSimilarColor(colors[n], colors[i]))
                    continue outer;
            }
            colors[13] = colors[n];
            break;
        }

        columnHeader = new HexHeaderPanel(colors);
        rowHeader = new HexGridPanel(rowCount, offset, colors);

        this.charset = charset;

        // Copy, paste and select all fire only while this panel has focus.
        ActionMap am = getActionMap();
        InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
        KeyStroke ks;
        javax.swing.Action a;
        String name;
        name = "copy";
        am.put(name, a = new CopyAction(this));
        a.putValue(javax.swing.Action.NAME, "Copy");
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        im.put(ks, name);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_COPY, 0);
        im.put(ks, name);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK);
        im.put(ks, name);
        name = "paste";
        am.put(name, a = new PasteAction(this));
        a.putValue(javax.swing.Action.NAME, "Paste");
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
        im.put(ks, name);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_PASTE, 0);
        im.put(ks, name);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK);
        im.put(ks, name);
        name = "selectAll";
        am.put(name, a = new SelectAllAction(this));
        a.putValue(javax.swing.Action.NAME, "Select All");
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        im.put(ks, name);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.CTRL_DOWN_MASK);
        im.put(ks, name);

        // These bindings fire whenever the window is focused, even if another component inside it
        // holds focus.
        im = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        name = "backup";
        am.put(name, a = new ClearAction(this));
        a.putValue(javax.swing.Action.NAME, "Backup");
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
        im.put(ks, name);
        name = "restore";
        // Delete and Backspace map to the same action class, which differs only in the boolean it
        // is given.
        am.put(name, a = new ToggleSelectAction(this, false));
        a.putValue(javax.swing.Action.NAME, "Restore");
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        im.put(ks, name);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK);
        im.put(ks, name);
        name = "restore_bs";
        am.put(name, new ToggleSelectAction(this, true));
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
        im.put(ks, name);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_DOWN_MASK);
        im.put(ks, name);
        name = "search";
        am.put(name, new ShiftSelectAction(this));
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
        im.put(ks, name);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK);
        im.put(ks, name);
        setAutoscrolls(true);
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        addFocusListener(this);
        // A non-null tooltip text registers the component with Swing's tooltip manager, so
        // getToolTipText(MouseEvent) is consulted for each hover.
        setToolTipText("");
    }

    /**
     * Recomputes the grid size and row header for new arrays. Cursor, selection and highNibble are
     * left as they were.
     */
    public final void setData(int[] data, int[] originalData, int offset) {
        this.data = data;
        this.originalData = originalData;
        this.offset = offset;
        startColumn = offset & 15;

        // rows of 16 cells, rounded up
        rowCount = (data.length + startColumn + 15) >>> 4;

        setPreferredSize(new Dimension(436, 17 * rowCount));
        setSize(getPreferredSize());

        rowHeader.setRows(rowCount, offset);

    }

    public final void init() {
        repaint();
    }

    /**
     * Copies the current data over originalData, so every cell compares equal and loses its
     * changed tint; data itself is not altered.
     */
    public final void revert() {
        System.arraycopy(data, 0, originalData, 0, data.length);
        repaint();
    }

    /**
     * With no selection, this restores the cursor byte and steps one byte back for Backspace or
     * forward otherwise. With a selection, it restores each changed byte, reporting each one
     * separately, and then collapses the selection onto the cursor in the hex column.
     */
    public final void restoreCurrent(boolean backspace) {
        if (selEnd == selStart) {
            if (data[cursor] != originalData[cursor]) {
                data[cursor] = originalData[cursor];
                listener.bytesChanged(cursor, 1);
            }
            if (backspace)
                movePrev(true);
            else
                moveNext(true);
            return;
        }
        for (int i = selStart; i <= selEnd; i++) {
            if (data[i] != originalData[i]) {
                data[i] = originalData[i];
                listener.bytesChanged(i, 1);
            }
        }

        setPosition(cursor + startColumn);
    }

    /**
     * Takes a grid cell in the position layout. For example, with startColumn 4, 0x10014 gives
     * cursor 0x14 - 4 = 16 in the character column.
     */
    public final void setPosition(int position) {
        cursor = (position & 0xFFFF) - startColumn;
        selStart = cursor;
        selEnd = cursor;
        this.position = position;
        caret = position;
        repaint();
    }

    public final int getPosition() {
        return position;
    }

    public final Object getValue() {
        return Log.hex(data[cursor], 1);
    }

    /**
     * Returns {start, length} plus a null second entry; selStart 3 and selEnd 5 give {3, 3}.
     */
    public final int[][] getSelection() {
        return new int[][] { { selStart, selEnd - selStart + 1 }, null };
    }

    /**
     * The hex column copies the Log.hex text of each selected byte back to back, while the
     * character column copies each value cast to a char.
     */
    final void copy() {
        int i = selStart;
        int end = selEnd;
        StringBuffer sb = new StringBuffer();
        if (position < 65536)
            for (; i <= end; i++) {
                sb.append(Log.hex(data[i], 1));
            }
        else
            for (; i <= end; i++)
                sb.append((char) data[i]);
        SwingHelper.setClipboardText(sb.toString());
    }

    /**
     * Writes the clipboard text starting at the cursor, continuing from the current nibble state.
     */
    final void paste() {
        String pasted = SwingHelper.getClipboardText();
        if (pasted == null)
            return;

        int i = cursor;
        int length = pasted.length();
        char chr;
        int in = 0;
        int count = 0;
        if (position < 65536) {

            while (in < length) {
                chr = pasted.charAt(in++);

                // Spaces, commas, tabs, line breaks and ideographic spaces between digits are
                // skipped.
                if (" ,\t\r\n\u3000".indexOf(chr) >= 0)
                    continue;
                int digit;
                // The lookup string lists the digits twice, so & 0xF maps both cases to the same
                // value; 'B' at index 27 gives 11.
                if ((digit = "0123456789abcdef0123456789ABCDEF".indexOf(chr)) >= 0) {

                    if (highNibble) {

                        // count and i only advance when a low nibble completes a byte. Text "1A
                        // 2B" starting on a high nibble writes 0x1A and 0x2B, giving count 2.
                        data[i] = (data[i] & 0xF0) | (digit & 0xF);
                        count++;
                        i++;

                        if (i >= data.length)
                            break;

                    } else {
                        data[i] = (data[i] & 0x0F) | ((digit & 0xF) << 4);
                    }

                    highNibble = !highNibble;

                } else
                    break;

            }
        } else {
            // Characters below 0x100 are stored as their code; others go through Log.charCode, and
            // a result of zero or less stops the paste.
            while (in < length) {
                chr = pasted.charAt(in++);
                int code = chr;
                if (chr >= 0x100 && (code = Log.charCode(charset, chr)) <= 0)
                    break;

                data[i] = code;
                count++;
                i++;

                if (i >= data.length)
                    break;

            }

        }

        // When no byte was completed, the cursor, the repaint and the listener are left alone.
        if (count == 0)
            return;

        markDirty();
        int old = cursor;
        // filled up to the last byte: the cursor stays on it
        cursor += i < data.length ? count : count - 1;
        selStart = cursor;
        selEnd = cursor;
        // position moves by the same amount as cursor, so the column flag in bit 16 is kept.
        position += cursor - old;
        caret = position;

        listener.bytesChanged(old, count);

        repaintFrom(position);
    }

    /**
     * Selects every byte in the active column. caret is computed as flag | (startColumn + selEnd),
     * because + binds tighter than |: with startColumn 4 and 100 bytes, that is flag | 103.
     */
    final void selectAll() {
        cursor = 0;
        selStart = 0;
        selEnd = data.length - 1;
        position = (position & 0x10000) | startColumn;
        caret = (position & 0x10000) | startColumn + selEnd;
        repaint();
    }

    /**
     * Extends the selection from the cursor to the cell under the mouse.
     */
    private void select(int x, int y) {
        int oldcaret = caret;
        int row = y / 17;

        // Finds the last column whose left edge lies left of x. x = 300 gives column 16, the first
        // character cell, and x = 292 exactly still gives column 15.
        int col = COLUMN_X.length - 1;
        while (col > 0 && COLUMN_X[col] >= x)
            col--;

        int rcon = (row << 4) | (col & 15);
        int pos;
        // A point outside the data is ignored.
        if ((pos = rcon - startColumn) < 0 || pos >= data.length)
            return;

        int target = pos + startColumn;
        int direct = caret & 0xFFFF;
        // dir records whether the caret moves down or up a row; it is 0 when the caret cell does
        // not move, and then no scrolling happens.
        int dir = (target == direct) ? 0 : target > direct ? 16 : -16;
        if (pos >= cursor) {
            selStart = cursor;
            selEnd = pos;
        } else {
            selStart = pos;
            selEnd = cursor;
        }

        // The caret keeps the column flag of position, whichever column was clicked.
        caret = position + (pos - cursor);
        repaintRange(oldcaret, caret);

        if (dir == 0)
            return;
        ensureVisible(caret, dir);
    }

    /**
     * Moves the caret by offset cells and selects from position to the caret.
     */
    private void select(int offset) {
        int oldcaret = caret;
        // gain is the caret's data index.
        int gain = (caret & 0xFFFF) - startColumn;

        // Past the start, the caret keeps only its column flag and low four bits, which puts it on
        // the first row.
        if (gain + offset < 0)
            caret &= 0x10000 + 15;
        else if (gain + offset >= data.length)
            caret = startColumn + (data.length - 1 & 0xFFF0) + (gain & 15);
        else
            caret += offset;

        if (position <= caret) {
            selStart = (position & 0xFFFF) - startColumn;
            selEnd = (caret & 0xFFFF) - startColumn;
        } else {
            selStart = (caret & 0xFFFF) - startColumn;
            selEnd = (position & 0xFFFF) - startColumn;
        }
        repaintRange(oldcaret, caret);

        ensureVisible(caret, offset < 0 ? -16 : 16);
    }

    /**
     * Moves the cursor by offset cells, clamping the same way select(int) does, and always lands
     * on a whole byte.
     */
    private void moveBy(int offset, boolean scroll) {
        highNibble = false;
        int target = cursor + offset;

        if (target < 0)
            target &= 15;
        else if (target >= data.length)
            target = (data.length - 1 & 0xFFF0) + (target & 15);

        offset = target - cursor;
        if (offset == 0)
            return;

        // Records the old cursor rows before they change, so repaintFrom can clear the old
        // highlight.
        markDirty();

        cursor = target;
        selStart = cursor;
        selEnd = cursor;
        position += offset;
        caret = position;

        repaintFrom(position);
        if (scroll) {
            int pos = position;
            Rectangle vis = getVisibleRect();

            // The rectangle starts one row above the cursor and is one viewport tall, so the
            // cursor row ends up near the top of the view.
            if (pos > 16)
                pos -= 16;
            // Bit 16 shifted right by 12 gives 16, which selects the character column: position
            // 0x10025 gives index 16 | 5 = 21.
            int idx = pos >>> 12 & 16 | pos & 15;
            scrollRectToVisible(new Rectangle(COLUMN_X[idx], ((pos >>> 4) & 0xfff) * 17, COLUMN_WIDTH[idx], vis.height));
        } else
            ensureVisible(position, offset < 0 ? -16 : 16);
    }

    /**
     * With half set, or in the character column, this steps back one byte. Otherwise it steps back
     * one nibble: from the low nibble to the high nibble, or from a high nibble to the low nibble
     * of the previous byte.
     */
    private void movePrev(boolean half) {
        int old = cursor;
        if (!half && position < 65536) {
            if (highNibble)
                highNibble = false;
            else {
                if (--old < 0) {
                    return;
                }
                highNibble = true;
                cursor = old;
                position--;
            }
        } else {
            if (--old < 0) {
                return;
            }
            highNibble = false;
            cursor = old;
            position--;
        }

        markDirty();

        selEnd = cursor;
        selStart = cursor;
        caret = position;

        repaintFrom(position);
        ensureVisible(position, -16);
    }

    /**
     * This mirrors movePrev. In the hex column without half, the first step only moves to the low
     * nibble, and the next step moves to the following byte.
     */
    private void moveNext(boolean half) {
        int old = cursor;
        if (half || position >= 65536) {
            if (++old >= data.length)
                return;
            highNibble = false;
            cursor = old;
            position++;
        } else if (highNibble) {
            if (++old >= data.length)
                return;
            highNibble = false;
            cursor = old;
            position++;
        } else
            highNibble = true;

        markDirty();

        selEnd = cursor;
        selStart = cursor;
        caret = position;

        repaintFrom(position);
        ensureVisible(position, 16);

    }

    /**
     * Searches for a copy of the selected bytes, passing half as the backward flag.
     */
    final void searchSelection(boolean half) {
        int[] searchdata = new int[selEnd - selStart + 1];
        System.arraycopy(data, selStart, searchdata, 0, searchdata.length);
        find(searchdata, half);
    }

    /**
     * The parameter hides the data field; a match becomes the new selection, and a miss is only
     * logged.
     */
    public final void find(int[] data, boolean backward) {
        int findat = backward ? searchBackward(data, null) : searchForward(data, null);

        if (findat == -1)
            Log.info("BinEditor", "Match Data Not Found");

    }

    /**
     * skipdata is non-null only for replace. A selection that contains skipdata is jumped over by
     * the pattern length, so a byte that was just replaced is not matched again.
     */
    private int searchForward(int[] searchdata, int[] skipdata) {
        int searchcount = searchdata.length;
        int datalen = searchcount - 1;
        int findat = -1;

        if (skipdata != null) {
            int endat = findat;
            // skip the selection if it already holds the data being replaced
            if (indexForward(skipdata, selStart, selEnd) == -1) {
                endat = 0;
            } else {

                endat = datalen + 1;
            }
            findat = indexForward(searchdata, selStart + endat, this.data.length - 1);

        } else if (selEnd - selStart == datalen && indexForward(searchdata, selStart, selEnd) != -1)
            findat = indexForward(searchdata, selStart + 1, this.data.length - 1);
        else
            findat = indexForward(searchdata, selStart, this.data.length - 1);

        if (findat != -1) {
            int old0 = selStart;
            int old1 = selEnd;
            cursor = findat;
            selStart = cursor;
            selEnd = cursor + datalen;

            // + binds tighter than |, so each end keeps its own column flag while moving to the
            // match.
            position = (position & 0x10000) | selStart + startColumn;
            caret = (caret & 0x10000) | selEnd + startColumn;

            if (selStart < old0)
                old0 = selStart;
            if (selEnd > old1)
                old1 = selEnd;
            repaintRange(old0 + startColumn, old1 + startColumn);
        }
        // Scrolls even when nothing matched.
        ensureVisible(position, 16);
        return findat;
    }

    /**
     * Mirror of searchForward that scans toward index 0, starting from selEnd, or from selEnd - 1
     * when the selection already equals the pattern.
     */
    private int searchBackward(int[] searchdata, int[] skipdata) {
        int searchcount = searchdata.length;
        int datalen = searchcount - 1;
        int findat = -1;

        if (skipdata != null) {
            int endat = findat;
            // skip the selection if it already holds the data being replaced
            if (indexBackward(skipdata, selEnd, selStart) == -1) {
                endat = 0;
            } else {
                endat = datalen + 1;
            }
            findat = indexBackward(searchdata, selEnd - endat, 0);

        } else if (selEnd - selStart == datalen && indexBackward(searchdata, selEnd, selStart) != -1) {
            findat = indexBackward(searchdata, selEnd - 1, 0);
        } else
            findat = indexBackward(searchdata, selEnd, 0);

        if (findat != -1) {
            int old0 = selStart;
            int old1 = selEnd;
            cursor = findat;
            selStart = cursor;
            selEnd = cursor + datalen;

            position = (position & 0x10000) | selStart + startColumn;
            caret = (caret & 0x10000) | selEnd + startColumn;

            if (selStart < old0)
                old0 = selStart;
            if (selEnd > old1)
                old1 = selEnd;

            repaintRange(old0 + startColumn, old1 + startColumn);
        }
        ensureVisible(position, -16);
        return findat;
    }

    /**
     * Returns the first index in [begin, end] where the whole pattern fits and matches, or -1.
     */
    private int indexForward(int[] matchstring, int begin, int end) {
        int searchcount = matchstring.length;
        int lastIndex = searchcount - 1;
        // end is clamped to the last byte and then reduced by the pattern length, so that it
        // becomes the last possible start: 10 bytes and a 3-value pattern give 7.
        int lastStart = end >= data.length ? data.length - 1 : end;
        if ((lastStart -= lastIndex) < begin)
            return -1;
        end = lastStart;
        int match = matchstring[0];
        outer: while (begin <= end) {
            // begin has already been incremented when the inner loop starts, so j starts at the
            // byte after the first match, which is why the result is begin - 1.
            if (data[begin++] == match) {
                for (int j = begin, k = 1; k <= lastIndex; j++, k++) {
                    if (data[j] != matchstring[k])
                        continue outer;
                }
                return begin - 1;
            }
        }
        return -1;
    }

    /**
     * begin is the highest index where the pattern's last value may sit, and the scan moves down
     * to end + lastIndex. With a 3-value pattern, begin 9 and end 0, positions 9 down to 2 are
     * tested, and a match ending at 9 returns 7.
     */
    private int indexBackward(int[] matchstring, int begin, int end) {
        int searchcount = matchstring.length;
        int lastIndex = searchcount - 1;
        end += lastIndex;
        if (begin < end)
            return -1;
        int match = matchstring[lastIndex];
        outer: while (begin >= end) {
            if (data[begin--] == match) {
                for (int j = begin, k = lastIndex - 1; k >= 0; j--, k--) {
                    if (data[j] != matchstring[k])
                        continue outer;

                }
                return begin + 1 - lastIndex;
            }
        }
        return -1;
    }

    /**
     * Finds the next occurrence of replaced in the chosen direction, overwrites it with
     * replacedata and logs each byte's address, old value and new value. The listener is notified
     * once for the whole run.
     */
    public final void replace(int[] replaced, int[] replacedata, boolean backward) {
        if (replaced.length != replacedata.length) {
            Log.warn("BinEditor", "Data length Mismatch");
            return;
        }
        int findat = backward ? searchBackward(replaced, replacedata) : searchForward(replaced, replacedata);

        if (findat == -1) {
            Log.info("BinEditor", "Match Data Not Found");
            return;
        }

        int replacedlen = replacedata.length;
        for (int i = 0; i < replacedlen; i++) {

            Log.info("BinEditor", "0x" + Log.hex(offset + findat + i, 2) + "[0x" + Log.hex(data[findat + i], 1) + "]" + " <- 0x" + Log.hex(replacedata[i], 1));

            data[findat + i] = replacedata[i];
        }

        repaintRange(findat, findat + replacedlen);
        listener.bytesChanged(findat, replacedlen);
    }

    /**
     * Only prints a fixed message to standard output.
     */
    public final static void warnReplaceAll() {
        System.out.println("replaceAll : 未実装");
    }

    /**
     * One page is the number of whole visible rows times 16. A 340-pixel view gives 20 rows, so
     * the step is ±320; views shorter than 4 rows step a single row.
     */
    private int pageStep(boolean up) {
        int rows = getVisibleRect().height / 17;
        if (rows < 4)
            rows = 1;
        return rows * (up ? -16 : 16);
    }

    /**
     * 4096 cells is 256 rows.
     */
    private static int blockStep(boolean up) {
        if (up)
            return -4096;
        else
            return 4096;
    }

    /**
     * Clamps an absolute address into the data and returns the cell offset that moves the active
     * end there. With no selection, offset 0x1000, cursor 5 and address 0x1020 give 27, so moveBy
     * lands on index 32.
     */
    private int stepTo(int address) {
        if (address < offset)
            address = offset;
        else if (address > offset + data.length - 1)
            address = offset + data.length - 1;

        return ((cursor == selStart ? address - selEnd : address - selStart) - offset);
    }

    // scrolls so that the row one step in direction dir from pos is visible
    private void ensureVisible(int pos, int dir) {
        int gain = (pos & 0xFFFF) - startColumn;
        int cur = (pos >>> 4 & 0xFFF) * 17;
        int next = (pos + dir >>> 4 & 0xFFF) * 17;

        Rectangle r = getVisibleRect();
        int past = r.y + r.height;
        // When the target row and the row beyond it are both off the same side of the view, the
        // extra row is taken on that side, which keeps one row of margin.
        if (cur < r.y && next < r.y)
            dir = -16;
        else if (cur > past && next > past)
            dir = 16;

        // The extra step is taken only if it stays inside the data.
        if (gain + dir >= 0 && gain + dir < data.length)
            pos += dir;
        int idx = pos >>> 12 & 0x10 | pos & 15;
        scrollRectToVisible(new Rectangle(COLUMN_X[idx], ((pos >>> 4) & 0xfff) * 17, COLUMN_WIDTH[idx], 17));

    }

    /**
     * 340 pixels is 20 rows.
     */
    public final Dimension getPreferredScrollableViewportSize() {
        return new Dimension(436, 340);
    }

    public final int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
        // 256 rows
        return 17 * 256;
    }

    public final int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
        return 17;
    }

    public final boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public final boolean getScrollableTracksViewportWidth() {
        return false;
    }

    /**
     * Arrows, paging, Home and End move the cursor, or extend the selection when Shift is held.
     * Hex digit keys only act with Alt held, because keyTyped performs the actual editing.
     */
    public final void keyPressed(KeyEvent keyevent) {
        int changed = 0;
        switch (keyevent.getKeyCode()) {
            case KeyEvent.VK_LEFT: // left
            case KeyEvent.VK_KP_LEFT: // keypad left
                if (keyevent.isShiftDown()) {
                    select(-1);
                } else {
                    // Arrow keys pass half = true, so they always move a whole byte.
                    movePrev(true);
                }
                keyevent.consume();
                return;

            case KeyEvent.VK_UP: // up
            case KeyEvent.VK_KP_UP: // keypad up
                if (keyevent.isShiftDown()) {
                    select(-16);
                } else {
                    moveBy(-16, false);
                }
                keyevent.consume();
                return;

            case KeyEvent.VK_RIGHT: // right
            case KeyEvent.VK_KP_RIGHT: // keypad right
                if (keyevent.isShiftDown()) {
                    select(1);
                } else {
                    moveNext(true);
                }
                keyevent.consume();
                return;

            case KeyEvent.VK_DOWN: // down
            case KeyEvent.VK_KP_DOWN: // keypad down
                if (keyevent.isShiftDown()) {
                    select(16);
                } else {
                    moveBy(16, false);
                }
                keyevent.consume();
                return;

            case KeyEvent.VK_PAGE_UP: // page up
                if (keyevent.isShiftDown()) {
                    if (keyevent.isControlDown()) {
                        select(blockStep(true));
                    } else {
                        select(pageStep(true));
                    }
                } else {
                    if (keyevent.isControlDown()) {
                        moveBy(blockStep(true), false);
                    } else {
                        moveBy(pageStep(true), false);
                    }
                }
                keyevent.consume();
                return;

            case KeyEvent.VK_PAGE_DOWN: // page down
                if (keyevent.isShiftDown()) {
                    if (keyevent.isControlDown()) {
                        select(blockStep(false));
                    } else {
                        select(pageStep(false));
                    }
                } else {
                    if (keyevent.isControlDown()) {
                        moveBy(blockStep(false), false);
                    } else {
                        moveBy(pageStep(false), false);
                    }
                }
                keyevent.consume();
                return;

            case KeyEvent.VK_HOME: // home
                if (keyevent.isShiftDown()) {
                    // The caret includes startColumn, so the step may overshoot the start;
                    // select(int) clamps it to the first row.
                    select(-(caret & 0xFFFF));
                } else {
                    moveBy(-cursor, false);
                }
                keyevent.consume();
                return;

            case KeyEvent.VK_END: // end
                if (keyevent.isShiftDown()) {
                    select(rowCount * 16 - (caret & 0xFFFF) - 1);
                } else {
                    moveBy(data.length - cursor - 1, false);
                }
                keyevent.consume();
                return;

            // hex digit keys: the digit's value times altStep
            case KeyEvent.VK_F:
                // Each case adds altStep and falls through to the next one. With altStep 0x1000,
                // 'C' adds 12 steps and gives 0xC000.
                changed += altStep;
            case KeyEvent.VK_E:
                changed += altStep;
            case KeyEvent.VK_D:
                changed += altStep;
            case KeyEvent.VK_C:
                changed += altStep;
            case KeyEvent.VK_B:
                changed += altStep;
            case KeyEvent.VK_A:
                changed += altStep;
            case KeyEvent.VK_9:
            case KeyEvent.VK_NUMPAD9:
                changed += altStep;
            case KeyEvent.VK_8:
            case KeyEvent.VK_NUMPAD8:
                changed += altStep;
            case KeyEvent.VK_7:
            case KeyEvent.VK_NUMPAD7:
                changed += altStep;
            case KeyEvent.VK_6:
            case KeyEvent.VK_NUMPAD6:
                changed += altStep;
            case KeyEvent.VK_5:
            case KeyEvent.VK_NUMPAD5:
                changed += altStep;
            case KeyEvent.VK_4:
            case KeyEvent.VK_NUMPAD4:
                changed += altStep;
            case KeyEvent.VK_3:
            case KeyEvent.VK_NUMPAD3:
                changed += altStep;
            case KeyEvent.VK_2:
            case KeyEvent.VK_NUMPAD2:
                changed += altStep;
            case KeyEvent.VK_1:
            case KeyEvent.VK_NUMPAD1:
                changed += altStep;
                break;

            case KeyEvent.VK_0:
            case KeyEvent.VK_NUMPAD0:
                break;

            default:
                // Other keys are neither handled nor consumed.
                return;
        }
        // Alt + hex digits jumps to a typed address, highest digit first
        if (keyevent.isAltDown()) {
            // Alt+1, 2, 3, 4 builds 0x1000, 0x1200, 0x1230 and 0x1234, and the cursor jumps after
            // each digit; after the fourth digit, the accumulator resets.
            altAccumulator += changed;
            if (keyevent.isShiftDown()) {
                select(stepTo(altAccumulator));
            } else {
                moveBy(stepTo(altAccumulator), true);
            }
            if (altStep == 1) {
                altAccumulator = 0;
                altStep = 0x1000;
            } else {
                altStep /= 16;
            }
            keyevent.consume();
        }
    }

    /**
     * Releasing Alt discards a partly typed address.
     */
    public final void keyReleased(KeyEvent keyevent) {
        switch (keyevent.getKeyCode()) {
            case KeyEvent.VK_ALT: // alt
                altAccumulator = 0;
                altStep = 0x1000;
                break;

            default:
                break;
        }
    }

    /**
     * Alt and Ctrl combinations are ignored here, so shortcuts and Alt address entry do not also
     * write data.
     */
    public final void keyTyped(KeyEvent keyevent) {
        char ch = keyevent.getKeyChar();
        if (keyevent.isAltDown() || keyevent.isControlDown()) {
            return;
        }
        if (position < 65536) {
            if (ch == ' ') {
                if (keyevent.isShiftDown()) {
                    movePrev(false);
                } else {
                    moveNext(false);
                }
                return;
            }
            int digit;
            if ((digit = "0123456789abcdef0123456789ABCDEF".indexOf(ch)) == -1) {
                return;
            }
            // After the high digit, moveNext(false) only sets highNibble, so the second digit
            // stays on the same byte before the cursor advances.
            if (highNibble) {
                data[cursor] = (data[cursor] & 0xf0) | (digit & 0xf);
            } else {
                data[cursor] = (data[cursor] & 0xf) | ((digit & 0xf) << 4);
            }
            listener.bytesChanged(cursor, 1);
        } else {
            int code;
            // Characters that Log.charCode maps to zero or less are ignored.
            if ((code = Log.charCode(charset, ch)) <= 0)
                return;
            data[cursor] = code;
            listener.bytesChanged(cursor, 1);
        }
        moveNext(false);
    }

    /**
     * The "fill" command copies the cursor byte over every byte in the selection, including the
     * cursor byte itself.
     */
    public final void actionPerformed(ActionEvent actionevent) {
        String as = actionevent.getActionCommand();
        if (as.equals("fill")) {

            int ch = data[cursor];
            int start = selStart;
            int end = selEnd;

            for (int i = start; i <= end; i++)
                data[i] = ch;
            listener.bytesChanged(start, end - start + 1);
            repaintRange(position, caret);
        }
    }

    public final void mouseExited(MouseEvent mouseevent) { }

    public final void mouseEntered(MouseEvent mouseevent) { }

    public final void mouseReleased(MouseEvent mouseevent) { }

    /**
     * A Shift+left press extends the selection. A plain left press moves the cursor to the clicked
     * cell, clamped into the data, with column 16 and above selecting the character column.
     */
    public final void mousePressed(MouseEvent mouseevent) {
        requestFocus();
        int modifiers = mouseevent.getModifiers();
        if ((modifiers & InputEvent.BUTTON1_MASK) == 0) {
            return;
        }
        if ((modifiers & InputEvent.SHIFT_MASK) > 0) {
            select(mouseevent.getX(), mouseevent.getY());
            return;
        }
        int x = mouseevent.getX();
        int y = mouseevent.getY();
        highNibble = false;

        int row = y / 17;
        int col = COLUMN_X.length - 1;
        while (col > 0 && COLUMN_X[col] >= x)
            col--;
        // Records the rows of the old cursor and selection before they are replaced, so
        // repaintFrom clears them.
        markDirty();
        int pos;
        if ((pos = (row << 4 | (col & 15)) - startColumn) < 0)
            pos = 0;
        else if (pos >= data.length)
            pos = data.length - 1;
        cursor = pos;
        selStart = pos;
        selEnd = pos;
        position = col < 16 ? pos + startColumn : pos + startColumn | 65536;
        caret = position;

        repaintFrom(position);
    }

    public final void mouseClicked(MouseEvent mouseevent) { }

    public final void mouseMoved(MouseEvent mouseevent) { }

    /**
     * Dragging with the left button extends the selection from the cursor, as a Shift+press does.
     */
    public final void mouseDragged(MouseEvent mouseevent) {
        requestFocus();
        int i = mouseevent.getModifiers();
        if ((i & InputEvent.BUTTON1_MASK) == 0) {
            return;
        } else {
            select(mouseevent.getX(), mouseevent.getY());
            return;
        }
    }

    /**
     * Repaints the cursor row so that the cursor switches between a full frame and corner marks.
     */
    public final void focusGained(FocusEvent focusevent) { repaintRange(position, position); }

    public final void focusLost(FocusEvent focusevent) { repaintRange(position, position); }

    /**
     * Stores the rows spanned by position and caret, with the column flag masked off.
     */
    private void markDirty() {
        if (position < caret) {
            dirtyFirstRow = (position & 0xffff) >>> 4;
            dirtyLastRow = (caret & 0xffff) >>> 4;
        } else {
            dirtyFirstRow = (caret & 0xffff) >>> 4;
            dirtyLastRow = (position & 0xffff) >>> 4;
        }
    }

    /**
     * Repaints the union of the dirty rows and the row of the given cell: dirty rows 3..5 and a
     * new row of 7 repaint rows 3..7.
     */
    private void repaintFrom(int position) {
        int intermediate = (position & 0xffff) >>> 4;
        int firstRow, lastRow;
        if (intermediate <= dirtyFirstRow) {
            firstRow = intermediate;
            lastRow = dirtyLastRow;
        } else if (intermediate >= dirtyLastRow) {
            firstRow = dirtyFirstRow;
            lastRow = intermediate;
        } else {
            firstRow = dirtyFirstRow;
            lastRow = dirtyLastRow;
        }

        repaint(new Rectangle(0, firstRow * 17, 436, (lastRow - firstRow + 1) * 17));
    }

    /**
     * Repaints every row between the two cells inclusive, in either order.
     */
    private void repaintRange(int position, int lastposition) {
        int firstRow = ((position & 0xffff) >>> 4) * 17;
        int lastRow = ((lastposition & 0xffff) >>> 4) * 17;
        if (firstRow < lastRow)
            repaint(new Rectangle(0, firstRow, 436, (lastRow - firstRow) + 17));
        else
            repaint(new Rectangle(0, lastRow, 436, (firstRow - lastRow) + 17));

    }

    /**
     * Shows the hovered cell's address, the original value when the cell has changed, and the
     * selection range when a multi-byte selection contains the cell.
     */
    public final String getToolTipText(MouseEvent mouseevent) {
        Point p = mouseevent.getPoint();
        int row = p.y / 17;
        int col = COLUMN_X.length - 1;

        while (col > 0 && COLUMN_X[col] >= p.x)
            col--;

        int pos;
        // offset & 15 is the same value as startColumn.
        if ((pos = (row << 4 | (col & 15)) - (offset & 15)) >= 0 && pos < data.length) {
            String s = Log.hex(pos + offset, 2);
            if (data[pos] != originalData[pos])
                s = s + "(" + Log.hex(originalData[pos], 1) + ")";

            if (selStart != selEnd && pos >= selStart && pos <= selEnd)
                s = s + " [" + Log.hex(selStart + offset, 2) + "-" + Log.hex(selEnd + offset, 2) + "]";
            return s;
        } else {
            return null;
        }
    }

    /**
     * Paints only the rows inside the clip, drawing backgrounds, changed tints, selection and the
     * cursor.
     */
    protected final void paintComponent(Graphics g) {
        Rectangle clip = g.getClipBounds();

        int firstRow = clip.y / 17;
        // One extra row is included for a clip that ends partway through a row, and the last row
        // is clamped to the grid.
        int lastRow = (clip.y + clip.height) / 17 + 1;
        if (lastRow >= rowCount)
            lastRow = rowCount - 1;

        Insets insets = getInsets();

        int x = insets.left;
        int y = insets.top + firstRow * 17;
        // On the first row this is negative when startColumn is above 0, so the leading cells are
        // skipped.
        int dataIndex = (firstRow << 4) - startColumn;
        int address = dataIndex + offset;
        int textDelta = 12;
        for (int row = firstRow; row <= lastRow; row++) {
            int textY = y + textDelta;

            // alternate background every 256 bytes
            int bgIndex = address >>> 8 & 1;

            g.setColor(colors[bgIndex]);
            g.fillRect(x, y, 436, 17);
            for (int col = 0; col < 16; col++, dataIndex++) {
                if (dataIndex < 0 || dataIndex >= data.length)
                    continue;

                int dt = data[dataIndex];

                if (dataIndex < selStart || dataIndex > selEnd) {
                    int cellX = x + COLUMN_X[col];

                    int ch = x + COLUMN_X[col + 16];

                    if (dt != originalData[dataIndex]) {

                        g.setColor(colors[bgIndex + 2]);
                        g.fillRect(cellX, y, 18, 16);

                        // The row background already covers unchanged hex cells, so only the
                        // character cell is refilled there.
                        g.fillRect(ch, y, 9, 16);
                    } else {
                        g.setColor(colors[bgIndex]);

                        g.fillRect(ch, y, 9, 16);
                    }

                    g.setColor(colors[10]);

                    cellX += 2;

                    g.setFont(hexDigitFont);

                    // The two digits are drawn 7 pixels apart, starting 2 pixels into the 18-pixel
                    // cell.
                    g.drawChars(HEX_DIGITS, dt >>> 4, 1, cellX, textY);

                    g.drawChars(HEX_DIGITS, dt & 0xf, 1, cellX + 7, textY);

                    g.setFont(dataFont);
                    // chars is indexed by the value itself, so it has to cover every value that is
                    // present in data.
                    g.drawChars(chars, dt, 1, ch + 1, textY);
                } else {

                    int cellX = x + COLUMN_X[col];

                    int ch = x + COLUMN_X[col + 16];

                    g.setColor(colors[bgIndex + ((dt == originalData[dataIndex]) ? 4 : 6)]);

                    g.fillRect(cellX, y, 18, 16);
                    g.fillRect(ch, y, 9, 16);

                    g.setColor(colors[11]);

                    cellX += 2;

                    g.setFont(hexDigitFont);
                    g.drawChars(HEX_DIGITS, dt >>> 4, 1, cellX, textY);
                    g.drawChars(HEX_DIGITS, dt & 0xF, 1, cellX + 7, textY);

                    g.setFont(dataFont);
                    g.drawChars(chars, dt, 1, ch + 1, textY);

                    // The cursor always lies within selStart..selEnd, so it is drawn only in this
                    // branch.
                    if (dataIndex == cursor) {
                        int u;
                        int u1;
                        int v;
                        int v1;
                        g.setColor(colors[13]);
                        if (position < 65536) {
                            if (hasFocus()) {
                                g.drawRect(cellX - 2, y, 17, 15);
                                // The underline marks the digit the next key will write: the right
                                // digit once highNibble is set.
                                if (highNibble) {
                                    g.drawLine(cellX + 7, textY + 1, cellX + 7 + 7 - 1, textY + 1);
                                } else {
                                    g.drawLine(cellX, textY + 1, cellX + 7 - 1, textY + 1);
                                }

                            } else {
                                // corner marks only while unfocused
                                u1 = (u = cellX - 2) + 18 - 1;
                                v1 = (v = y) + 17 - 2;
                                g.drawLine(u, v, u + 3, v);
                                g.drawLine(u, v, u, v + 3);
                                g.drawLine(u1 - 3, v, u1, v);
                                g.drawLine(u1, v, u1, v + 3);
                                g.drawLine(u, v1, u + 3, v1);
                                g.drawLine(u, v1 - 3, u, v1);
                                g.drawLine(u1 - 3, v1, u1, v1);
                                g.drawLine(u1, v1 - 3, u1, v1);
                            }
                        } else if (hasFocus()) {
                            g.drawRect(ch, y, 8, 15);
                        } else {
                            u1 = (u = ch) + 9 - 1;
                            v1 = (v = y) + 17 - 2;
                            g.drawLine(u, v, u + 2, v);
                            g.drawLine(u, v, u, v + 3);
                            g.drawLine(u1 - 2, v, u1, v);
                            g.drawLine(u1, v, u1, v + 3);
                            g.drawLine(u, v1, u + 2, v1);
                            g.drawLine(u, v1 - 3, u, v1);
                            g.drawLine(u1 - 2, v1, u1, v1);
                            g.drawLine(u1, v1 - 3, u1, v1);
                        }
                    }

                }

            }

            y += 17;
            address += 16;
        }

    }

    /**
     * Maps either case of a hex digit to its value, 'b' and 'B' both to 11, and any other
     * character to -1.
     */
    public int getHexDigitValue(char c) {
        int digit = "0123456789abcdef0123456789ABCDEF".indexOf(c);
        return digit < 0 ? -1 : digit & 0xF;
    }
}
