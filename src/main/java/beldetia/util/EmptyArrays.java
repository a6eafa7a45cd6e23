package beldetia.util;

/**
 * Shared empty arrays, so that callers need not allocate new zero-length ones.
 */
public final class EmptyArrays {
    public static final int[] INT = new int[0];

    private EmptyArrays() {
    }
}
