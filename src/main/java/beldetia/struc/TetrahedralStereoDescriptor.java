/*
 * Tetrahedral stereo descriptor that pairs a TetrahedralStereoValue with a stereo-active center
 * and its ligands, using stereoValue, activeParts and explicitHindex inherited from
 * AbstractTetrahedralStereoDescriptor. equals compares the value and the first active part index
 * by index. equalsTo compares across an atom index map: it drops any explicit hydrogen from both
 * ligand lists and checks that the centers and ligands line up under the map. It then uses the
 * parity of the ligand permutation the map induces to decide whether the values must match or
 * differ.
 */
package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Arrays;

@PublicAPI
public class TetrahedralStereoDescriptor extends AbstractTetrahedralStereoDescriptor<CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue>{

    public TetrahedralStereoDescriptor(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue value, StereoActivePart sap) {
        // An explicit hydrogen index of -1 means none, and equalsTo treats any negative index the
        // same way.
        this(value, sap, -1);
    }

    public TetrahedralStereoDescriptor(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue value, StereoActivePart sap, int eHIndex) {
        super(value, sap, eHIndex);
    }

    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof TetrahedralStereoDescriptor) {
            TetrahedralStereoDescriptor other = (TetrahedralStereoDescriptor) object;
            return stereoValue == other.getStereoValue()
                && activeParts[0] != null
                && other.activeParts[0] != null
                && activeParts[0].equals(other.activeParts[0]);
        }
        return false;
    }

    @Override
    public boolean equalsTo(Object object, int[] map) {
        if (object != null && object instanceof TetrahedralStereoDescriptor) {
            TetrahedralStereoDescriptor other = (TetrahedralStereoDescriptor) object;
            StereoActivePart activePartThis;
            int[] ligands = activeParts[0].getLigands();
            // The hydrogen must occur exactly once among the ligands, because the copy is one
            // element shorter than the list.
            if (explicitHindex >= 0) {
                int[] ap = new int[ligands.length - 1];
                int j = 0;
                for (int i = 0; i < ligands.length; i++) {
                    if (ligands[i] != explicitHindex) {
                        ap[j++] = ligands[i];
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
                for (int i = 0; i < ligands.length; i++) {
                    if (ligands[i] != other.explicitHindex) {
                        ap[j++] = ligands[i];
                    }
                }
                activePartOther = new StereoActivePart(other.activeParts[0].getStereoActiveAtom(), ap);
            } else {
                activePartOther = other.activeParts[0];
            }

            // Fails unless the map sends this center to the other's center and every mapped ligand
            // is among the other's ligands; negative map entries are skipped.
            if (activePartThis.equalsTo(activePartOther, map) == false) {
                return false;
            }

            // UNKNOWN and WIGGLY carry no orientation that a permutation could flip, so they match
            // only the same value.
            if (stereoValue == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN
                || other.stereoValue == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN
                || stereoValue == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.WIGGLY
                || other.stereoValue == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.WIGGLY) {
                return stereoValue == other.stereoValue;
            } else {
                int[] activeParts0_ligands = activePartThis.getLigands();
                int[] mappedLigands = new int[activeParts0_ligands.length];
                // Sorts in place, so when no hydrogen was removed this reorders the stored ligand
                // array of this descriptor.
                Arrays.sort(activeParts0_ligands);
                for (int i = 0; i < activeParts0_ligands.length; i++) {
                    mappedLigands[i] = map[activeParts0_ligands[i]];
                }
                // parity of the ligand permutation induced by the mapping
                int inversion = 0;
                for (int i = 0; i < mappedLigands.length - 1; i++) {
                    // Counts pairs that are out of order. For example, sorted ligands 2,5,7,9
                    // mapped to 10,12,11,13 give one inversion (12 before 11), so the values must
                    // differ.
                    for (int j = i; j < mappedLigands.length; j++) {
                        if (mappedLigands[i] > mappedLigands[j]) {
                            inversion++;
                        }
                    }
                }
                if (inversion % 2 == 0) {
                    return stereoValue == other.stereoValue;
                }
                // An odd permutation reverses the sense, so only differing values match.
                return (stereoValue != other.stereoValue);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Scales 97 by 2, 3 or 4 for EVEN, UNKNOWN or WIGGLY and leaves it unchanged for other
        // values, then adds each active part's hash. For example, EVEN with center 3 and ligands
        // 1,2,4 gives 194 + 51 + 7 = 252.
        int result = 97;
        switch (stereoValue) {
            case EVEN:
                result *= 2;
                break;
            case UNKNOWN:
                result *= 3;
                break;
            case WIGGLY:
                result *= 4;
                break;
        }
        for (StereoActivePart sap : activeParts) {
            result += sap.hashCode();
        }
        return result;
    }
}
