/*
 * Parses the command-line arguments of a molecular search tool in three passes. The first pass
 * consumes search-type arguments (-t or --t:) through initSearchType, which may swap in a fresh
 * MolSearchOptions. The second pass hands every remaining --name[:value] argument to the
 * subclass-owned MolSearchOptions and keeps the ones it rejects. The third pass builds a CLQ
 * parser over the leftovers to read the standardizer and ignore-error flags. Subclasses own the
 * options object through the abstract getter and setter, and they get the unconsumed arguments
 * back. The class also holds the help text that describes the accepted options.
 */
package beldetia.jchem;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.util.CLQ;
import beldetia.util.standardizer.StandardizerUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Abstract base that keeps the parsed search settings in protected fields. Concrete search tools
 * supply storage for the MolSearchOptions and extend parsing with the arguments that setParameters
 * returns. Implementing SearchConstants brings its constants into scope for subclasses.
 */
public abstract class SearchBase implements SearchConstants {
    /**
     * Platform line separator, so every line of the help strings below ends with the native
     * newline of the running system rather than a hard-coded one.
     */
    protected static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * Help text for the general search options, built as one concatenated string. Each option line
     * and each continuation line ends with LINE_SEP, and descriptions are aligned by spaces and
     * tabs. Entries use the --name:value form that splitNV takes apart before the value reaches
     * MolSearchOptions.setOption.
     */
    public static final String searchOptionsHelp = "--orderSensitive              Switches on order sensitive search" + LINE_SEP +
            "--tautomerSearch:d/y/is/n     Tautomer search mode: d - default, y - on, is - on with" + LINE_SEP +
            "\t\t\t       ignore stereo information in tautomer regions, n - off." + LINE_SEP +
            "                              When set to d, tautomer search is off," + LINE_SEP +
            "                              except in case of duplicate search in" + LINE_SEP +
            "                              a tautomer duplicate database table." + LINE_SEP +
            
			"--exactAtomMatching:y/n       Exact atom matching (y) or not (n). Default is n." + LINE_SEP +
            "                              (Deprecated.)" + LINE_SEP +
			"--exactQueryAtomMatching:y/n  Exact query atom matching (y) or not (n)." + LINE_SEP +
			"                              Default is n (except in case of duplicate search)." + LINE_SEP +
			"--exactBondMatching:y/n       Exact bond matching (y) or not (n)." + LINE_SEP +
			"                              Default is n (except in case of duplicate search)." + LINE_SEP +
            "--exactRadicalMatching:y/n    Exact radical matching (y) or not (n)." + LINE_SEP +
            "                              Default is n. (--radical is preferred instead.)" + LINE_SEP +
			"--exactIsotopeMatching:y/n    Exact isotope matching (y) or not (n)." + LINE_SEP +
			"                              Default is n. (--isotope is preferred instead.)" + LINE_SEP +
			"--exactChargeMatching:y/n     Exact charge matching (y) or not (n)." + LINE_SEP +
			"                              Default is n. (--charge is preferred instead.)" + LINE_SEP + 
			
			"--charge:d/e/i                Charge matching mode: d - default," + LINE_SEP +
			"                              e - exact, i - ignore" + LINE_SEP +
			"                              --charge:i forces --implicitHMatching:i in case of" + LINE_SEP +
			"                              duplicate search" + LINE_SEP +
			"--isotope:d/e/i               Isotope matching mode: d - default," + LINE_SEP +
			"                              e - exact, i - ignore" + LINE_SEP +
			"--radical:d/e/i               Radical matching mode: d - default," + LINE_SEP +
			"                              e - exact, i - ignore" + LINE_SEP +
			"--valence:d/i                 Valence matching mode: d - default, i - ignore" + LINE_SEP +
			
			"--vagueBond:n/h/1/2/3/4       Vague handling of bond types:" + LINE_SEP +
			"                               n - off" + LINE_SEP +
			"                               h - half: handling of certain 5-membered ambiguous" + LINE_SEP +
			"                                   aromatic rings like [C,N]1C=CC=C1 (default" + LINE_SEP +
			"                                   from version 15.9.14)" + LINE_SEP +
			"                               1 - handling of certain 5-membered ambiguous" + LINE_SEP +
			"                                   aromatic rings like [C,N]1C=CC=C1 and 1-atom-long" + LINE_SEP +
			"                                   aromatic ring ligands and bridging bonds" + LINE_SEP +
			"                                   between two aromatic rings (default in versions" + LINE_SEP +
			"                                   prior to 15.9.14)" + LINE_SEP +
			"                               2 - all single and double ring bonds" + LINE_SEP +
			"                                   match aromatic" + LINE_SEP +
			"                               3 - all single and double bonds" + LINE_SEP +
			"                                   match aromatic " + LINE_SEP +
			"                               4 - ignore all bond types" + LINE_SEP +
			"--completeHG:y/n              Sets if only such structures can match on a " + LINE_SEP +
			"                              homology group that form an entire group. (e.g. " + LINE_SEP +
			"                              alkyl can't match on a cycloalkyl). default:y" + LINE_SEP +
			"--chekSpHyb                   Switch on sp hybridization checking." + LINE_SEP +
			"--mix:d/i                     Handling of com, mix and for brackets: d - default," + LINE_SEP +
			"                                i - ignore" + LINE_SEP +
            "--polymer:d/i                 Handling of polymer brackets: d - default," + LINE_SEP +
            "                                i - ignore" + LINE_SEP +
            "--endGroupMatching:y/n        Polymer end groups must match: y - yes," + LINE_SEP +
            "                                n - no (default: yes)" + LINE_SEP +
            "--transformMonomer:y/n        Polymer in their source based representation" + LINE_SEP + 
            "                              are transformed to structure based : y - yes," + LINE_SEP +
            "                                n - no (default: yes)" + LINE_SEP +
            "--phaseShift:y/n              Polymers match the phase shifted variant:" + LINE_SEP +
            "                              y - yes, n - no (default: yes)" + LINE_SEP +
            "--copolymerMatching:y/n       Polymers in copolymers can only be matched by" + LINE_SEP +
            "                              copolymers: y-yes, n-no (default: no)" + LINE_SEP + 
            "--homologyNarrowTranslation:n/a/m  Query homology pseudo atoms are matching" + LINE_SEP +
            "                              on the represented group or only on pseudo: " + LINE_SEP +
            "                              n - none, a - all, m - marked atoms only  " + LINE_SEP +
            "                              (default: none)" + LINE_SEP +
            "--homologyBroadTranslation:n/a/m  If specific atoms can match target  " + LINE_SEP +
            "                              homology atoms: " + LINE_SEP +
            "                              n - none, a - all, m - marked atoms only  " + LINE_SEP +
            "                              (default: none)" + LINE_SEP +
			"--doubleBondStereo:N/M/A      Double bond stereo Matching mode: None/Marked/All" + LINE_SEP +
			"                              Default is M (marked)." + LINE_SEP +
			"--stereoSearchType:s/i/e/d/a  Sets the stereo search type." + LINE_SEP +
			"                              Possible values:" + LINE_SEP +
			"                                s - stereo specific searching (default)" + LINE_SEP +
			"                                i - ignore stereo" + LINE_SEP +
			"                                e - exact stereo" + LINE_SEP +
			"                                d - diastereomer search" + LINE_SEP +
			"                                a - enantiomer search" + LINE_SEP +
			"--stereoModel:d/l/g/c         Sets the used stereo model (for tetrahedral and " + LINE_SEP +
			"                              double bond stereo). Possible values: d - default," + LINE_SEP +
			"                              l - local, g - global, c - comprehensive" + LINE_SEP +
			"--ignoreTetrahedralStereo:y/n Option for ignoring tetrahedral stereo " + LINE_SEP+
			"                              during searching: y - yes (ignore), n - no" + LINE_SEP +
			"                              (default: no)" + LINE_SEP +
			"--ignoreDoubleBondStereo:y/n  Option for ignoring double bond stereo during " + LINE_SEP +
			"                              searching: y - yes (ignore), n - no" + LINE_SEP +
			"                              (default: no)" + LINE_SEP +
			"--ignoreCumuleneOrRingCisTransStereo:y/n      Option for ignoring cumulene " + LINE_SEP +
			"                              or ring cis-trans stereo during " + LINE_SEP +
			"                              searching: y - yes (ignore), n - no" + LINE_SEP +
			"                              (default: yes)" + LINE_SEP +
			"--ignoreAxialStereo:y/n       Option for ignoring axial stereo during " + LINE_SEP +
			"                              searching: y - yes (ignore), n - no" + LINE_SEP +
			"                              (default: yes)" + LINE_SEP +
			"--ignoreSynAntiStereo:y/n     Option for ignoring syn-anti stereo during " + LINE_SEP +
			"                              searching: y - yes (ignore), n - no" + LINE_SEP +
			"                              (default: yes)" + LINE_SEP +
			"--reactionUnpairedMap:All/unpairedOnly   Option for matching unpaired maps in " + LINE_SEP +
			"                                         reaction search:" + LINE_SEP +
                        "                                   All(default): match to any atom map, " + LINE_SEP +
                        "                                   unPairedOnly: match to unpaired map only. " + LINE_SEP +
			"--HCountMatching:G/E/A        Hydrogen count query property interpretation." + LINE_SEP +

			"      Values:" + LINE_SEP +
			"        G    (greater or equal, mdl behavior) target atom must have H-s" + LINE_SEP +
			"             greater or equal to query H-s, in excess of explicit H-s. " + LINE_SEP +
			"             H0 means no extra H other than explicitly drawn." + LINE_SEP +
			"        E    (equal, daylight behavior) target atom must have H-s equal to " + LINE_SEP +
			"             H count number." + LINE_SEP +
			"        A    automatically determine whether G or E should be used, from the" + LINE_SEP +
			"             query source. (smiles and smarts source: E, all other: G)." + LINE_SEP +

			"--implicitHMatching:d/y/n/i   Describes the matching of implicit and " + LINE_SEP +
			"                              explicit hydrogens." + LINE_SEP +
			"      Values:" + LINE_SEP +
			"        d   Default: its value is y in almost every cases." + LINE_SEP +
			"            There is only one exception: its value is n in case of duplicate" + LINE_SEP +
			"            search against a query table in a database." + LINE_SEP +
			"        y   Implicit and explicit hydrogens can match. In case of duplicate" + LINE_SEP +
			"\t     search, the sum of implicit and explicit hydrogens of the query atom" + LINE_SEP +
			"\t     and the sum on the matched target atom must equal." + LINE_SEP +
			"        n   An explicit hydrogen matches only on another explicit hydrogen. The " + LINE_SEP +
			"            number of implicit hydrogens (of the matching atoms) are not checked." + LINE_SEP +
			"        i   Implicit and explicit hydrogens are ignored. Hydrogens are excluded" + LINE_SEP +
			"            from the matching." + LINE_SEP +
			"            For a more detailed explanation see:" + LINE_SEP +
			"\t     http://docs.example/jchem/doc/dev/java/api/sss/search/SearchOptions.html#setImplicitHMatching(int)"+ LINE_SEP +
			"--ssrType:s/c   Describes the set of smallest rings to use for atom " + LINE_SEP +
			"                              property calculations." + LINE_SEP +
			"      Values:" + LINE_SEP +
			"        s   Smallest set of smallest rings(SSSR), may vary depending on atom orders." + LINE_SEP +
			"        c   Complete set of smallest rings(CSSR)." + LINE_SEP +
			
            "--keepQueryOrder              Does not rearrange the atoms of the query which " + LINE_SEP +
            "                              is done to achieve best search performance." + LINE_SEP +

            "--markush:n/y                 Disable/enable special handling of" + LINE_SEP +
            "                              Markush targets. Default is n." + LINE_SEP +
            "                              Enabling requires special license. " + LINE_SEP +
            "--hitIndexType:m/i            For Markush targets returns hits for the " + LINE_SEP +
            "                              original Markush diagram (m - default) or for the" + LINE_SEP +
            "                              inner compiled representation (i)(See --allHits)." + LINE_SEP +
            "--hitOrdering:n/g             Hit ordering type for undefined R-atom" + LINE_SEP +
            "                              atom-group matches." + LINE_SEP +
            "                               Possible values:" + LINE_SEP +
            "                               n - none (default)," + LINE_SEP +
            "                               g - order hits by R-atom matches processed" + LINE_SEP +
            "                                   in the order of R-group numbers:" + LINE_SEP +
            "                                   1. heavy group, 2. H atom, 3. empty group" + LINE_SEP +
            
            "--optimizeQueries:y/n         Tries to speed up search when query molecule " + LINE_SEP +
            "                              contains special query features (atom lists, " + LINE_SEP +
			"                              bond lists) Default is y." + LINE_SEP +
			
			"--distinctFirstAtomMatching:n/y   Disable/enable special findAll algorithm." + LINE_SEP +
			"                              If set, the hits must have different first atoms." + LINE_SEP +
			"                              Default is n." + LINE_SEP +
			 
	        "--attachedDataMatch           Describes whether attached data" + LINE_SEP +
            "                              is compared." + LINE_SEP +
            "      Values:" + LINE_SEP +
            "        i   Default: ignores attached data when checks matching." + LINE_SEP +
            "        g   general: if attached data is present in query, it must be" + LINE_SEP +
            "            present in target as well." + LINE_SEP + 
            "        e   exact: existing attached data must match" + LINE_SEP +
            "            both in query and target." + LINE_SEP +
            "--attachedDataMatchPrefixes   Comma separated list of name prefixes" + LINE_SEP +
            "                              (of attached data labels), that will be" + LINE_SEP +
            "                              compared. When not set or set to empty" + LINE_SEP +
            "                              string all attached data is checked. " + LINE_SEP +
            "                              Effective only when attachedDataMatch" + LINE_SEP +
            "                              is not set to 'i'." + LINE_SEP +
			
            "--timeoutLimitMilliseconds    The search timeouts reaching this number" + LINE_SEP +
            "\t\t\t       of milliseconds. Setting to -1 means no " + LINE_SEP +
            "\t\t\t       timeout (Default 120000)" + LINE_SEP +
            "--exhaustiveModeLimit         Upon reaching this number of steps, the " + LINE_SEP +
            "\t\t\t       search switches to exhaustive mode from " + LINE_SEP +
            "\t\t\t       fast mode. Setting to -1 means never." + LINE_SEP +
            "\t\t\t       (Default -1)" + LINE_SEP;

    /**
     * Help text for the two absolute-stereo options, for use when no database is involved.
     */
    public static final String absoluteStereoHelp =  	
			"--queryAbsoluteStereo:y/n     All chiral atoms are absolute(y, default) or" + LINE_SEP +
			"                              consider chiral flag(n) in case of MDL mol files" + LINE_SEP +
			"                              w/o enhanced stereo labels." + LINE_SEP + 
			"--targetAbsoluteStereo:y/n    All chiral atoms are absolute(y, default) or" + LINE_SEP +
			"                              consider chiral flag(n) in case of MDL mol files" + LINE_SEP + 
			"                              w/o enhanced stereo labels.";
													
	/**
	 * Variant of absoluteStereoHelp that notes both flags have no effect in database mode. It also
	 * documents --DBAbsoluteStereo, which sets those flags from the table setting or forces one of
	 * them.
	 */
	public static final String absoluteStereoDBIncludedHelp =  	
			"--queryAbsoluteStereo:y/n     All chiral atoms are absolute(y, default) or" + LINE_SEP +
			"                              consider chiral flag(n) in case of MDL mol files" + LINE_SEP + 
			"                              w/o enhanced stereo labels. Has no effect in" + LINE_SEP + 
			"                              database mode." + LINE_SEP +
			"--targetAbsoluteStereo:y/n    All chiral atoms are absolute(y, default) or" + LINE_SEP +
			"                              consider chiral flag(n) in case of MDL mol files" + LINE_SEP +
			"                              w/o enhanced stereo labels. Has no effect in" + LINE_SEP +
			"                              database mode." + LINE_SEP + 
			"--DBAbsoluteStereo:T/C/A      In database mode, sets the above two" + LINE_SEP +
            "                              AbsoluteStereo flags." + LINE_SEP +
            "                                T:(default) as set for table in database." + LINE_SEP +
            "                                C: always check chiral flag(false)" + LINE_SEP +
            "                                A: always absolute stereo(true)";
                

    /**
     * Standardizer applied to targets. It stays null unless -S/--standardize appears among the
     * arguments left after the first two passes of setParameters.
     */
    protected Standardizer targetStandardizer;
    /**
     * Reassigned on every setParameters call, so a later call without the flag resets it to false.
     */
    protected boolean ignoreError = false; //set by -g/--ignore-error
    /**
     * Parser over the arguments that neither the search-type pass nor MolSearchOptions consumed.
     * It is null until setParameters runs and is kept so subclasses can look up further flags.
     */
    protected CLQ clq = null;
    /**
     * Defaults to 2. initSearchType overwrites it with COUNTHITS, with 3, or with whatever type
     * MolSearchOptions reports after parsing the value.
     */
    protected int searchType = 2;
    /**
     * Marker for the count-hits mode chosen by the value "c". The options object created in that
     * case still uses type 2, so this value exists only in searchType.
     */
    protected static final int COUNTHITS = 100;
    /**
     * Default threshold, replaced only when the "i" search type carries a numeric suffix, such as
     * -t:i:0.5 giving 0.5.
     */
    protected float dissimilarityThreshold = 0.3F;

    /**
     * Set for every argument that starts with the search-type prefix, even when initSearchType
     * ignores it for lacking a separator or value.
     */
    protected boolean searchTypeSet = false;
    /**
     * Subclasses own the options object. setParameters reads it only after the search-type pass,
     * so any object installed by initSearchType is the one that receives the --name:value options.
     */
    protected abstract MolSearchOptions getSearchOptions();
    /**
     * Called by initSearchType with a newly created options object, and by setParameters after all
     * --name:value options have been applied.
     */
    protected abstract void setSearchOptions(MolSearchOptions searchOptions);

    /**
     * Returns the arguments that are neither search-type arguments nor accepted by
     * MolSearchOptions, in their original order. Exceptions from standardizer construction or from
     * a bad similarity threshold propagate to the caller.
     */
    public String[] setParameters(String[] argsInput)  throws Exception {
		// Works on a copy, so neither this method nor initSearchType can alter the array the
		// caller passed in.
		String[] args = argsInput.clone();

        ArrayList<String> notSearchTypeOptions = new ArrayList<String>();
		// Search-type arguments are resolved first because initSearchType may replace the whole
		// options object; running it after the second pass would discard options already set.
		for(int argumentIndex = 0; argumentIndex < args.length; argumentIndex++) {
			String s = args[argumentIndex];
			// "-t" matches short forms such as -t:s. "--t:" is needed because "--t:..." does not
			// start with "-t". The index of 't' is 1 or 2 respectively, and initSearchType reads
			// the separator and value relative to it.
			if(s.startsWith("-t") || s.startsWith("--t:")) {
				initSearchType(args, argumentIndex, s.indexOf('t'));
				searchTypeSet = true;
			} else {
                // Search-type arguments are not added here, so they never reach MolSearchOptions,
                // CLQ or the returned array.
                notSearchTypeOptions.add(s);
            }
		}
		MolSearchOptions mso = getSearchOptions();
        ArrayList<String> notHandledOptions = new ArrayList<String>();
        for (String s : notSearchTypeOptions) {
            // Only double-dash arguments are offered to MolSearchOptions; single-dash flags such
            // as -S or -g go straight to the leftovers.
            if (s.startsWith("--")) {
                // An argument without a colon, e.g. --keepQueryOrder, arrives with an empty value.
                String[] nv = splitNV(s);
                try {
                    // An option that setOption rejects with IllegalArgumentException is kept as a
                    // leftover instead of failing the parse. Any other exception propagates.
                    mso.setOption(nv[0], nv[1]);
                } catch (IllegalArgumentException e) {
                    notHandledOptions.add(s);
                }
            } else {
                notHandledOptions.add(s);
            }
		}
		// Stores the options object back, now carrying both the search type and every accepted
		// --name:value option.
		setSearchOptions(mso);
        String[] argumentsToHandle = new String[notHandledOptions.size()];
        notHandledOptions.toArray(argumentsToHandle);
        // The parser sees only the leftovers, so options already consumed by MolSearchOptions
        // cannot be looked up through clq.
        clq = new CLQ(argumentsToHandle, null);
        CLQ.Parameter p;
        p = clq.lookup("-S", "--standardize", "", 2, false, false);
		// Without the flag, targetStandardizer keeps its previous value.
		if (p != null) {
			String stconfig = p.getString();
			if (stconfig == null)
				throw new IllegalArgumentException("error: no standardizer configuration supplied after " + p.getString());
			File file = new File(stconfig);
			// If a file exists at the given path, the standardizer is read from that file.
			// Otherwise the string itself is passed to the Standardizer constructor as the
			// configuration.
			targetStandardizer = (file.exists()) ? new Standardizer(file) : new Standardizer(stconfig);
            StandardizerUtil.checkStandardizer(targetStandardizer);
        }
		// True whenever either the short or the long form is found among the leftovers.
		ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
        // The same leftover array given to CLQ is returned, including -S or -g if present, so a
        // subclass can parse its own arguments from it.
        return argumentsToHandle;
	}

	/**
	 * Parses a search-type argument and installs a new MolSearchOptions through setSearchOptions.
	 * argumentIndex selects the argument and positionOfTOption is the index of its 't'. Arguments
	 * without a ':' or '=' separator and at least one value character are ignored.
	 */
	protected void initSearchType(String[] arguments, int argumentIndex, int positionOfTOption) {
		String argument = arguments[argumentIndex];
		// Needs at least two characters after 't', the separator and one value character. For -t:c
		// the position is 1 and the length is 4, so 1 < 2 passes; -t: with length 3 is skipped.
		if(positionOfTOption < argument.length() -2) {
            char c = argument.charAt(positionOfTOption + 1);
            if (c == ':' || c == '=') {
                MolSearchOptions searchOptions;
                // Everything after the separator is the value. For -t:i:0.5 the value is "i:0.5",
                // which the startsWith check below accepts.
                String value = argument.substring(positionOfTOption + 2);
                // Only the exact value "c" selects count mode, so a value such as "cx" falls
                // through to the general branch.
                if ("c".equals(value)) {
                    searchOptions = new MolSearchOptions(2);
                    searchType = COUNTHITS;
                } else if (value.startsWith("i")) {
                    searchOptions = new MolSearchOptions(3);
                    searchType = 3;
                    // The character right after 'i' is skipped as a separator and the rest is
                    // parsed as the threshold. For -t:i:0.5, position 1 gives substring(5) =
                    // "0.5". A plain -t:i has length 4, not above 5, so the default 0.3 stays. A
                    // non-numeric suffix throws NumberFormatException.
                    if (argument.length() > positionOfTOption + 4) {
                        String num = argument.substring(positionOfTOption + 4);
                        dissimilarityThreshold = Float.valueOf(num).floatValue();
                    }
                } else {
                    searchOptions = new MolSearchOptions(2);
                    // Any other value is interpreted by MolSearchOptions under the option name
                    // "t", and searchType then mirrors whatever type it chose.
                    searchOptions.setOption("t", value);
                    searchType = searchOptions.getSearchType();
                }
                // Replaces any options object the subclass held before, so an earlier search-type
                // argument is overwritten by a later one.
                setSearchOptions(searchOptions);
            }
		}
	}

    /**
     * Splits s to name and value. Expects the standard --name:value format;
     * without a colon the value is empty.
     *
     * @param s the option string
     * @return the name-value pair
     */
    private String[] splitNV(String s) {
        // Only the first colon splits, so "--a:b:c" gives name "a" and value "b:c". Indexes start
        // at 2 to drop the leading "--".
        int ci = s.indexOf(':');
        String[] rsa = new String[2];
        if (ci == -1) {
            rsa[0] = s.substring(2);
            rsa[1] = "";
        } else {
            rsa[0] = s.substring(2, ci);
            // When the colon is the last character, substring(ci + 1) already yields "", so
            // "--charge:" gives name "charge" and an empty value. "--charge:e" gives "charge" and
            // "e".
            rsa[1] = ci == s.length() ? "" : s.substring(ci + 1);
        }
        return rsa;
    }

}
