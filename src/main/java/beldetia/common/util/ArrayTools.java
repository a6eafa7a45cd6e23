package beldetia.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array helpers: element-wise comparison, search, copying and sorting of key arrays together
 * with parallel arrays.
 */
public final class ArrayTools {

    private ArrayTools() {
    }

    /**
     * @return true if both arrays hold the same elements in the same order (or both are null)
     */
    public static boolean compareArrays(int[] a, int[] b) {
        // True if both are null; false if only one is null.
        return Arrays.equals(a, b);
    }

    /**
     * @return true if the array holds the value
     */
    public static boolean contains(int[] array, int value) {
        // A null array throws NullPointerException.
        for (int x : array) {
            if (x == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a copy of the array whose rows are copies too (null rows stay null)
     */
    public static int[][] deepCopyOf(int[][] array) {
        int[][] copy = new int[array.length][];
        for (int i = 0; i < array.length; i++) {
            copy[i] = array[i] == null ? null : array[i].clone();
        }
        return copy;
    }

    /**
     * Sorts keys[from..to) in ascending order, moving the elements of idx along with their keys.
     */
    public static void sort(long[] keys, int[] idx, int from, int to) {
        // Sorts only indices from..to-1. If from > to, the array size is negative and this throws.
        Integer[] order = new Integer[to - from];
        for (int i = 0; i < order.length; i++) {
            order[i] = from + i;
        }
        // Arrays.sort on objects is stable, so equal keys keep their order.
        Arrays.sort(order, (i, j) -> Long.compare(keys[i], keys[j]));
        // Reads come from copies because keys and idx are overwritten in place. idx must be at
        // least as long as to.
        long[] k = keys.clone();
        int[] x = idx.clone();
        for (int i = 0; i < order.length; i++) {
            keys[from + i] = k[order[i]];
            idx[from + i] = x[order[i]];
        }
    }

    /**
     * Sorts the array in descending order.
     */
    public static void sortDescending(int[] keys) {
        // With no parallel arrays, only the keys are sorted.
        sortDescendingWith(keys);
    }

    /**
     * Sorts keys in descending order (stable), permuting the parallel array in the same way.
     */
    public static void sortDescending(int[] keys, int[] a) {
        sortDescendingWith(keys, a);
    }

    /**
     * Sorts keys in descending order (stable), permuting the parallel array in the same way.
     */
    public static void sortDescending(int[] keys, Object[] a) {
        // The cast passes the array as one parallel array; without it, Object[] would become the
        // varargs array itself.
        sortDescendingWith(keys, (Object) a);
    }

    /**
     * Sorts keys in descending order (stable), permuting both parallel arrays in the same way.
     */
    public static void sortDescending(int[] keys, int[] a, Object[] b) {
        sortDescendingWith(keys, a, b);
    }

    /**
     * Sorts keys in descending order (stable), permuting both parallel arrays in the same way.
     */
    public static void sortDescending(int[] keys, Object[] a, Object[] b) {
        sortDescendingWith(keys, a, b);
    }

    private static void sortDescendingWith(int[] keys, Object... parallel) {
        int n = keys.length;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // The indices are swapped to get descending order. Example: keys {1,3,3} give order
        // {1,2,0} and keys {3,3,1}.
        Arrays.sort(order, (i, j) -> Integer.compare(keys[j], keys[i]));
        int[] k = keys.clone();
        for (int i = 0; i < n; i++) {
            keys[i] = k[order[i]];
        }
        for (Object p : parallel) {
            // Works for both int[] and Object[]. A parallel array shorter than keys throws.
            Object copy = Array.newInstance(p.getClass().getComponentType(), n);
            System.arraycopy(p, 0, copy, 0, n);
            for (int i = 0; i < n; i++) {
                Array.set(p, i, Array.get(copy, order[i]));
            }
        }
    }
}
