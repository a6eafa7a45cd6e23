/*
 * Represents cis/trans stereo with IUPAC labels (E, Z, seqCis, seqTrans, UNKNOWN, WIGGLY) over two
 * stereo-active parts. equals compares parts regardless of their stored order. equalsTo compares
 * ligand lists after mapping atom indexes, with no parity correction.
 */
package beldetia.struc;

import java.util.Arrays;

public class CisTransStereoIUPACDescriptor extends AbstractCisTransStereoDescriptor<CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue> {

    public CisTransStereoIUPACDescriptor(CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue stereoValue, StereoActivePart activePart1,
                                         StereoActivePart activePart2) {
        super(stereoValue, activePart1, activePart2);

    }

    @Override
    public boolean equalsTo(Object o, int[] map) {
        if (o != null && o instanceof CisTransStereoIUPACDescriptor) {
            CisTransStereoIUPACDescriptor other = (CisTransStereoIUPACDescriptor) o;
            // This side is ordered by its stereo atoms' mapped indexes, while the other side uses
            // its raw indexes, so both orderings are expressed in the other descriptor's
            // numbering.
            int minIndex = map[activeParts[0].getStereoActiveAtom()] < map[activeParts[1].getStereoActiveAtom()] ? 0 : 1;
            int maxIndex = 1 - minIndex;
            int otherMinIndex = other.activeParts[0].getStereoActiveAtom() < other.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            int otherMaxIndex = 1 - otherMinIndex;
            // The label must match exactly. Arrays.equals is order-sensitive and nothing is
            // sorted, so the mapped ligands must also appear in the same sequence as the other's
            // ligands.
            return stereoValue == other.stereoValue
                    && Arrays.equals(getMapped(activeParts[minIndex].getLigands(), map), other.activeParts[otherMinIndex].getLigands())
                    && Arrays.equals(getMapped(activeParts[maxIndex].getLigands(), map), other.activeParts[otherMaxIndex].getLigands());
        }
        return false;
    }

    /**
     * Translates each index through map. Any index outside the map's length throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] getMapped(int[] array, int[] map) {
        int[] ret = new int[array.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = map[array[i]];

        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof CisTransStereoIUPACDescriptor) {
            CisTransStereoIUPACDescriptor other = (CisTransStereoIUPACDescriptor) o;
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
    public int hashCode() {
        // 0x1C9 is 457. E and WIGGLY keep it, while Z gives 914 and UNKNOWN gives 2285. The summed
        // part hashes keep the result independent of part order, matching equals.
        int result = 0x1C9;
        switch (stereoValue) {
        case Z:
            result *= 2;
            break;
        case seqCis:
            result *= 3;
            break;
        case seqTrans:
            result *= 4;
            break;
        case UNKNOWN:
            result *= 5;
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
