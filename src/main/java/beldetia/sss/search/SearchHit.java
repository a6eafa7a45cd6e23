package beldetia.sss.search;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Arrays;

/**
 * One hit of a structure search: for each query atom the target atoms it matched. In a plain hit
 * each query atom matches one target atom (or -1 when it matched none, e.g. an explicit hydrogen
 * matched on an implicit one); a group hit lets a query atom (an R-atom, a contracted group)
 * match several target atoms.
 */
@PublicAPI
public class SearchHit {

    /**
     * Each inner array is one query atom's group, in query atom order.
     */
    private final int[][] groupHit;

    /**
     * @param singleHit the target atom index for each query atom
     */
    public SearchHit(int[] singleHit) {
        // A single hit of length n becomes n one-element groups. A -1 entry becomes the group
        // {-1}, not an empty group.
        groupHit = new int[singleHit.length][];
        for (int i = 0; i < singleHit.length; i++) {
            groupHit[i] = new int[] {singleHit[i]};
        }
    }

    /**
     * @param groupHit the target atom indexes for each query atom
     */
    public SearchHit(int[][] groupHit) {
        // The array is kept, not copied, so later changes by the caller show in this hit.
        this.groupHit = groupHit;
    }

    /**
     * Gets the hit with one target atom for each query atom: the first of each group, -1 for an
     * empty group.
     *
     * @return the target atom index of each query atom
     */
    public int[] getSingleHit() {
        int[] single = new int[groupHit.length];
        for (int i = 0; i < groupHit.length; i++) {
            // An empty group gives -1, the same mark a single hit uses for an unmatched query
            // atom.
            single[i] = groupHit[i].length > 0 ? groupHit[i][0] : -1;
        }
        return single;
    }

    /**
     * @return the target atom indexes matched by each query atom
     */
    public int[][] getGroupHit() {
        // This is the stored array itself, so changes to it change the hit.
        return groupHit;
    }

    @Override
    public String toString() {
        return Arrays.deepToString(groupHit);
    }
}
