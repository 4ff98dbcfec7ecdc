/*
 * Emulates a 64K address space for a banked machine. Reads and writes are routed by address range
 * to main RAM, a ROM image, text VRAM via the tile renderer, a parallel port, an extension device,
 * and memory-mapped keyboard, tape, CRT and bank-select registers. Three bank flags, set by a
 * write in 0xefc0-0xefdf, switch 0xb000-0xdfff, 0xe000-0xedff and 0xf000-0xffff between ROM and
 * RAM; read, write, getStep and the debugger views all consult them. The register window
 * 0xe800-0xefff keeps two copies: shadowRam for the last value written and ioValues for the last
 * value read. getTable, getNames, blockName, lookupArray, indexOfValue and matchValues share one
 * set of block ids, so a viewer can list, snapshot, dump and edit each region.
 */
package hal8999.j68.memory;

import hal8999.core.state.EmulatorCore;
import hal8999.font.Log;
import hal8999.j68.MachineConfig;
import hal8999.j68.machine.KeyState;
import hal8999.j68.machine.PcmCassette;
import hal8999.j68.machine.IoPort;
import hal8999.j68.machine.Tape;
import hal8999.j68.tile.TileRenderer;

import java.util.Arrays;

public final class MemoryMap extends MemoryBase {

    /**
     * Same object as the tiler passed to the constructor; it receives VRAM writes at 0x100-0x3ff
     * and the attribute, color and mode register writes.
     */
    private TileRenderer extRegisters;

    /**
     * When set, the matching region reads ramData instead of the ROM image, and takes writes there
     * only with extended RAM; init clears all three.
     */
    private boolean bank1Enabled;
    private boolean bank2Enabled;
    private boolean bank3Enabled;

    /**
     * Indexed by the full address rather than an offset, so each can point at either romData or
     * ramData; init resets all three to romData.
     */
    private int[] bank1;
    private int[] bank2;
    private int[] bank3;

    /**
     * Last value written to each address of 0xe800-0xefff, including port writes that are also
     * forwarded elsewhere; only that range is used, though the array spans 64K.
     */
    private int[] shadowRam;
    /**
     * Last value read from 0xe800-0xefff; plain register reads return it unchanged, and for
     * 0xe804-0xedff it is passed to extension.read with the address.
     */
    private int[] ioValues;
    /**
     * True only for ramOption 1; decides whether 0x4000-0xafff and the banked RAM accept writes.
     */
    private boolean extendedRam;
    /**
     * Top of RAM block 4: 0xb000 with extended RAM, 0x4000 without; getTable derives that block's
     * size from it.
     */
    private int ramTop;

    public MemoryMap(MachineConfig machine, KeyState keyState, int[] ram, TileRenderer tiler, Tape keyboard, IoPort ioPort, PcmCassette deck) {
        super(machine, keyState, ram, tiler, keyboard, ioPort, deck);
        extRegisters = tiler;
        // The BASIC ROM image, shown as block 7 at 0xb000-0xdfff (0x3000 values), comes from this
        // load into romData.
        EmulatorCore.loadRom("BIOS[R_85]", romData, 0xb000, 0x3000, machine.patchNames[6], machine.patchFlags[6]);
        shadowRam = new int[0x10000];
        ioValues = new int[0x10000];
        extendedRam = machine.ramOption == 1;
        // limit bounds the RAM fill in init and the block 4 dump range: 64K with extended RAM, 16K
        // without.
        limit = extendedRam ? 0x10000 : 0x4000;
        ramTop = extendedRam ? 0xb000 : 0x4000;
        // limit >>> 10 gives kilobytes, so 0x10000 logs 64K and 0x4000 logs 16K.
        Log.info("RAM", new StringBuffer().append(limit >>> 10).append("K").toString());
        init(true);
        
        // Upper bounds of successive regions, ending at 0x10000; the fourth follows ramTop, so
        // without extended RAM it is 0x4000 instead of 0xb000.
        memoryMap = new int[] { 0x0100, 0x0400, 0x3900, ramTop, 0xb000, 0xe000, 0xe800, 0xee00, 0xf000, 0x10000 };
    }

    /**
     * Maps ROM back into all three banked regions, then, when clearRam is true, refills RAM,
     * resets the register copies and clears keyRow and ioState.
     */
    final void init(boolean clearRam) {

        bank1Enabled = bank2Enabled = bank3Enabled = false;
        bank3 = bank2 = bank1 = romData;
        
        // A soft reset stops here with the banks already back on ROM, leaving RAM, register
        // copies, keyRow and ioState as they were.
        if (!clearRam)
            return;

        // power-on RAM pattern: alternating 0x00/0xff blocks
        if (limit == 0x10000)
            for (int i = 0, m = 0; i < limit; ) {
                // With 64K, each 128-value block repeats m,m,inverse,inverse in groups of four,
                // and m flips between blocks: block 0 starts 0x00,0x00,0xff,0xff and block 1
                // starts 0xff,0xff,0x00,0x00.
                for (int inverse = m ^ 255, j = i + 128; i < j; i += 4) {
                    ramData[i] = ramData[i + 1] = m;
                    ramData[i + 2] = ramData[i + 3] = inverse;
                }
                m ^= 255;
            }
        else
            for (int i = 0, m = 255; i < limit; m ^= 255) {
                // With 16K, 64-value blocks alternate between all 0xff and all 0x00, starting with
                // 0xff.
                for (int j = i + 64; i < j; i++)
                    ramData[i] = m;
            }
        // Without extended RAM, everything above 16K reads back 0xff, since write drops stores to
        // 0x4000-0xafff.
        if (!extendedRam)
            for (int i = 0x4000; i < 0x10000; i++)
                ramData[i] = 255;
        // The register copies for 0xe800-0xefff start with written values 0 and read values 0xff.
        for (int i = 0xe800; i < 0xf000; i++) {
            shadowRam[i] = 0;
            ioValues[i] = 255;
        }

        // keyRow selects the row keyboard.read returns; ioState is what 0xef80-0xefbf reads, and
        // 0x7f has bit 7 clear, meaning break released.
        keyRow = 0;
        ioState = 0x7f;
    }
    
    /**
     * Break toggles bit 7 of ioState, which reads back at 0xef80-0xefbf: 255 when pressed, 127
     * when released; keyState is updated to match.
     */
    public final void setBreakKey(boolean pressed) {
        
        if (!pressed) {
            ioState = 127;
            keyState.releaseKey();
        } else {
            ioState = 255;
            keyState.pressKey();
        }
    }

    /**
     * Same routing as read, but first records addr in fetchAddress. Its switch lacks the 0xee40
     * case, which read answers exactly like its default, so results match read for every address.
     */
    protected final int readLatched(int addr) {
        
        fetchAddress = addr;
        if (addr < 0xb000)
            return ramData[addr];
        if (addr < 0xe000)
            return bank1[addr];
        if (addr < 0xe800)
            return bank2[addr];
        if (addr < 0xee00) {
            if (bank2Enabled)
                return ramData[addr];
            switch (addr) {
                case 59392:
                    return ramData[addr] = pio.readPortA();
                case 59393:
                    return ramData[addr] = pio.readCtrlA();
                case 59394:
                    return ramData[addr] = pio.readPortB();
                case 59395:
                    return ramData[addr] = pio.readCtrlB();
            }
            // Other addresses in 0xe804-0xedff, including 0xe890-0xe892, which have only write
            // handlers, are read through extension.
            return extension.read(addr, ioValues[addr]);
        } else if (addr < 0xf000) {
            switch (addr & 0xffc0) {
                case 61120:
                    return ioValues[addr] = keyboard.read(keyRow);
                case 61184:
                    return ioValues[addr];
                case 61056:
                    return ioValues[addr] = tape.read();
                case 61248:
                    keyState.holdCount = 3;
                    return ioValues[addr];
                case 61312:
                    return ioValues[addr] = ioState;
                case 60928:
                    tape.setActive((addr & 0x20) == 32, getWaitStates());
                    return ioValues[addr];
                default:
                    return ioValues[addr];
            }
        } else
            return bank3[addr];
    }

    /**
     * Reads have side effects: PIO results are stored into ramData; keyboard, tape and ioState
     * reads into ioValues. A read in 0xef40-0xef7f sets keyState.holdCount to 3, and a read in
     * 0xee00-0xee3f switches the tape.
     */
    protected final int read(int addr) {
        
        if (addr < 0xb000)
            return ramData[addr];
        if (addr < 0xe000)
            return bank1[addr];
        if (addr < 0xe800)
            return bank2[addr];
        // With bank2 enabled, 0xe800-0xedff is plain RAM; otherwise 0xe800-0xe803 are the PIO port
        // and control pairs, and the rest goes to extension.
        if (addr < 0xee00) {
            if (bank2Enabled)
                return ramData[addr];
            switch (addr) {
                case 59392:
                    return ramData[addr] = pio.readPortA();
                case 59393:
                    return ramData[addr] = pio.readCtrlA();
                case 59394:
                    return ramData[addr] = pio.readPortB();
                case 59395:
                    return ramData[addr] = pio.readCtrlB();
            }
            return extension.read(addr, ioValues[addr]);
        } else if (addr < 0xf000) {
            switch (addr & 0xffc0) {
                case 61120:
                    return ioValues[addr] = keyboard.read(keyRow);
                case 61184:
                    return ioValues[addr];
                case 61056:
                    return ioValues[addr] = tape.read();
                case 61248:
                    keyState.holdCount = 3;
                    return ioValues[addr];
                case 61312:
                    return ioValues[addr] = ioState;
                // Bit 5 splits 0xee00-0xee3f: 0xee00-0xee1f passes false and 0xee20-0xee3f passes
                // true to tape.setActive.
                case 60928:
                    tape.setActive((addr & 0x20) == 32, getWaitStates());
                    return ioValues[addr];
                case 60992:
                    return ioValues[addr];
                default:
                    return ioValues[addr];
            }
        } else
            return bank3[addr];
    }

    /**
     * Writes follow the read routing, but ROM-mapped ranges and absent RAM drop them silently;
     * every write to 0xe800-0xefff is also recorded in shadowRam.
     */
    protected final void write(int addr, int data) {
        
        if (addr < 0x100) {
            ramData[addr] = data;
            return;
        } else if (addr < 0x400) {
            extRegisters.writeVram(addr, data);
            return;
        }
        if (addr < 0x4000) {
            ramData[addr] = data;
            return;
        }
        // Without extended RAM this range keeps nothing, so reads still return the 0xff from init.
        if (addr < 0xb000) {
            if (extendedRam)
                ramData[addr] = data;
            return;
        }
        // Banked regions take writes only when mapped to RAM and extended RAM is present. The
        // empty else branches keep each following else-if bound to the outer if rather than the
        // inner one.
        if (addr < 0xe000)
            if (bank1Enabled && extendedRam)
                bank1[addr] = data;
            else
                ;
        else if (addr < 0xe800)
            if (bank2Enabled && extendedRam)
                bank2[addr] = data;
            else
                ;
        else if (addr > 0xefff) {
            if (bank3Enabled && extendedRam)
                bank3[addr] = data;
        } else {
        
            // Recorded before any early return, so shadowRam holds every write to 0xe800-0xefff,
            // even when bank2 RAM takes it.
            shadowRam[addr] = data;
            if (addr < 0xee00) {
                if (bank2Enabled) {
                    if (extendedRam)
                        ramData[addr] = data;
                    return;
                }
                switch (addr) {
                    case 59392:
                        pio.writePortA(data);
                        return;
                    case 59393:
                        pio.writeCtrlA(data);
                        return;
                    case 59394:
                        pio.writePortB(data);
                        return;
                    case 59395:
                        pio.writeCtrlB(data);
                        return;
                    // 0xe890-0xe892 drive the tile renderer: the attribute value, the color index
                    // from the low 3 bits, and the attribute-write flag from bit 0.
                    case 59536:
                        extRegisters.setAttribute(data);
                        return;
                    case 59537:
                        extRegisters.setColorIndex(data & 7);
                        return;
                    case 59538:
                        extRegisters.setAttributeWrite((data & 1) == 1);
                        return;
                }
                extension.write(addr, data);
            } else {
                // Write groups are 32 addresses wide (mask 0xffe0), so each case pair covers one
                // 64-address read group; 0xefc0 and 0xefe0 are separate registers.
                switch (addr & 0xffe0) {
                    case 61120:
                    case 61152:
                        // Bit 7 clear marks the key held, and the low nibble picks the row later
                        // read at 0xeec0-0xeeff; for example 0x83 gives row 3, not held.
                        keyState.setHeld((data & 0x80) == 0);
                        keyRow = data & 0xf;
                        return;
                    case 60992:
                    case 61024:
                        // Only the exact value 0xff enables the CRT; any other value disables it.
                        crt.setEnabled(data == 255);
                        return;
                    case 60928:
                    case 60960:
                        tape.setActive((addr & 0x20) == 32, getWaitStates());
                        return;
                    case 61056:
                    case 61088:
                        tape.write(data);
                        return;
                    case 61376:
                        // bank select: bit 2 = 0xb000-0xdfff, bit 1 = 0xe000-0xedff, bit 0 = 0xf000-0xffff
                        bank1 = (bank1Enabled = (data & 4) != 0) ? ramData : romData;
                        bank2 = (bank2Enabled = (data & 2) != 0) ? ramData : romData;
                        bank3 = (bank3Enabled = (data & 1) != 0) ? ramData : romData;
                        return;
                    case 61408:
                        // Mask 0xcf clears bits 4 and 5 before the mode reaches the renderer.
                        extRegisters.setMode(data & 0xcf);
                        return;
                }
            }
        }
    }

    /**
     * Returns a fixed step value per region, depending on the bank flags and extended RAM. For
     * example, 0xe000 gives 14 with bank2 off, 8 with bank2 on and no extended RAM, and 4 with
     * both.
     */
    public final int getStep(int addr) {
        
        if (addr < 0x100)
            return 2;
        if (addr < 0x400)
            return 3;
        if (addr < 0x4000)
            return 4;
        if (addr < 0xb000) {
            if (extendedRam)
                return 4;
            return 6;
        }
        if (addr < 0xe000) {
            if (bank1Enabled) {
                if (extendedRam)
                    return 4;
                return 8;
            }
            return 7;
        }
        if (addr < 0xe800) {
            if (bank2Enabled) {
                if (extendedRam)
                    return 4;
                return 8;
            }
            return 14;
        }
        if (addr < 0xee00) {
            if (bank2Enabled) {
                if (extendedRam)
                    return 4;
                return 8;
            }
            return 15;
        }
        if (addr < 0xf000)
            return 9;
        if (bank3Enabled) {
            if (extendedRam)
                return 4;
            return 8;
        }
        return 11;
    }

    /**
     * i picks a block id; j and k go to EmulatorCore.selectRange with that block's address bounds.
     * A non-null result is filled from absolute address j of the backing array and reported under
     * blockName(i), while unknown ids or a null range give null. RAM blocks read ramData, ROM
     * blocks 7, 11 and 14 read romData whatever the banking, and I/O blocks 9 and 15 read
     * ioValues.
     */
    public final int[] lookupArray(String s, int i, int j, int k) {
        
        switch (i) {
            case 16:
                int[] dump;
                if ((dump = EmulatorCore.selectRange(0, 65535, j, k)) == null)
                    return null;
                System.arraycopy(ramData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 2:
                if ((dump = EmulatorCore.selectRange(0, 255, j, k)) == null)
                    return null;
                System.arraycopy(ramData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 3:
                if ((dump = EmulatorCore.selectRange(256, 1023, j, k)) == null)
                    return null;
                System.arraycopy(ramData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 4:
                if ((dump = EmulatorCore.selectRange(1024, limit - 1, j, k)) == null)
                    return null;
                System.arraycopy(ramData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 13:
                if ((dump = EmulatorCore.selectRange(8448, 14591, j, k)) == null)
                    return null;
                System.arraycopy(ramData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 12:
                if ((dump = EmulatorCore.selectRange(2304, 8447, j, k)) == null)
                    return null;
                System.arraycopy(ramData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 6:
                if ((dump = EmulatorCore.selectRange(16384, 45055, j, k)) == null)
                    return null;
                System.arraycopy(ramData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 8:
                if ((dump = EmulatorCore.selectRange(45056, 65536, j, k)) == null)
                    return null;
                System.arraycopy(ramData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 14:
                if ((dump = EmulatorCore.selectRange(57344, 59391, j, k)) == null)
                    return null;
                System.arraycopy(romData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 15:
                if ((dump = EmulatorCore.selectRange(59392, 60927, j, k)) == null)
                    return null;
                System.arraycopy(ioValues, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 7:
                if ((dump = EmulatorCore.selectRange(45056, 57343, j, k)) == null)
                    return null;
                System.arraycopy(romData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 11:
                if ((dump = EmulatorCore.selectRange(61440, 65535, j, k)) == null)
                    return null;
                System.arraycopy(romData, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            case 9:
                if ((dump = EmulatorCore.selectRange(60928, 61439, j, k)) == null)
                    return null;
                System.arraycopy(ioValues, j, dump, 0, dump.length);
                EmulatorCore.reportDump(s, blockName(i));
                return dump;
            default:
                return null;
        }
    }

    /**
     * Display label per block id; 6 and 8 share one label, and ids without a case, such as 10,
     * give null.
     */
    final String blockName(int i) {
        
        switch (i) {
            case 7:
                return "R_85:L2 BASIC";
            case 11:
                return "R_68:MONITOR";
            case 14:
                return "R_EX:PRN/MT-2";
            case 15:
                return "Ext.I/O(Read)";
            case 2:
                return "SYSTEM WORK";
            case 3:
                return "VRAM";
            case 9:
                return "I/O (Read)";
            case 4:
                return "BASIC WORK";
            case 6:
                return "< blank >";
            case 8:
                return "< blank >";
            case 5:
                return "USER RAM";
            case 12:
                return "VRAM #1";
            case 13:
                return "VRAM #2";
            case 16:
                return "MAIN RAM";
        }
        return null;
    }

    /**
     * Each row is {block id, size, 1}, and the rows line up one for one with getNames. Block 4's
     * size is ramTop - 1024: 44032 with extended RAM and 15360 without.
     */
    public final int[][] getTable() {
        return (new int[][] {
                new int[] { 0, 65536, 1 }, new int[] { 1, 65536, 1 },
                new int[] { 2, 256, 1 }, new int[] { 3, 768, 1 },
                new int[] { 4, ramTop - 1024, 1 },
                new int[] { 12, 6144, 1 }, new int[] { 13, 6144, 1 },
                new int[] { 9, 2048, 1 }, new int[] { 10, 2048, 1 },
                new int[] { 11, 4096, 1 }, new int[] { 7, 12288, 1 },
                new int[] { 14, 2048, 1 } });
    }

    public final String[] getNames() {
        return (new String[] { "Current Map (Read)", "Current Map (Write)", "RAM : SYSTEM WORK", "RAM : VRAM (Text)", "RAM : BASIC WORK + USER",
                "RAM : VRAM #1", "RAM : VRAM #2", "I/O : Read", "I/O : Write", "ROM : [R_68] MONITOR",
                "ROM : [R_85] LEVEL-2 BASIC V1.1", "ROM : [R_EX] PRINTER / MT-2 OS" });
    }

    /**
     * Copies block i into buffer and returns the address of the block's first value; buffer's
     * length sets how much is copied from that base. Ids 0-2 return 0, and unknown ids fill buffer
     * with 165 and return 0.
     */
    public final int indexOfValue(int[] buffer, int i) {
        
        switch (i) {
            case 0:
            case 1:
                // block 1 shows the written I/O values, block 0 the read ones
                if (i == 1) {
                    System.arraycopy(ramData, 0, buffer, 0, 45056);
                    System.arraycopy(bank1, 45056, buffer, 45056, 12288);
                    System.arraycopy(bank2, 57344, buffer, 57344, 2048);
                    System.arraycopy(bank2Enabled ? ramData : shadowRam, 59392, buffer, 59392, 1536);
                    System.arraycopy(shadowRam, 60928, buffer, 60928, 512);
                    System.arraycopy(bank3, 61440, buffer, 61440, 4096);
                } else {
                    System.arraycopy(ramData, 0, buffer, 0, 45056);
                    System.arraycopy(bank1, 45056, buffer, 45056, 12288);
                    System.arraycopy(bank2, 57344, buffer, 57344, 2048);
                    System.arraycopy(bank2Enabled ? ramData : ioValues, 59392, buffer, 59392, 1536);
                    System.arraycopy(ioValues, 60928, buffer, 60928, 512);
                    System.arraycopy(bank3, 61440, buffer, 61440, 4096);
                }
                break;
            case 2:
                System.arraycopy(ramData, 0, buffer, 0, buffer.length);
                break;
            case 3:
                System.arraycopy(ramData, 256, buffer, 0, buffer.length);
                return 256;
            case 4:
                System.arraycopy(ramData, 1024, buffer, 0, buffer.length);
                return 1024;
            case 7:
                System.arraycopy(romData, 45056, buffer, 0, buffer.length);
                return 45056;
            case 10:
                System.arraycopy(shadowRam, 59392, buffer, 0, buffer.length);
                return 59392;
            case 14:
                System.arraycopy(romData, 57344, buffer, 0, buffer.length);
                return 57344;
            case 12:
                System.arraycopy(ramData, 2304, buffer, 0, buffer.length);
                return 2304;
            case 13:
                System.arraycopy(ramData, 8448, buffer, 0, buffer.length);
                return 8448;
            case 11:
                System.arraycopy(romData, 61440, buffer, 0, buffer.length);
                return 61440;
            case 9:
                System.arraycopy(ioValues, 59392, buffer, 0, buffer.length);
                return 59392;
            default:
                Arrays.fill(buffer, 165);
                return 0;
        }
        return 0;
    }

    /**
     * Writes edited values back, copying k values from source starting at j. Blocks 0 and 1 use
     * absolute addresses and walk region by region; other ids treat j as an offset from the block
     * base, so block 3 with j=4 writes ramData[260]. Every path returns false, and blocks 9 and 10
     * accept no edits.
     */
    public final boolean matchValues(int i, int[] source, int j, int k) {
        
        switch (i) {
            case 0:
            case 1:
                int copied;
                // Each step gives copyBlock the end of one region and the array that region should
                // receive, or null. The count it reports is subtracted from k and added to j, and
                // the method returns once k reaches zero.
                if (j < 16384) {
                    copied = copyBlock(source, j, 16384, ramData, j, k);
                    if ((k -= copied) == 0)
                        return false;
                    j += copied;
                }
                if (j < 45056) {
                    copied = copyBlock(source, j, 45056, extendedRam ? ramData : null, j, k);
                    if ((k -= copied) == 0)
                        return false;
                    j += copied;
                }
                // With bank1 off, bank1 is romData, so edits here change the ROM image; with bank1
                // on, they reach ramData only if extended RAM exists.
                if (j < 57344) {
                    copied = copyBlock(source, j, 57344, bank1Enabled
                            && !extendedRam ? null : bank1, j, k);
                    if ((k -= copied) == 0)
                        return false;
                    j += copied;
                }
                if (j < 59392) {
                    copied = copyBlock(source, j, 59392, bank2Enabled
                            && !extendedRam ? null : bank2, j, k);
                    if ((k -= copied) == 0)
                        return false;
                    j += copied;
                }
                // 0xe800-0xedff takes edits only when bank2 maps RAM and extended RAM exists, as
                // in write.
                if (j < 60928) {
                    copied = copyBlock(source, j, 60928, !bank2Enabled
                            || !extendedRam ? null : ramData, j, k);
                    if ((k -= copied) == 0)
                        return false;
                    j += copied;
                }
                // The register range 0xee00-0xefff is given null for both the source and the
                // target array.
                if (j < 61440) {
                    copied = copyBlock(null, j, 61440, null, j, k);
                    if ((k -= copied) == 0)
                        return false;
                    j += copied;
                }
                // The remainder goes to bank3 unless bank3 is RAM without extended RAM; with bank3
                // off, edits land in romData.
                if (!bank3Enabled || extendedRam)
                    System.arraycopy(source, j, bank3, j, k);
                break;
            case 2:
                System.arraycopy(source, j, ramData, j, k);
                break;
            // ROM blocks 7, 11 and 14 write straight into romData at their base address, so ROM
            // contents can be edited regardless of banking.
            case 14:
                System.arraycopy(source, j, romData, j + 57344, k);
                break;
            case 3:
                System.arraycopy(source, j, ramData, j + 256, k);
                break;
            case 4:
                System.arraycopy(source, j, ramData, j + 1024, k);
                break;
            case 11:
                System.arraycopy(source, j, romData, j + 61440, k);
                break;
            case 7:
                System.arraycopy(source, j, romData, j + 45056, k);
                break;
            case 12:
                System.arraycopy(source, j, ramData, j + 2304, k);
                break;
            case 13:
                System.arraycopy(source, j, ramData, j + 8448, k);
                break;
            case 9:
            case 10:
                return false;
            default:
                return false;
        }
        return false;
    }

}
