/*
 * Four-part identifier ordered by query, then query enumerant, then target, then search hit.
 */
package beldetia.hitdisplay.pipeline;

public class ResultId implements Comparable<ResultId> {

    int queryId;
    int queryEnumerantId;
    int targetId;
    int searchHitId;

    public ResultId() {
        searchHitId = 0;
        targetId = 0;
        queryId = 0;
        queryEnumerantId = 0;
    }

    public ResultId(int queryId, int queryEnumerantId, int targetId, int searchHitId) {
        this.queryId = queryId;
        this.queryEnumerantId = queryEnumerantId;
        this.targetId = targetId;
        this.searchHitId = searchHitId;
    }

    public int getQueryId() {
        return queryId;
    }

    public void setQueryId(int queryId) {
        this.queryId = queryId;
    }

    public int getQueryEnumerantId() {
        return queryEnumerantId;
    }

    public void setQueryEnumerantId(int queryEnumerantId) {
        this.queryEnumerantId = queryEnumerantId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getSearchHitId() {
        return searchHitId;
    }

    public void setSearchHitId(int searchHitId) {
        this.searchHitId = searchHitId;
    }

    private int compare(int a, int b) {
        if (a == b) {
            return 0;
        }
        return a < b ? -1 : 1;
    }

    /**
     * Each field comparison gives -1, 0 or 1 and is shifted left by two for every later field, so
     * the sum is q*256 + e*64 + t*16 + s*4. The later fields total at most 84 in magnitude, so the
     * first unequal field decides the sign. Example: a smaller queryId with all other fields
     * larger gives -256+64+16+4 = -172, hence -1.
     */
    @Override
    public int compareTo(ResultId o) {
        int result = 0;
        result += compare(queryId, o.queryId);
        result = result << 2;
        result += compare(queryEnumerantId, o.queryEnumerantId);
        result = result << 2;
        result += compare(targetId, o.targetId);
        result = result << 2;
        result += compare(searchHitId, o.searchHitId);
        result = result << 2;
        return compare(result, 0);
    }
}
