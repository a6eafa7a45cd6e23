package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.HomologyTranslationOption;

import com.beldetia.common.annotations.PublicAPI;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Options of a structure search: the search type and the matching options. Each option has a name
 * (the one the command line uses, "--name:value") and an integer code; {@link #setOption} parses
 * the letters the command-line help lists, the typed setters set the codes.
 */
@PublicAPI
public class SearchOptions implements SearchConstants {

    /** Choice options: name, then the accepted values; a value's position is its code. */
    private static final String[][] CHOICES = {
        {"charge", "d", "e", "i"},
        {"isotope", "d", "e", "i"},
        {"radical", "d", "e", "i"},
        {"valence", "d", "i"},
        {"vagueBond", "n", "h", "1", "2", "3", "4"},
        {"tautomerSearch", "d", "y", "n", "is"},
        {"stereoSearchType", "s", "i", "e", "d", "a"},
        {"stereoModel", "d", "l", "g", "c"},
        {"doubleBondStereo", "a", "m", "n"},
        {"implicitHMatching", "d", "y", "n", "i"},
        {"HCountMatching", "g", "e", "a"},
        {"homologyNarrowTranslation", "n", "a", "m"},
        {"homologyBroadTranslation", "n", "a", "m"},
        {"ssrType", "s", "c"},
        {"hitIndexType", "m", "i"},
        {"hitOrdering", "n", "g"},
        {"mix", "d", "i"},
        {"polymer", "d", "i"},
        {"attachedDataMatch", "i", "g", "e"},
        {"reactionUnpairedMap", "all", "unpairedonly"},
    };

    /** Yes/no options (code 1 is yes); a name given without a value means yes. */
    private static final String[] FLAGS = {
        "orderSensitive", "exactAtomMatching", "exactQueryAtomMatching", "exactBondMatching",
        "completeHG", "chekSpHyb", "endGroupMatching", "transformMonomer", "phaseShift",
        "copolymerMatching", "ignoreTetrahedralStereo", "ignoreDoubleBondStereo",
        "ignoreCumuleneOrRingCisTransStereo", "ignoreAxialStereo", "ignoreSynAntiStereo",
        "keepQueryOrder", "markush", "optimizeQueries", "distinctFirstAtomMatching",
        "queryAbsoluteStereo", "targetAbsoluteStereo", "atomTypeMatching", "bondTypeMatching",
        "queryPropertyMatching",
    };

    /** Flags that are on unless switched off, and the non-zero default choices. */
    private static final String[] DEFAULTS = {
        "completeHG", "1", "endGroupMatching", "1", "transformMonomer", "1", "phaseShift", "1",
        "ignoreCumuleneOrRingCisTransStereo", "1", "ignoreAxialStereo", "1",
        "ignoreSynAntiStereo", "1", "optimizeQueries", "1", "queryAbsoluteStereo", "1",
        "targetAbsoluteStereo", "1", "atomTypeMatching", "1", "bondTypeMatching", "1",
        "queryPropertyMatching", "1", "vagueBond", "1", "doubleBondStereo", "1",
        "timeoutLimitMilliseconds", String.valueOf(DEFAULT_TIMEOUT_MILLIS),
        "exhaustiveModeLimit", "-1",
    };

    /** Search type letters of the "t" option. */
    private static final String[][] TYPES = {
        {"n", "1"}, {"s", "2"}, {"sub", "2"}, {"i", "3"}, {"sim", "3"}, {"f", "4"}, {"full", "4"},
        {"d", "5"}, {"dup", "5"}, {"u", "6"}, {"super", "6"}, {"ff", "7"},
    };

    private int searchType;
    /**
     * Keys are lower-cased by key(), so option names match in any case. An absent key reads as 0.
     */
    private final Map<String, Long> codes = new HashMap<String, Long>();
    private String attachedDataMatchPrefixes = "";
    /**
     * Starts true, so a new object counts as changed. Every setter and copyTo set it; only
     * setDirty clears it.
     */
    private boolean dirty = true;

    /**
     * @param searchType the search type, see {@link SearchConstants}
     */
    public SearchOptions(int searchType) {
        this.searchType = searchType;
        // DEFAULTS holds name, value pairs, so the loop steps by two. An odd-length table would
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            codes.put(key(DEFAULTS[i]), Long.valueOf(DEFAULTS[i + 1]));
        }
    }

    private static String key(String name) {
        // A fixed locale keeps the lower-casing independent of the default locale; under Turkish
        // rules "I" would not become "i".
        return name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Sets an option by its command-line name and value, e.g. ("charge", "e").
     *
     * @param name the option name, "t" for the search type
     * @param value the value
     * @throws IllegalArgumentException if the name or the value is not known
     */
    public void setOption(String name, String value) {
        String k = key(name);
        // A null value is read as empty, which a flag takes as yes. Values are trimmed and
        // lower-cased before matching.
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ENGLISH);
        // The search type comes first. Long and short letters share a code, e.g. "s" and "sub"
        // both give 2.
        if (k.equals("t")) {
            for (String[] t : TYPES) {
                if (t[0].equals(v)) {
                    setSearchType(Integer.parseInt(t[1]));
                    return;
                }
            }
            throw new IllegalArgumentException("Unknown search type: " + value);
        }
        // The three real flags that fit the exact...matching pattern are excluded so they reach
        // FLAGS. E.g. "exactChargeMatching" gives "charge", while an unknown middle such as
        // "exactFooMatching" fails as option "Foo".
        if (k.startsWith("exact") && k.endsWith("matching")
                && !k.equals("exactatommatching") && !k.equals("exactqueryatommatching") && !k.equals("exactbondmatching")) {
            // exactChargeMatching:y is the same as charge:e, :n as charge:d
            String prop = k.substring(5, k.length() - 8);
            // The original name is passed so an error message shows it as the caller wrote it.
            setOption(prop, flag(name, v) == 1 ? "e" : "d");
            return;
        }
        // Only these two options take numbers. A value that is not a whole long becomes
        // IllegalArgumentException with the parse error as cause.
        if (k.equals("timeoutlimitmilliseconds") || k.equals("exhaustivemodelimit")) {
            try {
                setCode(k, Long.parseLong(v));
                return;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad number for " + name + ": " + value, e);
            }
        }
        if (k.equals("attacheddatamatchprefixes")) {
            // The raw value is stored, not the trimmed, lower-cased one, so the prefixes keep
            // their case. This path bypasses setCode, so dirty is set here.
            attachedDataMatchPrefixes = value == null ? "" : value;
            dirty = true;
            return;
        }
        // Flags are looked up before choices. The names of the two tables must not overlap, or the
        // choice would never be reached.
        for (String f : FLAGS) {
            if (key(f).equals(k)) {
                setCode(k, flag(name, v));
                return;
            }
        }
        for (String[] c : CHOICES) {
            if (key(c[0]).equals(k)) {
                for (int i = 1; i < c.length; i++) {
                    if (c[i].equals(v)) {
                        // The code is the value's position after the name: e.g. charge "e" gives
                        // 1, and vagueBond "h" gives 1.
                        setCode(k, i - 1);
                        return;
                    }
                }
                throw new IllegalArgumentException("Bad value for " + name + ": " + value);
            }
        }
        throw new IllegalArgumentException("Unknown search option: " + name);
    }

    /**
     * An empty value means yes, so "--name" alone switches a flag on.
     */
    private static int flag(String name, String v) {
        if (v.isEmpty() || v.equals("y") || v.equals("yes") || v.equals("true")) {
            return 1;
        }
        if (v.equals("n") || v.equals("no") || v.equals("false")) {
            return 0;
        }
        throw new IllegalArgumentException("Bad value for " + name + ": " + v);
    }

    /**
     * The name goes through key() again, so the typed setters can pass mixed-case names.
     */
    private void setCode(String name, long code) {
        codes.put(key(name), code);
        dirty = true;
    }

    /**
     * Gets the code of an option by its command-line name: the position of its value in the list
     * the help gives (0 for the first), 1 for a flag that is on, the number of a numeric option.
     *
     * @param name the option name
     * @return the code, 0 if the option is not set
     */
    public long getOption(String name) {
        Long c = codes.get(key(name));
        // Defaults are put in by the constructor, so 0 here means the option is neither defaulted
        // nor set.
        return c == null ? 0 : c;
    }

    private int code(String name) {
        // This narrows to int, so it suits only codes within int range. The two numeric options
        // are read through getOption.
        return (int) getOption(name);
    }

    /** Copies every option of this object into the other one. */
    protected void copyTo(SearchOptions other) {
        // The map entries are copied, so later changes to either object do not reach the other.
        // The target is always marked dirty.
        other.searchType = searchType;
        other.codes.clear();
        other.codes.putAll(codes);
        other.attachedDataMatchPrefixes = attachedDataMatchPrefixes;
        other.dirty = true;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
        dirty = true;
    }

    /** @return 0 default, 1 exact, 2 ignore */
    public int getChargeMatching() {
        return code("charge");
    }

    public void setChargeMatching(int mode) {
        setCode("charge", mode);
    }

    /** @return 0 default, 1 exact, 2 ignore */
    public int getIsotopeMatching() {
        return code("isotope");
    }

    /** @return 0 default, 1 exact, 2 ignore */
    public int getRadicalMatching() {
        return code("radical");
    }

    public boolean isExactBondMatching() {
        return code("exactBondMatching") == 1;
    }

    public boolean isExactQueryAtomMatching() {
        return code("exactQueryAtomMatching") == 1;
    }

    /** @return 0 off, 1 half, 2..5 levels 1..4 (see the "vagueBond" option) */
    public int getVagueBondLevel() {
        // This defaults to 1 through DEFAULTS, not to 0.
        return code("vagueBond");
    }

    /** @return one of the TAUTOMER_SEARCH_ constants */
    public int getTautomerSearch() {
        return code("tautomerSearch");
    }

    public void setTautomerSearch(int mode) {
        setCode("tautomerSearch", mode);
    }

    /** @return one of the STEREO_ constants */
    public int getStereoSearchType() {
        return code("stereoSearchType");
    }

    /** @return one of the IMPLICIT_H_MATCHING_ constants */
    public int getImplicitHMatching() {
        return code("implicitHMatching");
    }

    public void setImplicitHMatching(int mode) {
        setCode("implicitHMatching", mode);
    }

    public void setHitIndexType(int type) {
        setCode("hitIndexType", type);
    }

    public boolean isOrderSensitiveSearch() {
        return code("orderSensitive") == 1;
    }

    public void setOrderSensitiveSearch(boolean orderSensitive) {
        setCode("orderSensitive", orderSensitive ? 1 : 0);
    }

    public boolean isMarkushEnabled() {
        return code("markush") == 1;
    }

    public HomologyTranslationOption getHomologyBroadTranslation() {
        // The code is used as an ordinal, so the choice order n, a, m must stay aligned with NONE,
        // ALL, MARKED. A code outside 0..2 throws ArrayIndexOutOfBoundsException.
        return HomologyTranslationOption.values()[code("homologyBroadTranslation")];
    }

    public HomologyTranslationOption getHomologyNarrowTranslation() {
        return HomologyTranslationOption.values()[code("homologyNarrowTranslation")];
    }

    public boolean getCompleteHG() {
        return code("completeHG") == 1;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
