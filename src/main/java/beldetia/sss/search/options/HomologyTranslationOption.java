package beldetia.sss.search.options;

/**
 * How homology groups (alkyl, aryl, ... pseudo atoms) are translated during search: not at all,
 * for all atoms, or only for the marked atoms.
 */
public enum HomologyTranslationOption {
    /**
     * SearchOptions indexes values() with the choice codes n, a, m, so the constant order must
     * stay as it is.
     */
    NONE,
    ALL,
    MARKED
}
