/*
 * Queues a setValue(state, value) call on a Machine for the Swing event thread. runLater wraps the
 * three arguments in a task and returns at once, so the value is applied only after the events
 * already pending.
 */
package hal8999.hexedit;

import hal8999.blocks.Machine;

import javax.swing.SwingUtilities;

/**
 * Thread safe set state on the machine.
 */
public final class SwingStateObjectTask implements Runnable
{
	private Machine target;
	private int state;
	private Object value;

	public static void runLater(Machine target, int state, Object value)
	{
		SwingUtilities.invokeLater(new SwingStateObjectTask(target, state, value));
	}

	private SwingStateObjectTask(Machine target, int state, Object value)
	{
		this.target = target;
		this.state = state;
		this.value = value;
	}

	public final void run()
	{
		this.target.setValue(this.state, this.value);
	}
}
