// Stand-in for the host's sound device: this machine has none, so AudioSystem.getLine
// finds no line. Registered as a javax.sound.sampled mixer provider, it offers one mixer
// whose SourceDataLine plays at the line's sample rate in real time and writes what it
// gets to the WAV file named by the system property wavout.file. Without the property
// it offers no mixer, as on a machine without sound.
package wavout;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class WavMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("WAV file", "stand-in", "writes the sound to a WAV file", "1") {
	};

	private static WavMixer mixer;

	public Mixer.Info[] getMixerInfo() {
		return System.getProperty("wavout.file") == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
	}

	public synchronized Mixer getMixer(Mixer.Info info) {
		if (info != INFO || System.getProperty("wavout.file") == null)
			throw new IllegalArgumentException("no such mixer: " + info);
		if (mixer == null)
			mixer = new WavMixer();
		return mixer;
	}
}
