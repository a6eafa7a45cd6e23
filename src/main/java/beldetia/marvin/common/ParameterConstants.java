package beldetia.marvin.common;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Important: may delete or change any existing constants without warning
 * in minor releases of MarvinApp!
 */
@PublicAPI
public class ParameterConstants {

    /**
     * Package-private, unlike the other keys, so only classes in beldetia.marvin.common can name
     * it.
     */
    static final String USE_ADVANCED_SAVE = "useAdvancedSave";

    /**
     * HINT: Warnings are set to Enumerations Constants
     * @supportedValues true = displays warnings.
     * @supportedValues false = by default disabled. Supresses displaying warnings.
     */
    public static final String USE_WARNINGS = "useWarnings";

    /**
     * HINT: AddRemoveHToAtoms feature is set to Enumerations Constants
     * @supportedValues true = AddRemoveHToAtoms feature is enabled.
     * @supportedValues false= by default disabled. AddRemoveHToAtoms feature is disabled.
     */
    public static final String ADD_REMOVE_H_ATOMS_ENABLED = "addRemoveHatomsEnabled";

    /**
     * HINT: display quality is set to Enumerations Constants
     * @supportedValues SPEED = gives prefernce to speed, not quality.
     * @supportedValues QUALITY = renders molecules as good as if possible.
     * note: do not use if not required for cross-version API compatibility
     */
    @Deprecated
    public static final String DISPLAY_QUALITY = "dispQuality";

    /**
     * HINT: Molecule Background Color is set to Enumerations Constants
     * HINT: MODEL = invokes MARVIN_SKIN_MOLBG_COLOR_PREFERENCE_KEY.
     */
    public static final String MOLECULE_BACKGROUND = "molbg";

    /**
     * Each constant's value is the key that is looked up, so renaming a value stops settings
     * stored under the old key from being found. The three transfer-button keys share the
     * "transferButton" prefix.
     */
    public static final String TRANSFER_BUTTON_ICON = "transferButtonIcon";
    public static final String TRANSFER_BUTTON_TEXT = "transferButtonText";
    public static final String TRANSFER_BUTTON_VISIBLE = "transferButtonVisible";

    /**
     * HINT: Whether amino acid bond coloring should be enabled.
     * @supportedValues true
     * @supportedValues false
     */
    public static final String AMINOACID_BOND_COLORING_ENABLED = "aminoAcidBondColoringEnabled";

    /**
     * HINT: enables/disables ANY Bond feature
     * @supportedValues true = ANY Bond feature is enabled.
     * @supportedValues false = by default disabled. disables/enables ANY Bond feature
     */
    public static final String ANY_BOND = "anybond";

    /**
     * HINT: font used in atom symbol displaying
     * HINT: this property is never written out by the Marvin App
     * @supportedValues investigate new eMetaFont.getEvaluatedFont(comp);
     */
    public static final String ATOM_FONT = "atomFont";

    /**
     *  HINT: this value is ignored unless an atomFont == null.
     * @supportedValues investigate new eMetaFont.getEvaluatedFont(comp, atomfontsize); return f
     */
    public static final String ATOM_FONT_SIZE = "atomFontSize";

    /**
     * HINT: displays atom mapping if true
     * @supportedValues true = displays atom mapping.
     * @supportedValues false = hides atom mapping.
     */
    public static final String ATOM_MAPPING_VISIBLE = "atomMappingVisible";

    /**
     * @deprecated Value range was [0,6], all values represent all cases for hiding carbons. Use ParameterConstants.ATOM_SYMBOLS_VISIBLE.
     * Function left here to enable usage of this value if preferences stored. Uninitialized values are taken from default preferences file.
     * Access after preferences migration not changed.
     * HINT: invisible carbons mode.
     * @supportedValues 0 = not applied.
     * @supportedValues 1 = not applied.
     * @supportedValues 2 = hides single carbons, (these "c" carbons will not be displayed). First Click on Numbers button
     * @supportedValues 3 = not applied.
     * @supportedValues 4 = hides end carbons, (carbons bonded to atoms more than one time). Second  Click on Numbers button
     * @supportedValues 5 = not applied.
     * @supportedValues 6 = shows all carbons, (C is to be displayed for each carbon atom ). Third Click on Numbers button
     */
    @Deprecated
    public static final String ATOM_NUMBERS_VISIBLE = "atomNumbersVisible";

    /**
     * HINT: Displays number for each atom.
     * @supportedValues INDEX = 0-based indexing
     * @supportedValues ID = atom ID's, 1-based indexing
     * @supportedValues VISUAL = 1-based indexing, R-labels and disconnected atoms (e.g. stereo centers) are not numbered
     */
    public static final String ATOM_NUMBERING_TYPE = "atomNumberingType";

    /**
     * HINT: This switch determines showing/hiding atom properties. Note: A ThreeD styles don't support atom properties.
     * @supportedValues true = atom properties are shown
     * @supportedValues false = atom properties are hidden
     * note: do not use if not required for cross-version API compatibility
     */
    // Q: what are atom properties as defined here?
    public static final String ATOM_PROPERTIES_VISIBLE = "atomPropertiesVisible";

    /**
     * HINT: Atom size handled by string and value from user interface.
     * HINT: The string expression to calculate bond length is defined.
     * HINT: Subpanel does not care about exception handling.
     * @supportedValues value from user interface.
     */
    public static final String ATOM_SIZE = "atomsize";

    /**
     * HINT: These label values are possible for atoms.
     * @supportedValues true = displays symbols by default.
     * @supportedValues false = hides symbols by default.
     * note: do not use if not required for cross-version API compatibility
     */
    // Q: what are symbols?
    public static final String ATOM_SYMBOLS_VISIBLE = "atomSymbolsVisible";

    /**
     * A separate key from ATOM_SYMBOLS_VISIBLE: it uses singular "Symbol" and a "3D" suffix, so
     * the two are read independently.
     */
    public static final String ATOM_SYMBOL_VISIBLE_3D = "atomSymbolVisible3D";

    /**
     * @supportedValues true = automatic fog is on
     * @supportedValues false = automatic fog is off
     * @prefkey AUTOMATIC_FOG_ENABLED
     */
    public static final String AUTOMATIC_FOG_ENABLED = "automaticFogEnabled";

    /**
     * HINT: this switch determines the automatic reaction emulation of chreact when non rectangle type selection is used
     * @supportedValues true = reaction is not emulated automatically
     * @supportedValues false = reaction is automatically emulated
     */
    public static final String AUTOMATIC_REACTION_ENABLED = "automaticReactionEnabled";

    /**
     * HINT: Adjusts field of bold bond width value.
     * @supportedValues adjusted bold bond width value.
     */
    public static final String BOLD_BOND_WIDTH = "boldBondWidth";

    /**
     * HINT: These Options values are possible for bonds.
     * @supportedValues true = displays bond length.
     * @supportedValues false = hides bond length.
     */
    public static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";

    /**
     * HINT: Bond Settings can be changed only now. Later, it will be restored.
     * HINT: Bond Settings can be changed only now. Later, it will be cancelled.
     * @supportedValues bondspacing = String.valueOf(0.1
     */
    public static final String BOND_SPACING = "bondSpacing";

    /**
     * HINT: BOND_HASH_SPACING depends in the original base calc value
     * HINT: divided by the double value of user's input and coded
     * HINT: into an int variable by multiply by 10 and casted by (double)
     * @todo: bondhashspcoded.intValue()
     * @supportedValues bondhashspacoded = BOND_HASH_SPACING(bondhashspacing*10)
     */
    public static final String BOND_HASH_SPACING = "bondHashSpacing";

    /**
     * HINT: This Options value is possible for property "bond length".
     * @supportedValues value of property "bond length".
     */
    public static final String BOND_LENGTH = "bondLength";

    /**
     * If true (default), a charge appears in a circle.
     */
    public static final String CHARGE_WITH_CIRCLE = "chargeWithCircle";

    /**
     * Key string is "chiralitySupport"; any stored setting must use exactly this spelling.
     */
    public static final String CHIRALITY_SUPPORT = "chiralitySupport";

    /**
     * Functionality is covered by "Enable View" settings. This switch determines initial value.
     * To get update position use execute()
     * HINT: Color scheme yellow = "yellow" white = "white" gray = "gray" model = "model".
     * @supportedValues color scheme yellow.
     * @supportedValues color scheme white.
     * @supportedValues color scheme gray.
     * @supportedValues color scheme model.
     */
    public static final String COLOR_SCHEME = "colorScheme";

    /**
     * HINT: The coordinate bond displaying style is uses this switch.
     * HINT: The coordinate bond displaying style is set to Enumerations Constants
     * @supportedValues Coord = coordinate bond is drawn with cone.
     * @supportedValues Arrow = coordinate bond is drawn with arrow.
     * @prefkey COORDINATE_BOND_STYLE
     */
    public static final String COORDINATE_BOND_STYLE = "coordinateBondStyle";

    /**
     * HINT: The coordinate bond displaying style is uses this switch.
     */
    public static final String COORDINATE_BOND_STYLE_AT_MULTICENTER = "coordinateBondStyleAtMulticenter";

    /**
     * HINT: The Down Wedge is set to Enumerations Constants
     * @supportedValues DOWN_5 = the Down Wedge's width is set to biggest.
     * @supportedValues DOWN_4 = the Down Wedge's width is set to bigger.
     * @supportedValues DOWN_3 = the Down Wedge's width is set to middle.
     * @supportedValues DOWN_2 = the Down Wedge's width is set to smaller.
     * @supportedValues DOWN_1 = the Down Wedge's width is set to smallest.
     */
    public static final String DOWN_WEDGE = "downWedge";

    /**
     * @deprecated
     * Functionality is covered by "Enable View" settings. This switch has determes H's shown/ not shown after opening for Marvin Sketch Applet.Chemical graph summarization
     * To get update position use execute()
     * Repair this switch. It will use just in sketcher.
     * HINT: determines whether hydrogens should be explicit
     * @supportedValues true = displays explicit H.
     * @supportedValues false = hides explicit H
     * note: do not use if not required for cross-version API compatibility
     */
    @Deprecated
    public static final String EXPLICIT_H = "explicitH";

    /**
     * HINT: Defines whether E/Z diastereotopic labels are visible<br>
     * @supportedValues true = displays E/Z stereodescriptor labels<br>
     * @supportedValues false = hides E/Z stereodescriptor labels
     * @prefkey EZ_VISIBLE
     */
    public static final String EZ_VISIBLE = "EZVisible";

    /**
     * HINT: Defines whether metal binding point labels are visible<br>
     * @supportedValues true = shows metal binding point labels as 'mX', where
     * X is a digit or a bond numebr (" " for ree bond points)<br>
     * @supportedValues false = hides metal binding point labels
     * @prefkey MP_VISIBLE
     */
    public static final String MP_VISIBLE = "mpVisible";

    /**
     * HINT: If automation option of Fog is on, Fog is set to intensity = 1.5f.
     * HINT: If automation option of Fog is off, Fog is set to the
     * HINT: double number of user's input by FOG_FACTOR.
     * @todo: Fog feature handled by string and double value from user interface.
     * @todo: Fog feature handled by string and integer value from user interface.
     * @supportedValues "1.5f".toString()
     */
    public static final String FOG_FACTOR = "fogFactor";

    /**
     * Distinct from the EXPLICIT_H and VIEW_EXPLICIT_H keys; each of the three is read on its own.
     */
    public static final String IMPLICIT_H = "implicitH";
    /**
     * HINT: system will not display highlighted atom sets when printing.
     * @todo investigate: "Invisible" has no meaning.
     */
    public static final String INVISIBLE_SETS = "invisibleSets";

    /**
     * HINT: Identify properties to include in the display.
     * @supportedValues true = error marks are displayed to point ligand errors.
     * @supportedValues false = no ligand errors are indicated.
     */
    public static final String LIGAND_ERROR_VISIBLE = "ligandErrorVisible";

    /**
     * HINT: true is default
     * @supportedValues true = displays lone pairs.
     * @supportedValues false = hides lone pairs.
     */
    public static final String LONE_PAIRS_VISIBLE = "lonePairsVisible";

    /**
     * HINT: true is default
     * @supportedValues true
     * @supportedValues false
     */
    public static final String LONE_PAIRS_AS_LINE = "lonePairsAsLine";

    /**
     * HINT: Margin Size is set to Enumerations Constants
     * @supportedValues NARROW = the margin is set to 3.30mm.
     * @supportedValues NORMAL = the margin is set to 5.79mm.
     * @supportedValues WIDE = the margin is set to 7.83mm.
     * note: do not use if not required for cross-version API compatibility
     */
    public static final String MARGIN_SIZE = "marginSize";

    /**
     * HINT: R labels and pseudo atoms displayed if true, hidden if false
     * @supportedValues true = displays R-groups.
     * @supportedValues false = hides R-groups.
     */
    public static final String R_GROUPS_VISIBLE = "rgroupsVisible";

    /**
     * The value is all lower case, unlike the camel-case keys around it. Keep the spelling,
     * because stored settings are matched on the string.
     */
    public static final String SAVE_PROPERTIES = "saveproperties";

    /**
     * HINT: This switch determines displays all cases.
     * @prefkey SHOW_SETS
     * @todo investigate what means all
     */
    public static final String SHOW_SETS = "showSets";

    /**
     * HINT: This option value is "true" in default.
     * @supportedValues true = Allows Sketching ANY bond.
     * @supportedValues false = Disables Sketching ANY bond.
     * note: do not use if not required for cross-version API compatibility
     */
    // Q: what can be the problem with sketching any bond?
    public static final String SKETCH_ANY_BOND = "sketchAnyBond";

    /**
     * Key string is "valencePropertyVisible"; it is separate from ATOM_PROPERTIES_VISIBLE.
     */
    public static final String VALENCE_PROPERTY_VISIBLE = "valencePropertyVisible";

    /**
     * @supportedValues true = displays ANY bond.
     * @supportedValues false = hides ANY bond.
     */
    public static final String VIEW_ANY_BOND = "viewAnyBond";

    /**
     * @deprecated Functionality is covered by "Enable View" settings. This switch determines initial value.
     * To get update position use execute()
     * HINT: determines whether explicit hydrogens should be viewed.
     * @supportedValues true = displays hydrogens.
     * @supportedValues false = hides hudrogens.
     */
    @Deprecated
    public static final String VIEW_EXPLICIT_H = "viewExplicitH";

    /**
     * The properties view navigation mode in 2D, defined in {@link MolSubPanel#VNM_NONE},
     * {@link com.beldetia.marvin.viewone.PluginPanel#VNM_HAND} and {@link MolSubPanel#VNM_ZOOM}.
     */
    public static final String VIEW_NAVIGATION_MODE_2D = "viewNavMode2d";

    /**
     * The properties view navigation mode in 3D, defined in {@link MolSubPanel#VNM_NONE},
     * {@link com.beldetia.marvin.viewone.PluginPanel#VNM_HAND}, {@link MolSubPanel#VNM_ZOOM} and {@link MolSubPanel#VNM_SPIN}.
     */
    public static final String VIEW_NAVIGATION_MODE_3D = "viewNavMode3d";

    /**
     * If true, atom indexes are displayed as zero based, otherwise as one based.
     */
    public static final String ZERO_BASED_ATOM_INDEXING = "zeroBasedAtomIndexing";

    /**
     * Atom-set and bond-set colours use separate keys, ATOM_SET_COLOR and BOND_SET_COLOR.
     */
    public static final String ATOM_SET_COLOR = "atomSetColor";

    /**
     * Counterpart of ATOM_SET_COLOR for bond sets.
     */
    public static final String BOND_SET_COLOR = "bondSetColor";

    /**
     * 2D Cleaning options. See Json structure in MarvinJS Cleaning Options
     */
    public static final String CLEANING_2D_OPTIONS = "clean2dOpts";

    /**
     * 3D Cleaning options. See Json structure in MarvinJS Cleaning Options
     */
    public static final String CLEANING_3D_OPTIONS = "clean3dOpts";

    /**
     * MarvinJS: Dimension of MarvinJS cleaning option
     * @supportedValues 2 = 2D Cleaning option is used.
     * @supportedValues 3 = 3D Cleaning option is used.
     * @supportedValues 0 = No cleaning option is used.
     */
    public static final String CLEANING_DIMENSION = "cleanDim";

    /**
     * MarvinJS Cleaning options stored in Json format. See MarvinJS Cleaning Options in Javascript documentation for CleanOpts structure.
     */
    public static final String CLEANING_OPTIONS = "cleanOpts";

    /**
     * MarvinJS: Specify the default conversion to use for displaying imported
     * molecule/reaction.
     * @supportedValues 0 = arbitrary conversion
     * @supportedValues 1 = keep 2D coordinates
     * @supportedValues 2 = cleaning dimension 2
     * @supportedValues 3 = cleaning dimension 3
     */
    public static final String IMPORT_CONVERSION = "importConv";

    /**
     * Separate from the two set colour keys; the switch and the colours are stored under different
     * names.
     */
    public static final String SET_COLORING_ENABLED = "setColoringEnabled";

    /**
     * Default format for Edit->Copy As...
     */
    public static final String COPY_AS_FORMAT = "copyAsFormat";

    /**
     * Copy/Paste options stored in Json format. See Json structure in MarvinJS
     * Copy and Paste. Since edit->options not existing anymore, it is unused for
     * now.
     * @deprecated
     * @supportedValues {"copy" : {"molFormat" : ""}, "paste" : {"molFormat" : "mol", "alignMode" : "lastQuadrant"}}
     */
    @Deprecated
    public static final String COPY_OPTIONS = "copyOpts";

    /**
     * @supportedValues "true"
     * @supportedValues "false"
     */
    public static final String DEBUG = "debug";

    /**
     * Separate from COPY_AS_FORMAT; the save default and the copy default are read from different
     * keys.
     */
    public static final String DEFAULT_SAVE_FORMAT = "defaultSaveFormat";

    /**
     * String containing a character to be recognized as escape character in
     * parameter Strings.
     */
    public static final String ESCAPE_CHAR = "escapeChar";

    /**
     * See subclass jsdoc for more.
     * Format for a new empty molecule.
     */
    public static final String MOLECULE_FORMAT = "molFormat";

    /**
     * String containing the URL of sketch help page.
     */
    public static final String SKETCH_HELP = "sketchHelp";

    /**
     * String containing the URL of view help page.
     */
    public static final String VIEW_HELP = "viewHelp";

    /**
     * For marvin3D: BallAndStick rendering, ball radius
     */
    public static final String BALL_RADIUS = "ballRadius";

    /**
     * For marvin3D: The style that will be used for drawing a molecule.
     * @supportedValues 0 = The molecule will be rendered in wireframe style.
     * @supportedValues 2 = The molecule will be rendered in sticks and balls style.
     * @supportedValues 1 = The molecule will be rendered in ball&stick style.
     */
    public static final String RENDERING = "rendering";

    /**
     * For marvin3D: BallAndStick rendering, bond radius
     */
    public static final String STICK_THICKNESS = "stickThickness";

    /**
     * For marvin3D: WireFrame rendering, bond radius
     */
    public static final String WIRE_THICKNESS = "wireThickness";

    /**
     * This Parameter can not change at runtime.
     * String expression to indicate how much structures caching.
     * caching only to autorevert data storage.
     * @todo: setting this parameter will not change, remove from wizard, remove from doc
     * @todo: the only option to add a cache-cleaning extension to prefs
     */
    public static final String CACHE_MOLECULES = "cacheMols";

    /**
     * The value ends in upper-case "URL", as "namingWebServiceURL" does; keep that case when
     * reading or writing it.
     */
    public static final String IMAGE_IMPORT_SERVICE_URL = "imageImportServiceURL";

    /**
     * Rest web service URL for Structure To Name conversion.
     * Parameters: webtoken (string, query): Authorization token.
     * mol (any chemical structure string, body): Molecule to convert.
     * molformat (String, optional) E.g. mrv (optional): Molecule format.
     * outputformat (String, optional) E.g. smiles (optional): Name output format.
     */
    public static final String NAME_IO_WEB_SERVICE = "namingWebServiceURL";

    /**
     * Value of SKIN should be (possible) skin name ("outline", "light"
     * or "dark"/"default").
     */
    public static final String SKIN = "skin";

    /**
     * Key string is "splashScreenImage".
     */
    public static final String SPLASH_SCREEN_IMAGE = "splashScreenImage";

    /**
     * HINT: Sketch and View editor can use this switch to send mouse clicks to environment.
     * @supportedValues true = mouse clicks are sent to events listeners.
     * @supportedValues false = default, mouse clicks are not sent to events listeners.
     */
    public static final String LISTEN_PROPERTY_CHANGE = "listenpropertychange";

    /**
     * Memory parameter. Storing the license string (text)
     */
    public static final String LICENSE = "license";

    /**
     * String containing a file name where the license file can be found
     * (written to the memory field "license").
     */
    public static final String LICENSE_FILE = "licenseFile";

    /**
     * This Parameter can not change at runtime.
     * Flag to indicate avoid of molecules load.
     * @supportedValues ignoremols = true
     * @supportedValues ignoremols = false
     */
    public static final String LOAD_MOLECULES = "loadMols";

    /**
     * In the case of Applet: it is a Memory parameter.
     * Regfor marvin3D: molecule molfile in String variable.
     * In the case of Bean it is a String.
     * @todo: correct "imported" with "initial" or "input"
     * @todo: remove: usingMoleculeGraph
     * @supportedValues usingMoleculeGraph = the imported Molecule comes from methods of the MoleculeGraph.
     * @supportedValues usingDefaultG = the default Molecule is loaded to View.
     */
    public static final String MOLECULE = "mol";

    /**
     * HINT: This switch determines which type of peptide display should be shown.
     * HINT: Determined peptide display type is stored at this switch.
     * @supportedValues chemdrawmode = the peptides are displayed in ChemDraw new mode.
     * @supportedValues jchemmode = the peptides are displayed in JChem mode.
     */
    public static final String PEPTIDE_DISPLAY_TYPE = "peptideDisplayType";

    /**
     * Throws so that neither direct construction nor a subclass constructor, which must call this
     * one, can produce an instance. Subclasses can still inherit the constants and add their own.
     */
    protected ParameterConstants() {
        throw new AssertionError("Do not instantiate utility class.");
    }

}
