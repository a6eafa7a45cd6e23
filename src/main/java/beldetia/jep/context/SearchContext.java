package beldetia.jep.context;

import beldetia.struc.Molecule;

/**
 * The values a Chemical Terms expression of a search sees: the query, the target and the hit
 * (query atom to target atom indexes), as the symbols "query", "target" and "hit".
 */
public class SearchContext {

    private Molecule query;
    private Molecule target;
    private int[] hit;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /**
     * Indexed by query atom; each value is the matching target atom index.
     */
    public void setHit(int[] hit) {
        this.hit = hit;
    }

    /**
     * @param name a symbol
     * @return its value, or null if it is not set
     */
    public Object getSymbol(String name) {
        // An unknown name gives null, the same as a known symbol that was never set.
        switch (name) {
            case "query": return query;
            case "target": return target;
            case "hit": return hit;
            default: return null;
        }
    }
}
