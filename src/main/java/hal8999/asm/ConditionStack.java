package hal8999.asm;

import hal8999.font.Log;

/**
 * Each nesting level holds one state: 0 active, 1 taken, 2 skipping after a false condition, 3
 * suppressed. Any value above 1 makes isSkipping true.
 */
final class ConditionStack {
    /**
     * Tracks stack level for conditional assembly.
     */
    int     level;
    /**
     * Track conditional assembly state.
     */
    private int[]   states;
    /**
     * Flag for conditional assembly.
     */
    boolean dirty;
    /**
     * Flag for conditional assembly.
     */
    boolean closed;
    /**
     * Constructor.
     */
    ConditionStack() {
        this.states = new int[16];
        clear();
    }
    /**
     * Method that initializes the conditional assembler.
     */
    final void clear() {
        this.level = 0;
        this.closed = false;
        this.dirty = false;

        // Level 0 is the outermost block, and it starts active so that nothing is skipped after a
        // clear.
        this.states[level] = 0;
    }
    /**
     * Method that allocates a new state for conditional
     * assembly for inclusion of a code segment.
     * @return A flag indicating whether skipping.
     */
    final boolean push() {
        this.level++;
        // Allocate condition stack, if needed.
        if (this.level == this.states.length) {
            // The array grows as soon as level reaches its length, so the write to states[level]
            // below stays in bounds.
            this.states = Log.growInts(this.states,
                this.states.length);
        }
        int state = this.states[level - 1];
        // A nested block starts active under an active or taken parent. Under a skipping or
        // suppressed parent it starts suppressed (3), so the whole block is skipped.
        this.states[this.level] = state < 2 ? 0 : 3;
        return isSkipping();
    }
    /**
     * Method that determines whether conditional assembly
     * stack is at top level.
     * @return A flag.
     */
    final boolean isTopLevel() {
        return this.level == 0;
    }
    /**
     * Method that determines whether the current conditional
     * assembly state is active.
     * @return A flag.
     */
    final boolean isActive() {
        return this.states[this.level] == 0;
    }
    /**
     * Method that determines whether include has been
     * taken for the current conditional assembly block.
     * @return A flag.
     */
    final boolean isTaken() {
        return this.states[this.level] == 1;
    }
    /**
     * Method that determines whether include was
     * suppressed for the current conditional assembly
     * block.
     * @return A flag.
     */
    final boolean isSuppressed() {
        return this.states[this.level] == 3;
    }
    /**
     * Method that determines whether conditional assembly
     * is in skip mode.
     * @return A flag.
     */
    final boolean isSkipping() {
        return this.states[this.level] > 1;
    }
    /**
     * Method that stores an include flag of a code
     * segment for use by conditional assembler.
     * @param include A flag indicating whether to
     * include the next code segment.
     */
    final void setCondition(final boolean include) {
        // A false condition stores 2, which isSkipping reports but isSuppressed does not.
        this.states[this.level] = include ? 0 : 2;
    }
    /**
     * Method that overrides the conditional assembly state.
     * @param state The state to override.
     */
    final void setState(final int state) {
        this.states[this.level] = state;
    }
}
