/*
 * Decodes the bus of a J-68 with 8K or 32K RAM: RAM from 0 to limit, unpopulated space to 0xD000
 * reading 0xFF, BASIC ROM at 0xD000, printer/tape ROM at 0xE000, PIO and extension I/O at 0xE800,
 * on-board I/O at 0xEE00 and the monitor at 0xF000. I/O reads latch device values into ramData and
 * I/O writes are stored in romData, so these two arrays feed the read and write debugger maps.
 * getStep's block numbers link the decoder to the dump, naming and load methods.
 */
package hal8999.j68.memory;

import hal8999.core.state.EmulatorCore;
import hal8999.font.Log;
import hal8999.j68.MachineConfig;
import hal8999.j68.machine.IoPort;
import hal8999.j68.machine.KeyState;
import hal8999.j68.machine.PcmCassette;
import hal8999.j68.machine.Tape;
import hal8999.j68.tile.CrtRenderer;

import java.util.Arrays;

public final
class SystemMemory extends MemoryBase
/****************************************************************/
{
public
SystemMemory (MachineConfig machine, KeyState keyState,
		int[] ramTable, CrtRenderer crt, Tape keyboard, IoPort ioPort, PcmCassette deck)
/**/{
	super(machine, keyState, ramTable, crt, keyboard, ioPort, deck);
	
	EmulatorCore.loadRom("BIOS[R_80]", this.romData, 0xD000, 0x1000, machine.patchNames[1], machine.patchFlags[1]);
	
	// ramOption 1 gives 32K; any other value gives 8K.
	switch (machine.ramOption)
	{
	  case 1:
		this.limit = 0x8000;
		break;
	  default:
		this.limit = 0x2000;
	}
	
	// limit>>>10 is kilobytes, e.g. 0x2000 gives 8.
	Log.info("RAM", new StringBuffer().append(this.limit>>>10).append("K").toString());
	
	this.init(true);
	
	// 0x100 and 0x400 split system work and VRAM from the rest of RAM; 0xE800 and 0xEE00 separate
	// extension I/O from on-board I/O.
	this.memoryMap = new int[] {
			0x0100, 0x0400, this.limit, 0xD000, 0xE000, 0xE800, 0xEE00,
			0xF000, 0x10000
	};
}


final
void  init (boolean clearRam)
/**/{
	int i, pos, v;
	
	if (clearRam == false)
		return;
	
	// 32K starts at 0xFF and flips every 0x40 words; 8K starts at 0x00 and flips every 0x20. Both
	// limits are multiples of the run length, so the inner loop stops exactly at limit.
	if (this.limit == 0x8000)
	{
		v = 0xFF;
		
		for (i = 0; i < this.limit;)
		{
			pos = i + 0x40;
			for (; i < pos; i++)
				this.ramData[i] = v;
			v ^= 0xFF;
		}
	}
	else
	{
		v = 0x00;
		
		for (i = 0; i < this.limit;)
		{
			pos = i + 0x20;
			for (; i < pos; i++)
				this.ramData[i] = v;
			v ^= 0xFF;
		}
	}
	
	// This range is read from romData, so the fill makes unused addresses read 0xFF.
	for (i = this.limit; i < 0xD000; i++)
		this.romData[i] = 0xFF;
	
	// Resets both I/O halves: romData holds written values, ramData the read latches.
	for (i = 0xE800; i < 0xF000; i++)
	{
		this.romData[i] = 0;
		this.ramData[i] = 0xFF;
	}
	
	this.keyRow = 0;
	this.ioState = 0x7F;
}





public final
void  setBreakKey (boolean pressed)
/**/{
	if (pressed)
		this.keyState.pressKey();
	else
		this.keyState.releaseKey();
}





protected final
int  readLatched (int adr)
/**/{
	if (adr < this.limit)
		return this.ramData[adr];
	
	if (adr < 0xE800)
		return this.romData[adr];
	
	if (adr < 0xEE00)
	{
		switch (adr)
		{
		  case 0xE800:
			return this.ramData[adr] = this.pio.readPortA();
		  case 0xE801:
			return this.ramData[adr] = this.pio.readCtrlA();
		  case 0xE802:
			return this.ramData[adr] = this.pio.readPortB();
		  case 0xE803:
			return this.ramData[adr] = this.pio.readCtrlB();
		  default:
			return this.extension.read(adr, this.ramData[adr]);
		}
	}
	
	if (adr < 0xF000)
		switch (adr & 0xFFC0)
		{
		  case 0xEE00:
		  case 0xEE20:
			this.tape.setOn((adr & 0x20) == 0x20);
			return this.ramData[adr];
		
		  case 0xEE80:
			return this.ramData[adr] = this.tape.read();
		  case 0xEEC0:
			return this.ramData[adr] = this.keyboard.read(this.keyRow);
		
		  case 0xEF00:
			return this.ramData[adr];
		  case 0xEF40:
			this.keyState.holdCount = 3;
			return this.ramData[adr];
		  
		  default:
			return this.ramData[adr];
		}
	else
		return this.romData[adr];
}



protected final
int  read (int adr)
/**/{
	// From limit to 0xE7FF data comes from romData: the 0xFF fill and both lower ROM images.
	if (adr < this.limit)
		return this.ramData[adr];
	
	if (adr < 0xE800)
		return this.romData[adr];
	
	if (adr < 0xEE00)
	{
		// Only 0xE800-0xE803 reach the PIO, and the value read is latched into ramData; other
		// addresses go to the extension with their previous latch, so a device must be attached
		// first.
		switch (adr)
		{
		  case 0xE800:
			return this.ramData[adr] = this.pio.readPortA();
		  case 0xE801:
			return this.ramData[adr] = this.pio.readCtrlA();
		  case 0xE802:
			return this.ramData[adr] = this.pio.readPortB();
		  case 0xE803:
			return this.ramData[adr] = this.pio.readCtrlB();
		  default:
			return this.extension.read(adr, this.ramData[adr]);
		}
	}
	
	// On-board I/O is decoded in 64-word blocks by clearing the low six bits, so every address
	// from 0xEE00 to 0xEE3F reaches the relay case, with address bit 5 choosing on.
	if (adr < 0xF000)
		switch (adr & 0xFFC0)
		{
		  case 0xEE00:
		  case 0xEE20:
			this.tape.setOn((adr & 0x20) == 0x20);
			return this.ramData[adr];
		
		  case 0xEE80:
			return this.ramData[adr] = this.tape.read();
		  case 0xEEC0:
			return this.ramData[adr] = this.keyboard.read(this.keyRow);
		
		  case 0xEF00:
			return this.ramData[adr];
		  // Any read in 0xEF40-0xEF7F sets holdCount to 3.
		  case 0xEF40:
			this.keyState.holdCount = 3;
			return this.ramData[adr];
		  
		  default:
			return this.ramData[adr];
		}
	else
		return this.romData[adr];
}



protected final
void  write (int adr, int v)
/**/{
	// Writes from limit to 0xE7FF and from 0xF000 up are dropped, so ROM and the blank fill stay
	// unchanged through this path.
	if (adr < this.limit)
	{
		this.ramData[adr] = v;
		return;
	}
	
	if (adr < 0xE800)
		return;
	
	if (adr > 0xEFFF)
		return;
	
	// Each I/O write is kept in romData, which indexOfValue block 10 and the write map show.
	this.romData[adr] = v;
	
	if (adr < 0xEE00)
	{
		switch (adr)
		{
		  case 0xE800:
			this.pio.writePortA(v);
			return;
		  case 0xE801:
			this.pio.writeCtrlA(v);
			return;
		  case 0xE802:
			this.pio.writePortB(v);
			return;
		  case 0xE803:
			this.pio.writeCtrlB(v);
			return;
		  default:
			this.extension.write(adr, v);
			return;
		}
	}
	
	switch (adr & 0xFFC0)
	{
	  case 0xEE00:
		// The relay is switched by address bit 5; v is ignored.
		this.tape.setOn((adr & 0x20) == 0x20);
		return;
	  case 0xEE40:
		// Only 0xFF enables the CRT.
		this.crt.setEnabled(v == 0xFF);
		return;
	
	  case 0xEE80:
		this.tape.write(v);
		return;
	  case 0xEEC0:
		// Bit 7 clear sets the hold and the low nibble selects the row read at 0xEEC0; e.g. 0x05
		// holds with row 5, 0x85 releases with row 5.
		this.keyState.setHeld((v & 0x80) == 0);
		this.keyRow = v & 0xF;
		return;
	  
	  default:
		return;
	}
}








public final
int  getStep (int adr)
/**/{
	// The RAM block ends at limit, covering 0x400-0x1FFF with 8K or 0x400-0x7FFF with 32K.
	if (adr < 0x100)
		return 2;
	if (adr < 0x400)
		return 3;
	if (adr < this.limit)
		return 4;
	if (adr < 0xD000)
		return 6;
	if (adr < 0xE000)
		return 7;
	if (adr < 0xE800)
		return 14;
	if (adr < 0xEE00)
		return 15;
	if (adr < 0xF000)
		return 9;
	else
		return 11;
}






public final
int[] lookupArray (String name, int block, int adr, int limit)
/**/{
	int[] buf;
	
	// Each block uses getStep's range and the array read uses for it, so I/O blocks 9 and 15
	// return latched read values; block 16 spans all 64K from ramData.
	switch (block)
	{
	  case 2:
		if ((buf = EmulatorCore.selectRange(0x0000, 0x00FF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.ramData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 3:
		if ((buf = EmulatorCore.selectRange(0x0100, 0x03FF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.ramData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 4:
		if ((buf = EmulatorCore.selectRange(0x0400, this.limit - 1, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.ramData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 6:
		if ((buf = EmulatorCore.selectRange(this.limit, 0xCFFF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.romData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 7:
		if ((buf = EmulatorCore.selectRange(0xD000, 0xDFFF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.romData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 9:
		if ((buf = EmulatorCore.selectRange(0xEE00, 0xEFFF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.ramData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 14:
		if ((buf = EmulatorCore.selectRange(0xE000, 0xE7FF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.romData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 15:
		if ((buf = EmulatorCore.selectRange(0xE800, 0xEDFF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.ramData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 11:
		if ((buf = EmulatorCore.selectRange(0xF000, 0xFFFF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.romData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  case 16:
		if ((buf = EmulatorCore.selectRange(0x0000, 0xFFFF, adr, limit)) == null)
			return null;
		
		System.arraycopy(this.ramData, adr, buf, 0, buf.length);
		
		EmulatorCore.reportDump(name, this.blockName(block));
		return buf;
	
	  default:
		return null;
	}
}


final
String  blockName (int block)
/**/{
	switch (block)
	{
	  case 2:
		return "SYSTEM WORK";
	  case 3:
		return "VRAM";
	  case 4:
		return "WORK + USER";
	  case 6:
		return "< blank >";
	  case 7:
		return "R_80:L1 BASIC";
	  case 9:
		return "I/O (Read)";
	  case 14:
		return "R_EX:PRN/MT-2";
	  case 15:
		return "Ext.I/O(Read)";
	  case 11:
		return "R_68:MONITOR";
	  default:
		return null;
	}
}


public final
int[][]  getTable ()
/**/{
	// Rows are block number, word count and 1, in the same order as getNames; counts size the
	// arrays indexOfValue fills, e.g. 0x300 for VRAM at 0x100-0x3FF.
	return new int[][] {
			{ 0, 0x10000, 1},
			{ 1, 0x10000, 1},
			{ 2,  0x0100, 1},
			{ 3,  0x0300, 1},
			{ 4, this.limit - 0x0400, 1},
			{ 9,   0x800, 1},
			{10,   0x800, 1},
			{11,  0x1000, 1},
			{ 7,  0x1000, 1},
			{14,   0x800, 1}
	};
}


public final
String[]  getNames ()
/**/{
	return new String[] {
			"Current Map (Read)",
			"Current Map (Write)",
			"RAM : SYSTEM WORK",
			"RAM : VRAM",
			"RAM : BASIC WORK + USER",
			"I/O : Read",
			"I/O : Write",
			"ROM : [R_68] MONITOR",
			"ROM : [R_80] LEVEL-1 BASIC",
			"ROM : [R_EX] PRINTER / MT-2 OS"
	};
}



public final
int  indexOfValue (int[] dest, int block)
/**/{
	// dest.length sets the copy size, so dest should be sized from getTable; the return is the
	// block's start address.
	switch (block)
	{
	  case 2:
		System.arraycopy(this.ramData, 0x0000, dest, 0,
				dest.length);
		
		return 0x0000;
	  case 3:
		System.arraycopy(this.ramData, 0x0100, dest, 0,
				dest.length);
		
		return 0x0100;
	  case 4:
		System.arraycopy(this.ramData, 0x0400, dest, 0,
				dest.length);
		
		return 0x0400;
	  case 9:
		System.arraycopy(this.ramData, 0xE800, dest, 0,
				dest.length);
		
		return 0xE800;
	  case 10:
		System.arraycopy(this.romData, 0xE800, dest, 0,
				dest.length);
		
		return 0xE800;
	  case 7:
		System.arraycopy(this.romData, 0xD000, dest, 0,
				dest.length);
		
		return 0xD000;
	  case 11:
		System.arraycopy(this.romData, 0xF000, dest, 0,
				dest.length);
		
		return 0xF000;
	  case 14:
		System.arraycopy(this.romData, 0xE000, dest, 0,
				dest.length);
		
		return 0xE000;
	  case 0:  // FALL
	  case 1:
		final boolean writeMap = (block == 1);
		
		// RAM up to limit, then romData for everything else, so the I/O range first shows the
		// written values.
		System.arraycopy(this.ramData, 0x0000, dest, 0,
				this.limit);
		
		System.arraycopy(this.romData, this.limit, dest, this.limit,
				0x10000 - this.limit);
		
		// the read map shows the latched I/O input values
		if (writeMap == false)
			System.arraycopy(this.ramData, 0xE800, dest, 0xE800,
					0x0800);
		
		return 0x0000;
	  default:
		Arrays.fill(dest, 0xA5);
		return 0x0000;
	}
}






public final
boolean  matchValues (int block, int[] data, int head, int foot)
/**/{
	int adr;
	
	adr = head;
	
	// head is both the offset in data and the offset into the block; foot is the word count.
	// Blocks 9 and 10 are not written back, and every case returns false.
	switch (block)
	{
	  case 2:
		System.arraycopy(data, head, this.ramData, head,
				foot);
		
		return false;
		
	  case 3:
		System.arraycopy(data, head, this.ramData, head + 0x0100,
				foot);
		
		return false;
		
	  case 4:
		System.arraycopy(data, head, this.ramData, head + 0x0400,
				foot);
		
		return false;
	  
	  case 9:
		break;
	  
	  case 10:
		break;
	  
	  case 7:
		System.arraycopy(data, head, this.romData, head + 0xD000,
				foot);
		
		return false;
	  case 11:
		System.arraycopy(data, head, this.romData, head + 0xF000,
				foot);
		
		return false;
	  case 14:
		System.arraycopy(data, head, this.romData, head + 0xE000,
				foot);
		
		return false;
	  case 0:  // FALL
	  case 1:
		// The span is walked region by region; e.g. with 8K, head 0x1F00 and foot 0x200 put 0x100
		// words into RAM, then skip 0x100 in the blank region, and foot reaches 0.
		if (adr < this.limit)  // main ram
		{
			head = copyBlock(data, adr, this.limit, this.ramData, adr, foot);
			if ((foot -= head) == 0)
				return false;
			adr += head;
		}
		
		if (adr < 0xD000)  // blank
		{
			head = copyBlock(null, adr, 0xD000, null, adr, foot);
			if ((foot -= head) == 0)
				return false;
			adr += head;
		}
		
		if (adr < 0xE000)  // R_80
		{
			head = copyBlock(data, adr, 0xE000, this.romData, adr, foot);
			if ((foot -= head) == 0)
				return false;
			adr += head;
		}
		
		if (adr < 0xE800)  // R_EX
		{
			head = copyBlock(data, adr, 0xE800, this.romData, adr, foot);
			if ((foot -= head) == 0)
				return false;
			adr += head;
		}
		
		if (adr < 0xF000)  // I/O ports
		{
			head = copyBlock(null, adr, 0xF000, null, adr, foot);
			if ((foot -= head) == 0)
				return false;
			adr += head;
		}
		
		// The rest lands in the monitor area from 0xF000.
		System.arraycopy(data, adr, this.romData, adr, foot);
		
		return false;
		
	  default:
		return false;
	}
	
	return false;
}

}
