package beldetia.sss.search.homology.atomic;

/**
 * Matching of the lanthanide homology group on atoms.
 */
public class LanthanideMatcher {

    private LanthanideMatcher() {
    }

    /**
     * @param atno an atomic number
     * @return whether the group matches the element
     */
    public static boolean isAcceptedAtomType(int atno) {
        // Both ends are inclusive, 57 to 71, so these never overlap the d-block ranges.
        return atno >= 57 && atno <= 71;
    }
}
