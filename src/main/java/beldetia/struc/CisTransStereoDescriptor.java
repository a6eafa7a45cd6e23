/*
 * Represents cis/trans stereo as a parity-style value (CIS, TRANS, UNKNOWN, WIGGLY) over two
 * stereo-active parts, using the stereoValue and activeParts fields of the abstract base. equals
 * and hashCode ignore the order in which the two parts were stored. equalsTo compares against a
 * descriptor in another atom numbering through an index map, and expects the opposite value when
 * the renumbering changes which ligand is the highest on an odd number of sides.
 */
package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Arrays;

/**
 * Holds data about the stereo characteristics of given stereo-active atom of an atomic molecule (both single atom and bonded to an other
 * stereo-active atom) and the stereodescriptor characterizes the spatial order of the ligands of the stereo-active atom(s).
 *
 */
@PublicAPI
public class CisTransStereoDescriptor extends AbstractCisTransStereoDescriptor<CIPStereoDescriptorIface.CIPValue.CisTransStereoValue> {

    /**
     * Creates a new CisTransStereoDescriptor object with the given parameters.
     *
     * @param cisTransStereoValue represents the stereo configuration.
     * @param activePart1 represents the first part of the stereo.
     * @param activePart2 represents the second part of the stereo.
     */
    public CisTransStereoDescriptor(CIPStereoDescriptorIface.CIPValue.CisTransStereoValue cisTransStereoValue, StereoActivePart activePart1,
                                    StereoActivePart activePart2) {
        super(cisTransStereoValue, activePart1, activePart2);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof CisTransStereoDescriptor) {
            CisTransStereoDescriptor other = (CisTransStereoDescriptor) o;
            // Both descriptors are put in ascending stereo-active-atom order, so two descriptors
            // listing the same parts in reverse order are equal. If both parts have the same atom,
            // index 1 is taken as the minimum.
            int minIndex = activeParts[0].getStereoActiveAtom() < activeParts[1].getStereoActiveAtom() ? 0 : 1;
            int maxIndex = 1 - minIndex;
            int otherMinIndex = other.activeParts[0].getStereoActiveAtom() < other.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            int otherMaxIndex = 1 - otherMinIndex;
            return stereoValue == other.stereoValue && activeParts[minIndex].equals(other.activeParts[otherMinIndex])
                    && activeParts[maxIndex].equals(other.activeParts[otherMaxIndex]);
        }
        return false;
    }

    @Override
    public boolean equalsTo(Object o, int[] map) {
        if (o != null && o instanceof CisTransStereoDescriptor) {
            CisTransStereoDescriptor other = (CisTransStereoDescriptor) o;
            StereoActivePart[] stereoActiveParts = getStereoActiveParts();
            StereoActivePart[] otherStereoActiveParts = other.getStereoActiveParts();
            int thisSAP0MaxLigand, thisSAP1MaxLigand, otherSAP0MaxLigand, otherSAP1MaxLigand;
            int[] thisSAP0Ligands, thisSAP1Ligands;
            // First tries to match the parts in stored order, then crosswise. In the crosswise
            // branch the other's parts are swapped, so otherSAP0 always pairs with this SAP0.
            if (stereoActiveParts[0].equalsTo(otherStereoActiveParts[0], map)
                    && stereoActiveParts[1].equalsTo(otherStereoActiveParts[1], map)) {
                thisSAP0Ligands = stereoActiveParts[0].getLigands();
                int[] ligands = thisSAP0Ligands;
                // Sorting the ligand array in place means the later loops walk ligands in
                // ascending order, and the highest index is the last element. A part with no
                // ligands would throw ArrayIndexOutOfBoundsException here.
                Arrays.sort(ligands);
                thisSAP0MaxLigand = ligands[ligands.length - 1];
                thisSAP1Ligands = stereoActiveParts[1].getLigands();
                ligands = thisSAP1Ligands;
                Arrays.sort(ligands);
                thisSAP1MaxLigand = ligands[ligands.length - 1];
                int[] otherSAP0Ligands = otherStereoActiveParts[0].getLigands();
                ligands = otherSAP0Ligands;
                Arrays.sort(ligands);
                otherSAP0MaxLigand = ligands[ligands.length - 1];
                int[] otherSAP1Ligands = otherStereoActiveParts[1].getLigands();
                ligands = otherSAP1Ligands;
                Arrays.sort(ligands);
                otherSAP1MaxLigand = ligands[ligands.length - 1];

            } else if (stereoActiveParts[1].equalsTo(otherStereoActiveParts[0], map)
                    && stereoActiveParts[0].equalsTo(otherStereoActiveParts[1], map)) {
                thisSAP0Ligands = stereoActiveParts[0].getLigands();
                int[] ligands = thisSAP0Ligands;
                Arrays.sort(ligands);
                thisSAP0MaxLigand = ligands[ligands.length - 1];
                thisSAP1Ligands = stereoActiveParts[1].getLigands();
                ligands = thisSAP1Ligands;
                Arrays.sort(ligands);
                thisSAP1MaxLigand = ligands[ligands.length - 1];
                int[] otherSAP0Ligands = otherStereoActiveParts[1].getLigands();
                ligands = otherSAP0Ligands;
                Arrays.sort(ligands);
                otherSAP0MaxLigand = ligands[ligands.length - 1];
                int[] otherSAP1Ligands = otherStereoActiveParts[0].getLigands();
                ligands = otherSAP1Ligands;
                Arrays.sort(ligands);
                otherSAP1MaxLigand = ligands[ligands.length - 1];
            } else {
                return false;
            }

            // UNKNOWN and WIGGLY have no handedness that a renumbering could flip, so these cases
            // need an exact value match.
            if (stereoValue == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN
                    || other.stereoValue == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.UNKNOWN
                    || stereoValue == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.WIGGLY
                    || other.stereoValue == CIPStereoDescriptorIface.CIPValue.CisTransStereoValue.WIGGLY) {
                return stereoValue == other.stereoValue;
            }
            // Counts, over both sides, how often a reference ligand is not the highest-indexed
            // one. Example: this side has ligands {3,7}, the other side has {5,9}, and map[3]=5.
            // Then 3≠7 and 5≠9 add 2 to the count, which keeps the parity unchanged.
            int inversion = 0;
            for (int thisAtom : thisSAP0Ligands) {
                int otherAtom = map[thisAtom];
                // A map entry of -1 marks an atom with no counterpart, so the next ligand is tried
                // instead.
                if (otherAtom == -1) {
                    continue;
                }
                if (thisAtom != thisSAP0MaxLigand) {
                    inversion++;
                }
                if (otherAtom != otherSAP0MaxLigand) {
                    inversion++;
                }

                // Only the lowest-indexed mapped ligand of each side is counted. If no ligand on a
                // side is mapped, that side adds nothing.
                break;
            }
            for (int thisAtom : thisSAP1Ligands) {
                int otherAtom = map[thisAtom];
                if (otherAtom == -1) {
                    continue;
                }

                if (thisAtom != thisSAP1MaxLigand) {
                    inversion++;
                }
                if (otherAtom != otherSAP1MaxLigand) {
                    inversion++;
                }

                break;
            }

            // An even count means both numberings see the same arrangement, so the values must be
            // equal. An odd count means CIS in one corresponds to TRANS in the other.
            return inversion % 2 == 0 ? getStereoValue() == other.getStereoValue() : getStereoValue() != other.getStereoValue();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each value scales the base 103 (CIS keeps 103, TRANS gives 206). The part hashes are
        // then added, and since addition ignores order, the hash agrees with the order-free
        // equals.
        int result = 103;
        switch (stereoValue) {
        case TRANS:
            result *= 2;
            break;
        case UNKNOWN:
            result *= 3;
            break;
        case WIGGLY:
            result *= 4;
            break;
        default:
            break;
        }

        for (StereoActivePart sap : activeParts) {
            result += sap.hashCode();
        }

        return result;
    }
}
