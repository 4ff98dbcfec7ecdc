/*
 * Runs an emulated machine on its own thread. run() calls runFrame over and over; after each frame
 * it stops sound, closes the decks and the printer, sets idle, and then waits until runAllowed is
 * true and every sound slot is ready. Many public setters first call waitIdle, which clears
 * runAllowed and blocks until the loop is parked, before they change devices or settings;
 * setLatency and resume set runAllowed again so the loop carries on. Subclasses supply the frame
 * itself and the start, stop, reset and save hooks. running, runAllowed, idle and readyFlags are
 * shared between the caller's thread and the emulator thread.
 */
package hal8999.blocks;

import hal8999.core.state.EmulatorCore;
import hal8999.font.Log;

import java.io.File;

public abstract class EmulatorThread implements Runnable{
	/**
	 * true in the constructor's config.clearFlag makes reset() clear memory as well;
	 * toggleClearOnReset flips it without pausing the run.
	 */
	private boolean clearOnReset;					// this is used to assess whether a reset also clears the memory
	protected boolean fastForward;				// this is used by the system to assess whether the user wants to
												// fast-forward or not
	protected int speed;
	public KeyboardInput keyboard;
	public AbstractTapeDeck[] decks;
	public PrinterOutput printer;
	public PaletteLoader renderer;
	protected Machine outputA;
	protected Machine outputB;
	protected SoundDriver soundDriver;
	/**
	 * Indexed as [unit][selected slot index][parameter index]; setSlotParam and getSlotParam use
	 * the unit's current entry in selectedSlots.
	 */
	private int[][][] slotParams;

	/**
	 * Slot index chosen for each unit; units 1 to 3 start at -1 until setSlot picks one.
	 */
	private int[] selectedSlots = {0,-1,-1,-1};
	/**
	 * Entries 1 to 3 mark each unit's sound as built; entry 0 is their AND and is what the run
	 * loop waits on.
	 */
	private boolean[] readyFlags;
	/**
	 * A set bit means that debugger bit is off; toggleDebug flips it.
	 */
	private int debugOffBits;
	/**
	 * A set bit means that trace bit is off, read by toggleTrace and applyTraces.
	 */
	private int traceOffBits;
	
	protected EmulatorCore core;
	private Thread thread;
	protected boolean running; // this is used to determine whether the emulator has already started
	protected volatile boolean runAllowed;
	private volatile boolean idle;
	/**
	 * Delay the run loop sleeps between its two readiness checks before it leaves idle.
	 */
	private int sleepMillis;
	protected boolean firstRun = true;			// this is used to determine whether the system was just initialised

	/**
	 * Logs the machine's text under the name that its id picks from EmulatorCore.machineNames.
	 */
	public static final void sendOutput(Machine machine){
		String name = EmulatorCore.machineNames[machine.getId()];
		Log.info(name, machine.getText());
	}
	public EmulatorThread(ConfigReader config){
		clearOnReset = config.clearFlag;
		fastForward = false;
		speed = config.doublerKnob.selected;
		slotParams = config.slotParams;
		readyFlags = new boolean[]{true,true,true,true};
		debugOffBits = config.debugKnob.selected;
		traceOffBits = config.traceKnob.selected;
		runAllowed = true;
		sleepMillis = 10;
	}

	public abstract RelayDriver getHost();

	public void configure(ConfigReader config, SoundDriver driver){
		soundDriver = driver;
		setSlot(1, config.cSlotKnob.selected);
		setSlot(2, config.dSlotKnob.selected);
		setSlot(3, config.eSlotKnob.selected);
	}

	/**
	 * Before the first frame the renderer's pick(true) colour is set as a plain background; after
	 * that pick(false) is set as an opaque background.
	 */
	public final void connectOutputs(Machine objA, Machine objB){
		if(firstRun)
			objA.setBackgroundColor(renderer.pick(!firstRun));
		else
			objA.setOpaqueBackground(renderer.pick(!firstRun));

		outputA = objA;
		outputB = objB;
	}
	private void disconnect(){
		outputA = null;
		outputB = null;
	}
	public final boolean reset(){
		return resetWith(clearOnReset);
	}
	/**
	 * Does nothing and returns false unless the loop has started; otherwise it parks the loop
	 * first so the subclass reset and core.reset never overlap a frame.
	 */
	public final boolean resetWith(boolean clear){
		boolean result = false;
		if(running){
			waitIdle();
			applyReset(clear);
			result = core.reset();
		}
		return result;
	}
	protected abstract void applyReset(boolean clear);

	/**
	 * Returns at once when not running; otherwise it blocks until the loop reports idle, and the
	 * run stays stopped until setLatency or resume allows it again.
	 */
	public final void waitIdle(){
		if(!running) return;
		runAllowed = false;
		try{
			// asked again while waiting: a resume from another thread meanwhile would let the run go on
			while(!idle){ Thread.sleep(10); runAllowed = false; }
		}
		catch(final InterruptedException exc){
			Log.error(null, exc);
		}
	}

	public final void resume(){
		setLatency(10);
	}

	/**
	 * After parking the loop, running is cleared and runAllowed is set so the idle wait breaks out
	 * and the outer loop ends; it then polls until the thread has died.
	 */
	public final void exit(){
		waitIdle();
		running = false;
		runAllowed = true;
		try{
			while(isRunning()) Thread.sleep(10);
		}
		catch(final InterruptedException exc){
			Log.error(null, exc);
		}
	}

	protected abstract void onStop();

	/**
	 * Returns false only when already idle and core.toggleHold() is false; otherwise it parks the
	 * loop if it is idle or the core asks to hold, and returns true.
	 */
	public final boolean pollIdle(){
		if(idle && !core.toggleHold()) return false;
		if(idle || core.holdRun()) waitIdle();
		return true;
	}

	public final boolean debugStep(int mode){ return core.debugStep(mode); }
	/**
	 * Re-allows the run only when started, not held by the core and currently stopped; the new
	 * delay applies from the next idle wait.
	 */
	public final void setLatency(int delay){
		sleepMillis = delay;

		if(running && !core.isHeld() && !runAllowed){
			runAllowed = true;
		}
	}
	public final int setSpeed(int value){
		waitIdle();
		speed = value;
		return value;
	}

	public final boolean toggleFastForward(){
		waitIdle();
		fastForward = !fastForward;
		return fastForward;
	}

	public final boolean toggleClearOnReset(){
		clearOnReset = !clearOnReset;
		return clearOnReset;
	}

	public final File loadPalette(int flag, File path){
		waitIdle();
		File result = renderer.paletteFile(flag,path);
		if(!running && outputA != null) outputA.setBackgroundColor(renderer.pick(running));
		return result;
	}
	public final int selectCrtMode(int index){
		waitIdle();
		renderer.select(index);
		if(!running && outputA != null) outputA.setBackgroundColor(renderer.pick(running));
		return index;
	}

	public boolean hasInput(){ return PaletteLoader.supportsPalette(); }
	public final void loadFile(File filename){ renderer.loadFile(filename); }
	public final void loadFileRange(File filename, int start, int length){ renderer.showFile(filename,start,length); }
	public final Machine getKeyboard(){ return keyboard; }
	public final void refreshKeyboard(){ keyboard.setEnabled(true); }


	public final File loadKeymap(int unit,File infile){
		waitIdle();
		return keyboard.loadKeymap(unit,infile);
	}
	public final String getPanelFileName(){ return keyboard.getFileName(); }
	public final File loadKeyboard(File path){
		waitIdle();
		return keyboard.loadKeyboard(path);
	}
	public final void feedText(String message){
		waitIdle();
		keyboard.feedText(message);
	}
	public final void setKeyboardType(int mode){ keyboard.setType(mode); }
	/**
	 * A path that is a file comes back unchanged; any other path gives its parent.
	 */
	public File resolveDirectory(File infile){
		if(infile.isFile()) return infile;
		else return infile.getParentFile();
	}
	public final boolean toggleAutoBlaster(){ return keyboard.toggleAutoBlaster(); }
	public final boolean enableBlaster(int i){ return keyboard.enableBlaster(i); }
	public final String getDeckLabel(int deck, boolean abbrev){ return decks[deck].getLabel(abbrev); }
	public final File openDeckFile(int deck, File filename, int offset){
		waitIdle();
		return decks[deck].open(filename,offset);
	}
	public final File recordDeckFile(int deck, File directory){
		waitIdle();
		return decks[deck].openRecordFile(directory);
	}
	public final String getDeckFileName(int deck, boolean mode){ return decks[deck].getFileName(mode); }
	public final String[] getDeckDetails(int deck){ return decks[deck].getDetailLines(); }

	/**
	 * flags 0 gives the keymap name, 1 the panel name, any other value null.
	 */
	public final String getKeymapLabel(int unit, int flags){
		switch(flags){
			case 0: return decks[unit].getKeymapName();
			case 1: return decks[unit].getPanelName();
			default: return null;
		}
	}
	public final void seekDeck(int unit, int value){
		waitIdle();
		decks[unit].seek(value);
	}
	public final void toggleTapePause(int deck){ decks[deck].togglePause(); }
	public final boolean toggleTapePauseMode(int unit){ return decks[unit].togglePauseMode(); }
	public final File setPrinterFile(File filename){
		waitIdle();
		return printer.setLogFile(filename);
	}
	public final String getPrinterFileName(){
		// Only the last name component of the log path is returned.
		if(printer.logPath == null) return null;
		else return new File(printer.logPath).getName();
	}
	/**
	 * -1 leaves the slot untouched and returns true, and so does the index already selected; a new
	 * index parks the loop, rebuilds that unit's sound and returns false.
	 */
	public final boolean setSlot(int unit, int index){
		boolean pending = true;
		if(index == -1) return true;
		if(index != selectedSlots[unit]){
			waitIdle();
			// Clearing the unit's flag and the aggregate keeps the run loop idle while the sound
			// is rebuilt.
			readyFlags[unit] = false;
			readyFlags[0] = false;
			selectedSlots[unit] = index;
			soundDriver.createSound(unit, index, slotParams[unit][index]);
			readyFlags[unit] = true;
			// The aggregate becomes true again only if units 1 to 3 are all ready.
			readyFlags[0] = readyFlags[1] && readyFlags[2] && readyFlags[3];
			pending = false;
		}
		return pending;
	}
	public final void setSlotParam(int unit, int index, int value){
		// Writes into the table entry of the slot now selected, so the value is kept if that slot
		// is selected again later.
		slotParams[unit][selectedSlots[unit]][index] = value;
		soundDriver.setParam(unit, index, value);
	}
	public final int getSlotParam(int slot, int index){
		return slotParams[slot][selectedSlots[slot]][index];
	}
	public final String getSlotParamName(int a, int b){
		String text = soundDriver.getLabel(a,b);
		return text;
	}
	public final String resolveName(int slot, String str){
		if(str != null) return str;
		String text = soundDriver.getStatus(slot);
		return text;
	}
	public final void notifyFlush(int slot){
		soundDriver.setLevel(slot);
	}
	public boolean supportsSave(){ return false; }
	public abstract void onFrame();
	public abstract void onBoot();

	public abstract File getSaveFile(File f);
	public abstract File getStateFile(File f);

	public final File loadDebugFile(File path){ return core.loadDebugFile(path); }
	public final String getDebugFileName(){ return core.getDebugFileName(); }

	/**
	 * Parks the loop only when the core reports that it needs its bus switched.
	 */
	private boolean setDebugger(int bit, boolean state){
		boolean result = core.setDebugger(bit,state);
		if(core.needsBusSwitch()){
			waitIdle();
			core.switchBus();
		}
		return result;
	}
	public final void setBreakCommand(int index){ core.setBreakCommand(index); }
	public final EmulatorCore getCore(){ return core; }
	public final void setBreakNames(String[] defaults, String[] customs){
		core.setBreakNames(0,defaults);
		core.setBreakNames(1,customs);
	}
	public final boolean toggleDebug(int bit){
		int mask = (1 << bit);
		// The new state is true when the bit is currently marked off; e.g. debugOffBits 0b01 and
		// bit 0 gives (1^1)&1 = 0, so state is true and the bit is cleared.
		boolean state = ((debugOffBits ^ mask) & mask) == 0;

		switch(bit){
			case 0: state = setDebugger(0,state); break;
			case 1: state = setDebugger(1,state); break;

		}
		if(state) debugOffBits &= ~mask;
		else debugOffBits |= mask;
		return state;
	}
	/**
	 * Only bits 0 (keyboard) and 1 (core) do anything; any other bit reports false.
	 */
	private boolean applyTrace(int bit, boolean enabled){
		switch(bit){
			case 0:
				keyboard.setTrace(enabled);
				break;
			case 1:
				core.setTrace(enabled);
				break;
			default:
				enabled = false;
				break;
		}
		return enabled;
	}
	public final boolean toggleTrace(int index){
		int mask = 1 << index;
		boolean mode = ((traceOffBits ^ mask) & mask) == 0;
		// An unsupported bit always makes applyTrace return false, so its off bit stays set.
		if(mode = applyTrace(index,mode)) traceOffBits &= ~mask;
		else traceOffBits |= mask;
		return mode;
	}
	/**
	 * Walks from bit 7 down to bit 0 and turns tracing on for each bit clear in traceOffBits; for
	 * instance traceOffBits 0xFD turns on bit 1 only.
	 */
	public final void applyTraces(){
		int index = 7;
		for(int mask = (1 << index); mask != 0; mask >>>= 1, index--){
			if((traceOffBits & mask) == 0)
				applyTrace(index,true);
		}
	}
	private boolean isRunning(){
		if ((thread != null) && thread.isAlive()){
			return true;
		}
		return false;
	}
	public final void start(){
		// Starts no second thread while the current one is still alive.
		if(isRunning()) return;
		// Start a new thread
		thread = new Thread(this);
		thread.start();
	}
	public final void run(){
		try{
			boolean initial = firstRun;
			onStart();
			running = true;
			if(firstRun){
				// Only the very first start waits 250 ms before its first frame.
				Thread.sleep(250);
			}
			while(running){
				core.startRun();
				runFrame(firstRun);
				firstRun = false;
				soundDriver.stop();
				if(decks != null){
					for(int i = 0; i < decks.length; i++){
						if(decks[i] != null) decks[i].close();
					}
				}
				if(printer != null) printer.close();
				idle = true;
				core.endRun();
				// wait until running is allowed again and all sound slots are ready
				while(true){
					// Readiness is checked twice, sleepMillis apart, so a waitIdle that clears
					// runAllowed during that sleep still keeps the loop idle.
					if(runAllowed && readyFlags[0]){
						Thread.sleep(sleepMillis);
						if(runAllowed && readyFlags[0]){
							idle = false;
							break;
						}
					}
					Thread.sleep(10);
				}
			}
		}
		catch(final InterruptedException exc){
			Log.error("VM Thread", exc);
		}
		finally{
			// ended, also by an exception in a frame: waits for idle return from now on
			running = false;
			// With idle set here, a later waitIdle or exit does not wait on a loop that has ended.
			idle = true;
			soundDriver.exit();
			onStop();
			disconnect();
		}
	}
	protected abstract void runFrame(boolean boot) throws InterruptedException;
	protected abstract void onStart();
}
