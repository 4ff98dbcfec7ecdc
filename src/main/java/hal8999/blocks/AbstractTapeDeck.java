/*
 * Drives one emulated cassette deck: playback reads a TapeStream opened through TapeLoader,
 * recording appends bytes to a file, and Log shows titles, label and block lines and an animated
 * status slot. bind must run before anything prints, because it builds every title and prefix from
 * the deck index. Subclasses call read for each byte played and write for each byte recorded, and
 * both advance a shared frame index and progress counter that throttle the animation. setRelay
 * switches the motor, and switching it off reports the block position and closes the record file.
 */
package hal8999.blocks;

import hal8999.font.FontException;
import hal8999.font.Log;
import hal8999.tape.TapeLoader;
import hal8999.tape.TapeStream;
import hal8999.tape.ToneFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class AbstractTapeDeck {
  // Animation frames for the status slot while playing / recording
  private static String[] playFrames = { "[*___*] ", "[* __*] ", "[*_ _*] ", "[*__ *] " };
  /**
   * frameIndex is masked to 0..3, so both frame arrays must keep exactly four entries.
   */
  private static String[] recordFrames = { "[*___*] *REC", "[* __*] *REC", "[*_ _*] *REC", "[*__ *] *REC" };
  
  private String playerTitle;
  private String recorderTitle;
  private String playPrefix;
  private String pausePrefix;
  private String recordStatus;
  private String recordLabel;
  private String playLabel;
  private String monitorTitle;
  /**
   * Motor state set by setRelay; reset redraws only while it is true.
   */
  private boolean active;
  private String pathInfo;
  protected TapeStream tape;
  /**
   * pauseMode is the default reapplied on label changes, while pausing is the live state; because
   * setPaused is called with their OR, pauseMode can set pausing but never clear it.
   */
  private boolean pauseMode;
  public boolean pausing;
  private int speedIndex;
  protected ToneFormat options;
  private String recordPath;
  private RandomAccessFile recordFile;
  private final int limit;
  private String currentLabel;
  private String currentDetail;
  /**
   * Read-count mask: with 16383 the play animation and percentage redraw once every 16384 bytes
   * read.
   */
  private final int CYCLE_MASK;
  /**
   * Write-count mask: with 15 the record animation advances once every 16 bytes written.
   */
  private final int WRITE_CYCLE_MASK;
  /**
   * Shared by read and write; zero means the next call redraws the status slot, which is why
   * several methods reset it to force an immediate redraw.
   */
  private int progressCounter;
  private int frameIndex;
  
  private final String configName;

  /**
   * mode is the zero-based deck index; for mode 0 the player title reads "CMT #1 [PLAYER]" and the
   * play prefix "CMT[1] [> ".
   */
  public final void bind(ConfigReader cfg, int mode) {
    this.pauseMode = cfg.cmtPause[mode];
    int n = mode + 1;
    this.playerTitle = "CMT #" + n + " [PLAYER]";
    this.recorderTitle = "CMT #" + n + " [RECORDER]";
    this.playPrefix = "CMT[" + n + "] [> ";
    this.pausePrefix = "CMT[" + n + "] [] ";
    this.recordStatus = "CMT[" + n + "] *REC";
    this.playLabel = "#" + n;
    this.recordLabel = this.playLabel;
    this.monitorTitle = "CMT" + this.recordLabel + " Monitor";
  }

  /**
   * Every deck starts with speed index 4, a read mask of 16383 and a write mask of 15; the speed
   * index reaches TapeLoader only when options are set.
   */
  public AbstractTapeDeck(ConfigReader cfg, int formatIndex) {
    this(cfg, 4, 16383, 15);
  }

  private AbstractTapeDeck(ConfigReader cfg, int speedIndex, int cycleMask, int writeCycleMask) {
    this.configName = cfg.configName;
    this.speedIndex = speedIndex;
    this.CYCLE_MASK = cycleMask;
    this.WRITE_CYCLE_MASK = writeCycleMask;
    this.limit = -1;
  }

  public void reset() {
    if (this.active) {
      if (this.tape != null) {
        refreshStatus();
      }
    }
  }

  /**
   * Repeated states are ignored. On stop, skipBlock's result picks the report: a positive count
   * prints the skipped bytes, zero reprints the status, and a negative value is negated and shown
   * as a percentage. The record file is then closed, but recordPath stays set.
   */
  public final void setRelay(boolean playing) {
    if (playing == this.active) return;
    this.active = playing;
    if (playing) {
      printIdle();
      this.progressCounter = 0;
      this.frameIndex = 0;
    } else {
      Log.showStatus(0, "            ", false);
      if (this.tape != null) {
        int n;
        if ((n = this.tape.skipBlock()) > 0) {
          printLine(this.currentLabel, "<skip:" + n + "byte>");
          printStatus();
        } else if (n == 0) {
          printStatus();
        } else if (n < 0) {
          printCount(-n);
        }
      }
      close();
    }
  }

  protected void printIdle() {
    Log.showStatus(0, "[*___*]     ", false);
  }

  public final File open(File inputFile, int title) {
    return openFile(inputFile, title);
  }

  /**
   * close() shuts only the record file, and write reopens recordPath for appending on the next
   * byte. A directory from the chooser is returned without loading; a load failure clears tape and
   * returns Log.toDirectory of the path. On success the pause default is reapplied, the tape dump
   * is printed indented, and the first status is shown.
   */
  private File openFile(File inputFile, int title) {
    boolean wasPlaying = this.pathInfo != null;
    close();
    this.tape = null;
    this.pathInfo = null;
    if (inputFile == null) {
      if (wasPlaying) {
        Log.showFileName(this.playerTitle, null);
      }
      return null;
    }
    File path;
    if ((path = Log.selectInputFile(this.playerTitle, inputFile)).isDirectory()) {
      return path;
    }
    try {
      if (this.options == null) {
        this.tape = TapeLoader.openTape(path, title, this.configName);
      } else {
        this.tape = TapeLoader.openTapeWithFilter(path, title, this.configName, this.options, this.speedIndex);
      }
    } catch (FontException ex) {
      this.tape = null;
      Log.showError(this.playerTitle, ex);
      return Log.toDirectory(path);
    }
    this.pathInfo = path.getName();
    Log.showFileName(this.playerTitle, this.pathInfo);
    setPaused(this.pauseMode || this.pausing);
    Log.print(Log.indentLines(this.tape.dump(), ": "));
    Log.print("\n");
    printStatus();
    return path;
  }

  /**
   * Negative steps back a label, zero steps forward a label, and a positive value goes to
   * seekTitle as is.
   */
  public final void seek(int direction) {
    if (this.tape == null) {
      return;
    }
    if (direction < 0) {
      this.tape.previousLabel();
    } else if (direction == 0) {
      this.tape.nextLabel();
    } else {
      this.tape.seekTitle(direction);
    }
    printStatus();
  }

  public final void togglePause() {
    if (this.tape == null) {
      return;
    }
    setPaused(!this.pausing);
    refreshStatus();
  }

  private void setPaused(boolean paused) {
    this.pausing = paused;
  }

  /**
   * Needs a non-null tape. Zero flags print nothing; bit 0x20 prints a label header with optional
   * key, panel and note lines; any bit of 0xBC reapplies the pause default; bit 0x1 prints the
   * block index zero-padded to four places with its name. Any nonzero flags reset progressCounter,
   * so the next read redraws the animation.
   */
  private void printStatus() {
    int statusFlags;
    if ((statusFlags = this.tape.getStatus()) == 0) {
      return;
    }
    if ((statusFlags & 0x20) != 0) {
      setPaused(this.pauseMode || this.pausing);
      Log.println("------------------------------------------------");
      printLine("#" + Log.pad(' ', this.tape.getLabelNumber(), 3), this.tape.getLabelName());
      String subtitleName;
      if ((subtitleName = this.tape.getLabelSubtitle()) != null) {
        Log.info(": *KEY", subtitleName);
      }
      String panelName;
      if ((panelName = this.tape.getLabelComment()) != null) {
        Log.info(": *PNL", panelName);
      }
      String labelNote;
      if ((labelNote = this.tape.getLabelNote()) != null) {
        Log.println(Log.indentLines(labelNote, ": "));
      }
    }
    if ((statusFlags & 0xBC) != 0) {
      setPaused(this.pauseMode || this.pausing);
    }
    TapeStream tapeStream = this.tape;
    if ((statusFlags & 0x1) != 0) {
      printLine(Log.pad('0', this.tape.getBlockIndex(), 4), this.tape.getBlockName());
    }
    this.progressCounter = 0;
  }

  /**
   * Label and detail are saved so refreshStatus can reprint them with the prefix for the current
   * pause state.
   */
  private void printLine(String currentLabel, String currentDetail) {
    this.currentLabel = currentLabel;
    this.currentDetail = currentDetail;
    if (this.pausing) {
      Log.info(this.pausePrefix + this.currentLabel, this.currentDetail);
    } else {
      Log.info(this.playPrefix + this.currentLabel, this.currentDetail);
    }
  }

  /**
   * A positive percentage replaces the line; otherwise the last saved line is reprinted.
   */
  private void refreshStatus() {
    int n;
    if ((n = this.tape.getProgressPercent()) > 0) {
      printCount(n);
      return;
    }
    printLine(this.currentLabel, this.currentDetail);
  }

  private void printCount(int count) {
    printLine(formatCount(count), this.tape.getBlockName());
  }

  /**
   * 999 is shown as "---%"; other counts are padded to three places with spaces.
   */
  private static String formatCount(int count) {
    if (count == 999) {
      return "---%";
    }
    return "" + Log.pad(' ', count, 3) + "%";
  }

  public final String[] getDetailLines() {
    if (this.tape == null) {
      return null;
    }
    return this.tape.getLabelNames();
  }

  /**
   * Returns value unchanged so subclasses can wrap a byte read; needs a non-null tape. With no
   * status flags the counter runs 0, 1, ... 16383, wraps to 0, and the next call draws the
   * following frame.
   */
  protected final int read(int value) {
    if (this.progressCounter == 0) {
      Log.showStatus(0, playFrames[this.frameIndex] + formatCount(this.tape.getProgressPercent()), false);
      this.frameIndex = this.frameIndex + 1 & 0x3;
    }
    this.progressCounter = this.progressCounter + 1 & this.CYCLE_MASK;
    printStatus();
    return value;
  }

  /**
   * Like openFile, it closes any open handle and drops the old path first; only the path is
   * stored, and write opens the file lazily.
   */
  public final File openRecordFile(File inputFile) {
    boolean wasOpen = this.recordPath != null;
    close();
    this.recordPath = null;
    if (inputFile == null) {
      if (wasOpen) {
        Log.showFileName(this.recorderTitle, null);
      }
      return null;
    }
    File path;
    if ((path = Log.selectOutputFile(this.recorderTitle, inputFile)).isDirectory()) {
      return path;
    }
    this.recordPath = path.getPath();
    Log.showFileName(this.recorderTitle, this.recordPath);
    return path;
  }

  /**
   * A no-op without a record path. The first byte opens the file read-write and seeks to its
   * length, so existing content is kept and bytes are appended. An IO error is logged and that
   * byte is dropped.
   */
  public final void write(int byteValue) {
    if (this.recordPath == null) {
      return;
    }
    try {
      if (this.recordFile == null) {
        this.recordFile = new RandomAccessFile(this.recordPath, "rw");
        this.recordFile.seek(this.recordFile.length());
        Log.info(this.recordStatus, this.recordPath);
      }
      this.recordFile.write(byteValue);
      if (this.progressCounter == 0) {
        Log.showStatus(0, recordFrames[this.frameIndex], false);
        this.frameIndex = this.frameIndex + 1 & 0x3;
      }
      this.progressCounter = this.progressCounter + 1 & this.WRITE_CYCLE_MASK;
    } catch (IOException ex) {
      Log.error(this.recorderTitle, ex);
    }
  }

  /**
   * Only the record file is closed; the playback tape is left loaded. The record status text is
   * cleared only when closing succeeds.
   */
  public final void close() {
    if (this.recordFile == null) {
      return;
    }
    try {
      this.recordFile.close();
      this.recordFile = null;
      Log.clearStatus(this.recordStatus);
    } catch (IOException ex) {
      Log.error(this.recorderTitle, ex);
    }
  }

  /**
   * For recording, the last path component of recordPath; for playback, the stored name, or null
   * when no tape is loaded.
   */
  public final String getFileName(boolean recording) {
    if (recording) {
      if (this.recordPath == null) {
        return null;
      }
      return new File(this.recordPath).getName();
    }
    if (this.tape == null) {
      return null;
    }
    return new File(this.pathInfo).getName();
  }

  public final String getKeymapName() {
    if (this.tape == null) {
      return null;
    }
    return this.tape.getLabelSubtitle();
  }

  public final String getPanelName() {
    if (this.tape == null) {
      return null;
    }
    return this.tape.getLabelComment();
  }

  /**
   * Flips only the default; the live pausing flag follows at the next label change or togglePause.
   */
  public final boolean togglePauseMode() {
    this.pauseMode = !this.pauseMode;
    this.progressCounter = 0;
    return this.pauseMode;
  }

  public final String getLabel(boolean recording) {
    if (recording) {
      return this.recordLabel;
    }
    return this.playLabel;
  }

  public final String getDescription() {
    return this.monitorTitle;
  }
}
