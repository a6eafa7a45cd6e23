package beldetia.sss.search.homology;

/**
 * Matching of homology groups.
 */
public class HomologyMatcher {

    /**
     * The table is scanned linearly. Any number not listed, including 0 or a negative, gives
     * false.
     */
    private static final int[] HETERO = {5, 7, 8, 9, 14, 15, 16, 17, 32, 33, 34, 35, 51, 52, 53};

    private HomologyMatcher() {
    }

    /**
     * @param atno an atomic number
     * @return whether a hetero homology group (heterocycle, heteroaryl, ring segment) may hold
     *         the element: the non-metals other than carbon, hydrogen and the noble gases, and the
     *         metalloids
     */
    public static boolean isAcceptedHeteroAtomType(int atno) {
        for (int z : HETERO) {
            if (z == atno) {
                return true;
            }
        }
        return false;
    }
}
