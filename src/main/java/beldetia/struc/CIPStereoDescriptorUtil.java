/*
 * Classifies a CIP stereo value by identity against the enum constants of the CIPValue families,
 * without needing to know which family the value belongs to.
 */
package beldetia.struc;

public class CIPStereoDescriptorUtil {

    /**
     * Only the ODD constants of the atrop, axial and tetrahedral parity enums match; cis/trans and
     * IUPAC labels never count as odd, and null gives false.
     */
    public static boolean isOdd(CIPStereoDescriptorIface.CIPValue value) {
        return value == CIPStereoDescriptorIface.CIPValue.AtropStereoValue.ODD
                || value == CIPStereoDescriptorIface.CIPValue.AxialStereoValue.ODD
                || value == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.ODD;
    }

    /**
     * Matches EVEN from the same three parity enums as isOdd, so CIS, TRANS and IUPAC labels
     * return false.
     */
    public static boolean isEven(CIPStereoDescriptorIface.CIPValue value) {
        return value == CIPStereoDescriptorIface.CIPValue.AtropStereoValue.EVEN
                || value == CIPStereoDescriptorIface.CIPValue.AxialStereoValue.EVEN
                || value == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.EVEN;
    }

    /**
     * Covers UNKNOWN from all eight value enums, parity and IUPAC alike; WIGGLY values are not
     * treated as unknown.
     */
    public static boolean isUnknown(CIPStereoDescriptorIface.CIPValue value) {
        return value == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.UNKNOWN
                || value == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN
                || value == CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.UNKNOWN
                || value == CIPStereoDescriptorIface.CIPValue.AxialStereoValue.UNKNOWN
                || value == CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.UNKNOWN
                || value == CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN
                || value == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.UNKNOWN
                || value == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN;
    }

}
