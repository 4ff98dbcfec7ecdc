package hal8999.j68;

import emu.ui.EmulatorWindow;
import emu.ui.KeyMapPanel;
import hal8999.blocks.Machine;

import java.awt.Color;

/**
 * MB-6880 の仮想キーボード
 * A click presses the host key of the .map code (the key map applies); a negative code is lock key -1-code.
 */
public final class KeyboardPanel extends KeyMapPanel {
	private final EmulatorWindow window;

	public KeyboardPanel(final EmulatorWindow window, final Machine listener, final String resname, final String filename, final Color background) {
		super(window, listener, resname, filename, background);
		this.window = window;
	}

	protected boolean onPress(final int keyIndex, final long keyCode, final boolean button1Down) {
		if (keyCode < 0) {
			// A state of 0 means unlocked, so a press toggles the lock. Locked shows as state 2.
			final boolean locked = states[keyIndex] == 0;
			// The negative code is passed on unchanged.
			window.setSwitch((int) keyCode, locked);
			setGroupState(keyIndex, locked ? 2 : 0);
			return false;
		}
		pressedIndex = keyIndex;
		setGroupState(keyIndex, 1);
		listener.isSet((int) keyCode);
		return false;
	}

	protected boolean onRelease(final int keyIndex, final long keyCode, final boolean button1Down) {
		// Lock keys do nothing on release.
		if (keyCode < 0) return true;
		setGroupState(keyIndex, 0);
		// The key is let go only when isGroupIdle reports that no key of its group is still held.
		if (isGroupIdle(keyIndex)) listener.isActive((int) keyCode);
		return false;
	}
}
