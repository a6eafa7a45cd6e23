package beldetia.sss.search.options;

/**
 * Settings for property match behaviour in atom matching.
 *
 */
public enum AtomPropertyMatchingOption {
    /**
     * EXACT, IGNORE and DEFAULT choose how atom properties take part in matching.
     */
    EXACT,
    IGNORE,
    DEFAULT;
}
