package hal8999.core.state;

import hal8999.asm.DumpConverter;
import hal8999.font.FontException;
import hal8999.font.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads memory images into a page whose first entry is the byte at address base.
 * Each answers the first index it wrote | the length it spans << 16 (0 when nothing was written).
 */
public final class MemoryImporter {
	private MemoryImporter() {
	}

	/** A raw image: the file's bytes from the start of the page. */
	public static int importBinary(String name, int[] page, int base, File file) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// The image starts at index 0, and bytes past the end of the page are dropped.
			int length = Math.min(bytes.length, page.length);
			for (int i = 0; i < length; i++)
				page[i] = bytes[i] & 0xFF;
			return length << 16;
		} catch (IOException e) {
			Log.error(name, e);
			return 0;
		}
	}

	/** A text file: its characters, one byte each, from the start of the page. */
	public static int importAscii(String name, int[] page, int base, File file) {
		int length = 0;
		try (BufferedReader reader = Log.openReader(file)) {
			int c;
			while ((c = reader.read()) != -1 && length < page.length)
				page[length++] = c & 0xFF;
		} catch (IOException e) {
			Log.error(name, e);
		}
		// After a read error, the characters read so far stay in the page and are counted.
		return length << 16;
	}

	/** A hex dump listing with checksums (DumpConverter); what it reports goes to the log. */
	public static int importDump(String name, int[] page, int base, File file) {
		int[] memory = new int[0x10000];
		try (BufferedReader reader = Log.openReader(file)) {
			Log.info(name, DumpConverter.convert(memory, reader, 0));
		} catch (IOException | FontException e) {
			Log.error(name, e);
			return 0;
		}
		int low = page.length, high = -1;
		// The whole 64K address space is converted, then only base .. base + page.length is
		// copied. Negative entries are skipped and leave the page as it was.
		for (int i = 0; i < page.length && base + i < memory.length; i++) {
			if (memory[base + i] < 0)
				continue;
			page[i] = memory[base + i];
			low = Math.min(low, i);
			high = i;
		}
		// Example: bytes at page indices 0x10 to 0x1F give 0x10 | 16 << 16 = 0x100010. The shift
		// binds before the or.
		return high < 0 ? 0 : low | (high - low + 1) << 16;
	}

	/** Intel HEX: ":LLAAAATT data CC"; type 00 is data, 01 ends the file. */
	public static int importHex(String name, int[] page, int base, File file) {
		return load(name, page, base, file, false);
	}

	/** Motorola S-records: S1, S2 and S3 carry data with a 2, 3 or 4 byte address. */
	public static int importMot(String name, int[] page, int base, File file) {
		return load(name, page, base, file, true);
	}

	private static int load(String name, int[] page, int base, File file, boolean mot) {
		int low = page.length, high = -1;
		try (BufferedReader reader = Log.openReader(file)) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int count, address, at;
				if (mot) {
					// The type is the digit after 'S'. Short lines and records of other types get
					// 0 or a type outside 1-3 and are skipped.
					int type = line.length() < 4 || line.charAt(0) != 'S' ? 0 : line.charAt(1) - '0';
					if (type < 1 || type > 3)
						continue;
					// Data follows 'S', the type digit, two count digits and type + 1 address
					// bytes, so it starts at 8 for S1 and at 12 for S3.
					at = 4 + 2 * (type + 1);
					// The count byte also counts the address bytes and the checksum byte, so S1
					// with count 0x13 holds 19 - 3 = 16 data bytes.
					count = Integer.parseInt(line.substring(2, 4), 16) - type - 2;
					address = Integer.parseInt(line.substring(4, at), 16);
				} else {
					if (!line.startsWith(":"))
						continue;
					// The record type is in characters 7-8. Type 01 stops reading, and every other
					// type is skipped, so only 16-bit addresses load.
					int type = Integer.parseInt(line.substring(7, 9), 16);
					if (type == 1)
						break;
					if (type != 0)
						continue;
					at = 9;
					count = Integer.parseInt(line.substring(1, 3), 16);
					address = Integer.parseInt(line.substring(3, 7), 16);
				}
				for (int i = 0; i < count; i++) {
					int index = address + i - base;
					if (index < 0 || index >= page.length)
						continue;
					page[index] = Integer.parseInt(line.substring(at + 2 * i, at + 2 * i + 2), 16);
					low = Math.min(low, index);
					high = Math.max(high, index);
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.error(name, e);
		}
		return high < 0 ? 0 : low | (high - low + 1) << 16;
	}
}
