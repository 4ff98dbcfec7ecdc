/*
 * Models a flat 64K address space with no bank switching: RAM from 0 up to a configured limit, ROM
 * images from 0xB000 upward, and memory-mapped I/O between 0xE800 and 0xF000. All state sits in
 * two arrays. ramData holds RAM plus the last values read from I/O; romData holds ROM, the 0xFF
 * fill above RAM, and the last values written to I/O. Reads and writes decode the address and hand
 * I/O to the PIO, extension, tape, keyboard and CRT objects. The numbered block ids used by
 * getStep, lookupArray and blockName expose the same regions for dumps, and getTable, getNames,
 * indexOfValue and matchValues use ids for a debug viewer.
 */
package hal8999.j68.memory;

import hal8999.core.state.EmulatorCore;
import hal8999.font.Log;
import hal8999.j68.MachineConfig;
import hal8999.j68.machine.KeyState;
import hal8999.j68.machine.PcmCassette;
import hal8999.j68.machine.Tape;
import hal8999.j68.machine.IoPort;
import hal8999.j68.tile.CrtRenderer;

import java.util.Arrays;

// no banks
// has ram in io space
public final class MemoryMap2 extends MemoryBase {
	public MemoryMap2(MachineConfig machine, KeyState keyState,
		int[] ram, CrtRenderer crt,
		Tape keyboard, IoPort ioPort, PcmCassette deck
	) {
		super(machine, keyState, ram, crt, keyboard, ioPort, deck);
		
		// Requests the 0x3000-byte level-2 ROM image at 0xB000, using the fifth patch name and
		// flag of the machine config.
		EmulatorCore.loadRom(
			"BIOS[R_L2]", romData, 0xb000, 0x3000,
			machine.patchNames[4], machine.patchFlags[4]
		);
		
		// no banks
		// 32k | 8k
		switch(machine.ramOption) {
			// Only ramOption 1 selects 32K (limit 0x8000); any other value, including 0, gives 8K
			// (0x2000).
			case 1: limit = 0x8000; break;
			default:
				limit = 0x2000; break;
		}
		
		// Shifting right by 10 converts bytes to kilobytes, e.g. 0x8000 >>> 10 = 32.
		Log.info("RAM", (limit >>> 10) + "K");
		
		// cleanup ram (force)
		init(true);
		
		// The third boundary is the RAM limit, so this table follows the configured RAM size;
		// limit must already be set here.
		memoryMap = new int[]{
			0x0100,
			0x0400,
			limit,
			
			0xB000, 0xE000, 0xE800,
			0xee00, 0xf000, 0x10000
		};
	}
	/**
	 * Does nothing unless mem_clean is true. It fills RAM with a striped pattern whose stripe
	 * width and starting value depend on the RAM size, then resets the space above RAM, the I/O
	 * window and the keyboard latch.
	 */
	final void init(boolean mem_clean) {
		if (!mem_clean) return;
				
		// For 32K the pattern starts at 0xFF and flips every 0x40 bytes, so 0x0000-0x003F is 0xFF
		// and 0x0040-0x007F is 0x00; both limits are multiples of the stripe width, so the inner
		// loop never runs past limit.
		if (limit == 0x8000) {
			int data = 0xff;
			
			for(int i = 0; i < limit;) {
				for(int e = i + 0x40; i < e; ) {
					ramData[i++] = data;
				}
				
				// alternate every 0x40 bytes
				data ^= 0xff;
			}
		} else {
			// For 8K the pattern starts at 0x00 and flips every 0x20 bytes.
			int data = 0;
			for(int i = 0; i < limit;) {
				for(int e = i + 0x20; i < e; ) {
					ramData[i++] = data;
				}
				
				// alternate every 0x20 bytes
				data ^= 0xff;
			}
		}

		// clean out rest of ram space
		for(int i = limit; i < 0xB000; ++i) {
			// Addresses from limit up to 0xAFFF are read from romData, so this fill makes them
			// read as 0xFF; with 8K that covers 0x2000-0xAFFF.
			romData[i] = 0xff;
		}

		// i/o ram [e800-f000)
		for(int i = 0xe800; i < 0xf000; ++i) {
			// In the I/O window, romData keeps the last written value and ramData the last read
			// value; both are reset here.
			romData[i] = 0;
			ramData[i] = 0xff;
		}

		// Row 0 is what the keyboard read at 0xEEC0 uses until a write to 0xEEC0 selects another
		// row.
		keyRow = 0;
		ioState = 0x7f;
	}

	public final void setBreakKey(boolean pressed) {
		if (pressed) {
			// enable
			keyState.pressKey();
		} else {
			// disable
			keyState.releaseKey();
		}
	}

	@Override
	protected final int readLatched(int address) {
		// Records the fetch address, then decodes exactly as read does.
		fetchAddress = address;
		
		if (address < limit) return ramData[address];
		if (address < 0xE800) return romData[address];
		
		// In 0xE800-0xEDFF only 0xE800-0xE803 reach the PIO; each result is stored in ramData so
		// the debug read map shows it. Every other address goes to the extension together with its
		// stored ramData value.
		if (address < 0xEE00) {
			switch(address) {
				case 0xe800:
				{
					ramData[address] = pio.readPortA();
				} return ramData[address];
				
				case 0xe801:
				{
					ramData[address] = pio.readCtrlA();
				} return ramData[address];
				
				case 0xe802:
				{
					ramData[address] = pio.readPortB();
				} return ramData[address];
				
				case 0xe803:
				{
					ramData[address] = pio.readCtrlB();
				} return ramData[address];
			}
			
			return extension.read(address, ramData[address]);
		}
		if (address < 0xF000) {
			// Masking with 0xFFC0 groups the area into 64-byte windows, e.g. 0xEE9F & 0xFFC0 =
			// 0xEE80, which reads the tape.
			int i = address & 0xffc0;
			
			switch(i) {
				case 0xee00:
				{
					// Any read in 0xEE00-0xEE3F switches the tape by address bit 5: 0xEE20 gives
					// true and 0xEE00 gives false.
					tape.setActive((address & 0x20) == 0x20, getWaitStates());
				} return ramData[address];
				
				case 0xee80:
				{
					ramData[address] = tape.read();
				} return ramData[address];
				
				case 0xEEC0: {
					ramData[address] = keyboard.read(keyRow);
				} return ramData[address];
				
				case 0xef00:
					return ramData[address];
				
				case 0xef40:
				{
					// A read anywhere in 0xEF40-0xEF7F sets holdCount to 3 and returns the stored
					// byte.
					keyState.holdCount = 3;
				} return ramData[address];
							
				default:
					return ramData[address];
			}
		}
		
		// f000 - ffff
		return romData[address];
	}
	
	@Override
	protected final int read(int address) {
		// Same decode as readLatched, without recording fetchAddress.
		if (address < limit) return ramData[address];
		if (address < 0xE800) return romData[address];
		
		if (address < 0xEE00) {
			switch(address) {
				case 0xe800:
				{
					ramData[address] = pio.readPortA();
				} return ramData[address];
				
				case 0xe801:
				{
					ramData[address] = pio.readCtrlA();
				} return ramData[address];
				
				case 0xe802:
				{
					ramData[address] = pio.readPortB();
				} return ramData[address];
				
				case 0xe803:
				{
					ramData[address] = pio.readCtrlB();
				} return ramData[address];
			}
			
			return extension.read(address, ramData[address]);
		}
		if (address < 0xF000) {
			int i = address & 0xffc0;
			
			switch(i) {
				case 0xee00:
				{
					tape.setActive((address & 0x20) == 0x20, getWaitStates());
				} return ramData[address];
				
				case 0xee80:{
					ramData[address] = tape.read();
				} return ramData[address];
				
			case 0xEEC0: {
					ramData[address] = keyboard.read(keyRow);
				} return ramData[address];
				
				case 0xef00:
					return ramData[address];
				
				case 0xef40:
				{
					keyState.holdCount = 3;
				} return ramData[address];
							
				default:
					return ramData[address];
			}
		}
		
		// f000 - ffff
		return romData[address];
	}

	@Override
	protected final void write(int address, int value) {
		if (address < limit) {
			ramData[address] = value;
			return;
		}
		
		// Writes between limit and 0xE7FF, and at 0xF000 or above, are ignored, so ROM and empty
		// space never change through this path.
		if (address < 0xe800) return;
		if (address > 0xEFFF) return;

		// Every I/O write is mirrored into romData before dispatch; block 10 and the write map
		// show these values.
		romData[address] = value;

		if (address < 0xEE00) {
			switch(address) {
				case 0xe800:
				{
					pio.writePortA(value);
				} return;
				
				case 0xe801:
				{
					pio.writeCtrlA(value);
				} return;
				
				case 0xe802:
				{
					pio.writePortB(value);
				} return;
				
				case 0xe803:
				{
					pio.writeCtrlB(value);
				} return;
			}
			
			// Writes in 0xE804-0xEDFF go to the extension.
			extension.write(address, value);
			return;
		}
		
		// The same 64-byte windows as on read; writes to windows not listed below are only
		// mirrored.
		int i = address & 0xffc0;
		
		switch(i) {
				case 0xee00:
				{
					tape.setActive((address & 0x20) == 0x20, getWaitStates());
				} return;
			
			case 0xEE40:
			{
				// The CRT is enabled only when the value is exactly 0xFF.
				crt.setEnabled(value == 0xff);
			} return;
			
			// tape write
			case 0xee80:
			{
				tape.write(value);
			} return;
			
			case 0xeec0: {
				// Bit 7 clear means held, and the low nibble selects the keyboard row, e.g. 0x83
				// gives not held and row 3.
				keyState.setHeld((value & 0x80) == 0x00);
				keyRow = value & 0xf;
			} return;
		}
	}

	// block id of an address
	public final int getStep(int page) {			
		// Returns the block id for an address; these ids match lookupArray and blockName, e.g.
		// 0xE900 gives 15 and 0xEE40 gives 9.
		if (page < 0x100) return 2;
		if (page < 0x400) return 3;
		
		if (page < limit) {
			// WORK + USER
			return 4;
		} 
		
		if (page < 0xB000) return 6;
		
		// L2 BASIC
		if (page < 0xE000) {
			return 7;
		}
		if (page < 0xE800) return 14;
		
		if (page < 0xEE00) return 15;
		if (page < 0xF000) return 9;
		
		return 11;
	}
	
	/**
	 * Asks EmulatorCore.selectRange for a buffer inside the bounds of the block and returns null
	 * if it gives none. RAM and I/O-read blocks copy from ramData; ROM and blank blocks copy from
	 * romData. Unknown types return null.
	 */
	public final int[] lookupArray(String id, int type, int align, int size) {
		int[] buffer;
		
		switch(type) {
			case 2:
			{
				if ((buffer = EmulatorCore.selectRange(
					0, 0xff,
					align, size
				)) == null) return null;
				
				System.arraycopy(ramData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
				
			case 3:
			{
				if ((buffer = EmulatorCore.selectRange(
					0x100, 0x3ff,
					align, size
				)) == null) return null;
				
				System.arraycopy(ramData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
			
			case 4:
			{
				if ((buffer = EmulatorCore.selectRange(
					0x400, limit - 1,
					align, size
				)) == null) return null;

				System.arraycopy(ramData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
			
			case 14:
			{
				if ((buffer = EmulatorCore.selectRange(
					0xE000, 0xE7ff,
					align, size
				)) == null) return null;

				System.arraycopy(romData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
			
			case 7:
			{
				if ((buffer = EmulatorCore.selectRange(
					0xB000, 0xdfff,
					align, size
				)) == null) return null;
				
				System.arraycopy(romData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
			
			case 11:
			{
				if ((buffer = EmulatorCore.selectRange(
					0xF000, 0xffff,
					align, size
				)) == null) return null;
				
				System.arraycopy(romData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
			
			case 6:
			{
				if ((buffer = EmulatorCore.selectRange(
					limit, 0xAFFF,
					align, size
				)) == null) return null;
				
				System.arraycopy(romData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
			
			case 9:
			{
				if ((buffer = EmulatorCore.selectRange(
					0xee00, 0xefff,
					align, size
				)) == null) return null;
				
				System.arraycopy(ramData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
			
			case 15:
			{
				if ((buffer = EmulatorCore.selectRange(
					0xe800, 0xedff,
					align, size
				)) == null) return null;
				
				System.arraycopy(ramData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
			
			// Id 16 spans the whole space but copies only from ramData.
			case 16:
			{
				if ((buffer = EmulatorCore.selectRange(
					0, 0xffff,
					align, size
				)) == null) return null;
				
				System.arraycopy(ramData, align, buffer, 0, buffer.length);
				EmulatorCore.reportDump(id, blockName(type));
				return buffer;
			}
		}
		
		return null;
	}
	
	/**
	 * Ids not listed here, such as 0, 1, 10 and 16, return null.
	 */
	final String blockName(int type) {
		switch (type) {
			case 2: return "SYSTEM WORK";
			case 3: return "VRAM";
			case 4: return "WORK + USER";
			case 6: return "< blank >";
			
			case 9: return "I/O (Read)";
			case 15: return "Ext.I/O(Read)";
			
			case 14: return "R_EX:PRN/MT-2";
			case 7: return "R_L2:L2 BASIC";
			case 11: return "R_68:MONITOR";
		}
		
		return null;
	}
	
	
	//
	// debug
	
	public final int[][] getTable() {
		// Each row is {block id, size, 1}, in the same order as getNames; row 4 shrinks with RAM,
		// e.g. 0x7C00 bytes for 32K.
		return new int[][]{
			{0, 0x10000, 1},
			{1, 0x10000, 1},
			
			// 256 system work, 768 vram, rest works + user
			{2, 0x100, 1},
			{3, 0x300, 1},
			// to machine limit
			{4, limit - 0x400, 1},
			
			{9, 0x800, 1},
			{10, 0x800, 1},
			{11, 0x1000, 1},
			
			// r_l2, r_ex
			{7, 0x3000, 1},
			{14, 0x800, 1}
		};
	}
	
	public final String[] getNames() {
		return new String[]{
			"Current Map (Read)",
			"Current Map (Write)",
			
			"RAM : SYSTEM WORK",
			"RAM : VRAM",
			
			"RAM : BASIC WORK + USER",
			
			"I/O : Read",
			"I/O : Write",
			
			"ROM : [R_68] MONITOR",
			"ROM : [R_L2] LEVEL-2 BASIC V1.0",
			"ROM : [R_EX] PRINTER / MT-2 OS",
		};
	}
	
	public final int indexOfValue(
		int[] buffer, int block
	) {
		// Fills buffer with the contents of the block and returns the address of its first byte.
		// Blocks 0 and 1 return 0 and need a buffer of at least 0x10000 entries; unknown blocks
		// are filled with 0xA5 and return 0.
		int offset = 0;
		
		switch(block) {
			case 0: case 1:
			{
				boolean write = (block == 1);
				int i = 0;
				
				// The composite map takes RAM up to limit and romData for the rest. The read map
				// then overlays the I/O window with ramData, so map 0 shows values last read there
				// and map 1 values last written.
				System.arraycopy(ramData, 0, buffer, 0, limit);
				i += limit;
				
				System.arraycopy(romData, i, buffer, i, 0x10000 - i);
				
				// read map shows the i/o read values
				if (!write) {
					System.arraycopy(ramData, 0xe800, buffer, 0xe800, 0x800);
				}
			} break;
			
			case 2:
			{
				offset = 0;
				System.arraycopy(ramData, offset, buffer, 0, buffer.length);
			} break;
			
			case 3:
			{
				offset = 0x100;
				System.arraycopy(ramData, offset, buffer, 0, buffer.length);
			} break;
			
			case 4:
			{
				offset = 0x400;
				System.arraycopy(ramData, offset, buffer, 0, buffer.length);
			} break;
			
			case 9:
			{
				offset = 0xe800;
				System.arraycopy(ramData, offset, buffer, 0, buffer.length);
			} break;
			
			case 10: {
				offset = 0xe800;
				System.arraycopy(romData, offset, buffer, 0, buffer.length);
			} break;
			
			case 11:
			{
				offset = 0xf000;
				System.arraycopy(romData, offset, buffer, 0, buffer.length);
			} break;
			
			case 7:
			{
				offset = 0xb000;
				System.arraycopy(romData, offset, buffer, 0, buffer.length);
			} break;
			
			case 14:
			{
				offset = 0xE000;
				System.arraycopy(romData, offset, buffer, 0, buffer.length);
			} break;
			
			default:
				Arrays.fill(buffer, 0xa5);
		}
		
		return offset;
	}
	
	/**
	 * Copies i entries from buf back into memory for the block, and returns false on every path.
	 * The offset is relative to the start of the block.
	 */
	public final boolean matchValues(int block, int[] buf, int offset, int i) {
		int s;
		
		switch(block) {
			case 0: case 1: 
			{
				// For the composite maps the copy walks region by region; each copyBlock call
				// handles part of the remaining count, and the walk stops once i reaches zero.
				int align = offset;
				
				if (align < limit) {
					s = copyBlock(buf, align, limit, ramData, align, i);
					
					if ((i -= s) == 0) return false;
					align += s;
				}
				
				if (align < 0xb000) {
					// Passing null arrays for the blank space and the I/O window makes those
					// regions count toward i without taking data.
					s = copyBlock(null, align, 0xb000, null, align, i);
					
					if ((i -= s) == 0) return false;
					align += s;		
				}
			
				if (align < 0xe000) {
					s = copyBlock(buf, align, 0xe000, romData, align, i);
					
					if ((i -= s) == 0) return false;
					align += s;
				}
			
				// r_ex
				if (align < 0xe800) {
					s = copyBlock(buf, align, 0xe800, romData, align, i);
					
					if ((i -= s) == 0) return false;
					align += s;
				}
			
				if (align < 0xf000) {
					s = copyBlock(null, align, 0xf000, null, align, i);
					
					if ((i -= s) == 0) return false;
					align += s;
				}
				
				// Whatever remains goes into the monitor ROM area from 0xF000.
				java.lang.System.arraycopy(buf, align, romData, align, i);
			} return false;
			
			case 2:
			{
				java.lang.System.arraycopy(buf, offset, ramData, offset, i);
			} return false;
			
			case 3:
			{
				// The offset is relative to the block, so the base address of the block is added,
				// e.g. offset 0x10 in VRAM lands at 0x110.
				java.lang.System.arraycopy(buf, offset, ramData, offset + 0x100, i);
			} return false;
			
			case 4:
			{
				java.lang.System.arraycopy(buf, offset, ramData, offset + 0x400, i);
			} return false;
			
			case 7:
			{
				java.lang.System.arraycopy(buf, offset, romData, offset + 0xb000, i);
			} return false;
			
			// i/o is not writeable
			case 9:
			// Both I/O views ignore edits.
			case 10:
			return false;
			
			case 11:
			{
				java.lang.System.arraycopy(buf, offset, romData, offset + 0xf000, i);
			} return false;
			
			case 14:
			{
				java.lang.System.arraycopy(buf, offset, romData, offset + 0xE000, i);
			} return false;
		}
		
		// Unknown block ids change nothing.
		return false;
	}
}
