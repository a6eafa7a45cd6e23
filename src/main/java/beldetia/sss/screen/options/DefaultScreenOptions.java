/*
 * Holds the options that drive screening and exposes them through ScreenOptions. There are three
 * ways to build it. One constructor reads a SearchOptions and turns its integer codes and flags
 * into enum values. Another copies the values from another ScreenOptions, and the third builds
 * default SearchOptions for a search type. The fields are protected and only searchType is final,
 * so subclasses can change the other options after construction.
 */
package beldetia.sss.screen.options;

import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.AtomPropertyMatchingOption;
import beldetia.sss.search.options.HomologyTranslationOption;

/**
 * An implementation of {@link ScreenOptions}. To test the screening behaviour
 * different options can be turned on and off.
 *
 * Although you can change the attributes of this class this may lead to
 * faulty screening if you don't know exactly what you are doing. (Before
 * changing any attribute be sure that all the target structures are
 * screened again.)
 *
 */
public class DefaultScreenOptions implements ScreenOptions, Cloneable {

    protected final ScreenSearchType searchType;
    protected HomologyTranslationOption broadTranslation;
    protected HomologyTranslationOption narrowTranslation;
    protected boolean completeHG;
    protected AtomPropertyMatchingOption radicalMatching;
    protected AtomPropertyMatchingOption chargeMatching;
    protected AtomPropertyMatchingOption isotopeMatching;
    protected MatchingStrictnessOption bondMatching;
    protected MatchingStrictnessOption atomMatching;

    public DefaultScreenOptions(SearchOptions searchOptions) throws IllegalArgumentException {
        // ScreenSearchType.valueOf throws IllegalArgumentException for an unsupported id; for
        // example, 2 gives SUBSTRUCTURE while 3 throws.
        this.searchType = ScreenSearchType.valueOf(searchOptions.getSearchType());

        this.broadTranslation = searchOptions.getHomologyBroadTranslation();
        this.narrowTranslation = searchOptions.getHomologyNarrowTranslation();
        this.completeHG = searchOptions.getCompleteHG();

        // Maps the integer code 0 to DEFAULT, 1 to EXACT and 2 to IGNORE; any other value aborts
        // construction.
        switch (searchOptions.getRadicalMatching()) {
            case 0:
                this.radicalMatching = AtomPropertyMatchingOption.DEFAULT;
                break;
            case 1:
                this.radicalMatching = AtomPropertyMatchingOption.EXACT;
                break;
            case 2:
                this.radicalMatching = AtomPropertyMatchingOption.IGNORE;
                break;
            default:
                throw new IllegalArgumentException("Unknown radical matching option: "
                        + searchOptions.getRadicalMatching());
        }

        // Charge uses the same code mapping as radical matching.
        switch (searchOptions.getChargeMatching()) {
            case 0:
                this.chargeMatching = AtomPropertyMatchingOption.DEFAULT;
                break;
            case 1:
                this.chargeMatching = AtomPropertyMatchingOption.EXACT;
                break;
            case 2:
                this.chargeMatching = AtomPropertyMatchingOption.IGNORE;
                break;
            default:
                throw new IllegalArgumentException("Unknown charge matching option: "
                        + searchOptions.getChargeMatching());
        }

        // Isotope also uses the 0/1/2 mapping, and any other value throws.
        switch (searchOptions.getIsotopeMatching()) {
            case 0:
                this.isotopeMatching = AtomPropertyMatchingOption.DEFAULT;
                break;
            case 1:
                this.isotopeMatching = AtomPropertyMatchingOption.EXACT;
                break;
            case 2:
                this.isotopeMatching = AtomPropertyMatchingOption.IGNORE;
                break;
            default:
                throw new IllegalArgumentException("Unknown isotope matching option: "
                        + searchOptions.getIsotopeMatching());
        }

        // A true flag gives EXACT and false gives NATURAL; atom matching below follows the same
        // rule.
        if (searchOptions.isExactBondMatching()) {
            this.bondMatching = MatchingStrictnessOption.EXACT;
        } else {
            this.bondMatching = MatchingStrictnessOption.NATURAL;
        }
        if (searchOptions.isExactQueryAtomMatching()) {
            this.atomMatching = MatchingStrictnessOption.EXACT;
        } else {
            this.atomMatching = MatchingStrictnessOption.NATURAL;
        }
    }

    /**
     * Copies each value through the getters of the other object without any validation, so an
     * overridden getter in that object decides what is copied.
     */
    public DefaultScreenOptions(ScreenOptions other) {
        searchType = other.getSearchType();
        broadTranslation = other.getHomologyBroadTranslation();
        narrowTranslation = other.getHomologyNarrowTranslation();
        completeHG = other.isCompleteHG();
        radicalMatching = other.getRadicalMatchingOption();
        chargeMatching = other.getChargeMatchingOption();
        isotopeMatching = other.getIsotopeMatchingOption();
        bondMatching = other.getBondMatchingOption();
        atomMatching = other.getAtomMatchingOption();
    }

    public DefaultScreenOptions(ScreenSearchType searchType) throws IllegalArgumentException {
        // Builds SearchOptions from the type's constant, so every option other than the search
        // type takes the SearchOptions defaults. The constant converts back to the same type in
        // the delegated constructor; for example, FULL_STRUCTURE gives 4, which gives
        // FULL_STRUCTURE again.
        this(new SearchOptions(searchType.getSearchTypeConstant()));
    }

    @Override
    public final ScreenSearchType getSearchType() {
        return this.searchType;
    }

    @Override
    public final HomologyTranslationOption getHomologyBroadTranslation() {
        return this.broadTranslation;
    }

    @Override
    public final HomologyTranslationOption getHomologyNarrowTranslation() {
        return this.narrowTranslation;
    }

    @Override
    public final boolean isCompleteHG() {
        return this.completeHG;
    }

    @Override
    public AtomPropertyMatchingOption getRadicalMatchingOption() {
        return this.radicalMatching;
    }

    @Override
    public AtomPropertyMatchingOption getChargeMatchingOption() {
        return this.chargeMatching;
    }

    @Override
    public AtomPropertyMatchingOption getIsotopeMatchingOption() {
        return this.isotopeMatching;
    }

    @Override
    public MatchingStrictnessOption getBondMatchingOption() {
        return this.bondMatching;
    }

    @Override
    public MatchingStrictnessOption getAtomMatchingOption() {
        return this.atomMatching;
    }

    @Override
    public String toString() {
        // Prints one option per indented line, with the fields in a different order from their
        // declarations.
        return "Screen Options:" + "\n  searchType = " + searchType + "\n  radicalMatching = " + radicalMatching + "\n  chargeMatching = " + chargeMatching + "\n  isotopeMatching = " + isotopeMatching + "\n  bondMatching = " + bondMatching + "\n  atomMatching = " + atomMatching + "\n  broadTranslation = " + broadTranslation + "\n  narrowTranslation = " + narrowTranslation + "\n  completeHG = " + completeHG + "\n";
    }
}
