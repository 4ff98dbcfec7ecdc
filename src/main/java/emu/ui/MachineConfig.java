/*
 * Collects user-interface settings from config lines passed to handleLine, from command options
 * and from a separate ini file. A "Swing", "Console" or "Display" line names a file that
 * loadSection reads, and each of its lines goes to the same parser used for inline "Swing.",
 * "Console." or "Display." keys, while "KEY:" lines fill the key tables. handleFileOption picks
 * the ini and command files, and handleCommand sets flags that resetState clears. close drops the
 * default bounds, so Display parsing must come before it, and loadMainLocation then reads the
 * saved window position.
 */
package emu.ui;

import hal8999.blocks.ConfigReader;
import hal8999.font.FontException;
import hal8999.font.Log;
import hal8999.font.OptionList;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public abstract class MachineConfig extends ConfigReader {
	final private long originalModified;

	private boolean protectedFlag;

	private final File iniFile, defaultCmdFile;
	public File currentFile, cmdFile;
	public Point mainLocation;

	public int windowBounds[] = { -100, 0, 0, 0, 0 };
	public int screenBounds[] = new int[5];

	public OptionList pivotControl;

	public boolean fullMode = false, redrawMode = false;

	public String lookAndFeel;
	public int mountFg = -1, mountBg = -1;
	public boolean cursorVisible = true, escapeMode = false;

	public String cpu1Commands[], cpu2Commands[];

	public String keyCommands[];
	public int keyBackgrounds[];

	public int vkey;

	public OptionList lockOptions;
	public int levels[];

	/**
	 * Field initializers run in order, so these copy windowBounds as already set ({-100, 0, 0, 0,
	 * 0}) and screenBounds (all zero); readIntArray falls back to them for missing values.
	 */
	private int defaultWindowBounds[] = { windowBounds[0], windowBounds[1],
			windowBounds[2], windowBounds[3], windowBounds[4] };

	private int defaultScreenBounds[] = { screenBounds[0], screenBounds[1],
			screenBounds[2], screenBounds[3], screenBounds[4] };

	public MachineConfig(File cfgFile, String tag, String cmdFileName) {
		super(cfgFile, tag);
		originalModified = cfgFile.lastModified();
		defaultCmdFile = new File(userDir, cmdFileName);

		cmdFile = defaultCmdFile;
		iniFile = new File(Log.replaceExtension(cfgFile.getAbsolutePath(),
				".ini"));

		setIniFile(iniFile);

		burstKnob = ScreenPanel.createOptions(0);
		mixerKnob = ScreenPanel.createOptions(1);
		pivotControl = ScreenPanel.createOptions(2);
	}

	private void setIniFile(File file) {
		currentFile = file;
		lastTime = currentFile.lastModified();
		// an ini file older than the program itself is treated as stale
		if (lastTime != 0L && originalModified > lastTime)
			lastTime = 0L;
	}

	public boolean handleLine(String option, StringTokenizer line)
			throws FontException, IOException {
		if (option.equals("Swing")) {
			loadSection(line, 0);
			return true;
		}
		if (option.startsWith("Swing.")) {
			parseSwingOption(option, line, "Swing.".length());
			return true;
		}
		if (option.equals("Console")) {
			loadSection(line, 1);
			return true;
		}
		if (option.startsWith("Console.")) {
			parseCpuOption(option, line, "Console.".length());
			return true;
		}
		if (option.equals("Display")) {
			loadSection(line, 2);
			return true;
		}
		if (option.startsWith("Display.")) {
			parseDisplayOption(option, line, "Display.".length());
			return true;
		}
		if (option.startsWith("KEY:")) {
			// A parsed index below 0 or at least keyCommands.length drops the line but still
			// reports it handled; keyCommands must be allocated before any KEY: line arrives.
			int key;
			if ((key = Log.parseIndex(option)) < 0
					|| key >= keyCommands.length)
				return true;

			keyCommands[key] = null;
			keyBackgrounds[key] = -1;

			// Reads tokens up to a // comment: each -bg= value replaces the background, and a
			// value outside -1..0xFFFFFF becomes -1; any other token becomes the command, so the
			// last such token wins.
			while (line.hasMoreTokens()) {
				if ((option = line.nextToken()).startsWith("//"))
					break;

				if (option.startsWith("-bg=")) {
					keyBackgrounds[key] = Log.getInt(option);
					if (keyBackgrounds[key] > 0xFFFFFF
							|| keyBackgrounds[key] < -1)
						keyBackgrounds[key] = -1;
				} else {
					keyCommands[key] = option;
				}
			}
			return true;
		}
		return false;
	}

	private void loadSection(StringTokenizer line, int section)
			throws FontException, IOException {
		String path = readPath(line), option = null;
		File subsection = new File(path);

		int count = 0;
		BufferedReader reader = null;

		try {
			reader = Log.openReader(subsection);
			while ((option = reader.readLine()) != null) {
				++count;
				String key;
				// Skips blank lines, lines with no tab-separated token and comment lines; count
				// still advances, so errors report the physical line number.
				if (option.length() == 0
						|| !(line = new StringTokenizer(option, "\t"))
								.hasMoreTokens()
						|| (key = line.nextToken()).startsWith("//"))
					continue;

				// Keys inside a section file may carry the section prefix or omit it, so the
				// offset is either the prefix length or 0.
				switch (section) {
				case 0:
					parseSwingOption(
							key,
							line,
							key.startsWith("Swing.") ? "Swing.".length() : 0);
					break;

				case 1:
					parseCpuOption(
							key,
							line,
							key.startsWith("Console.") ? "Console."
									.length() : 0);
					break;

				case 2:
					parseDisplayOption(
							key,
							line,
							key.startsWith("Display.") ? "Display."
									.length() : 0);
					break;
				}
			}
		} catch (NumberFormatException ex) {
			// A malformed number from Integer.decode or Integer.parseInt is rethrown as a
			// FontException carrying the line count, the trimmed line text and the section file.
			throw new FontException(ex, new StringBuffer("Line(").append(count)
					.append(") : ").append(option.trim()).toString(), subsection);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {
					Log.error(null, ignore);
				}
			}
		}
	}

	private void parseSwingOption(String option, StringTokenizer line,
			int offset) {
		int length = option.length(), index;
		// A key matches only when the name starts exactly at offset and nothing follows it: for
		// Swing.LookAndFeel the offset is 6, the index is 6 and 17 - 6 = 11, while
		// Swing.LookAndFeelX fails.
		if ((index = option.indexOf("LookAndFeel", offset)) == offset
				&& length - index == 11) {
			if (line.hasMoreTokens() && !(option = line.nextToken()).startsWith("//"))
				lookAndFeel = option;
			else
				lookAndFeel = "";
		} else if ((index = option.indexOf("MOUNT_FG", offset)) == offset
				&& length - index == 8) {
			// A missing value or a // comment resets the setting to its unset value;
			// Integer.decode also accepts hex such as 0xFF8000.
			if (line.hasMoreTokens() && !(option = line.nextToken()).startsWith("//"))
				mountFg = Integer.decode(option);
			else
				mountFg = -1;
		} else if ((index = option.indexOf("MOUNT_BG", offset)) == offset
				&& length - index == 8) {
			if (line.hasMoreTokens() && !(option = line.nextToken()).startsWith("//"))
				mountBg = Integer.decode(option);
			else
				mountBg = -1;
		}
	}

	private void parseCpuOption(String option, StringTokenizer line, int offset) {
		int length = option.length(), index;
		if ((index = option.indexOf("CPU#1", offset)) == offset
				&& length - index == 5) {
			// The arrays are created lazily with three slots; readStringArray clears them first,
			// so a shorter line leaves the trailing entries null and tokens past the third are
			// ignored.
			if (cpu1Commands == null)
				cpu1Commands = new String[3];
			readStringArray(line, cpu1Commands);
		} else if ((index = option.indexOf("CPU#2", offset)) == offset
				&& length - index == 5) {
			if (cpu2Commands == null)
				cpu2Commands = new String[3];
			readStringArray(line, cpu2Commands);
		}
	}

	private static void readStringArray(StringTokenizer line,
			String stringArray[]) {
		int i = 0;
		String option;
		Arrays.fill(stringArray, null);

		while (line.hasMoreTokens()) {
			if ((option = line.nextToken()).startsWith("//"))
				return;
			stringArray[i++] = Log.escape(option);
			if (i == stringArray.length)
				return;
		}
	}

	private void parseDisplayOption(String option, StringTokenizer line,
			int offset) {
		int length = option.length(), index;
		// Unlike the other parsers, indexOf here searches from the start of the key, so a match
		// needs the first occurrence of the name to sit at offset.
		if ((index = option.indexOf("WINDOW")) == offset
				&& length - index == 6) {
			readIntArray(line, windowBounds, defaultWindowBounds);
		} else if ((index = option.indexOf("SCREEN")) == offset
				&& length - index == 6) {
			readIntArray(line, screenBounds, defaultScreenBounds);
		} else if ((index = option.indexOf("PITCH")) == offset
				&& length - index == 5) {
			// PITCH falls back to 100 when the value is absent or outside 50..150, so PITCH 200
			// gives 100; a non-numeric value throws NumberFormatException.
			quality = 100;
			if (line.hasMoreTokens() && !(option = line.nextToken()).startsWith("//")) {
				int value;
				if ((value = Integer.parseInt(option)) >= 50
						&& value <= 150)
					quality = value;
			}
		}
	}

	private static void readIntArray(StringTokenizer line, int intArray[],
			int defaults[]) {
		String option;
		// Each slot takes the next token, or its default once the tokens or a // comment end;
		// WINDOW 10 20 makes windowBounds {10, 20, 0, 0, 0}.
		for (int i = 0; i < intArray.length; ++i) {
			if (!line.hasMoreTokens() || (option = line.nextToken()).startsWith("//")) {
				intArray[i] = defaults[i];
			} else {
				// "*" keeps the remaining values unchanged
				if (option.equals("*"))
					return;
				intArray[i] = Integer.parseInt(option);
			}
		}
	}

	final protected boolean handleFileOption(String option, String file,
			File fileRef) {
		if (option.equals("-INI")) {
			// Only the file text *protect marks the ini as protected, which later stops
			// loadMainLocation from reading it.
			protectedFlag = file != null && file.equals("*protect");
			if (fileRef == null) {
				setIniFile(iniFile);
			} else if (fileRef.isDirectory()) {
				fileRef = new File(fileRef, iniFile.getName());
				setIniFile(fileRef);
			} else if (fileRef.isFile()) {
				setIniFile(fileRef);
			} else {
				// A path that is neither a directory nor an existing file counts as a directory
				// unless it ends in .ini, and its parent folders are created.
				if (!fileRef.getName().toLowerCase().endsWith(".ini"))
					fileRef = new File(fileRef, iniFile.getName());
				fileRef.getParentFile().mkdirs();
				setIniFile(fileRef);
			}
			return true;
		}
		if (option.equals("-CMD")) {
			// Without a file reference, the command file reverts to the default one in the user
			// directory.
			cmdFile = fileRef == null ? defaultCmdFile : fileRef;
			return true;
		}
		return false;
	}

	/**
	 * Clears the flags set by handleCommand; the burst, mixer and pivot selections are left
	 * unchanged.
	 */
	public void resetState() {
		vkey = 0;
		fullMode = redrawMode = false;
		cursorVisible = true;
		escapeMode = false;
	}

	public void handleCommand(String option) {
		// Options that carry a value match by prefix and take their number from Log.getInt; flags
		// must match exactly; unknown options are ignored.
		if (option.startsWith("-vkey")) {
			vkey = Log.getInt(option);
		} else if (option.equals("-full")) {
			fullMode = true;
		} else if (option.startsWith("-burst")) {
			burstKnob.select(Log.getInt(option));
		} else if (option.startsWith("-mixer")) {
			mixerKnob.select(Log.getInt(option));
		} else if (option.startsWith("-pivot")) {
			pivotControl.select(Log.getInt(option));
		} else if (option.equals("-redraw")) {
			redrawMode = true;
		} else if (option.equals("-cursor")) {
			cursorVisible = false;
		} else if (option.equals("-escape")) {
			escapeMode = true;
		}
	}

	final protected void close() {
		if (mountFg > 0xFFFFFF)
			mountFg = -1;
		if (mountBg > 0xFFFFFF)
			mountBg = -1;

		defaultWindowBounds = defaultScreenBounds = null;

		if (currentFile != null)
			Log.info(appTag, new StringBuffer(currentFile.getPath()).append(
					protectedFlag ? " <protected>" : "").toString());
	}

	final protected void loadMainLocation() {
		// A protected ini is never read, so mainLocation keeps its previous value.
		if (protectedFlag)
			currentFile = null;

		if (currentFile != null && currentFile.isFile()) {

			BufferedReader reader = null;
			try {
				reader = Log.openReader(currentFile);
				String option;

				// Every MAIN= line is scanned and the last one wins: MAIN=120,45 gives Point(120,
				// 45), while a MAIN= line without a comma clears the location.
				while ((option = reader.readLine()) != null) {
					if (option.length() == 0 || !option.startsWith("MAIN="))
						continue;

					int index;
					if ((index = option.indexOf(',', 5)) == -1) {
						mainLocation = null;
						continue;
					}

					mainLocation = new Point(Integer.parseInt(option.substring(
							5, index)), Integer.parseInt(option
							.substring(index + 1)));
				}
			} catch (IOException ex) {
				Log.error(null, ex);
			} catch (NumberFormatException ex) {
				Log.error(null, ex);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignore) {
						Log.error(null, ignore);
					}
				}
			}

			return;
		}
	}
}
