package beldetia.sss.search.homology.atomic;

/**
 * Matching of the other metal (alkaline earth and post-transition metals) homology group on atoms.
 */
public class OtherMetalMatcher {

    private OtherMetalMatcher() {
    }

    /**
     * @param atno an atomic number
     * @return whether the group matches the element
     */
    public static boolean isAcceptedAtomType(int atno) {
        // && binds before ||, so the last term is the inclusive range 113 to 116. None of these
        // numbers fall in the other metal groups.
        return atno == 4 || atno == 12 || atno == 20 || atno == 38 || atno == 56 || atno == 88
                || atno == 13 || atno == 31 || atno == 49 || atno == 50 || atno == 81 || atno == 82
                || atno == 83 || atno == 84 || atno >= 113 && atno <= 116;
    }
}
