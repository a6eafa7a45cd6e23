package beldetia.naming.s2n;

import java.util.ArrayList;

/** IUPAC rule like numbering of some molecule ring system */
abstract class NumberingComparator {

    /**
     * Lowest numbering by various criterias
     *
     * @return negative, zero or positive if a is smaller, the same or greater
     * than b
     */
    abstract int compare(int[] a, int[] b);

    /**
     * Return all numbering with the best value in compare(...).
     */
    int[][][] bestNumberings(int[][][] candidates) {
        // An empty array is returned as is; otherwise at least one candidate is always kept.
        if (candidates.length == 0) {
            return candidates;
        }

        // reduce candidates to the best ones
        ArrayList<int[][]> res = new ArrayList<int[][]>();
        int[] best = candidates[0][1];
        res.add(candidates[0]);

        for (int i = 1; i < candidates.length; i++) {
            int[][] candidate = candidates[i];

            // Only numbering slot [1] is compared; descriptors are carried along. A positive
            // result means the candidate is lower and replaces all kept ones; zero keeps it beside
            // them, e.g. results 0, 1, 0 keep candidates 2 and 3.
            int diff = compare(best, candidate[1]);
            if (diff >= 0) {
                if (diff > 0) {
                    res.clear();
                    best = candidate[1];
                }
                res.add(candidate);
            }
        }
        return res.toArray(new int[0][][]);
    }
}
