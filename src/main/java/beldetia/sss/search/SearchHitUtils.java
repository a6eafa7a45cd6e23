package beldetia.sss.search;

import java.util.Arrays;

/**
 * Helpers for {@link SearchHit}s.
 */
public class SearchHitUtils {

    private SearchHitUtils() {
    }

    /**
     * Flattens a group hit into rows of query atom count length: row k holds the k-th target atom
     * of each query atom; a shorter group repeats its last atom, an empty one gives -1. A hit
     * where each query atom matched one atom gives the single hit.
     *
     * @param hit the hit
     * @return the extended hit, a multiple of the query atom count long
     */
    public static int[] getExtendedSingleHit(SearchHit hit) {
        int[][] groupHit = hit.getGroupHit();
        int n = groupHit.length;
        // Rows start at 1, so a hit made only of empty groups still gives one row of -1s.
        int rows = 1;
        for (int[] g : groupHit) {
            rows = Math.max(rows, g.length);
        }
        int[] ext = new int[n * rows];
        // Query atoms with an empty group keep -1 in every row, because the inner loop does not
        // run for them.
        Arrays.fill(ext, -1);
        for (int i = 0; i < n; i++) {
            int[] g = groupHit[i];
            for (int k = 0; k < rows && g.length > 0; k++) {
                // E.g. groups {3} and {5, 6, 7} give rows 3 and the result [3, 5, 3, 6, 3, 7].
                ext[k * n + i] = g[Math.min(k, g.length - 1)];
            }
        }
        return ext;
    }
}
