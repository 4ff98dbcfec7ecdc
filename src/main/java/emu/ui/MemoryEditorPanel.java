/*
 * Swing panel for viewing and editing emulator memory. A combo box picks a region and a spinner
 * picks a value within it, and offsetOf turns that pair into the DataWindow page the BinEditor
 * shows. Only a change of page calls showPage, which saves the outgoing page's scroll and caret
 * positions and restores those of the incoming page. The backup button, region combo, spinner,
 * popup menu and search buttons all send action commands to actionPerformed, which routes them to
 * revert, showPage, copyOrDump, search or replace. Search and replace text becomes bytes through
 * parseSearchInput, which caches its last successful parse.
 */
package emu.ui;

import hal8999.blocks.Machine;
import hal8999.core.state.DataWindow;
import hal8999.core.state.MemoryImporter;
import hal8999.font.Log;
import hal8999.hexedit.BinEditor;
import hal8999.hexedit.EditorPopupMenu;
import hal8999.hexedit.SwingHelper;
import hal8999.hexedit.SwingStateTask;
import hal8999.hexedit.ValueSpinner;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public final class MemoryEditorPanel extends JPanel implements Machine, ActionListener
{
    /**
     * Indexed by parseSearchInput's replaceMode flag: 0 when the search text gives no bytes, 1
     * when the replacement text does.
     */
    private static final String[] noDataMessages = { "No Data <Search>", "No Data <Replace>" };
    
    private BinEditor hexView;
    private SearchPanel searchPanel;
    private JComboBox regionCombo;
    private ValueSpinner valueSpinner;
    private JButton backupButton;
    private DataWindow model;
    /**
     * regionIndex is the selected combo entry, regionValue the spinner value within it, and
     * pageIndex the page offsetOf returned for that pair.
     */
    private int regionIndex, regionValue, pageIndex;
    /**
     * Last spinner value for each region, so returning to a region restores its value; a spinner
     * change writes it only when the page actually changes.
     */
    private int[] savedValues;
    private JScrollBar scrollBar;
    /**
     * Indexed by page: the scroll bar value and caret position each page had when it was last
     * left.
     */
    private int[] savedScrollPositions, savedCaretPositions;
    private String charSet;
    /**
     * searchBuffer is a 256-entry scratch array allocated on first use; lastSearchBytes and
     * lastSearchText hold the most recent successful parse.
     */
    private int[] searchBuffer, lastSearchBytes;
    private String lastSearchText;    
    
    public MemoryEditorPanel(DataWindow data, DropTargetListener dropTarget, Font font, char[] alphabet, String charSet)
    {
        super(new BorderLayout());
        
        model           = data;
        this.charSet    = charSet;
        savedValues     = new int[data.indexMap.length];
        savedScrollPositions = new int[data.pages.length];
        savedCaretPositions = new int[data.pages.length];

        regionIndex     = data.cursorRow;
        regionValue     = data.cursorCol;
        pageIndex       = data.cursorIndex;
        savedValues[regionIndex] = regionValue;
        
        JScrollPane scrollPane = BinEditor.createScrollPane(
                        data.currentPage, data.currentPageCopy, data.value,
                        font, alphabet, charSet, this);
        scrollBar       = scrollPane.getVerticalScrollBar();
        hexView         = (BinEditor) scrollPane.getViewport().getView();
        
        backupButton    = new JButton("Backup");
        backupButton.setActionCommand("backup");
        backupButton.addActionListener(this);
        
        regionCombo     = new JComboBox();
        
        Font comboFont  = regionCombo.getFont();
        Font comboBoxFont   = new Font("DialogInput", Font.BOLD, comboFont.getSize());
        regionCombo.setFont(comboBoxFont);
        
        // Names are added until the first null, so the combo can list fewer regions than indexMap
        // has entries.
        for(int i = 0; i < data.indexMap.length; i++)
        {
            String name = data.getName(i);
            if(name == null)
                break;
            else
                regionCombo.addItem(name);
        }
        
        // Selecting before the listener is added keeps this initial choice from firing
        // comboBoxChanged.
        regionCombo.setSelectedIndex(regionIndex);
        regionCombo.addActionListener(this);
        
        valueSpinner    = new ValueSpinner(this);
        valueSpinner.setRange(data.getColumns(regionIndex), regionValue);
        
        searchPanel     = new SearchPanel(this);
        
        JPanel p0 = new JPanel(new BorderLayout());
        p0.add(regionCombo, BorderLayout.CENTER);
        p0.add(valueSpinner, BorderLayout.EAST);
        
        JPanel p1 = new JPanel(new BorderLayout());
        p1.add(p0, BorderLayout.CENTER);
        p1.add(backupButton, BorderLayout.EAST);
        
        add(p1, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(searchPanel, BorderLayout.SOUTH);

        // Add Ctrl+D keyboard command
        ActionMap actionMap         = hexView.getActionMap();
        // The binding works only while the hex view has focus, and DumpAction prints the selection
        // as a mode-1 dump.
        InputMap inputMap           = hexView.getInputMap(JComponent.WHEN_FOCUSED);
        String actionName           = "disasm";
        actionMap.put(actionName, new DumpAction(this));
        inputMap.put(KeyStroke.getKeyStroke("control D"), actionName);
        
        new EditorPopupMenu(hexView, this);
        
        // Enable drag-and-drop
        new DropTarget(hexView, dropTarget);
        
        // Set keyboard focus order
        regionCombo.setNextFocusableComponent(valueSpinner.getTextField());
        valueSpinner.getTextField().setNextFocusableComponent(hexView);
    }
    
    public final void focusEditor()
    {
        hexView.requestFocus();
    }
    
    /**
     * Callers must set regionIndex and regionValue first, because seek reads them. The outgoing
     * page's positions are stored under the old pageIndex before it is replaced, so the first
     * three statements must stay in this order.
     */
    private void showPage(int page)
    {
        savedScrollPositions[pageIndex] = scrollBar.getValue();
        savedCaretPositions[pageIndex] = hexView.getPosition();
        pageIndex = page;
        
        model.seek(regionIndex, regionValue);
        hexView.setData(model.currentPage, model.currentPageCopy, model.value);
        // The scroll value is handed to SwingStateTask.runLater rather than set here, while the
        // caret is restored directly.
        SwingStateTask.runLater(this, savedScrollPositions[page]);
        hexView.setPosition(savedCaretPositions[pageIndex]);
    }

    /**
     * Refreshes the model's value and rebuilds the view only when the dirty flag is set, then
     * clears the flag so repeat calls do nothing until it is set again.
     */
    public final void reloadIfModified()
    {
        boolean modified = model.dirty;
        
        if(model.dirty)
        {
            model.refreshValue();
            model.dirty = false;
        }
        
        if(modified)
        {
            hexView.init();
        }
    }
    
    /**
     * Formats 0 to 4 select importBinary, importHex, importMot, importAscii and importDump in that
     * order; any other number goes to the owner's saveState with the format passed through.
     */
    public final void importFile(File file, int format)
    {
        DataWindow data = model;
        int result;

        switch(format)
        {
        case 0: result = MemoryImporter.importBinary("MemoryEditor", data.currentPage, data.value, file); break;
        case 1: result = MemoryImporter.importHex("MemoryEditor", data.currentPage, data.value, file); break;
        case 2: result = MemoryImporter.importMot("MemoryEditor", data.currentPage, data.value, file); break;
        case 3: result = MemoryImporter.importAscii("MemoryEditor", data.currentPage, data.value, file); break;
        case 4: result = MemoryImporter.importDump("MemoryEditor", data.currentPage, data.value, file); break;
        default:
            result = data.owner.saveState("MemoryEditor",
                            data.currentPage, data.value, file, format);
            break;
        }

        // The result holds two 16-bit values: low half and high half
        data.writeValue(result & 0xFFFF, result >>> 16);
        hexView.init();
    }
    
    /**
     * Formats the first selection range, from pair[0][0] to pair[0][1], and sends it to the
     * clipboard or the log. Modes 0, 8, 9 and 10 use dump formats 7, 2, 3 and 9; modes 2 to 7 use
     * hdata variants; mode 1 and any unlisted mode fall back to dump format 1.
     */
    final void copyOrDump(int mode, boolean saveToClipboard)
    {
        int[][] pair = hexView.getSelection();
        int v = pair[0][0];
        int w = pair[0][1];
        String text;
        
        switch(mode)
        {
        case 0: text = model.dump(v, w, 7); break;
        case 2: text = model.hdata(v, w, 5, 16); break;
        case 3: text = model.hdata(v, w, 6, 16); break;
        case 4: text = model.hdata(v, w, 4, 0); break;
        case 5: text = model.hdata(v, w, 4, 1); break;
        case 6: text = model.hdata(v, w, 4, 2); break;
        case 7: text = model.hdata(v, w, 4, 3); break;
        case 8: text = model.dump(v, w, 2); break;
        case 9: text = model.dump(v, w, 3); break;
        case 10: text = model.dump(v, w, 9); break;
        default: text = model.dump(v, w, 1); break;
        }
        
        if(saveToClipboard)
            SwingHelper.setClipboardText(text);
        else
            Log.print(text);
    }
    
    /**
     * Command strings are matched exactly or by prefix, and a command that matches none is printed
     * to standard output.
     */
    public final void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        
        if(command.equals("backup"))
        {            
            hexView.revert();
        }
        else if(command.equals("comboBoxChanged"))
        {
            // The new region starts at the value last saved for it, and regionIndex and
            // regionValue change only when the page changes.
            int idx = regionCombo.getSelectedIndex();
            int val = savedValues[idx];
            int page = model.offsetOf(idx, val);
            
            if(page != pageIndex)
            {
                regionIndex = idx;
                regionValue = savedValues[idx];
                showPage(page);
                
                String key = searchPanel.getSearchText().toUpperCase();
                
                // ASM: and ASZ: text is parsed through the model's lookupValue, so the cached
                // bytes are dropped after a page change to force a fresh parse.
                if(key.startsWith("ASM:") || key.startsWith("ASZ:"))
                    lastSearchText = null;
            }
            valueSpinner.setRange(model.getColumns(regionIndex), regionValue);
        }
        else if(command.equals("spinnerChanged"))
        {
            int val = valueSpinner.getValue();
            int page = model.offsetOf(regionIndex, val);
            
            if(page != pageIndex)
            {
                savedValues[regionIndex] = val;
                regionValue = val;
                showPage(page);
            }
        }
        else if(command.startsWith("copy="))
        {
            // Log.getInt derives the mode from the command string; copy= sends the text to the
            // clipboard and dump= to the log.
            int mode = Log.getInt(command);
            copyOrDump(mode, true);
        }
        else if(command.startsWith("dump="))
        {
            int mode = Log.getInt(command);
            copyOrDump(mode, false);
        }
        else
        {
            int mode = -1;
            
            // Prev commands map to mode 1 and Next commands to mode 2 for both search and replace;
            // only replaceAll uses mode 0.
            if(command.equals("searchPrev"))
                mode = 1;
            else if(command.equals("searchNext"))
                mode = 2;
                
            if(mode >= 0)
            {
                search(mode);
                return;
            }
            
            if(command.equals("replaceAll"))
                mode = 0;
            else if(command.equals("replacePrev"))
                mode = 1;
            else if(command.equals("replaceNext"))
                mode = 2;
                
            if(mode >= 0)
            {
                replace(mode);
                return;
            }
            
            System.out.println(e);
        }
    }
    
    /**
     * Mode 1, sent by searchPrev, passes true to find and other modes pass false; nothing happens
     * when the text parses to no bytes or overflows.
     */
    final void search(int mode)
    {
        int[] needle = parseSearchInput(searchPanel.getSearchText(), false);
        
        if(needle == null)
            return;

        hexView.find(needle, mode == 1);
    }
    
    /**
     * Both texts must parse before anything is done. Mode 0 only calls BinEditor.warnReplaceAll,
     * while modes 1 and 2 replace in the previous or next direction, as in search.
     */
    final void replace(int mode)
    {
        int[] needle = parseSearchInput(searchPanel.getSearchText(), false);
        
        if(needle == null)
            return;
            
        // Parsing the replacement can replace the cache, but needle still holds the array returned
        // for the search text.
        int[] newData = parseSearchInput(searchPanel.getReplaceText(), true);
        
        if(newData == null)
            return;

        if(mode == 0)
        {
            BinEditor.warnReplaceAll();
        }
        else
            hexView.replace(needle, newData, mode == 1);
    }
    
    /**
     * Returns a new array of exactly the parsed length. HEX: or ASC: selects hex or escaped-ASCII
     * parsing, ASM: and ASZ: go through model.lookupValue with kinds 7 and 8, and unprefixed text
     * is read as hex; prefixes match in any case. Returns null after reporting overflow or an
     * empty result.
     */
    private int[] parseSearchInput(String text, boolean replaceMode)
    {
        if(searchBuffer == null)
            searchBuffer = new int[0x100];

        int len;

        // Reuse needs the exact same string, so a change of case or spacing parses again.
        if(text.equals(lastSearchText))
        {
            len = lastSearchBytes.length;
        }
        else
        {
            String u = text.toUpperCase();

            if(u.startsWith("HEX:"))
                len = parseInputBytes(searchBuffer, text.substring(4), false);
            else
            if(u.startsWith("ASC:"))
                len = parseInputBytes(searchBuffer, text.substring(4), true);
            else
            if(u.startsWith("ASM:"))
                len = model.lookupValue(searchBuffer, text.substring(4), 7);
            else
            if(u.startsWith("ASZ:"))
                len = model.lookupValue(searchBuffer, text.substring(4), 8);
            else
                len = parseInputBytes(searchBuffer, text, false);

            // parseInputBytes signals overflow by returning one more than the buffer size, so 257
            // for this 256-entry buffer.
            if(len > searchBuffer.length)
            {
                Log.showError("MemEditor", "Buffer Overflow");
                return null;
            }

            // Zero also comes back after a format error, so the No Data notice follows the error
            // message.
            if(len == 0)
            {
                Log.showNotice("MemEditor", noDataMessages[ replaceMode ? 1 : 0 ]);
                return null;
            }

            lastSearchText = text;
            lastSearchBytes = new int[len];
            System.arraycopy(searchBuffer, 0, lastSearchBytes, 0, len);
        }
        
        return lastSearchBytes;
    }
    
    /**
     * Returns the byte count. It returns 0 after reporting a bad digit or character, and
     * buf.length + 1 when the text needs more bytes than buf holds.
     */
    private int parseInputBytes(int[] buf, String text, boolean ascii)
    {
        int length = text.length();
        int i, j;
        boolean pair;
        char c;
        
        i = 0;
        j = 0;
        pair = false;

        if(!ascii)
        {
            // Process hex numbers
            while(j < length)
            {
                c = text.charAt(j++);

                if(c == ' ' || c == '\r' || c == '\n')
                    continue;

                int n = hexView.getHexDigitValue(c);

                if(n < 0)
                {
                    Log.showError(null, "Bad Number Format");
                    return 0;
                }

                // The first digit of each pair becomes the high nibble and the second the low
                // nibble; pair is true while a byte awaits its low nibble.
                if(pair)
                {
                    buf[i] = (buf[i] & 0xF0) | (n & 0xF);
                    i++;
                }
                else
                {
                    // Overflow is checked only when a new byte starts, so a low nibble always
                    // lands in an existing slot.
                    if(i == buf.length)
                        return i + 1;

                    buf[i] = (n & 0xF) << 4;
                }

                pair = !pair;
            }

            if(pair)
            {
                // An odd digit count shifts the whole value right by one nibble
                for(pair = true, j = i; j > 0; j--)
                    buf[j] = (buf[j] >>> 4) | ((buf[j - 1] & 0xF) << 4);

                // For example, '1A2' leaves buf as 1A 20 with i = 1; the loop makes buf[1] A2,
                // this line makes buf[0] 01, and i++ counts the partial byte, so the result is 01
                // A2.
                buf[0] = buf[0] >>> 4;
                i++;
            }
        }
        else
        {
            // Process ascii data - this parses escaped chars and hex chars

            int ctr = 0, mode = 0, e = 0;

            // ctr is 0 for a plain character, -1 just after a backslash, and otherwise the bits
            // still to fill in e; mode 0 reads one escaped character and mode 1 two hex digits.
            while(j < length)
            {
                char chr = text.charAt(j++);

                if(ctr == -1)
                {
                    // For example, '\x41' sets ctr to 8; the digit 4 fills the high nibble and 1
                    // the low nibble, then 0x41 is stored.
                    if(chr == 'x')
                    {
                        mode = 1;
                        ctr = 8;
                        e = 0;
                        continue;
                    }
                    else
                    {
                        // Any other escaped character is looked up in charSet through
                        // Log.charCode, even one below 0x100.
                        mode = 0;
                        ctr = 4;
                    }
                }

                if(ctr > 0)
                {
                    ctr -= 4;

                    if(mode == 0)
                    {
                        e = Log.charCode(charSet, chr);

                        if(e <= 0)
                        {
                            Log.showError(null, "Bad Character");
                            return 0;
                        }

                        e &= 0xFF;
                    }
                    else
                    if(mode == 1)
                    {
                        int n = hexView.getHexDigitValue(chr);

                        if(n < 0)
                        {
                            Log.showError(null, "Bad Hex Character");
                            return 0;
                        }

                        e |= (n & 0xF) << ctr;
                    }

                    // Is there any more bits to shift into place?
                    if(ctr > 0)
                        continue;
                }
                else
                {
                    if(chr == '\\')
                    {
                        ctr = -1;
                        continue;
                    }
                    else
                    if(chr < 0x100)
                    {
                        // Unescaped characters below 0x100 are stored as their own code, while
                        // higher ones need a positive charSet mapping.
                        e = chr;
                    }
                    else
                    {
                        e = Log.charCode(charSet, chr);

                        if(e <= 0)
                        {
                            Log.showError(null, "Bad Character");
                            return 0;
                        }

                        e &= 0xFF;
                    }
                }

                // Dump the result into the buffer
                if(i == buf.length)
                    return i + 1;

                // An escape cut off at the end, such as a trailing backslash or '\x4', stores no
                // byte because the loop ends first.
                buf[i++] = e;
            }
        }

        return i;
    }

    /**
     * Writes through the model and rebuilds the hex view only when writeValue reports true.
     */
    public final void bytesChanged(int param, int val)
    {
        if(model.writeValue(param, val))
        {
            hexView.init();
        }
    }
    
    /**
     * Each item carries a copy=N or dump=N command with this panel as listener, and
     * actionPerformed routes it to copyOrDump.
     */
    public final void attachHandler(EditorPopupMenu menu)
    {
        SwingHelper.addPopupMenuItem(this, menu, "Copy (disasm)",        "copy=0");
        SwingHelper.addPopupMenuItem(this, menu, "Copy (dump)",          "copy=1");
        menu.addSeparator();
        SwingHelper.addPopupMenuItem(this, menu, "Copy (BAS:DATA)",      "copy=2");
        SwingHelper.addPopupMenuItem(this, menu, "Copy (ASM:DB)",        "copy=3");
        SwingHelper.addPopupMenuItem(this, menu, "Copy (DMP:ASCII)",     "copy=4");
        SwingHelper.addPopupMenuItem(this, menu, "Copy (DMP:I/O)",       "copy=5");
        SwingHelper.addPopupMenuItem(this, menu, "Copy (DMP:TECH08)",    "copy=6");
        SwingHelper.addPopupMenuItem(this, menu, "Copy (DMP:TECH16)",    "copy=7");
        SwingHelper.addPopupMenuItem(this, menu, "Copy (HEX)",           "copy=8");
        SwingHelper.addPopupMenuItem(this, menu, "Copy (MOT)",           "copy=9");
        menu.addSeparator();
        SwingHelper.addPopupMenuItem(this, menu, "Disassemble",          "dump=0");
        SwingHelper.addPopupMenuItem(this, menu, "Memory Dump",          "dump=1");
        menu.addSeparator();
    }

    /**
     * Moves the vertical scroll bar of the hex view's scroll pane to the given value.
     */
    public final void setFlags(int i)
    {
        scrollBar.setValue(i);
    }
}
