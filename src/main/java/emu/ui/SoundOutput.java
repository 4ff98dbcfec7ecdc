/*
 * Mixes the relay output and three voices into 16-bit signed big-endian samples and writes them to
 * a Java Sound line. create picks a silent or mono SoundOutput, or a stereo subclass, from
 * config.soundLevels. getPosition fills buffer as time advances, and execute flushes it, first
 * sleeping when the line's free space is low. In silent mode no line is opened, so reset, exit,
 * stop and isRunning do nothing.
 */
package emu.ui;

import hal8999.blocks.ConfigReader;
import hal8999.blocks.RelayDriver;
import hal8999.blocks.SoundDriver;
import hal8999.font.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundOutput extends SoundDriver
{
    private AudioFormat format;
    private SourceDataLine line;
    private int bufferSize;
    private int lowWater;
    private boolean throttled;
    protected byte[] buffer;
    protected int bufferPos;

    public static final SoundDriver create( ConfigReader config, RelayDriver relay )
    {
        // Any channel count other than 1 or 2 is forced to mono; soundLevels[1] is only logged
        // here.
        if ( ( config.soundLevels[ 2 ] != 1 ) && ( config.soundLevels[ 2 ] != 2 ) ) {
            config.soundLevels[ 2 ] = 1;
        }
        if ( config.soundLevels[ 0 ] == 0 ) {
            Log.info( "SoundIF", new StringBuffer().append( config.soundLevels[ 1 ] ).append( "Hz / -silent" ).toString() );
            return new SoundOutput( config, relay );
        }
        if ( config.soundLevels[ 2 ] == 1 ) {
            Log.info( "SoundIF", new StringBuffer().append( config.soundLevels[ 1 ] ).append( "Hz / MONO" ).toString() );
            return new SoundOutput( config, relay );
        }
        Log.info( "SoundIF", new StringBuffer().append( config.soundLevels[ 1 ] ).append( "Hz / STEREO" ).toString() );
        return new StereoSoundOutput( config, relay );
    }

    SoundOutput( ConfigReader config, RelayDriver relay )
    {
        super( config, relay );
        if ( config.soundLevels[ 0 ] == 0 ) {
            return;
        }
        int channels = config.soundLevels[ 2 ];
        int frameSize = ( channels << 1 );
        format = new AudioFormat( sampleRate, 16, channels, true, true );
        // soundLevels[0] counts milliseconds of audio: stereo (4-byte frames) at 44100 Hz with 100
        // gives 4*44100*100/1000 = 17640 bytes.
        bufferSize = ( frameSize * sampleRate * config.soundLevels[ 0 ] ) / 1000;
        // Runs before openLine, so lowWater derives from the requested size, not the size the line
        // grants.
        setLevel( config.smoothKnob.selected );
        if ( enabled = openLine() ) {
            // Room for sampleRate/300 frames; at 44100 Hz stereo that is 147 frames, or 588 bytes.
            buffer = new byte[ ( 2 * frameSize * sampleRate ) / 600 ];
            line.start();
            line.write( buffer, 0, frameSize );
            line.stop();
        }
    }

    private boolean openLine()
    {
        if ( ( line != null ) && line.isOpen() ) {
            return true;
        }
        try {
            if ( line == null ) {
                line = ( SourceDataLine ) AudioSystem.getLine(
                    new DataLine.Info( SourceDataLine.class, format ) );
            }
            line.open( format, bufferSize );
            // Keeps the buffer size the line actually granted.
            bufferSize = line.getBufferSize();
        } catch ( LineUnavailableException | IllegalArgumentException e ) {
            Log.error( "SoundIF", e );
            line = null;
        }
        return ( line != null );
    }

    protected final void reset()
    {
        if ( line == null ) {
            return;
        }
        line.flush();
        bufferPos = 0;
    }

    public final void exit()
    {
        if ( line == null ) {
            return;
        }
        line.stop();
        line.flush();
        line.close();
    }

    public final void stop()
    {
        if ( line == null ) {
            return;
        }
        line.stop();
    }

    public final boolean isRunning()
    {
        if ( line == null ) {
            return false;
        }
        // Reopens a closed line and starts it; a failed reopen leaves line null, so later calls
        // return false.
        if ( openLine() ) {
            line.start();
            return true;
        }
        line = null;
        return false;
    }

    public int getPosition( int sample )
    {
        for ( state += sample; state >= nextThreshold; ) {
            int value;
            value  = relay.nextOutput();
            value += voice1.nextSample();
            value += voice2.nextSample();
            value += voice3.nextSample();
            if ( value < -32768 ) {
                // 32768 is written as bytes 0x80 0x00, which the big-endian signed format reads as
                // -32768, so this still clamps to the minimum.
                value = 32768;
            } else if ( value > 32767 ) {
                value = 32767;
            }
            buffer[ bufferPos + 0 ] = ( byte ) ( value >>> 8 );
            buffer[ bufferPos + 1 ] = ( byte ) ( value );
            bufferPos += 2;
            // Each output sample uses up nextThreshold units of state; the next spacing comes from
            // thresholds in rotation, and the remainder carries into the next call.
            state -= nextThreshold;
            nextThreshold = thresholds[ thresholdIndex ];
            thresholdIndex = ( thresholdIndex + 1 ) % thresholds.length;
        }
        return sample;
    }

    public final void execute() throws InterruptedException
    {
        // available() is the free space in the line, so the sleep happens when at most lowWater
        // bytes are free.
        if ( throttled && ( line.available() <= lowWater ) ) {
            Thread.sleep( smoothMsec );
        }
        line.write( buffer, 0, bufferPos );
        bufferPos = 0;
    }

    public final void setLevel( int percent )
    {
        // bufferSize 17640 with level 3 gives lowWater 5292; level 0 turns throttling off.
        lowWater = ( bufferSize * percent ) / 10;
        throttled = ( percent > 0 );
    }
}
