package beldetia.sss.search.options;

/**
 * The Chemical Terms filter of a search: the expression every hit must satisfy, the configuration
 * file it is compiled with, and whether evaluation errors are ignored (the target then counts as
 * having no hit) or abort the search.
 */
public final class ChemTermsFilterOption {

    /** No filter. */
    public static final ChemTermsFilterOption NULL = new ChemTermsFilterOption(null, null, true);

    /**
     * All fields are final and the class is final, so one instance, NULL included, can be shared
     * between searches.
     */
    private final String chemTermsFilter;
    private final String chemTermsFilterConfig;
    private final boolean ignoreCTExceptions;

    /**
     * A null expression is what NULL uses for no filter; the configuration may also be null.
     */
    public ChemTermsFilterOption(String chemTermsFilter, String chemTermsFilterConfig,
            boolean ignoreCTExceptions) {
        this.chemTermsFilter = chemTermsFilter;
        this.chemTermsFilterConfig = chemTermsFilterConfig;
        this.ignoreCTExceptions = ignoreCTExceptions;
    }

    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    public String getChemTermsFilterConfig() {
        return chemTermsFilterConfig;
    }

    public boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }
}
