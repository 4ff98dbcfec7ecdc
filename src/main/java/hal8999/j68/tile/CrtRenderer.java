package hal8999.j68.tile;

import hal8999.blocks.Machine;
import hal8999.blocks.PaletteLoader;
import hal8999.font.Log;
import hal8999.j68.MachineConfig;
import hal8999.j68.machine.KeyState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class CrtRenderer extends PaletteLoader
{
	static final String modeNames[] = {
	/* 0x00 */	"CRT",
	/* 0x01 */	"CRT[VIDEO(b/w)]",
	/* 0x02 */	"CRT[DigitalRGB]",
	};

	// start time of each scanline; the last entry is the frame length
	static final int		phaseTable[]	= new int[263];

	Machine					sink;
	KeyState				keyState;
	int[]					pixelData;
	int[][]					fontTable;

	private int[][]			modeTables;

	int[]					currentMode;

	int						colorOn, colorOff, colorAlt;
	int						level;
	int						state;
	int						nextThreshold;

	int						scanline;
	int						pixelBase;
	boolean					inverted;
	int						xorMask;
	private boolean			enabled;
	int						outLevel;
	private boolean			attached;
	int[]					frameBuffer;
	int[]					lineCache;

	static {
		for(int line= 0; line < 262; ++line)
		{
			phaseTable[line]= (int)(3066.1487F * line + .5);
		}
		// 262 × 3066.1487 ≈ 803331, so the last entry closes the 262-line frame.
		phaseTable[262]= 803331;
	}

	public CrtRenderer(MachineConfig config, KeyState keyState, int[] source)
	{
		this(config, keyState, source, null);
		paletteFile(0, config.displayFiles[0]);
		resetVideo(true);
	}

	CrtRenderer(MachineConfig config, KeyState keyState, int[] source, int modeTable[])
	{
		// Character codes start at index 256 of the source, 32 per text row.
		pixelBase= 256;
		pixelData= source;
		// one entry per byte of each rendered scanline
		lineCache= new int[192 * 32];

		modeTables= new int[2][];
		modeTables[0]= new int[9];
		if(null != modeTable)
			modeTables[1]= modeTable;

		this.keyState= keyState;
		// Because inverted starts false, the first frame start switches to the inverted display
		// with xorMask 0xFF.
		enabled= true;
		fontTable= new int[8][256];

		// font image: for each character code, one byte per pixel row
		final String		tag= "CGEN[FONT]";
		final String		fontPath= config.patchNames[2];
		final long			fontOffset= config.patchFlags[2];
		boolean				failed= false;
		BufferedInputStream	stream= null;
		try
		{
			stream= new BufferedInputStream(new FileInputStream(fontPath));
			for(long skipped= 0; skipped < fontOffset; ++skipped)
				stream.read();
			// The file holds the eight rows of each code in sequence; storing them by row lets a
			// scanline use one 256-entry table.
			for(int code= 0; code < fontTable[0].length; ++code)
			{
				for(int row= 0; row < fontTable.length; ++row)
					fontTable[row][code]= stream.read() & 0xFF;
			}
		}
		catch(IOException e)
		{
			Log.error(tag, e);
			failed= true;
		}
		finally
		{
			if(stream != null)
			{
				try
				{
					stream.close();
				}
				catch(IOException e)
				{
					Log.warn(tag, e);
				}
			}
		}
		if(!failed)
			Log.info(tag, fontPath);

		state= phaseTable[192] - 803331;
	}

/**
 * Resets the output level of an attached sink and forces a full redraw.
 */
	public void resetVideo(boolean hard)
	{
		if(sink != null) sink.fillSolid(colorOff);
		clearLineCache();
	}
/**
 * Call this method whenever core exit signaled.
 */
	public final void exit() {
		// Without a sink this does nothing; clearing the sink makes a second call a no-op.
		if(null == sink) return;
		sink.exit();
		sink= null;
		return;
	}
/**
 * Attaches the output view; the frame buffer is created on the first call.
 * @param view 
 */
	public final void attach(Machine view)
	{
		// The frame buffer is allocated once and later views reuse it; re-attaching the same view
		// only clears the cache.
		if(!attached)
		{
			frameBuffer= new int[256 * 192];
			view.fillPixels(frameBuffer, colorOff);
			sink= view;
			attached= true;
		}
		else if(view != sink)
		{
			view.fillPixelsFlag(frameBuffer, colorOff, false);
			sink= view;
		}

		clearLineCache();
	}

/**
 * Clear the line cache.
 */
	final void	clearLineCache()
	{
		// -1 never equals a pattern, which is 0 to 255, so every cell is redrawn on the next
		// frame.
		Arrays.fill(lineCache, -1);
	}

/**
 * Selects the inverted display; applied at the start of the next frame.
 */
	public final void	setEnabled(boolean on)
	{
		enabled= on;
	}
/**
 * Reflects canvas configuration to output.
 */
	final void	refreshLevel()
	{
		if(enabled == inverted)
		{
			outLevel= level;
			return;
		}
		// A changed xorMask alters every pattern byte, so every cached cell mismatches and is
		// repainted.
		inverted= enabled;
		xorMask= inverted? 0xFF: 0x00;
		outLevel= level= currentLevel();
	}
/**
 * Main body of CRT display emulator.
 */
	public int	clock(int delta)
	{
		// At most one scanline is handled per call, however far delta passes the threshold.
		if((state+= delta) < nextThreshold)
			return delta;

		if(scanline < 192)
		{
			// The sink must be attached before the first drawn line, because it is used here
			// without a check.
			if(0 == scanline) {
				refreshLevel();
				sink.startFrame();
				keyState.setFlags(4);
			}
			// Scanline 3 gives pixel index 768 and cache index 96.
			int ppu=  scanline << 8;
			int mpu= ppu >>> 3;
			int on= colorOn;
			int off= colorOff;
			int[] map= fontTable[scanline & 7];
			// copy data
			int i;
			for(i= 0; i < 0x20; ++i)
			{
				int patbuf;
				if((patbuf= map[pixelData[pixelBase + i]] ^ xorMask) != lineCache[mpu])
				{
					frameBuffer[ppu + 0]= 0!=(patbuf & 0x80)? on: off;
					frameBuffer[ppu + 1]= 0!=(patbuf & 0x40)? on: off;
					frameBuffer[ppu + 2]= 0!=(patbuf & 0x20)? on: off;
					frameBuffer[ppu + 3]= 0!=(patbuf & 0x10)? on: off;
					frameBuffer[ppu + 4]= 0!=(patbuf & 0x08)? on: off;
					frameBuffer[ppu + 5]= 0!=(patbuf & 0x04)? on: off;
					frameBuffer[ppu + 6]= 0!=(patbuf & 0x02)? on: off;
					frameBuffer[ppu + 7]= 0!=(patbuf & 0x01)? on: off;
					sink.markDirty(i << 3, scanline);
					lineCache[mpu]= patbuf;
				}
				++mpu;
				ppu+= 8;
			}
			nextThreshold= phaseTable[++scanline];
			// Each 8-line text row advances 32 bytes, so scanline 8 reads from 288.
			pixelBase= 256 + ((scanline & 0xF8) << 2);
			return delta;
		}
		sink.endFrame(outLevel);
		scanline= 0;
		nextThreshold= 0;
		state -= 803331;
		pixelBase= 256;
		return delta;
	}
//----
	public final File	paletteFile(int index, File resource)
	{
		if(null == modeTables[index]) modeTables[index]= new int[9];
		File	loaded= loadPalette(getModeName(index), index, resource, palette);
		onModeChanged(index, modeTables[index]);
		select(index);
		return loaded;
	}
	protected String	getModeName(int index) {
		return modeNames[0];
	}

	protected final void	setColor(int index, int pixel, int level)
	{
		modeTables[index][pixel]= level;
	}

	protected void		onModeChanged(int index, int[] table)
	{
	}

	public final void	select(int index)
	{
		selectMode(index);
		level= currentLevel();
		clearLineCache();
	}

	void	selectMode(int index)
	{
		// A mode without a table falls back to table 0.
		currentMode= modeTables[index] == null ?
				modeTables[0] :
				modeTables[index];
		colorOff= currentMode[0];
		colorOn= currentMode[7];
		colorAlt= currentMode[8];
	}
/**
 * Use this call for any level to determine actual out level.
 * @param level target level (boolean)
 * @return pixel
 */
	public int	pick(boolean level)
	{
		if(level)
		{
			return inverted?  colorOn: colorOff;
		}
		else
		{
			return colorAlt;
		}
	}

	int			currentLevel()
	{
		return inverted?  colorOn: colorOff;
	}
//----
	public boolean	hasStatus()
	{
		return false;
	}
//----
/**
 * Call this method to import a file.
 * @param scriptFile 
 */
	public final void	loadFile(File scriptFile)
	{
		if (sink == null) return;
		sink.loadScript(scriptFile);
	}
/**
 * Call this method to export scan line image.
 * @param bitmapFile 
 * @param w
 * @param h
 */
	public final void	showFile(File bitmapFile, int w, int h)
	{
		if (sink == null) return;
		sink.saveFile(bitmapFile, w, h);
	}
}
