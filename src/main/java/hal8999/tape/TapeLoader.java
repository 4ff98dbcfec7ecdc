package hal8999.tape;

import hal8999.blocks.KeyBuffer;
import hal8999.blocks.RelayDriver;
import hal8999.blocks.TapeImageWriter;
import hal8999.font.FontException;
import hal8999.font.Log;

import java.io.File;
import java.util.Arrays;

/**
 * This class is used to load tape from file.
 */
public final class TapeLoader {

	/**
	 * Opens the given tape file, and finds the title.
	 * @param file the tape file to open
	 * @param title the number of the title to start at
	 * @param target the subtitle code a .cas file picks its subtitle by, or null
	 * @return the open tape stream
	 * @throws FontException if it fails to open the file
	**/
	public static TapeStream openTape(File file, int title, final String target)
		throws FontException {
		TapeStream tape = createTape(file,target);
		//set the cursor to the title
		tape.rewindToTitle(title);
		return tape;
	}

	/**
	 * Opens the given tape file, and prepares it for reading.
	 * @param file the tape file to open
	 * @param title the number of the title to start at
	 * @param target the subtitle code a .cas file picks its subtitle by, or null
	 * @param format the tone format
	 * @param baudCode the default baud code
	 * @return the open tape stream
	 * @throws FontException if it fails to open the file
	**/
	public static TapeStream openTapeWithFilter(File file, int title, final String target,
		final ToneFormat format, int baudCode) throws FontException {
		TapeStream tape = createTape(file,target);
		//set the cursor to the title
		tape.prepareReading(title,format,baudCode);
		return tape;
	}

	/**
	 * Loads the tape file and returns a tape stream.
	 * @throws FontException if it fails to open the file
	**/
	private static TapeStream createTape(File file, final String target)
		throws FontException {
		TapeStream tape;
		//check format type
		final String path = file.getPath().toLowerCase();
		// Extensions are compared in lower case; any unlisted extension is read as a .dat file.
		if(path.endsWith(".cas")){
			//.cas file
			tape = new TapeStream(0);
			CasConverter.convert(tape,file,target);
		}else{
			//other supported format
			tape = new TapeStream(188);
			//write format description and call the writer for the supported format
			if(path.endsWith(".cmt")){
				writeHeader(tape,"CmtUtil : Version 6.5.39",file);
				CmtWriter.writeCmt(tape,file,-1L,-1L);
			}else if(path.endsWith(".t88")){
				writeHeader(tape,"T88Util : Version 6.3.1",file);
				RelayDriver.extractComment(tape,file,-1L,-1L);
			}else if(path.endsWith(".bas")){
				writeHeader(tape,"BasUtil : Version 6.1.1",file);
				BasExporter.exportFile(tape,file,-1L,null,-1,true);
			}else if(path.endsWith(".bin")){
				writeHeader(tape,"BinUtil : Version 6.0.1",file);
				TapeImageWriter.writeBinFile(tape,file,-1L,-1L,-1,null);
			}else if(path.endsWith(".cmu")){
				writeHeader(tape,"CmuUtil : Version 1.0.0",file);
				KeyBuffer.writeCmu(tape,file,-1L,-1L,null);
			}else if(path.endsWith(".n80")){
				writeHeader(tape,"N80Util : Version 6.0.0",file);
				N80Writer.writeN80(tape,file);
			}else{
				writeHeader(tape,"DatUtil : Version 6.0.1",file);
				TapeImageWriter.writeDatFile(tape,file,-1L,-1L);
			}
			tape.addText("================================================");
		}
		//return the tape stream
		return tape;
	}


	/**
	 * Tape format names.
	 */
	private static final String [] formatNames = {
		"unknownFormat",
		"Tsukumo:Diggie88",
		"BOTHTEC:IPL88",
		"PC-88/98:MONITOR",
		"YAMETE!!",
		"BondSoft:0x3A",
		"MONITOR",
		"MONITOR(9801)",
		"MONITOR(9801)",
		"WestSide:0x3C",
		"HudsonCOMPAC:FORM/PC",
		"TecnoSoft:0x3F",
		"CarryLab:JE6#Loader",
		"FujiOnkyo:0x6E",
		"DataFile",
		"PASOPIA:BASIC",
		"BondSoft:0xAA",
		"AMDEK:COMPU-MUSIC",
		"Enix:PacLand",
		"Hudson:MOMO",
		"BASIC:Header",
		"CarryLab:JE6#Data",
		"BASIC",
		"BASIC",
		"COMPU-MUSIC",
		"I/O:WBYTE",
		"PASOPIA:MONITOR",
		"BondSoft:YAMETE!!"
	};

	/*
	 * Byte patterns of the known formats. A negative entry matches any byte
	 * and stores it in the work buffer at the negated index.
	 */
	private static final int [][] formatPatterns; static {
	// A pattern's index is its type number and also indexes formatNames; names 22 to 27 are
	// reached only by remapping in decodeFormat.
	formatPatterns = new int[][]{
	{ 0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,
	  0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e,0x0f
	},
	{ 0x23,0x23,0x23,-0x06,-0x07,-0x08,-0x09,-0x0a,
	  -0x0b,0x3a,-0x01,-0x02,-0x03,0x3a
	},
	{ 0x24,0x24,0x24,0x3a,-0x01,-0x02,-0x03,-0x04
	},
	{ 0x24,0x24,0x24,-0x06,-0x07,-0x08,-0x09,-0x0a,
	  -0x0b
	},
	{ 0x3a,-0x01,-0x02,-0x03,0x3a,0x0c,0xd4,0x20,
	  0xd2,0x20,0xc3,0x20,0x20,0x20,0x21,0x20,
	  0x21,0x20,0x69,0x3a,0x00,0x00,0x3a
	},
	{ 0x3a,-0x01,-0x02,-0x03,0x3a,0x98
	},
	{ 0x3a,-0x01,-0x02,-0x03,0x3a,-0x04
	},
	{ 0x3a,-0x01,-0x02,-0x03,-0x04,-0x05,0x3a
	},
	{ 0x3a,-0x01,-0x02
	},
	{ 0x3c,-0x01,-0x02,-0x03,0x3c
	},
	{ 0x3e,-0x06,-0x07,-0x08,-0x09,-0x0a,-0x0b,-0x0c,
	  -0x0d,-0x0e,-0x0f,-0x10,-0x11,-0x12,-0x13,-0x14,
	  0x00,-0x01,-0x02,-0x03,-0x04,0x00
	},
	{ 0x3f,-0x01,-0x02,-0x03,0x3f
	},
	{ 0x4a,0x45,0x36
	},
	{ 0x6e,-0x01,-0x02,-0x03,0x6e
	},
	{ 0x9c,0x9c,0x9c,0x9c,0x9c,0x9c
	},
	{ 0xaa,0xaa,0xaa,0xaa,0xaa,0xaa,0xaa,0xaa,
	  0xaa,0xaa,-0x01,-0x02,0xd3,0xd3,0xd3,0xd3,
	  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,-0x06,-0x07,
	  -0x08,-0x09,-0x0a,-0x0b
	},
	{ 0xaa,-0x01,-0x02,-0x03,0xaa
	},
	{ 0xaa,0xaa,0xaa,0xaa,0xaa,0xaa,0xaa,0xaa,
	  0xaa,0xaa,-0x06,-0x07,-0x08,-0x09,-0x0a,-0x0b,
	  -0x0c,-0x0d,-0x0e,-0x0f,-0x10,-0x11,-0x12,-0x13,
	  -0x14,-0x15
	},
	{ 0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
	  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
	  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
	  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xaa,-0x06,
	  -0x07,-0x08,-0x09,-0x0a,-0x0b
	},
	{ 0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
	  0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3
	},
	{ 0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,
	  0xd3,0xd3,-0x06,-0x07,-0x08,-0x09,-0x0a,-0x0b
	},
	{ 0xff,0xff,0xff,0xff,-0x06,-0x07,-0x08,-0x09,
	  -0x0a,-0x0b
	}
	};
	//creates the index table for faster lookup
	patternIndex = new int[256][];
	int [] buffer = new int[formatPatterns.length];
	for(int code = 0, index, bufferIndex; code < 256; code++){
		// Pattern 0 is never indexed, so it never matches. Indices go in ascending order, so
		// patterns sharing a first byte are tried in table order and the first accepted wins.
		for(index = 1, bufferIndex = 0; index < formatPatterns.length; ++index){
			if(formatPatterns[index][0] == code) buffer[bufferIndex++] = index;
		}
		// The qualified name is needed because patternIndex is declared below; reading it by
		// simple name here would be an illegal forward reference. Codes without patterns get an
		// empty array.
		TapeLoader.patternIndex[code] = new int[bufferIndex];
		System.arraycopy(buffer,0,TapeLoader.patternIndex[code],0,bufferIndex);
	}
	}
	/**
	 * tab[basic:cmupc:grace:tk80:tkbs:tk85:mb68:orange].
	 */
	private static final String [] modeTypes = {
		"","\tfmt=basic","\tfmt=cmupc","\tfmt=grace",
		"\tfmt=tk80","\tfmt=tkbs","\tfmt=tk85","\tfmt=mb68",
		"\tfmt=orange"
	};
	/**
	 * Hex table.
	 */
	private static final int [] hexdigits = {
		0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,
		0x38,0x39,0x41,0x42,0x43,0x44,0x45,0x46
	};
	/**
	 * DAT EOF footer.
	 */
	private static final int [] datEof = {
		0x3a,0x30,0x30,0x30,0x30,0x30,0x30,0x30,
		0x31,0x46,0x46,0x0d,0x0a
	};
	/**
	 * DAT EOF header.
	 */
	private static final int [] datEofHeader = {
		0x3a,0x30,0x30,0x30,0x30,0x30,0x30,0x30,
		0x31
	};


	/**
	 * Builds the file ID with existing tape-stream data.
	 * @param buffer pre-allocated 2-dimensional[2] buffer for decoding (alloc by createDecodeBuffers())
	 * @param available # of available bytes in the first buffer
	 * @param dataSize total block size
	 * @param currentMode the format code passed on to the description
	 * @param baseComment the comment used when no format is recognized
	 * @return the newly built comment
	 */
	public static String decodeFormat(int [][] buffer, final int available, final int dataSize,
		final int currentMode, final String baseComment){
		final int [] tempbuf = buffer[0];
		final int [] workbuf = buffer[1];
		//create the decoded comment
		int pos;
		// Every start offset is tried in order; an earlier offset wins.
		for(int bufIndex = 0; bufIndex < available; bufIndex++){
			final int bufferedSize = available-bufIndex;
			int [] targetList;
			if((targetList = patternIndex[tempbuf[bufIndex]]) == null) continue;
			//try each pattern on the target list until we find some hit
			for(int patternCount = 0; patternCount < targetList.length; ++patternCount){
				//clear the captured fields
				Arrays.fill(workbuf,6,workbuf.length,0);
				int type = targetList[patternCount];
				final int [] currentPattern = formatPatterns[type];
				if(bufferedSize < currentPattern.length) continue;
				for(int patternPos = 0, dataIndex = bufIndex; patternPos < currentPattern.length;
					++patternPos, ++dataIndex){
					// Captures are stored as met, so a pattern failing later leaves slots 1 to 5
					// partly overwritten.
					if(currentPattern[patternPos] < 0){
						workbuf[-currentPattern[patternPos]] = tempbuf[dataIndex];
					}else if(currentPattern[patternPos] != tempbuf[dataIndex]){
						type = -1;
						break;
					}
				}
				if(type == -1) continue;
				switch(type){
					case 1: case 15: case 18:
						break;
					case 2:
						// check8 returns false when slots 1 and 2 plus the check byte in slot 3
						// sum to 0 modulo 256.
						if(!check8(workbuf,1,2,workbuf[3])){
							workbuf[6] = 0x3a;
							workbuf[0] = type;
							return TapeStream.appendCodeWith(
								formatNames[type],
								currentMode,
								addressRange(workbuf,dataSize));
						}
						continue;
					case 3:
						// Each captured byte is rotated right one bit, then negated: 0x03 gives
						// 0x81, then 0x7f. Zeros stay zero, so slot 12 still ends the name.
						if((workbuf[7] == 0x1d && workbuf[10] == 0x1d) ||
							(workbuf[6] == 'y' && workbuf[8] == 0x19)){
							type = 27;
							workbuf[12] = 0;
							//rotate right by one bit and negate each captured byte
							for(pos = 6; pos < workbuf.length; ++pos) workbuf[pos] = 0-(0xff&((workbuf[pos]>>>0x01)|(workbuf[pos]<<0x07)))&0xff;
						}
						workbuf[0] = type;
						// Trailing spaces in slots 7 to 11 are cleared; slot 6 is kept, and
						// nothing is stripped when it is a space.
						if(type == 3 && workbuf[6] != 0x20){
							//strip trailing spaces
							for(int findex = 11; findex > 6 && workbuf[findex] == 0x20; findex--) {
								workbuf[findex] = 0;
							}
						}
						return TapeStream.appendCodeWith(formatNames[type],
							currentMode,
							TapeStream.describeIndex(workbuf,6));
					case 5:
						// Pattern 5 has no capture for slot 4, so the 0x98 it matched is put there
						// for addressRange. Falls through to the checksum test below.
						if((workbuf[1] << 8 | workbuf[2]) == 0xea68){
							type = 6;
							workbuf[4] = 0x98;
						}
					case 6: case 9: case 11: case 13: case 16:
						if(!check8(workbuf,1,2,workbuf[3])){
							workbuf[0] = type;
							return TapeStream.appendCodeWith(formatNames[type],
								currentMode,
								(type == 6 ? addressRange(workbuf,dataSize) : TapeStream.describeByteCount(dataSize)));
						}
						continue;
					case 7:
						if(!check8(workbuf,1,4,workbuf[5])){
							// The four captured bytes form a 32-bit address; accepted only when
							// the length byte at offset 7 plus 9 equals the bytes left from this
							// offset.
							final int address = (workbuf[1] << 24 | workbuf[2] << 16 |
									 workbuf[3] << 8 | workbuf[4]);
							workbuf[0] = type;
							if(bufferedSize > 7 && tempbuf[bufIndex+7] + 9 == dataSize-bufIndex){
								return TapeStream.appendCodeWith(formatNames[type],
									currentMode,
									new StringBuffer()
										.append(TapeStream.describeNamedSpan(Log.hex(address>>>16,2),address,-1))
										.append(TapeStream.describeByteCount(dataSize)).toString());
							}
						}
						continue;
					case 8:
						// Needs slot 0 to hold 7 and the length byte plus 3 to fill the block; an
						// empty 3-byte block keeps type 8.
						if(workbuf[0] == 0x07 && workbuf[1]+3 == dataSize){
							if(dataSize > 3) type = 7;
							workbuf[0] = type;
							return TapeStream.appendCodeWith(formatNames[type],
								currentMode,
								TapeStream.describeByteCount(dataSize));
						}
						continue;
					case 10:
						// Both little-endian words, slots 1-2 and 3-4, must be nonzero.
						if((workbuf[2] << 8 | workbuf[1]) != 0 && (workbuf[4] << 8 | workbuf[3]) != 0) {
							break;
						}
						continue;
					case 17:
						// tailCheck8 passes when slot 15 equals slot 13 plus slot 14 modulo 256:
						// 0x12 and 0x34 need 0x46.
						if(workbuf[12] == 0x3a && !tailCheck8(workbuf,13,workbuf[15]) &&
							workbuf[16] == 0x3a){
							workbuf[0] = 25;
							return TapeStream.appendCodeWith(formatNames[25],
								currentMode,
								new StringBuffer().append(TapeStream.describeArray(workbuf))
										  .append(TapeStream.describeByteCount(dataSize)).toString());
						}
						// 26 is the pattern length, so this block holds nothing beyond the
						// captured fields.
						if(dataSize == 26){
							if(workbuf[6] == 0x0c && workbuf[7] == 0x00 && workbuf[8] == 0x01 &&
								workbuf[9] == 0xfe){
								workbuf[0] = 26;
								return TapeStream.appendCodeWith(formatNames[26],
									currentMode,TapeStream.describeByteCount(dataSize));
							}
							workbuf[0] = type;
							String desc = TapeStream.describeIndex(workbuf,6);
							//drop the first carriage return
							if((pos = desc.indexOf('\r')) >= 0){
								desc = new StringBuffer().append(desc.substring(0,pos))
											 .append(desc.substring(pos+1)).toString();
							}
							return TapeStream.appendCodeWith(formatNames[type],
								currentMode,
								desc);
						}
						continue;
					case 20:
						// A block of exactly the 16 pattern bytes stays a header; anything longer
						// is named BASIC.
						if(dataSize != 16) type = 22;
						workbuf[0] = type;
						return TapeStream.appendCodeWith(formatNames[type],
							currentMode,TapeStream.describeIndex(workbuf,6));
					case 21:
						// Only a block of exactly the 10 pattern bytes is accepted.
						if(available == 10 && workbuf[6] != 0xff && workbuf[6] != 0xd3) {
							workbuf[0] = type;
							return TapeStream.appendCodeWith(formatNames[type],
								currentMode,TapeStream.describeArray(workbuf));
						}
						continue;
					// Types 4, 12, 14 and 19 are described by byte count only.
					default:
						workbuf[0] = type;
						return TapeStream.appendCodeWith(formatNames[type], currentMode,
								TapeStream.describeByteCount(dataSize));
				}
				workbuf[0] = type;
				return TapeStream.appendCodeWith(formatNames[type],
					currentMode,TapeStream.describeIndex(workbuf,6));
			}
		}
		int deciphered;
		String format;
		// With no match, a block after a type 17 or 20 is named from that type; storing the result
		// in slot 0 limits this to one block.
		switch(workbuf[0]) {
		case 17:
			deciphered = 24;
			format = formatNames[deciphered];
			break;
		case 20:
			deciphered = 23;
			format = formatNames[deciphered];
			break;
		default:
			deciphered = 0;
			format = baseComment;
		}
		workbuf[0] = deciphered;
		return TapeStream.appendCodeWith(format, currentMode,
			TapeStream.describeByteCount(dataSize));
	}
	/**
	 * Makes the comment about the address range of the continuous monitor block.
	 */
	private static String addressRange(final int [] workbuf, final int dataSize) {
		final int segmentSize = workbuf[4];
		// dataSize minus 10 splits into full segments of segmentSize + 3 bytes and the rest. With
		// segment 255 and dataSize 32967: 127 segments, rest 191, end = start + 32576.
		final int numberOfSegments = (dataSize-10)/(segmentSize+3);
		final int restSize = (dataSize-10)%(segmentSize+3);
		final int startAddr = workbuf[1] << 8 | workbuf[2];
		int endAddr = startAddr+(segmentSize*numberOfSegments)+restSize;
		return TapeStream.describeSpan(startAddr, endAddr);
	}
	/**
	 * Returns true if the data does not match with the chksum.
	 */
	private static boolean check8(final int [] data, int index, int length, int chksum){
		// length is the last index to add, not a count: (1, 2) sums slots 1 and 2.
		length++;
		for(;index < length; index++) chksum += data[index];
		return (0xff&chksum)!=0;
	}
	/**
	 * Returns true if the data does not match with the chksum.
	 */
	private static boolean tailCheck8(final int [] data, int index, int chksum){
		// Subtracts the slots from index through 14 from the check byte.
		for(; index < 15; index++) chksum -= data[index];
		return (0xff&chksum)!=0;
	}

	/**
	 * Pattern numbers grouped by their first byte.
	 */
	private static final int [][] patternIndex;



	/**
	 * Writes the converter banner and the file name.
	 */
	private static void writeHeader(TapeStream tape, String comment, File file){
		tape.addText("================================================");
		tape.addText(comment);
		tape.addText("================================================");
		tape.beginLabel(file.getName());
	}


	/**
	 * 37 is the longest pattern (30 of 0xd3, one 0xaa, six captures); 22 covers the highest
	 * capture slot, 0x15.
	 */
	public static int[][] createDecodeBuffers(){
		return new int[][]{ new int[37] , new int[22] };
	}
}
