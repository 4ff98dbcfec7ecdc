/*
 * Loads a whole file into memory as an int array of byte values (0 to 255) and reads it with a
 * single cursor, pos, which every read, match and checksum method advances. Reads past the end
 * yield -1 rather than throwing. The boolean checks return true on a mismatch or on end of data
 * and false on success, except search, which returns true when it finds the pattern. Each call
 * starts at the current cursor, so callers control the order with seek and skip.
 */
package hal8999.tape;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Binary ファイル操作クラス
 *
 */

final class BinaryFile {
	final long length;
	final int[] data;
	int pos;

	// ファイル全体を int 配列に読み込んで保持

	BinaryFile(File file)  {
		// Both the read loop and close can throw IOException; the outer catch rethrows any failure
		// through sneakyThrow, so the constructor needs no throws clause.
		try {
			length = file.length();
			BufferedInputStream stream = null;
			try {
				stream = new BufferedInputStream(new FileInputStream(file));
				data = new int[(int)length];
				for (int i = 0; i < data.length; i++) {
					data[i] = stream.read();
				}
			} catch (IOException e) {
				throw e;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						throw e;
					}
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	void seek(long offset) {
		pos = (int) offset;
	}

	long getFilePointer() {
		return pos;
	}

	/**
	 * Any pos at or beyond length gives -1, including a pos pushed past the end by skip.
	 */
	int read() {
		if (pos < length) {
			return data[pos++];
		} else {
			return -1;
		}
	}
	
	/**
	 * Combines the bytes little-endian, so 0x34 then 0x12 gives 0x1234; it returns -1 if either
	 * byte is missing.
	 */
	int readLe16() {
		int lo, hi;
		if ((lo = read()) == -1) {
			return -1;
		}
		if ((hi = read()) == -1) {
			return -1;
		}
		return lo | (hi << 8);
	}
	
	int readBe16() {
		int hi, lo;
		if ((hi = read()) == -1) {
			return -1;
		}
		if ((lo = read()) == -1) {
			return -1;
		}
		return lo | (hi << 8);
	}
	
	int readZeroRun() {
		int count = 0;
		while (	read() == 0) {
			count++;
		}
		return count;
	}
	
	/**
	 * Returns -1 as soon as data runs out; otherwise it masks the sum. For example, bytes 0xFF and
	 * 0x02 with acc 0 and mask 0xFF give 0x101, masked to 0x01.
	 */
	int sumBytes(int count, int acc, int accMask) {
		for (;count > 0; count--) {
			int value;
			if ((value = read()) == -1) {
				return -1;
			}
			acc += value;
		}
		return acc & accMask;
	}
	
	int diffBytes(int count, int acc, int accMask) {
		for (;count > 0; count--) {
			int value;
			if ((value  = read()) == -1) {
				return -1;
			}
			acc -= value;
		}
		return acc & accMask;
	}

	int xorBytes(int count, int acc) {
		for (;count > 0; count--) {
			int value;
			if ((value = read()) == -1) {
				return -1;
			}
			acc ^= value;
		}
		return acc;
	}
	
	boolean test(int msg) {
			return (read() != msg);
	}
	
	boolean matchesRun(int msg, int count) {
		for (;count > 0; count--) {
				if (read() != msg) {
					return true;
			}
		}
		return false;
	}

	boolean isHeaderMagic() {
			return (readBe16() != 0x3a00);
	}

	boolean matchesArray(int[] msg) {
		for (int i = 0; i < msg.length; i++) {
			if (read() !=msg[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Advances pos even when the result passes the end; it returns true only if the new pos
	 * exceeds length.
	 */
	boolean skip(int skipBytes) {
			if ((pos += skipBytes) > length) {
				return true;
			}
		return false;
	}

	/**
	 * Resets the match count on any other byte and leaves the cursor just after the run of count
	 * equal bytes; it returns true if data ends first.
	 */
	boolean findRun(int msg, int count) {
		int match = 0;
		do {
				int value;
				if ((value = read()) == msg) {
					match++;
				} else if (value == -1) {
					return true;
				} else {
					match = 0;
				}
		} while (match < count);
		return false;
	}

	boolean verifySumSimple(int expected) {
		return verifySum(0x100, 0);
	}

	/**
	 * Adds count bytes, then compares the following byte with the low eight bits of the total.
	 */
	boolean verifySum(int count, int accumulated) {
		for (;count > 0; count--) {
				int value;
				if ((value = read()) == -1) {
					return true;
				}
				accumulated += value;
		}
			if (read() != (accumulated & 0xff)) {
				return true;
			}
		return false;
	}
	
	boolean verifyDiffSimple(int count) {
		return verifyDiff(count, 0);
	}
	
	boolean verifyDiff(int count, int accumulated) {
		for (;count > 0; count--) {
				int value;
				if ((value = read()) == -1) {
					return true;
				}
				accumulated -= value;
		}
			if (read() != (accumulated & 0xff)) {
				return true;
			}
		return false;
	}

	boolean verifyXor(int count, int accumulated) {
		for (;count > 0; count--) {
				int value;
				if ((value = read()) == -1) {
					return true;
				}
				accumulated ^= value;
		}
			if (read() != accumulated) {
				return true;
			}
		return false;
	}

	// パターン中の負の値はワイルドカードで、読み出した値を offset[-1 - 値] に格納
	boolean search(long start, long end, int[] matchPattern, int[] offset) {
		// Lowers the bound so that the last start position tried still leaves room for the whole
		// pattern.
		end -= matchPattern.length - 1;
		SCAN: while (start < end) {
			seek((int)start++);
				int value;
				for (int i = 0; i < matchPattern.length; i++) {
					if ((value = read()) != matchPattern[i]) {
						if (matchPattern[i] < 0) {
							// A pattern entry of -1 stores into offset[0] and -2 into offset[1],
							// so each wildcard captures the byte read at its place.
							offset[-1 - matchPattern[i]] = value;
							continue;
						} else {
							continue SCAN;
						}
					}
				}
			// On success the cursor rests just past the matched pattern.
			return true;
		}
		return false;
	}

	private static final String HEXSTRING = "0123456789ABCDEF"; 
	
	/**
	 * Accepts only the digits 0-9 and uppercase A-F; for example, '3' then 'F' gives 0x3F.
	 */
	int readHexByte() {
			int hi, lo;
			int value;
			if ((value = read()) == -1) {
				return -1;
			}
			if ((hi = HEXSTRING.indexOf(value)) == -1) {
				return -1;
			}
			if ((value = read()) == -1) {
				return -1;
			}
			if ((lo = HEXSTRING.indexOf(value)) == -1) {
				return -1;
			}
			return (hi << 4) | lo;
	}

	// 検査例外を宣言せずに再送出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T, inferred as an unchecked type at the call site, lets checked
		// exceptions pass without being declared.
		throw (T) thrown;
	}
}
