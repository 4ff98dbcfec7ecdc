/*
 * Produces stereo frames: for each frame it mixes the relay and cassette signals once, adds that
 * sum to both the left and the right voice sums, and writes four bytes, two per channel.
 */
package emu.ui;

import hal8999.blocks.ConfigReader;
import hal8999.blocks.RelayDriver;

public final class StereoSoundOutput extends SoundOutput
{
    StereoSoundOutput( ConfigReader config, RelayDriver relay )
    {
        super( config, relay );
    }

    public final int getPosition( int sample )
    {
        int value, extrasum;
        for ( state += sample; state >= nextThreshold; ) {
            extrasum  = relay.outputLevel;
            // Mode 0 takes a cassette input word, storing the low byte in relay.readValue and
            // mixing in the high byte; mode 1 pulses the cassette with the output bit and mixes in
            // relay.bitValue.
            if ( relay.mode == 0 ) {
                int dataIn = relay.cassette.readInput();
                relay.readValue = ( dataIn & 0x00FF );
                extrasum   += ( dataIn & 0xFF00 );
            } else if ( relay.mode == 1 ) {
                relay.cassette.onPulse( relay.outputBit );
                extrasum   += relay.bitValue;
            }
            // A pending table plays one entry per frame, stepping readPos by step until it reaches
            // readEnd.
            if ( relay.pending ) {
                extrasum += relay.currentTable[ relay.readPos ];
                relay.readPos += relay.step;
                relay.pending = ( relay.readPos < relay.readEnd );
            }
            relay.extra  = extrasum;
            value  = extrasum + voice1.nextLeftSample();
            value += voice2.nextLeftSample();
            value += voice3.nextLeftSample();
            if ( value < -32768 ) {
                value = 32768;
            } else if ( value > 32767 ) {
                value = 32767;
            }
            buffer[ bufferPos + 0 ] = ( byte ) ( value >>> 8 );
            buffer[ bufferPos + 1 ] = ( byte ) ( value );
            // The right channel reuses the same relay sum through relay.extra.
            value  = relay.extra + voice1.rightSample();
            value += voice2.rightSample();
            value += voice3.rightSample();
            if ( value < -32768 ) {
                value = 32768;
            } else if ( value > 32767 ) {
                value = 32767;
            }
            buffer[ bufferPos + 2 ] = ( byte ) ( value >>> 8 );
            buffer[ bufferPos + 3 ] = ( byte ) ( value );
            bufferPos += 4;
            state -= nextThreshold;
            nextThreshold = thresholds[ thresholdIndex ];
            thresholdIndex = ( thresholdIndex + 1 ) % thresholds.length;
        }
        return sample;
    }
}
