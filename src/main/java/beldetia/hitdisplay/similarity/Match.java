package beldetia.hitdisplay.similarity;

import beldetia.struc.Molecule;

/**
 * Storage class for substructure search results.
 */
public class Match {

    /**
     * The maps are stored without copying, so callers share the arrays with whoever built this
     * match.
     */
    private final Molecule query;
    private final Molecule target;
    private final Molecule substructureQuery;
    private final int[] queryToTargetMap;
    private final int[] matchingToQueryMap;
    private final int[] matchingToTargetMap;

    /**
     * Not final, unlike the other fields, but nothing here changes it after construction.
     */
    private Molecule substructureTarget;

    /**
     * Create a new instance with substructures and maps.
     */
    public Match(Molecule query,
                 Molecule target,
                 Molecule subtructureQuery,
                 Molecule substructureTarget,
                 int[] queryToTargetMap,
                 int[] matchingToQueryMap,
                 int[] matchingToTargetMap) {
        this.query = query;
        this.target = target;
        this.substructureQuery = subtructureQuery;
        this.substructureTarget = substructureTarget;
        this.queryToTargetMap = queryToTargetMap;
        this.matchingToQueryMap = matchingToQueryMap;
        this.matchingToTargetMap = matchingToTargetMap;
    }

    /**
     * Returns the query molecule
     *
     * @return the query molecule
     */
    public Molecule getQuery() {
        return query;
    }

    /**
     * Returns the target molecule
     *
     * @return the target molecule
     */
    public Molecule getTarget() {
        return target;
    }

    /**
     * Returns the substructure of the query. For substructure search it is
     * the highlighted substructure like in the AtomSetList, but without
     * the surroundings.
     *
     * @return the substructure of the query molecule.
     */
    public Molecule getSubstructureQuery() {
        return substructureQuery;
    }

    /**
     * Returns the substructure of the target. For substructure search it is
     * the highlighted substructure like in the AtomSetList, but without
     * the surroundings.
     *
     * @return the substructure of the target
     */
    public Molecule getSubstructureTarget() {
        return substructureTarget;
    }

    /**
     * Returns the map between the query and the target structures. The
     * indices are the indices of the query atoms, and the values are the
     * indices of the matched target atoms.
     *
     * @return the partial map
     */
    public int[] getQueryToTargetMap() {
        return queryToTargetMap;
    }

    /**
     * Returns the map between the matching and query structures. The
     * indices are the indices of the matched atom of the matching structure,
     * while the values are the indices of the query atoms.
     *
     * @return the partial map
     */
    public int[] getMatchingToQueryMap() {
        return matchingToQueryMap;
    }

    /**
     * Returns the map between the matching and the target structures. The
     * indices are the indices of the matched atom of the matching structure,
     * and the values are the indices of the target atoms.
     *
     * @return the partial map
     */
    public int[] getMatchingToTargetMap() {
        return matchingToTargetMap;
    }

}
