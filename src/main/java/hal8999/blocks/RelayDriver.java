/*
 * Mixes one output sample at a time from a stepped output level, cassette input or output bits and
 * a relay click taken from ROM-derived tables, and scans a tape image made of tagged blocks into a
 * TapeStream. The constructor builds the level table and six scaled click tables. After that,
 * write and setOn change the state that nextOutput reads once per sample: setOn starts a click
 * segment and clears the cassette mode, and the next read or write chooses whether samples carry
 * cassette input or output. extractComment checks the byte range and opens the file, then hands it
 * to parseComment, which walks tags until the end tag and flushes each run of data tags as one
 * decoded block.
 */
package hal8999.blocks;

import hal8999.tape.TapeLoader;
import hal8999.tape.TapeStream;
import hal8999.font.FontException;
import hal8999.font.Log;
import hal8999.j68.MachineConfig;
import hal8999.j68.machine.IoPort;
import hal8999.j68.machine.PcmCassette;
import hal8999.j68.memory.MemoryBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class RelayDriver {
  public RelayDriver(MachineConfig config, MemoryBase memory, IoPort ioPort, PcmCassette cassette) {
    // The second entry of soundLevels is the sample rate, which also picks the click playback step
    // below.
    sampleRate = config.soundLevels[1];
    int[] initial = config.slotParams[0][0];
    this.memory = memory;
    this.ioPort = ioPort;
    // Builds the 32-entry level table first; stepIndex is still 0 here, so outputLevel briefly
    // takes the highest entry until the closing write.
    configure(0, initial[0]);
    tables = new int[6][1024];
    BufferedInputStream stream = null;
    try {
      stream = new BufferedInputStream(config.romStream);
      // Each ROM bank is 1024 bytes, so bank N starts N*1024 bytes into the stream.
      stream.skip(1024 * config.romBank);
      for (int index = 0; index < 1024; index++) {
        // Bytes are taken as signed, so every table is a waveform around zero; table 0 stays
        // silent and table k scales the byte by 2^(k+1), e.g. byte -3 gives -24 in table 2.
        byte value = (byte) stream.read();
        tables[0][index] = 0;
        tables[1][index] = (value << 2);
        tables[2][index] = (value << 3);
        tables[3][index] = (value << 4);
        tables[4][index] = (value << 5);
        tables[5][index] = (value << 6);
      }
    } catch (IOException e) {
      // A read failure is only logged; entries not yet filled keep the array default of 0.
      Log.error("RELAY", e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e2) {
          Log.warn("RELAY", e2);
        }
      }
    }
    // Selects the click table from the second initial parameter, which must lie in 0 to 5.
    configure(1, initial[1]);
    // Above 24000 samples per second every table entry is played, at lower rates every other one,
    // so a 512-entry half lasts a similar time.
    step = (sampleRate > 24000) ? 1 : 2;
    on = false;
    mode = -1;
    this.cassette = cassette;
    // Runs after cassette is assigned because case 2 calls into it.
    configure(2, initial[2]);
    // 0x3F gives stepIndex 31, whose level is 0, so output starts silent; the relay is off, so the
    // bit fields are left alone.
    write(0x3F);
  }

  /**
   * Called once per output sample. Mode 0 stores the low byte of the cassette input for read() and
   * mixes its high byte into the sample; mode 1 reports the current output bit to the cassette and
   * mixes bitValue. A pending click adds one table entry and advances by step until readEnd, e.g.
   * step 2 from 0 to 512 takes 256 samples.
   */
  public final int nextOutput() {
    int value = outputLevel;
    if (mode == 0) {
      int data = cassette.readInput();
      readValue = (data & 0xFF);
      value += (data & 0xFF00);
    } else if (mode == 1) {
      cassette.onPulse(outputBit);
      value += bitValue;
    }
    if (pending) {
      value += currentTable[readPos];
      readPos += step;
      pending = (readPos < readEnd);
    }
    return value;
  }

  public final void configure(int which, int param) {
    switch (which) {
      case 0:
        {
          int[] levelTable = levels;
          if (param > 0) {
            // Maps levels 1 to 5 to peaks 2048, 4096, 8192, 16384 and 32768; 0 skips the shift and
            // stays 0.
            param = (32768 >>> (5 - param));
          }
          // Spreads the peak linearly downward: with 32768 and 32 entries unit is 1024, entry 0 is
          // 31744 and entry 31 is 0.
          int unit = param / levelTable.length;
          for (int index = 0; index < levelTable.length; index++) {
            levelTable[index] = unit * (levelTable.length - index - 1);
          }
          // Refreshes the current level so a new volume applies without waiting for the next
          // write.
          this.outputLevel = this.levels[this.stepIndex];
        }
        break;
      // param indexes the six click tables and must be 0 to 5; 0 silences the click.
      case 1: this.currentTable = tables[param]; break;
      case 2: this.onValue = (cassette.generateWave(param)); break;
    }
  }

  public final void setActive(boolean active, int baud) {
    if (active) {
      // The baud rate is set only when switching on; switching off keeps the last one.
      cassette.setBaudRate(baud);
    }
    setOn(active);
  }

  public final void setOn(boolean state) {
    // A repeated call with the same state returns early, so no second click starts.
    if (on == state) {
      return;
    }
    pending = true;
    // Assigns and tests in one step: turning on plays entries 0 to 511 of the click table, turning
    // off entries 512 to 1023.
    if (on = state) {
      readPos = 0;
      readEnd = 512;
    } else {
      readPos = 512;
      readEnd = 1024;
    }
    // Mode returns to -1 so the next read or write picks input or output afresh.
    mode = -1;
    outputBit = 0;
    readValue = 0;
    bitValue = 0;
    cassette.setRelay(state);
  }

  /**
   * Reading while on locks the mode to input and returns the low byte captured by the latest
   * nextOutput; when off it returns 0.
   */
  public final int read() {
    if (on) {
      mode = 0;
      return readValue;
    }
    return 0;
  }

  public final void write(int data) {
    if (on) {
      // Only the first write after setOn picks output mode; if a read came first, mode stays 0 and
      // the bit is stored but not mixed.
      if (mode == -1) {
        mode = 1;
      }
      outputBit = data & 1;
      // A 0 bit mixes the wave value obtained from the cassette, a 1 bit mixes nothing.
      bitValue = (outputBit == 0 ? onValue : 0);
    }
    // Bits 1 to 5 choose the level whether or not the relay is on, e.g. data 0x07 gives index 3.
    stepIndex = ((data >>> 1) & 0x1F);
    outputLevel = levels[stepIndex];
  }

  private int stepIndex;
  private int[] levels = new int[32];
  public int outputLevel;
  private int onValue;
  public int currentTable[];
  private int[][] tables;
  public boolean pending;
  public int readPos;
  public int bitValue;
  public int outputBit;
  public int readValue;
  public int step;
  public int readEnd;
  public int sampleRate;
  public boolean on;
  public int mode;
  public MemoryBase memory;
  public IoPort ioPort;
  public PcmCassette cassette;
  public int extra;

  private static void fail(String message) throws FontException {
    throw new FontException("T88Util", message);
  }

  /**
   * Clamps the range to the file: the start is at least 24, an end of -1 or past the file becomes
   * the file length, and an empty range throws with both bounds. The tape stream and the file are
   * closed on every exit, and parse errors are rethrown with the file attached.
   */
  public static String extractComment(TapeStream stream, File file, long offset, long limit) throws FontException {
    long start = offset;
    long end = limit;
    long length = 0L;
    if ((length = file.length()) < 24) {
      throw new FontException("T88Util", "No Data / File Not Found", file);
    }
    if (start < 24L) {
      start = 24L;
    }
    if (end == -1L) {
      end = length;
    }
    if (end > length) {
      end = length;
    }
    if (end <= start) {
      String desc = new StringBuffer("Start : ").append(start).append("\n").
                    append("End : ").append(end - 1L).toString();
      throw new FontException("T88Util", "Illegal Parameter", desc, file);
    }
    String folder = file.getParent();
    String name = file.getName();
    BufferedInputStream bStream = null;
    try {
      bStream = new BufferedInputStream(new FileInputStream(file));
      return parseComment(stream, bStream, start, name, folder);
    } catch (IOException e) {
      throw new FontException("T88Util", e, file);
    } catch (FontException fe) {
      throw new FontException(fe, file);
    } finally {
      stream.close();
      if (bStream != null) {
        try {
          bStream.close();
        } catch (IOException ee) {
          Log.warn("T88Util", ee);
        }
      }
    }
  }

  /**
   * Reads tags made of a 2-byte id and a 2-byte size, little-endian. Consecutive 0x0101 tags form
   * one run: the first opens the stream and fills the temp buffer, later ones only stream their
   * bytes, and any other tag id flushes the run as one decoded block. offset mirrors the file
   * position for stream.open. Any early end of file fails.
   */
  private static String parseComment(TapeStream stream, BufferedInputStream file, long position, String name, String folder)
  throws FontException, IOException {
    String comment = "";
    long dataSize = 0L;

    int[][] decodeBuffers = TapeLoader.createDecodeBuffers();
    int[] tempBuffer = decodeBuffers[0];
    int tempBufferSize = 0;

    int tagID, blockSize, tapeFormat = 0;
    int dataCount = 0;
    int blockCount = 0, blockSizeTotal = 0;
    long sizePosition = 0L;
    long dataPosition = 0L;
    long offset = position;

    // check the file signature, then skip ahead to the start offset
    if (readLittleEndian(file, 4) != 0x382D4350 || !skipBytes(file, offset - 4L)) {
      fail("Bad T88 File");
    }
    while (true) {
      // The size field sits 2 bytes after the tag start and the body 2 bytes after that.
      sizePosition = offset + 2L;
      if ((tagID = readLittleEndian(file, 2)) == -1) {
        fail("Bad T88 File");
      }
      // Example: after data tags counted 1 and 2, blockCount is 1, so the label spans dataCount -
      // blockCount = 1 to dataCount = 2; a lone tag uses dataCount alone.
      if (tagID != 0x0101 && tempBufferSize > 0) {
        if (blockCount == 0) {
          stream.flushBlock(
            TapeLoader.decodeFormat(decodeBuffers, tempBufferSize, blockSizeTotal, tapeFormat, "DataTag#" + Log.pad('0', dataCount, 3)));
        } else {
          stream.flushBlock(
            TapeLoader.decodeFormat(decodeBuffers, tempBufferSize, blockSizeTotal, tapeFormat,
              "DataTag#" + Log.pad('0', dataCount - blockCount, 3) + "-" + Log.pad('0', dataCount, 3)));
        }
        tempBufferSize = 0;
      }
      if ((blockSize = readLittleEndian(file, 2)) == -1) {
        fail("Bad T88 File");
      }
      offset = sizePosition + 2L;
      switch (tagID) {
        case 0:
          // An end tag before any data byte counts as a tape without data.
          if (dataSize == 0L) {
            fail("No CMT Data");
          }
          return comment;

        case 0x100:
        case 0x102:
        case 0x103:
          if (!skipBytes(file, 4L)) {
            fail("Bad T88 File");
          }

          int delay = 0;
          if ((delay = readLittleEndian(file, 4)) == -1) {
            fail("Bad T88 File");
          }
          // Lengths of 47 or less are dropped; 0x103 adds a mark, 0x102 a space and 0x100 a blank.
          if (delay > 47) {
            switch (tagID) {
              case 0x103: stream.addMark(delay); break;
              case 0x102: stream.addSpace(delay); break;
              default: stream.addBlank(delay); break;
            }
          }
          // Only offset bookkeeping; the stream itself has moved by the 8 bytes read above.
          offset += blockSize;
          continue;

        case 0x101:
          int header = 0;
          int flags = 0;
          int format = 0;

          if (!skipBytes(file, 4L)) {
            fail("Bad T88 File");
          }

          if (!skipBytes(file, 4L)) {
            fail("Bad T88 File");
          }

          // blockSize is reused for the data length inside the tag, which drives the copy loops
          // below.
          if ((blockSize = readLittleEndian(file, 2)) == -1) {
            fail("Bad T88 File");
          }

          if ((header = file.read()) == -1) {
            fail("Bad T88 File");
          }

          // Example: header 0x74 has 0x30 and 0x40 set, giving 0x200; bits 0x0C equal 0x04, adding
          // 0x40; flags bit 0 set makes tapeFormat 0x246. Both 0x0C bits set add nothing.
          if ((header & 0x30) == 0x30) {
            if ((header & 0x40) == 0x40) {
              format = 0x200;
            } else {
              format = 0x100;
            }
          }

          switch (header & 0x0C) {
            case 0x00: format |= 0x60; break;
            case 0x04: format |= 0x40; break;
            case 0x08: format |= 0x20; break;
          }

          if ((flags = file.read()) == -1) {
            fail("Bad T88 File");
          }
          if ((flags & 0x01) == 0x01) {
            tapeFormat = format | 6;
          } else {
            tapeFormat = format | 5;
          }

          // Moves past the 12 bytes of this tag read so far, so offset points at the first data
          // byte.
          dataPosition = offset + 6L;
          offset = dataPosition + 6L;

          if (tempBufferSize == 0) {
            stream.setDataFormat(tapeFormat);
            stream.open(name, folder, offset);
            for (int count = 0; count < blockSize; offset++, count++) {
              int value = 0;
              if ((value = file.read()) == -1) {
                fail("Bad T88 File");
              }

              stream.write(value);
              // Only the first tag of a run is buffered, and only up to the buffer capacity; the
              // rest is still streamed and counted in blockSizeTotal.
              if (tempBufferSize < tempBuffer.length) {
                tempBuffer[tempBufferSize++] = value;
              }
              dataSize++;
            }
            blockCount = 0;
            blockSizeTotal = blockSize;
          } else {
            for (int i = 0; i < blockSize; ++i, ++offset) {
              int value = 0;
              if ((value = file.read()) == -1) {
                fail("Bad T88 File");
              }
              stream.write(value);
              dataSize++;
            }
            blockCount++;
            blockSizeTotal += blockSize;
          }
          dataCount++;
          break;

        // Unknown tags are skipped by their size.
        default:
          if (!skipBytes(file, blockSize)) {
            fail("Bad T88 File");
          }
          offset += blockSize;
      }
    }
  }

  /**
   * Skips byte by byte and returns false at end of file; zero or negative amounts skip nothing.
   */
  private static boolean skipBytes(BufferedInputStream stream, long amount) throws IOException {
    for (long count = 0L; count < amount; count++) {
      if (stream.read() == -1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Assembles amount bytes low byte first, e.g. 0x01 then 0x02 gives 0x0201; end of file yields
   * -1.
   */
  private static int readLittleEndian(BufferedInputStream stream, int amount) throws IOException {
    int ch;
    int value = 0;
    for (int i = 0; i < amount; i++) {
      if ((ch = stream.read()) == -1) {
        value = -1;
        break;
      }
      value |= (ch << (i << 3));
    }
    return value;
  }
}
