/*
 * Holds the J-68 address-space state that subclasses decode: a caller-supplied RAM array, a 64K
 * ROM array holding the monitor and printer/tape images, and the PIO, tape relay, keyboard, CRT
 * and extension device. Subclasses supply decoding, block numbers and names. Each file loader
 * copies the whole read map into a 64K work array, lets the importer overwrite part of it, then
 * writes that span back through matchValues with block 0.
 */
package hal8999.j68.memory;

import hal8999.blocks.Machine;
import hal8999.blocks.RelayDriver;
import hal8999.asm.Assembler;
import hal8999.asm.TextAssembler;
import hal8999.mpu.MpuPort;
import hal8999.core.state.BusPort;
import hal8999.core.state.Mc6800Cpu;
import hal8999.core.state.EmulatorCore;
import hal8999.core.state.MemoryImporter;
import hal8999.font.Log;
import hal8999.j68.MachineConfig;
import hal8999.j68.machine.IoPort;
import hal8999.j68.machine.KeyState;
import hal8999.j68.machine.PcmCassette;
import hal8999.j68.machine.Tape;
import hal8999.j68.peripheral.NullBus;
import hal8999.j68.tile.CrtRenderer;

import java.io.File;

/**
 * J-68
 */

public abstract
class MemoryBase
		extends BusPort
		implements Machine
/****************************************************************/
{
// returns the number of words inside [adr, limit); copies them when both arrays are given
static final
/*'*/int copyBlock (int[] data, int adr, int limit, int[] array, int offset, int lengCopy)
{
	// Clips a copy at the region end and returns the count so callers can step to the next region;
	// e.g. adr 0x1F00, limit 0x2000, lengCopy 0x300 gives next 0x100 and returns 0x100. Null
	// arrays count the words without copying.
	int next;
	
	if ((next = limit - adr) <= 0)
		return 0;
	
	if (adr + lengCopy > limit)  // 端数
		lengCopy = next;
	
	if ((data != null) && (array != null))
		System.arraycopy(data, adr, array, offset, lengCopy);
	
	return lengCopy;
}




/**
 * Both arrays are indexed by full 16-bit address.
 */
int[] ramData;
int[] romData;

int limit;

int keyRow;
int ioState;


/*'*/KeyState keyState;
/*'*/CrtRenderer crt;
/*'*/Tape keyboard;
RelayDriver tape;
/*'*/NullBus extension;
/*'*/MpuPort pio;

/**
 * Exclusive end address of each region in order; printMemoryMap starts at 0 and takes each
 * region's start from the previous end.
 */
int[] memoryMap;
private Assembler fileLoader;

int fetchAddress;



MemoryBase (MachineConfig machine, KeyState keyState,
		int[] ramTable, CrtRenderer crt, Tape keyboard, IoPort ioPort, PcmCassette deck)
/**/{
	
	this.ramData = ramTable;
	this.romData = new int[1<<16];
	this.pio = new MpuPort(ioPort, null);
	
	this.keyState = keyState;
	this.crt = crt;
	this.keyboard = keyboard;
	this.tape = new RelayDriver(machine, this, ioPort, deck);
	
	// Patch slots 0 and 3 of the config go with the monitor and printer/tape images; the subclass
	// loads slot 1.
	EmulatorCore.loadRom("BIOS[R_68]", this.romData, 0xF000, 0x1000, machine.patchNames[0], machine.patchFlags[0]);
	EmulatorCore.loadRom("BIOS[R_EX]", this.romData, 0xE000, 0x800, machine.patchNames[3], machine.patchFlags[3]);
}



public final
RelayDriver getTape ()
/**/{
	return this.tape;
}



public final
void  setEnabled (boolean clearRam)
/**/{
	// The PIO is reset on every call, while init may return early when clearRam is false.
	this.pio.reset();
	this.init(clearRam);
}

abstract
void  init (boolean clearRam);

public abstract
void  setBreakKey (boolean pressed)
/**/;



// extra cycles, chosen by the value at 0x32 and by fetchAddress
final
int  getWaitStates ()
/**/{
	int v;
	// Below 0xF0 the byte at 0x32 alone picks the count, e.g. 0xC0 gives 0 and 0xE5 gives 2; from
	// 0xF0 up the same thresholds test fetchAddress instead.
	if ((v = this.ramData[0x32]) < 0xB0)
		return 1;
	if (v < 0xE0)
		return 0;
	if (v < 0xF0)
		return 2;
	
	if (this.fetchAddress < 0xB000)
		return 1;
	if (this.fetchAddress < 0xE000)
		return 0;
	if (this.fetchAddress < 0xF000)
		return 2;
	
	return 0;
}



public final
Machine  attach (NullBus device)
/**/{
	this.extension = device;
	return device;
}




public final
void  printMemoryMap ()
/**/{
	final StringBuffer   buf = new StringBuffer();
	int adr, next, j;
	
	if (this.memoryMap == null)
	{
		Log.warn("MemoryMap", "未実装");
		return;
	}
	
	Log.println("MemoryMap :");
	Log.info(
	"  -- address --",
		buf.append(Log.pad("---- read ----",
					' ', 16))
		.append("---- write ----")  .toString()
	);
	
	adr = 0;
	
	for (j = 0; j < this.memoryMap.length; j ++)
	{
		next = this.memoryMap[j];
		
		// The write column uses getBank, which returns the same block as getStep.
		Log.info(
			new StringBuffer("  0x").append(Log.hex(adr, 2))
			.append("-0x").append(Log.hex(next - 1, 2))
			.toString(),
			new StringBuffer()
			.append(Log.pad(this.blockName(this.getStep(adr)),
					' ', 16))
			.append(this.blockName(this.getBank(adr)))  .toString()
		);
		
		adr = next;
	}
}





public final
/*'*/File  importHex (File file)
/**/{
	final int[] work = new int[0x10000];
	int ret;
	
	// Untouched words in work keep their current values, so only the imported span changes.
	this.indexOfValue(work, 0);
	
	ret = MemoryImporter.importHex(null,
			work, 0, file);
	
	// The result packs the start address in the low 16 bits and the word count above them.
	this.matchValues(0,
			work, ret & 0xFFFF, ret >>> 16);
	
	return  file;
}



public final
/*'*/File  importMot (File file)
/**/{
	final int[] work = new int[0x10000];
	int ret;
	
	this.indexOfValue(work, 0);
	
	ret = MemoryImporter.importMot(null,
			work, 0, file);
	
	this.matchValues(0,
			work, ret & 0xFFFF, ret >>> 16);
	
	return  file;
}



public final
/*'*/File  importAsm (File file)
/**/{
	final int[] work = new int[0x10000];
	int ret;
	
	this.indexOfValue(work, 0);
	
	// Block 7 makes saveState assemble the text file into work.
	ret = this.saveState(null,
			work, 0, file, 7);
	
	this.matchValues(0,
			work, ret & 0xFFFF, ret >>> 16);
	
	return  file;
}



public static
int  getFlags ()
/**/{
	return  0;
}



public final
int  indexOfString (String s)
/**/{
	// The MAIN= prefix maps to block 16, the full 64K view in lookupArray.
	if (s.startsWith("MAIN="))
		return 16;
	else
		return -1;
}

public final
int  getBank (int adr)
/**/{
	return this.getStep(adr);
}

abstract
String  blockName (int block);




public final
int  saveState (String name, int[] dest, int adr, File out, int block)
/**/{
	// The assembler is created once and shared with parseInto; other blocks return 0, which
	// matchValues treats as an empty span.
	switch (block)
	{
	  case 7:
	  case 8:
		
		if (this.fileLoader == null)
			this.fileLoader = new TextAssembler();
		
		return this.fileLoader.assembleFile(name, dest, adr, out);
	  default:
		return 0;
	}
}


public final
/*'*/String  formatArray (final int[] src, int adr, int count, int step, int block)
/**/{
	switch (block)
	{
	  case 7:
		return Mc6800Cpu.disassemble(src, adr, count, step);
	  default:
		return null;
	}
}


public final
int  parseInto (int[] buf, String line, int block)
/**/{
	switch (block)
	{
	  case 7:
		if (this.fileLoader == null)
			this.fileLoader = new TextAssembler();
		return this.fileLoader.assembleStatement(buf, line);
	  default:
		return 0;
	}
}


}
