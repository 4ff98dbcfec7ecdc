package hal8999.j68;

import hal8999.font.Log;
import hal8999.font.OptionList;
import hal8999.j68.machine.Machine;

import java.io.File;
import java.io.InputStream;

/**
 * j68.cfg の設定
 * SYSTEM	model,ram	(model 0..3, ram 0: 8K/16K 1: 32K/64K)
 * ROM 行: 名前 TAB パス [TAB オフセット]
 */
public final class MachineConfig extends emu.ui.MachineConfig {
    // ROM 行の名前 (添え字 = patchNames の添え字)
    private static final String[] romNames = {"R_68", "R_80", "FONT", "R_EX", "R_L2", "R_81", "R_85"};

    public int ramOption;
    public InputStream romStream;
    public int romBank;

    public MachineConfig(File cfg, String relay) {
        super(cfg, "j68", "./keyboard/default.cmd");

        romStream = MachineConfig.class.getResourceAsStream(relay);
        // patchNames follows the order of romNames, and index 2 is FONT, which MainWindow reads.
        patchNames = new String[romNames.length];
        for (int i = 0; i < romNames.length; i++) {
            patchNames[i] = Log.resolvePath(userDir, "./rom/" + romNames[i] + ".ROM");
        }
        displayFiles[1] = new File(userDir, "./display/color.rgb");
        // The default is model 0 with RAM option 0, and init may replace it from the cfg.
        systemName = "0,0";
        cpuClock = 754560;
        slotParams = new int[][][] {new int[1][3], new int[7][1], new int[2][1], new int[1][1]};
        doublerKnob = Machine.createOptionList(8);
        debugKnob = Machine.createOptionList(9);
        traceKnob = Machine.createOptionList(10);
        typerKnob = Machine.createOptionList(11);
        cSlotKnob = Machine.createMapOptions(1, 0);
        dSlotKnob = Machine.createMapOptions(2, 0);
        eSlotKnob = Machine.createMapOptions(3, 0);
        keyCommands = new String[typerKnob.length];
        keyBackgrounds = new int[] {-1, -1, -1, -1};
        // LOCK:0 = SHIFT ロック; 連射は毎秒の回数 (負なら切った状態で始まる)
        lockOptions = new OptionList(new String[] {"SHIFT Lock"}, null, 0);
        // -10 starts at 10 per second with the blaster off.
        blasterRate = new OptionList(new int[] {2, 5, 10, 15, 30}, "", " /sec", -10);

        init(cfg, "BUS", "PIA", "PRN");

        // This is parsed after init, so a SYSTEM line in the cfg takes effect.
        int[] system = new int[2];
        Log.parseInts(systemName, system);
        level = system[0];
        ramOption = system[1];
        loadMainLocation();
    }

    public int indexOfName(String name) {
        for (int i = 0; i < romNames.length; i++) {
            if (romNames[i].equals(name)) return i;
        }
        // An unknown name gives -1.
        return -1;
    }
}
