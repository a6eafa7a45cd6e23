package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Holds data about the stereo characteristics of a molecule at a stereolabile part of the molecule (or at an axis) and the stereodescriptor assigned
 * to the stereo characteristics. These characteristics are the spatial order of neighbouring atoms of a selected stereo center (tetrahedral stereo)
 * and all pairwise combinations of neighbouring atoms of a selected axis (AXIAL stereo).
 * <p>
 * The class can handle both standard CIP labeling and IUPAC specific labeling (for identification of pro-R and pro-S atoms).
 *
 */
@PublicAPI
public interface CIPStereoDescriptorIface {

    /**
     * Representation of the stereo decriptors implemented in Marvin.
     */
    public enum CIPType {
        TETRAHEDRAL, ATROP, AXIAL, CISTRANS
    }

    /**
     * Returns the type of the stereo descriptor stored in the CIPStereoDescriptor object.
     *
     * @return the type
     */
    public CIPStereoDescriptorIface.CIPType getType();

    /**
     * Parts whose spatial order the descriptor records.
     */
    public StereoActivePart[] getStereoActiveParts();

    /**
     * Returns the stereo descriptor assigned to the selected stereo characteristics.
     *
     * @return a {@code CIPValue} enum value
     */
    public CIPStereoDescriptorIface.CIPValue getStereoValue();

    /**
     * Compares with another descriptor after translating atom indexes through map.
     */
    public boolean equalsTo(Object o, int[] map);

    /**
     * Represents all types of CIP stereo descriptor values. Each stereo type has a
     * parity based and an IUPAC label based value set, both with unknown and wiggly values.
     */
    public static interface CIPValue {

        /**
         * Parity based and IUPAC label based value sets exist per stereo type; the util helpers
         * compare by identity across them.
         */
        public static enum TetrahedralStereoValue implements CIPStereoDescriptorIface.CIPValue {
            ODD, EVEN, UNKNOWN, WIGGLY
        }

        public static enum TetrahedralStereoIUPACValue implements CIPStereoDescriptorIface.CIPValue {
            R, S, r, s, UNKNOWN, WIGGLY
        }

        public static enum AtropStereoValue implements CIPStereoDescriptorIface.CIPValue {
            ODD, EVEN, UNKNOWN, WIGGLY
        }

        public static enum AtropStereoIUPACValue implements CIPStereoDescriptorIface.CIPValue {
            M, P, m, p, UNKNOWN, WIGGLY
        }

        public static enum AxialStereoValue implements CIPStereoDescriptorIface.CIPValue {
            ODD, EVEN, UNKNOWN, WIGGLY
        }

        public static enum AxialStereoIUPACValue implements CIPStereoDescriptorIface.CIPValue {
            M, P, m, p, UNKNOWN, WIGGLY
        }

        public static enum CisTransStereoValue implements CIPStereoDescriptorIface.CIPValue {
            CIS, TRANS, UNKNOWN, WIGGLY
        }

        public static enum CisTransStereoIUPACValue implements CIPStereoDescriptorIface.CIPValue {
            E, Z, seqCis, seqTrans, UNKNOWN, WIGGLY
        }

    }

}
