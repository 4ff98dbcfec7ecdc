package hal8999.tape;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Test data files and the data blocks of a tape, read in byte mode. */
final class TapeBlocks {

	/**
	 * Only the low 8 bits of each int are written, so 0x1FF becomes 0xFF.
	 */
	static File file(Path dir, String name, int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) bytes[i];
		}
		return Files.write(dir.resolve(name), b).toFile();
	}

	/** The bytes of each data block from title 1 to the end of the tape. */
	static List<int[]> read(TapeStream tape) throws Exception {
		tape.rewindToTitle(1);
		tape.getStatus();
		List<int[]> blocks = new ArrayList<>();
		List<Integer> block = new ArrayList<>();
		int status;
		do {
			block.add(tape.read());
			status = tape.getStatus();
			// Bit 0x01 closes the block at the byte just read; bytes still open when 0x80 ends the
			// tape are dropped.
			if ((status & 0x01) != 0) {
				blocks.add(block.stream().mapToInt(Integer::intValue).toArray());
				block.clear();
			}
		} while ((status & 0x80) == 0);
		return blocks;
	}

	/** {@code 3A n data sum} with sum = -(n + data). */
	static int[] record(int... data) {
		int[] r = new int[data.length + 3];
		r[0] = 0x3A;
		r[1] = data.length;
		int sum = -data.length;
		for (int i = 0; i < data.length; i++) {
			r[i + 2] = data[i];
			sum -= data[i];
		}
		// n plus data plus sum is 0 mod 256: for AA BB CC, 3 + 0x231 = 0x234, so the sum is 0xCC.
		r[r.length - 1] = sum & 0xFF;
		return r;
	}

	static int[] concat(int[]... parts) {
		return java.util.Arrays.stream(parts).flatMapToInt(java.util.Arrays::stream).toArray();
	}

	private TapeBlocks() {
	}
}
