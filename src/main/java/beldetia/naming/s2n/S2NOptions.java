package beldetia.naming.s2n;

/**
 * Controls various aspects of name generation by S2N.
 */
public class S2NOptions implements Cloneable {
    S2NOptions() {}

    /**
     * Creates an options object whose members are set to produce IUPAC names.
     */
    public static S2NOptions IUPAC() {
        // Fields not set here keep their Java defaults: false, a null language, unicode true and a
        // timeout of 20.
        S2NOptions res = new S2NOptions();
        res.indicateSubstitutedHydrogens =  true;
        res.strictLocants = true;

        res.italicsSpecialForOrdering =  false;
        res.minimizeSaturatedAtomsFirst = true;
        res.traditionalGroups = false;
        res.traditionalFullNames = false;
        res.traditionalFragmentNames = false;
        res.minimizeBrackets = false;
        return res;
    }

    /** Creates a new options object that produces traditional names. */
    public static S2NOptions traditional() {
        S2NOptions res = new S2NOptions();
        // Unlike IUPAC(), this sets italicsSpecialForOrdering to true as well; the remaining
        // fields keep their current values.
        res.resetToTraditional();
        return res;
    }

    /** Resets this options object to produce traditional names. */
    public void resetToTraditional() {
        indicateSubstitutedHydrogens = false;
        strictLocants = false;
        italicsSpecialForOrdering = true;
        minimizeSaturatedAtomsFirst = false;
        traditionalGroups = true;
        traditionalFullNames = true;
        traditionalFragmentNames = true;
        minimizeBrackets = true;
    }

    public boolean indicateSubstitutedHydrogens;

    public boolean strictLocants;
    
    /**
     * Specifies the language for the name output.
     */
    public Language language;
    
    public enum Language {
        English, Japanese
    }

    public boolean italicsSpecialForOrdering;

    public boolean minimizeSaturatedAtomsFirst;

    public boolean traditionalGroups;

    /** When set and name generation times out, a name looked up from
        the SMILES of the structure is returned if one is found. */
    public boolean traditionalFullNames;

    public boolean traditionalFragmentNames;

    public boolean minimizeBrackets;

    public boolean noDict;
    public boolean common;
    public boolean all;
    public boolean casNumber;
    public boolean singleCasNumber;
    public boolean ECNumber;

    public boolean unicode = true;

    /**
     * The maximum number of seconds to spend with generating a name.
     * This option can be also set to 0, in which case name generation
     * will not be performed in an independent thread.
     */
    public int timeout = 20;
}
