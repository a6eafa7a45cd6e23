package beldetia.struc;

import beldetia.calculations.cip.CloneStateMapper;
import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Arrays;

/**
 * Pairs a stereo-active atom index with its ligand atom indexes. The constructor stores the ligand
 * array as passed, and getLigands returns that same array. A caller that changes the array
 * therefore changes this part's equality and hash.
 */
@PublicAPI
public class StereoActivePart {

    private final int stereoActiveAtomIndex;
    private int[] ligandAtomIndexes = null;
    private MolAtom stereoActiveRef;

    public StereoActivePart(int stereoActiveIndex, int[] ligands) {
        this.stereoActiveAtomIndex = stereoActiveIndex;
        this.ligandAtomIndexes = ligands;
    }

    /**
     * returns the index of the stereo active atom
     *
     * @return stereo active atom index
     */
    public int getStereoActiveAtom() {
        return stereoActiveAtomIndex;
    }

    /**
     * returns ligands of the {@link StereoActivePart}
     *
     * @return ligand atom indexes
     */
    public int[] getLigands() {
        return ligandAtomIndexes;
    }

    /**
     * sets the atom reference of clean and original stereoActiveAtom
     */
    public void setAtomRefs(CloneStateMapper m) {
        // getStereoActiveRef returns null until this has been called.
        stereoActiveRef = m.getOriginal(stereoActiveAtomIndex);
    }

    /**
     * returns the atom reference of original stereoActiveAtom
     *
     * @return atom reference
     */
    public MolAtom getStereoActiveRef() {
        return stereoActiveRef;
    }

    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof StereoActivePart) {
            StereoActivePart other = (StereoActivePart) object;
            return stereoActiveAtomIndex == other.stereoActiveAtomIndex
                && ArrayTools.compareArrays(Arrays.copyOf(other.ligandAtomIndexes, other.ligandAtomIndexes.length), Arrays.copyOf(this.ligandAtomIndexes, this.ligandAtomIndexes.length));
        }
        return false;
    }

    /**
     * return true, if this StereoActivePart.stereoActiveAtom equals to the other.stereoActiveAtom by an index mapping (e.g.
     * substructure search hit-list)
     * and this StereoActivePart's ligand set is a subset of other StereoActive Part's ligand set by the mapping.
     * @param object other StereoActivePart
     * @param map index mapping
     * @return equals by mapping
     */
    public boolean equalsTo(Object object, int[] map) {
        if (object != null && object instanceof StereoActivePart) {
            StereoActivePart other = (StereoActivePart) object;
            // The map must have an entry for the stereo atom and for every ligand index.
            if (map[stereoActiveAtomIndex] != other.stereoActiveAtomIndex) {
                return false;
            }
            IntVector ligands = new IntVector(ligandAtomIndexes.length);
            for (int i : ligandAtomIndexes) {
                // A negative map entry marks an unmapped ligand, which is skipped. Only the mapped
                // ligands must then occur in the other part. Example: ligands {1,2,3} with map
                // 1->5, 2->-1, 3->7 match any other part whose ligands contain 5 and 7.
                if (map[i] >= 0) {
                    ligands.add(map[i]);
                }
            }
            for (int i = 0; i < ligands.size(); i++) {
                if (!ArrayTools.contains(other.ligandAtomIndexes, ligands.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(stereoActiveAtomIndex);
        sb.append("{");
        for (int i : ligandAtomIndexes) {
            sb.append(i);
            sb.append(",");
        }
        // Drops the trailing comma only when one was written. Example: "3{1,2,4}"; with no ligands
        // the result is "3{}".
        if (ligandAtomIndexes.length > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // The hash is 17 * atom + the sum of the ligands, so it does not depend on ligand order.
        // Example: 3{1,2,4} gives 51 + 7 = 58.
        int result = 17 * stereoActiveAtomIndex;
        for (int i : ligandAtomIndexes) {
            result += i;
        }
        return result;
    }
}
