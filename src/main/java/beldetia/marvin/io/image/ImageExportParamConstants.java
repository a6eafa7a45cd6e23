package beldetia.marvin.io.image;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Param constants used by molecule image exporters
 */
@PublicAPI
public abstract class ImageExportParamConstants {

    //size options
    public static final String WIDTH = "w";
    /**
     * Size tokens are bare prefixes; the exporter appends the number directly, e.g. width 300
     * becomes w300.
     */
    public static final String HEIGHT = "h";
    public static final String SCALE = "scale";
    public static final String MAXSCALE = "maxscale";

    // font sizes
    public static final String ATOMSIZE = "atsiz";
    // bond thickness
    public static final String BOLD_BOND_WIDTH = "boldbondw";
    /**
     * The length of the bonds.
     */
    public static final String BOND_LENGTH = "bondl";
    /**
     * The width of the bonds.
     */
    public static final String BONDWIDTH = "bondw";
    /**
     * The spacing between the dashes in a dashed bond.
     */
    public static final String BOND_HASH_SPACING = "bondHashSpacing";
    //margin size
    public static final String MARGINSIZE = "marginSize";

    /**
     * The thickness of the wires.
     */
    public static final String WIRETHICKNESS = "wireThickness";
    /**
     * The thickness of the sticks in ballstick renderings.
     */
    public static final String STICKTHICKNESS = "stickThickness";

    /**
     * Paired with renderingValues: ball radius and stick thickness apply to the ball-and-stick and
     * space-fill styles.
     */
    public static final String BALLRADIUS = "ballRadius";
    /**
     * Set colors.
     */
    public static final String SETCOLORS = "setcolors";
    /**
     * A bare flag token; its presence alone switches anti-aliasing off.
     */
    public static final String NOANTIALIAS = "noantialias";

    //extra graphical settings
    /** if set, the background will be transparent */
    public static final String TRANSPARENT_BACKGROUND = "transbg";
    /**
     * Disables the coloring of amino acid bonds.
     */
    public static final String DISABLE_AMINOACID_BOND_COLORING = "disableAminoAcidBondColoring";

    //graphic display options
    public static final String ATOM_MAPPING_VISIBLE = "amap";

    /**
     * Flag that turns numbering on; the kind of numbering is chosen separately by
     * atomNumberingType.
     */
    public static final String ATOM_NUMBERS_VISIBLE = "anum";

    /**
     * Takes a value appended directly, as ImageExporter does with 1 or 2.
     */
    public static final String ATOM_NUMBERING_TYPE = "atomNumberingType";
    /**
     * Bare flag token with no value.
     */
    public static final String ATOM_PROPERTIES_VISIBLE = "aprop";

    /**
     * FogFactor is the parameter of the fog function used in 3D rendering.
     */
    public static final String FOG_FACTOR = "fogFactor";

    /**
     * Bare flag tokens with no value; presence alone enables them.
     */
    public static final String VALENCE_PROPERTY_VISIBLE = "valprop";
    /**
     * Shown only as a flag; ligand order visibility is a separate valued option in ImageExporter.
     */
    public static final String LIGAND_ERROR_VISIBLE = "liganderr";

    //display options for lone pairs
    public static final String LONE_PAIRS_VISIBLE = "lp";
    /**
     * Display explicit lone pairs.
     */
    public static final String SHOW_EXPLICIT_LONE_PAIRS = "lpexpl";

    /**
     * Flag token; the name limits it to 3D rendering.
     */
    public static final String HIDE_ATOM_SYMBOL_IN_3D = "noatsym";
    /**
     * Flag tokens for the E/Z and mp labels; ImageExporter exposes only ez.
     */
    public static final String EZ_LABEL_VISIBLE = "ez";
    /**
     * No field in ImageExporter writes this token.
     */
    public static final String MP_LABEL_VISIBLE = "mp";

    /**
     * Graph invariants label is visible ( prefered values: true, false )
     */
    public static final String GRAPH_INVARIANTS_VISIBLE = "grinvVisible";
    /**
     * Bond length label is visible ( prefered values: true, false )
     */
    public static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";
    /**
     * Valence error label is visible ( prefered values: true, false )
     */
    public static final String VALANCE_ERROR_VISIBLE = "valenceErrorVisible";
    /**
     * Absolute label is visible ( prefered values: true, false )
     */
    public static final String ABSOLUTE_LABEL_VISIBLE = "absLabelVisible";


    /**
     * Atom font
     */
    public static final String ATOM_FONT = "atomFont";
    /**
     * Invisible r-groups
     */
    public static final String INVISIBLE_R_GROUPS = "noRGroups";
    /**
     * Invisible r-group-logic
     */
    public static final String INVISIBLE_R_LOGIC = "noRLogic";
    /**
     * Lone pairs as line
     */
    public static final String LONE_PAIRS_AS_LINE = "lonePairsAsLine";
    /**
     * Display charge with circle
     */
    public static final String CHARGE_WITH_CIRCLE = "chargeWithCircle";
    /**
     * Use 1 letter amino acid labels
     */
    public static final String ONE_LETTER_PEPTIDE_DISPLAY = "oneLetterPeptideDisplay";

    /**
     * Charge font
     */
    public static final String CHARGE_FONT = "chargeFont";
    /**
     *  Charge font size
     */
    public static final String CHARGE_FONT_SIZE = "chargeFontSize";

    /**
     * Each constant's name is the literal option token, so renaming one changes the text it stands
     * for; the values match the labels of ImageExporter.HydrogenDisplayOption.
     */
    public enum implicitHValues { H_off, H_hetero, H_heteroterm, H_all }
    /**
     * Constant names double as option tokens and line up with the labels of
     * ImageExporter.ChiralityDisplayOption.
     */
    public enum chiralValues { chiral_off, chiral_selected, chiral_all, chiral_allPossible }
    /**
     * Same token set as the labels of ImageExporter.Coloring.
     */
    public enum coloringValues { mono, cpk, shapely, group }
    /**
     * Includes sticks, which ImageExporter.Rendering has no constant for; only wireframe,
     * ballstick and spacefill can come from the builder.
     */
    public enum renderingValues { wireframe, sticks, ballstick, spacefill }
    /**
     * The daylight token is the one ImageExporter writes when wedgeOrientationUp is set.
     */
    public enum downwedgeValues { downwedge_mdl, downwedge_daylight }
    /**
     * Only auto, dashed and solid appear here, matching the builder, which drops ARROW for the
     * any-bond style.
     */
    public enum anyBondValues { anybond_auto, anybond_dashed, anybond_solid }
    /**
     * The cv_ prefix plus the ImageExporter.CarbonDisplay labels on, off and inChain give these
     * same names.
     */
    public enum carbonLabelVisibilityValues { cv_on, cv_off, cv_inChain }

}
