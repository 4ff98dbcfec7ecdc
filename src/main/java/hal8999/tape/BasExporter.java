/*
 * Converts a tokenised BASIC program file into two tape blocks: a header block of ten 0xD3 bytes
 * and six title codes, then a data block with the program lines copied, checked and optionally
 * altered, followed by zero padding. exportFile validates the arguments, builds the command text
 * that tags both blocks and opens the input. writeStream does the byte-level work and returns the
 * title in brackets. The tape stream is closed when exportFile ends, whether or not writing
 * succeeded.
 */
package hal8999.tape;

import hal8999.font.FontException;
import hal8999.font.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Easy basic utility
 */
public final class BasExporter {
	static {
		String[] helpMessage = {
			"BasUtil : Version 6.1.1", "**********************",
			"*    Analyse Mode    *", "**********************",
		};
	}

	private static void fail(String message) throws FontException {
		throw new FontException("BasUtil", message);
	}

	public static String exportFile(TapeStream tapeOut, File src, long start, String titleStr, int remOpt, boolean allData) throws FontException {
		long finish = src.length();
		// A missing file also has length zero, so both cases give the same error.
		if(finish == 0) {
			throw new FontException("BasUtil", "No Data / File Not Found", src);
		}
		final boolean noName = titleStr == null || titleStr.equals("");
		if(noName)
			titleStr = "j80";

		int[] header = null;
		try {
			// writeStream writes the first six of these codes; a conversion failure surfaces as
			// NumberFormatException and is rewrapped.
			header = Log.toCodes(titleStr, 6, 0);
		} catch(NumberFormatException ex) {
			throw new FontException("BasUtil", ex);
		}

		// -1 means the start of the file. Example: a 100-byte file accepts start 0 to 99, and
		// start 100 reports End : 99.
		if(start == -1) {
			start = 0;
		}
		if(finish <= start) {
			throw new FontException("BasUtil", "Illegal Parameter", "Start : " + start + "\nEnd : " + (finish - 1), src);
		}

		String dir = src.getParent();

		// Tab-separated tag naming the file and each non-default option; start 0x1F, title AB, rem
		// 30 and all data add 0x1F, name=AB, rem=30 and -all after the file name.
		String command = "*BAS\t" + src.getName()
				             + (start == 0 ? "" : "\t0x" + Long.toHexString(start).toUpperCase())
				             + (noName ? "" : "\tname=" + titleStr)
				             + (remOpt == -1 ? "" : "\trem=" + remOpt)
				             + (allData ? "\t-all" : "");

		BufferedInputStream reader = null;
		try {
			reader = new BufferedInputStream(new FileInputStream(src));
			return writeStream(tapeOut, reader, start, header, remOpt, allData, command, dir);
		} catch(IOException ex) {
			throw new FontException("BasUtil", ex, src);
		} catch(FontException ex) {
			throw new FontException(ex, src);
		} finally {
			tapeOut.close();
			if(reader != null) {
				try {
					reader.close();
				} catch(IOException ex) {
					Log.error("BasUtil", ex);
				}
			}
		}
	}

	private static String writeStream(
		TapeStream targetTape, BufferedInputStream reader, long start,
		int[] header, int remOpt, boolean allData, String command, String dir)
		throws FontException, IOException {

		long address = 0L;

		int bi;

		// exportFile has ensured start is below the file length, so every skipped byte exists.
		for(; address < start; ++address)
			reader.read();

		targetTape.addSpace(-1);
		targetTape.addMark(-1);
		targetTape.setDataFormat(-1);
		targetTape.open(command, dir, -1);

		String headerStr = Log.codesToString(header);

		{ //1 header
			for(int i = 0; i < 10; ++i) {
				targetTape.write(0xD3);
			}
			for(int i = 0; i < 6; ++i) {
				targetTape.write(header[i]);
			}

			targetTape.flushBlock(TapeStream.appendCodeWith("BASIC", -1,
				TapeStream.bracket(headerStr)));

			targetTape.addMark(960);
			// A second block is opened for the program data, tagged with the command behind a //
			// prefix.
			targetTape.open("//\t" + command, dir, -1);
		} //1 end header

		int byteCount = 0;

		{ //2 data
			//difference between the stored line links and the bytes written
			int linkOffset = -1;
			int runCount = -1;

			lines:
			for(;;) { //[2] line
				//Link to next line
				if((bi = reader.read()) == -1)
					fail("Bad BAS File");

				// Links and line numbers are little-endian: bytes 0x1A then 0x80 give 0x801A. Both
				// are written back unchanged.
				int link = bi & 0xFF;

				if((bi = reader.read()) == -1)
					fail("Bad BAS File");

				link |= (bi & 0xFF) << 8;

				targetTape.write(link & 0xFF);
				targetTape.write((link >> 8) & 0xFF);
				byteCount += 2;

				// A zero link ends the program; its two bytes are already written and counted.
				if(link == 0) //last line
					break;

				//Line no.
				if((bi = reader.read()) == -1)
					fail("Bad BAS File");

				int number = bi & 0xFF;

				if((bi = reader.read()) == -1)
					fail("Bad BAS File");

				int lineNo = (number |= ((bi & 0xFF) << 8));

				targetTape.write(number & 0xFF);
				targetTape.write((number >> 8) & 0xFF);
				byteCount += 2;

				for(;;) { //[3] token
					if((bi = reader.read()) == -1)
						fail("Bad BAS File");

					// byteCount covers every data byte so far, including links and line numbers.
					++byteCount;

					//number of operand bytes following the token
					int n;
					switch(bi) { //token
					case 0x0: //eol
						targetTape.write(0);

						if(linkOffset == -1) {
							// The first line end fixes the offset; every later line must match it.
							// Example: link 0x800A at byteCount 10 gives 0x8000, so a line whose
							// terminator brings byteCount to 25 needs link 0x8019.
							linkOffset = link - byteCount;
							continue lines;
						}
						if(linkOffset + byteCount != link)
							fail("BASIC Link Error");

						continue lines;
					case 0xB:
					case 0xC:
						n = 2;
						break;
					case 0xD:
					case 0xE:
						n = 2;
						break;
					case 0xF:
						n = 1;
						break;
					case 0x1C:
						n = 2;
						break;
					case 0x1D:
						n = 4;
						break;
					case 0x1E:
					case 0x1F:
						n = 8;
						break;
					default:
						n = 0;
						break;
					} //!switch!: token

					// remOpt of -1 never matches, since line numbers range from 0 to 65535.
					// Replacement keeps the byte count, so links stay valid; the line terminator
					// is handled above and never replaced.
					if(lineNo == remOpt) {
						//replace the tokens of the selected line
						int rem;
						// runCount is never reset, so only the first replaced token of the whole
						// export becomes 0x8F; all later tokens and every operand byte become
						// 0xEC.
						if(runCount++ == -1)
							rem = 0x8F;
						else
							rem = 0xEC;

						targetTape.write(rem);

						for(int i = 0; i < n; ++i) {
							if((bi = reader.read()) == -1)
								fail("Bad BAS File");
							targetTape.write(0xEC);
						}
					} else {
						targetTape.write(bi);

						for(int i = 0; i < n; ++i) {
							if((bi = reader.read()) == -1)
								fail("Bad BAS File");
							targetTape.write(bi & 0xFF);
						}
					}
					byteCount += n;
				} //[3] end token
			} //[2] end line
		} //2 end data

		{ //3 footer
			int nomark = 3; //run of zero bytes at the end
			// With allData, the remaining bytes are copied until end of file or until the zero run
			// reaches ten; a non-zero byte resets the run.
			if(allData) {
				while((bi = reader.read()) != -1) {
					targetTape.write(bi);
					++byteCount;
					if(bi != 0) {
						nomark = 0;
						continue;
					}
					if(++nomark == 10)
						break;
				}
			}

			// Pads 13 - nomark zeros: with no copied data nomark stays 3 and ten zeros follow,
			// while copied data ending 0x41, 0, 0 leaves nomark at 2 and adds eleven.
			for(int i = 0; i < 13 - nomark; ++i) {
				targetTape.write(0);
				++byteCount;
			}

			targetTape.flushBlock(TapeStream.appendCodeWith("BASIC", -1,
				TapeStream.describeByteCount(byteCount)));
		} //3 end footer

		targetTape.addMark(-1);
		targetTape.addSpace(-1);
		targetTape.addBlank(-1);

		return "[" + headerStr + "]";
	}
}
