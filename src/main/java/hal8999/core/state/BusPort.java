/*
 * Declares the address-based latched read, read and write a bus must provide.
 */
package hal8999.core.state;

public abstract class BusPort{
	protected abstract int readLatched(int addr);
	protected abstract int read(int addr);
	protected abstract void write(int addr, int data);
}
