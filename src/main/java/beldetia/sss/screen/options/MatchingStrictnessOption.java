package beldetia.sss.screen.options;

/**
 * The available matching options for molecual structures (atoms and bonds):
 */
public enum MatchingStrictnessOption {
    /**
     * The symbols or orders must be the same.
     */
    EXACT,

    /** 
     * It matches a query atom to a target atom if the target atom is same or a
     * specialisation or homology set member of the query atom. 
     */
    NATURAL;
}
