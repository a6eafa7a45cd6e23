package beldetia.util;

/**
 * Conversions of binary data.
 */
public final class ConversionUtil {

    private ConversionUtil() {
    }

    /**
     * @return the unsigned little-endian number held by the first len bytes of the buffer
     */
    public static int joinToInt(byte[] buf, int len) {
        return joinToInt(buf, 0, len);
    }

    /**
     * @return the unsigned little-endian number held by the bytes from..to-1 of the buffer
     */
    public static int joinToInt(byte[] buf, int from, int to) {
        // Example: bytes {0x34, 0x12} give 0x1234 = 4660; from == to gives 0.
        int v = 0;
        for (int i = to - 1; i >= from; i--) {
            // Four bytes fill the int, so a top byte of 0x80 or more gives a negative result;
            // bytes beyond four are shifted out.
            v = (v << 8) | (buf[i] & 0xff);
        }
        return v;
    }
}
