package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue;

/**
 * Text of the M/P label of an axial stereo centre.
 */
public final class MPStereoLabel {

    private MPStereoLabel() {
    }

    /**
     * @return "(M)", "(P)", "(m)" or "(p)", or null for an unknown axis
     */
    public static String create(AxialStereoIUPACValue value) {
        // A null value throws NullPointerException in the switch.
        switch (value) {
            case M:
            case P:
            case m:
            case p:
                return "(" + value.name() + ")";
            default:
                // Every other value gives null, meaning no text.
                return null;
        }
    }
}
