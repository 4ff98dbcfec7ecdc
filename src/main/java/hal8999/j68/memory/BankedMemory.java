/*
 * Emulates a 64K address space with 16K or 32K of work RAM, BASIC and monitor ROM images and a
 * memory-mapped I/O window, and lets a debugger and memory viewer dump and edit it. Two inherited
 * arrays back it: ramData holds work RAM and the read side of I/O, and romData holds the ROM
 * images and the last value written to each I/O address, so 0xe800–0xefff has separate read and
 * write views. read, readLatched and write decode an address by comparing it with limit and fixed
 * boundaries, and pass I/O hits to the PIO, extension, tape, keyboard and CRT objects. getStep,
 * getTable and getNames hand out region codes that lookupArray, blockName, indexOfValue and
 * matchValues switch on to dump or patch a region.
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

/**
 * Final, so the address decoding in read and write cannot be overridden by a subclass.
 */
public final class BankedMemory extends MemoryBase {

    /**
     * The order of steps matters: the BASIC image must be in romData and limit must be set before
     * init runs, because init fills RAM up to limit and overwrites romData from limit to 0xb000,
     * stopping just below the loaded image.
     */
    public BankedMemory(
            MachineConfig machine,
            KeyState keyState,
            int[] ram,
            CrtRenderer crt,
            Tape keyboard,
            IoPort ioPort,
            PcmCassette deck
    ) {
        super(machine, keyState, ram, crt, keyboard, ioPort, deck);

        // Loads 0x3000 words at 0xb000, covering 0xb000–0xdfff, using the sixth entry of the
        // machine's patch tables.
        EmulatorCore.loadRom("BIOS[R_81]", romData, 0xb000, 0x3000, machine.patchNames[5], machine.patchFlags[5]);

        // ramOption 1 gives 32K of work RAM (limit 0x8000) and any other value gives 16K (0x4000);
        // limit is the first address that is no longer RAM.
        limit = (machine.ramOption == 1 ?
            0x8000 : 0x4000);

        // Logs the size in kilobytes: 0x8000 >>> 10 is 32, giving "32K".
        Log.info("RAM",
            new StringBuffer().append(limit >>> 10).append("K").toString());

        this.init(true);

        // Region start addresses in ascending order, closed by 0x10000 as the end of memory; the
        // third entry follows limit, so user RAM ends at 0x4000 or 0x8000.
        this.memoryMap = new int[] {
            0x0100,
            0x0400,
                limit,
            0xb000,
            0xe000,
            0xe800,
            0xee00,
            0xf000,
            0x10000
        };
    }

    /**
     * Puts memory into its power-on pattern and resets the keyboard row and I/O status; a false
     * argument leaves everything as it is.
     */
    final void init(boolean init) {

        if (!init) return;

        int pat = 0xff;

        // work ram alternates 64-byte blocks of 0xff and 0x00
        for (int i = 0; i < limit; pat ^= 0xff) {
            // Each pass of the inner loop advances i by 64 and pat flips after each block, so
            // words 0–63 are 0xff, 64–127 are 0x00 and so on; limit is a multiple of 64, so no
            // block runs past it.
            final int end = i + 64;
            while (i < end) ramData[i++] = pat;
        }

        // unmapped area between ram and basic rom reads as 0xff
        for (int i = limit; i < 0xb000; i++) {
            // This goes into romData because reads between limit and 0xe800 are served from
            // romData.
            romData[i] = 0xff;
        }

        // i/o area: write side cleared, read side 0xff
        for (int i = 0xe800; i < 0xf000; i++) {
            // romData is the write side and ramData the read side of each I/O address, matching
            // how write and read use the two arrays.
            romData[i] = 0x00;
            ramData[i] = 0xff;
        }

        keyRow = 0;
        // 0x7f has bit 7 clear, the same value setBreakKey sets on release.
        ioState = 0x7f;
    }

    /**
     * Bit 7 of ioState follows the break key and is what a read of 0xef80–0xefbf returns; KeyState
     * is told of the same press or release.
     */
    public final void setBreakKey(boolean pressed) {
        if (pressed) {
            ioState = 0xff;
            keyState.pressKey();
        } else {
            ioState = 0x7f;
            keyState.releaseKey();
        }
    }

    /**
     * Same decoding and device side effects as read, except that addr is first recorded in
     * fetchAddress; a device read here can change device state, so it is not a passive peek.
     */
    protected final int readLatched(final int addr) {
        int value;
        this.fetchAddress = addr;

        // RAM is tested first, so with 16K the range 0x4000–0xafff falls to the romData branch and
        // reads 0xff after init.
        if (addr < limit) {

            return ramData[addr];

        } else if (addr < 0xe800) {
            return romData[addr];
        }

        if (addr < 0xee00) {

            switch(addr) {
            case 0xe800:
                // extension pio
                value = pio.readPortA();
                // Latching each PIO value into ramData keeps the read side of the I/O window
                // current for the read map and dumps.
                ramData[addr] = value;
                break;
            case 0xe801:
                // extension pio
                value = pio.readCtrlA();
                ramData[addr] = value;
                break;
            case 0xe802:
                // extension pio
                value = pio.readPortB();
                ramData[addr] = value;
                break;
            case 0xe803:
                // extension pio
                value = pio.readCtrlB();
                ramData[addr] = value;
                break;
            default:
                // Other extension addresses go to the extension device, which receives the value
                // last stored at that address.
                value = extension.read(addr, ramData[addr]);
                break;
            }

            return value;
        }

        if (addr < 0xf000) {

            // Masking with 0xffc0 groups the bank into 64-byte blocks, so 0xee80–0xeebf all decode
            // as the tape data register; 0xee40–0xee7f has no read case and falls to default.
            final int bank = (addr & 0xffc0);
            switch(bank) {
            // Address bit 5 picks the tape state: 0xee20 passes true and 0xee00 passes false,
            // along with the current wait states.
            case 0xee00:
                // cassette
                tape.setActive((addr & 0x20) == 0x20, getWaitStates());
                return ramData[addr];

            case 0xee80:
                // cassette
                ramData[addr] = value = tape.read();
                return value;

            case 0xeec0:
                // Returns the keyboard row last selected by a write to 0xeec0–0xeeff.
                ramData[addr] = value = keyboard.read(keyRow);
                return value;

            case 0xef00:
                return ramData[addr];

            case 0xef40:
                // Any read in 0xef40–0xef7f sets holdCount to 3 as a side effect and returns the
                // stored value.
                this.keyState.holdCount = 3;
                return ramData[addr];

            case 0xef80:
                // i/o state
                ramData[addr] = value = this.ioState;
                // break leads to the return of value below; the other cases return directly.
                break;

            default:
                return ramData[addr];
            }

            return value;
        }

        // 0xf000 and above is the monitor ROM.
        return romData[addr];
    }

    /**
     * CPU-side read with the same region order and side effects as readLatched, but fetchAddress
     * is left alone.
     */
    protected final int read(final int addr) {

        if(addr < limit) {

            return ramData[addr];

        } else if (addr < 0xe800) {

            return romData[addr];
        }

        if (addr < 0xee00) {

            final int value;
            switch(addr) {
            case 0xe800:
                // extension pio
                value = pio.readPortA();
                ramData[addr] = value;
                return value;

            case 0xe801:
                // extension pio
                value = pio.readCtrlA();
                ramData[addr] = value;
                return value;

            case 0xe802:
                // extension pio
                value = pio.readPortB();
                ramData[addr] = value;
                return value;

            case 0xe803:
                // extension pio
                value = pio.readCtrlB();
                ramData[addr] = value;
                return value;

            default:
                value = extension.read(addr, ramData[addr]);
                return value;
            }
        }

        if (addr < 0xf000) {

            final int bank = (addr & 0xffc0);

            switch(bank) {
            case 0xee00:
                tape.setActive((addr & 0x20) == 0x20, getWaitStates());
                return ramData[addr];

            case 0xee80:
                // The tape value is stored into the read side and returned in one expression.
                return ramData[addr] = tape.read();

            case 0xeec0:
                return ramData[addr] = keyboard.read(keyRow);

            case 0xef00:
                return ramData[addr];

            case 0xef40:
                this.keyState.holdCount = 3;
                return ramData[addr];

            case 0xef80:
                // i/o state
                return ramData[addr] = ioState;

            default:
                return ramData[addr];
            }
        }

        return romData[addr];
    }

    /**
     * Only RAM below limit and the I/O window 0xe800–0xefff accept writes; writes to the hole and
     * to ROM are dropped without effect.
     */
    protected final void write(final int addr, final int value) {

        if(addr < limit) {
            // work ram

            ramData[addr] = value;

        } else if (addr < 0xe800) {
            // rom read-only

        } else if (addr > 0xefff) {

            // rom read-only

        } else {

            // Each write into the I/O window is kept in romData before dispatch, and this is what
            // the I/O write view (code 10) and the current write map show.
            romData[addr] = value;

            if (addr < 0xee00) {

                switch(addr) {
                case 0xe800:
                    // extension pio
                    pio.writePortA(value);
                    return;
                case 0xe801:
                    // extension pio
                    pio.writeCtrlA(value);
                    return;
                case 0xe802:
                    // extension pio
                    pio.writePortB(value);
                    return;
                case 0xe803:
                    // extension pio
                    pio.writeCtrlB(value);
                    return;
                default:
                    extension.write(addr, value);
                    return;
                }

            } else {

                // Same 64-byte decoding as read; blocks without a case, 0xef00 upward, only keep
                // the stored value.
                final int addressSoftSwitch = (addr & 0xffc0);

                switch(addressSoftSwitch) {
                case 0xee00:
                    tape.setActive((addr & 0x20) == 0x20, getWaitStates());
                    break;

                // Only the exact value 0xff enables the CRT; any other value, such as 0xfe,
                // disables it.
                case 0xee40:
                    // strobe while value == 0xff
                    crt.setEnabled((value == 0xff));
                    break;

                case 0xee80:
                    tape.write(value);
                    break;

                case 0xeec0:
                    // Bit 7 clear means held, and the low nibble picks the row read back at
                    // 0xeec0: 0x85 releases and picks row 5, 0x03 holds and picks row 3.
                    this.keyState.setHeld((value & 0x80) == 0);

                    this.keyRow = value & 0x0f;
                    break;

                }
            }
        }
    }

    /*
     * Implementation of Debug System
     */
    public final int getStep(int address) {
        // Maps an address to the region code used by lookupArray and blockName; the bounds follow
        // limit, so 0x5000 gives 6 (blank) with 16K and 4 (work) with 32K.
        if (address < 0x100) return 2; // system work
        if (address < 0x400) return 3; // vram
        if (address < limit) return 4; // work
        if (address < 0xb000) return 6; // empty blank
        if (address < 0xe000) return 7; // r81 basic
        if (address < 0xe800) return 14; // r_ex printer / mt-2
        if (address < 0xee00) return 15; // ext i/o
        if (address < 0xf000) return 9; // i/o bank
        return 11; // r68 monitor
    }

    /**
     * RAM regions copy from ramData and ROM regions from romData; a null from
     * EmulatorCore.selectRange or an unknown step makes this return null.
     */
    public final int[] lookupArray(String name, int step, int address, int length) {
        int[] trunc = null;

        switch(step) {
        case 2: // bank ram, system work
            trunc = EmulatorCore.selectRange(0x000, 0x0ff, address, length);
            if (trunc == null) return null;
            // The copy starts at the absolute address and is as long as the array selectRange
            // returned.
            System.arraycopy(ramData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 3: // bank ram, vram
            trunc = EmulatorCore.selectRange(0x100, 0x3ff, address, length);
            if (trunc == null) return null;
            System.arraycopy(ramData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 4: // bank ram, 16/32k user ram
            trunc = EmulatorCore.selectRange(0x400, limit - 1, address, length);
            if (trunc == null) return null;
            System.arraycopy(ramData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 6: // rom, blank
            // The blank region starts at limit, so its size follows the RAM option.
            trunc = EmulatorCore.selectRange(limit, 0xafff, address, length);
            if (trunc == null) return null;
            System.arraycopy(romData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 7: // rom, basic
            trunc = EmulatorCore.selectRange(0xb000, 0xdfff, address, length);
            if (trunc == null) return null;
            System.arraycopy(romData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 9: // i/o bank ram dump
            trunc = EmulatorCore.selectRange(0xee00, 0xefff, address, length);
            if (trunc == null) return null;
            System.arraycopy(ramData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 11: // rom, monitor
            trunc = EmulatorCore.selectRange(0xf000, 0xffff, address, length);
            if (trunc == null) return null;
            System.arraycopy(romData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 14: // rom, printer / mt-2
            trunc = EmulatorCore.selectRange(0xe000, 0xe7ff, address, length);
            if (trunc == null) return null;
            System.arraycopy(romData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 15: // ext i/o
            trunc = EmulatorCore.selectRange(0xe800, 0xedff, address, length);
            if (trunc == null) return null;
            // The read side is dumped, since ramData holds the last value read from each extension
            // I/O address.
            System.arraycopy(ramData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        case 16: // whole bank ram dump
            // getStep never returns 16; a caller must ask for it to get the full 0x0000–0xffff
            // range of ramData.
            trunc = EmulatorCore.selectRange(0x0000, 0xffff, address, length);
            if (trunc == null) return null;
            System.arraycopy(ramData, address, trunc, 0, trunc.length);
            EmulatorCore.reportDump(name, blockName(step));
            break;

        }

        return trunc;
    }

    /**
     * Labels for dump reports; codes without a case, 16 among them, return null.
     */
    final String blockName(int step) {

        switch(step) {
        case 2: // bank ram, system work
            return "SYSTEM WORK";
        case 3: // bank ram, vram
            return "VRAM";
        case 4: // bank ram, 16/32k user ram
            return "WORK + USER";
        case 6: // rom, blank
            return "< blank >";
        case 7: // rom, basic
            return "R_81:L2 BASIC";
        case 9: // i/o bank ram dump
            return "I/O (Read)";
        case 11: // rom, monitor
            return "R_68:MONITOR";
        case 14: // rom, printer / mt-2
            return "R_EX:PRN/MT-2";
        case 15: // ext i/o
            return "Ext.I/O(Read)";
        }

        return null;
    }

    /**
     * Each row is a view code, its size in words and a constant 1; row i pairs with name i of
     * getNames, and the codes are those indexOfValue and matchValues switch on. User RAM is limit
     * - 0x400: 0x3c00 for 16K or 0x7c00 for 32K.
     */
    public final int[][] getTable() {
        return new int[][] {
            // ram
            { 0, 0x10000, 1 },
            { 1, 0x10000, 1 },
            { 2, 0x0100, 1 },
            { 3, 0x0300, 1 },
            { 4, limit - 0x100 * 4, 1 },
            // io
            { 9, 0x0800, 1 },
            { 10, 0x0800, 1 },
            // rom
            { 11, 0x1000, 1 },
            { 7, 0x3000, 1 }, // large
            { 14, 0x0800, 1 }
        };
    }

    /**
     * Ten names, in the same order as the rows of getTable.
     */
    public final String[] getNames() {
        return new String[] {
            "Current Map (Read)",
            "Current Map (Write)",
            "RAM : SYSTEM WORK",
            "RAM : VRAM",
            "RAM : BASIC WORK + USER",
            "I/O : Read",
            "I/O : Write",
            "ROM : [R_68] MONITOR",
            "ROM : [R_81] LEVEL-2 BASIC V1.1",
            "ROM : [R_EX] PRINTER / MT-2 OS"
        };
    }

    /*
     * Memory view access
     */
    public final int indexOfValue(int[] save, int datum) {

        // Fills save with the view for datum and returns the address its first element stands for;
        // codes 0 and 1 need save to hold 0x10000 words, and the others copy save.length words
        // from the region base.
        switch(datum) {
        case 0:
        case 1:
            final boolean write = (datum == 1);

            // ram
            System.arraycopy(this.ramData, 0, save, 0, this.limit);
            // rom
            System.arraycopy(this.romData, this.limit, save, this.limit, 0x10000 - this.limit);

            // Everything from limit upward was taken from romData, which gives the write side of
            // the I/O window; the read map then lays the 0x800 read-side words from ramData over
            // it.
            if (!write) {
                // read map shows the i/o read side
                System.arraycopy(this.ramData, 0xe800, save, 0xe800, 0x0800);
            }

            return 0x0000;
        case 2:
            System.arraycopy(ramData, 0x0000, save, 0, save.length);
            return 0x0000;
        case 3:
            System.arraycopy(ramData, 0x0100, save, 0, save.length);
            return 0x0100;
        case 4:
            System.arraycopy(ramData, 0x0400, save, 0, save.length);
            return 0x0400;
        case 11:
            System.arraycopy(romData, 0xf000, save, 0, save.length);
            return 0xf000;
        case 7:
            System.arraycopy(romData, 0xb000, save, 0, save.length);
            return 0xb000;
        case 14:
            System.arraycopy(romData, 0xe000, save, 0, save.length);
            return 0xe000;

        case 9:
            System.arraycopy(ramData, 0xe800, save, 0, save.length);
            return 0xe800;

        case 10:
            System.arraycopy(romData, 0xe800, save, 0, save.length);
            return 0xe800;
        }

        // Unknown codes fill save with 0xa5 and report base 0.
        Arrays.fill(save, 0xa5);
        return 0x0000;
    }

    /**
     * Writes edited words from save back into view datum and returns false on every path; for
     * codes 0 and 1 offset is an absolute address, and the copy is split at limit, 0xb000, 0xe000,
     * 0xe800 and 0xf000, each copyBlock result being taken off length and added to pos until
     * nothing remains.
     */
    public final boolean matchValues(int datum, int[] save, int offset, int length) {
        switch(datum) {
        case 0:
        case 1:
            // ram
            int pos = offset;

            if (pos < this.limit) {
                int copy = copyBlock(save, pos, this.limit, this.ramData, pos, length);

                length -= copy;
                if (length == 0) return false;
                pos += copy;
            }

            // rom, pass through hole
            if (pos < 0xb000) {

                // Null is passed for both save and the target array, so the hole, like the I/O
                // window below, gets no source or destination; only the returned count moves pos
                // past it.
                int copy = copyBlock(null, pos, 0xb000, null, pos, length);

                length -= copy;
                if (length == 0) return false;
                pos += copy;
            }

            if (pos < 0xe000) {

                // Unlike CPU writes, viewer edits here do change the BASIC and printer ROM images
                // in romData.
                int copy = copyBlock(save, pos, 0xe000, this.romData, pos, length);

                length -= copy;
                if (length == 0) return false;
                pos += copy;
            }

            // printer / mt-2 rom
            if (pos < 0xe800) {

                int copy = copyBlock(save, pos, 0xe800, this.romData, pos, length);

                length -= copy;
                if (length == 0) return false;
                pos += copy;
            }

            // i/o region, pass through
            if (pos < 0xf000) {

                int copy = copyBlock(null, pos, 0xf000, null, pos, length);

                length -= copy;
                if (length == 0) return false;
                pos += copy;
            }

            // What remains lies at 0xf000 or above and goes into the monitor ROM.
            System.arraycopy(save, pos, this.romData, pos, length);
            return false;

        case 2:
            System.arraycopy(save, offset, this.ramData, offset, length);
            return false;
        case 3:
            // Views other than 0 and 1 use relative offsets: offset 0 of the VRAM view lands at
            // 0x100.
            System.arraycopy(save, offset, this.ramData, offset + 0x100, length);
            return false;
        case 4:
            System.arraycopy(save, offset, this.ramData, offset + 0x400, length);
            return false;
        case 11:
            System.arraycopy(save, offset, this.romData, offset + 0xf000, length);
            return false;
        case 7:
            System.arraycopy(save, offset, this.romData, offset + 0xb000, length);
            return false;
        case 14:
            System.arraycopy(save, offset, this.romData, offset + 0xe000, length);
            return false;

        // Edits to the I/O views, codes 9 and 10, leave memory unchanged.
        case 9:
            // write to I/O disabled
            return false;

        case 10:
            // write to I/O disabled
            return false;
        }
        // Unknown codes also change nothing.
        return false;
    }
}
