package beldetia.sss.util;

import com.beldetia.search.util.IntSequence;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ScreenUtil {

    /**
     * Both minimum and AND update descr1 in place over [start, start+length), and descr2 must
     * cover that range.
     */
    public static void intersectMin(byte[] descr1, byte[] descr2, int start, int length) {
        for (int i = start; i < start + length; i++) {
            // Works on signed bytes, so 0x80 counts as smaller than 0x01.
            descr1[i] = descr1[i] < descr2[i] ? descr1[i] : descr2[i];
        }
    }

    public static void intersectAnd(byte[] descr1, byte[] descr2, int start, int length) {
        for (int i = start; i < start + length; i++) {
            descr1[i] &= descr2[i];
        }
    }

    /**
     * Returns true if every bit set in left is also set in right within the first len elements.
     *
     * @param left
     * @param right
     * @return true if the bits of left are a subset of the bits of right
     */
    public static final boolean bitwiseImplied(IntSequence left, IntSequence right, int len) {
        for (int x = 0; x < len; x++) {
            if ((left.get(x) & right.get(x)) != left.get(x)) {
                return false;
            }
        }
        return true;
    }

    public static byte[] asByteArray(int[] data) {
        // Uses the ByteBuffer default, big-endian order, with 4 bytes per int. For example, {1}
        // becomes 00 00 00 01.
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length * 4);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(data);
        return byteBuffer.array();
    }

    public static int[] asIntArray(byte[] bs) {
        return asIntArray(ByteBuffer.wrap(bs));
    }

    public static int[] asIntArray(ByteBuffer bb) {
        // Trailing bytes that do not fill a whole int are dropped. Reading starts at the buffer's
        // position, and that position is not moved.
        IntBuffer ib = bb.asIntBuffer();
        int[] dst = new int[ib.remaining()];
        ib.get(dst);
        return dst;
    }
}
