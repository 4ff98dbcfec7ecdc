package hal8999.tape;

import hal8999.font.FontException;
import hal8999.font.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class is used to write an N80 file to tape, preceded by its IPL loader.
 */
public final class N80Writer {

	private static final int [] n80Data = {
	 0x01,0x31,0x00,0x00, 0x21,0xc7,0xea,0x11,
	 0x40,0xff,0x01,0x37, 0x00,0xed,0xb0,0x3a,
	 0x66,0xea,0xe6,0x07, 0xf6,0x0c,0x32,0x65,
	 0xff,0xd3,0x30,0xdb, 0x40,0xe6,0x04,0x28,
	 0xfa,0xcd,0x14,0x0d, 0x3e,0x4e,0xd3,0x21,
	 0x3e,0x14,0xd3,0x21, 0xdb,0x20,0xdb,0x21,
	 0xe6,0x02,0x28,0xfa, 0xdb,0x21,0xe6,0x30,
	 0x20,0xe7,0xdb,0x20, 0xfe,0x3a,0x20,0xe1,
	 0xcd,0x9e,0x5f,0x67, 0x4f,0xcd,0x9e,0x5f,
	 0x6f,0x81,0x4f,0xcd, 0x9e,0x5f,0x81,0xca,
	 0x40,0xff,0xc3,0x5f, 0xff,0x00,0x00,0x00,

	 0x47,0x45,0x41,0x36, 0x39,0x0d,0x00,0xcd,
	 0x9e,0x5f,0xfe,0x3a, 0x20,0x18,0xcd,0x9e,
	 0x5f,0x47,0x4f,0xa7, 0x28,0x11,0xcd,0x9e,
	 0x5f,0x77,0x81,0x4f, 0x23,0x05,0x20,0xf6,
	 0xcd,0x9e,0x5f,0x81, 0x28,0xe1,0x37,0xf5,
	 0xcd,0x82,0x0c,0x3e, 0xff,0xe6,0xf7,0xf6,
	 0x04,0xd3,0x30,0xf1, 0xda,0x5e,0x5c,0xed,
	 0x7b,0x3e,0xff,0xc3, 0x3d,0xff
	};

	/**
	 * One past the last loader address: the table holds 150 bytes, so this is 0xeafe.
	 */
	private static final int n80End = 0xea68 + n80Data.length;


	/**
	 * Writes the N80 IPL and the N80 file tape.
	 * @param tape the tape stream to write to
	 * @param ipl the N80 file (.n80)
	 * @throws FontException if it fails to write the tape
	 * @return the comment of the added data
	**/
	public static String writeN80(TapeStream tape, File ipl)
		throws FontException {
		//check format
		if(ipl.length() != 0x7f40)
			throw new FontException("N80Util","Bad N80 File",ipl);
		final String comment1 = "*N80\t" + ipl.getName();
		//open the input file
		BufferedInputStream source = null;
		// The tape is closed in finally, on success and on failure alike.
		try{
			source = new BufferedInputStream(new FileInputStream(ipl));
			return writeN80Body(tape,source,comment1,ipl.getParent());
		}catch(IOException ex){
			throw new FontException("N80Util",ex,ipl);
		}catch(FontException ex){
			throw new FontException(ex,ipl);
		}finally{
			tape.close();
			if(source != null){
				try{
					source.close();
				}catch(IOException ex){
					// A failure to close the input is only logged, so it never replaces the result
					// or an earlier exception.
					Log.warn("N80Util",ex);
				}
			}
		}
	}


	/**
	 * Writes the N80 IPL and the N80 file tape.
	 */
	private static String writeN80Body(TapeStream tape, BufferedInputStream source, final String comment1,
		final String dir) throws IOException, FontException {
		//write the N80 IPL tape
		int length,size,index,checksum;
		//prepare the tape
		tape.addSpace(-1);
		tape.addMark(-1);
		// The same code 5 is passed to appendCodeWith for both blocks.
		tape.setDataFormat(5);
		tape.open("//\t(N80IPL)",null,-1L);
		//write the header
		tape.write(0x3a);
		// Load address 0xea68; 0xae makes the three bytes sum to 0 modulo 256.
		tape.write(0xea); tape.write(0x68); tape.write(0xae);
		//write the data
		for(length = n80End - 0xea68, index = 0; length > 0; length -= size){
			size = length > 0xff ? 0xff : length;
			tape.write(0x3a); tape.write(size);
			checksum = 0;
			for(int count = 0; count < size; count++){
				final int value = n80Data[index++];
				checksum += value ^ 0xff;
				tape.write(value);
			}
			tape.write(checksum&0xff);
		}
		//write the N80 IPL tape footer
		tape.write(0x3a);
		tape.write(0x00);
		tape.write(0x00);
		tape.flushBlock(TapeStream.appendCodeWith(
			"MONITOR:IPL.N80",
			5,
			TapeStream.describeSpan(0xea68,n80End)));
		tape.addMark(-1);
		tape.addSpace(-1);
		tape.addMark(-1);
		//write the N80 file data
		final int dataSize = 0xff40-0x8000;
		//prepare the tape
		tape.open(comment1,dir,-1L);
		//write the header
		tape.write(0x3a);
		// Load address 0x8000; 0x80 makes the header sum to 0 modulo 256.
		tape.write(0x80); tape.write(0x00); tape.write(0x80);
		//write the data
		for(length = dataSize; length > 0; length -= size){
			size = length > 0xff ? 0xff : length;
			tape.write(0x3a); tape.write(size);
			checksum = 0;
			for(int count = 0; count < size; count++){
				// The length check in writeN80 keeps every read within the file.
				final int value = source.read();
				checksum += value ^ 0xff;
				tape.write(value);
			}
			tape.write(checksum&0xff);
		}
		//write the N80 file tape footer
		tape.write(0x3a);
		tape.write(0x00);
		tape.write(0x00);
		tape.flushBlock(TapeStream.appendCodeWith(
			"MONITOR",
			5,
			TapeStream.bracket("8000-FF3F")));
		tape.addMark(-1);
		tape.addSpace(-1);
		tape.addBlank(-1);
		//return the description
		return "[IPL.N80+N80]";
	}
}
