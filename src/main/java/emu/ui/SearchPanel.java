/*
 * Two-row panel with a search field and a replace field, each with a label and previous and next
 * buttons, plus an All button on the replace row. Each button sends its command from commandTable
 * to the memory editor's actionPerformed, while Enter or Shift+Enter in a field runs a
 * SearchAction that calls the editor directly. The editor reads the typed text back through
 * getSearchText and getReplaceText.
 */
package emu.ui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public final class SearchPanel extends JPanel
{
    /**
     * Row 0 is the search row and row 1 the replace row; the columns are label, previous button,
     * next button and an optional All label, where null means no button.
     */
    private static final String[][] labelTable = {
        { "Search", " \u25c4 ", " \u25ba ", null },
        { "Replace", " \u25c4 ", " \u25ba ", "All" },
    };
    
    /**
     * Indexed by row like labelTable; column 2 is read only for rows whose labelTable entry names
     * an All button.
     */
    private static final String[][] commandTable = {
        { "searchPrev", "searchNext", null },
        { "replacePrev", "replaceNext", "replaceAll" },
    };
    
    private JTextField fields[];
    private JButton prevButtons[], nextButtons[], allButtons[];
    
    public SearchPanel(MemoryEditorPanel memoryEditor)
    {
        setLayout(new GridBagLayout());

        GridBagConstraints cons = new GridBagConstraints();
        Font labelFont, f, buttonFont;
        Border labelInset = BorderFactory.createEmptyBorder(0, 2, 0, 4);
        JLabel lbl[] = new JLabel[2];
        JTextField fld[] = fields = new JTextField[2];
        JButton prevButtonList[] = prevButtons = new JButton[2];
        JButton nextButtonList[] = nextButtons = new JButton[2];
        JButton allButtonList[] = allButtons = new JButton[2];

        labelFont = buttonFont = null;

        cons.fill           = GridBagConstraints.BOTH;
        cons.weighty        = 1;
        cons.gridwidth      = 1;
        cons.gridheight     = 1;

        for(int i = 0; i < 2; i++)
        {
            lbl[i] = new JLabel(labelTable[i][0]);
            lbl[i].setBorder(labelInset);

            fld[i] = new JTextField();

            // The monospaced font is derived once, from the first field's default font, and shared
            // by both fields.
            if(labelFont == null)
            {
                f = fld[i].getFont();
                labelFont = new Font("Monospaced", f.getStyle(), f.getSize());
            }

            fld[i].setFont(labelFont);
            
            ActionMap actionMap = fld[i].getActionMap();
            InputMap inputMap = fld[i].getInputMap(JComponent.WHEN_FOCUSED);
            // The row number keeps each field's action name distinct; plain and Shift+Enter share
            // one action, which reads the Shift modifier itself.
            String actionName = "exec=" + i;
            actionMap.put(actionName, new SearchAction(memoryEditor, i == 1));
            inputMap.put(KeyStroke.getKeyStroke("ENTER"), actionName);
            inputMap.put(KeyStroke.getKeyStroke("shift ENTER"), actionName);

            prevButtonList[i] = new JButton(labelTable[i][1]);

            if(buttonFont == null)
            {
                f = fld[i].getFont();
                buttonFont = new Font("SansSerif", f.getStyle(), f.getSize());
            }

            prevButtonList[i].setFont(buttonFont);
            prevButtonList[i].setActionCommand(commandTable[i][0]);
            prevButtonList[i].addActionListener(memoryEditor);

            nextButtonList[i] = new JButton(labelTable[i][2]);
            nextButtonList[i].setFont(buttonFont);
            nextButtonList[i].setActionCommand(commandTable[i][1]);
            nextButtonList[i].addActionListener(memoryEditor);

            if(labelTable[i][3] != null)
            {
                allButtonList[i] = new JButton(labelTable[i][3]);
                allButtonList[i].setFont(buttonFont);
                allButtonList[i].setActionCommand(commandTable[i][2]);
                allButtonList[i].addActionListener(memoryEditor);
                // The All button starts disabled, so it sends no replaceAll command until
                // something enables it.
                allButtonList[i].setEnabled(false);
            }
        }

        // Layout row i holds the label, the field (the only column with horizontal weight, so it
        // takes spare width), previous, next and, on the replace row, All.
        for(int i = 0; i < 2; i++)
        {
            cons.gridy      = i;
            cons.gridx      = 0;
            cons.weightx    = 0;

            add(lbl[i], cons);
            cons.gridx++;

            cons.weightx    = 1;
            add(fld[i], cons);
            cons.gridx++;

            cons.weightx    = 0;
            add(prevButtonList[i], cons);
            cons.gridx++;

            add(nextButtonList[i], cons);
            cons.gridx++;

            if(allButtonList[i] != null)
                add(allButtonList[i], cons);
        }
        
        setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        
        // Tab runs from the search field to the replace field and then the search row's buttons,
        // jumping from the search row's next button to the replace row's previous button.
        fld[0].setNextFocusableComponent(fld[1]);
        fld[1].setNextFocusableComponent(prevButtonList[0]);
        nextButtonList[0].setNextFocusableComponent(prevButtonList[1]);
    }
    
    public final String getSearchText()
    {
        // The text is read fresh on each call; parsing and caching are done by the memory editor.
        return fields[0].getText();
    }
    
    public final String getReplaceText()
    {
        return fields[1].getText();
    }
}
