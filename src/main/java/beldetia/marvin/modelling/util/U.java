package beldetia.marvin.modelling.util;

import java.util.BitSet;

/**
 * Small array and set utilities of the modelling code.
 */
public final class U {

    private U() {
    }

    /**
     * @return the indexes of the set bits, in increasing order
     */
    public static int[] collectSets(BitSet bs) {
        // BitSet.stream gives the set indexes in ascending order. An empty set gives an empty
        // array.
        return bs.stream().toArray();
    }

    /**
     * @return the first index of the value in the array, -1 if it is not there
     */
    public static int indexOf(int[] array, int value) {
        // This is a linear scan. With duplicates, the lowest index wins.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
