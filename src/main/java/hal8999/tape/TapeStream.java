/*
 * Stores a cassette tape image as an ordered list of entries (text, title labels, index marks,
 * blank, space and mark gaps, format changes and data blocks), built with the add, label and
 * open/write/flushBlock calls, and plays it back in one of two modes. In byte mode, read returns
 * stored data bytes and the seek methods move between blocks and titles through processEntry and
 * seekToEntry. In tone mode, started by prepareReading, read returns samples drawn from a
 * ToneFormat, and loadNextFrame frames each byte with start, parity and stop bits as laid out by
 * computeBitTiming. Both modes share entryIndex, labelIndex, blockIndex, blockPos and the status
 * bits, which accumulate until getStatus clears them. prepareReading must run before tone-mode
 * reads because it fills the per-entry tables used by the getters and title seeks.
 */
package hal8999.tape;

import hal8999.font.FontException;
import hal8999.font.Log;

public final class TapeStream {

	// ------------------------ Structure ------------------------
	//
	// entry codes:
	//   0 text, 1 label, 2 index mark, 3 blank, 4 space, 5 mark,
	//   6 data format, 7 data block
	//
	// int[][]	-> entries						{code,v}
	// String[]	-> texts
	// String[][] -> labels						{name,note,subtitle,comment}
	// int[][]	-> blocks						data
	// String[]					-> blockNames
	// String[]					-> filenames
	// String[]					-> filetypes
	// long[]					-> fileLengths
	//
	// int[]			byteBuffer
	// int				bufferLength
	// String			filename/type
	// long				filelength
	// --

	// status bits raised by each entry code
	private static final int[]
	codeFlags = {
		0,				// [0] Text
		0x20,			// [1] InfoLabel
		0x10,			// [2] IndexMark
		0x08,			// [3] Blank
		0x04,			// [4] Space
		0x02,			// [5] Mark
		0,				// [6] ParamSet
		0x01,			// [7] Data
	};

// ------------------------
// bitCount 用テーブル


	private static int[] bitCounts = new int[256];

	static {
		String[] entryTags = {"*LABEL", "*TITLE", "*INDEX", "*BLANK", "*SPACE", "*MARK", "*USART", "*DATA"};

		// Number of one bits in each 4-bit value 0 to 15.
		int[] table = {0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4};

		for (int i=0; i<256; i++) {
			// Counts set bits of a byte by adding its two nibble counts, e.g. 0xB5: table[0xB]=3
			// plus table[5]=2 gives 5; loadNextFrame uses this for parity.
			bitCounts[i] = table[i>>>4] + table[i&15];
		}
	}

	// -------------------------
	// Exception wrapper
	// -------------------------

	private static void throwError(String msg) throws FontException {
		throw new FontException(
			"Cassette",
			msg
			);
	}

	// -------------------------
	// length defaults (-1 -> default)
	// -------------------------

	private static int blankOrDefault(int t) {
		// A length of -1 means unspecified and becomes 4800; both the stored gap entries and the
		// tone-mode sample counts go through these helpers.
		return (t == -1) ? 4800 : t;
	}
	private static int spaceOrDefault(int t) {
		return (t == -1) ? 4800 : t;
	}
	private static int markOrDefault(int t) {
		return (t == -1) ? 4800 : t;
	}
	/**
	 * An unspecified format becomes 0, which formatString shows as "<*,8N>" and computeBitTiming
	 * reads as 8 data bits without parity.
	 */
	private static int formatOrDefault(int fm) {
		return (fm == -1) ? 0 : fm;
	}

	// -------------------------
	// format / range text helpers
	// -------------------------

	public static String appendFormat(String text, int fm) {
		return new StringBuffer().append(text).append(formatString(fm)).toString();
	}

	public static String appendCodeWith(String text, int fm, String tail) {
		return new StringBuffer().append(text).append(formatString(fm)).append(tail).toString();
	}

	/**
	 * Fields of fm: low 5 bits speed, bits 5-7 data bits, bits 8-11 parity. E.g. 0x126 gives
	 * "<1200" and ",7O>", so "<1200,7O>".
	 */
	public static String formatString(int fm) {
		int f = formatOrDefault(fm);
		return new StringBuffer().append(speedString(f)).append(frameString(f)).toString();
	}

	/**
	 * Unlike formatString, -1 is not replaced here, so an unknown speed or frame shows as "<?" or
	 * "8:?>".
	 */
	public static String speedFrameString(int speedCode, int frameCode) {
		return new StringBuffer().append(speedString(speedCode)).append(frameString(frameCode)).toString();
	}

	private static String speedString(int fm) {
		if (fm == -1) {
			return "<?";
		}
		// Speed codes 0 and 15 to 31 fall to "<*".
		switch (fm & 0x1F) {
			case 1:  return "<110";
			case 2:  return "<220";
			case 3:  return "<150";
			case 4:  return "<300";
			case 5:  return "<600";
			case 6:  return "<1200";
			case 7:  return "<2400";
			case 8:  return "<450";
			case 9:  return "<900";
			case 10: return "<1800";
			case 11: return "<125";
			case 12: return "<250";
			case 13: return "<500";
			case 14: return "<1000";
			default: return "<*";
		}
	}

	private static String frameString(int fm) {
		if (fm == -1) {
			return "8:?>";
		}

		String bits;

		// Field values 0x80 and above also fall to 8 data bits, matching computeBitTiming.
		switch (fm & 0xE0) {
			case 0x20  : bits = ",7"; break;
			case 0x40  : bits = ",6"; break;
			case 0x60  : bits = ",5"; break;
			default    : bits = ",8"; break;
		}

		// 0x100 is odd and 0x200 even parity; any other value, including 0x300, prints as none.
		switch (fm & 0xF00) {
			case 0x100 : return new StringBuffer().append(bits).append("O>").toString();
			case 0x200 : return new StringBuffer().append(bits).append("E>").toString();
			default    : return new StringBuffer().append(bits).append("N>").toString();
		}
	}

	public static String describeIndex(int[] data, int count) {
		return new StringBuffer(" [").append(Log.codesToString(data, count, data.length)).append("]").toString();
	}

	public static String describeArray(int[] data) {
		return new StringBuffer(" [").append(Log.codesToString(data, 6, 12)).append("]").toString();
	}

	public static String bracket(String text) {
		return new StringBuffer(" [").append(text).append("]").toString();
	}

	/**
	 * end is exclusive, so end-1 is printed; a negative end prints "????".
	 */
	public static String describeSpan(int start, int end) {
		return new StringBuffer(" [").append(Log.hex(start, 2)).append("-")
				.append(end < 0 ? "????" : Log.hex(end - 1, 2)).append("]").toString();
	}

	public static String describeNamedSpan(String name, int start, int end) {
		return new StringBuffer(" [").append(name).append(":").append(Log.hex(start, 2)).append("-")
				.append(end < 0 ? "????" : Log.hex(end - 1, 2)).append("]").toString();
	}

	/**
	 * Unlike describeSpan, a negative end is not checked; end-1+extra follows in parentheses as
	 * the guessed end.
	 */
	public static String guessedRangeString(int start, int end, int extra) {
		end--;
		return new StringBuffer(" [").append(Log.hex(start, 2)).append("-").append(Log.hex(end, 2)).append("(")
				.append(Log.hex(end + extra, 2)).append("?)]").toString();
	}

	public static String rangeWithString(int start, int end, int value) {
		return new StringBuffer(" [").append(Log.hex(start, 2)).append("-")
				.append(end < 0 ? "????" : Log.hex(end - 1, 2)).append(",")
				.append(Log.hex(value, 2)).append("]").toString();
	}

	public static String describeByteCount(int count) {
		return new StringBuffer(" (").append(count).append("byte)").toString();
	}

	public static String byteSumString(int count, int extra) {
		return new StringBuffer(" (").append(count).append(" + ").append(extra).append("byte)").toString();
	}

	// ---------------------------------------------------------------------------
	// private Ivars
	// ---------------------------------------------------------------------------

	private int[][]				entries;	// code, value
	/**
	 * Each entry is {code, value}: value indexes texts, labels or blocks for codes 0, 1 and 7, is
	 * a length for codes 3 to 5, a count for code 2 and a format word for code 6.
	 */
	private int					entryCount;

	private String[]			texts;
	private int					textCount;

	/**
	 * Each label is a String[4] of name, note, subtitle and comment; slots other than the name
	 * stay null until set.
	 */
	private String[][]			labels;
	private int					labelCount;
	
	private int[][]				blocks;
	private String[]			blockNames;

	private String[]	filenames;
	private String[]	filetypes;
	private long[]	fileLengths;
	/**
	 * Shared count for blocks, blockNames, filenames, filetypes and fileLengths, which flushBlock
	 * grows and fills together.
	 */
	private int					blockCount;

	// block buffer
	private int[]				byteBuffer;
	/**
	 * -1 while no block is open; open sets it to 0 and flushBlock back to -1.
	 */
	private int				 	bufferLength;
	private String				filename;
	private String				filetype;
	private long				fileLength;

	// ---- block writting
	private int			 blockIndex = 0;

	// ---- Seeking
	private int					labelIndex = 0;
	/**
	 * Event bits: 0x80 wrap to the first entry, 0x20 label, 0x10 index mark, 0x08 blank, 0x04
	 * space, 0x02 mark, 0x01 data; they build up until getStatus clears them.
	 */
	private int						status;
	private int			entryIndex;
	/**
	 * Next byte to take from blocks[blockIndex].
	 */
	private int					blockPos;
	/**
	 * Sum of gap lengths processed since the last label or seek in byte mode.
	 */
	private int			pendingDelay;
	/**
	 * Format word read by computeBitTiming; processEntry sets it to -1 at a label.
	 */
	private int			baudCode;
	/**
	 * 1-based number of the current block within its title; 0 right after a label.
	 */
	private int					blockNumber;

	/**
	 * Bits of the flag built in dump that cause a block name to be listed.
	 */
	private int					statusMask;
	private int			format =-1;


// Tone

	private boolean reading;

	private ToneFormat tone;
	/**
	 * Rate from tone.rateOf for the baud code given to prepareReading, later passed to
	 * tone.selectRate.
	 */
	private int dataBaud;

	private int				cyclesLeft;
	private int				sampleIndex;
	private int[]			samples;

	/**
	 * Length minus one of the run of tone.mode samples played after a title seek; -1 when none.
	 */
	private int				pulseTotal;
	/**
	 * read returns tone.mode while this is 0 or more, counting it down.
	 */
	private int				pulseLeft = -1;

	// ---- seek after help
	private int[]			startOfTitle;
	/**
	 * Tables built by prepareReading with one slot per entry: the jump target for nextLabel, the
	 * title index, the block number in the title and the block group.
	 */
	private int[]			labelOfEntry;
	private int[]			blockNumberOfEntry;
	private int[]			blockOfEntry;
	private int				currentEntry;  // read()
	/**
	 * Label (0x20) and data (0x01) bits that may still be reported: findNextBlock clears a bit
	 * after reporting it early and read sets it again on reaching the entry, so each is reported
	 * once. Seeks reset it to 0xFF.
	 */
	private int 			lastStatus = 0xFF;

	// ---- bit timing

	private int				pulseCount;
	/**
	 * Frame layout from computeBitTiming: pulseCount repeats per bit, parityMode -1 none, 1 odd, 0
	 * even; startBit counts bits through the first stop bit and frameBits the whole frame.
	 */
	private int				dataBits;
	private int				parityMode;
	private int				leadOnes;
	private int				frameMask;
	private int				startBit;
	private int				frameBits;
	private int				remaining;

	private int				currentWord;
	private int				wordBitLeft;


	// ---------------------------------------------------------------------------
	// TapeStream コンストラクタ
	// ---------------------------------------------------------------------------

	public TapeStream(int statusMask) {

		bufferLength = -1;

		this.statusMask = statusMask;

		// Starting capacities; the add methods grow these through the Log helpers when full.
		entries = new int[32][];
		texts = new String[16];
		labels = new String[16][];

		blocks = new int[16][];
		blockNames = new String[16];

		filenames = new String[16];
		filetypes = new String[16];
		fileLengths = new long[16];

		// Starts at 64K values and grows by 32K in write.
		byteBuffer = new int[1024*64];
	}

	public TapeStream() {
		// With mask 0xFF, dump lists every block name, since its flag is never zero at a data
		// entry.
		this(0xFF);
	}

	// ---------------------------------------------------------------------------
	// bulk entry writting
	// ---------------------------------------------------------------------------

	private void addEntry(int code, int v) {

		if (entryCount == entries.length) {
			entries = Log.growIntTables(entries, 32);
		}

		entries[entryCount] = new int[] {code, v};
		entryCount++;
	}

	private void addOrMergeEntry(int code, int v) {
		// Consecutive gaps of one kind merge by summing, e.g. addBlank(100) then addBlank(-1)
		// leave one blank of 4900; any other entry between them keeps them apart.
		int last = entryCount-1;

		if (last < 0 || entries[last][0] != code) {
			addEntry(code, v);
		}
		else {
			entries[last][1] += v;
		}
	}

	public final void addText(String text) {
		
		if (textCount == texts.length) {
			texts = Log.growStrings(texts, 16);
		}

		texts[textCount] = text;
		// The entry value is the text's index, not the text.
		addEntry(0, textCount);
		textCount++;
	}

	public final void beginLabel(String name) {

		if (labelCount == labels.length) {
			labels = Log.growStringTable(labels);
		}

		labels[labelCount] = new String[4];

		labels[labelCount][0] = name;

		addEntry(1, labelCount);
		labelCount++;
	}

	public final void appendLabelName(String str) {

		if (labelCount == 0) {
			return;
		}

		// Appends to the newest label's note slot, the first call storing the string as is; with
		// no label the call is ignored.
		if (labels[labelCount-1][1] == null) {
			labels[labelCount-1][1] = str;	
		}
		else {
			labels[labelCount-1][1] = new StringBuffer()
					.append(labels[labelCount-1][1])
					.append(str)
					.toString();
		}
	}

	public final void setLabelSubtitle(String str) {

		if (labelCount == 0) {
			return;
		}

		labels[labelCount-1][2] = str;	
	}

	public final void setLabelComment(String str) {

		if (labelCount == 0) {
			return;
		}

		labels[labelCount-1][3] = str;	
	}
 
	public final void open(String name, String type, long length) {


		// A second open before flushBlock is ignored, so the first name, type and length stay with
		// the block.
		if (bufferLength >= 0) {
			return;
		}

		bufferLength = 0;

		filename = name;
		filetype = type;
		fileLength = length;
	}

	public final void write(int b) {

		// Bytes written while no block is open are dropped.
		if (bufferLength == -1) {
			return;
		}

		if (bufferLength == byteBuffer.length) {
			byteBuffer = Log.growInts(byteBuffer, 1024*32);
		}

		byteBuffer[bufferLength++] = b;

		return;
	}


	public final void flushBlock(String name) {

		if (bufferLength == -1) {
			return;
		}

		// count snapshots the buffered length before bufferLength is reset below.
		final String	  filename = this.filename;
		final String	  filetype = this.filetype;
		final long		   length  = this.fileLength;
		final int[]	 		buffer = this.byteBuffer;
		final int			  count = bufferLength;


		if (bufferLength != -1 && count != 0) {

			// An exact-size copy lets byteBuffer be reused for the next block.
			final int[] copy = new int[count];
			for (int i=0; i<count; i++) {
				copy[i] = buffer[i];
			}

			if (copy.length != 0) {

				if (blockCount == blocks.length) {

					blocks = Log.growIntTables(blocks, 16);
					blockNames = Log.growStrings(blockNames, 16);

					filenames = Log.growStrings(filenames, 16);
					filetypes = Log.growStrings(filetypes, 16);
					fileLengths = Log.growLongs(fileLengths, 16);
				}

				blocks[blockCount] = copy;
				blockNames[blockCount] = name;

				filenames[blockCount] = filename;
				filetypes[blockCount] = filetype;

				// share one instance for equal file types
				if (filetype != null) {
					// Reuses an earlier equal filetype String so blocks of one type share an
					// instance; the loop stops early if this exact instance is already stored.
					for (int i=0; i<blockCount && filetype != filetypes[i]; i++) {
						if (filetype.equals(filetypes[i])) {
							filetypes[blockCount] = filetypes[i];
							break;
						}
					}
				}

				fileLengths[blockCount] = length;

				// Only a non-empty buffer creates a block and a code 7 entry; an empty one is just
				// closed.
				addEntry(7, blockCount);
				blockCount++;
			}
		}

		// finish

		this.bufferLength = -1;
	}

	public final void close() {
		// The final block gets a null name.
		flushBlock(null);
	}


	// ---------------------------------------------------------------------------
	// bulk entries
	// ---------------------------------------------------------------------------

	public final void addIndexMark(int count) {
		// Index marks are not merged; each call adds its own entry.
		addEntry(2, count);
	}

	public final void addBlank(int bytes) {
		addOrMergeEntry(3, blankOrDefault(bytes));
	}

	public final void addSpace(int samples) {
		addOrMergeEntry(4, spaceOrDefault(samples));
	}

	public final void addMark(int samples) {
		addOrMergeEntry(5, markOrDefault(samples));
	} 

	public final void setDataFormat(int fm) {

		format = fm;
		addEntry(6, fm);
	}

	public final void setFormatDefault(int fm) {

		int fmf = fm;

		if (fm == -1) {
			fmf = 0x00;
		}

		// Keeps the data-bit and parity fields and forces speed code 5 ("<600"); e.g. 0x126
		// becomes 0x125, and -1 becomes 0x05.
		format = fmf & 0xFE0 | 0x05;

		addEntry(6, format);
	}

	public final void setFormat(int speedCode, int bit, int parity) {

		int fm;

		// All three unspecified store -1, the same as an unset format.
		if (speedCode == -1 && bit == -1 && parity == -1) {
			fm = 0xFFFFFFFF;
		}
		else {

			int	na = (speedCode != -1) ? speedCode : 0;
			int	nb = (bit != -1) ? bit : 0;
			int	nc = (parity != -1) ? parity : 0;

			// Missing fields become 0 and each argument is masked to its own field, so bit and
			// parity are passed already shifted; e.g. setFormat(6, 0x20, 0x200) stores 0x226,
			// shown as "<1200,7E>".
			fm = na & 0x1F | nb & 0xE0 | nc & 0xF00;
		}

		format = fm;

		addEntry(6, fm);
	} 

	public final int getFormat() {
		return format;
	}

	// =============================================================================
	// dump
	// =============================================================================
	//
	//   samples     pulse table of the current bit
	//   cyclesLeft  how many more times the table is played for this bit
	//   currentWord remaining bits of the current frame
	//   wordBitLeft number of bits left in the frame

	public final String dump() {
    
		int mask = statusMask;
    
		int lNumLen =  Log.digitCount(labelCount);
		String blank;
		String prefix; 

		StringBuffer log = new StringBuffer();

		int flag;

		// A zero mask lists no block names, so label lines get a deeper indent.
		if (mask == 0) {
			prefix = "  #";
			blank = "    ";
		}
		else {
			prefix	 =	  "#";
			blank = "  ";
		}

		// flag collects bits of labels and gaps since the last block; starting at 0x80 lists the
		// first block when the mask has that bit.
		flag = 0x80;

		for (int n = 0; n < entryCount; n++) {

		 int v  = entries[n][1];

		 // Format entries print nothing and leave flag unchanged.
		 switch (entries[n][0]) {
 
			case 0:	// text
				log.append(texts[v]).append('\n');
				break;

			case 1:	// label
				// Label line: prefix, 1-based number padded to lNumLen, name; the note follows,
				// each line indented.
				log.append(prefix).append(Log.pad(' ',v+1,lNumLen)).append(" : ")
				   .append(labels[v][0]).append('\n');
				if (v != -1) {
					if (labels[v][1] != null)
						log.append(Log.indentLines(labels[v][1],blank)).append('\n');
				}
				flag |= 0x20;
				break;

			case 2:	// index mark
				flag |= 0x10;
				break;

			case 3:	// blank
				flag |= 0x08;
				break;

			case 4:	// space
				flag |= 0x04;
				break;

			case 5:	// mark
				flag |= 0x02;
				break;

			case 7:	// data

				// E.g. mask 0xFE with label, blank, block A, block B lists A (flag 0xA8) but not B
				// (flag 0x01).
				if ((flag & mask) > 0) {
					log.append("  ").append(blockNames[v]).append('\n');
				}
				// A directly following block is listed only when the mask has bit 0x01.
				flag = 0x01;
				break;
		 }

		}

		return log.toString();
  }


	// ---------------------------------------------------------------------------
	// label name getter
	// ---------------------------------------------------------------------------
 
	public final String[] getLabelNames() {

		String[] arrayOut = new String[labelCount];

		for (int n=0; n<labelCount; n++) {
			arrayOut[n] = labels[n][0];
		}

		return arrayOut;
	}

	public final String getLabelName() {
		return getLabelFrame(0);
	}

	public final String getLabelNote() {
		return getLabelFrame(1);
	}

	public final String getLabelSubtitle() {
		return getLabelFrame(2);
	}

	public final String getLabelComment() {
		return getLabelFrame(3);
	}

	private String getLabelFrame(int index) {

		// Tone mode uses the title recorded for the entry being played or announced; an index past
		// the end is clamped to the last label.
		int label = reading ? labelOfEntry[currentEntry] : labelIndex;

		if (label >= labelCount) {
			label = labelCount - 1;
		}
		return labels[label][index];
	}
	
	public final int getLabelNumber() {
		return (reading ? labelOfEntry[currentEntry] : labelIndex)+1;
	}

	public final int getBlockIndex() {
		return reading ? blockNumberOfEntry[currentEntry] : blockNumber;
	}

	public final int getProgressPercent() {

		if (reading) {
			// 999 signals that no data block is playing.
			if (entries[entryIndex][0] != 7) {
				return 999;
			}

			if (blockPos == blocks[blockIndex].length) {
				return 100;
			}
			else if (blockPos <= 1) {
				return 0;
			}

			int p = (blockPos * 100) / blocks[blockIndex].length;

			      // Values inside the block are kept in 1..99, so 0 and 100 mean only start and
			      // end; e.g. blockPos 2 of 300 gives 0, raised to 1.
			      if (p ==   0) { p =  1; }
			 else if (p == 100) { p = 99; }

			 return p;
		}
		else {
			return computeProgress();
		}
	}

	private int computeProgress() {

		int p;

		// Byte mode reports 0 only at blockPos 0.
		if (blockPos == 0) {
			p = 0;
		}
		else if (blockPos == blocks[blockIndex].length) {
			p = 100;
		}
		else {
			p = (blockPos * 100) / blocks[blockIndex].length;

			      if (p ==   0) { p =  1; }
			 else if (p == 100) { p = 99; }
		}

		return p;
	}

	public final String getBlockName() {
		// Tone mode indexes blockNames by the group number prepareReading stored for the current
		// entry.
		return reading ? blockNames[blockOfEntry[currentEntry]] : blockNames[blockIndex];
	}

	// ---------------------------------------------------------------------------
	// read
	//   reading: next wave sample, otherwise next data byte
	// ---------------------------------------------------------------------------

	public final int read() {
		int b;

		// Lead-in first: tone.mode is returned until pulseLeft drops below 0.
		if (reading) {
			if (pulseLeft >= 0) {
				pulseLeft--;
				return tone.mode;
			}
		}
		else {
			// Byte mode: at the end of a block, moves to the next data entry, wrapping to the
			// start of the tape.
			b = blocks[blockIndex][blockPos];
			blockPos++;
			if (blockPos == blocks[blockIndex].length) {
				seekToEntry(entryIndex+1);
			}
			return b;			
		}


		// current entry exhausted: go on to the next entry that produces samples

		if (remaining == -1) {

			while (true) {

				entryIndex++;

				// Wrapping resets title and block numbering and raises 0x80.
				if (entryIndex == entryCount) {
					entryIndex =  0;
					labelIndex =  0;
					blockNumber   =  0;

					status   |= 0x80;
				}

				int      v = entries[entryIndex][1];

				formatChange: {
					switch (entries[entryIndex][0]) {

					 // A label is reported only if findNextBlock has not already done so; it
					 // cancels any lead-in and, through v = -1, resets timing to the default
					 // format.
					 case 1:	// label
						 labelIndex    = v;
						 blockNumber   = 0;
						 status	  |= 0x20 & lastStatus;
						 lastStatus   |= 0x20;

						 v = -1;
						 pulseLeft   = -1;
						 pulseTotal = -1;

						 break formatChange;

					 case 2:	// index mark
						 status |= 0x10;
						 continue;

					 case 3:	// blank
						 status   |= 0x08;

						 v = blankOrDefault(v);
						 // remaining holds the count minus one, and a zero-length gap is skipped;
						 // findNextBlock points the getters at the next block while the gap plays.
						 remaining = tone.scale(v)-1;
						 if (remaining == -1) {
							 continue;
						 }
						 findNextBlock();
						 break;

					 case 4:	// space
						 status   |= 0x04;

						 v = spaceOrDefault(v);
						 // Space plays quarterCount(v) full passes of tone.leadTone.
						 remaining = tone.quarterCount(v)-1;
						 if (remaining == -1) {
							 continue;
						 }
						 findNextBlock();
						 break;

					 case 5:	// mark
						 status   |= 0x02;

						 v = markOrDefault(v);
						 // Mark plays halfCount(v) full passes of tone.trailTone.
						 remaining = tone.halfCount(v)-1;
						 if (remaining == -1) {
							 continue;
						 }
						 findNextBlock();
						 break;

					 case 6:	// data format
						 break formatChange;

					 case 7:	// data
						 currentEntry = entryIndex;
						 blockNumber++;

						 blockIndex = v;
						 blockPos  = 0;

						 status   |= 0x01 & lastStatus;
						 lastStatus   |= 0x01;

						 // remaining starts at the block length and loadNextFrame takes one per
						 // byte, reaching -1 after the last frame has played.
						 remaining = blocks[blockIndex].length;

						 loadNextFrame();

						 break;

					 default:
						 continue;
					}

					// Reached only by gap and data entries; this unlabeled break leaves the while
					// loop and skips the timing update.
					sampleIndex = 0;
					break;
				}

				// Reached only through break formatChange, by label and format entries, before the
				// scan goes on.
				baudCode = formatOrDefault(v);
				computeBitTiming();
			}
		}

		switch (entries[entryIndex][0]) {

			case 3:
				b = tone.mode;
				remaining--;
				break;

			case 4:

				// Each full pass over the table uses one count of remaining.
				b = tone.leadTone[sampleIndex++];

				if (sampleIndex == tone.leadTone.length) {
					sampleIndex = 0;
					remaining--;
				}
				break;

			case 5:

				b = tone.trailTone[sampleIndex++];

				if (sampleIndex == tone.trailTone.length) {
					sampleIndex = 0;
					remaining--;
				}
				break;

			default:

				// Data: each bit plays its table pulseCount times, then the frame shifts to its
				// next bit, lowest first; after the last bit loadNextFrame loads the next byte.
				b = samples[sampleIndex++];

				if (sampleIndex == samples.length) {

					if (--cyclesLeft == 0) {

						if (--wordBitLeft == 0) {

							loadNextFrame();
						}
						else {
							currentWord >>>= 1;
							samples = tone.tables[currentWord & 1];
							cyclesLeft = pulseCount;
						}

					}

					sampleIndex = 0;
				}


		}

		return b;

	}

	// -------------------------------------------------
	// rewindToTitle 
	// -------------------------------------------------

	public final void rewindToTitle(int label) throws FontException {

		// Switches to byte mode; label is 1-based.
		reading = false;

		if (blockCount == 0) {
			throwError("No Data");
		}

		// findTitle returns true both when the title is missing and when it has no data block, and
		// both throw.
		if (findTitle(label)) {
			String detail = new StringBuffer("Title No.").append(label).toString();
			throw new FontException("Cassette", "Titlt/Data Not Found", detail);
		}
	}


	// -------------------------------------------------
	// skip Block For TapeList
	// -------------------------------------------------

	public final int skipBlock() {

		// Tone mode skips the rest of a data block only when 16 bytes or fewer remain, returning
		// that count; otherwise 0.
		if (reading) {

			if (entries[entryIndex][0] != 7)
				return 0;
			else {
				int remaining = blocks[blockIndex].length - blockPos;
				if (remaining <= 16) {

					advanceTo(entryIndex+1 == entryCount ? 0 : entryIndex+1);
					return remaining;
				}
				else {
					return 0;
				}
			}
		}
		else {

			// only at the start of a block directly after another block

			if (blockPos == 0) {
				
				// Walking back over format entries, the block must follow another block or
				// nothing; any other entry returns 0.
				for (int i=entryIndex-1; i>=0; i--) {
					if (entries[i][0] == 6) {
						continue;
					}
					else if (entries[i][0] == 7) {
						break;
					}
					else {
						return 0;
					}
				}
			}

			// Sums the rest of this block with following blocks separated only by format entries;
			// once the sum passes 16, nothing moves and minus the progress is returned. E.g. 10
			// bytes left, a format entry, a 5-byte block, then a blank: 15 bytes are skipped.
			int remaining = blocks[blockIndex].length - blockPos;

			int scan = entryIndex;

			do {
				if (remaining > 16) {
					return - computeProgress();
				}

				scan++;
				if (scan == entryCount) {
					scan = 0;
					break;
				}

				switch (entries[scan][0]) {
					case 6:
						continue;

					case 7:
						remaining += blocks[entries[scan][1]].length;
						continue;
				}

				break;
			}
			while (true);


			// Lands on the first data block at or after scan, wrapping.
			seekToEntry(scan);

			return remaining;
		}
	}

	// -------------------------------------------------
	// Seek
	// -------------------------------------------------

	public final void seekTitle(int title) {

		// An unknown title, or in byte mode one without data, falls back to title 1.
		if (reading) {
			seekToTitle(title);
		}
		else {
			if (findTitle(title)) {
				findTitle(1);
			}
		}
	}

	// returns true when the title has no data
	private boolean findTitle(int label) {

		// Callers number titles from 1, label indexes start at 0.
		label--;  // index

		entryIndex = 0;

		while (entryIndex < entryCount && (entries[entryIndex][0] != 1 || entries[entryIndex][1] != label)) {
			entryIndex++;
		}

		if (entryIndex == entryCount) {
			return true;
		}

		// Processes entries from the label until its first data block, leaving the position there;
		// another label or the end means the title has no data.
		while (entryIndex < entryCount) {
			if (processEntry()) {
				return false;
			}
			if (labelIndex != label) {
				break;
			}
			entryIndex++;
		}

		return true;
	}

	public final void nextLabel() {

		if (reading) {

			// lastStatus is reset so the new position is reported again before jumping to the
			// entry stored in startOfTitle.
			lastStatus = 0xFF;
   
			int startLabel = labelIndex;
   
			advanceTo(startOfTitle[entryIndex]);
   
			// Still on the same title, so the label bit is withdrawn.
			if (labelOfEntry[currentEntry] == startLabel) {
				status &= ~0x20;
			}
   
			// Starts a lead-in of tone.scale(9600) samples of tone.mode.
			pulseTotal = pulseLeft = tone.scale(9600)-1;
			return;
		}

		int startLabel = labelIndex;

		// Byte mode steps block by block until status shows a wrap, label, index mark, blank or
		// space (0xBC); blocks separated only by marks or format entries are passed over.
		do {
			seekToEntry(entryIndex+1);
		}
		while ((status & 0xBC) <= 0);

		if (labelIndex == startLabel) {
			// Same title: sets the index bit and clears the label bit, e.g. 0x21 becomes 0x11.
			status = (status | 0x20 | 0x10) ^ 0x20;
		}
		return;
	}

	public final void previousLabel() {

	 int startLabel;
	 int previousLabel;
	 int t;

		if (reading) {
			lastStatus = 0xFF;
   
			startLabel = labelIndex;

			t = pulseLeft;
  
			// pulseLeft counts down, so during the first half of the lead-in this goes back one
			// title, wrapping to the last; later it restarts the current one. With both at -1, -1
			// >> 1 is -1 and the previous title is chosen.
			if (t >= pulseTotal >> 1) {
				previousLabel = labelIndex - 1;
				if (previousLabel < 0) {
					previousLabel = labelCount - 1;
				}
			}
			else
				previousLabel = labelIndex;

			seekToTitle(previousLabel + 1);

			if (labelOfEntry[currentEntry] == startLabel) {
				status &= ~0x20;
			}

			pulseTotal = pulseLeft = tone.scale(9600)-1;

			return;
		}

		startLabel = labelIndex;

		// Only at the first byte of the title's first block does byte mode go back a title.
		if (blockNumber == 1 && blockPos == 0) {
			previousLabel = labelIndex - 1;
			if (previousLabel < 0) {
				previousLabel = labelCount - 1;
			}
		}
		else {
			previousLabel = labelIndex;
		}

		int e = 0;
		// A label that is not found leaves e at entryCount, which seekToEntry wraps to 0.
		while (e < entryCount && (entries[e][0] != 1 || entries[e][1] != previousLabel)) {
			e++;
		}

		labelIndex = previousLabel;
		blockNumber   = 0;

		seekToEntry(e);

		if (labelIndex == startLabel) {
			// The label bit just set by processing the label entry is toggled off and the index
			// bit set, reporting a restart of the same title.
			status = (status | 0x10) ^ 0x20;
		}                    

		return;
	}

	// --------------------------------------------------------	
	// seek to the next data block from the given entry
	// --------------------------------------------------------

	private void seekToEntry(int start) {

		// Stops on the first data entry at or after start, wrapping; passing entry 0 resets
		// numbering and raises 0x80.
		pendingDelay = 0;

		entryIndex = start;

		while (true) {

			if (entryIndex == entryCount) {
				entryIndex = 0;
			}

			if (entryIndex == 0) {
				labelIndex   = 0;
				blockNumber = 0;
				blockIndex = 0;
				status   |= 0x80;
			}

			if (processEntry()) {
				return;
			}

			entryIndex++;
		}
	}

	// returns true on a data block
	private boolean processEntry() {

		int v = entries[entryIndex][1];

		switch (entries[entryIndex][0]) {
		 case 1:
			labelIndex    = v;
			blockNumber   = 0;
			status	 |= 0x20;

			// A label drops the format set in the previous title.
			baudCode	 = -1;
			pendingDelay = 0;
			break;

		 case 2:
			status |= 0x10;
			break;

		 case 3:
			status   |= 0x08;
			pendingDelay += blankOrDefault(v);
			break;
  
		 case 4:
			status   |= 0x04;
			pendingDelay += spaceOrDefault(v);
			break;

		 case 5:
			status   |= 0x02;
			pendingDelay += markOrDefault(v);
			break;

		 case 6:
			baudCode = formatOrDefault(v);
			break;

		 case 7:
			blockNumber++;
			blockIndex = v;
			blockPos  = 0;
			status   |= 0x01;

			return true;
				  
		}

		return false;
	}

	// --------------------------------------------------------
	// status getter
	// --------------------------------------------------------

	public final int getStatus() {
		int s = status;
		// The bits are cleared on every call, so each event is returned once.
		status   = 0;
		return s;
	}


	// =============================================================================
	// wave output
	// =============================================================================

	public final static int[][] createBlockBuffers (int samples, int samples2) {

		// Slot 2 is the same array as slot 0; slot 3 is twice the length of slot 1.
		int[][] buffers = new int[4][];

		buffers[0] = new int[samples];
		buffers[1] = new int[samples2];
		buffers[2] = buffers[0];
		buffers[3] = new int[samples2 << 1];

		return buffers;	
	}

	public final void prepareReading(int label, ToneFormat tone, int baudCode) throws FontException {

		reading = true;

		this.tone = tone;

		this.dataBaud = tone.rateOf(baudCode);

		if (blockCount == 0) {
			throwError("No Data");
		}

		int currentTitle = -1;
		int blockInTitle = 0;
		int group = -1;

		// Per-entry tables read by the getters, nextLabel and previousLabel in tone mode.
		startOfTitle       = new int[entryCount];
		labelOfEntry         = new int[entryCount];
		blockNumberOfEntry = new int[entryCount];
		blockOfEntry         = new int[entryCount];

		int s;

		// forward pass: title, block number in title and block group of each entry

		for (int e=0; e<entryCount; e++) {

			s = entries[e][0];

			// A label starts a new title and group; each block after a title's first starts a new
			// group, so the first block shares its label's group. E.g. L0, B, M, B, L1, B get
			// groups 0, 0, 0, 1, 2, 2 and block counts 0, 1, 1, 2, 0, 1.
			if (s == 1) {
				currentTitle++;
				group++;

				blockInTitle = 0;
			}
			else if (s == 7) {
				if (blockInTitle > 0) {
					group++;
				}
				blockInTitle++;
			}

			labelOfEntry[e]       = (currentTitle == -1)  ? 0 : currentTitle;
			blockNumberOfEntry[e] = blockInTitle;
			blockOfEntry[e]       = (group == -1)     ? 0 : group;
		}

		// backward pass: first entry of each group and block number of non-data entries

		int groupStart = 0;
		// c is 1 while walking back from a block over marks, format or text, so these entries, and
		// the next label, index mark, blank or space, take the number of the block they lead into;
		// that entry then sets c to 0. In the example M gets 2 and L1 gets 1.
		int c = 0;
		int lastGroup = blockOfEntry[entryCount-1];

		for (int e=entryCount-1; e>=0; e--) {

			s = entries[e][0];

			if (s == 7) {

				startOfTitle[e] = groupStart;
				c = 1;
			}
			else {
				int number = blockNumberOfEntry[e] + c;
				// A count of 0 with no block following is raised to 1.
				if (number == 0) {
					number = 1;
				}

				blockNumberOfEntry[e] = number;

				// groupStart moves to e+1 when a non-data entry's group differs from the last
				// seen, and each entry stores the current value, 0 meaning the start; the example
				// gives 3, 3, 3, 0, 0, 0.
				if (lastGroup != blockOfEntry[e]) {
					lastGroup = blockOfEntry[e];
					groupStart = e+1;
				}

				startOfTitle[e] = groupStart;

				if ((codeFlags[s] & 0xBC) != 0) {
					c = 0;
				}
			}
		}

		if (locateTitle(label)) {
			String detail = new StringBuffer("Title No.").append(label).toString();
			throw new FontException("Cassette", "Titlt/Data Not Found", detail);
		}
	}


	// --------------------------------------------------------
	// seekTo for tone
	// --------------------------------------------------------

	private void seekToTitle(int title) {

		if (locateTitle(title))
			locateTitle(1);
	}

	// returns true when the title is not found
	private boolean locateTitle(int label) {

		lastStatus = 0xFF;

		label--;  // index
		
		entryIndex = 0;

		while (entryIndex < entryCount) {
			int t;
			if (entries[entryIndex][0] != 1 || (t = entries[entryIndex][1]) != label) {
				entryIndex++;
				continue;
			}

			labelIndex   = t;
			blockNumber = 0;
			status	 |= 0x20;

			// Timing starts from the default format; format entries passed by advanceTo update it.
			baudCode = formatOrDefault(-1);
			computeBitTiming();
			break;
		}

		if (entryIndex == entryCount) {
			return true;
		}

		advanceTo(entryIndex);

		// read returns tone.mode while pulseLeft runs from scale-1 down to 0, giving
		// tone.scale(9600) lead-in samples.
		pulseTotal = pulseLeft = tone.scale(9600)-1;

		return false;
	}


	// --------------------------------------------------------
	// advanceTo
	//   moves to the first entry from end on that produces samples
	// --------------------------------------------------------
 
	private void advanceTo(int end) {

		// Moves end forward, wrapping, to the first blank, space, mark or data entry (codeFlags
		// bits 0x0F).
		while ((codeFlags[entries[end][0]] & 0x0F) == 0) {
			end++;
			if (end == entryCount) {
				end = 0;
			}
		}

 // Steps from the entry after the current one up to end, applying each as read would so status,
 // numbering and timing match; remaining counts set for gaps on the way are overwritten, so only
 // end's count holds.
 do {

			entryIndex++;

			if (entryIndex == entryCount) {
				entryIndex = 0;
				labelIndex   = 0;
				blockNumber = 0;
				status   |= 0x80;
			}


	   int      v = entries[entryIndex][1];

	   switch (entries[entryIndex][0]) {
		 // A label falls through to the format case with v = -1, resetting timing to the default
		 // format.
		 case 1:
			labelIndex    = v;
			blockNumber   = 0;
			status	 |= 0x20;

			v = -1;

		 case 6:
			baudCode	  = formatOrDefault(v);
			computeBitTiming();
			break;

		 case 2:
			status |= 0x10;
			break;

		 case 3:
			status   |= 0x08;

			v = blankOrDefault(v);
			remaining = tone.scale(v)-1;

			break;

		 case 4:
			status   |= 0x04;

			v = spaceOrDefault(v);
			remaining = tone.quarterCount(v)-1;

			break;

		 case 5:
			status   |= 0x02;

			v = markOrDefault(v);
			remaining = tone.halfCount(v)-1;

			break;


		 case 7:

			blockNumber++;
			blockIndex = v;
			status   |= 0x01;

			remaining = blocks[blockIndex].length;

			break;

	   } 

	 } while (entryIndex != end);

		blockPos  = 0;
		sampleIndex = 0;

		// Ending on a block loads its first frame; ending on a gap points the getters at the next
		// block.
		if (entries[entryIndex][0] == 7) {
			currentEntry = entryIndex;
			loadNextFrame();
		}
		else {
			findNextBlock();
		}
	}

	// finds the entry used for label and block info while a gap is played

	private void findNextBlock() {

		// Scans forward, wrapping, for the block the getters report while a gap plays; label and
		// data bits are reported here and cleared from lastStatus so read does not report them
		// again.
		currentEntry = entryIndex;

		do {

			currentEntry++;

			if (currentEntry == entryCount) {
				currentEntry = 0;
				status   |= 0x80;
			}


			switch (entries[currentEntry][0]) {
			 case 1:

				status |= 0x20 & lastStatus;
				lastStatus &= ~0x20;

				// A label stops the scan only when a data bit is already pending in status.
				if ((status & 0x01) != 0) {
					return;
				}
				continue;
			 case 7:
				status |= 0x01 & lastStatus;
				lastStatus &= ~0x01;
  
				return;
			}

		} while (true);
	}

	// -------------------------------------------------
	// loadNextFrame: loads the next byte as a bit frame
	// -------------------------------------------------

	private void loadNextFrame() {

		// Past the last byte only remaining is counted down, to -1, which makes read move on.
		if (blockPos == blocks[blockIndex].length) {
			remaining--;
			return;
		}

		currentWord = blocks[blockIndex][blockPos];
		blockPos++;
		remaining--;

		if (parityMode >= 0) {
			// The parity bit goes just above the data bits; e.g. 0x41 has two set bits, so odd
			// gives p = 1 and even p = 0.
			int p = (parityMode + bitCounts[currentWord]) & 1;

			currentWord = currentWord | p << dataBits;
		}

		if (blockPos == blocks[blockIndex].length) {

			// last byte: no trailing stop bits when a mark follows
			int i = 1 + entryIndex;
			int markFollows = 0;

			// Format entries after the block are skipped when checking for a following mark.
			while (i < entryCount && entries[i][0] == 6) {
				i++;
			}
      
			if (i < entryCount && entries[i][0] == 5) {
				markFollows = 1;
			}
      
			if (markFollows != 0) {
				// Shifting left puts the 0 start bit at bit 0; before a mark the frame ends after
				// one stop bit, at startBit bits.
				currentWord = currentWord << 1 | leadOnes;
				wordBitLeft    = startBit;
			}
			else {
				currentWord = currentWord << 1 | frameMask;
				wordBitLeft    = frameBits;
			}
		}
		else {
			// E.g. 8 bits, no parity, getStopBits() 2: frameMask 0xE00, so 0x41 becomes 0xE82,
			// sent as 0, then 1,0,0,0,0,0,1,0, then 1,1,1.
			currentWord = currentWord << 1 | frameMask;
			wordBitLeft    = frameBits;
		}


		// Bit 0 selects tone.tables[0] or [1] for the first bit.
		samples = tone.tables[currentWord & 1];
		cyclesLeft = pulseCount;
	}

	// -------------------------------------------------
	// computeBitTiming
	// -------------------------------------------------

	private void computeBitTiming() {

		pulseCount = tone.selectRate(baudCode, dataBaud);

		int dataBits;

		switch (baudCode & 0xE0) {
			case 0x20  : dataBits = 7; break;
			case 0x40  : dataBits = 6; break;
			case 0x60  : dataBits = 5; break;
			default    : dataBits = 8; break;
		}

		int code;

		// 0x100 is odd parity (1), 0x200 even (0), others none (-1), as in frameString.
		switch (baudCode & 0xF00) {
			default    : code = -1; break;
			case 0x100 : code =  1; break;
			case 0x200 : code =  0; break;
		}
		this.parityMode = code;

		int stopBits = tone.getStopBits();

		int addCode = (this.parityMode == -1) ? 0 : 1;
		// startBit counts start bit, data bits, optional parity and one stop bit; frameBits adds
		// tone.getStopBits() more.
		startBit   = 1 + dataBits + addCode + 1;
		frameBits   = startBit + stopBits;

		this.dataBits = dataBits;

		leadOnes = 0;
		int p;
		// Runs once, so leadOnes is the single bit startBit-1, the first stop bit after shifting.
		for (p=startBit-1; p<startBit; p++) {
			leadOnes |= 1 << p;
		}

		frameMask = leadOnes;
		// Adds ones from startBit to frameBits-1 for the remaining stop bits.
		for (; p<frameBits; p++) {
			frameMask |= 1 << p;
		}
	}

}
