package hal8999.tape;

import hal8999.font.FontException;
import hal8999.font.Log;

/**
 * This class is used to create a loader tape block from IPL command strings.
 */
public final class IplWriter {

	/**
	 * Monitor name list.
	 */
	private static final String [] monitorNames = { "IPL/N" , "IPL/NSR" , "IPL/N88" };

	/**
	 * Load address list (for each Monitor).
	 */
	private static final int [] loadAddresses = { 0xea68 , 0xe680 , 0xefcd };

	/**
	 * Passed to Log.toCodes for each monitor, indexed by mode like the other tables.
	 */
	private static final int [] radixes = { 0x5b , 0x5b , 0x1f };

	/**
	 * Monitor IPL mode suffix (for comments).
	 */
	private static final String [] modeSuffixes = { "" , "\t-nsr" , "\t-n88" };

	/**
	 * Data placed before the IPL bytes (for each Monitor).
	 */
	private static final int [][] headerTemplates = {
	{0x01,0x00,0x00,0x40,0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x01,0x01,0x79,0x09,0x00,0x00,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x00,0x00,0x00,0x61,0x75,0x74,0x6f, 0x20,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x00,0x00,0x00,0x67,0x6f,0x20,0x74, 0x6f,0x20,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x00,0x00,0x00,0x6c,0x69,0x73,0x74, 0x20,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x00,0x00,0x00,0x72,0x75,0x6e,0x0D},
	{0x01,0x6c,0x6f,0x61,0x64,0x20,0x22,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x77,0x69,0x64,0x74,0x68,0x20,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x67,0x6f,0x20,0x74,0x6f,0x20,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x6c,0x69,0x73,0x74,0x20,0x00,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	 0x00,0x72,0x75,0x6e,0x0D},
	{0x1e,0x1f,0x00,0x1f,0xd9,0xef,0x0f,0x10, 0x00,0x7f,0xd3,0xf0}
	};


	/**
	 * Constructs a tape from the IPL command.
	 * @param tape the tape stream to write to
	 * @param command the IPL command
	 * @param mode the index of the monitor
	 * @throws FontException if it fails to write the tape
	 * @return the comment of the added data
	**/
	public static String encodeIpl(TapeStream tape, String command, final int mode)
		throws FontException {
		// A null or empty command is refused first; a mode outside 0 to 2 fails with an array
		// index error that is not wrapped.
		if(command == null || command.length() == 0)
			throw new FontException("IplUtil","No Data","IPL String Not Found");
		//get the data
		int [] data; try{
			data = Log.toCodes(command,radixes[mode],-1);
		}catch(NumberFormatException ex){
			throw new FontException("IplUtil",ex);
		}
		// A null result from Log.toCodes is reported as a too-long command.
		if(data == null) {
			throw new FontException("IplUtil", "IPL String Too Long",
				new StringBuffer("IPL : ").append(command).toString());
		}
		//write the data as a tape
		return writeIplBlock(tape,data,mode,new StringBuffer("*IPL\t")
			.append(command).append(modeSuffixes[mode]).toString());
	}


	/**
	 * Writes the IPL block.
	 */
	private static String writeIplBlock(TapeStream tape, final int [] data,
		final int mode, final String name){
		//set parameters
		int address = loadAddresses[mode];
		final int [] headerData = headerTemplates[mode];
		final int iplLength = data.length;
		// One extra element after the IPL bytes stays 0. For mode 2 with 5 IPL bytes: 12 + 5 + 1 =
		// 18, so the span is 0xefcd to 0xefde.
		int blockSize = headerData.length + iplLength + 1;
		final int blockEnd = address + blockSize - 1;
		//prepare the actual block data
		int [] blockData = new int[blockSize];
		System.arraycopy(data,0,blockData,headerData.length,iplLength);
		System.arraycopy(headerData,0,blockData,0,headerData.length);
		//write the data as the block
		tape.addSpace(-1);
		tape.addMark(-1);
		tape.setDataFormat(0);
		tape.open(name,null,-1L);
		//write the block header
		tape.write(0x3a);
		tape.write(address >>> 8);
		tape.write(address & 0xff);
		// The header bytes sum to 0 modulo 256: for 0xea68, 0xea + 0x68 = 0x152, so the check byte
		// is 0xae.
		tape.write((0 - (address >>> 8) - address) & 0xff);
		//write the block body
		int rest,index;
		// blockSize is reused as the chunk length, at most 255: 300 bytes go out as 255 then 45.
		for(index = 0, rest = blockSize; rest > 0; rest -= blockSize){
			blockSize = rest > 0xff ? 0xff : rest;
			tape.write(0x3a);
			tape.write(blockSize);
			int checksum = 0;
			for(int blockIndex = 0; blockIndex < blockSize; blockIndex++){
				tape.write(blockData[index]);
				// Each byte adds 255 minus itself, so a chunk's length, data and checksum bytes
				// sum to 0 modulo 256.
				checksum += 0xff - blockData[index++];
			}
			tape.write(checksum & 0xff);
		}

		//write the block footer
		tape.write(0x3a);
		// A zero-length chunk with checksum 0 ends the block.
		tape.write(0x00);
		tape.write(0x00);
		final String comment = TapeStream.appendCodeWith(
				new StringBuffer("MONITOR:").append(monitorNames[mode]).toString(),
				0,
				TapeStream.describeSpan(address,blockEnd));
		tape.flushBlock(comment); //write the comment
		//some padding
		tape.addMark(-1);
		tape.addSpace(-1);
		tape.addBlank(-1);
		//return the description
		return new StringBuffer("[").append(monitorNames[mode]).append("]").toString();
	}
}
