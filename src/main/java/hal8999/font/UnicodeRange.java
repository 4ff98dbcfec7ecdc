package hal8999.font;

final class UnicodeRange {
    final int bit;
    final int top;
    final int last;
    final String name;

    UnicodeRange(int bit, int top, int last, String name) {
        this.bit = bit;
        this.top = top;
        this.last = last;
        this.name = name;
    }

    // The extra argument is ignored.
    UnicodeRange(int bit, int top, int last, String name, byte marker) {
        this(bit, top, last, name);
    }

    UnicodeRange(String name) {
        this(57, 65536, 1114111, name);
    }
}
