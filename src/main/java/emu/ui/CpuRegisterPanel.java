/*
 * Configures the shared register panel for six registers at addresses 0 to 5, laid out in one row;
 * address 5 is the CCR, whose bits 5 to 0 get the flag boxes H to C.
 */
package emu.ui;

import hal8999.blocks.Machine;

public final class CpuRegisterPanel extends RegisterPanel
{
    private static final int[] addresses = { 0, 1, 2, 3, 4, 5 };
    private static final String[] registerNames = { "PC", "SP", "IX", "A", "B", "CCR" };
    private static final int[] widths = { 2, 2, 2, 1, 1, 1 };
    private static final int[] gridPositions = { 0,1, 2,1, 4,1, 6,1, 8,1, 10,1 };
    private static final String[] flagNames = { null, null, "H", "I", "N", "Z", "V", "C" };

    public CpuRegisterPanel( Machine target )
    {
        super( target, addresses, widths, gridPositions, registerNames, flagNames, null );
    }

    /**
     * Rewrites PC even when its value is unchanged.
     */
    protected final void onValueEdited( int value )
    {
        setValue( 0, value, false, true );
    }
}
