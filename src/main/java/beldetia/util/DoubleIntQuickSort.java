package beldetia.util;

/**
 * Quicksort of a double key array in place, moving the elements of a parallel int array along
 * with their keys.
 */
public class DoubleIntQuickSort {
    private final int direction;
    private final double[] keys;
    private final int[] values;

    /**
     * @param direction 1 for ascending, -1 for descending order
     * @param keys the keys to sort
     * @param values the values that move with the keys
     */
    public DoubleIntQuickSort(int direction, double[] keys, int[] values) {
        this.direction = direction;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Sorts the arrays given in the constructor.
     */
    public void qsort() {
        // An empty keys array gives hi = -1 and returns at once; values must be at least as long
        // as keys.
        qsort(0, keys.length - 1);
    }

    private void qsort(int lo, int hi) {
        // Recurses into the smaller part and loops on the larger, so the stack depth stays near
        // log2 of the length.
        while (lo < hi) {
            // The unsigned shift keeps lo + hi from overflowing to a negative index.
            double pivot = keys[(lo + hi) >>> 1];
            int i = lo;
            int j = hi;
            while (i <= j) {
                // Double.compare puts NaN above every number and -0.0 below 0.0; direction -1
                // reverses the order. The scans stop at the pivot value, so they stay within
                // lo..hi.
                while (direction * Double.compare(keys[i], pivot) < 0) {
                    i++;
                }
                while (direction * Double.compare(keys[j], pivot) > 0) {
                    j--;
                }
                // Keys equal to the pivot are swapped too, which splits runs of equal keys evenly.
                if (i <= j) {
                    double k = keys[i];
                    keys[i] = keys[j];
                    keys[j] = k;
                    int v = values[i];
                    values[i] = values[j];
                    values[j] = v;
                    i++;
                    j--;
                }
            }
            // After partitioning, lo..j and i..hi are left to sort.
            if (j - lo < hi - i) {
                qsort(lo, j);
                lo = i;
            } else {
                qsort(i, hi);
                hi = j;
            }
        }
    }
}
