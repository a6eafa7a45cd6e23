package beldetia.enumeration.homology;

/**
 * Classification of homology group labels.
 */
public class HomologyUtil {

    private HomologyUtil() {
    }

    /** @return whether the label names a homology group */
    public static boolean isHomology(String label) {
        // A label that HomologyGroup.get cannot resolve (null) does not name a homology group.
        return HomologyGroup.get(label) != null;
    }

    /** @return whether the label names a homology group the searches handle (all known ones) */
    public static boolean isHandledHomology(String label) {
        return isHomology(label);
    }

    /** @return whether the group stands for rings or ring segments */
    public static boolean isCyclicHomology(String label) {
        HomologyGroup g = HomologyGroup.get(label);
        return g != null && g.isCyclic();
    }

    /** @return whether the group stands for whole ring systems (not ring segments) */
    public static boolean isFullCyclicHomology(String label) {
        // Ring segments are cyclic groups but not whole ring systems, so they are left out here.
        return isCyclicHomology(label) && !HomologyGroup.RING_SEGMENT.is(label);
    }

    /**
     * Tells whether the group is converted into R-group definitions before Markush screening.
     * No group is: all are screened as homology pseudo atoms.
     *
     * @return false
     */
    public static boolean isConvertibleHomology(String label) {
        return false;
    }
}
