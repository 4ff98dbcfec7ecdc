/*
 * Sits between the processor and a Machine as two ports, each with a control byte and a direction
 * byte. Bit 2 of the control byte routes data accesses. When it is clear, they reach the direction
 * byte. When it is set, writes send only the output bits to the Machine and remember them, and
 * port A reads return the Machine's input bits. Control reads take their value from the Machine,
 * which is given the current flags, while control writes change only bits 0-5. With tracing on,
 * every access goes through traceRead or traceWrite, which print it and have the same effect.
 */
package hal8999.mpu;

import hal8999.blocks.Machine;
import hal8999.font.Log;

import java.util.Arrays;

// Two-port peripheral interface adapter (6821 style)
public final class MpuPort {
	
	private static final String[] portNames = { "A", "B" };
	
	private Machine bus;
	private int[] ctrlFlags = new int[2];
	private int[] portDirs = new int[2];
	private int latchedA;
	private int latchedB;
	private final boolean debug;
	private final String label;
	
	// the label is not passed on, so tracing stays off
	public MpuPort(Machine b, String label) {
		this(b, null, (byte) 0);
	}
	
	/**
	 * A non-null label turns tracing on, and the printed prefix is then fixed text, not the given
	 * label.
	 */
	private MpuPort(Machine b, String label, byte tag) {
		bus = b;
		debug = label != null;
		this.label = debug ? "6821" : label;
		init();
	}
	
	private void init() {
		Arrays.fill(ctrlFlags, 0);
		Arrays.fill(portDirs, 0);
		latchedA = latchedB = 0;
	}
	
	public final void reset() {
		init();
		if (debug) System.out.println("\n" + label + " : RESET");
	}
	
	// bit 2 of a control register selects the data register; when clear the direction register is accessed
	public final int readPortA() {
		if (debug) { return traceRead(0, false); }
		if ((ctrlFlags[0] & 4) == 0) return portDirs[0];
		// Direction bits set to 1 mark outputs, which read as 0: with directions 0x0F and input
		// 0xA5 this returns 0xA0.
		return bus.readPortA() & (portDirs[0] ^ 0xff);
	}
	
	public final int readCtrlA() {
		if (debug) { return traceRead(0, true); }
		// Later control writes keep bits 6-7 from this stored result.
		return ctrlFlags[0] = bus.readCtrlA(ctrlFlags[0]);
	}
	
	public final int readPortB() {
		if (debug) { return traceRead(1, false); }
		if ((ctrlFlags[1] & 4) == 0) return portDirs[1];
		return 0; // port B inputs read as 0, as in read() and traceRead()
	}
	
	public final int readCtrlB() {
		if (debug) { return traceRead(1, true); }
		return ctrlFlags[1] = bus.readCtrlB(ctrlFlags[1]);
	}
	
	public final int read(int n) {
		// Bit 1 of the offset picks the port and bit 0 the control register, so 0 to 3 map to data
		// A, control A, data B and control B.
		final int port = (n & 0b0000_0010) >>> 1;
		
		if (debug) return traceRead(port, (n & 0x1) == 1);
		
		if ((n & 0x1) == 1) {
			return ctrlFlags[port] = port == 0 ? bus.readCtrlA(ctrlFlags[port]) : bus.readCtrlB(ctrlFlags[port]);
		}
		
		if ((ctrlFlags[port] & 4) == 0) return portDirs[port];
		
		// port B inputs read as 0 here
		final int n2 = port == 0 ? bus.readPortA() : 0;
		return n2 & (portDirs[port] ^ 0xff);
	}
	
	private int traceRead(int port, boolean isCtrlReg) {
		if (isCtrlReg) {
			final int n = port == 0 ? bus.readCtrlA(ctrlFlags[port]) : bus.readCtrlB(ctrlFlags[port]);
			System.out.println("\tMPU <- " + label + ((":CR" + portNames[port]) + "  : $" + Log.hex(n, 1)));
			return ctrlFlags[port] = n;
		}
		
		final int n = portDirs[port];
		if ((ctrlFlags[port] & 4) == 0) {
			System.out.println("\tMPU <- " + label + ((":DDR" + portNames[port]) + " : $" + Log.hex(n, 1)));
			return n;
		}
		final int n2 = n ^ 0xff;
		final int n3 = port == 0 ? bus.readPortA() : 0;
		System.out.println("\tMPU <- " + label + (":DR" + portNames[port] + "  : $"+ Log.hex(n3, 1) + " & $" + Log.hex(n2, 1)));
		return n3 & n2;
	}
	
	public final void writePortA(int n) {
		if (debug) { traceWrite(0, false, n); return; }
		
		if ((ctrlFlags[0] & 4) == 0) { portDirs[0] = n; return; }
		// Only output bits pass: directions 0xF0 and value 0x3C send and latch 0x30.
		bus.writePortA(latchedA = (n & portDirs[0]));
	}
	
	public final void writeCtrlA(int n) {
		if (debug) { traceWrite(0, true, n); return; }
		// Bits 6-7 stay as last read from the Machine; flags 0xC0 written with 0x04 become 0xC4.
		ctrlFlags[0] = (ctrlFlags[0] & 0b1100_0000) | (n & 0b0011_1111);
	}
	
	public final void writePortB(int n) {
		if (debug) { traceWrite(1, false, n); return; }
		if ((ctrlFlags[1] & 4) == 0) { portDirs[1] = n; return; }
		bus.writePortB(latchedB = (n & portDirs[1]));
	}
	
	public final void writeCtrlB(int n) {
		if (debug) { traceWrite(1, true, n); return; }
		ctrlFlags[1] = (ctrlFlags[1] & 0b1100_0000) | (n & 0b0011_1111);
	}
	
	public final void writeReg(int n, int val) {
		final int port = (n & 0b0000_0010) >>> 1;
		
		if (debug) { traceWrite(port, (n & 0x1) == 1, val); return; }
		
		if ((n & 0x1) == 1) {
			ctrlFlags[port] = (ctrlFlags[port] & 0b1100_0000) | (val & 0b0011_1111);
			return;
		}
		
		if ((ctrlFlags[port] & 4) == 0) {
			portDirs[port] = val;
			return;
		}
		
		if (port == 0) {
			bus.writePortA(latchedA = (val & portDirs[port]));
		} else {
			bus.writePortB(latchedB = (val & portDirs[port]));
		}
	}
	
	private void traceWrite(int port, boolean isCtrlReg, int val) {
		if (isCtrlReg) {
			System.out.print("\tMPU -> " + label + ((":CR" + portNames[port]) + "  : $" + Log.hex(val, 1)) + "\t MPU \u21d4 < ");
			// Reports which register bit 2 of the new value will route data accesses to.
			if ((val & 4) == 0) {
				System.out.println("DDR" + portNames[port] + " >");
			} else {
				System.out.println("DR" + portNames[port] + " >");
			}
			ctrlFlags[port] = (ctrlFlags[port] & 0b1100_0000) | (val & 0b0011_1111);
			return;
		}
		
		if ((ctrlFlags[port] & 4) == 0) {
			System.out.println("\tMPU -> " + label + (":DDR" + portNames[port] + " : $" + Log.hex(val, 1)));
			portDirs[port] = val;
			return;
		}

		final int n = portDirs[port];
		System.out.println("\tMPU -> " + label + (":DR" + portNames[port] + "  : $" + Log.hex(val, 1) + " & $" + Log.hex(n, 1)));
		if (port == 0) {
			bus.writePortA(latchedA = (val & n));
		} else {
			bus.writePortB(latchedB = (val & n));
		}
	}
	
	/**
	 * Holds the last value sent to port A; init clears it, and direction writes leave it
	 * unchanged.
	 */
	public final int getLatchedA() {
		return latchedA;
	}
	
	public final int getLatchedB() {
		return latchedB;
	}
}
