package hal8999.font;

/**
 * Maps from one-byte character codes to Unicode.
 */
final class CharMaps {
    /** Symbol encoding: code c at U+F000 + c. */
    static final char[] SINGLE_BYTE = new char[256];

    static {
        // Code 0x41 becomes U+F041, so all 256 codes land in the Private Use Area.
        for (int code = 0; code < SINGLE_BYTE.length; code++) SINGLE_BYTE[code] = (char) (0xf000 | code);
    }

    private CharMaps() {
    }
}
