/*
 * Turns incoming key events into key codes in a KeyBuffer, and loads keymaps, touch-panel areas
 * and keyboard text files. onKey runs a three-state decoder. A first code either queues a key at
 * once or is held. A second code on another row looks up scanCodeTable. A third code may OR in a
 * modifierTable entry before flushPending queues up to three codes. Combinations the tables cannot
 * decode go to handleRaw, and subclasses supply the code mapping through toKeyCode,
 * toExtendedCode, mapKey, mapRange and clearKeymap. Loaded text becomes an int array handed to
 * KeyBuffer.setSource, while touch areas live in a SpatialGrid that touch and touchText query.
 */
package hal8999.blocks;

import hal8999.font.Log;
import hal8999.font.SpatialGrid;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public abstract class KeyboardInput implements Machine
{
	/**
	 * Indexed by row (exCode >>> 16, 0 to 31). If bits 12-15 are nonzero the row queues a key by
	 * itself; bits 4-11 give a key or table index and bits 0-3 a column.
	 */
	private static final int[] keyIndexTable = { 64272, 15, 31, 47, 64323,
			63, 79, 86, 64289, 111, 127, 143, 159, 175, 64340, 191, 207, 223,
			232, 249, 64306, 271, 279, 303, 309, 335, 64031, 64047, 64063,
			64079, 64095, 64271, };

	/**
	 * Ten entries per index, picked by column 0 to 9; -1 means no decoding. An entry whose top
	 * byte is 0xff is queued at once. Otherwise its top byte picks a row in modifierTable, and its
	 * low three bytes are key codes.
	 */
	private static final int[] scanCodeTable = { -16720182, -16720181,
			-16720180, -16720179, -16720178, 33611467, -1, -1, -1, -1,
			-16777034, -16777028, -16777032, -16777026, -16777030, 33554625,
			50331841, -1, -1, -1, -16720192, -16720191, -16720190, -16720189,
			-16720188, 33611457, 33611459, 57028, -1, -1, -16734260,
			-16734004, -16777012, -16733492, -16733236, 33554636, -1, -1, -1,
			-1, -16720202, -16720201, -16720200, -16720199, -16720198,
			33611447, -1, -1, -1, -1, -16777014, -16777013, -16777012,
			-16777011, -16777010, 33554635, -1, -1, -1, -1, -5448004,
			-16720196, -5382468, -5579076, -5316932, 33611452, -1, -1, -1, -1,
			-16777034, -16777033, -16777032, -16777031, -16777030, 33554615,
			-1, -1, -1, -1, -16777049, -16777048, -16777047, -16777046,
			-16777045, 67108864, -1, -1, -1, 83886080, -16777009, -16777008,
			-16777007, -16777006, -16777005, 33554640, -1, -1, -1, -1,
			-16777019, -16777018, -16777017, -16777016, -16777015, 33554630,
			-1, -1, -1, -1, -16719926, -16719925, -16719924, -16719923,
			-16719922, 33611723, -1, -1, -1, -1, -16734280, -16734024,
			-16777032, -16733512, -16733256, 33554616, -1, 184, -1, -1,
			-16777001, -16777000, -16776999, -16776998, -16776997, 33554648,
			-1, -1, -1, -1, -16777029, -16777028, -16777027, -16777026,
			-16777025, 33554620, 50331836, -1, -1, -1, -16777024, -16777023,
			-16777022, -16777021, -16777020, 33554625, 33554627, 196,
			16777410, -1, -5775693, -5710157, -16720205, -5579085, -5513549,
			33611443, -1, -1, -1, -1, -16776996, -16734029, -16777037,
			-16733517, -16777050, 16777395, -1, -1, -1, -1, -16777049,
			-16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1,
			83886080, -16777004, -16777038, -16777003, -16733518, -16777002,
			-1, -1, -1, -1, -1, -16720197, -16720196, -16720195, -16720194,
			-16720193, 33611452, -1, -1, -1, -1, };

	/**
	 * Five entries per row, picked by column 0 to 4 and ORed into pending.
	 */
	private static final int[] modifierTable = { 10944512, 11010048,
			11075584, 11141120, 11206656, 10944512, 11010048, 0, 11141120,
			11206656, 11272192, 11010048, 11337728, 11141120, 11403264,
			11272192, 0, 11337728, 11141120, 11403264, 11272192, 0, 11337728,
			0, 11403264, 0, 0, 11468800, 0, 0, };

	protected int[] keymap = new int[1024];

	/**
	 * 0 is idle, 1 means a first row is held, and 2 means a decoded value waits in pending for a
	 * modifier.
	 */
	protected int state;

	private int pending;

	private int row;

	private Machine listener;

	private String fileName;

	private SpatialGrid touchTable;

	/**
	 * Code substituted for CR and for a LF that does not follow a CR.
	 */
	private int defaultKey;

	protected KeyBuffer keyBuffer;

	private String charset;

	protected boolean autoBlaster;

	protected int blastDelay;

	private boolean trace;

	/**
	 * Without a typerKnob the instance keeps a null keyBuffer and touch table, and setEnabled
	 * checks for that.
	 */
	public KeyboardInput(ConfigReader system, String label)
	{
		this(system, label, (byte) 0);
		if (system.typerKnob == null)
		{
			return;
		}

		keyBuffer = new KeyBuffer();
		defaultKey = 13;

		touchTable = new SpatialGrid(256, 256);
		setType(system.typerKnob.selected);
	}

	/**
	 * The byte argument only selects this overload. A negative rate sets the delay from its
	 * magnitude without turning auto-blast on.
	 */
	private KeyboardInput(ConfigReader system, String label, byte dummy)
	{
		if (system.blasterRate != null)
		{
			int mul = system.blasterRate.selected;
			applyBlaster(Math.abs(mul), mul > 0);
		}
		charset = label;
	}

	public void setEnabled(boolean flag)
	{
		if (keyBuffer == null)
		{
			return;
		}

		state = 0;
		keyBuffer.clear();
	}

	public final void exit()
	{
		listener = null;
	}

	public final void setListener(Machine listener)
	{
		if (listener == null)
			return;
		// The listener gets this object only once a touch-panel file is loaded; otherwise it gets
		// null.
		if ((this.listener = listener) != null)
		{
			listener.copyFrom(fileName == null ? null : this);
		}
	}

	protected abstract void handleRaw(int exCode);

	public void onKey(int exCode)
	{
		int col, index;

		switch (state)
		{
			case 0 :

				row = exCode >>> 0x10;

				if (row > 0x1f)
				{
					handleRaw(exCode);
					return;
				}

				if ((keyIndexTable[row] & 0xf000) != 0)
				{
					queueKey(keyIndexTable[row] >>> 4 & 0xff);
					return;
				}

				state = 1;
				break;

			case 1 : // Key Pending

				int row1 = exCode >>> 0x10;

				// The same row again either queues 0xdd and returns to idle (row 0xd) or queues
				// 0xaf and keeps waiting.
				if (row == row1)
				{
					if (row == 0xd)
					{
						queueKey(0xdd);
						state = 0;
						break;
					}
					queueKey(0xaf);
					break;
				}

				// The first row gives the table index and the second row's low nibble gives the
				// column, so index 3 with column 2 reads entry 32.
				index = (keyIndexTable[row] >>> 4) & 0xff;

				if (row1 <= 0x1f)
					if ((col = ((keyIndexTable[row1]) & 0xf)) <= 9)
						if ((pending = scanCodeTable[index * 10 + col]) != -1)
						{
							if ((pending & 0xff000000) == 0xff000000)
							{
								flushPending();
								return;
							}

							state = 2;
							break;
						}

				// Undecoded key combination
				handleRaw(exCode);
				state = 0;
				break;

			case 2 : // Modifier pending

				int row2 = exCode >>> 0x10;
				if (row2 <= 0x1f)
					if ((col = (keyIndexTable[row2]) & 0xf) <= 4)
					{
						// A top byte of 2, for example, selects modifier entries 10 to 14.
						index = (pending >>> 0x18) * 5;
						pending |= modifierTable[index + col];
						flushPending();
						break;
					}

				handleRaw(exCode);
				state = 0;
				break;
		}
	}

	private void queueKey(int index)
	{
		// offer returns true when the ring is full; the code is then dropped with a warning.
		if (keyBuffer.offer(toKeyCode(index)))
		{
			Log.warn("Keyboard[Util]", "InternalBuffer FULL");
		}
	}

	/**
	 * Low byte first, and zero bytes are skipped, so 0x00004241 queues 0x41 then 0x42.
	 */
	private void flushPending()
	{
		for (int i = 0; i < 3; i++)
		{
			int code = pending & 0xff;
			pending = pending >>> 0x08;
			if (code != 0)
			{
				queueKey(code);
			}
		}
		state = 0;
	}

	protected int translate(int shifted)
	{
		// Identity by default; subclasses may override it.
		return shifted;
	}

	protected abstract int toKeyCode(int value);

	protected abstract int toExtendedCode(int value);

	public final File loadKeymap(int layer, File location)
	{
		// Loading always empties the key buffer first. Layer 0 rebuilds the keymap, and any other
		// layer rebuilds the touch areas.
		setEnabled(true);
		String title;

		if (layer == 0)
		{
			title = "Keymap";
			clearKeymap();
			Arrays.fill(keymap, -1);
		} else
		{
			title = "TouchPanel";
			touchTable.clear();

			// A null location clears the saved touch-panel setting and the listener's copy.
			if (location == null)
			{
				if (fileName != null)
				{
					Log.putSetting(title, null);
					fileName = null;
				}

				if (listener != null)
				{
					listener.copyFrom((Machine) null);
				}
				return null;
			}
		}

		File file = Log.selectInputFile(title, location);
		// A directory is returned without loading anything.
		if (file.isDirectory())
		{
			return file;
		}

		Log.info(title, file);

		String line = "";
		int lineNo = 0;
		BufferedReader reader = null;
		try
		{
			reader = Log.openReader(file);
			while ((line = reader.readLine()) != null)
			{
				StringTokenizer tokenizer;
				String token;

				lineNo++;
				// Skips lines that are blank, hold only tabs, or begin with "//"; a "##" line
				// prints its second field.
				if (line.length() == 0
						|| !(tokenizer = new StringTokenizer(line, "\t"))
								.hasMoreTokens()
						|| (token = tokenizer.nextToken()).startsWith("//"))
				{
					continue;
				}

				if (token.startsWith("##"))
				{
					if (tokenizer.hasMoreTokens())
					{
						Log.print(": ");
						Log.print(tokenizer.nextToken());
					}
					Log.print("\n");
					continue;
				}

				if (layer == 0)
				{
					int keyCode = Integer.parseInt(token);
					if (keyCode == -1)
					{
						mapRange(Integer.parseInt(tokenizer.nextToken()),
								Integer.parseInt(tokenizer.nextToken()));

						continue;
					}
					// Any key code below 1024 other than -1, negatives included, reaches mapKey.
					// Long.decode accepts 0x, # and leading-0 octal forms, and a modifier outside
					// 0 to 31 becomes 0xff.
					if (keyCode < keymap.length)
					{
						int mask = Integer.parseInt(tokenizer.nextToken());
						int code = (int) Long.decode(tokenizer.nextToken())
								.longValue();

						int modifier;
						if ((modifier = Integer.parseInt(tokenizer.nextToken())) < 0
								|| modifier >= keyIndexTable.length)
						{
							modifier = 0xff;
						}

						mapKey(keyCode, mask, code, modifier);
						continue;
					}

					// Codes of 1024 and above are reported and the line is skipped.
					Log.reportError(title, new StringBuffer("Unknown Key = ")
							.append(keyCode).toString(),
							new StringBuffer("Line(").append(lineNo).append(
									") : ").append(line).toString());
					continue;
				}

				// Touch area followed by its key sequence and an optional text
				int column = Integer.parseInt(token, 10);
				int row = Integer.parseInt(tokenizer.nextToken(), 10);
				int width = Integer.parseInt(tokenizer.nextToken(), 10);
				int height = Integer.parseInt(tokenizer.nextToken(), 10);

				token = tokenizer.nextToken();

				// Up to four 16-bit key codes are packed into value
				long value = 0;
				// Each character or escape fills the next 16-bit slot, lowest first. \x and \X
				// read two hex digits, \p reads three through toExtendedCode, and any other
				// escaped character is converted as itself. "AB" gives code(A) | code(B) << 16;
				// characters after the fourth are ignored.
				for (int offset = 0, shift = 0; offset < token.length();)
				{
					char runes;
					int glyph;
					long code;
					if ((runes = token.charAt(offset++)) == '\\')
					{
						switch (runes = token.charAt(offset++))
						{
							case 'x' :
								code = toKeyCode(Integer.parseInt(token
										.substring(offset, offset += 2), 16));
								break;
							case 'X' :
								code = toKeyCode(Integer.parseInt(token
										.substring(offset, offset += 2), 16));
								break;
							case 'p' :
								code = toExtendedCode(Integer.parseInt(token
										.substring(offset, offset += 3), 16));
								break;
							default :
								code = toKeyCode(runes);
						}
					} else if ((glyph = Log.mapChar(charset, runes)) > 0xff)
					{
						Log.reportError(title, new StringBuffer("Unknown CHR <U+").append(
								Log.hex(glyph, 2)).append(">").toString(),
								new StringBuffer("Line(").append(lineNo).append(
										") : ").append(line).toString());
						// The sequence ends here, keeping the codes already packed.
						break;
					} else
					{
						code = toKeyCode(glyph);
					}

					value |= code << shift;

					shift += 0x10;
					if (shift == 0x40)
					{
						break;
					}
				}

				// Without a label field, the key sequence token itself becomes the area's text.
				if (tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
				}
				touchTable.add(column, row, width, height, value, token);
			}
		}
		catch (java.io.IOException io)
		{
			// Any failure reports the current line and stops reading; entries already added stay.
			// For layer 1 the file name is still recorded below.
			Log.reportError(title, io, new StringBuffer("Line(").append(lineNo).append(
					") : ").append(line).toString());
		}
		catch (java.util.NoSuchElementException e1)
		{
			Log
					.reportError(title, e1, new StringBuffer("Line(").append(lineNo)
							.append(") : ").append(line).toString());
		}
		catch (java.lang.IndexOutOfBoundsException e2)
		{
			Log
					.reportError(title, e2, new StringBuffer("Line(").append(lineNo)
							.append(") : ").append(line).toString());
		}
		catch (java.lang.NumberFormatException e3)
		{
			Log
					.reportError(title, e3, new StringBuffer("Line(").append(lineNo)
							.append(") : ").append(line).toString());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (java.io.IOException dummyE)
				{
					Log.warn(title, dummyE);
				}
			}
		}

		if (layer == 1)
		{
			fileName = file.getName();
			if (listener != null)
			{
				listener.copyFrom(this);
			}
		}
		return file;
	}

	protected abstract void clearKeymap();

	protected abstract void mapRange(int timing, int size);

	protected abstract void mapKey(int keyCode, int mask, int code, int modifier);

	public final String getFileName()
	{
		return fileName;
	}

	/**
	 * A null location returns null after the buffer is cleared; an empty file leaves the buffer
	 * empty.
	 */
	public final File loadKeyboard(File location)
	{
		setEnabled(true);
		if (location == null)
			return null;

		File file = Log.selectInputFile("Keyboard", location);

		if (file.isDirectory())
		{
			return file;
		}
		Log.info("Keyboard", file);

		if (file.length() == 0)
		{
			return file;
		}

		String bomEnc = null;
		String deteEnc;

		try
		{
			bomEnc = Log.detectBom(file);
			deteEnc = Log.detectEncoding(file);
		}
		catch (IOException err)
		{
			Log.error(file.getPath(), err);
			return Log.toDirectory(file);
		}

		// Raw bytes are used only when neither a BOM nor an encoding is detected.
		return
		(bomEnc == null && deteEnc == null) ?
				loadRaw(file) :
				loadText(file, bomEnc, deteEnc);
	}

	private File loadRaw(File location)
	{
		Log.info("Keyboard", "RAW mode");

		BufferedInputStream stream = null;

		try
		{
			stream = new BufferedInputStream(new FileInputStream(location));
			// One entry per byte, so the array is sized by the file length.
			int[] bytes = new int[(int) location.length()];
			int value = 0;
			for (int cursor = 0, last = 0; (value = stream.read()) != -1;)
			{
				int code = value;
				// CR gives defaultKey and a LF right after it gives 0, so "A\r\nB" yields codes
				// for A, defaultKey, 0 and B; a lone LF gives defaultKey.
				if (value == '\n')
				{
					if (last != 0)
					{
						code = 0;
					} else
					{
						code = defaultKey;
					}
					last = 0;
				} else if (value == '\r')
				{
					code = defaultKey;
					last = 1;
				} else
				{
					code = translate(code);
					last = 0;
				}
				bytes[cursor++] = toKeyCode(code);
			}
			keyBuffer.setSource(bytes);
		}
		catch (java.io.IOException cached)
		{
			Log.error(null, cached);
			return Log.toDirectory(location);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (java.io.IOException ignore)
				{
					Log.warn("Keyboard[Util]", ignore);
				}
			}
		}
		return location;
	}

	private File loadText(File location, String bomEnc, String deteEnc)
	{
		String typeName = Log.encodingName(deteEnc);
		Log.info("Keyboard", new StringBuffer("TXT mode (").append(
				(bomEnc != null) ? new StringBuffer().append(bomEnc).append(
						"[BOM]").toString() : typeName).append(")").toString());

		BufferedReader reader = null;
		try
		{
			StringBuffer sb = new StringBuffer();
			Log.prepareReader(reader = Log.openEncodedReader(location, bomEnc, deteEnc),
					deteEnc);

			int value = 0;
			while ((value = reader.read()) != -1)
				sb.append((char) value);

			parseText(sb.toString());
		}
		catch (java.io.IOException cached)
		{
			Log.error(null, cached);
			return Log.toDirectory(location);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (java.io.IOException ignore)
				{
					Log.warn("Keyboard[Util]", ignore);
				}
			}
		}
		return location;
	}

	/**
	 * Applies the same CR/LF rules as loadRaw to characters mapped through charset. Characters
	 * mapped above 0xff are skipped with a warning, and the result replaces the buffer's source.
	 */
	private void parseText(String text)
	{
		if (text == null || text.length() == 0)
		{
			return;
		}

		text = Log.normalizeText(text);

		int[] bytes = new int[text.length()];
		int last = 0;
		for (int index = 0, value = 0, code = 0; index < bytes.length; index++)
		{
			if ((value = Log.mapChar(charset, text.charAt(index))) == '\n')
			{
				if (last != 0)
				{
					code = 0;
				} else
				{
					code = defaultKey;
				}
				last = 0;
			} else if (value == '\r')
			{
				code = defaultKey;
				last = 1;
			} else if (value > 0xff)
			{
				// Strange character
				Log.warn("Keyboard[Util]", new StringBuffer("SKIP  <U+").append(
						Log.hex(value, 2)).append(">  : ").append((char) value)
						.toString());
				continue;
			} else
			{
				code = translate(value);
				last = 0;
			}
			bytes[index] = toKeyCode(code);
		}

		keyBuffer.setSource(bytes);
	}

	public final void feedText(String text)
	{
		setEnabled(true);
		parseText(text);
	}

	public abstract void setType(int value);

	public final boolean toggleAutoBlaster()
	{
		return setAutoBlaster(!autoBlaster);
	}

	private boolean setAutoBlaster(boolean checked)
	{
		Log.logFlag("AutoBlaster", checked);
		autoBlaster = checked;

		return autoBlaster;
	}

	public final boolean enableBlaster(int times)
	{
		return applyBlaster(times, true);
	}

	/**
	 * times must be nonzero or the division throws; times 3 gives a delay of 100.
	 */
	private boolean applyBlaster(int times, boolean enabled)
	{
		blastDelay = (300 / times);

		if (enabled)
		{
			return setAutoBlaster(true);
		}
		return autoBlaster;
	}

	public final void setTrace(boolean vis)
	{
		Log.logFlag("Keyboard[TRACE]", vis);
		trace = vis;
	}

	public final String getLabel()
	{
		return charset;
	}

	/**
	 * Acts only when nothing is queued or waiting in the source. All four 16-bit slots are
	 * offered, lowest first, zeros included, and a full ring drops codes silently.
	 */
	public final void touch(int timing, int size)
	{
		if (!keyBuffer.isEmpty())
		{
			return;
		}

		int index;
		if ((index = touchTable.find(timing, size)) == -1)
		{
			return;
		}

		long value = touchTable.keyAt(index);

		int cx = 0;
		while (cx < 4)
		{
			keyBuffer.offer((int) (0xffff & value));
			cx++;
			value = value >>> 0x10;
		}
	}

	public final String touchText(int timing, int size)
	{
		if (trace)
		{
			Log.showStatus(1, "TouchPanel", new StringBuffer("X=").append(timing)
					.append(" Y=").append(size).append("    ").toString(),
					false);
		}

		return touchTable.textAt(timing, size);
	}
}
