package beldetia.struc.util.atomutil;

public class AromaticUtil {

    /**
     * Decides if the given atom number can be aromatic
     * @param atno
     * @return true if the given atom number can be aromatic
     */
    public static boolean canBeAromatic(int atno) {
        // The array is rebuilt on every call. The values above 118 are not element numbers, and
        // they are matched only as plain integers.
        int aromaticAtoms[] = new int[] {5, //B
                                         6, //C
                                         7, //N
                                         8, //O

                                         15, //P
                                         16, //S
                                         33, //As

                                         14,
                                         128,
                                         131,
                                         129,
                                         136,
                                         134, 
                                         137};

        boolean canBeAromatic = false;
        // Linear search; the result is false for any number not in the list, including 0 and
        // negative values.
        for (int i = 0; i < aromaticAtoms.length; i++) {
            if (aromaticAtoms[i] == atno) {
                canBeAromatic = true;
                break;
            }
        }
        return canBeAromatic;
    }

}
