package com.beldetia.util;

/**
 * Conversions between int values and bytes, most significant byte first.
 */
public final class BinaryDataUtil {

    private BinaryDataUtil() {
    }

    /**
     * @return the 4 bytes of the value
     */
    public static byte[] getIntIn4Bytes(int v) {
        byte[] b = new byte[4];
        writeInt(v, b, 0);
        return b;
    }

    /**
     * @return the bytes of the values, 4 for each
     */
    public static byte[] getIntsInBytes(int[] v) {
        // 4 bytes per value, in array order.
        byte[] b = new byte[4 * v.length];
        for (int i = 0; i < v.length; i++) {
            writeInt(v[i], b, 4 * i);
        }
        return b;
    }

    /**
     * @return the int held by the 4 bytes from the offset
     */
    public static int readIntFromByteArray(byte[] b, int offset) {
        // & 0xff stops negative bytes from sign-extending, e.g. FF 00 00 01 reads as -16777215.
        return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8
                | (b[offset + 3] & 0xff);
    }

    /**
     * @return the i-th int of a fingerprint stored in bytes
     */
    public static int getFingerprintInInt(byte[] fp, int i) {
        // Byte offset 4 * i, so the array needs at least 4 * i + 4 bytes.
        return readIntFromByteArray(fp, 4 * i);
    }

    private static void writeInt(int v, byte[] b, int offset) {
        // >>> and the byte cast keep 8 bits each, e.g. 258 writes 00 00 01 02.
        b[offset] = (byte) (v >>> 24);
        b[offset + 1] = (byte) (v >>> 16);
        b[offset + 2] = (byte) (v >>> 8);
        b[offset + 3] = (byte) v;
    }
}
