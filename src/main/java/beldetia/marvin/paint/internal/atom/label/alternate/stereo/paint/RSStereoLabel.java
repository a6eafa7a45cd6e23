package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;

/**
 * Text of the R/S label of a tetrahedral stereo centre.
 */
public final class RSStereoLabel {

    private RSStereoLabel() {
    }

    /**
     * @param allPossible whether centres of unknown or undefined configuration are labelled too
     * @return "(R)", "(S)", "(r)" or "(s)"; "(?)" for an unknown centre when all possible centres
     *         are labelled; null when no label is shown
     */
    public static String create(TetrahedralStereoIUPACValue value, boolean allPossible) {
        switch (value) {
            case R:
            case S:
            case r:
            case s:
                // The letter case is kept, e.g. r gives "(r)".
                return "(" + value.name() + ")";
            default:
                // Any value outside the four, not only unknown, gives "(?)" when allPossible is
                // set; a null value throws in the switch.
                return allPossible ? "(?)" : null;
        }
    }
}
