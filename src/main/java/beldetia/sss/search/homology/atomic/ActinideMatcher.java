package beldetia.sss.search.homology.atomic;

/**
 * Matching of the actinide homology group on atoms.
 */
public class ActinideMatcher {

    private ActinideMatcher() {
    }

    /**
     * @param atno an atomic number
     * @return whether the group matches the element
     */
    public static boolean isAcceptedAtomType(int atno) {
        // Both ends are inclusive, 89 to 103, which is 15 elements.
        return atno >= 89 && atno <= 103;
    }
}
