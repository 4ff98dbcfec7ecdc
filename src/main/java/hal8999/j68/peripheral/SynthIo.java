/*
 * Puts a SoundChip behind an MpuPort on the bus, in the same way as SynthBmug. Only the default
 * address decoding and the register select differ. The low two bits of the port B latch choose the
 * action: 1 reads, 2 writes data and 3 selects a register, using the port A latch. Output is mono.
 */
package hal8999.j68.peripheral;

import hal8999.blocks.Machine;
import hal8999.mpu.MpuPort;
import hal8999.apu.SoundChip;
import hal8999.font.Log;

public final class SynthIo extends NullBus
implements Machine
{
	private MpuPort		pia;
	private SoundChip	psg;
	private int			addressMask;
	private int			addressMatch;
	private int			latched;

	public SynthIo(int clock, int[] options) {
		// 0xE8C0 & 0xFF00 gives 0xE800, so any address from 0xE800 to 0xE8FF matches.
		this(clock, options, 0xE8C0 & 0xFF00, 0xFF00);
		Log.info("   ", "CS = %" + Log.binary(0xFF00));
	}

	public SynthIo(int clock, int[] options, byte variant) {
		// 0xE880 & 0xFFFC gives 0xE880, so only 0xE880 to 0xE883 decode to this unit.
		this(clock, options, 0xE880 & 0xFFFC, 0xFFFC);
		Log.info("   ", "CS = $" + Log.hex(0xE880 & 0xFFFC, 2) + "-$" + Log.hex((0xE880 & 0xFFFC) + 3, 2));
	}

	private SynthIo(int clock, int[] options, int match, int mask)
	{
		Log.info("BUS", "Synthesizer Unit [I/O] - AY38910");
		this.psg = new SoundChip(clock, options[0]);
		this.addressMask = mask;
		this.addressMatch = match;
		this.pia = new MpuPort(this, null);
	}

	@Override
	public final void	write(int a, int v)
	{
		if((a & addressMask) != addressMatch)
		{
			return;
		}
		pia.writeReg(a, v);
	}
	@Override
	public final int	read(int a, int v)
	{
		if((a & addressMask) != addressMatch)
		{
			// Returning v unchanged leaves the bus value as it was for addresses that do not
			// match.
			return v;
		}
		return pia.read(a);
	}
	@Override
	public final void	setEnabled(boolean on)
	{
		// Both chips are reset whatever the value of on.
		psg.reset();
		pia.reset();
	}
	@Override
	public final int	nextSample()
	{
		return psg.nextSample();
	}
	@Override
	public final int	nextLeftSample()
	{
		return latched= psg.nextSample();
	}
	@Override
	public final int	rightSample()
	{
		return latched;
	}
	@Override
	public final void	setRange(int index, int level)
	{
		switch(index)
		{
		case 0:
			psg.setVolume(level);
			return;
		}
	}
	@Override
	public final String	formatValue(int index)
	{
		switch(index)
		{
		case 0:
			return "Synthesizer Unit [I/O]";
		}
		return null;
	}

	@Override
	public final void	writePortA(int value)
	{
		// A port A write is data; the stored port B value decides what happens to it.
		dispatchPort(pia.getLatchedB(), value);
	}

	@Override
	public final int	readCtrlA(int value)
	{
		return value;
	}

	@Override
	public final int	readPortA()
	{
		int port= pia.getLatchedB();

		// Only mode 1 returns the selected chip register; every other mode reads 0.
		switch(port & 3)
		{
		case 1:
			return psg.readRegister();
		}
		return 0;
	}

	@Override
	public final void	writePortB(int a)
	{
		// A port B write uses the new value as the control code and the stored port A value as the
		// data.
		dispatchPort(a, pia.getLatchedA());
	}

	@Override
	public final int	readCtrlB(int height)
	{
		return height;
	}

	// the low two bits of the control port select the PSG operation
	private void		dispatchPort(int port, int value)
	{
		switch(port & 3)
		{
		case 2:
			psg.writeRegister(value);
			return;

		case 3:
			// The register number is the port A value alone; no bit from port B is added.
			psg.selectRegister(value);
			return;
		}
	}
}
