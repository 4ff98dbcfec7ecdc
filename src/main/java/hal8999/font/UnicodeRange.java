/*
 * Holds one OS/2 Unicode-range bit, or -1 for none, with its inclusive code point span and an
 * optional name.
 */
package hal8999.font;

final class UnicodeRange {
    final int bit;
    final int first;
    final int last;
    final String name;

    UnicodeRange(int bit, int first, int last, String name) {
        this.bit = bit;
        this.first = first;
        this.last = last;
        this.name = name;
    }

    // The extra argument is ignored.
    UnicodeRange(int bit, int first, int last, String name, byte marker) {
        this(bit, first, last, name);
    }

    /**
     * Spans every supplementary plane under bit 57.
     */
    UnicodeRange(String name) {
        this(57, 65536, 1114111, name);
    }
}
