/*
 * A tape deck that decodes level pulses into bytes and builds square-wave tables for output. The
 * constructor sizes its buffers from the configured sample rate: samplesPerCycle is the rate
 * divided by 2400, so 48000 gives 20 and a 40-sample buffer. onPulse keeps its counters in the
 * TapeImageWriter and writes decoded bytes to its output. setBaudRate sets the decoder level, and
 * generateWave refills the tables for an output level.
 */
package hal8999.j68.machine;

import hal8999.blocks.AbstractTapeDeck;
import hal8999.blocks.TapeImageWriter;
import hal8999.tape.BaudRateFormat;
import hal8999.tape.TapeStream;
import hal8999.font.Log;
import hal8999.j68.MachineConfig;

/**
 * PCMカセット機能を実現するクラス。
 */
public final class PcmCassette extends AbstractTapeDeck {
    private static final String[] baudRates = {"300baud", "1200baud", "1200baud"};

    private int[][] waveTables;
    private TapeImageWriter decoder;

    private int baudIndex = -1;


    /**
     * Fills the table with factor periods. Samples where sin(phase + π) is below -0.01 get
     * amplitude2, and those above 0.01 get amplitude | amplitude2. Samples near zero crossings are
     * decided by the sign of the cosine.
     */
    private static void fillWave(int[] wave, int amplitude, int amplitude2, boolean inclineLeft, int factor) {
        int amp1 = amplitude | amplitude2;
        int amp2 = amplitude2;

        double calc = (2 * Math.PI * factor) / wave.length;
        for (int i = 0; i < wave.length; ++i) {
            double sin = Math.sin(calc * i + Math.PI);
            if (sin < -0.01) {
                wave[i] = amp2;
            } else {
                if (sin > 0.01) {
                    wave[i] = amp1;
                } else {
                    if (Math.cos(calc * i + Math.PI) > 0.0) {
                        wave[i] = amp1;
                    } else {
                        wave[i] = amp2;
                    }
                }
            }
        }
    }

    public PcmCassette(MachineConfig machine) {
        super(machine, 4);
        int sampleRate = machine.soundLevels[1];
        int samplesPerCycle = (int) Math.round(sampleRate / 2400.0);
        int bufferSize = (samplesPerCycle << 1);

        waveTables = TapeStream.createBlockBuffers(bufferSize, samplesPerCycle);
        options = new BaudRateFormat(waveTables, sampleRate);
        decoder = new TapeImageWriter(this, options.rateOf(4), (bufferSize + samplesPerCycle) / 4);
    }

    public final void setBaudRate(int baud) {
        int rate;
        // Baud 0 and any unknown value map to rate 4, while baud 1 and 2 map to rate 6. The label
        // is logged only when the index changes.
        switch (baud) {
            case 0:
            default:
                rate = 4;
                break;

            case 1:
            case 2:
                rate = 6;
                break;
        }

        if (baud != baudIndex) {

            if (baudRates[baud] != null) {
                Log.info("PCM2CMT", baudRates[baud]);
            }
            baudIndex = baud;
        }

        decoder.setLevel(options.rateOf(rate));
    }

    public final int readInput() {
        if (tape != null && !pausing) {
            return read(tape.read());
        } else {
            return 0;
        }
    }

    /**
     * 入力レベルのパルス幅から1バイトずつ復調する。
     */
    public final void onPulse(int level) {
        TapeImageWriter decoder = this.decoder;
        // Low samples are counted only once a high run exists. A pulse's length is its high run,
        // measured when a high sample follows lows.
        if (level == 0) {
            if (decoder.highCount > 0) {
                decoder.lowCount++;
            }
            return;
        }
        if (decoder.lowCount == 0) {
            decoder.highCount++;
            return;
        }
        int pulseLength = decoder.highCount;
        decoder.lowCount = 0;
        // Restarts at 1 because this high sample begins the next pulse.
        decoder.highCount = 1;
        // Pulses above pulseThreshold are long and the rest are short; a switch between the two
        // kinds discards the partial count. Long pulses advance bitIndex, leaving a zero bit or
        // moving from -1 to 0. Short pulses set the bit only when bitIndex is at least 0.
        if (pulseLength > decoder.pulseThreshold) {
            if (decoder.shortPulses > 0) {
                decoder.shortPulses = 0;
                return;
            }
            if (++decoder.longPulses == decoder.longPulsesPerBit) {
                decoder.bitIndex++;
                decoder.longPulses = 0;
            }
        } else {
            if (decoder.longPulses > 0) {
                decoder.longPulses = 0;
                return;
            }
            if (++decoder.shortPulses == decoder.shortPulsesPerBit) {
                if (decoder.bitIndex >= 0) {
                    decoder.shiftData |= 1 << decoder.bitIndex;
                    decoder.bitIndex++;
                }
                decoder.shortPulses = 0;
            }
        }
        // After bits 0 to 8, the low byte is written only when bit 8 (0x100) is set; either way
        // the decoder rearms at bitIndex -1.
        if (decoder.bitIndex >= 9) {
            if ((decoder.shiftData & 0x100) != 0) {
                decoder.output.write(decoder.shiftData & 0xff);
            }
            decoder.shiftData = 0;
            decoder.bitIndex = -1;
            decoder.shortPulses = 0;
            decoder.longPulses = 0;
        }
    }

    public final int generateWave(int level) {
        // Levels 1 to 5 give 16384 shifted right by 5 minus the level, so 1 gives 1024 and 5 gives
        // 16384; 0 stays 0.
        if (level > 0) level = 16384 >>> (5 - level);

        // Tables 0 and 1 hold one period and table 3 holds two. Tables 1 and 3 use 128 as the low
        // value and level | 128 as the high one.
        fillWave(waveTables[0], level, 0, false, 1);

        fillWave(waveTables[1], level, 128, false, 1);

        fillWave(waveTables[3], level, 128, false, 2);

        return level;
    }

    public final void reset() {
        super.reset();
        setRelay(false);
    }

    protected final void printIdle() {
        decoder.clear();
        super.printIdle();
    }

}
