// Stand-in for the host's sound device (see WavMixerProvider): the mixer that hands out WavLines.
package wavout;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class WavMixer implements Mixer {
	private static final int ANY = AudioSystem.NOT_SPECIFIED;
	// 16-bit signed PCM, any rate and channel count, either byte order
	static final AudioFormat[] FORMATS = {
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, true),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, false) };
	private static final DataLine.Info[] SOURCES = { new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY) };

	private boolean open;

	public Mixer.Info getMixerInfo() {
		return WavMixerProvider.INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCES[0] };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		if (!info.getLineClass().isAssignableFrom(WavLine.class))
			return false;
		if (!(info instanceof DataLine.Info))
			return true;
		for (AudioFormat format : ((DataLine.Info) info).getFormats())
			if (!supports(format))
				return false;
		return true;
	}

	static boolean supports(AudioFormat format) {
		for (AudioFormat f : FORMATS)
			if (format.matches(f))
				return true;
		return false;
	}

	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info))
			throw new IllegalArgumentException("not supported: " + info);
		AudioFormat format = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
			? ((DataLine.Info) info).getFormats()[0] : null;
		return new WavLine(SOURCES[0], format);
	}

	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? ANY : 0;
	}

	/**
	 * Always empty here, while a real mixer lists the source lines open on it.
	 */
	public Line[] getSourceLines() {
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("no synchronization");
	}

	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("no synchronization");
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}

	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
