/*
 * Status flags for keys with a hold mode. While held, key presses collect in pendingBits and are
 * applied when the hold ends; otherwise they set flag 1 at once. A nonzero holdCount delays flag 1
 * by that many getStatus reads, and reset clears it.
 */
package hal8999.j68.machine;

import hal8999.core.state.StatusFlags;

public final class KeyState extends StatusFlags {
    private boolean held;
    private int pendingBits;
    /**
     * ステータス読み出しごとに減り、0になったときにフラグ1を立てる。
     */
    public int holdCount;

    protected KeyState() {}

    public final void pressKey() {
        if (held) {

            pendingBits |= 1;
        } else {
            setFlags(1);
        }
    }

    public final void releaseKey() {
        pendingBits &= (~1);
    }

    public final void setHeld(boolean hold) {
        if ((!hold) && (held)) {
            if (pendingBits > 0) {
                setFlags(pendingBits);
                pendingBits = 0;
            }
        }
        held = hold;
    }

    public final void reset() {
        super.reset();
        holdCount = 0;
    }

    public final int getStatus() {
        if (holdCount > 0) {
            if (--holdCount == 0) setFlags(1);
        }

        return super.getStatus();
    }
}
