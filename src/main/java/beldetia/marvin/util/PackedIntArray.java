package beldetia.marvin.util;

import java.util.Arrays;

/**
 * A growing array of int values indexed from 0; values never set are 0.
 */
public class PackedIntArray {
    private int[] data = new int[0];

    /**
     * @return the value at the index, 0 if it was never set
     */
    public int get(int i) {
        return i < data.length ? data[i] : 0;
    }

    /**
     * Sets the value at the index.
     *
     * @return true if the value changed
     */
    public boolean set(int i, int value) {
        if (i >= data.length) {
            // Setting 0 beyond the end needs no storage, since unset values already read as 0.
            if (value == 0) {
                return false;
            }
            // Grows by half, and at least to i + 1. For example, length 10 and i = 11 give max(12,
            // 15) = 15.
            data = Arrays.copyOf(data, Math.max(i + 1, data.length * 3 / 2));
        }
        boolean changed = data[i] != value;
        data[i] = value;
        return changed;
    }
}
