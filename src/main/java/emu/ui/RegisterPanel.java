/*
 * Shows a machine's run state, interrupt-enable state, flag bits and register values in a GridBag
 * grid, and lets the user edit them. The constructor and refresh() read every register from the
 * target into two arrays: originalValues is the snapshot and currentValues holds the last value
 * written. A field gets the accent background while its value differs from the snapshot. Enter,
 * ESC and focus loss in a field, and clicks on a flag box, all end in setValue, which checks the
 * range, writes through target.setRegister and repaints. Subclasses pass the layout arrays and
 * override onValueEdited, which a double-click on the state label triggers.
 */
package emu.ui;

import hal8999.blocks.EmulatorThread;
import hal8999.blocks.Machine;
import hal8999.font.Log;
import hal8999.hexedit.SwingHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public abstract class RegisterPanel extends JPanel
    implements ActionListener, FocusListener, MouseListener
{
    /**
     * Indexed by the status number; only three color entries exist, so the style index stays in 0
     * to 2 while the text index may reach 3.
     */
    private static final String[] stateNames = { "---", "RUN", "BREAK", "pause" };
    private static final Color[] stateBackgrounds = { Color.darkGray, Color.red, Color.magenta };
    private static final Color[] stateForegrounds = { Color.white, Color.white, Color.white };

    private static final String[] iffNames = { "DI", "EI" };
    private static final Color[] iffForegrounds = { Color.white, Color.white };
    private static final Color[] iffBackgrounds = { Color.darkGray, Color.magenta };

    private static final Border labelBorder = 
        BorderFactory.createCompoundBorder( BorderFactory.createLoweredBevelBorder(),
                                            BorderFactory.createEmptyBorder( -2, 8, -2, 8 ) );

    private Machine target;
    private int[] registers;
    private int[] widths;
    /**
     * Holds a register number, not an index into the panel's arrays: it is passed to getRegister
     * and compared against entries of registers.
     */
    private int flagRegisterIndex;
    private String[] flagNames;
    private JLabel stateLabel;
    private JLabel iffLabel;
    private JTextField[] valueFields;
    private JCheckBox[] flagBoxes;
    private Font editFont;
    private Font valueFont;
    private Color normalBackground;
    private Color changedBackground;
    /**
     * Snapshot taken at construction or refresh(); a field whose value differs from it is shown
     * with changedBackground.
     */
    private int[] originalValues;
    /**
     * Last value accepted by the target for each field, used to restore the text when an entry is
     * rejected and to skip writing an unchanged value.
     */
    private int[] currentValues;

    /**
     * locations holds an x,y pair per register, and bitNames holds one entry per bit from bit 7
     * down, with null meaning no box; widths, locations and names are read for every index of
     * registers.
     */
    public RegisterPanel( Machine target, int[] registers, int[] widths,
                          int[] locations, String[] names, String[] bitNames, String iffName )
    {
        this.target = target;
        this.registers = registers;
        this.widths = widths;
        flagRegisterIndex = 5;
        this.flagNames = bitNames;
        originalValues = new int[ registers.length ];
        currentValues = new int[ registers.length ];
        changedBackground = SwingHelper.accentColor;
        int style;
        int status = target.getPosition();
        // position -2 shows "---", position -1 shows "pause"
        if ( status == -2 ) {
            style = status = 0;
        } else {
            if ( status == -1 ) {
                status = 3;
            } else {
                status = 2;
            }
            // Outside position -2 the colors follow isWaiting: style 1 (red) while waiting, else
            // style 2 (magenta); any position other than -1 and -2 shows BREAK.
            style = ( target.isWaiting() ? 1 : 2 );
        }
        setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();

        /* --- Set the status and label of the target --- */

        stateLabel = new JLabel( stateNames[ status ] );
        Font statFont = stateLabel.getFont();
        statFont = new Font( "DialogInput", statFont.getStyle(), statFont.getSize() );
        stateLabel.setFont( statFont );
        stateLabel.setHorizontalAlignment( SwingConstants.CENTER );
        stateLabel.setOpaque( true );
        stateLabel.setBorder( labelBorder );
        stateLabel.setForeground( stateForegrounds[ style ] );
        stateLabel.setBackground( stateBackgrounds[ style ] );
        Dimension d = stateLabel.getPreferredSize();
        // Widens the label by the gap between the widest state name and the current text, then
        // pins all three sizes, so later setText calls in setStatus don't resize it.
        d.width += SwingHelper.getMaxTextWidth( stateLabel, stateNames ) -
                   SwingHelper.getTextWidth( stateLabel, stateLabel.getText() );
        stateLabel.setMinimumSize( d );
        stateLabel.setMaximumSize( d );
        stateLabel.setPreferredSize( d );
        // The state label is the only component that registers this mouse listener, so
        // mouseClicked sees clicks on it alone.
        stateLabel.addMouseListener( this );
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets( 2, 4, 2, 1 );
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        add( stateLabel, c );

        /* --- Set the interrupt-enabled status --- */

        status = ( target.isIrqEnabled() ? 1 : 0 );
        iffLabel = new JLabel( iffNames[ status ] );
        iffLabel.setFont( statFont );
        iffLabel.setHorizontalAlignment( SwingConstants.CENTER );
        iffLabel.setOpaque( true );
        iffLabel.setBorder( labelBorder );
        iffLabel.setForeground( iffForegrounds[ status ] );
        iffLabel.setBackground( iffBackgrounds[ status ] );
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx += c.gridwidth;
        c.gridwidth = 2;
        add( iffLabel, c );

        /* --- Set the flag-register --- */

        c.gridx++;
        c.insets = new Insets( 0, 0, 0, 0 );
        Box flagBarPanel = new Box( BoxLayout.X_AXIS );
        flagBarPanel.setBorder( BorderFactory.createEtchedBorder() );
        flagBoxes = new JCheckBox[ bitNames.length ];
        Border flagBorder = BorderFactory.createEmptyBorder( 1, 2, 1, 2 );
        // Only the low byte of the flag register is shown; bit 7 pairs with bitNames[0], and the
        // mask shifts right once per name.
        int flagRegisterValue = ( ( target.getRegister( flagRegisterIndex ) ) & 0xFF );
        int flagRegisterMask = 0x80;
        int flagCount = 0;
        for ( int i = 0; i < flagBoxes.length; i++ ) {
            // A null name leaves flagBoxes[i] null but still uses up a bit, so box indexes stay
            // aligned with bit positions; with the CPU names, index 2 is bit 5 (0x20).
            if ( bitNames[ i ] != null ) {
                flagBoxes[ i ] = new JCheckBox( bitNames[ i ],
                                     ( ( ( flagRegisterValue & flagRegisterMask ) != 0 ) ) );
                flagBoxes[ i ].setFont( statFont );
                flagBoxes[ i ].setBorder( flagBorder );
                // The action command carries the box index, which actionPerformed turns back into
                // the mask 0x80 >>> index.
                flagBoxes[ i ].setActionCommand( new StringBuffer( "flagIdx=" ).append( i ).toString() );
                flagBoxes[ i ].addActionListener( this );
                // Glue goes only between boxes, so spare width spreads among them.
                if ( flagCount++ > 0 ) {
                    flagBarPanel.add( Box.createGlue() );
                }
                flagBarPanel.add( flagBoxes[ i ] );
            }
            flagRegisterMask >>>= 1;
        }
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx += c.gridwidth;
        c.gridwidth = 7;
        add( flagBarPanel, c );

        /* --- Add the value registers --- */

        Border labelBorder = null;
        Border labelAsciiBorder = null;
        editFont = valueFont = null;
        valueFields = new JTextField[ registers.length ];
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        KeyStroke escape = KeyStroke.getKeyStroke( "ESCAPE" );
        // Each register i takes its column and row from locations[2i] and locations[2i+1]; the
        // label sits at that column and the field at the column with bit 0 set, so x = 4 puts the
        // field at 5.
        for ( int i = 0; i < valueFields.length; i++ ) {
            int j = i << 1;
            int x = locations[ j ];
            int y = locations[ j + 1 ];
            c.weightx = 1.0;
            c.gridx = x;
            c.gridy = y;
            JLabel label = new JLabel( names[ i ], SwingConstants.RIGHT );
            label.setFont( statFont );
            add( label, c );
            c.weightx = 2.0;
            c.gridx |= 1;
            c.gridy = y;
            originalValues[ i ] = currentValues[ i ] = target.getRegister( registers[ i ] );
            // Two hex digits per byte, so a 2-byte register gets a 4-column field.
            valueFields[ i ] = new JTextField(
                Log.hex( originalValues[ i ], widths[ i ] ), widths[ i ] << 1 );
            // Fonts, borders and the normal background are taken from the first field and label
            // only, then reused for all later ones.
            if ( valueFont == null ) {
                int asciiWidth = SwingHelper.getTextWidth( label, "'" );
                labelBorder = BorderFactory.createCompoundBorder(
                    label.getBorder(), BorderFactory.createEmptyBorder( 0, asciiWidth, 0, 0 ) );
                labelAsciiBorder = BorderFactory.createCompoundBorder(
                    label.getBorder(), BorderFactory.createEmptyBorder( 0, asciiWidth, 0, asciiWidth ) );
                editFont = valueFields[ i ].getFont();
                valueFont = new Font( "DialogInput", editFont.getStyle(), editFont.getSize() );
                editFont = valueFont;
                normalBackground = valueFields[ i ].getBackground();
            }
            // Names ending in an apostrophe get only left padding; other names get padding one
            // apostrophe wide on both sides.
            label.setBorder( names[ i ].endsWith( "'" ) ? labelBorder : labelAsciiBorder );
            valueFields[ i ].setFont( valueFont );
            // ESC sends an out-of-range value, which restores the current one
            valueFields[ i ].registerKeyboardAction( this,
                "65536", escape, JComponent.WHEN_FOCUSED );
            // Enter fires an action whose command is the field's text, which actionPerformed hands
            // to commitEdit.
            valueFields[ i ].addActionListener( this );
            valueFields[ i ].addFocusListener( this );
            add( valueFields[ i ], c );
        }
        setBorder( BorderFactory.createEtchedBorder() );
    }

    /**
     * value indexes stateNames (0 to 3); at position -2 it is overridden with 0, so the label
     * reads --- whatever the caller passes.
     */
    public final void setStatus( int value )
    {
        int style;
        if ( target.getPosition() == -2 ) {
            value = style = 0;
        } else {
            style = target.isWaiting() ? 1 : 2;
        }
        stateLabel.setText( stateNames[ value ] );
        stateLabel.setForeground( stateForegrounds[ style ] );
        stateLabel.setBackground( stateBackgrounds[ style ] );
    }

    /**
     * Starts a new snapshot: every register is re-read, both value arrays are reset, highlights
     * are cleared and the flag boxes are re-synced from the flag register.
     */
    public final void refresh()
    {
        if ( iffLabel != null ) {
            int status = ( target.isIrqEnabled() ? 1 : 0 );
            iffLabel.setText( iffNames[ status ] );
            iffLabel.setForeground( iffForegrounds[ status ] );
            iffLabel.setBackground( iffBackgrounds[ status ] );
        }
        for ( int i = 0; i < valueFields.length; i++ ) {
            int register = registers[ i ];
            int count = target.getRegister( register );
            originalValues[ i ] = currentValues[ i ] = count;
            valueFields[ i ].setText( Log.hex( count, widths[ i ] ) );
            valueFields[ i ].setBackground( normalBackground );
            // Compares the register number, not the field index, with flagRegisterIndex.
            if ( register == flagRegisterIndex ) {
                updateFlagBoxes( ( count & 0xFF ) );
            }
        }
    }

    /**
     * Empty text reverts to the snapshot and hex text is parsed; unparsable text leaves -1, which
     * setValue rejects, so the current value is restored. ESC's 65536 parses as hex 0x65536, above
     * 0xFFFF, with the same result.
     */
    private void commitEdit( int index, String text )
    {
        int value = -1;
        try {
            if ( text.length() == 0 ) {
                value = originalValues[ index ];
            } else {
                value = Integer.parseInt( text, 16 );
            }
        } catch ( NumberFormatException e ) {
            Log.error( "RegEditor", e );
        }
        // verifyFlags is true, so a typed flag-register value also updates the boxes.
        setValue( index, value, true, false );
    }

    /**
     * Accepts a value only in 0 to 2^(8*width)-1, such as 0 to 65535 for width 2; out-of-range
     * input just redisplays currentValues. A write happens only when the value changed or
     * refreshFlags is set, and whatever setRegister returns is stored and displayed.
     */
    protected final void setValue( int index, int value, boolean verifyFlags, boolean refreshFlags )
    {
        int register = registers[ index ];
        int bits = widths[ index ] << 3;
        if ( ( value >= 0 ) && ( value < ( 1 << bits ) ) ) {
            if ( refreshFlags || ( value != currentValues[ index ] ) ) {
                currentValues[ index ] = value = target.setRegister( register, value );
                // At any position other than -2 a write switches the state label to the magenta
                // style; only positions 0 and up also call EmulatorThread.sendOutput.
                if ( target.getPosition() > -2 ) {
                    stateLabel.setForeground( stateForegrounds[ 2 ] );
                    stateLabel.setBackground( stateBackgrounds[ 2 ] );
                }
                if ( target.getPosition() >= 0 ) {
                    EmulatorThread.sendOutput( target );
                }
            }
        } else {
            value = currentValues[ index ];
        }
        // A focused field keeps editFont, which focusGained sets.
        if ( !valueFields[ index ].hasFocus() ) {
            valueFields[ index ].setFont( valueFont );
        }
        valueFields[ index ].setText( Log.hex( value, widths[ index ] ) );
        // Highlights against the snapshot, so editing back to the original value clears the
        // highlight.
        valueFields[ index ].setBackground( ( value == originalValues[ index ] ? normalBackground : changedBackground ) );
        // Flag-box clicks pass verifyFlags false because the clicked box already shows the new
        // bit.
        if ( verifyFlags && ( register == flagRegisterIndex ) ) {
            updateFlagBoxes( ( value & 0xFF ) );
        }
    }

    /**
     * Walks the bits from 0x80 down in step with the boxes, skipping null names, so each box shows
     * the bit it was created for.
     */
    private void updateFlagBoxes( int flags )
    {
        int m = 0x80;
        for ( int i = 0; i < flagBoxes.length; i++ ) {
            if ( flagNames[ i ] != null ) {
                flagBoxes[ i ].setSelected( ( flags & m ) != 0 );
            }
            m >>>= 1;
        }
    }

    /* --- Event handlers --- */

    protected void onValueEdited( int value )
    {
    }

    public final void actionPerformed( ActionEvent e )
    {
        String cmd = e.getActionCommand();

        /* --- Select or de-select the appropriate flag-register bit --- */

        if ( cmd.startsWith( "flagIdx=" ) ) {
            int idx = Log.getInt( cmd );
            // Gives the same bit the constructor used for this box; index 7 gives 0x01.
            int mask = 0x80 >>> idx;
            // Finds the field holding the flag register; if there is none, the command falls
            // through to the field search, which matches nothing for a check box.
            for ( int i = 0; i < registers.length; i++ ) {
                if ( registers[ i ] == flagRegisterIndex ) {
                    //--- Compute the new flag register value ---
                    int flags = currentValues[ i ];
                    if ( flagBoxes[ idx ].isSelected() ) {
                        flags |= mask;
                    } else {
                        flags &= ~mask;
                    }
                    setValue( i, flags, false, false );
                    return;
                }
            }
        }

        /* --- Update the appropriate register --- */

        Object source = e.getSource();
        // Matches the event source against the fields to learn which register an Enter or ESC
        // action belongs to.
        for ( int i = 0; i < registers.length; i++ ) {
            if ( source.equals( valueFields[ i ] ) ) {
                commitEdit( i, cmd );
                return;
            }
        }
    }

    public final void mousePressed( MouseEvent e )
    {
    }

    public final void mouseReleased( MouseEvent e )
    {
    }

    /**
     * A double-click acts only while the target waits, and only when PC's field (index 0) still
     * shows the snapshot value; unparsable text counts as unchanged because value starts at the
     * snapshot. The value then goes to onValueEdited, and at any position but -2 the label takes
     * the magenta style.
     */
    public final void mouseClicked( MouseEvent e )
    {
        if ( e.getClickCount() == 2 ) {
            if ( target.isWaiting() ) {
                int value;
                value = originalValues[ 0 ];
                try {
                    value = Integer.parseInt( valueFields[ 0 ].getText(), 16 );
                } catch ( NumberFormatException ex ) {
                    Log.error( "RegEditor", ex );
                }
                if ( value != originalValues[ 0 ] ) {
                    return;
                }
                onValueEdited( value );
                if ( target.getPosition() == -2 ) {
                    return;
                }
                stateLabel.setForeground( stateForegrounds[ 2 ] );
                stateLabel.setBackground( stateBackgrounds[ 2 ] );
            }
        }
    }

    public final void mouseEntered( MouseEvent e )
    {
    }

    public final void mouseExited( MouseEvent e )
    {
    }

    public final void focusGained( FocusEvent e )
    {
        e.getComponent().setFont( editFont );
    }

    /**
     * Leaving a field commits its text just as Enter does, so typed text is applied without
     * pressing Enter.
     */
    public final void focusLost( FocusEvent e )
    {
        Component source = e.getComponent();
        for ( int i = 0; i < registers.length; i++ ) {
            if ( source.equals( valueFields[ i ] ) ) {
                commitEdit( i, valueFields[ i ].getText() );
                return;
            }
        }
    }
}
