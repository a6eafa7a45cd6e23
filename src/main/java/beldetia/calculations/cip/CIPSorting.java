/*
 * Sorts a node's children in place, one tie group at a time, and updates the node's cluster array
 * to record which children are still tied. Comparators applied in sequence therefore only reorder
 * children that earlier ones left equal.
 */
package beldetia.calculations.cip;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class CIPSorting {

    /**
     * Sorts each tied group and splits it wherever adjacent children compare unequal. Returns true
     * only when no group needed sorting. Example: [3,0,0] with the first two children equal
     * becomes [2,1,0].
     */
    static <T extends Comparator<CIPObject>> boolean sortChildren(CIPObject root, T comparator) {

        boolean sorted = true;

        int[] cluster = root.getCluster();
        int[] newCluster = new int[cluster.length];

        int index = 0;
        int clusterIndex = 0;
        CIPObject[] children = root.getChildren();
        for (int clusterLength : cluster) {
            // Zero entries only pad the tail, so the first one ends the scan.
            if (clusterLength == 0) {
                break;
            }
            if (clusterLength == 1) {
                newCluster[clusterIndex] = clusterLength;
                clusterIndex++;
            }
            else {
                sorted = false;
                Arrays.sort(children, index, index + clusterLength, comparator);
                newCluster[clusterIndex] = 1;
                for (int j = 1; j < clusterLength; j++) {
                    int cmp = comparator.compare(children[index + j - 1], children[index + j]);
                    if (cmp == 0) {
                        newCluster[clusterIndex]++;
                    }
                    else {
                        clusterIndex++;
                        newCluster[clusterIndex] = 1;
                    }
                    if (j == clusterLength - 1) {
                        clusterIndex++;
                    }
                }

            }

            index += clusterLength;
        }

        root.setCluster(newCluster);

        return sorted;
    }

    /**
     * Returns false as soon as a comparator finds nothing left to sort. Otherwise, after all
     * comparators have run, returns whether every child ended in its own group.
     */
    static <T extends Comparator<CIPObject>> boolean sortChildren(CIPObject root, List<T> comparators) {

        for (Comparator<CIPObject> comparator : comparators) {
            boolean sorted = sortChildren(root, comparator);
            if (sorted) {
                return false;
            }
        }

        return root.isSorted();
    }


}
