/*
 * Wraps another BusPort and forwards each access to it. Every access also records its address and
 * value at pos in a 16-entry history and ORs that address's mask for the kind of access into
 * dirtyBits. popValue and popWord read the recorded values back from pos, and popWord takes two
 * entries with the first as the high byte.
 */
package hal8999.core.state;

final class TrackedBusPort extends BusPort{
	private BusPort inner;
	final int[] indexHistory = new int[0x10];
	private final int[] valueHistory = new int[0x10];
	int pos;
	final int[] latchMasks = new int[0x10000];
	final int[] readMasks = new int[0x10000];
	final int[] writeMasks = new int[0x10000];
	final int[] flagMask = new int[0x10000];
	int dirtyBits;
	
	TrackedBusPort(BusPort wrapped){
		inner = wrapped;
	}
	final int popValue(){ return valueHistory[pos++]; }
	final int popWord(){
		return valueHistory[pos++] << 8 | valueHistory[pos++];
	}
	protected final int readLatched(final int addr){
		final int fin = inner.readLatched(addr);
		indexHistory[pos] = addr;
		valueHistory[pos++] = fin;
		dirtyBits |= latchMasks[addr];
		return fin;
	}
	protected final int read(final int addr){
		final int fin = inner.read(addr);
		indexHistory[pos] = addr;
		valueHistory[pos++] = fin;
		dirtyBits |= readMasks[addr];
		return fin;
	}
	protected final void write(final int addr, final int data){
		inner.write(addr,data);
		indexHistory[pos] = addr;
		valueHistory[pos++] = data;
		dirtyBits |= writeMasks[addr];
	}
}
