/*
 * Paces emulated time against real output: advance turns clock units into output samples, pulling
 * one value from the relay driver and from each of three voices whenever the count crosses the
 * next threshold. throttle sleeps off the accumulated units and re-tunes how many units one sleep
 * covers. The constructor derives thresholds and wait limits from the clock and sample rate;
 * createSound must attach all three voices before resetAll, and start must run before throttle.
 * Subclasses supply the output side, while setParam, getLabel and getStatus route settings and
 * text to the relay or a voice.
 */
package hal8999.blocks;

import hal8999.font.Log;
import hal8999.font.OptionList;
import hal8999.j68.peripheral.DcsgAdapter;
import hal8999.j68.peripheral.NullBus;
import hal8999.j68.peripheral.NullPia;
import hal8999.j68.peripheral.Printer;
import hal8999.j68.peripheral.SynthBmug;
import hal8999.j68.peripheral.SynthIo;

public abstract class SoundDriver {
  /**
   * Which 0 gives six level labels from 5 down to 0, which 1 the names none and Level 1 to 5; any
   * other value returns null.
   */
  public static final OptionList createLabels(int which) {
    OptionList labels = null;
    switch (which) {
      case 0: labels = new OptionList(levelLabels); break;
      case 1: labels = new OptionList(new String[] {
                "none", "Level 1", "Level 2", "Level 3", "Level 4", "Level 5"}, 0);
              break;
    }
    return labels;
  }

  private static final String[] levelLabels = {
    "5 : #####", "4 : ####", "3 : ###", "2 : ##", "1 : #", "0 :" };

  // Measures the average time one Thread.sleep(delay) really takes, at least 1 msec.
  private static final int calibrate(int delay) {
    // Ten sleeps are timed; if they total under 100 msec, fifty more are timed afresh. Example:
    // sleeps of 2.5 msec give 25 msec, then 125 / 50 = 2.5, truncated to 2. An interrupt leaves
    // the ratio 0, which the floor below raises to 1.
    float ratio = 0f;
    try {
      float divisor = 10f;
      long start = System.currentTimeMillis();
      Thread.sleep(delay);  //0
      Thread.sleep(delay);  //1
      Thread.sleep(delay);  //2
      Thread.sleep(delay);  //3
      Thread.sleep(delay);  //4
      Thread.sleep(delay);  //5
      Thread.sleep(delay);  //6
      Thread.sleep(delay);  //7
      Thread.sleep(delay);  //8
      Thread.sleep(delay);  //9
      long end;
      if ((end = System.currentTimeMillis()) - start < 100) {
        divisor = 50f;
        start = System.currentTimeMillis();
        Thread.sleep(delay);  //0
        Thread.sleep(delay);  //1
        Thread.sleep(delay);  //2
        Thread.sleep(delay);  //3
        Thread.sleep(delay);  //4
        Thread.sleep(delay);  //5
        Thread.sleep(delay);  //6
        Thread.sleep(delay);  //7
        Thread.sleep(delay);  //8
        Thread.sleep(delay);  //9
        Thread.sleep(delay);  //10
        Thread.sleep(delay);  //11
        Thread.sleep(delay);  //12
        Thread.sleep(delay);  //13
        Thread.sleep(delay);  //14
        Thread.sleep(delay);  //15
        Thread.sleep(delay);  //16
        Thread.sleep(delay);  //17
        Thread.sleep(delay);  //18
        Thread.sleep(delay);  //19
        Thread.sleep(delay);  //20
        Thread.sleep(delay);  //21
        Thread.sleep(delay);  //22
        Thread.sleep(delay);  //23
        Thread.sleep(delay);  //24
        Thread.sleep(delay);  //25
        Thread.sleep(delay);  //26
        Thread.sleep(delay);  //27
        Thread.sleep(delay);  //28
        Thread.sleep(delay);  //29
        Thread.sleep(delay);  //30
        Thread.sleep(delay);  //31
        Thread.sleep(delay);  //32
        Thread.sleep(delay);  //33
        Thread.sleep(delay);  //34
        Thread.sleep(delay);  //35
        Thread.sleep(delay);  //36
        Thread.sleep(delay);  //37
        Thread.sleep(delay);  //38
        Thread.sleep(delay);  //39
        Thread.sleep(delay);  //40
        Thread.sleep(delay);  //41
        Thread.sleep(delay);  //42
        Thread.sleep(delay);  //43
        Thread.sleep(delay);  //44
        Thread.sleep(delay);  //45
        Thread.sleep(delay);  //46
        Thread.sleep(delay);  //47
        Thread.sleep(delay);  //48
        Thread.sleep(delay);  //49
        end = System.currentTimeMillis();
      }
      ratio = (end - start) / divisor;
    } catch (InterruptedException e) {
      Log.warn("SoundIF", e);
    }
    if (ratio < 1f) {
      ratio = 1f;
    }
    return (int) ratio;
  }

  public SoundDriver(ConfigReader config, RelayDriver relay) {
    int cpuClock = config.cpuClock;
    sampleRate = config.soundLevels[1];
    smoothMsec = config.smoothCount;
    Log.info("SoundIF", new StringBuffer("SMOOTH = ").append(smoothMsec).append("msec").toString());
    silentMsec = config.silentCount;
    Log.info("SoundIF", new StringBuffer("SILENT = ").append(silentMsec).append("msec").toString());
    this.relay = relay;
    // Clock units per output sample, scaled by 64.
    float ratio = (float) (cpuClock << 6) / sampleRate;
    float accum = 0f;
    // Spreads the fraction over ten entries: each is the integer step of the running sum, so the
    // ten add up to floor(10 * ratio). Example: clock 4000 at 44100 samples gives ratio about
    // 5.805 and entries 5, 6, 6, 6, 6, ... totalling 58.
    for (int prev = 0, i = 0; i < thresholds.length; i++) {
      accum += ratio;
      thresholds[i] = (int) (accum - prev);
      prev = (int) accum;
    }
    // Entry 0 is used here, which is why thresholdIndex starts at 1.
    nextThreshold = thresholds[0];
    // Example: clock 4000 gives 4000 * 30 / 600 = 200, shifted to 12800; maxWait doubles it.
    baseWait = ((cpuClock * 30) / 600) << 6;
    maxWait = baseWait << 1;
  }

  public final void resetAll(boolean z) {
    // Clears relay state directly rather than through setOn, so no click plays and the cassette
    // relay is not told; write(63) then sets level index 31, which is 0. Voices must already exist
    // from createSound for slots 1 to 3.
    relay.on = false;
    relay.mode = -1;
    relay.outputBit = 0;
    relay.readValue = 0;
    relay.bitValue = 0;
    relay.write(63);
    voice1.setEnabled(z);
    voice2.setEnabled(z);
    voice3.setEnabled(z);
    reset();
  }

  protected abstract void reset();

  public abstract void exit();

  public abstract void stop();

  public abstract boolean isRunning();

  protected final int sampleRate;
  protected int state;

  public abstract int getPosition(int step);

  private int index;

  public abstract void execute() throws InterruptedException;

  public final void start(boolean restart) {
    // A restart only resets the subclass and the unit remainder, keeping the pacing state already
    // measured.
    if (restart) {
      reset();
      state = 0;
      return;
    }
    // Measures the real sleep length once; intervalScale is later divided by each accepted
    // interval.
    minInterval = calibrate(silentMsec);
    intervalScale = baseWait * minInterval;
    currentInterval = maxWait;
    // Seeds five timestamps 50 msec apart, the newest now and the oldest 200 msec back, so the
    // first re-tune has a reference five windows back.
    timestamps[4] = lastTime = System.currentTimeMillis();
    for (int i = 4; i > 0; i--) {
      timestamps[i - 1] = timestamps[i] - 50L;
    }
    pendingUnits = 0;
    counter = 0;
    index = 0;
  }

  public final int advance(int amount) {
    // Each crossing emits one sample from the relay and the three voices and moves to the next of
    // the ten thresholds; the remainder carries into the next call.
    for (state += amount; state >= nextThreshold; ) {
      relay.nextOutput();
      voice1.nextSample();
      voice2.nextSample();
      voice3.nextSample();
      state -= nextThreshold;
      nextThreshold = thresholds[thresholdIndex];
      thresholdIndex = (thresholdIndex + 1) % thresholds.length;
    }
    // Counted in full for throttle, however many samples were emitted.
    pendingUnits += amount;
    return amount;
  }

  // Sleeps off accumulated output and re-tunes the wait interval every 30 calls.
  public final void throttle(boolean force) throws InterruptedException {
    if (force) {
      return;
    }
    // Each silentMsec sleep pays for currentInterval units; any remainder carries over.
    while (pendingUnits >= currentInterval) {
      Thread.sleep(silentMsec);
      pendingUnits -= currentInterval;
    }
    // Every 30th call compares real time with the timestamp from five re-tunes ago, less the
    // offsets added since.
    if (++counter == 30) {
      lastTime = System.currentTimeMillis();
      // The cast applies before the division. Example: 200 msec with no offsets gives 50 - 40 =
      // 10; with minInterval 2, currentInterval becomes baseWait * 2 / 10. At 250 msec the result
      // 0 is below minInterval, so the wait falls back to twice baseWait.
      int interval = 50 - (int)(lastTime - timestamps[index] - offsets[index]) / 5;
      timestamps[index] = lastTime;
      // The reused slot restarts its offset at zero, while every slot accumulates each accepted
      // interval.
      offsets[index] = 0;
      index = (index + 1) % 5;
      if (interval >= minInterval) {
        currentInterval = intervalScale / interval;
        for (int i = 0; i < 5; i++) {
          offsets[i] += interval;
        }
      } else {
        currentInterval = baseWait << 1;
      }
      counter = 0;
    }
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public abstract void setLevel(int level);

  /**
   * Which 0 forwards to relay.configure, 1 to 3 set a range on that voice; other values are
   * ignored.
   */
  public final void setParam(int which, int param, int value) {
    switch (which) {
      case 0: relay.configure(param, value); break;
      case 1: voice1.setRange(param, value); break;
      case 2: voice2.setRange(param, value); break;
      case 3: voice3.setRange(param, value); break;
    }
  }

  public final String getLabel(int which, int param) {
    switch (which) {
      case 0:
        {
          // Unknown params fall through to the null return.
          switch (param) {
            case 0:
              return "BEEP";
            case 1:
              return "Relay Sound";
            case 2:
              return relay.cassette.getDescription();
          }
        }
        break;
      case 1: return voice1.formatValue(param);
      case 2: return voice2.formatValue(param);
      case 3: return voice3.formatValue(param);
    }
    return null;
  }

  public final String getStatus(int which) {
    switch (which) {
      case 0:
        {
          return "SYS : == NC ==";
        }
      case 1: return voice1.getTitle();
      case 2: return voice2.getTitle();
      case 3: return voice3.getTitle();
    }
    return null;
  }

  /**
   * Slot 1 voices attach through memory, slot 2 and every other slot through ioPort. A slot
   * outside 1 to 3 still installs a Printer target on ioPort but keeps no reference to it. Kinds 2
   * and 6 pass an extra byte 0; unlisted kinds get NullBus or NullPia.
   */
  public final void createSound(int slot, int kind, int[] values) {
    int rate = relay.sampleRate;
    Machine voice;
    if (slot == 1) {
      NullBus spec;
      switch (kind) {
        case 1: spec = new SynthBmug(rate, values); break;
        case 2: spec = new SynthBmug(rate, values, (byte) 0); break;
        case 5: spec = new SynthIo(rate, values); break;
        case 6: spec = new SynthIo(rate, values, (byte) 0); break;
        default: spec = new NullBus((byte) 0); break;
      }
      voice = relay.memory.attach(spec);
    } else if (slot == 2) {
      NullPia spec;
      switch (kind) {
        case 1: spec = new DcsgAdapter(rate, values); break;
        default: spec = new NullPia((byte) 0); break;
      }
      voice = relay.ioPort.setTarget(spec);
    } else {
      voice = relay.ioPort.setTarget(new Printer((byte) 0));
    }
    switch (slot) {
      case 1: this.voice1 = voice; break;
      case 2: this.voice2 = voice; break;
      case 3: this.voice3 = voice; break;
    }
  }

  /**
   * Ten per-sample thresholds in clock units, used in rotation by advance.
   */
  protected int[] thresholds = new int[10];
  protected int thresholdIndex = 1;
  protected int nextThreshold;

  protected final int smoothMsec;
  private final int silentMsec;
  private int baseWait;
  private int maxWait;
  private int pendingUnits;
  private int minInterval;
  private int intervalScale;
  private int currentInterval;
  private int counter;
  /**
   * Ring of five re-tune times indexed by index; offsets holds the interval sums added to each
   * slot since it was last written.
   */
  private long[] timestamps = new long[5];
  private int[] offsets = new int[5];

  private long lastTime;

  protected boolean enabled;
  protected RelayDriver relay;
  protected Machine voice1;
  protected Machine voice2;
  protected Machine voice3;
}
