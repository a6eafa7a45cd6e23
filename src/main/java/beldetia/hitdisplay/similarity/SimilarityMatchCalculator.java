package beldetia.hitdisplay.similarity;

import beldetia.struc.Molecule;

/**
 * Computes the atom match of a query and a target for the similarity display; subclasses give
 * the hit (standardized query atom to standardized target atom) by their own algorithm.
 */
abstract class SimilarityMatchCalculator {

    protected final SimilarityStandardizer querySource;
    protected final SimilarityStandardizer targetSource;

    SimilarityMatchCalculator(SimilarityStandardizer qs, SimilarityStandardizer ts) {
        querySource = qs;
        targetSource = ts;
    }

    /**
     * @return the target atom of each standardized query atom (-1 for none), or null if the
     *         query does not match
     */
    abstract int[] calculateHit();

    /**
     * The match of the whole query: each original query atom with the original target atom it
     * matched.
     *
     * @return the match, or null if the query does not match
     */
    Match run() {
        int[] hit = calculateHit();
        if (hit == null) {
            return null;
        }
        Molecule q = querySource.getOrigMol();
        int[] qOldNew = querySource.getMapOldNew();
        int[] tNewOld = targetSource.getMapNewOld();
        int n = q.getAtomCount();
        int[] toQuery = new int[n];
        int[] toTarget = new int[n];
        for (int i = 0; i < n; i++) {
            // A negative or out-of-range index means the original query atom has no standardized
            // counterpart, so it gets -1.
            int s = qOldNew[i];
            int t = s >= 0 && s < hit.length ? hit[s] : -1;
            // Example: qOldNew[2] = 1, hit[1] = 4 and tNewOld[4] = 7 give toTarget[2] = 7 and
            // toQuery[2] = 2.
            toTarget[i] = t >= 0 && t < tNewOld.length ? tNewOld[t] : -1;
            // A query atom maps to itself only when it found a target atom.
            toQuery[i] = toTarget[i] >= 0 ? i : -1;
        }
        return new Match(q, targetSource.getOrigMol(), q, q, toTarget, toQuery, toTarget);
    }
}
