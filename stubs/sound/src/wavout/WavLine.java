// Stand-in for the host's sound device (see WavMixerProvider): a SourceDataLine that
// plays its buffer at the format's frame rate by the wall clock (so write blocks while
// the buffer is full, as on a sound card) and appends every frame written to the WAV
// file named by the system property wavout.file, 16-bit little-endian PCM.
package wavout;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class WavLine implements SourceDataLine {
	private final DataLine.Info info;
	private AudioFormat format;
	private int bufferSize;
	private RandomAccessFile file;
	private boolean running;
	private long written;	// frames written
	private long played;	// frames played
	private long mark;		// System.nanoTime() of the frame after `played`

	WavLine(DataLine.Info info, AudioFormat format) {
		this.info = info;
		this.format = format;
	}

	public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		if (file != null)
			return;
		if (format == null || !WavMixer.supports(format) || format.getSampleRate() <= 0 || format.getChannels() <= 0)
			throw new IllegalArgumentException("format not supported: " + format);
		this.format = format;
		int frameSize = format.getChannels() * 2;
		this.bufferSize = bufferSize > 0 ? bufferSize / frameSize * frameSize : (int) format.getSampleRate() / 2 * frameSize;
		try {
			file = new RandomAccessFile(System.getProperty("wavout.file"), "rw");
			file.setLength(0);
			file.write(new byte[44]);
			writeHeader();
		} catch (IOException | NullPointerException e) {
			file = null;
			throw (LineUnavailableException) new LineUnavailableException("can't write the WAV file: " + e).initCause(e);
		}
		written = played = 0;
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, -1);
	}

	public void open() throws LineUnavailableException {
		open(format, -1);
	}

	private void writeHeader() throws IOException {
		int channels = format.getChannels();
		int rate = (int) format.getSampleRate();
		long data = written * channels * 2;
		file.seek(0);
		file.writeBytes("RIFF");
		file.writeInt(Integer.reverseBytes((int) (36 + data)));
		file.writeBytes("WAVEfmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes((short) channels));
		file.writeInt(Integer.reverseBytes(rate));
		file.writeInt(Integer.reverseBytes(rate * channels * 2));
		file.writeShort(Short.reverseBytes((short) (channels * 2)));
		file.writeShort(Short.reverseBytes((short) 16));
		file.writeBytes("data");
		file.writeInt(Integer.reverseBytes((int) data));
		file.seek(44 + data);
	}

	// moves `played` on by the time passed while running; an empty buffer doesn't bank time
	private void advance() {
		long now = System.nanoTime();
		if (running) {
			long frames = (long) ((now - mark) * (double) format.getSampleRate() / 1e9);
			played = Math.min(written, played + frames);
			mark += (long) (frames * 1e9 / format.getSampleRate());
		}
		if (!running || played == written)
			mark = now;
	}

	public int write(byte[] b, int off, int len) {
		int frameSize = format.getChannels() * 2;
		// A real line throws IllegalArgumentException for a length that is not whole frames; this
		// stub drops the partial frame.
		len -= len % frameSize;
		int done = 0;
		synchronized (this) {
			while (file != null && done < len) {
				advance();
				int room = Math.min(len - done, bufferSize - (int) (written - played) * frameSize);
				if (room <= 0) {
					try {
						wait(1);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
					continue;
				}
				byte[] le = new byte[room];
				for (int i = 0; i < room; i += 2) {
					int hi = format.isBigEndian() ? 0 : 1;
					le[i] = b[off + done + i + 1 - hi];
					le[i + 1] = b[off + done + i + hi];
				}
				try {
					file.write(le);
					written += room / frameSize;
					writeHeader();
				} catch (IOException e) {
					break;
				}
				done += room;
			}
		}
		return done;
	}

	public synchronized void drain() {
		while (file != null && running && played < written) {
			advance();
			try {
				wait(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Flushed frames are already in the WAV file, though a real line discards them unheard.
	 */
	public synchronized void flush() {
		advance();
		played = written;
	}

	public synchronized void start() {
		advance();
		running = true;
	}

	public synchronized void stop() {
		advance();
		running = false;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isActive() {
		advance();
		return running && played < written;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public synchronized int available() {
		if (file == null)
			return 0;
		advance();
		return bufferSize - (int) (written - played) * format.getChannels() * 2;
	}

	public synchronized int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public synchronized long getLongFramePosition() {
		advance();
		return played;
	}

	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getSampleRate());
	}

	public float getLevel() {
		return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return info;
	}

	public synchronized void close() {
		if (file == null)
			return;
		running = false;
		try {
			file.close();
		} catch (IOException e) {
		}
		file = null;
	}

	public synchronized boolean isOpen() {
		return file != null;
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

	/**
	 * Listeners are ignored, so no OPEN, START, STOP or CLOSE events are sent as on a real line.
	 */
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
