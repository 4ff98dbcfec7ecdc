/*
 * A PIA slot that does nothing: writes are ignored, every read returns 0x00FF, all sample methods
 * return 0, and formatValue is null for every index.
 */
package hal8999.j68.peripheral;

import hal8999.blocks.Machine;
import hal8999.font.Log;

public class NullPia implements Machine
{

	NullPia() {
		
	}
	public NullPia(byte variant) {
		Log.info("PIA", "== Null Board ==");
	}
	
	public void		write(int v)
	{
	}
	public int		read()
	{
		// The low eight bits are set and the upper bits are clear.
		return 0x00FF;
	}
	@Override
	public void		setEnabled(boolean on)
	{
	}
	@Override
	public int		nextSample()
	{
		return 0;
	}
	@Override
	public int		nextLeftSample()
	{
		return 0;
	}
	@Override
	public int		rightSample()
	{
		return 0;
	}
	@Override
	public void		setRange(int index, int level)
	{
	}
	@Override
	public String	formatValue(int index)
	{
		return null;
	}


	@Override
	public final String	getTitle()
	{
		return "PIA : == NC ==";
	}
}
