/*
 * Starts the emulator. It reads the arguments, prints a banner, chooses a config file and checks
 * the version, then builds the main window, shows it and starts emulation. An argument starting
 * with "-" is an option: -version and -help are recognised and anything else is only logged. Any
 * other argument is a config path, and the last one given wins. With no path, _j68.cfg is tried
 * first and j68.cfg is used when that cannot be read.
 */
package hal8999.j68;

import hal8999.font.Log;

import java.io.File;
import java.io.IOException;

/**
 * エントリーポイント
 */
public final class j68 {
    public static final String VERSION = Log.formatVersion("1.6:20251231") + " (Ver. 1.0.71)";

    private j68() {

    }


    public static void main(String[] args) {
        // Sends standard error to standard output so that all messages share one stream.
        System.setErr(System.out);
        File cfgFile = null;
        boolean showHelp = false;
        boolean showVersion = false;


        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("-")) {
                    if (args[i].equals("-version")) showVersion = true;
                    else if (args[i].equals("-help")) showHelp = true;
                    else
                        Log.info(args[i], "Unknown Option");
                } else {
                    try {
                        // Relative paths are resolved against the working directory. On an
                        // IOException the error is logged and cfgFile keeps its previous value.
                        cfgFile = new File(args[i]).getCanonicalFile();
                    } catch (IOException e) {
                        Log.error(null, e);
                    }
                }
            }
        }

        Log.init();
        Log.println("+----------------------------------------------+");
        Log.println(Log.boxed("j68 - MB-6880 Series Emulator", "|                                              |"));
        Log.println(Log.boxed(VERSION, "|                                              |"));
        Log.println(Log.boxed("Copyright (c)2016-2025 Taro YAMADA", "|                                              |"));
        Log.println("+----------------------------------------------+");

        if (showHelp) {
            Log.println("");
            Log.println("usage : java -jar [-java options] j68.jar [cfg] [-options]");
            Log.println("");
            Log.println("\tcfg\t\tcfg FileName (default : j68.cfg)");
            Log.println("\t-version\tShow Version");
            Log.println("\t-help\t\tShow This Document");
        }

        // Help and version requests end the process after the banner, with exit status 1.
        if ((showVersion) || (showHelp)) System.exit(1);


        try {
            if (cfgFile == null) {

                cfgFile = new File("_j68.cfg").getCanonicalFile();
                if (!cfgFile.canRead()) {
                    // The fallback is not checked for readability; MachineConfig receives it
                    // either way.
                    cfgFile = new File("j68.cfg").getCanonicalFile();
                }
            }
        } catch (IOException e) {
            Log.error(null, e);
        }

        int versionState;
        // A checkVersion result of 1 aborts start-up. A result of 0 marks the version as OK, and
        // any other value continues with versionOk false.
        if ((versionState = Log.checkVersion("1.6:20251231")) == 1) System.exit(1);
        boolean versionOk = versionState == 0;


        MachineConfig config = new MachineConfig(cfgFile, "/res/relay");


        MainWindow mainWindow = new MainWindow(config, versionOk);
        mainWindow.setVisible(true);
        mainWindow.startEmulation();
    }

}
