/*
 * Converts raw files into tape blocks on a TapeStream: BIN images become checksummed records under
 * a load address, DAT files are copied byte for byte, and 1024-byte TK8 images become one block
 * loaded at 0x8000. Each public writer checks the file and range, builds a tab-separated info
 * string, streams the file through a private helper, and in a finally block closes both the
 * TapeStream and the input. Problems surface as FontException. The instance side holds pulse and
 * bit counters configured by setLevel and clear.
 */
package hal8999.blocks;

import hal8999.font.FontException;
import hal8999.font.Log;
import hal8999.tape.TapeLoader;
import hal8999.tape.TapeStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class TapeImageWriter {
  public AbstractTapeDeck output;
  public int pulseThreshold;
  public int longPulsesPerBit;
  public int shortPulsesPerBit;
  private boolean inData;
  public int longPulses;
  public int shortPulses;
  public int highCount;
  public int lowCount;
  public int bitIndex;
  public int shiftData;

  public TapeImageWriter() {}

  public final void setLevel(int value) {
    // The short-pulse count per bit is twice the long one; level 4 gives 4 long and 8 short.
    this.shortPulsesPerBit = ((this.longPulsesPerBit = value) << 1);
  }

  public final void clear() {
    this.longPulses = (this.shortPulses = (this.highCount = (this.lowCount = 0)));
    this.bitIndex = -1;
    this.shiftData = 0;
  }

  public TapeImageWriter(AbstractTapeDeck deck, int level, int gain) {
    this();
    this.output = deck;
    this.pulseThreshold = gain;
    this.inData = true;
    setLevel(level);
    clear();
  }

  private static void fail(String reason) throws FontException {
    throw new FontException("BinUtil", reason);
  }

  /**
   * offset and length are file positions, length being an exclusive end; -1 means file start or
   * file end, and an end past the file is clamped. Example: a 100-byte file with offset 10 and
   * length -1 covers bytes 10..99, and the info gets "\t0xA" but no end part. An empty or missing
   * file, or an end not past the start, throws.
   */
  public static String writeBinFile(TapeStream output, File inputFile, long offset, long length, int packFlag, String sourceName) throws FontException {
    long fileSize;
    if ((fileSize = inputFile.length()) == 0L) {
      throw new FontException("BinUtil", "No Data / File Not Found", inputFile);
    }
    // The source name becomes six codes, read at indexes 0..5, that head a separate name block.
    boolean hasSource = sourceName != null && !sourceName.equals("");
    int[] sourceBytes = null;
    if (hasSource) {
      try {
        sourceBytes = Log.toCodes(sourceName, 6, 32);
      } catch (NumberFormatException ex) {
        throw new FontException("BinUtil", ex);
      }
    }
    if (offset == -1L) {
      offset = 0L;
    }
    if (length == -1L) {
      length = fileSize;
    }
    if (length > fileSize) {
      length = fileSize;
    }
    if (length <= offset) {
      throw new FontException("BinUtil", "Illegal Parameter", "Start : " + offset + "\nEnd : " + (length - 1L), inputFile);
    }
    String fileInfo;
    String parentPath = inputFile.getParent();
    String fileName = inputFile.getName();
    boolean fullRange = offset == 0L && length == fileSize;
    boolean toEnd = length == fileSize;
    // True when no load address was given; the address is then read from the file and no address
    // part is added.
    boolean hasPackFlag = packFlag == -1;
    boolean hasPack = !hasSource;
    String rangePart = !fullRange ? ("\t0x" + Long.toHexString(offset).toUpperCase()) : "";
    String lengthPart = !toEnd ? ("\t0x" + Long.toHexString(length - 1L).toUpperCase()) : "";
    String addressPart = !hasPackFlag ? ("\taddress=0x" + Log.hex(packFlag, 2)) : "";
    fileInfo = "*BIN\t" + fileName + rangePart + lengthPart + addressPart + (!hasPack ? ("\tname=" + sourceName) : "");
    BufferedInputStream fileStream = null;
    try {
      fileStream = new BufferedInputStream(new FileInputStream(inputFile));
      return writeBinData(output, fileStream, offset, length, packFlag, sourceBytes, fileInfo, parentPath);
    } catch (IOException ex) {
      throw new FontException("BinUtil", ex, inputFile);
    } catch (FontException ex2) {
      throw new FontException(ex2, inputFile);
    } finally {
      output.close();
      if (fileStream != null) {
        try {
          fileStream.close();
        } catch (IOException ex3) {
          Log.error("BinUtil", ex3);
        }
      }
    }
  }

  /**
   * After skipping to rangeStart, finds the load address and the exclusive end address. With no
   * address given, the first four bytes are two little-endian words, start then end. Example: 00
   * 80 00 90 with 0x1004 bytes in range gives start 0x8000, payloadLen 0x1000, endAddr 0x0FFF,
   * excess 0 and end 0x9000; with 0x1014 bytes, excess is 0x10 and the end stays 0x9000, so
   * trailing bytes are not written. With an address given, the end is that address plus the range
   * length.
   */
  private static String writeBinData(TapeStream output, BufferedInputStream biStream, long rangeStart, long rangeEnd, int packFlag, int[] sourceBytes, String fileInfo, String parentPath) throws FontException, IOException {
    int headerAddr;
    int dataStart;
    long pos = 0L;
    while (pos < rangeStart) {
      ++pos;
      biStream.read();
    }
    if (packFlag == -1) {
      // No address given: the file starts with a 4-byte start/end address header
      int lenLo;
      if ((lenLo = biStream.read()) == -1) {
        fail("Bad BIN File");
      }
      int lenHi;
      if ((lenHi = biStream.read()) == -1) {
        fail("Bad BIN File");
      }
      headerAddr = lenLo | lenHi << 8;
      int addrLo;
      if ((addrLo = biStream.read()) == -1) {
        fail("Bad BIN File");
      }
      int addrHi;
      if ((addrHi = biStream.read()) == -1) {
        fail("Bad BIN File");
      }
      int payloadLen = (int)(rangeEnd - rangeStart - 4L);
      int endAddr = (addrLo | addrHi << 8) - 1 - headerAddr & 65535;
      int excess = payloadLen - (endAddr + 1) & 65535;
      dataStart = headerAddr + payloadLen - excess;
    } else {
      headerAddr = packFlag;
      dataStart = packFlag + (int)(rangeEnd - rangeStart);
    }
    int dataEnd = dataStart;
    output.addSpace(-1);
    output.addMark(-1);
    output.setDataFormat(-1);
    output.open(fileInfo, parentPath, -1L);
    // With a source name, a first block holds three bytes of 36 and the six name codes, followed
    // by a mark of 480 and a second block whose info is prefixed with "//\t".
    if (sourceBytes != null) {
      for (int i = 0; i < 3; ++i) {
        output.write(36);
      }
      for (int i = 0; i < 6; ++i) {
        output.write(sourceBytes[i]);
      }
      output.flushBlock(TapeStream.appendCodeWith("MONITOR", -1, TapeStream.bracket(Log.codesToString(sourceBytes))));
      output.addMark(480);
      output.open("//\t" + fileInfo, parentPath, -1L);
    }
    // Header record: 58, address high byte, low byte, then the negated sum of the two, so the
    // three sum to zero mod 256; for 0x8000 that is 80 00 80.
    output.write(58);
    int addrSum = -(headerAddr >>> 8);
    output.write(headerAddr >>> 8);
    int addrLow = headerAddr & 255;
    addrSum -= addrLow;
    output.write(addrLow);
    output.write(addrSum & 255);
    int addr = headerAddr;
    // Data goes out in records of at most 255 bytes: 58, length, data, and the low byte of the sum
    // of each byte XOR 255. 0x1000 bytes make sixteen 255-byte records and one of 16. A short read
    // throws.
    while (addr < dataStart) {
      int recordLen;
      if ((recordLen = dataStart - addr) > 255) {
        recordLen = 255;
      }
      output.write(58);
      output.write(recordLen);
      int checksum = 0;
      for (int i = 0; i < recordLen; ++i) {
        int b;
        if ((b = biStream.read()) == -1) {
          fail("Bad BIN File");
        }
        checksum += b ^ 255;
        output.write(b);
      }
      output.write((checksum &= 255) & 255);
      addr += recordLen;
    }
    // A record of length 0 with checksum 0 ends the list.
    output.write(58);
    output.write(0);
    output.write(0);
    String addrRange = Log.hex(headerAddr, 2) + "-" + Log.hex(dataEnd - 1, 2);
    // An end beyond 65535 adds a wider hex form of the last address in parentheses.
    if (dataEnd > 65535) {
      addrRange = addrRange + "(" + Log.hex(dataEnd - 1, 3) + ")";
    }
    output.flushBlock(TapeStream.appendCodeWith("MONITOR", -1, TapeStream.bracket(addrRange)));
    output.addMark(-1);
    output.addSpace(-1);
    output.addBlank(-1);
    return "[" + addrRange + "]";
  }

  /**
   * Same range rules as writeBinFile, with rangeEnd an exclusive end clamped to the file size;
   * output is closed even on failure.
   */
  public static String writeDatFile(TapeStream output, File inputFile, long rangeStart, long rangeEnd) throws FontException {
    long fileSize;
    if ((fileSize = inputFile.length()) == 0L) {
      throw new FontException("DatUtil", "No Data / File Not Found", inputFile);
    }
    if (rangeStart == -1L) {
      rangeStart = 0L;
    }
    if (rangeEnd == -1L) {
      rangeEnd = fileSize;
    }
    if (rangeEnd > fileSize) {
      rangeEnd = fileSize;
    }
    if (rangeEnd <= rangeStart) {
      throw new FontException("DatUtil", "Illegal Parameter", "Start : " + rangeStart + "\nEnd : " + (rangeEnd - 1L), inputFile);
    }
    String parentPath = inputFile.getParent();
    String fileName = inputFile.getName();
    BufferedInputStream fileStream = null;
    try {
      fileStream = new BufferedInputStream(new FileInputStream(inputFile));
      return writeDatData(output, fileStream, rangeStart, rangeEnd, fileName, parentPath);
    } catch (IOException ex) {
      throw new FontException("DatUtil", ex, inputFile);
    } finally {
      output.close();
      if (fileStream != null) {
        try {
          fileStream.close();
        } catch (IOException ex2) {
          Log.error("DatUtil", ex2);
        }
      }
    }
  }

  private static String writeDatData(TapeStream output, BufferedInputStream biStream, long rangeStart, long rangeEnd, String fileName, String parentPath) throws IOException {
    String fileInfo;
    int[][] decodeBuffers;
    int format = output.getFormat();
    // A name already ending in .cmt, in any case, is used as the info string; others get a
    // "*CMT\t" prefix.
    if (fileName.toLowerCase().endsWith(".cmt")) {
      fileInfo = fileName;
    } else {
      fileInfo = "*CMT\t" + fileName;
    }
    output.open(fileInfo, parentPath, rangeStart);
    long pos = 0L;
    while (pos < rangeStart) {
      ++pos;
      biStream.read();
    }
    // Every byte in range goes to the tape, but only as many as fit the first decode buffer are
    // also kept, and decodeFormat gets that kept count with the full length and stream format to
    // label the block.
    int[] decodeBuf = (decodeBuffers = TapeLoader.createDecodeBuffers())[0];
    int pos2 = 0;
    long i = rangeStart;
    while (i < rangeEnd) {
      int b = biStream.read();
      output.write(b);
      if (pos2 < decodeBuf.length) {
        decodeBuf[pos2++] = b;
      }
      ++i;
    }
    output.flushBlock(TapeLoader.decodeFormat(decodeBuffers, pos2, (int)(rangeEnd - rangeStart), format, fileName));
    return "";
  }

  /**
   * TK8 images must be exactly 1024 bytes; anything else throws before the file is opened.
   */
  public static String writeTk8File(TapeStream output, File inputFile) throws FontException {
    if (inputFile.length() != 1024L) {
      throw new FontException("Tk8Util", "Bad TK8 File", inputFile);
    }
    String fileInfo;
    String parentPath = inputFile.getParent();
    String fileName = inputFile.getName();
    BufferedInputStream fileStream = null;
    try {
      fileStream = new BufferedInputStream(new FileInputStream(inputFile));
      return writeTk8Data(output, fileStream, fileInfo = "*TK8\t" + fileName, parentPath);
    } catch (IOException ex) {
      throw new FontException("Tk8Util", ex, inputFile);
    } finally {
      output.close();
      if (fileStream != null) {
        try {
          fileStream.close();
        } catch (IOException ex3) {
          Log.error("Tk8Util", ex3);
        }
      }
    }
  }

  private static String writeTk8Data(TapeStream output, BufferedInputStream biStream, String fileInfo, String parentPath) throws IOException {
    // The mark and data format are set before open so they apply to this block.
    output.addMark(19200);
    output.setDataFormat(1);
    output.open(fileInfo, parentPath, -1L);
    // Header bytes 80 00 83 FF give the load range 8000-83FF named in the block label.
    output.write(128);
    output.write(0);
    output.write(131);
    output.write(255);
    // Starts at -514, the negated sum of 0x80, 0x00, 0x83 and 0xFF, then adds each data byte XOR
    // 255 and keeps the low byte; the loop runs 1024 times, once per address.
    int checksum = -514;
    for (int addr = 32768; addr < 33792; ++addr) {
      int b = biStream.read();
      checksum += b ^ 255;
      output.write(b);
    }
    checksum &= 255;
    output.write(checksum);
    output.flushBlock(TapeStream.appendCodeWith("TK-80:MONITOR", 1, TapeStream.bracket("8000-83FF")));
    output.addMark(-1);
    return "[TK-80:MONITOR]";
  }
}
