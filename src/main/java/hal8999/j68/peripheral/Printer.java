/*
 * A printer slot with no behaviour: enabling does nothing, every sample call returns 0, setRange
 * is ignored and formatValue is null for every index.
 */
package hal8999.j68.peripheral;

import hal8999.blocks.Machine;
import hal8999.font.Log;

public final class Printer implements Machine
{

	Printer() {
		
	}
	public Printer(byte variant) {
		Log.info("PRN", "== PRINTER ==");
	}

	@Override
	public final void	setEnabled(boolean on)
	{
	}
	@Override
	public final int	nextSample()
	{
		return 0;
	}
	@Override
	public final int	nextLeftSample()
	{
		return 0;
	}
	@Override
	public final int	rightSample()
	{
		return 0;
	}
	@Override
	public final void	setRange(int index, int level)
	{
	}
	@Override
	public final String	formatValue(int index)
	{
		return null;
	}


	@Override
	public final String	getTitle()
	{
		return "PRN : == NC ==";
	}
}
