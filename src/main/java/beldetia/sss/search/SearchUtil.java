package beldetia.sss.search;

import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

import java.util.concurrent.Callable;

/**
 * Helpers of the search classes.
 */
public class SearchUtil {

    private SearchUtil() {
    }

    /**
     * @param target the target to check
     * @throws IllegalArgumentException if it is null
     */
    public static void checkNotNullTarget(Molecule target) {
        // Inside invokeSearchWithExceptionWrapping this unchecked exception comes back wrapped in
        // a SearchException.
        if (target == null) {
            throw new IllegalArgumentException("Target is null");
        }
    }

    /**
     * @param query the query to check
     * @throws IllegalArgumentException if it is null
     */
    public static void checkNotNullQuery(Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("Query is null");
        }
    }

    /**
     * Tells whether a query string is read as SMARTS: in every search but the duplicate and the
     * superstructure search, which take the query as a plain structure.
     *
     * @param options the search options
     * @return true to read the query string as SMARTS
     */
    public static boolean isSmartsQuery(MolSearchOptions options) {
        // Every search type except these two, including values no constant names, reads the query
        // as SMARTS.
        return options.getSearchType() != SearchOptions.DUPLICATE
                && options.getSearchType() != SearchOptions.SUPERSTRUCTURE;
    }

    /**
     * Runs a search; a failure other than a {@link SearchException} comes back as a
     * SearchException that names the query and the target.
     *
     * @param search the search
     * @param query the query, or null
     * @param target the target, or null
     * @param settings the settings of the search
     * @return the result of the search
     * @throws SearchException if the search failed
     */
    public static Object invokeSearchWithExceptionWrapping(Callable<?> search,
            ChemicalStructure query, ChemicalStructure target, SearchSettings settings)
            throws SearchException {
        try {
            return search.call();
        } catch (SearchException e) {
            throw e;
        } catch (Exception e) {
            // The settings must not be null here, or this line would throw instead. E.g. "Search
            // failed (search type 2, query 12 atoms, target not set): ...".
            throw new SearchException("Search failed (search type "
                    + settings.getSearchOptions().getSearchType() + ", query "
                    + describe(query) + ", target " + describe(target) + "): " + e, e);
        }
    }

    private static String describe(ChemicalStructure s) {
        // A null structure, or one without a molecule form, gives "not set" rather than throwing.
        if (s == null || s.asMolecule() == null) {
            return "not set";
        }
        Molecule m = s.asMolecule();
        return m.getAtomCount() + " atoms";
    }

    /**
     * Gives the {@link beldetia.enumeration.SearchEnumerator} features, beside the R-group members, that the query has
     * to be enumerated for so that each enumerant matches the target atom by atom. None: atom
     * lists and query atoms are matched by the search itself at every level of exactness, bond
     * types at every vague bond level, and tautomers are not enumerated (a tautomer search runs
     * as a plain search).
     *
     * @param exactQueryAtomMatching exact query atom matching
     * @param exactBondMatching exact bond matching
     * @param tautomerSearch tautomer search
     * @param vagueBondLevel the vague bond level
     * @return the enumeration features
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching,
            boolean exactBondMatching, boolean tautomerSearch, int vagueBondLevel) {
        return 0;
    }
}
