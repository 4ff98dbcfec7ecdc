/*
 * Wraps a NoiseChannel chip in the NullPia interface. Each byte write goes straight to the chip's
 * register, reads always return 0, and enabling or disabling resets the chip's registers. Samples
 * come from the chip as mono: the left call stores its sample so the right call can repeat it.
 */
package hal8999.j68.peripheral;

import hal8999.apu.NoiseChannel;
import hal8999.font.Log;

public final class DcsgAdapter extends NullPia
{
	private NoiseChannel	sn76489;
	/**
	 * Holds the last sample from nextLeftSample, so rightSample repeats it instead of advancing
	 * the chip twice.
	 */
	private int				latched;

	public DcsgAdapter(int clock, int[] options)
	{
		Log.info("PIA", "MUSIC Adapter [BMUG] - SN76489");
		// options needs at least one element, and options[0] is passed to the chip.
		this.sn76489 = new NoiseChannel(clock, options[0]);
	}

	@Override
	public final void	write(int v)
	{
		sn76489.writeRegister(v);
	}
	@Override
	public final int	read()
	{
		return 0;
	}
	@Override
	public final void	setEnabled(boolean on)
	{
		sn76489.resetRegisters(on);
	}
	@Override
	public final int	nextSample()
	{
		return sn76489.nextSample();
	}
	@Override
	public final int	nextLeftSample()
	{
		// Call this before rightSample for each sample pair, because rightSample only returns this
		// stored value.
		return latched= sn76489.nextSample();
	}
	@Override
	public final int	rightSample()
	{
		return latched;
	}
	@Override
	public final void	setRange(int index, int level)
	{
		// Only index 0, the volume, is handled; any other index is ignored.
		switch(index)
		{
		case 0:
			sn76489.setVolume(level);
			return;
		}
	}
	@Override
	public final String formatValue(int index)
	{
		switch(index)
		{
		case 0:
			return "Music Adapter [BMUG] - DCSG";
		}
		return null;
	}
}
