package beldetia.sss.search.homology.atomic;

/**
 * Matching of the transition metal (d-block) homology group on atoms.
 */
public class TransitionMetalMatcher {

    private TransitionMetalMatcher() {
    }

    /**
     * @param atno an atomic number
     * @return whether the group matches the element
     */
    public static boolean isAcceptedAtomType(int atno) {
        // These are four inclusive ranges. 57 to 71 and 89 to 103 lie between them and fall to the
        // lanthanide and actinide groups.
        return atno >= 21 && atno <= 30 || atno >= 39 && atno <= 48
                || atno >= 72 && atno <= 80 || atno >= 104 && atno <= 112;
    }
}
