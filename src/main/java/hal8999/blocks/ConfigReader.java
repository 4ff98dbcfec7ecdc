/*
 * Loads a tab-separated settings file into public fields that the rest of the program reads,
 * leaving machine-specific parts to subclass hooks. The constructor lays down default paths under
 * the working directory; before init is called, patchNames, slotParams (at least four rows) and
 * volumeKnob must already be set, because init sizes and fills from them. init resets the level
 * cells, snapshots the current values and then sends each line, by its first token, to a file-slot
 * option, a fixed keyword, a nested section file read by loadSection, or the hooks
 * handleFileOption, handleLine, resetState and handleCommand. Caught number, I/O and FontException
 * errors stop the reading and are logged, and close is still called afterwards; isReady then uses
 * the boot values from the last OPTION line.
 */
package hal8999.blocks;

import hal8999.font.FontException;
import hal8999.font.Log;
import hal8999.font.OptionList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public abstract class ConfigReader {

  /**
   * Replaced by a CONFIG line; when that line has no value, init restores the value this field
   * held when init began.
   */
  public String configName = null;

  /**
   * Built by init as the first section name plus a colon; lines starting with it fill rows of
   * slotParams[1], and the second and third prefixes do the same for slotParams[2] and
   * slotParams[3].
   */
  private String firstPrefix;

  private String secondPrefix;

  private String thirdPrefix;

  protected final String appTag;

  protected final String userDir;

  private File userDirFile;

  /**
   * Must be set before init, since its length sizes patchFlags and patchOptions; a patch line
   * replaces one entry with a path resolved against userDir.
   */
  public String[] patchNames;

  /**
   * One number per patch, parsed with Long.decode so 16 and 0x10 both give 16; reset to 0 whenever
   * that patch's line is read.
   */
  public long[] patchFlags;

  /**
   * Holds the last token starting with - on a patch line, or null when there is none.
   */
  private String[] patchOptions;

  public int cpuClock;

  public int level;

  public String systemName;

  public OptionList gainKnob;

  public boolean powerOn = false;

  public boolean clearFlag = false;

  public OptionList debugKnob;

  public OptionList traceKnob;

  public OptionList doublerKnob;

  /**
   * Low 20 bits set: (1 << 20) - 1 = 0xFFFFF.
   */
  public int mask = (1 << 20) - 1;

  public int offset = 0;

  protected long lastTime;

  /**
   * Filled by -boot on an OPTION line and zeroed at the start of each OPTION line; isReady reads
   * [0] as a percentage chance and [1] as a delay in seconds.
   */
  private int[] bootWords = new int[2];

  public OptionList volumeKnob = SoundDriver.createLabels(0);

  public OptionList smoothKnob = SoundDriver.createLabels(1);

  /**
   * A SOUND line overwrites these three values in order; a value that is missing or a comment
   * falls back to what the array held when init began.
   */
  public int[] soundLevels = { 100, 48000, 1 };

  /**
   * Patch.SMOOTH の値です。既定値は 2 です。
   */
  public int smoothCount = 2;

  /**
   * Patch.SILENT の値です。既定値は 1 です。
   */
  public int silentCount = 1;

  public String sectionOne;

  public String sectionTwo;

  public String sectionThree;

  public OptionList cSlotKnob;

  public OptionList dSlotKnob;

  public OptionList eSlotKnob;

  /**
   * Needs at least four rows before init: [0][0] is filled by SYS, and rows 1 to 3 by the three
   * sections, with the inner index taken from the line name. init first sets every cell to
   * volumeKnob.selected.
   */
  public int slotParams[][][];

  public int cycles;

  public int stepCount;

  public int quality = 100;

  /**
   * [0] is set by -CRT:1 and [1] by -CRT:2; init makes whichever entries are present on entry
   * canonical before reading the file.
   */
  public File displayFiles[];

  /**
   * A path that names an existing file is replaced by its parent directory, both here and for
   * -PNG; dumpDir and -DMP follow the same rule.
   */
  public File pngDir;

  public OptionList burstKnob;

  public OptionList mixerKnob;

  /**
   * -noise オプションで true になります。
   */
  public boolean noise = false;

  /**
   * Six slots: [0] from -KEY, [1] from -PNL, [2] from -INP and [5] from -MOD; init never assigns
   * [3] or [4].
   */
  public File inputFiles[];

  public OptionList brightKnob;

  public OptionList typerKnob;

  public OptionList blasterRate;

  public OptionList contrastKnob;

  /**
   * [0] to [3] are set by -CMT:1 to -CMT:4; only -CMT:1 and -CMT:3 also take a repeat count and a
   * pause flag, stored at [0] and [1] of the two arrays below.
   */
  public File cmtFiles[];

  /**
   * Repeat counts; a count of zero or less read by init is stored as 1.
   */
  public int cmtIndices[] = { 1, 1 };

  /**
   * Set true when the * token of -CMT:1 or -CMT:3 contains pause; init only ever sets these to
   * true, never back to false.
   */
  public boolean cmtPause[] = { false, false };

  public File printFile;

  public File dumpDir;

  /**
   * -test オプションの値です。
   */
  public int testValues[] = { -1, -1 };

  public File debugFile;

  /**
   * Lays down the default paths that init snapshots and restores when an option line gives no
   * path.
   */
  public ConfigReader(File propertiesFile, String tag) {
    appTag = tag;
    userDir = System.getProperty("user.dir");
    // Used as the default for several file slots, so a slot no line sets points at the working
    // directory.
    userDirFile = new File(userDir);
    Log.info(tag, new StringBuffer("appPath = ").append(
        userDir).toString());
    Log.info(tag, propertiesFile.getPath());
    pngDir = new File(userDir, "./_png");
    if (pngDir.isFile()) {
      pngDir = pngDir.getParentFile();
    }
    // The second display slot starts null, so init skips canonicalizing it unless it has been set.
    displayFiles = new File[] {
        new File(userDir, "./display/default.rgb"), null };
    inputFiles = new File[] {
        new File(userDir, "./keyboard/default.key"),
        userDirFile, userDirFile, null, null, userDirFile };
    cmtFiles = new File[] {
        userDirFile, userDirFile, userDirFile, userDirFile };
    printFile = userDirFile;
    dumpDir = new File(userDir, "./_dmp");
    if (dumpDir.isFile()) {
      dumpDir = dumpDir.getParentFile();
    }
    debugFile = userDirFile;
  }

  /**
   * The three names are section keywords: the bare name loads a nested file, and the name plus a
   * colon sets a single row directly.
   */
  protected final void init(File propertiesFile, String one, String two,
      String three) {
    sectionOne = one;
    sectionTwo = two;
    sectionThree = three;
    firstPrefix = new StringBuffer().append(one).append(":")
        .toString();
    secondPrefix = new StringBuffer().append(two).append(":")
        .toString();
    thirdPrefix = new StringBuffer().append(three).append(":")
        .toString();
    // Sized from patchNames, so a null patchNames throws NullPointerException here, which none of
    // the catch blocks below handle.
    patchFlags = new long[patchNames.length];
    patchOptions = new String[patchNames.length];
    String line = "";
    int count = 0;
    BufferedReader reader = null;
    try {
      // An IOException here is reported before any line has been read, so the message shows count
      // 0.
      displayFiles[0] = displayFiles[0].getCanonicalFile();
      if (displayFiles[1] != null) {
        displayFiles[1] = displayFiles[1].getCanonicalFile();
      }
      // Every level cell starts at the volume knob's current selection, so cells that no line
      // mentions keep that value.
      int selected = volumeKnob.selected;
      for (int index1 = 0; index1 < slotParams.length; index1++) {
        for (int index2 = 0; index2 < slotParams[index1].length; index2++) {
          for (int patch = 0; patch < slotParams[index1][index2].length;
              patch++) {
            slotParams[index1][index2][patch] = selected;
          }
        }
      }
      // These copies, taken before reading, let a keyword with no value restore the value held on
      // entry rather than one set by an earlier line.
      String oldNames[] = new String[patchNames.length];
      for (int index = 0; index < patchNames.length; index++) {
        oldNames[index] = patchNames[index];
      }
      // Index map: 0 to 2 are input slots, 3 to 6 cmt slots, 7 and 8 display slots, 9 print, 10
      // png, 11 dump, 12 debug and 13 inputFiles[5].
      File defaults[] = new File[] { inputFiles[0],
          inputFiles[1], inputFiles[2],
          cmtFiles[0], cmtFiles[1],
          cmtFiles[2], cmtFiles[3],
          displayFiles[0], displayFiles[1], printFile,
          pngDir, dumpDir, debugFile, inputFiles[5] };
      String names[] = { configName, systemName };
      int oldSounds[] = { soundLevels[0], soundLevels[1],
          soundLevels[2] };
      String name = null;
      reader = Log.openReader(propertiesFile);
      // Each line is split on tabs; blank lines and lines whose first token starts with // are
      // skipped, and in later tokens // ends the line.
      while ((line = reader.readLine()) != null) {
        count++;
        if (line.length() == 0) {
          continue;
        }
        StringTokenizer token = new StringTokenizer(line,
            "\t");
        if (!token.hasMoreTokens()) {
          continue;
        }
        name = token.nextToken();
        if (name.startsWith("//")) {
          continue;
        }
        String temp;
        // Dash lines name a file slot. The tokens after the name are either *flag, path, count, or
        // path followed by *flag or by count then *flag; for example -CMT:1, foo.cmt, 3, *pause
        // gives foo.cmt resolved against userDir, repeat 3 and found *pause.
        if (name.startsWith("-")) {
          File result = null;
          int repeat = 1;
          String found = null;
          if (token.hasMoreTokens()) {
            temp = token.nextToken();
            if (!temp.startsWith("//")) {
              if (temp.startsWith("*")) {
                found = temp;
                if (token.hasMoreTokens()) {
                  temp = token.nextToken();
                  if (!temp.startsWith("//")) {
                    result = Log.resolveFile(userDir,
                        temp);
                    if (token.hasMoreTokens()) {
                      temp = token.nextToken();
                      if (!temp.startsWith("//")) {
                        repeat = Integer
                            .parseInt(temp);
                      }
                    }
                  }
                }
              } else {
                result = Log.resolveFile(userDir,
                    temp);
                if (token.hasMoreTokens()) {
                  temp = token.nextToken();
                  if (!temp.startsWith("//")) {
                    if (temp.startsWith("*")) {
                      found = temp;
                    } else {
                      repeat = Integer
                          .parseInt(temp);
                      if (token.
                          hasMoreTokens()) {
                        temp = token.
                            nextToken();
                        if (!temp.
                            startsWith("//")) {
                          if (
                              temp.startsWith(
                                  "*")
                              ) {
                            found = temp;
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          // When the subclass returns true it takes over the line, and none of the built-in slots
          // below change.
          if (handleFileOption(name, found, result)) {
            continue;
          }
          if (name.equals("-KEY")) {
            // A missing path puts back the value captured in defaults when init began, not null.
            inputFiles[0] = (result == null) ? defaults[0] : result;
          } else if (name.equals("-PNL")) {
            inputFiles[1] = (result == null) ? defaults[1] : result;
          } else if (name.equals("-INP")) {
            inputFiles[2] = (result == null) ? defaults[2] : result;
          } else if (name.equals("-MOD")) {
            inputFiles[5] = (result == null) ? defaults[13] : result;
          } else if (name.equals("-CMT:2")) {
            cmtFiles[1] = (result == null) ? defaults[4] : result;
          } else if (name.equals("-CMT:4")) {
            cmtFiles[3] = (result == null) ? defaults[6] : result;
          } else if (name.equals("-CRT:1")) {
            displayFiles[0] = (result == null) ? defaults[7] : result;
          } else if (name.equals("-CRT:2")) {
            displayFiles[1] = (result == null) ? defaults[8] : result;
          } else if (name.equals("-PRN")) {
            printFile = (result == null) ? defaults[9] : result;
          } else if (name.equals("-DBG")) {
            debugFile = (result == null) ? defaults[12] : result;
          } else if (name.equals("-CMT:1")) {
            cmtFiles[0] = (result == null) ? defaults[3] : result;
            cmtIndices[0] = (repeat <= 0) ? 1 : repeat;
            if (found != null) {
              // Any * token containing pause, such as *pause, turns pause on.
              if (found.indexOf("pause") != -1) {
                cmtPause[0] = true;
              }
            }
          } else if (name.equals("-CMT:3")) {
            cmtFiles[2] = (result == null) ? defaults[5] : result;
            cmtIndices[1] = (repeat <= 0) ? 1 : repeat;
            if (found != null) {
              if (found.indexOf("pause") != -1) {
                cmtPause[1] = true;
              }
            }
          } else if (name.equals("-PNG")) {
            if (result == null) {
              pngDir = defaults[10];
            } else if (result.isFile()) {
              pngDir = result.getParentFile();
            } else {
              pngDir = result;
            }
          } else if (name.equals("-DMP")) {
            if (result == null) {
              dumpDir = defaults[11];
            } else if (result.isFile()) {
              dumpDir = result.getParentFile();
            } else {
              dumpDir = result;
            }
          }
          // Dash names that are not recognized reach here and are ignored.
          continue;
        }
        // Fixed keywords are checked before section names, so a section that shares a name with
        // one of them is never reached by its bare name.
        if (name.equals("OPTION")) {
          parseOption(token);
        } else if (name.equals("CONFIG")) {
          if (token.hasMoreTokens()) {
            temp = token.nextToken();
            if (!temp.startsWith("//")) {
              configName = temp;
            } else {
              configName = names[0]; // OLD
            }
          } else {
            configName = names[0]; // OLD
          }
        } else if (name.equals("SYSTEM")) {
          if (token.hasMoreTokens()) {
            temp = token.nextToken();
            if (!temp.startsWith("//")) {
              Log.parseInts(temp, new int[2]); // model,ram: a bad number is reported with its line
              // The raw token, not the parsed numbers, becomes systemName.
              systemName = temp;
            } else {
              systemName = names[1];
            }
          } else {
            systemName = names[1];
          }
        } else if (name.equals("SOUND")) {
          // Example: SOUND followed by 44100 sets soundLevels[0] to 44100 and puts [1] and [2]
          // back to the values they had before init.
          for (int index = 0; index < soundLevels.length; index++) {
            if (token.hasMoreTokens()) {
              temp = token.nextToken();
              if (!temp.startsWith("//")) {
                soundLevels[index] = Integer
                    .parseInt(temp);
              } else { // OLD
                soundLevels[index] = oldSounds[index];
              }
            } else { // OLD
              soundLevels[index] = oldSounds[index];
            }
          }
        } else if (name.equals("Patch")) {
          // Loads a nested file of SMOOTH and SILENT settings.
          loadSection(token, 0);
        } else if (name.startsWith("Patch.")) {
          // With start 6, the rest of the name must be exactly SMOOTH or SILENT.
          parseSmoothSilent(name, token, 6); // "Patch." = 6
        } else if (name.equals("SYS")) {
          // A SYS line with no value uses -1, so every cell of slotParams[0][0] becomes
          // volumeKnob.select(-1).
          String levels = "-1";
          if (token.hasMoreTokens()) {
            temp = token.nextToken();
            if (!temp.startsWith("//")) {
              levels = temp;
            }
          }
          parseLevels(slotParams[0][0], levels);
        } else if (name.equals(sectionOne)) {
          loadSection(token, 1);
        } else if (name.startsWith(firstPrefix)) {
          parseIndexedLine(name, token, slotParams[1]);
        } else if (name.equals(sectionTwo)) {
          loadSection(token, 2);
        } else if (name.startsWith(secondPrefix)) {
          parseIndexedLine(name, token, slotParams[2]);
        } else if (name.equals(sectionThree)) {
          loadSection(token, 3);
        } else if (name.startsWith(thirdPrefix)) {
          parseIndexedLine(name, token, slotParams[3]);
        } else { // 一致しない
          // Lines that no branch above matched go to the subclass first; the name is looked up as
          // a patch only when the subclass declines it.
          if (!handleLine(name, token)) {
            int index = indexOfName(name);
            if (index == -1) {
              continue;
            }
            if (token.hasMoreTokens()) {
              temp = token.nextToken();
              if (!temp.startsWith("//")) {
                // A patch line clears flags and options before reading them, so leaving those
                // tokens off returns them to 0 and null; when several tokens of one kind appear,
                // the last one wins.
                patchNames[index] = Log
                    .resolvePath(userDir, temp);
                patchFlags[index] = 0L;
                patchOptions[index] = null;
                while (token.hasMoreTokens()) {
                  temp = token.nextToken();
                  if (!temp.startsWith("//")) {
                    if (temp.startsWith("-")) {
                      patchOptions[index] = temp;
                    } else {
                      // Long.decode accepts decimal, 0x hex and leading-zero octal; an invalid
                      // token raises NumberFormatException, which stops the rest of the file.
                      patchFlags[index] = Long
                          .decode(temp).longValue();
                    }
                  } else {
                    break;
                  }
                }
              } else { // OLD
                patchNames[index] = oldNames[index];
                patchFlags[index] = 0L;
                patchOptions[index] = null;
              }
            } else { // OLD
              patchNames[index] = oldNames[index];
              patchFlags[index] = 0L;
              patchOptions[index] = null;
            }
          }
        }
      }
    } catch (IOException e) {
      // Reading stops at the failing line: later lines are not applied, but values set by earlier
      // lines stay.
      Log.reportError(null, e, new StringBuffer().append("Line(")
          .append(count)
          .append(") : ")
          .append(line.trim())
          .toString());
    } catch (NumberFormatException e) {
      Log.reportError(null, e, new StringBuffer().append("Line(")
          .append(count)
          .append(") : ")
          .append(line.trim())
          .toString());
    } catch (FontException e) {
      // A FontException, which loadSection builds with the nested file's line, is only logged at
      // info level, and it also ends the reading.
      Log.info(null, e.
          getMessage());
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Log.warn(null, e);
        }
      }
    }
    // Runs after a full read and after every caught exception above.
    close();
  }

  /**
   * Returns the next token resolved against userDir, or null when the line ends or the next token
   * is a comment; a token is consumed whenever one is present.
   */
  protected final String readPath(StringTokenizer token)
      throws IOException {
    if (token.hasMoreTokens()) {
      String temp = token.nextToken();
      if (!temp.startsWith("//")) {
        return Log.resolvePath(userDir, temp);
      }
    }
    return null;
  }

  /**
   * Reads a nested file in the same tab format but applies only the lines for sect: for 0, SMOOTH
   * or SILENT with or without the Patch. prefix; for 1 to 3, lines starting with that section's
   * prefix. Every other line, bare keywords included, is ignored, so a nested file cannot load
   * further files.
   */
  private void loadSection(StringTokenizer token, int sect)
      throws FontException, IOException {
    String path = readPath(token);
    if (path == null) {
      return; // the line names no file
    }
    File target = new File(path);
    String name = null;
    String line = null;
    int count = 0;
    BufferedReader reader = null;
    try {
      // An IOException while opening or reading propagates to init, which reports it against the
      // outer file's line.
      reader = Log.openReader(target);
      while ((line = reader.readLine()) != null) {
        count++;
        if (line.length() == 0) {
          continue;
        }
        token = new StringTokenizer(line, "\t");
        if (!token.hasMoreTokens()) {
          continue;
        }
        name = token.nextToken();
        if (name.startsWith("//")) {
          continue;
        }
        switch (sect) {
          case 0:
            int s = 0;
            // Patch.SMOOTH uses start 6 and a bare SMOOTH uses start 0, and both set the same
            // count.
            if (name.startsWith("Patch.")) {
              s = 6; // "Patch."
            }
            parseSmoothSilent(name, token, s);
            break;
          case 1:
            if (name.startsWith(firstPrefix)) {
              parseIndexedLine(name, token, slotParams[1]);
            }
            break;
          case 2:
            if (name.startsWith(secondPrefix)) {
              parseIndexedLine(name, token, slotParams[2]);
            }
            break;
          case 3:
            if (name.startsWith(thirdPrefix)) {
              parseIndexedLine(name, token, slotParams[3]);
            }
        }
      } // while
    } catch (NumberFormatException e) {
      // The message carries this file's line count and path rather than the outer file's line.
      throw new FontException(e, new StringBuffer()
          .append("Line(")
          .append(count)
          .append(") : ")
          .append(line.trim())
          .toString(), target);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Log.warn(null, e);
        }
      }
    }
  }

  // Patch.SMOOTH
  // Patch.SILENT
  private void parseSmoothSilent(String name, StringTokenizer token, int start) {
    // The keyword must sit exactly at start and end the name. For Patch.SMOOTH, indexOf gives 6
    // and 12 minus 6 is 6, so it matches; Patch.SMOOTHX gives 13 minus 6 = 7, so it is ignored
    // without the SILENT check.
    String option2 = null;
    int count = name.length();
    int index;
    if ((index = name.indexOf("SMOOTH", start))
        == start) {
      if (count - index == 6) {
        // name.endWith("SMOOTH")
        if (token.hasMoreTokens()) {
          option2 = token.nextToken();
          if (!option2.startsWith("//")) {
            smoothCount = Integer.parseInt(option2);
            // Values below 2 are raised to 2, and a missing or commented value also gives 2.
            if (smoothCount < 2) {
              smoothCount = 2;
            }
            return;
          }
        }
        smoothCount = 2; // default
      }
      return;
    }
    if ((index = name.indexOf("SILENT", start))
        == start) {
      if (count - index == 6) {
        // name.endWith("SILENT")
        if (token.hasMoreTokens()) {
          option2 = token.nextToken();
          if (!option2.startsWith("//")) {
            silentCount = Integer.parseInt(option2);
            // Values of zero or less become 1, the same result as a missing value.
            if (silentCount <= 0) {
              silentCount = 1;
            }
            return;
          }
        }
        silentCount = 1; // default
      }
    }
  }

  /**
   * true: 処理しました。 false: 処理していません。
   */
  protected boolean handleFileOption(String name, String found, File result) {
    // Declining every line means init handles all dash names itself.
    return false;
  }

  /**
   * Each OPTION line starts from a reset: the boolean flags go false, bootWords to 0, testValues
   * to -1, then resetState runs. Knob selections are not reset here, so they carry over between
   * OPTION lines.
   */
  private void parseOption(StringTokenizer token) {
    powerOn = false; // reset flag
    clearFlag = false; // reset flag
    noise = false; // reset flag
    Arrays.fill(bootWords, 0);
    Arrays.fill(testValues, -1);
    resetState();
    String temp;
    while (token.hasMoreTokens()) {
      temp = token.nextToken();
      if (temp.startsWith("//")) {
        break;
      }
      // Switches use exact matches and value-carrying tokens use prefix matches; Log.getInt or
      // Log.parseInts then reads the value from the whole token.
      if (temp.equals("-power")) {
        powerOn = true;
      } else if (temp.equals("-clear")) {
        clearFlag = true;
      } else if (temp.equals("-debug")) {
        // ignored
      } else if (temp.startsWith("-smooth")) {
        smoothKnob.select(Log.getInt(temp));
      } else if (temp.startsWith("-boot")) {
        Log.parseInts(temp, bootWords);
      } else if (temp.startsWith("-test")) {
        Log.parseInts(temp, testValues);
      } else if (temp.startsWith("-doubler")) {
        doublerKnob.select(Log.getInt(temp));
      } else if (temp.equals("-noise")) {
        noise = true;
      } else if (temp.startsWith("-typer")) {
        typerKnob.select(Log.getInt(temp));
      } else if (temp.startsWith("-trace")) {
        traceKnob.select(Log.getInt(temp));
      } else {
        // Any other token, unknown switches included, goes to the subclass.
        handleCommand(temp);
      }
    }
  }

  /**
   * Called at the start of every OPTION line, before any of its tokens are read.
   */
  protected abstract void resetState();

  /**
   * Receives, in order, each OPTION token not recognized by parseOption.
   */
  protected abstract void handleCommand(String key);

  /**
   * Return true when the line has been consumed; false sends it on to indexOfName. A FontException
   * is logged by init at info level and an IOException is reported with the line.
   */
  protected abstract boolean handleLine(String name, StringTokenizer token)
      throws FontException, IOException;

  /**
   * name に対応する patch のインデックスを返します。
   * 失敗時は -1 を返します。
   *
   * Subclass で使用します。
   */
  public int indexOfName(String name) {
    // With this default no name matches, so every line that reaches the lookup is skipped.
    return -1;
  }

  /**
   * Called once at the end of init.
   */
  protected abstract void close();

  /**
   * name の添え字で array の行を選び、その値を読み込みます。
   */
  private void parseIndexedLine(String name, StringTokenizer token,
      int[][] array) {
    String sequence = null;
    // Log.parseIndex reads the row from the name; a row outside 0 to array.length - 1 drops the
    // line silently.
    int index = Log.parseIndex(name);
    if (index >= 0 && index < array.length) {
      if (token.hasMoreTokens()) {
        sequence = token.nextToken();
        // A missing or commented value is treated as -1, the same as an empty level list.
        if (sequence.startsWith("//")) {
          sequence = "-1";
        }
      } else {
        sequence = "-1";
      }
      parseLevels(array[index], sequence);
    }
  }

  /**
   * The first comma-separated value fills every cell, then later values overwrite cells starting
   * at index 0. Example: 5,3,,7 fills with select(5); cell 0 gets select(3), cell 1 keeps
   * select(5) because its entry is empty, and cell 2 gets select(7).
   */
  private void parseLevels(int array[], String sequence) {
    StringTokenizer token = new StringTokenizer(sequence,
        ",", true);
    String temp;
    if (token.hasMoreTokens()) {
      temp = token.nextToken();
      if (temp.startsWith("//")) {
        temp = "-1";
      }
    } else {
      temp = "-1";
    }
    // With a leading comma the fill is -1, and the next value lands in cell 0.
    if (temp.equals(",")) {
      temp = "-1";
    } else {
      temp = temp.trim();
      if (temp.equals("")) {
        temp = "-1";
      }
      if (token.hasMoreTokens()) {
        // Skips the comma after the fill value, so the loop starts on the first per-cell entry.
        token.nextToken();
      }
    }
    // Each value passes through volumeKnob.select, and its return value is what gets stored.
    int level = volumeKnob.select(Integer.parseInt(temp));
    for (int i = 0; i < array.length; i++) {
      array[i] = level;
    }
    int index = 0;
    while (token.hasMoreTokens()) {
      temp = token.nextToken();
      if (temp.startsWith("//")) {
        break;
      }
      if (!temp.equals(",")) {
        temp = temp.trim();
        if (temp.equals("")) {
          temp = "-1";
        }
        array[index] = volumeKnob.select(Integer.parseInt(temp));
        if (token.hasMoreTokens()) {
          token.nextToken();
        }
      }
      index++;
      // Values past the array length are ignored.
      if (index == array.length) {
        break;
      }
    }
  }

  /**
   * Returns false until bootWords[1] seconds after lastTime, then true on about bootWords[0]
   * percent of calls. With bootWords {25, 3}, every call in the first 3000 ms returns false, and
   * later calls return true when Math.random() * 100 is below 25. A percentage of 0, the value
   * after each OPTION reset, never gives true, and 100 or more always does once the delay has
   * passed.
   */
  public final boolean isReady() {
    if (System.currentTimeMillis()
        < lastTime + bootWords[1] * 1000L) {
      return false;
    }
    if (Math.random() * 100.0 < bootWords[0]) {
      return true;
    }
    return false;
  }
}
