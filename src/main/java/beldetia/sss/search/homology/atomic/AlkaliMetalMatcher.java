package beldetia.sss.search.homology.atomic;

/**
 * Matching of the alkali metal homology group on atoms.
 */
public class AlkaliMetalMatcher {

    private AlkaliMetalMatcher() {
    }

    /**
     * @param atno an atomic number
     * @return whether the group matches the element
     */
    public static boolean isAcceptedAtomType(int atno) {
        // Only these six atomic numbers match; hydrogen (1) is not among them.
        return atno == 3 || atno == 11 || atno == 19 || atno == 37 || atno == 55 || atno == 87;
    }
}
