/*
 * Builds and runs the emulated machine on top of EmulatorThread. The constructor wires the key
 * state, a Tape used as the keyboard, a renderer, a memory map chosen by config level, the I/O
 * port, one PCM deck, the CPU and the core. It then hands the keyboard, renderer, decks and
 * printer to the base class. runFrame drives time: each cycle count, scaled by speed, passes
 * through the renderer clock and the sound driver and adds to cycleCounter. Each 80486 units, the
 * sound driver is serviced and the keyboard clocked. The remaining methods handle break keys, flag
 * bits, file imports and option lists.
 */
package hal8999.j68.machine;

import hal8999.blocks.AbstractTapeDeck;
import hal8999.blocks.ConfigReader;
import hal8999.blocks.EmulatorThread;
import hal8999.blocks.RelayDriver;
import hal8999.blocks.SoundDriver;
import hal8999.core.state.EmulatorCore;
import hal8999.core.state.Mc6800Cpu;
import hal8999.font.Log;
import hal8999.font.OptionList;
import hal8999.j68.MachineConfig;
import hal8999.j68.memory.BankedMemory;
import hal8999.j68.memory.MemoryBase;
import hal8999.j68.memory.MemoryMap;
import hal8999.j68.memory.MemoryMap2;
import hal8999.j68.memory.SystemMemory;
import hal8999.j68.tile.CrtRenderer;
import hal8999.j68.tile.TileRenderer;

import java.io.File;

/**
 * MB-6880シリーズのマシン再現
 */
public final class Machine extends EmulatorThread {
    private KeyState keyState;
    private Tape keyboard;
    private CrtRenderer crt;
    private Mc6800Cpu cpu;
    private MemoryBase memory;
    private IoPort ioPort;

    private boolean soundRunning;
    private int cycleCounter;

    private int flags;
    private boolean powerOnFail;
    private boolean pendingStop;

    public Machine(MachineConfig parent) {
        super(parent);


        // flags starts from the config mask, and toggleFlag flips its bits afterwards.
        flags = parent.mask;


        PcmCassette deck1 = new PcmCassette(parent);


        keyState = new KeyState();
        // One 64K-entry video buffer is shared by the renderer and the memory map.
        int[] video = new int[0x10000];

        ioPort = new IoPort();
        AbstractTapeDeck[] decks = {deck1};
        // Level 1 selects MemoryMap2 and level 2 BankedMemory. Level 3 selects MemoryMap with a
        // TileRenderer, and any other level uses SystemMemory with the plain CrtRenderer.
        switch (parent.level) {
            default:

                keyboard = new Tape(parent, this);
                crt = new CrtRenderer(parent, keyState, video);
                memory = new SystemMemory(parent, keyState, video, crt, keyboard, ioPort, deck1);

                break;


            case 1:

                keyboard = new Tape(parent, this);
                crt = new CrtRenderer(parent, keyState, video);
                memory = new MemoryMap2(parent, keyState, video, crt, keyboard, ioPort, deck1);
                break;

            case 2:
                keyboard = new Tape(parent, this);
                crt = new CrtRenderer(parent, keyState, video);
                memory = new BankedMemory(parent, keyState, video, crt, keyboard, ioPort, deck1);
                break;
            case 3:

                keyboard = new Tape(parent, this);
                crt = new TileRenderer(parent, keyState, video);
                // The cast holds because crt was created as a TileRenderer on the line above.
                memory = new MemoryMap(parent, keyState, video, (TileRenderer) crt, keyboard, ioPort, deck1);
                break;

        }


        // Read once here. When it is true, a resetting runFrame logs a failure instead of
        // resetting the CPU.
        powerOnFail = parent.isReady();


        cpu = new Mc6800Cpu(keyState, memory);


        core = new EmulatorCore(cpu, memory, "j68", "HD46800 ");

        // 有効なデッキを2スロットずつ割り当て、残りのスロットは空にする
        int count = decks.length;
        // count ends as the number of non-null decks; with none, the config's cassette file list
        // is dropped.
        for (int i = 0; i < decks.length; i++) {
            if (decks[i] == null) count--;
        }
        if (count == 0) {
            parent.cmtFiles = null;
        } else {
            int index = 0;
            // Each deck owns two consecutive cmtFiles entries: entries 0 and 1 go to deck 0,
            // entries 2 and 3 to deck 1, and so on. Pairs with no deck are nulled, so one deck and
            // six entries leaves entries 2 to 5 null. Because slot + 1 is written, an even length
            // is required.
            for (int slot = 0; slot < parent.cmtFiles.length; slot += 2) {
                if (index < decks.length && decks[index] != null) {
                    decks[index].bind(parent, index);
                } else {
                    parent.cmtFiles[slot] = null;
                    parent.cmtFiles[slot + 1] = null;
                }
                index++;
            }
        }
        // super is needed because this class declares its own keyboard field, which hides the
        // inherited one.
        super.keyboard = keyboard;
        renderer = crt;
        this.decks = decks;
        printer = ioPort;
    }

    public final RelayDriver getHost() {
        return memory.getTape();
    }

    public final void configure(ConfigReader dataSource, SoundDriver soundDriver) {
        // Records whether sound is enabled before the base class configures; runFrame later
        // overwrites it from isRunning on each frame.
        soundRunning = soundDriver.isEnabled();

        super.configure(dataSource, soundDriver);
    }

    /**
     * Cancels any pending stop and disables keyboard input. It then resets the decks, video, CPU,
     * I/O port, sound and memory in that order, passing resetData to those that distinguish a
     * clearing reset.
     */
    protected final void applyReset(boolean resetData) {
        Log.println(resetData ? "RESET.clear" : "RESET");
        pendingStop = false;
        keyboard.setEnabled(false);

        if (decks != null) {
            for (int i = 0; i < decks.length; ++i) {
                if (decks[i] != null) decks[i].reset();
            }
        }

        crt.resetVideo(resetData);
        cpu.reset();

        ioPort.close();

        soundDriver.resetAll(resetData);
        memory.setEnabled(resetData);
    }

    protected final void onStop() {
        crt.exit();
        keyboard.exit();
    }

    protected final void onStart() {
        keyboard.powerOn();
    }

    /**
     * 1フレーム分の動作を行う。
     */
    protected final void runFrame(boolean resetData) throws InterruptedException {
        // Copies these into locals so that one frame uses the same values throughout.
        boolean fastForward = this.fastForward;
        int speed = this.speed;

        boolean cycleExact = core.isCycleExact();


        if (resetData) {
            if (powerOnFail) Log.info("PowerON-RESET", "Failed");
            else cpu.reset();
        }

        crt.attach(outputA);
        soundRunning = soundDriver.isRunning();


        // Cycle-exact mode takes cycles from the core and stops when the core reports the frame
        // done or runAllowed drops. The other mode steps the CPU directly until runAllowed is
        // false.
        if (cycleExact) {
            // When sound is not running or fast-forward is on, the driver is started and the
            // advance/throttle pair is used. Otherwise the getPosition/execute pair is used.
            if (!soundRunning || fastForward) {
                soundDriver.start(fastForward);

                for (; ; ) {
                    // Subtracting instead of zeroing carries the excess into the next period, so
                    // 80500 leaves 14.
                    if (cycleCounter >= 80486) {

                        cycleCounter -= 80486;
                        soundDriver.throttle(fastForward);
                        keyboard.clockPulse();
                    }

                    // A speed of 0 keeps cycles unchanged. A positive speed shifts right, so 2
                    // gives a quarter; a negative speed shifts left, so -1 doubles.
                    // MemoryBase.getFlags() is added before the renderer clock.
                    if (speed == 0) {
                        cycleCounter += soundDriver.advance(crt.clock(core.nextCycles() + MemoryBase.getFlags()));
                        if (core.isFrameDone() || !runAllowed) break;
                    } else if (speed > 0) {
                        cycleCounter += soundDriver.advance(crt.clock((core.nextCycles() >>> speed) + MemoryBase.getFlags()));
                        if (core.isFrameDone() || !runAllowed) break;
                    } else {
                        cycleCounter += soundDriver.advance(crt.clock((core.nextCycles() << -speed) + MemoryBase.getFlags()));
                        if (core.isFrameDone() || !runAllowed) break;
                    }
                }
            } else {
                for (; ; ) {
                    if (cycleCounter >= 80486) {

                        cycleCounter -= 80486;
                        soundDriver.execute();
                        keyboard.clockPulse();
                    }

                    if (speed == 0) {
                        cycleCounter += soundDriver.getPosition(crt.clock(core.nextCycles() + MemoryBase.getFlags()));
                        if (core.isFrameDone() || !runAllowed) break;
                    } else if (speed > 0) {
                        cycleCounter += soundDriver.getPosition(crt.clock((core.nextCycles() >>> speed) + MemoryBase.getFlags()));
                        if (core.isFrameDone() || !runAllowed) break;
                    } else {
                        cycleCounter += soundDriver.getPosition(crt.clock((core.nextCycles() << -speed) + MemoryBase.getFlags()));
                        if (core.isFrameDone() || !runAllowed) break;
                    }
                }
            }
            // Only this mode clears runAllowed here; the stepping loops below exit only once it is
            // already false.
            this.runAllowed = false;
        } else {
            if (!soundRunning || fastForward) {
                soundDriver.start(fastForward);

                // A full period left over from the last frame is paid off once before stepping.
                if (cycleCounter >= 80486) {

                    cycleCounter -= 80486;
                    soundDriver.throttle(fastForward);
                    keyboard.clockPulse();
                }

                while (runAllowed) {
                    // Steps until a whole period has built up, then pays it off. runAllowed is
                    // tested only between periods, so a stop takes effect at a period boundary.
                    do {
                        if (speed == 0) {
                            cycleCounter += soundDriver.advance(crt.clock(cpu.step() + MemoryBase.getFlags()));
                        } else if (speed > 0) {
                            cycleCounter += soundDriver.advance(crt.clock((cpu.step() >>> speed) + MemoryBase.getFlags()));
                        } else {
                            cycleCounter += soundDriver.advance(crt.clock((cpu.step() << -speed) + MemoryBase.getFlags()));
                        }
                    } while (cycleCounter < 80486);
                    cycleCounter -= 80486;
                    soundDriver.throttle(fastForward);
                    keyboard.clockPulse();
                }

            } else {
                if (cycleCounter >= 80486) {

                    cycleCounter -= 80486;
                    soundDriver.execute();
                    keyboard.clockPulse();
                }

                while (runAllowed) {
                    do {
                        if (speed == 0) {
                            cycleCounter += soundDriver.getPosition(crt.clock(cpu.step() + MemoryBase.getFlags()));
                        } else if (speed > 0) {
                            cycleCounter += soundDriver.getPosition(crt.clock((cpu.step() >>> speed) + MemoryBase.getFlags()));
                        } else {
                            cycleCounter += soundDriver.getPosition(crt.clock((cpu.step() << -speed) + MemoryBase.getFlags()));
                        }
                    } while (cycleCounter < 80486);
                    cycleCounter -= 80486;
                    soundDriver.execute();
                    keyboard.clockPulse();
                }
            }
        }
    }

    public final boolean isSoundRunning() {
        return soundRunning;
    }

    /**
     * Ignored unless running. A push and release together arm pendingStop and wait for idle. The
     * next trigger then releases the key if it is a release, or otherwise sets the break key, and
     * resumes. Without a pending stop, a release alone is ignored and other events pass isPushed
     * to setBreakKey.
     */
    public final void handleTrigger(boolean isPushed, boolean isRelease) {
        if (!running) return;
        if (pendingStop) {
            if (isRelease) keyState.releaseKey();
            else memory.setBreakKey(true);
            pendingStop = false;
            resume();
        } else {
            if ((isPushed) && (isRelease)) {
                pendingStop = true;
                waitIdle();
            } else {
                if (isRelease) return;
                memory.setBreakKey(isPushed);
            }
        }
    }

    /**
     * 指定ビットの ON/OFF を反転する。
     *
     * @return ビットが0になったら true
     */
    public final boolean toggleFlag(int index) {

        int bit;
        // For example, index 3 gives bit 8, so flags 0x0C becomes 0x04 and the method returns
        // true.
        flags ^= (bit = (1 << index)); //XOR
        return ((flags & bit) == 0);

    }

    public final boolean hasInput() {

        return crt.hasStatus();
    }

    public final File resolveDirectory(File file) {

        // Waits for the emulator to go idle, then imports by upper-cased extension: .ASM, .HEX,
        // .MOT or .S. Any other name returns its parent directory. The core is refreshed only when
        // the result is a file.
        waitIdle();
        Log.info("FullChar Patch", file.getName());
        String name = file.getName().toUpperCase();
        File ret;
        if (name.endsWith(".ASM")) {
            ret = memory.importAsm(file);
        } else if (name.endsWith(".HEX")) {
            ret = memory.importHex(file);
        } else if (name.endsWith(".MOT") || (name.endsWith(".S"))) {
            ret = memory.importMot(file);
        } else {
            Log.info(null, file.getPath());
            ret = file.getParentFile();
        }
        if (ret.isFile()) core.refresh();
        return ret;
    }

    public final boolean supportsSave() {
        return true;
    }

    public final void onFrame() {
        waitIdle();
        Log.info("Util:1", "デバッガ(メモリエディタ)をご利用ください");
    }

    public final void onBoot() {
        waitIdle();
        memory.printMemoryMap();
    }

    public final File getSaveFile(File file) {
        waitIdle();
        File ret;

        // Imports as HEX; unlike resolveDirectory, the core is refreshed whatever is returned.
        ret = memory.importHex(file);

        core.refresh();
        return ret;
    }

    public final File getStateFile(File file) {
        waitIdle();

        File ret;

        // Imports as Motorola-format data and refreshes the core unconditionally.
        ret = memory.importMot(file);

        core.refresh();
        return ret;
    }

    public static final OptionList createOptionList(int optCode) {
        OptionList list = null;

        // Codes 8 to 11 build lists: code 8 gives multiplier labels, codes 9 and 10 give debug and
        // trace entries, and code 11 gives an empty list. Any other code returns null.
        switch (optCode) {
            case 8:
                list = new OptionList(
                        new String[]{"x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16", "x32", "x64"}, (byte) 0);
                break;

            case 9:

                list = new OptionList(new String[]{"Debug : Main CPU [#1]", null}, null, 0xff);
                break;

            case 10:
                list = new OptionList(new String[]{"Trace : GUI Thread - Keycode", "Trace : DEBUGGER - Register", null, null, null, null}, null,
                        0xff);
                break;

            case 11:

                list = new OptionList();
                break;
        }

        return list;
    }

    // スロットに挿すボード (添え字 = SoundDriver.createSound の kind)
    private static final String[][] mapLabels = {
            {null, null, null, null, null, null, null},
            {"== NC ==", "Synthesizer Unit [BMUG] - AY38910", "Synthesizer Unit [BMUG] - AY38910 ($E8C0-$E8C3)",
                    null, null, "Synthesizer Unit [I/O] - AY38910", "Synthesizer Unit [I/O] - AY38910 ($E880-$E883)"},
            {"== NC ==", "MUSIC Adapter [BMUG] - SN76489"},
            {"== PRINTER =="}};

    public static final OptionList createMapOptions(int optCode, int optVal) {
        OptionList ret = null;
        switch (optCode) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Picks the mapLabels row matching the code and selects the low 16 bits of optVal,
                // so code 2 with 0x10001 selects entry 1.
                ret = new OptionList(mapLabels[optCode], 0);
                ret.select(0xffff & optVal);
                return ret;
        }

        return null;
    }
}
