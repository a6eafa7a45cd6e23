/*
 * IUPAC-value counterpart of the tetrahedral descriptor, holding a TetrahedralStereoIUPACValue
 * with the center and ligands kept by AbstractTetrahedralStereoDescriptor. equals compares the
 * value and the first active part index by index. equalsTo drops any explicit hydrogen from both
 * ligand lists and requires the parts to correspond under the atom index map. It then requires
 * identical values, with no parity check on the ligand order.
 */
package beldetia.struc;

public class TetrahedralStereoIUPACDescriptor extends AbstractTetrahedralStereoDescriptor<CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue>{

    public TetrahedralStereoIUPACDescriptor(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value, StereoActivePart sap) {
        // -1 marks no explicit hydrogen, and any negative index skips the removal in equalsTo.
        this(value, sap, -1);
    }

    public TetrahedralStereoIUPACDescriptor(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value, StereoActivePart sap, int eHIndex) {
        super(value, sap, eHIndex);
    }

    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof TetrahedralStereoIUPACDescriptor) {
            TetrahedralStereoIUPACDescriptor other = (TetrahedralStereoIUPACDescriptor) object;
            return stereoValue == other.getStereoValue()
                && activeParts[0] != null
                && other.activeParts[0] != null
                && activeParts[0].equals(other.activeParts[0]);
        }
        return false;
    }

    @Override
    public boolean equalsTo(Object object, int[] map) {
        if (object != null && object instanceof TetrahedralStereoIUPACDescriptor) {
            TetrahedralStereoIUPACDescriptor other = (TetrahedralStereoIUPACDescriptor) object;
            StereoActivePart activePartThis;
            int[] ligands = activeParts[0].getLigands();
            // The copy is one element shorter, so the hydrogen must occur exactly once among the
            // ligands.
            if (explicitHindex >= 0) {
                int[] ap = new int[ligands.length - 1];
                int j = 0;
                for (int ligand : ligands) {
                    if (ligand != explicitHindex) {
                        ap[j++] = ligand;
                    }
                }
                activePartThis = new StereoActivePart(activeParts[0].getStereoActiveAtom(), ap);
            } else {
                activePartThis = activeParts[0];
            }

            ligands = other.activeParts[0].getLigands();
            StereoActivePart activePartOther;
            if (other.explicitHindex >= 0) {
                int[] ap = new int[ligands.length - 1];
                int j = 0;
                for (int ligand : ligands) {
                    if (ligand != other.explicitHindex) {
                        ap[j++] = ligand;
                    }
                }
                activePartOther = new StereoActivePart(other.activeParts[0].getStereoActiveAtom(), ap);
            } else {
                activePartOther = other.activeParts[0];
            }
            // Unlike TetrahedralStereoDescriptor, the order of the mapped ligands does not affect
            // the result: the values must simply be equal.
            return activePartThis.equalsTo(activePartOther, map)
                && stereoValue == other.stereoValue;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Scales 97 by 2 to 5 for S, r, s or UNKNOWN and keeps it for any other value, then adds
        // each active part's hash. For example, r with center 2 and ligands 0,1,5 gives 291 + 34 +
        // 6 = 331.
        int result = 97;
        switch (stereoValue) {
            case S:
                result *= 2;
                break;
            case r:
                result *= 3;
                break;
            case s:
                result *= 4;
                break;
            case UNKNOWN:
                result *= 5;
                break;
        }
        for (StereoActivePart sap : activeParts) {
            result += sap.hashCode();
        }
        return result;
    }
}
