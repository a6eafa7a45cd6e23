package beldetia.calculations.cip;

import java.util.Comparator;

/**
 * Implementation of rule 1b of CIP rules
 */
final class Rule1bComparator implements Comparator<CIPObject> {

    /**
     * Counts how many parents up the atom with the same index is found, not counting the duplicate
     * itself; returns 0 if there is none.
     */
    private int findLevelOfOriginal(CIPObject duplicate) {
        CIPObject root = duplicate;
        int levelUp = 0;


        while (root.getParent() != null && (root == duplicate || root.getIndex() != duplicate.getIndex())) {
            root = root.getParent();
            levelUp++;
        }

        if (root.getIndex() != duplicate.getIndex()) {
            return 0;
        }

        return levelUp;
    }

    /**
     * Implements the checking of the 1b rule of CIP rules for two phantom atoms
     * @param node1     first atom object
     * @param node2     second atom object
     * @return      the difference of the levels at which the originals of the duplicated atoms are found, 0 if not both are phantom atoms
     */
    @Override
    public int compare(CIPObject node1, CIPObject node2) {
        if (node2.isPhantom() && node1.isPhantom()) {
            int level1 = this.findLevelOfOriginal(node1);
            int level2 = this.findLevelOfOriginal(node2);

            // A phantom whose original lies farther up ranks first, e.g. levels 3 and 1 give -2,
            // so node1 has priority.
            return level2 - level1;
        }

        return 0;
    }
}
