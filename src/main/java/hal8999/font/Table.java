package hal8999.font;

/**
 * One table of a TrueType font. The writers put its content in with write*;
 * writeTable puts it into the font file together with its table directory entry.
 */
abstract class Table {
    private final int tag;      // table tag, e.g. 'head'
    private final int index;    // place in the table directory
    private byte[] bytes;       // content
    int length;                 // content length in bytes
    int pos;                    // where the next write goes

    /** A table of a fixed length. */
    Table(int tag, int index, int length) {
        this.tag = tag;
        this.index = index;
        this.length = length;
        this.bytes = new byte[length];
    }

    /** A table as long as what is written into it. */
    Table(int tag, int index) {
        this(tag, index, 0);
    }

    final void writeByte(int value) {
        if (pos == bytes.length) {
            // The buffer doubles, and grows to at least 256 bytes. A fixed-length table can still
            // be written past its length.
            byte[] grown = new byte[Math.max(256, bytes.length * 2)];
            System.arraycopy(bytes, 0, grown, 0, bytes.length);
            bytes = grown;
        }
        bytes[pos++] = (byte) value;
    }

    /** n bytes, high byte first. */
    final void writeValue(int value, int n) {
        // The cast in writeByte keeps only the low 8 bits of each shifted value.
        for (int shift = (n - 1) * 8; shift >= 0; shift -= 8) writeByte(value >>> shift);
    }

    final void writeShort(int value) { writeValue(value, 2); }

    final void writeInt(int value) { writeValue(value, 4); }

    final void writeLong(long value) {
        writeInt((int) (value >>> 32));
        writeInt((int) value);
    }

    /** Done writing: the table reaches as far as was written (patching back does not shorten it). */
    final void close() {
        if (pos > length) length = pos;
    }

    /** The table checksum: the sum of its big-endian 32-bit words, the last one padded with zeros. */
    int checksum() {
        int sum = 0;
        for (int i = 0; i < length; i += 4) {
            for (int k = 0; k < 4; k++)
                sum += (i + k < length ? bytes[i + k] & 0xff : 0) << (24 - 8 * k);
        }
        return sum;
    }

    /**
     * Writes the table directory entry and the content into data (one byte per element).
     * @param offset where the content goes
     * @return where the next table goes (4-byte aligned)
     */
    int writeTable(int[] data, int offset, FontHeader fontHead) {
        // Directory entries follow the 12-byte offset table, 16 bytes each. Index 2 starts at byte
        // 44.
        int entry = 12 + 16 * index;
        int[] fields = {tag, checksum(), offset, length};
        for (int f = 0; f < fields.length; f++)
            for (int k = 0; k < 4; k++) data[entry + 4 * f + k] = fields[f] >>> (24 - 8 * k) & 0xff;
        // data holds one byte per int, as 0..255.
        for (int i = 0; i < length; i++) data[offset + i] = bytes[i] & 0xff;
        // Rounds up to a multiple of 4. A length of 13 gives offset + 16, and the padding elements
        // are not written here.
        return offset + (length + 3 & ~3);
    }
}
