package beldetia.sss.search;

import beldetia.sss.search.options.ChemTermsFilterOption;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@link MolSearch}: the {@link SearchOptions}, the user defined comparators, the
 * Chemical Terms filter and the dissimilarity threshold of similarity search.
 */
@PublicAPI
public class MolSearchOptions extends SearchOptions {

    private final List<MolComparator> userComparators = new ArrayList<MolComparator>();
    private ChemTermsFilterOption chemTermsFilterOption = ChemTermsFilterOption.NULL;
    /**
     * With dissimilarity defined as 1 - Tanimoto, the default 0.3 keeps hits with Tanimoto of at
     * least 0.7.
     */
    private float dissimilarityThreshold = 0.3F;

    /**
     * @param searchType the search type, see {@link beldetia.sss.SearchConstants}
     */
    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    /**
     * Copies all options of this object into the given one.
     *
     * @param other the options to overwrite
     */
    public void clonecopy(MolSearchOptions other) {
        copyTo(other);
        // Clearing first makes the other list equal to this one rather than appending to its old
        // comparators. The comparator instances are shared, not duplicated.
        other.userComparators.clear();
        other.userComparators.addAll(userComparators);
        other.chemTermsFilterOption = chemTermsFilterOption;
        other.dissimilarityThreshold = dissimilarityThreshold;
    }

    public void addUserComparator(MolComparator mc) {
        userComparators.add(mc);
        setDirty(true);
    }

    public void deleteUserComparator(MolComparator mc) {
        userComparators.remove(mc);
        setDirty(true);
    }

    public void deleteAllUserComparators() {
        userComparators.clear();
        setDirty(true);
    }

    public List<MolComparator> getUserComparators() {
        // This is the live list; changing it directly does not call setDirty.
        return userComparators;
    }

    public ChemTermsFilterOption getChemTermsFilterOption() {
        return chemTermsFilterOption;
    }

    public void setChemTermsFilterOption(ChemTermsFilterOption option) {
        // Null becomes NULL, so the getter never returns null and setChemTermsFilter can call
        // methods on the current option.
        chemTermsFilterOption = option == null ? ChemTermsFilterOption.NULL : option;
        setDirty(true);
    }

    /**
     * Sets the Chemical Terms expression that the hits must satisfy; null or empty removes it.
     *
     * @param expression the expression
     */
    public void setChemTermsFilter(String expression) {
        // Only the expression changes; the current filter config and the ignore-exceptions flag
        // carry over.
        setChemTermsFilterOption(new ChemTermsFilterOption(expression,
                chemTermsFilterOption.getChemTermsFilterConfig(),
                chemTermsFilterOption.isIgnoreCTExceptions()));
    }

    /** @return the largest dissimilarity (1 - Tanimoto) of a similarity hit */
    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    public void setDissimilarityThreshold(float threshold) {
        // The value is stored as given, with no range check.
        dissimilarityThreshold = threshold;
        setDirty(true);
    }
}
