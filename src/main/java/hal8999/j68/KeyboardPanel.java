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

	public KeyboardPanel(final EmulatorWindow wndc, final Machine listener, final String resname, final String filename, final Color bgci) {
		super(wndc, listener, resname, filename, bgci);
		window = wndc;
	}

	protected boolean onPress(final int keyIndex, final long ks, final boolean button1Down) {
		if (ks < 0) {
			final boolean locked = states[keyIndex] == 0;
			window.setSwitch((int) ks, locked);
			setGroupState(keyIndex, locked ? 2 : 0);
			return false;
		}
		pressedIndex = keyIndex;
		setGroupState(keyIndex, 1);
		listener.isSet((int) ks);
		return false;
	}

	protected boolean onRelease(final int keyIndex, final long ks, final boolean button1Down) {
		if (ks < 0) return true;
		setGroupState(keyIndex, 0);
		if (isGroupIdle(keyIndex)) listener.isActive((int) ks);
		return false;
	}
}
