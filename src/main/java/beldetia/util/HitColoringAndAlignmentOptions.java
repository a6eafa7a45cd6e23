package beldetia.util;

import beldetia.common.util.ColorParser;
import beldetia.common.util.ColorPrinter;
import beldetia.hitdisplay.AlignmentMode;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Specifies the options that control the automated color marking of
 * atoms and bonds in {@link HitDisplayTool}.
 */
@PublicAPI
public final class HitColoringAndAlignmentOptions implements Cloneable {
    /**
     * These names are both the keys setOptions reads and the keys getOptionList writes.
     * isAcceptedOptionName compares them lowercased, so renaming one changes which option strings
     * are accepted and how saved strings read back.
     */
    private static final String DISPLAY_LABELS_AND_BOXES_NAME = "displayLabelsAndBoxes";
    private static final String QUERY_DISPLAY_NAME = "queryDisplay";
    private static final String HIT_HOMOLOGY_COLOR_NAME = "hitHomologyColor";
    private static final String NON_HIT_COLOR3D_NAME = "nonHitColor3D";
    private static final String NON_HIT_COLOR_NAME = "nonHitColor";
    private static final String HIT_COLOR_NAME = "hitColor";
    private static final String SIMILARITY_NAME = "similarity";
    private static final String ENUMERATE_MARKUSH_NAME = "enumerateMarkush";
    private static final String MARKUSH_DISPLAY_MODE_NAME = "markushDisplayMode";
	private static final String REMOVE_UNUSED_DEF_NAME = "removeUnusedDef";
    private static final String COLORING_NAME = "coloring";
    private static final String HIT_COLORING_NAME = "hitColoring";

	/**
	 * Both alignment keys are read, with alignmentMode checked first. Only align is written back
	 * by getOptionList.
	 */
	private static final String ALIGNMENT_MODE_NAME = "alignmentMode";
	private static final String ALIGN_NAME = "align";


	/** Alignment: no alignment is performed (user alignment) */
	public final static int ALIGNMENT_OFF = AlignmentMode.OFF.asInt();

    /** Alignment: rotation of hit structures is allowed */
    public final static int ALIGNMENT_ROTATE = AlignmentMode.ROTATE.asInt();

    /** Alignment: clean rotation for fragment dictionary hits */
    public final static int ALIGNMENT_PARTIAL_CLEAN = AlignmentMode.PARTIAL_CLEAN.asInt();

    /** Markush display: do not modify the Markush structure (use this value if you do not want cxsmiles) */
    public static final int ORIGINAL_MARKUSH = 0;
    /** Markush display: reduced Markush structure (attachment points to hydrogens) */
    public static final int MARKUSH_REDUCTION = 1;
    /**
     * Written as markushDisplayMode:rhg and parsed back from rhg. ORIGINAL_MARKUSH and
     * MARKUSH_REDUCTION use o and r.
     */
    public static final int MARKUSH_REDUCTION_HGEXPANSION = 2;
    @Deprecated
    public boolean coloring = false;
    @Deprecated
    public boolean enumerateMarkush = false;

	public boolean getEnumerateMarkush() {
    	return enumerateMarkush;
    }

	public void setEnumerateMarkush(
    		boolean enumerateMarkush
    		) {
    	this.enumerateMarkush = enumerateMarkush;
    }
    @Deprecated
    public int markushDisplayMode = ORIGINAL_MARKUSH;
    @Deprecated
    public int alignmentMode = AlignmentMode.OFF.asInt();

    @Deprecated
    public Color hitColor = Color.blue;
    @Deprecated
    public Color hitHomologyColor = Color.green;
    @Deprecated
    public Color nonHitColor = Color.black;
    @Deprecated
    public Color nonHitColor3D = Color.gray;
    /**
     * Similarity display values run from 1 to 3, not from 0, and any other value makes
     * getOptionList throw. SIMILARITY is the default and the value setOptions resets to.
     */
    public static final int SIMILARITY_OFF = 1;
    public static final int DISSIMILARITY = 2;
    public static final int SIMILARITY = 3;
    @Deprecated
	public int similarityScoreDisplay = SIMILARITY;
    private boolean queryDisplay = false;
    private boolean removeUnusedDefinitions = true;
    public static final String QUERY_LABEL = "Query";
    public static final String TARGET_LABEL = "Target";
    public static final String SIMILARITY_LABEL = "Score";
    private boolean displayLabelsAndBoxes = false;

    /**
     * Query display means that (for an exact match search) the matching hit atoms and bonds
     * are colored (using the {@link #setHitColor(Color)} color) on the query instead of the target.
     * Thus in the displayed structures only the target molecule is displayed.
     * This option has no effect on aligned hit display.
     */
    public boolean isQueryDisplay() {
        return queryDisplay;
    }

    public void setQueryDisplay(boolean value) {
        queryDisplay = value;
    }

    public boolean isRemoveUnusedDefitions() {
		return removeUnusedDefinitions;
	}

	/**
     * <p>
     * When an atom with an atomset definition is marked {@link beldetia.struc.HitMark#HIT},
     * it can be a potentially matching atom. Usually the matching atom is only one of the
     * atoms in the definition list. Other atoms that do not match are highlighted as they could.
     * </p>
     *
     * <p>
     * Setting option {@code removeUnusedDef} to true highlights only the actually matching
     * fragments:
     * </p>
     *
     * <ul>
     * <li>Only those atoms are highlighted as {@link beldetia.struc.HitMark#HIT} that are used
     *     in creating a matching hit.</li>
     * <li>All other atomset atoms are {@link beldetia.struc.HitMark#ATTACHMENT}.</li>
     * </ul>
     *
     * <p>
     * Note that:
     * </p>
     * <ul>
     * <li>this setting is available in {@link beldetia.util.HitDisplayTool} as well, using the
     *     {@code removeUnusedDef} option.
     * <li>for Lewis atomsets, minimum/maximum query bond options 'Any' and 'Single' are not set to
     *     attachment if part of atomset; all bonds coming out of Lewis atomset are set to Any.
     * </ul>
     *
     * @param removesUnusedDefitions If true, all unused Lewis terms are removed on mapped results
     */
	public void setRemoveUnusedDefinitions(boolean removesUnusedDefitions) {
		this.removeUnusedDefinitions = removesUnusedDefitions;
	}

	/**
     * Displays various boxes around hit atoms relative to their complementary label.
     */
    public boolean isDisplayLabelsAndBoxes() {
        return displayLabelsAndBoxes;
    }
    
	public void setHitHomologyColor(Color hitHomologyColor) {
		this.hitHomologyColor = hitHomologyColor;
	}

	public Color getHitHomologyColor() {
		return hitHomologyColor;
	}

	public void setDisplayLabelsAndBoxes(boolean value) {
        displayLabelsAndBoxes = value;
    }

    /**
     * Checks in the given options string, whether this class accepts the given option name.
     * @param optionName the name of the option
     * @return true if this option name is valid; false otherwise
     */
    public static boolean isAcceptedOptionName(String optionName) {
        // Matching ignores case and tests only the prefix, so a whole token such as align:r is
        // accepted, as is any longer name starting with a known one. A null name throws
        // NullPointerException.
        optionName = optionName.toLowerCase();
        String[] options = new String[]{
            ALIGN_NAME,
            ALIGNMENT_MODE_NAME,
            HIT_COLORING_NAME,
            COLORING_NAME,
			REMOVE_UNUSED_DEF_NAME,
            MARKUSH_DISPLAY_MODE_NAME,
            ENUMERATE_MARKUSH_NAME,
            SIMILARITY_NAME,
            HIT_COLOR_NAME,
            NON_HIT_COLOR_NAME,
            NON_HIT_COLOR3D_NAME,
            HIT_HOMOLOGY_COLOR_NAME,
            QUERY_DISPLAY_NAME,
            DISPLAY_LABELS_AND_BOXES_NAME
        };
        for (String o : options) {
            if (optionName.startsWith(o.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the supported options to set up the hit coloring and alignment options.
     * @param hcaaOptions the object to set up
     * @param hitColorAndAlignOptionList the supported options containing the settings. The processed options are:
     * <ul>
     * <li><code>coloring</code></li>
     * <li><code>hitColoring</code> - used only if <code>coloring</code> is not present</li>
     * <li><code>alignmentMode</code></li>
     * <li><code>align</code> - used only if <code>alignmentMode</code> is not present</li>
     * <li><code>markushDisplayMode</code></li>
     * <li><code>removeUnusedDef</code></li>
     * <li><code>enumerateMarkush</code> - used only if markushDisplayMode is not present</li>
     * <li><code>similarity</code></li>
     * <li><code>hitColor</code></li>
     * <li><code>nonHitColor</code></li>
     * <li><code>nonHitColor3D</code></li>
     * <li><code>hitHomologyColor</code></li>
     * <li><code>queryDisplay</code></li>
     * <li><code>displayLabelsAndBoxes</code></li>
     * </ul>
     */
	public static void setOptions(HitColoringAndAlignmentOptions hcaaOptions, String hitColorAndAlignOptionList) {
		// Bare flags are first turned into name:y, so writing just coloring, hitColoring or
		// removeUnusedDef switches them on. For example, "coloring align:r" becomes "coloring:y
		// align:r".
		String optionSeparator = ":";
		hitColorAndAlignOptionList = addOptionalValueString(HIT_COLORING_NAME, optionSeparator, "y", hitColorAndAlignOptionList);
        hitColorAndAlignOptionList = addOptionalValueString(COLORING_NAME, optionSeparator, "y", hitColorAndAlignOptionList);
        hitColorAndAlignOptionList = addOptionalValueString(REMOVE_UNUSED_DEF_NAME, optionSeparator, "y", hitColorAndAlignOptionList);

        CxOptions jcOptions = new CxOptions(hitColorAndAlignOptionList);
        // The two Markush keys exclude each other; giving both throws instead of letting one win.
        if (jcOptions.getStringValue(MARKUSH_DISPLAY_MODE_NAME) != null && jcOptions.getStringValue(ENUMERATE_MARKUSH_NAME) != null) {
        	throw new IllegalArgumentException("Can not set both markushDisplayMode and enumerateMarkush at the same time.");
        }
        // The mode is always reset here. The enumerateMarkush value, or the current field when the
        // key is absent, selects MARKUSH_REDUCTION (1) when true and ORIGINAL_MARKUSH (0)
        // otherwise. An explicit markushDisplayMode below overrides this. A value other than o, r
        // or rhg matches nothing and leaves the mode set on this line.
        hcaaOptions.setMarkushDisplayMode(jcOptions.getBoolValue(ENUMERATE_MARKUSH_NAME, hcaaOptions.enumerateMarkush) ? 1 : 0);
		String markushDisplayStr = jcOptions.getStringValue(MARKUSH_DISPLAY_MODE_NAME);
		if (markushDisplayStr != null) {
			if (markushDisplayStr.equalsIgnoreCase("o")) hcaaOptions.setMarkushDisplayMode(ORIGINAL_MARKUSH);
			if (markushDisplayStr.equalsIgnoreCase("r")) hcaaOptions.setMarkushDisplayMode(MARKUSH_REDUCTION);
			if (markushDisplayStr.equalsIgnoreCase("rhg")) hcaaOptions.setMarkushDisplayMode(MARKUSH_REDUCTION_HGEXPANSION);
		}

		// Alignment is reset to off on every call, so a mode set on the object earlier is lost
		// unless the string repeats it. alignmentMode wins over align when both are present. Any
		// value but off/o, rotate/r or partialClean/p throws.
		hcaaOptions.setAlignmentMode(ALIGNMENT_OFF);
		String alignModString = jcOptions.getStringValue(ALIGNMENT_MODE_NAME);
		if (alignModString == null) {
			alignModString = jcOptions.getStringValue(ALIGN_NAME);
		}
		if (alignModString != null) {
			if (alignModString.equalsIgnoreCase("off") || alignModString.equalsIgnoreCase("o")) {
				// alignment stays off
			} else if (alignModString.equalsIgnoreCase("rotate") || alignModString.equalsIgnoreCase("r")) {
				hcaaOptions.setAlignmentMode(ALIGNMENT_ROTATE);
			} else if (alignModString.equalsIgnoreCase("partialClean") || alignModString.equalsIgnoreCase("p")) {
				hcaaOptions.setAlignmentMode(ALIGNMENT_PARTIAL_CLEAN);
			} else {
				throw new IllegalArgumentException("Invalid option for aligmentMode: " + alignModString);
			}
		}

		// The similarity display is likewise reset to SIMILARITY before the string is read, and
		// unknown values throw.
		hcaaOptions.setSimilarityScoreDisplay(SIMILARITY);
		String simModString = jcOptions.getStringValue(SIMILARITY_NAME);
		if (simModString != null) {
			if (simModString.equalsIgnoreCase("off") || simModString.equalsIgnoreCase("o")) {
				hcaaOptions.setSimilarityScoreDisplay(SIMILARITY_OFF);
			} else if (simModString.equalsIgnoreCase("dissimilarity") || simModString.equalsIgnoreCase("d")) {
				hcaaOptions.setSimilarityScoreDisplay(DISSIMILARITY);
			} else if (simModString.equalsIgnoreCase("similarity") || simModString.equalsIgnoreCase("s")) {
				hcaaOptions.setSimilarityScoreDisplay(SIMILARITY);
			} else {
				throw new IllegalArgumentException("Invalid option for " + SIMILARITY_NAME + ": " + simModString);
			}
		}

		// coloring takes precedence over hitColoring. With neither key present, the current field
		// value is kept.
		hcaaOptions.coloring = jcOptions.getStringValue(COLORING_NAME) != null ? jcOptions.getBoolValue(COLORING_NAME, hcaaOptions.coloring) : jcOptions.getBoolValue(HIT_COLORING_NAME, hcaaOptions.coloring);
		// An absent color key keeps the object's current color; a present one is replaced by
		// whatever ColorParser returns.
		hcaaOptions.hitColor = parseColor(jcOptions, HIT_COLOR_NAME, hcaaOptions.hitColor);
		hcaaOptions.nonHitColor = parseColor(jcOptions, NON_HIT_COLOR_NAME, hcaaOptions.nonHitColor);
		hcaaOptions.nonHitColor3D = parseColor(jcOptions, NON_HIT_COLOR3D_NAME, hcaaOptions.nonHitColor3D);

		hcaaOptions.setHitHomologyColor(parseColor(jcOptions, HIT_HOMOLOGY_COLOR_NAME, hcaaOptions.hitHomologyColor));
		hcaaOptions.setQueryDisplay(jcOptions.getBoolValue(QUERY_DISPLAY_NAME, hcaaOptions.queryDisplay));
		hcaaOptions.setRemoveUnusedDefinitions(jcOptions.getBoolValue(REMOVE_UNUSED_DEF_NAME, hcaaOptions.removeUnusedDefinitions));
		hcaaOptions.setDisplayLabelsAndBoxes(jcOptions.getBoolValue(DISPLAY_LABELS_AND_BOXES_NAME, hcaaOptions.displayLabelsAndBoxes));
	}

    /**
     * Returns the option string corresponding to this HitColoringAndAlignmentOptions object. Only non-default values are
     * included in the output string. An empty string is returned if there is no non-default option.
     * @return the option string with space as separator
     */
    @Override
    public String toString() {
        return toString(" ");
    }

    /**
     * Returns the option string corresponding to this HitColoringAndAlignmentOptions object. Only non-default values are
     * included in the output string. An empty string is returned if there is no non-default option.
     * @param optionSeparator the separator between the options. If optionSeparator isn't equal to space (option " ")
     * an additional option, sep=..., is added upfront which contains optionSeparator.
     * @return the option string.
     */
    public String toString(String optionSeparator) {
        // An object with all default values yields an empty string, with no sep= prefix even when
        // a custom separator is given.
        ArrayList<String> list = getOptionList();
        if (list.size() == 0)
            return "";

        if (optionSeparator == null) {
            optionSeparator = " ";
        }
        StringBuffer b = new StringBuffer();
        // A separator other than a space is announced first so the string can be split again. For
        // example, rotate alignment plus coloring with separator "," gives "sep=,
        // align:r,coloring:y", while toString() gives "align:r coloring:y".
        if (!optionSeparator.equals(" ")) {
            b.append("sep=" + optionSeparator + " ");
        }
        b.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            b.append(optionSeparator + list.get(i));
        }
        return new String(b);
    }

    private ArrayList<String> getOptionList() {
        // Non-default values are detected by comparing against a freshly built instance, so
        // changing a field initializer also changes what is written. Colors are compared by
        // reference: a Color equal to the default but held in a different instance is still
        // written out.
        HitColoringAndAlignmentOptions defaultOpts = new HitColoringAndAlignmentOptions();
        ArrayList<String> list = new ArrayList<String>();

        // The output uses the short key align and one-letter codes, all of which setOptions
        // accepts back.
        AlignmentMode alignmentModeEnum = AlignmentMode.getAlignmentMode(alignmentMode);
        if (alignmentModeEnum != AlignmentMode.getAlignmentMode(defaultOpts.alignmentMode)) {
        	switch (alignmentModeEnum) {
        	case OFF:
                list.add(ALIGN_NAME + ":" + "o");
        		break;
        	case PARTIAL_CLEAN:
                list.add(ALIGN_NAME + ":" + "p");
                break;
        	case ROTATE:
                list.add(ALIGN_NAME + ":" + "r");
        		break;
        	default:
        		throw new IllegalArgumentException("Unknown alignment value:" + alignmentMode);
        	}
        }

        if (coloring != defaultOpts.coloring) {
            list.add(COLORING_NAME + ":" + getBooleanInString(coloring));
        }

        if (hitColor != defaultOpts.hitColor) {
            list.add(HIT_COLOR_NAME + ":" + ColorPrinter.toString(hitColor));
        }

        if(hitHomologyColor != defaultOpts.hitHomologyColor) {
            list.add(HIT_HOMOLOGY_COLOR_NAME + ":" + ColorPrinter.toString(hitHomologyColor));
        }

        if (nonHitColor != defaultOpts.nonHitColor) {
            list.add(NON_HIT_COLOR_NAME + ":" + ColorPrinter.toString(nonHitColor));
        }

        if (nonHitColor3D != defaultOpts.nonHitColor3D) {
            list.add(NON_HIT_COLOR3D_NAME + ":" + ColorPrinter.toString(nonHitColor3D));
        }

        if (displayLabelsAndBoxes != defaultOpts.displayLabelsAndBoxes) {
            list.add(DISPLAY_LABELS_AND_BOXES_NAME + ":" + getBooleanInString(displayLabelsAndBoxes));
        }

        if (queryDisplay != defaultOpts.queryDisplay) {
            list.add(QUERY_DISPLAY_NAME + ":" + getBooleanInString(queryDisplay));
        }

        if (similarityScoreDisplay != defaultOpts.similarityScoreDisplay) {
        	switch (similarityScoreDisplay) {
        	case SIMILARITY_OFF:
                list.add(SIMILARITY_NAME + ":" + "o");
        		break;
        	case DISSIMILARITY:
                list.add(SIMILARITY_NAME + ":" + "d");
                break;
        	case SIMILARITY:
                list.add(SIMILARITY_NAME + ":" + "s");
        		break;
        	default:
        		throw new IllegalArgumentException("Unknown similarity score display value:" + similarityScoreDisplay);
        	}
        }

		// Values outside 0 to 2 make this throw, even though setMarkushDisplayMode stores any int.
		if (markushDisplayMode != defaultOpts.markushDisplayMode) {
			switch (markushDisplayMode) {
			case ORIGINAL_MARKUSH:
				list.add(MARKUSH_DISPLAY_MODE_NAME + ":" + "o");
				break;
			case MARKUSH_REDUCTION:
				list.add(MARKUSH_DISPLAY_MODE_NAME + ":" + "r");
				break;
			case MARKUSH_REDUCTION_HGEXPANSION:
				list.add(MARKUSH_DISPLAY_MODE_NAME + ":" + "rhg");
				break;
			default:
				throw new IllegalArgumentException("Unknown markush display mode value:" + markushDisplayMode);
			}
		}

		if (removeUnusedDefinitions != defaultOpts.removeUnusedDefinitions) {
            list.add(REMOVE_UNUSED_DEF_NAME + ":" + getBooleanInString(removeUnusedDefinitions));
        }

        return list;
    }

    private String getBooleanInString(boolean bool) {
        return bool ? "y" : "n";
    }

    /**
     * Turns a bare flag into option + separator + default, e.g. coloring into coloring:y. Matching
     * is case-sensitive and by substring, and every occurrence is replaced. Nothing changes if any
     * occurrence already carries the separator. A null list throws NullPointerException.
     */
    private static String addOptionalValueString(
            String option,
            String optionSeparator,
            String defaultInterpretation,
            String hitColorAndAlignOptionList) {
        String ret = hitColorAndAlignOptionList;
        if (hitColorAndAlignOptionList.contains(option)
                && !hitColorAndAlignOptionList.contains(option + optionSeparator)) {
            ret = ret.replace(option, option + optionSeparator + defaultInterpretation);
        }
        return ret;
    }

    /**
     * Returns dfltValue unchanged when the key is absent.
     */
    private static Color parseColor(CxOptions jcOptions, String coloringType, Color dfltValue) {
        Color c = dfltValue;
        String cstr = jcOptions.getStringValue(coloringType);
        if (cstr != null) {
            c = ColorParser.parseColor(cstr);
        }
        return c;
    }

    /**
     * Built with the constructor and field-by-field copies rather than super.clone(), so a new
     * field must be added here or clones get its default value. Color references are shared, not
     * copied; java.awt.Color has no setters.
     */
    @Override
    public Object clone() {
        HitColoringAndAlignmentOptions clone = new HitColoringAndAlignmentOptions();
        clone.alignmentMode = this.alignmentMode;
        clone.coloring = this.coloring;
        clone.enumerateMarkush = this.enumerateMarkush;
        clone.hitColor = this.hitColor;
        clone.hitHomologyColor = this.hitHomologyColor;
        clone.markushDisplayMode = this.markushDisplayMode;
        clone.nonHitColor = this.nonHitColor;
        clone.nonHitColor3D = this.nonHitColor3D;
        clone.similarityScoreDisplay = this.similarityScoreDisplay;
        clone.queryDisplay = this.queryDisplay;
        clone.removeUnusedDefinitions = this.removeUnusedDefinitions;
        clone.displayLabelsAndBoxes = this.displayLabelsAndBoxes;
        return clone;
    }

    public int getMarkushDisplayMode() {
        return markushDisplayMode;
    }

    public void setMarkushDisplayMode(int markushDisplayMode) {
        this.markushDisplayMode = markushDisplayMode;
    }

    public int getAlignmentMode() {
        return alignmentMode;
    }

    public void setAlignmentMode(int alignmentMode) {
        this.alignmentMode = alignmentMode;
    }

    public boolean isColoringEnabled() {
        return coloring;
    }

    public void setColoringEnabled(boolean coloringEnabled) {
        this.coloring = coloringEnabled;
    }

    public Color getHitColor() {
        return hitColor;
    }

    public void setHitColor(Color hitColor) {
        this.hitColor = hitColor;
    }

    public Color getNonHitColor() {
        return nonHitColor;
    }

    public void setNonHitColor(Color nonHitColor) {
        this.nonHitColor = nonHitColor;
    }

    public Color getNonHitColor3D() {
        return nonHitColor3D;
    }

    public void setNonHitColor3D(Color nonHitColor3D) {
        this.nonHitColor3D = nonHitColor3D;
    }

    public int getSimilarityScoreDisplay() {
        return similarityScoreDisplay;
    }

    public void setSimilarityScoreDisplay(int similarityScoreDisplay) {
        this.similarityScoreDisplay = similarityScoreDisplay;
    }
}
