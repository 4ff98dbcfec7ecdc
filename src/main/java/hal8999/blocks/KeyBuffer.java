/*
 * Holds a 256-slot ring of key codes, where -1 marks a free slot. Codes come in one at a time
 * through offer, or in bulk from an int array set by setSource, which fillQueue copies in as slots
 * free up. isEmpty pulls from that source before testing the read slot, so codes still waiting in
 * the source count as queued. The class also writes a file section to a TapeStream as a CMU image:
 * writeCmu checks the file and arguments and builds the name header and descriptor, writeCmuBody
 * emits the header and the checksummed data records, and writeBlock formats each record.
 */
package hal8999.blocks;

import hal8999.tape.TapeStream;
import hal8999.font.FontException;
import hal8999.font.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public final class KeyBuffer
{
	/**
	 * Any slot holding -1 is free; both indexes wrap by masking with 0xff, so this length must
	 * stay 256.
	 */
	public int[] keyQueue = new int[ 256 ];

	/**
	 * Nothing in this class advances this index.
	 */
	public int readIndex;

	private int writeIndex;

	private int[] source;

	private int sourcePos;

	public KeyBuffer()
	{
		clear();
	}

	public final void clear()
	{
		readIndex = writeIndex = 0;
		// Marking every slot -1 empties the ring; the bulk source is dropped as well.
		Arrays.fill( keyQueue, -1 );
		source = null;
	}

	public final void setSource( int[] bytes )
	{
		// An empty array is treated as no source, so fillQueue never indexes into an empty array.
		source = ( bytes.length == 0 ) ? null : bytes;
		sourcePos = 0;
	}

	public final boolean isEmpty()
	{
		fillQueue();
		return ( keyQueue[ readIndex ] == -1 ) ;
	}

	public final boolean offer( int ki )
	{
		// Returns true when the write slot is still occupied (the ring is full) and the code is
		// dropped; returns false once the code is stored.
		if ( keyQueue[ writeIndex ] != -1 )
		{
			return true;
		}

		keyQueue[ writeIndex ] = ki;
		writeIndex = ( ( writeIndex + 1 ) & 0xff );
		return false;
	}

	public final void fillQueue()
	{
		if ( source == null )
		{
			return;
		}

		int c = 0;
		// Copies until the write slot is occupied or the source runs out; negative entries are
		// consumed but never queued. For example, source {65, -1, 66} queues 65 and 66 and then
		// drops the source.
		while ( keyQueue[ writeIndex ] == -1 )
		{
			if ( ( c = source[ sourcePos++ ] ) >= 0 )
			{
				keyQueue[ writeIndex ] = c; 
				writeIndex = ( ( writeIndex + 1 ) & 0xff );
			}

			if ( sourcePos == source.length )
			{
				source = null;
				return;
			}
		}
	}

	private static void fail( String message ) throws
			FontException
	{
		throw new FontException( "CmuUtil", message );
	}

	public static String writeCmu( TapeStream dst, File src,
			long start, long end, String name )
			throws
			FontException
	{
		// A zero length throws, and java.io.File.length also reports 0 for a file that does not
		// exist.
		long length;
		if ( ( length = src.length() ) == 0 )
		{
			throw new FontException(
					"CmuUtil", "No Data / File Not Found", src );
		}
		boolean default_name = ( ( ( name == null ) ||
				name.equals( "" ) ) );

		if ( default_name )
		{
			name = "j80";
		}

		int[] header;
		String name_u;
		try
		{
			// A name of 16 or more characters keeps only its first 15, so the name plus '\r' fits
			// the 16 header codes.
			if ( name.length() >= 16 )
			{
				name = name.substring( 0, 15 );
			}
			name_u = name.toUpperCase();
			header = Log.toCodes( name_u + '\r', 16, 0 );
		}
		catch ( java.lang.NumberFormatException e )
		{
			throw new FontException( "CmuUtil", e );
		}

		// -1 means the start or end of the file; an end past the file length is clipped to the
		// length.
		if ( start == -1 )
		{
			start = 0;
		}
		if ( end == -1 )
		{
			end = length;
		}

		if ( end > length )
		{
			end = length;
		}

		String dir = src.getParent();
		// Tab-separated descriptor. For a 0x100-byte file with start 0x10 and end 0x80 it reads
		// "*CMU", the file name, "0x10" and the inclusive end "0x7F". The range is left out when
		// the whole file is taken.
		String short_cmu = "*CMU"
			+ "\t" + src.getName()
			+ ( ( start == 0 && end == length ) ? "" : ( "\t0x" + Long.toHexString( start ).toUpperCase() ) )
			+ ( ( end == length ) ? "" : ( "\t0x" + Long.toHexString( end - 1 ).toUpperCase() ) )
			+ ( default_name ? "" : ( "\tname=" + name_u ) );

		BufferedInputStream stream = null;
		try
		{
			stream = new BufferedInputStream( new FileInputStream( src ) );
			return writeCmuBody( dst, stream, start, end, header, short_cmu, dir );
		}
		catch ( java.io.IOException e )
		{
			throw new FontException( "CmuUtil", e, src );
		}
		catch ( FontException e )
		{
			throw new FontException( e, src );
		}
		finally
		{
			// dst is closed on every path, including failures.
			dst.close();

			if ( stream != null )
			{
				try
				{
					stream.close();
				}
				catch ( java.io.IOException t )
				{
					Log.warn( "CmuUtil", t );
				}
			}
		}
	}

	/**
	 * Skips input up to start, writes the leader and header block, then reads three-byte groups
	 * into data records of up to 255 bytes. It stops one byte after the tenth group whose first
	 * byte is 0xfe. It returns the header text in brackets.
	 */
	private static String writeCmuBody( TapeStream dst, BufferedInputStream src,
			long start, long end, int[] init, String fileName, String path )
			throws
			FontException,
			java.io.IOException
	{
		long offset = 0;
		while ( offset < start )
		{
			src.read();
			offset++;
		}

		dst.addSpace( -1 );
		dst.addMark( -1 );
		dst.setDataFormat( 0x5 );
		dst.open( fileName, path, -1 );

		String initialCmdLine = Log.codesToString( init );
		// Drops the character that came from the trailing '\r' code.
		initialCmdLine = initialCmdLine.substring( 0, initialCmdLine.length() - 1 );

		for ( int i = 0; i < 10; i++ )
		{
			// DB $AA
			dst.write( 0xaa );
		}

		for ( int i = 0; i < 16; i++ )
		{
			dst.write( init[ i ] );
		}

		dst.flushBlock( TapeStream.appendCodeWith( "AMDEK:COMPU-MUSIC", 0x5, TapeStream.bracket( initialCmdLine ) ) );
		dst.addMark( 0x788 );
		// Begin Data Block
		dst.open( "//\t" + fileName, path, -1 );

		// block is the length of the next record, at most 255 and at most what remains of size.
		int size = ( int ) ( end - start );
		int[] buffer = new int[ 255 ];
		int[] shell = new int[ 3 ];
		int block = ( size > 255 ) ?
				255 : size;

		int buf_i = 0;
		int bytes = 3;

		for ( int line = 0, i = 0, data = 0, sum = 0; true; )
		{
			// Load Buffer
			for ( i = 0; i < 3; i++ )
			{
				// A missing byte aborts with "Bad CMU File". sum collects the negated bytes of the
				// current record, and a full buffer is written out as a record and reset.
				if ( ( data = src.read() ) == -1 )
				{
					fail( "Bad CMU File" );
				}
				shell[ i ] = buffer[ buf_i++ ] = data;
				sum -= data;

				if ( buf_i == block )
				{
					bytes += writeBlock( dst, buffer, block, sum );
					// Flush
					block = ( ( size -= block ) > 255 ) ?
							255 : size;
					buf_i = 0;
					sum = 0;
				}
			}

			// The data ends one byte after the tenth triplet starting with $FE
			if ( shell[ 0 ] == 0xfe )
			{
				// The first nine 0xfe groups just continue.
				if ( ( ++line ) < 10 )
				{
					continue;
				}

				if ( ( data = src.read() ) == -1 )
				{
					fail( "Bad CMU File" );
				}

				buffer[ buf_i++ ] = data;
				// The extra byte has not been subtracted yet, so sum - data includes it in the
				// checksum.
				bytes += writeBlock( dst, buffer, buf_i, sum - data );

				// A record with length 0 ends the data.
				dst.write( 0x3a );
				dst.write( 0 );
				dst.write( 0 );
				break;
			}
		}

		// bytes starts at 3 and grows by each record's length plus its three framing bytes.
		dst.flushBlock( TapeStream.appendCodeWith( "COMPU-MUSIC", 0x5, TapeStream.describeByteCount( bytes + 3 ) ) );

		dst.addMark( -1 );
		dst.addSpace( -1 );
		dst.addBlank( -1 );

		return "[" + initialCmdLine + "]";
	}

	private static int writeBlock(
			TapeStream t, int[] buffer, int block, int sum )
	{
		t.write( 0x3a );
		t.write( block );
		// Checksum makes length, data and checksum sum to 0 mod 256. For example, data 1, 2 with
		// length 2 gives -5 & 0xff = 0xfb, and 2+1+2+0xfb = 0x100.
		sum -= block;

		for ( int i = 0; i < block; i++ )
		{
			t.write( buffer[ i ] );
		}
		t.write( sum & 0xff );

		return block + 3;
	}
}
