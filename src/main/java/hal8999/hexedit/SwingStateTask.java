/*
 * Hands a setFlags(state) call on a Machine to the Swing event thread, either queued with runLater
 * or blocking until it has run with runAndWait.
 */
package hal8999.hexedit;

import hal8999.blocks.Machine;

import javax.swing.SwingUtilities;

/**
 * Thread safe set state on the machine.
 */
public final class SwingStateTask implements Runnable
{
	private Machine target;
	private int state;

	public static void runLater(Machine target, int state)
	{
		SwingUtilities.invokeLater(new SwingStateTask(target, state));
	}

	public static void runAndWait(Machine target, int state)
	{
		try{
            // Exceptions are swallowed here, whether from interruption or an
            // InvocationTargetException wrapping one thrown by setFlags, so the caller cannot tell
            // whether the flags were set.
            SwingUtilities.invokeAndWait(new SwingStateTask(target, state));
		}
		catch(Exception e) {}
	}

	private SwingStateTask(Machine target, int state)
	{
		this.target = target;
		this.state = state;
	}

	public final void run()
	{
		this.target.setFlags(this.state);
	}
}
