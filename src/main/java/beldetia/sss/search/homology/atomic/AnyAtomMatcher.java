package beldetia.sss.search.homology.atomic;

/**
 * Matching of the any atom (every element but hydrogen) homology group on atoms.
 */
public class AnyAtomMatcher {

    private AnyAtomMatcher() {
    }

    /**
     * @param atno an atomic number
     * @return whether the group matches the element
     */
    public static boolean isAcceptedAtomType(int atno) {
        // Starts at 2, so hydrogen is excluded. 0 and numbers above 118 do not match.
        return atno >= 2 && atno <= 118;
    }
}
