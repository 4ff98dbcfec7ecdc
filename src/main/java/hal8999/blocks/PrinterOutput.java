/*
 * Appends printer bytes to a chosen log file. The file is opened lazily and closed whenever the
 * last two bytes written match endMarker, so each finished line is flushed and the next byte
 * reopens the file.
 */
package hal8999.blocks;

import hal8999.font.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class PrinterOutput
{
	/**
	 * Matches 0x0a followed by 0x0d.
	 */
	private int endMarker = 0xa0d;

	private int lastBytes = 0;

	public boolean active;

	String logPath;

	private BufferedOutputStream output;

	private int lineCount;

	protected final boolean writeByte( int b )
	{
		if ( logPath == null )
		{
			// lineCount acts as a flag here, so the warning shows once until setLogFile resets it.
			if ( lineCount == 0 )
			{
				Log.warn( "PRINTER", "No Paper" );
				lineCount++;
			}
			return false;
		}

		try
		{
			if ( output == null )
			{
				output = new BufferedOutputStream( new FileOutputStream( logPath, true ) );
				Log.showStatus( 2, "PRINTER", "Line " + ( ++lineCount ), false );
			}

			output.write( ( b ) );

			lastBytes = ( lastBytes << 8 ) | b;
			lastBytes &= 0xffff;

			if ( lastBytes == endMarker )
			{
				close();
			}
		}
		catch ( java.io.IOException ioe )
		{
			Log.error( "PRINTER", ioe );
			// Any write failure drops the log file, so later bytes are refused.
			setLogFile( null );
			return false;
		}
		return true;
	}

	public final File setLogFile( File location )
	{
		active = false;
		close();
		lineCount = 0;

		if ( location == null )
		{
			if ( logPath != null )
			{
				Log.putSetting( "PRINTER[LogFile]", null );
				logPath = null;
			}
			return null;
		}

		// Cleared before selection, so choosing a directory leaves logging off.
		logPath = null;

		File file = Log.selectOutputFile( "PRINTER[LogFile]", location );
		if ( file.isDirectory() )
		{
			return file;
		}

		logPath = file.getPath();
		Log.putSetting( "PRINTER[LogFile]", logPath );

		active = true;
		return file;
	}

	public final void close()
	{
		if ( output == null )
		{
			return;
		}

		// the stream is closed and dropped even when the flush fails
		try ( BufferedOutputStream stream = output )
		{
			output = null;
			stream.flush();
		}
		catch ( IOException t1 )
		{
			Log.warn( "PRINTER", t1 );
		}
	}

}
