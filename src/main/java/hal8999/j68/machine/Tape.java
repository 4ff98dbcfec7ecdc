package hal8999.j68.machine;

import hal8999.blocks.KeyboardInput;
import hal8999.j68.MachineConfig;

import java.awt.event.KeyEvent;
import java.util.Arrays;

/**
 * MB-6880 のキーボード (キーマトリクス)。
 *
 * A write to $EEC0 selects a row with bits 0-3; a read of $EEC0 answers
 * {@link #read(int)} for that row: one bit per key, 0 = pressed. Rows 7-15
 * have no keys.
 *
 * <pre>
 *          bit0   bit1   bit2   bit3   bit4   bit5   bit6   bit7
 *   row 0   0      1      2      3      4      5      6      7
 *   row 1   8      9      :      ;      ,      -      .      /
 *   row 2   @      A      B      C      D      E      F      G
 *   row 3   H      I      J      K      L      M      N      O
 *   row 4   P      Q      R      S      T      U      V      W
 *   row 5   X      Y      Z      [      \      ]      ^      _
 *   row 6  SPACE RETURN   DEL   SHIFT
 * </pre>
 *
 * With SHIFT the keys give <code>0!"#$%&amp;'()*+&lt;=&gt;?`a-z{|}~_</code>
 * (see {@link #SHIFTED}). BREAK is not in the matrix: it raises NMI through
 * {@link Machine#handleTrigger(boolean, boolean)}.
 *
 * Host keys: each key goes to the matrix key of the same character (JIS
 * layout: VK_AT, VK_COLON, VK_CIRCUMFLEX, VK_UNDERSCORE and the JIS backslash
 * "ro" key for _; on a US keyboard = and ' stand for ^ and :), the numeric pad
 * to the digits and signs, Enter to RETURN, Back Space and Delete to DEL, both
 * Shift keys to SHIFT, Escape and Pause to BREAK.
 *
 * Key map file (layer 0), one key a line: <code>keyCode mask row modifier</code>
 * presses the bits <code>mask</code> of <code>row</code> (0-15; 16 = BREAK)
 * for the host key <code>keyCode</code>, with SHIFT when <code>modifier</code>
 * is 1; <code>-1 first last</code> takes the built-in map for the host keys
 * <code>first</code> to <code>last</code>. The cfg's -KEY file is loaded at
 * start.
 *
 * Key codes queued for typing in: 0x100 | SHIFT 0x80 | row * 8 + bit; 0 is a
 * pause. <code>\pSRB</code> in a touch panel gives row R, bit B, with SHIFT
 * when S is 1.
 */
public final class Tape extends KeyboardInput
{
	/** The characters of the keys, row * 8 + bit (the monitor ROM's tables). */
	static final String UNSHIFTED = "01234567" + "89:;,-./" + "@ABCDEFG"
			+ "HIJKLMNO" + "PQRSTUVW" + "XYZ[\\]^_" + " \r\b";

	/** The same with SHIFT. */
	static final String SHIFTED = "0!\"#$%&'" + "()*+<=>?" + "`abcdefg"
			+ "hijklmno" + "pqrstuvw" + "xyz{|}~_" + " \r\b";

	private static final int SHIFT_ROW = 6;

	private static final int SHIFT_MASK = 0x08;

	private static final int BREAK_ROW = 16;

	/** Character code to the key code that types it in, 0 where none. */
	private static final int[] CODES = new int[256];

	/** Built-in map: (SHIFT ? 0x10000 : 0) | row << 8 | mask, -1 where none. */
	private static final int[] BUILTIN = new int[1024];

	static
	{
		// SHIFTED goes first, so characters present in both tables (0, _, space, CR, BS) end up
		// with the unshifted code.
		for (int i = SHIFTED.length(); --i >= 0;)
		{
			// i is row * 8 + bit. '!' at index 1 gives 0x181.
			CODES[SHIFTED.charAt(i)] = 0x180 | i;
		}
		for (int i = UNSHIFTED.length(); --i >= 0;)
		{
			CODES[UNSHIFTED.charAt(i)] = 0x100 | i;
		}

		Arrays.fill(BUILTIN, -1);
		// 0x30 covers rows 0-5. The key code equals the character for these keys, so 'A' (index
		// 17) gives row 2, bit 1: 0x0202.
		for (int i = 0; i < 0x30; i++)
		{
			char c = UNSHIFTED.charAt(i);
			// These four characters have other key codes and are mapped below.
			if (c != ':' && c != '@' && c != '^' && c != '_')
			{
				BUILTIN[c] = (i >> 3) << 8 | 1 << (i & 7);
			}
		}
		// 0x0104 is row 1, bit 2, which is ':'.
		BUILTIN[KeyEvent.VK_COLON] = BUILTIN[KeyEvent.VK_QUOTE] = 0x0104;
		BUILTIN[KeyEvent.VK_AT] = 0x0201;
		BUILTIN[KeyEvent.VK_CIRCUMFLEX] = BUILTIN[KeyEvent.VK_EQUALS] = 0x0540;
		BUILTIN[KeyEvent.VK_UNDERSCORE] = BUILTIN[1020] = 0x0580;
		for (int i = 0; i < 10; i++)
		{
			BUILTIN[KeyEvent.VK_NUMPAD0 + i] = BUILTIN['0' + i];
		}
		BUILTIN[KeyEvent.VK_DECIMAL] = BUILTIN['.'];
		BUILTIN[KeyEvent.VK_SUBTRACT] = BUILTIN['-'];
		BUILTIN[KeyEvent.VK_DIVIDE] = BUILTIN['/'];
		// SHIFT with ':' types '*', and SHIFT with ';' types '+'.
		BUILTIN[KeyEvent.VK_MULTIPLY] = 0x10000 | BUILTIN[KeyEvent.VK_COLON];
		BUILTIN[KeyEvent.VK_ADD] = 0x10000 | BUILTIN[KeyEvent.VK_SEMICOLON];
		BUILTIN[KeyEvent.VK_SPACE] = 0x0601;
		BUILTIN[KeyEvent.VK_ENTER] = BUILTIN[1022] = 0x0602;
		BUILTIN[KeyEvent.VK_BACK_SPACE] = BUILTIN[KeyEvent.VK_DELETE] = 0x0604;
		BUILTIN[KeyEvent.VK_SHIFT] = BUILTIN[1023] = 0x0608;
		// BREAK has row 16 and no mask bits.
		BUILTIN[KeyEvent.VK_ESCAPE] = BUILTIN[KeyEvent.VK_PAUSE] = BREAK_ROW << 8;
	}

	private final Machine machine;

	/** Host keys held down. */
	private final boolean[] down = new boolean[1024];

	/** Matrix keys held by the host keys, 1 = pressed. */
	private final int[] held = new int[16];

	/** Matrix keys held by the key typed in. */
	private final int[] typed = new int[16];

	private boolean breakDown;

	private boolean shiftLock;

	private boolean patched;

	/** Clock pulses a key typed in is held, and then let go; set by setType. */
	private int typeDelay;

	private int typeCount;

	private int blastCount;

	private boolean blastOff;

	/** Set at power on: typing waits until the machine reads the keyboard. */
	private boolean booting;

	public Tape(MachineConfig config, Machine machine)
	{
		super(config, "JIS_X0201");
		this.machine = machine;
		// The built-in map goes first, so a key map file changes only the keys it lists.
		System.arraycopy(BUILTIN, 0, keymap, 0, keymap.length);
		if (config.inputFiles[0].isFile())
		{
			loadKeymap(0, config.inputFiles[0]);
		}
	}

	/**
	 * Keys of a row, 0 = pressed.
	 */
	public int read(int row)
	{
		// Any read ends the wait set by powerOn.
		booting = false;
		int keys = typed[row];
		// In the blaster's off phase, host keys read as released, but typed keys stay down.
		if (!blastOff)
		{
			keys |= held[row];
		}
		if (shiftLock && row == SHIFT_ROW)
		{
			keys |= SHIFT_MASK;
		}
		// The read is active low, and only 8 bits are used.
		return ~keys & 0xff;
	}

	/**
	 * Called about 10 times a frame: drives the AutoBlaster and types in the
	 * next key from the buffer.
	 */
	public void clockPulse()
	{
		if (!autoBlaster)
		{
			blastOff = false;
		} else if (++blastCount >= blastDelay)
		{
			blastCount = 0;
			// Toggles every blastDelay pulses.
			blastOff = !blastOff;
		}

		if (keyBuffer == null || booting)
		{
			return;
		}

		if (typeCount > 0)
		{
			// typeCount starts at 2 * typeDelay. The key is held until the count falls to
			// typeDelay, then released for as long. Typer=2 gives 20 pulses down and 20 up.
			if (--typeCount == typeDelay)
			{
				Arrays.fill(typed, 0);
			}
			return;
		}

		if (keyBuffer.isEmpty())
		{
			return;
		}
		int code = keyBuffer.keyQueue[keyBuffer.readIndex];
		// The slot is marked -1, and the index wraps at 256.
		keyBuffer.keyQueue[keyBuffer.readIndex] = -1;
		keyBuffer.readIndex = (keyBuffer.readIndex + 1) & 0xff;

		// A code without 0x100, such as the pause 0, presses nothing but still takes the full
		// time.
		if ((code & 0x100) != 0)
		{
			// Bits 3-6 give the row and bits 0-2 the bit.
			typed[code >> 3 & 0xf] |= 1 << (code & 7);
			if ((code & 0x80) != 0)
			{
				typed[SHIFT_ROW] |= SHIFT_MASK;
			}
		}
		typeCount = 2 * typeDelay;
	}

	/**
	 * Power on: the keys queued before (the cfg's -INP file) are typed in
	 * once the machine has booted and reads the keyboard.
	 */
	void powerOn()
	{
		booting = true;
	}

	public void setEnabled(boolean flag)
	{
		super.setEnabled(flag);
		// Drops the key being typed in.
		typeCount = 0;
		Arrays.fill(typed, 0);
		clearBank();
	}

	/**
	 * A host key is pressed.
	 */
	public boolean isSet(int key)
	{
		// Keys without a mapping are not tracked and return false.
		if (keymap[key] == -1)
		{
			return false;
		}
		// A repeated press does not rebuild the matrix.
		if (!down[key])
		{
			down[key] = true;
			update();
		}
		return true;
	}

	/**
	 * A host key is let go.
	 */
	public boolean isActive(int key)
	{
		if (keymap[key] == -1)
		{
			return false;
		}
		if (down[key])
		{
			down[key] = false;
			update();
		}
		return true;
	}

	/**
	 * Lets go all host keys.
	 */
	public void clearBank()
	{
		Arrays.fill(down, false);
		update();
	}

	/**
	 * Toggles lock key <code>index</code>; lock 0 holds SHIFT down.
	 */
	public boolean isMuted(int index)
	{
		if (index != 0)
		{
			return false;
		}
		return shiftLock = !shiftLock;
	}

	/**
	 * The memory patch file is chosen: it is on.
	 */
	public boolean isOpen()
	{
		return patched = true;
	}

	/**
	 * Toggles the memory patch file.
	 */
	public boolean isBusy()
	{
		return patched = !patched;
	}

	// the matrix from the host keys held down; BREAK goes to the machine
	private void update()
	{
		// The matrix is rebuilt from all keys held, so overlapping keys keep each other's bits.
		int[] rows = new int[16];
		boolean breakKey = false;
		for (int key = 0; key < down.length; key++)
		{
			int value;
			if (!down[key] || (value = keymap[key]) == -1)
			{
				continue;
			}
			// Rows are 5 bits. Rows 17-31 press nothing but can still add SHIFT.
			int row = value >> 8 & 0x1f;
			if (row == BREAK_ROW)
			{
				breakKey = true;
				continue;
			}
			if (row < 16)
			{
				rows[row] |= value & 0xff;
			}
			if ((value & 0x10000) != 0)
			{
				rows[SHIFT_ROW] |= SHIFT_MASK;
			}
		}
		for (int row = 0; row < 16; row++)
		{
			held[row] = rows[row];
		}
		// The machine is told only when BREAK changes.
		if (breakKey != breakDown)
		{
			breakDown = breakKey;
			machine.handleTrigger(breakKey, false);
		}
	}

	protected void handleRaw(int exCode)
	{
		keyBuffer.offer(toKeyCode(exCode & 0xff));
	}

	protected int toKeyCode(int value)
	{
		return CODES[value & 0xff];
	}

	protected int toExtendedCode(int value)
	{
		// Digits S, R and B from bits 8-11, 4-7 and 0-2. 0x152 gives 0x1AA: SHIFT, row 5, bit 2.
		return 0x100 | ((value & 0xf00) != 0 ? 0x80 : 0) | (value >> 1 & 0x78)
				| (value & 7);
	}

	protected void clearKeymap()
	{
		clearBank();
	}

	protected void mapRange(int first, int last)
	{
		// The range is clamped to the key map.
		for (int key = Math.max(first, 0); key <= last && key < keymap.length; key++)
		{
			keymap[key] = BUILTIN[key];
		}
	}

	protected void mapKey(int keyCode, int mask, int code, int modifier)
	{
		// The entry has the same layout as BUILTIN. Row 16 makes the key BREAK.
		keymap[keyCode] = (modifier == 1 ? 0x10000 : 0) | (code & 0x1f) << 8
				| (mask & 0xff);
	}

	/**
	 * Typer=n: a key typed in is held n frames (clockPulse runs 10 times a
	 * frame) and then let go as long. Called from KeyboardInput's
	 * constructor, before the fields here are set.
	 */
	public void setType(int value)
	{
		// At least one frame, so 3 gives 30 pulses.
		typeDelay = (value < 1 ? 1 : value) * 10;
	}
}
