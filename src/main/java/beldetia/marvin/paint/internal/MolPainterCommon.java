/*
 * Holds the display settings a molecule painter reads while drawing. Most on/off and enumerated
 * options are packed as bit fields into the two ints dispopts and dispoptsExt, while sizes,
 * thicknesses, fog and several flags live in plain fields. The per-set color tables start out
 * pointing at shared defaults and are copied before their first write; the per-set font and
 * thickness arrays are replaced by a fresh copy on every write. Color and font lookups try the
 * MDocument's per-set override first, then this palette, then the color scheme bits, then the
 * first element color. ColorCollection instances are cached per background color and counted
 * through reuseColorCollection and removeColorCollectionFromMap, which callers must pair; static
 * helpers convert between points, atom size and scene units using the scale of 18 and the screen
 * resolution factor.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.modules.Threedim;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Molecule renderer settings. Controls the visual appearance.
 */
public class MolPainterCommon implements DispOptConsts, Serializable, Cloneable {
    /**
     * Bounds applied by getNormalFontSize: a computed font size above 1200 or below 0.5 is clamped
     * to that bound.
     */
    private static final float MAX_FONT_SIZE = 1200.0f;
    private static final float MIN_FONT_SIZE = 0.5f;
    /**
     * Lowest ratio setStereoFontRatio accepts; smaller values are raised to 0.1.
     */
    private static final float MIN_STEREO_FONT_RATIO = 0.1f;

    /**
     * A font family to be used by default. Uses logical font name
     * {@link Font#SANS_SERIF}.
     */
    public static final String DEFAULT_FONT_FAMILY = Font.SANS_SERIF;

    private static final long serialVersionUID = 9050050555856708244L;

    /**
     * A font to be used by default.
     */
    public static final Font DEFAULT_BASE_FONT = new Font(DEFAULT_FONT_FAMILY, Font.PLAIN, 10);

    /**
     * Point size that corresponds to DEFAULT_ATOM_SIZE in convertAtomSizeToFontSize and
     * convertFontSizeToAtomSize.
     */
    public static final int BASE_FONT_SIZE = 10;
    static final int BASE_SMALL_FONT_SIZE = 8;
    static final int BASE_LABEL_FONT_SIZE = 8;
    public static final int BASE_BIG_FONT_SIZE = 16;
    public static final double DEFAULT_BOLD_BOND_WIDTH = 5.;
    public static final double DEFAULT_BOND_SPACING = .18;
    public static final double DEFAULT_BOND_HASH_SPACING = 0.15;
    public static final double DEFAULT_WIRE_THICKNESS = .064;
    public static final double DEFAULT_STICK_THICKNESS = .100;
    public static final double DEFAULT_BALL_RADIUS = .5;
    /**
     * Equals the value of the scheme bits (6 and 7 of dispopts) that getColor treats as element
     * coloring.
     */
    public static final int DEFAULT_COLOR_SCHEME = 1 << 6;

    /**
     * Fog strengths for fogFactor on a 0 to 100 scale; setDepthCueEnabled(false) stores NO_FOG.
     */
    public static final int NO_FOG = 0;
    public static final int WEAK_FOG = 33;
    public static final int MEDIUM_FOG = 66;
    public static final int STRONG_FOG = 100;
    private boolean aminoAcidBondColoringEnabled = true;

    /**
     * Supported values: 0 => no numbering (default),
     * 1 => sequential numbering
     * 2 => zero based sequential numbering
     * 3 => ELN based numbering
     */
    private int atomNumberingType = 0;

    /**
     * Default per-set atom colors, row 0 for dark and row 1 for light backgrounds as chosen by
     * getAtomSetColor. Starts as the shared ColorCollection.ALL_ATOMSET_COLORS, which
     * setAtomSetColor copies before its first write.
     */
    Color[][] atomSetColors;
    /**
     * Per-set atom fonts, 64 slots; a null slot means no set font, so getAtomSetFontSettings falls
     * back to the default settings unless the peptide font applies.
     */
    private Font[] atomSetFonts;

    private boolean attachmentPointsVisible = true;

    /**
     * This flag says whether the reaction information in the molecule should be handled automatically when drawing it.
     */
    private boolean automaticReactionEnabled = true;

    /**
     * Ball radius (in scene coordinate system).
     */
    private double ballRadius = DEFAULT_BALL_RADIUS;

    // Base Font

    private FontSettings baseFontSettings;

    // Bond Set settings

    Color[][] bondSetColors;

    /**
     * Per-set bond line widths, 64 slots; 0 means unset, which is also what clearSetPalette writes
     * back.
     */
    private double[] bondSetLineThickness;

    // Bond rendering parameters (in scene coordinate system)

    /**
     * Bold bond width.
     */
    private double boldBondWidth = DEFAULT_BOLD_BOND_WIDTH;

    /**
     * Distance between adjacent bonds.
     */
    private double bondSpacing = DEFAULT_BOND_SPACING;

    /**
     * Distance between adjacent hashes of hash bonds.
     */
    private double bondHashSpacing = DEFAULT_BOND_HASH_SPACING;

    /**
     * Starts at DEFAULT_BOND_LENGTH; within this class only getBondLength and
     * getBondLengthScaleModifier read it.
     */
    private double bondLength = DEFAULT_BOND_LENGTH;

    /**
     * Cache of ColorCollection instances keyed by background color, filled by reuseColorCollection
     * and pruned by removeColorCollectionFromMap once no painter uses an entry.
     */
    Map<Color, ColorCollection> colorCollectionMap;

    /**
     * Flag controlling whether the drawer component should draw error
     * cross on atom and bond objects which
     * contain error objects.
     *
     * @see #isErrorVisible()
     */
    private boolean errorVisible = false;

    /**
     * Strength of the 'depth cue' effect (fog).
     */
    private int fogFactor = MEDIUM_FOG;

    /**
     * The width of the Margin box without resizing unit.
     * Stored in CCLen unit
     */
    private double marginSize = 10.;

    /**
     * Margin color in multipage mode.
     */
    private Color multipageMarginColor;

    /**
     * Flag saying whether components render molecule for buttons.
     * <p/>
     * (default= false).
     */
    private boolean onButton = false;

    /**
     * Stick thickness (in scene coordinate system).
     */
    private double stickThickness = DEFAULT_STICK_THICKNESS;

    /**
     * true if badly valenced atoms are marked.
     */
    private boolean valenceErrorVisible = true;
    private boolean valenceErrorVisibleInView = false;
    /**
     * Wireframe line width (in scene coordinate system).
     */
    private double wireThickness = DEFAULT_WIRE_THICKNESS;

    /**
     * If true, atom number is counted starting from zero.
     */
    private boolean zeroBasedAtomIndexingEnabled = false;
    /**
     * Size factor for stereo labels, handed to the font factory by getStereoFontSettingsFor;
     * setStereoFontRatio keeps it between 0.1 and 1.
     */
    private float stereoFontRatio = 0.7692308f;
    /**
     * Atom dot size (diameter, more percisely FWHM) on the paint buffer.
     */
    private double atomSize = DEFAULT_ATOM_SIZE;

    /**
     * Scratch points; each constructor fills every slot with a new DPoint3, and the copy
     * constructor copies coordinates rather than sharing the point objects.
     */
    DPoint3[] tmpPoints = new DPoint3[5];
    /**
     * Not touched by the copy constructor, so each instance starts with three zeros here.
     */
    double[] tmpBondWeights = new double[3];

    /**
     * Packed display options read and written bit by bit by the accessors below, for example bits
     * 0-1 implicit H level, bits 6-7 color scheme, bit 8 set coloring, bit 20 down wedge and bits
     * 28-29 carbon visibility; most of these accessors are synchronized on this instance.
     */
    private int dispopts = 335544662;
    /**
     * Second packed option word, used for ligand order (bits 0-1), R-logic, atom properties, fog,
     * valence property, ligand error, peptide display (bit 10), lone pairs as line and charge
     * circle, and by the coordinate bond style types.
     */
    private int dispoptsExt = 1216;

    /**
     * Invisible sets bitmask, bit i belongs to set i.
     */
    public long invisibleSets = 0;

    /**
     * Flag signing if amino acid display mode is on or off.
     */
    private boolean aminoAcidMode = false;

    private boolean mpVisible;

    /**
     * True if the png image saved with transparency or not.
     */
    private boolean pngTransparency;

    private boolean halfColoringOfUnselectedBond = true;

    /**
     * Default screen resolution in dpi.
     */
    public static final double DEFAULT_SCREEN_RESOLUTION = 72;

    /*
    * Default margin size of canvas. Stored in CCLen unit
    */
    public static final double DEFAULT_MARGIN = 10.;

    /**
     * A scale which is used when content is painted at default,
     * i.e. 100%, zoom factor.
     */
    public static final double DEFAULT_SCALE = 18 * 1;

    /**
     * Default atom size in CCLen unit (.35).
     */
    public static final double DEFAULT_ATOM_SIZE = 0.35714285714285715;

    /**
     * Ratio of the screen resolution to 72 dpi, or 1.0 when no display is available; at 96 dpi it
     * is about 1.333. It is not a compile-time constant, so it must stay declared above
     * DEFAULT_PAINT_SCALE, which reads it while static fields are initialized in textual order.
     */
    private static final double SCREEN_RESOLUTION_CORRECTION = GraphicsEnvironment.isHeadless() ? 1.0d :
            Toolkit.getDefaultToolkit().getScreenResolution() / DEFAULT_SCREEN_RESOLUTION;

    /**
     * The scale default value which is used if there is no other
     * information about preferred scale.
     */
    public static final double DEFAULT_PAINT_SCALE = DEFAULT_SCALE * SCREEN_RESOLUTION_CORRECTION;

    /**
     * Read by the bondLength field initializer and by getBondLengthScaleModifier.
     */
    public static final double DEFAULT_BOND_LENGTH = 28.0;

    /**
     * Maps three-letter amino acid names to one-letter names.
     */
    private static HashMap<String, String> threeLetterToOneLetterPeptideMap;

    static {
        // Built once when the class loads, from the amino acid dictionary; only AminoAcidSgroup
        // entries contribute, and if two entries share a three-letter name the one iterated later
        // wins.
        threeLetterToOneLetterPeptideMap = new HashMap<>();

        for (Map.Entry<String, SuperatomSgroup> entry : Dictionaries.getAminoAcidDictionary(true).entrySet()) {
            if (entry.getValue() instanceof AminoAcidSgroup) {
                AminoAcidSgroup aasg = (AminoAcidSgroup) entry.getValue();
                threeLetterToOneLetterPeptideMap.put(aasg.getThreeLetterName(), aasg.getOneLetterName());
            }
        }
    }

    // Construction

    public MolPainterCommon() {
        // Each new instance starts from DEFAULT_BASE_FONT, a 10 point plain sans-serif font;
        // setBaseFont later replaces these settings.
        baseFontSettings = FontSettingsFactory.buildFromGraphicalFonts(DEFAULT_BASE_FONT, null);

        // Sixty-four slots for set fonts and thicknesses; the setters index them directly, so ids
        // must lie within 0 to 63, while the getters reduce the id modulo the length.
        atomSetFonts = new Font[64];
        bondSetLineThickness = new double[64];
        for (int i = 0; i < tmpPoints.length; i++) {
            tmpPoints[i] = new DPoint3();
        }

        // Both color tables start as the shared defaults; setAtomSetColor and setBondSetColor test
        // this identity to decide whether to copy before writing.
        atomSetColors = ColorCollection.ALL_ATOMSET_COLORS;
        bondSetColors = ColorCollection.ALL_BONDSET_COLORS;
        multipageMarginColor = Color.lightGray;
        colorCollectionMap = new HashMap<>();
    }

    /**
     * Copy constructor; clone() delegates here. Set fonts, colors, thicknesses and temporary points
     * get new arrays. Base font settings and the ColorCollection instances are shared with the source.
     * Scalar settings are copied from the source.
     */
    public MolPainterCommon(final MolPainterCommon common) {
        // Base Fonts

        baseFontSettings = common.baseFontSettings;

        // Set Fonts
        atomSetFonts = new Font[common.atomSetFonts.length];
        // The array is copied, so a later write on either instance stays private to it; the Font
        // references in the slots are the same objects.
        System.arraycopy(common.atomSetFonts, 0, atomSetFonts, 0, common.atomSetFonts.length);

        // Set Colors
        bondSetLineThickness = new double[common.bondSetLineThickness.length];
        System.arraycopy(common.bondSetLineThickness, 0, bondSetLineThickness, 0, common.bondSetLineThickness.length);
        // Color tables are copied row by row, so a copy never points at the shared default tables
        // and its first setAtomSetColor or setBondSetColor writes straight into its own rows.
        atomSetColors = new Color[common.atomSetColors.length][];
        for (int i = 0; i < common.atomSetColors.length; i++) {
            atomSetColors[i] = new Color[common.atomSetColors[i].length];
            System.arraycopy(common.atomSetColors[i], 0, atomSetColors[i], 0, common.atomSetColors[i].length);
        }
        bondSetColors = new Color[common.bondSetColors.length][];
        for (int i = 0; i < common.bondSetColors.length; i++) {
            bondSetColors[i] = new Color[common.bondSetColors[i].length];
            System.arraycopy(common.bondSetColors[i], 0, bondSetColors[i], 0, common.bondSetColors[i].length);
        }

        // 3D

        for (int i = 0; i < common.tmpPoints.length; i++) {
            // Each scratch point gets its own DPoint3 built from the matching source point.
            tmpPoints[i] = new DPoint3(common.tmpPoints[i]);
        }

        multipageMarginColor = common.multipageMarginColor;

        // the color collections are shared with the source, keyed by background color
        colorCollectionMap = new HashMap<>();
        // Only the map is new; the ColorCollection values are the same objects, so register and
        // unregister calls made through either instance count on the shared collections.
        Iterator<Color> it = common.colorCollectionMap.keySet().iterator();
        while (it.hasNext()) {
            Color key = it.next();
            ColorCollection colors = common.colorCollectionMap.get(key);
            colorCollectionMap.put(key, colors);
        }

        // scalars
        bondLength = common.bondLength;
        // Every plain setting field is copied here; a field added to the class but not here
        // silently falls back to its initializer in clones.
        boldBondWidth = common.boldBondWidth;
        marginSize = common.marginSize;
        atomSize = common.atomSize;
        atomNumberingType = common.atomNumberingType;
        aminoAcidBondColoringEnabled = common.aminoAcidBondColoringEnabled;
        aminoAcidMode = common.aminoAcidMode;
        attachmentPointsVisible = common.attachmentPointsVisible;
        ballRadius = common.ballRadius;
        bondHashSpacing = common.bondHashSpacing;
        bondSpacing = common.bondSpacing;
        dispopts = common.dispopts;
        dispoptsExt = common.dispoptsExt;
        errorVisible = common.errorVisible;
        fogFactor = common.fogFactor;

        invisibleSets = common.invisibleSets;
        mpVisible = common.mpVisible;
        onButton = common.onButton;
        pngTransparency = common.pngTransparency;
        stickThickness = common.stickThickness;
        valenceErrorVisible = common.valenceErrorVisible;
        valenceErrorVisibleInView = common.valenceErrorVisibleInView;
        wireThickness = common.wireThickness;
        stereoFontRatio = common.stereoFontRatio;
        zeroBasedAtomIndexingEnabled = common.zeroBasedAtomIndexingEnabled;
        automaticReactionEnabled = common.automaticReactionEnabled;
        halfColoringOfUnselectedBond = common.halfColoringOfUnselectedBond;
    }

    @Override
    public MolPainterCommon clone() {
        // Goes through the copy constructor rather than Object.clone, so the result follows the
        // copying rules described there.
        return new MolPainterCommon(this);
    }

    public void setAtomSize(double size) {
        this.atomSize = size;
    }

    public double getAtomSize() {
        return atomSize;
    }

    // Accessors
    public boolean isAutomaticReactionEnabled() {
        return automaticReactionEnabled;
    }

    /**
     * Returns null when the document gives the set color mode 2, which makes getColor and
     * getShades fall back to scheme coloring. Otherwise a document color wins, then this palette,
     * row 1 for a light and row 0 for a dark background, with the id wrapped by the row length.
     */
    public Color getAtomSetColor(int id, MDocument doc, ColorCollection colors) {
        Color c = null;
        if (doc != null) {
            if (doc.getAtomSetColorMode(id) == 2) {
                return null;
            }
            c = doc.getAtomSetColor(id);
        }
        int t = colors.isLight() ? 1 : 0;
        return c != null ? c : atomSetColors[t][id % atomSetColors[t].length];
    }

    /**
     * Picks the font in steps: the document's set font, else this palette's slot (id modulo 64),
     * else, for peptide Sgroup atoms in one-letter mode, a bold italic base font; with no document
     * the palette step is skipped. The font is scaled by scale/18, so a 10 point set font at scale
     * 36 becomes 20 points; with no font at all defaultFontSettings comes back unchanged.
     */
    public synchronized FontSettings getAtomSetFontSettings(MolAtom atom, MDocument doc, double scale, Graphics2D graphics2D, FontSettings defaultFontSettings) {

        Font font = null;
        if (doc != null) {
            MFont f = doc.getAtomSetFont(atom.getSetSeq());
            font = f != null ? f.getAWTFont() : atomSetFonts[atom.getSetSeq() % atomSetFonts.length];
        }
        font = getFontForPeptideIfPeptide(this, atom, font);

        FontSettings result = defaultFontSettings;
        if (font != null) {
            float newSize = font.getSize2D() * (float) (scale / DEFAULT_SCALE);
            Font normalFont = font.deriveFont(newSize);
            result = FontSettingsFactory.buildFromGraphicalFonts(normalFont, graphics2D);
        }
        return result;
    }

    public FontSettings getFontSettingsFor(double scale, Graphics2D graphics2D) {
        FontSettings settings = getBaseFontSettings();
        Font baseFont = settings.getFont();
        // Size comes from getNormalFontSize, so with the default atom size at scale 18 the base
        // font is derived at about 9.9 points.
        return FontSettingsFactory.buildFromGraphicalFonts(baseFont.deriveFont(getNormalFontSize(scale)), graphics2D);
    }

    public FontSettings getStereoFontSettingsFor(double scale, Graphics2D graphics2D) {
        FontSettings settings = getBaseFontSettings();
        Font baseFont = settings.getFont();
        // Uses the same size as getFontSettingsFor and passes stereoFontRatio and 1.5f on to the
        // factory.
        return FontSettingsFactory.buildFromGraphicalFonts(baseFont.deriveFont(getNormalFontSize(scale)), graphics2D,
                stereoFontRatio, 1.5f);
    }

    private float getNormalFontSize(double scale) {
        // Atom size times scale times 1.54, then clamped to 0.5..1200; the default atom size 0.357
        // at scale 18 gives about 9.9.
        float normalFontSize = (float) (getAtomSize() * scale * 1.54);
        if (normalFontSize > MAX_FONT_SIZE) {
            return MAX_FONT_SIZE;
        } else if (normalFontSize < MIN_FONT_SIZE) {
            return MIN_FONT_SIZE;
        }
        return normalFontSize;
    }

    /**
     * Writes into a fresh copy of the array and swaps it in, so an array reference taken earlier
     * keeps its old contents; an id outside the array length (64) throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized void setAtomSetFont(int id, Font font) {
        Font[] fonts = atomSetFonts;
        fonts = new Font[fonts.length];
        System.arraycopy(atomSetFonts, 0, fonts, 0, fonts.length);
        atomSetFonts = fonts;
        fonts[id] = font;
    }

    /**
     * A document thickness of 0 counts as unset and falls back to this palette, which itself holds
     * 0 until setBondSetLineThickness is called.
     */
    public synchronized double getBondSetLineThickness(int id, MDocument doc) {
        double lt = 0;
        if (doc != null) {
            lt = doc.getBondSetThickness(id);
        }
        return lt != 0 ? lt : bondSetLineThickness[id % bondSetLineThickness.length];
    }

    /**
     * Same copy-then-write pattern as setAtomSetFont, with the same 0 to 63 id range.
     */
    public synchronized void setBondSetLineThickness(int id, double lt) {
        double[] t = bondSetLineThickness;
        t = new double[t.length];
        System.arraycopy(bondSetLineThickness, 0, t, 0, t.length);
        bondSetLineThickness = t;
        t[id] = lt;
    }

    /**
     * While the table is still the shared default, both rows are first copied into a new private
     * table so the default stays unchanged. The color then goes into both rows, and the result
     * tells whether either row held a different color before.
     */
    public boolean setAtomSetColor(int id, Color color) {
        if (atomSetColors == ColorCollection.ALL_ATOMSET_COLORS) {
            int n = atomSetColors[0].length;
            Color[][] arr2 = new Color[2][n];
            System.arraycopy(atomSetColors[0], 0, arr2[0], 0, n);
            System.arraycopy(atomSetColors[1], 0, arr2[1], 0, n);
            atomSetColors = arr2;
        }
        boolean changed = isChanged(atomSetColors, color, id);
        atomSetColors[0][id] = color;
        atomSetColors[1][id] = color;
        return changed;
    }

    /**
     * Null-aware comparison over both background rows: a null slot with a null color counts as
     * unchanged, a null slot with red as changed.
     */
    private boolean isChanged(Color[][] setColors, Color color, int id) {
        return
                (setColors[0][id] == null ? color != null : !setColors[0][id].equals(color)) ||
                        (setColors[1][id] == null ? color != null : !setColors[1][id].equals(color));
    }

    /**
     * Mirror of setAtomSetColor for the bond set table, with the same copy-on-first-write rule.
     */
    public boolean setBondSetColor(int id, Color color) {
        if (bondSetColors == ColorCollection.ALL_BONDSET_COLORS) {
            int n = bondSetColors[0].length;
            Color[][] arr2 = new Color[2][n];
            System.arraycopy(bondSetColors[0], 0, arr2[0], 0, n);
            System.arraycopy(bondSetColors[1], 0, arr2[1], 0, n);
            bondSetColors = arr2;
        }
        boolean changed = isChanged(bondSetColors, color, id);
        bondSetColors[0][id] = color;
        bondSetColors[1][id] = color;
        return changed;
    }


    /**
     * Same lookup order as getAtomSetColor, using the document's bond set color mode and color.
     */
    public Color getBondSetColor(int id, MDocument doc, ColorCollection colors) {
        Color c = null;
        if (doc != null) {
            if (doc.getBondSetColorMode(id) == 2) {
                return null;
            }
            c = doc.getBondSetColor(id);
        }
        int t = colors.isLight() ? 1 : 0;
        return c != null ? c : bondSetColors[t][id % bondSetColors[t].length];
    }

    /**
     * Set a predefined atom label set color.
     *
     * @param color atomic symbol label color
     * @deprecated This library function is now no-op.
     */
    @Deprecated
    public synchronized void setExtraLabelSetColors(int id, Color color) {
    }

    /**
     * Get predefined color of an atom.
     * If set coloring support is enabled and the atom set has a color,
     * the color of the atom set is returned. Else, the color
     * according to the current color scheme is returned.
     */
    public synchronized Color getColor(MolAtom a, MDocument doc, ColorCollection colors) {
        // A null atom gets the first element color without consulting set colors.
        if (a == null) {
            return colors.elemColors[0];
        }

        // Set coloring takes precedence; a null from getAtomSetColor (document color mode 2) falls
        // through to the scheme below.
        if (isSetColoringEnabled()) {
            int seq = a.getSetSeq();
            Color c = getAtomSetColor(seq, doc, colors);
            if (c != null) {
                return c;
            }
        }
        // Bits 6-7 select the scheme: 1<<6 element, 2<<6 residue type, 3<<6 residue sequence.
        // Value 0, which setColorScheme("atomset") leaves behind, falls to the first element
        // color.
        int scheme = dispopts & 0xc0;
        if (scheme == /*ELEMENT*/
                1 << 6) {
            return (colors.getElemColor(a.getAtno()));
        } else if (scheme == /*RESIDUETYPE*/
                2 << 6) {
            return colors.getResidueTypeColor(a.getResidueType());
        } else if (scheme ==
                3 << 6) {
            return colors.getResidueSeqColor(a.getResidueSeq());
        } else {
            return colors.elemColors[0];
        }
    }

    /**
     * Convenience method extracting shades via getColor.
     */
    public Shades getShades(MolAtom a, MDocument doc, ColorCollection colors) {
        return colors.getShades(getColor(a, doc, colors));
    }

    /**
     * Set color first; otherwise the shades follow the bond's first atom through
     * getShades(MolAtom), so the bond takes that atom's set or scheme color.
     */
    public Shades getShades(MolBond b, MDocument doc, ColorCollection colors) {
        if (isSetColoringEnabled()) {
            int seq = b.getSetSeq();
            Color c = getBondSetColor(seq, doc, colors);
            if (c != null) {
                return colors.getShades(c);
            }
        }
        if (b == null) {
            return colors.getShades(colors.elemColors[0]);
        }
        return getShades(b.getAtom1(), doc, colors);
    }

    /**
     * Copies palette colors into the document for each set whose document color mode is 0, masking
     * off alpha so only 24-bit RGB is stored; a molecule without a document and without any atom
     * or bond set is left alone.
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color bg) {
        MDocument doc = mol.getDocument();
        if (doc == null) {
            if (!mol.hasAtomSet() && !mol.hasBondSet()) {
                return;
            }
            doc = new MDocument(mol);
        }
        // The palette row is chosen from the given background, matching the light/dark choice in
        // getAtomSetColor.
        int t = ColorCollection.isLight(bg) ? 1 : 0;
        for (int i = 0; i < atomSetColors[t].length; i++) {
            Color c = atomSetColors[t][i];
            int cmode = doc.getAtomSetColorMode(i);
            if (c != null && cmode == 0) {
                doc.setAtomSetRGB(i, c.getRGB() & 0xffffff);
            }
        }
        for (int i = 0; i < bondSetColors[t].length; i++) {
            Color c = bondSetColors[t][i];
            int cmode = doc.getBondSetColorMode(i);
            if (c != null && cmode == 0) {
                doc.setBondSetRGB(i, c.getRGB() & 0xffffff);
            }
        }
    }

    public boolean isErrorVisible() {
        return errorVisible;
    }

    public void setErrorVisible(boolean c) {
        this.errorVisible = c;
    }

    public void setOnButton(boolean v) {
        onButton = v;
    }

    public boolean isOnButton() {
        return onButton;
    }

    public double getBoldBondWidth() {
        return boldBondWidth;
    }

    public double getBondLength() {
        return bondLength;
    }

    public double getBondSpacing() {
        // Spacing times 1.54, the same factor getNormalFontSize applies; the default 0.18 gives
        // 0.2772, while getBondSpacingInCCLengthUnit returns the raw value.
        return bondSpacing * 1.54;
    }

    public double getBondSpacingInCCLengthUnit() {
        return bondSpacing;
    }

    public double getBondHashSpacing() {
        return bondHashSpacing;
    }

    public void setBaseFont(final Font f, final Graphics2D graphics) {
        // Stores the settings derived for the new base font; the copy constructor shares
        // baseFontSettings by reference, and this assignment leaves a clone's own field as it was.
        baseFontSettings = baseFontSettings.deriveWithNewBaseFont(f, graphics);
    }

    public FontSettings getBaseFontSettings() {
        return baseFontSettings;
    }

    @Deprecated
    public Font getBaseFont() {
        return baseFontSettings.getFont();
    }

    @Deprecated
    public Font getBaseBoldFont() {
        return baseFontSettings.getBoldFont();
    }

    @Deprecated
    public Font getBaseItalicFont() {
        return baseFontSettings.getItalicFont();
    }

    @Deprecated
    public Font getBaseSmallFont() {
        return baseFontSettings.getSmallFont();
    }

    @Deprecated
    public Font getBaseLabelFont() {
        // Returns the small font, the same as getBaseSmallFont.
        return baseFontSettings.getSmallFont();
    }

    @Deprecated
    public Font getBaseBigBoldFont() {
        return baseFontSettings.getBigBoldFont();
    }

    @Deprecated
    public Font getChargeFont() {
        // Charge text uses the plain base font.
        return baseFontSettings.getFont();
    }

    /**
     * Deprecated because it does nothing.
     *
     * @param f
     */
    @Deprecated
    public void setChargeFont(Font f, Graphics2D graphics) {
    }

    @Deprecated
    public double getChargeFontSize() {
        // Base font size in scene units; the default 10 point font gives 10/18, about 0.556.
        return baseFontSettings.getFont().getSize2D() / DEFAULT_SCALE;
    }

    /**
     * Deprecated
     *
     * @param chargeFontSize
     */
    @Deprecated
    public void setChargeFontSize(double chargeFontSize) {
    }

    public void setBoldBondWidth(double w) {
        boldBondWidth = w;
    }

    public void setBondLength(double l) {
        bondLength = l;
    }

    public void setBondSpacing(double w) {
        bondSpacing = w;
    }

    public void setBondHashSpacing(double w) {
        bondHashSpacing = w;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double w) {
        if (Double.compare(w, 0.064) == 0) {
            this.wireThickness = 0.064;
        } else {
            this.wireThickness = w;
        }
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double w) {
        stickThickness = w;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double r) {
        ballRadius = r;
    }

    public synchronized int getDispopts() {
        return dispopts;
    }

    public synchronized void setDispopts(int f) {
        dispopts = f;
    }

    public synchronized void setDispopts(int f, int mask) {
        // Replaces only the masked bits: with dispopts 1010b, f 0101b and mask 0011b the result is
        // 1001b.
        setDispopts((dispopts & ~mask) | (f & mask));
    }

    public synchronized int getDispoptsExt() {
        return dispoptsExt;
    }

    public synchronized void setDispoptsExt(int dispoptsExt) {
        this.dispoptsExt = dispoptsExt;
    }

    public synchronized void setDispoptsExt(int dispoptsExt, int mask) {
        // Same masked merge as setDispopts(int, int), applied to the extended option word.
        setDispoptsExt((this.dispoptsExt & ~mask) | (dispoptsExt & mask));
    }

    public synchronized boolean isAtomSymbolsVisible3D() {
        return (dispopts & 0x400) != 0;
    }

    public synchronized boolean isImplicitHEnabled() {
        // True for every rendering style that RenderingStyle.lessOrEquals orders at or below
        // STICKS; the implicit H bits are not consulted.
        RenderingStyle style = getRenderingStyle();
        return style.lessOrEquals(RenderingStyle.STICKS);
    }

    public synchronized boolean isImplicitHEnabledWhenCarbon() {
        int opts = dispopts;
        // True when either carbon visibility bit (28 or 29) is set, that is whenever carbon
        // visibility is not the style at index 0.
        return (opts & 0x30000000) > 0;
    }

    public synchronized String getImplicitH() {
        // Bits 0-1 index IMPLICITH_LEVELS.
        return IMPLICITH_LEVELS[dispopts & 3];
    }

    public synchronized void setImplicitH(String s) {
        // An unknown name throws from getImplicitHFlagsOf before dispopts changes; the inner
        // synchronized block is reentrant, since the method already holds the lock.
        int i = getImplicitHFlagsOf(s);
        synchronized (this) {
            dispopts = (dispopts & ~3) | i;
        }
    }

    public synchronized String getColorScheme() {
        // Bits 6-7 give an index from 0 to 3 into COLOR_SCHEMES.
        return COLOR_SCHEMES[(dispopts & 0xc0) >> 6];
    }

    public synchronized void setColorScheme(String s) {
        // Scans from the last name down; a match stores its index in bits 6-7 and leaves bit 8
        // untouched. "atomset", when not in COLOR_SCHEMES, clears the scheme bits and sets bit 8,
        // turning set coloring on; any other name throws IllegalArgumentException and a null name
        // throws NullPointerException.
        int k = COLOR_SCHEMES.length - 1;
        for (; k >= 0; k--) {
            if (s.equals(COLOR_SCHEMES[k])) {
                synchronized (this) {
                    dispopts = (dispopts & ~0xc0) | (k << 6);
                }
                return;
            }
        }
        if (s.equals("atomset")) {
            dispopts = (dispopts & ~0xc0) | 0x100;
        } else {
            throw new IllegalArgumentException("setColorScheme(\"" + s + "\"): bad argument");
        }
    }

    public synchronized boolean isSetColoringEnabled() {
        return (dispopts & 0x100) != 0;
    }

    public synchronized void setSetColoringEnabled(boolean v) {
        if (v) {
            dispopts |= 0x100;
        } else {
            dispopts &= ~0x100;
        }
    }

    public synchronized boolean isAbsLabelVisible() {
        return (dispopts & 0x2000000) != 0;
    }

    public synchronized void setAbsLabelVisible(boolean v) {
        if (v) {
            dispopts |= 0x2000000;
        } else {
            dispopts &= ~0x2000000;
        }
    }

    public synchronized boolean isRLogicVisible() {
        return (dispoptsExt & 0x10) != 0;
    }

    public synchronized void setRLogicVisible(boolean v) {
        if (v) {
            dispoptsExt |= 0x10;
        } else {
            dispoptsExt &= ~0x10;
        }
    }

    @Deprecated
    public synchronized String getRendering() {
        return getRenderingStyle().toString();
    }

    @Deprecated
    public synchronized void setRendering(String s) {
        RenderingStyle style = RenderingStyle.toRenderingStyle(s);
        setRenderingStyle(style);
    }

    public RenderingStyle getRenderingStyle() {
        return RenderingStyle.get(dispopts);
    }

    public void setRenderingStyle(RenderingStyle style) {
        synchronized (this) {
            // RenderingStyle.set returns dispopts with this style's bits replaced; the lock keeps
            // the read-modify-write atomic against the synchronized accessors.
            dispopts = style.set(dispopts);
        }
    }

    public synchronized String getDownWedge() {
        // Bit 20 is the index into DOWNWEDGE_MODES, so only its first two entries can be returned.
        return DOWNWEDGE_MODES[(dispopts & 0x100000) >> 20];
    }

    public synchronized void setDownWedge(String s) {
        // Searches down to index 1 only; a name matching nothing ends with k = 0, so an unknown
        // name selects the first mode instead of throwing.
        int k = DOWNWEDGE_MODES.length - 1;
        for (; k > 0 && !s.equals(DOWNWEDGE_MODES[k]); k--) {
        }
        synchronized (this) {
            dispopts = (dispopts & ~0x100000) | (k << 20);
        }
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean v) {
        valenceErrorVisible = v;
    }

    public boolean isValenceErrorVisibleInView() {
        return valenceErrorVisibleInView;
    }

    public void setValenceErrorVisibleInView(boolean v) {
        valenceErrorVisibleInView = v;
    }

    /**
     * Use {@link #getAtomNumberingType()} instead.
     *
     * @return
     */
    @Deprecated
    public boolean isAtomNumbersVisible() {
        // Any numbering type above 0 counts as visible.
        return getAtomNumberingType() > 0;
    }

    /**Use {@link #setAtomNumberingType(int) setAtomNumberingType(int)} instead.*/
    @Deprecated
    public synchronized void setAtomNumbersVisible(final boolean v) {
        // true maps to type 1 and false to 0, so a previous type 2 or 3 is replaced.
        if (v) {
            setAtomNumberingType(1);
        } else {
            setAtomNumberingType(0);
        }
    }

    public synchronized boolean isAtomPropertiesVisible() {
        return (dispoptsExt & 8) != 0;
    }

    public synchronized void setAtomPropertiesVisible(boolean v) {
        dispoptsExt = v ? dispoptsExt | 8 : dispoptsExt & ~8;
    }

    public synchronized boolean isAtomMappingVisible() {
        return (dispopts & 0x1000) != 0;
    }

    public synchronized void setAtomMappingVisible(boolean v) {
        dispopts = v ? dispopts | 0x1000 : dispopts & ~0x1000;
    }

    public synchronized boolean areLonePairsVisible() {
        return (dispopts & 0x1000000) != 0;
    }

    public synchronized boolean isBondLengthVisible() {
        return (dispopts & 0x2000) != 0;
    }

    public synchronized void setLonePairsVisible(boolean v) {
        dispopts = v ? dispopts | 0x1000000 : dispopts & ~0x1000000;
    }

    public synchronized void setBondLengthVisible(boolean v) {
        dispopts = v ? dispopts | 0x2000 : dispopts & ~0x2000;
    }

    public synchronized boolean areLonePairsAutoCalc() {
        return (dispopts & 0x8000000) != 0;
    }

    public synchronized void setLonePairsAutoCalc(boolean v) {
        dispopts = v ? dispopts | 0x8000000 : dispopts & ~0x8000000;
    }

    public synchronized boolean isGrinvVisible() {
        return (dispopts & 0x200) != 0;
    }

    public synchronized void setGrinvVisible(boolean v) {
        dispopts = v ? dispopts | 0x200 : dispopts & ~0x200;
    }

    public synchronized String getAnyBond() {
        // AnyBondStyle reads its own bits out of dispopts and supplies the name.
        return AnyBondStyle.get(dispopts).toString();
    }

    public synchronized void setAnyBond(String s) {
        dispopts = AnyBondStyle.toAnyBondStyle(s).set(dispopts);
    }

    public synchronized String getCarbonVisibility() {
        // Bits 28-29 index CARBON_VIS_STYLES.
        return CARBON_VIS_STYLES[(dispopts & 0x30000000) >> 28];
    }

    public synchronized void setCarbonVisibility(String s) {
        // getCarbonVisibilityFlagsOf already returns the index shifted to bit 28, so it is ORed in
        // without a further shift.
        int f = getCarbonVisibilityFlagsOf(s);
        synchronized (this) {
            dispopts = (dispopts & ~0x30000000) | f;
        }
    }

    public boolean isSetVisible(int id) {
        // Java uses only the low six bits of a long shift count, so id 64 tests the same bit as id
        // 0; a clear bit means the set is visible.
        return (invisibleSets & (1L << id)) == 0;
    }

    public synchronized int getChiralitySupport() {
        // Bits 14-15 give a level from 0 to 3.
        return (dispopts & 0xc000) >> 14;
    }

    public synchronized void setChiralitySupport(int l) {
        // l is shifted into bits 14-15 without masking, so only values 0 to 3 stay within those
        // two bits.
        dispopts = (dispopts & ~0xc000) | (l << 14);
    }

    public synchronized boolean isEzVisible() {
        return (dispopts & 0x10000) != 0;
    }

    public synchronized void setEzVisible(boolean value) {
        dispopts = value ? dispopts | 0x10000 : dispopts & ~0x10000;
    }

    public synchronized boolean isRgDefinitionVisible() {
        return (dispopts & 0x4000000) != 0;
    }

    public synchronized void setRgDefinitionVisible(boolean v) {
        dispopts = v ? dispopts | 0x4000000 : dispopts & ~0x4000000;
    }

    public boolean areAttachmentPointsVisible() {
        return attachmentPointsVisible;
    }

    public synchronized boolean isCarbonVisible() {
        // Bit 29 of the carbon visibility pair; isCarbonConditionallyVisible reads bit 28 and
        // isCarbonNotVisible needs both bits clear.
        return (dispopts & 0x20000000) != 0;
    }

    public synchronized boolean isCarbonConditionallyVisible() {
        return (dispopts & 0x10000000) != 0;
    }

    public synchronized boolean isCarbonNotVisible() {
        return (dispopts & 0x30000000) == 0;
    }

    public void setAttachmentPointsVisible(boolean v) {
        attachmentPointsVisible = v;
    }

    synchronized List<Object> zsort(MoleculeGraph
                                            mol,
                                    DPoint3[] screenCoords,
                                    List<Object> objs,
                                    CTransform3D tscr) {
        // Depth sorting is done by Threedim; the lock only serializes calls made through this
        // instance.
        return Threedim.zsort(mol, screenCoords, objs, tscr);
    }

    // bit shift things

    public static int getImplicitHFlagsOf(String s) throws IllegalArgumentException {
        // Returns the bare index, since the implicit H level occupies bits 0-1 of dispopts without
        // a shift.
        String[] strs = IMPLICITH_LEVELS;
        for (int i = 0; i < strs.length; i++) {
            if (strs[i].equals(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Illegal implicitH argument \"" + s + "\"");
    }


    @Deprecated
    public static int getAnyBondFlagsOf(String s) throws IllegalArgumentException {
        // Returns the style's ordinal, not its bits placed into dispopts.
        return AnyBondStyle.toAnyBondStyle(s).ordinal();
    }

    public static int getCarbonVisibilityFlagsOf(String s) throws IllegalArgumentException {
        String[] strs = CARBON_VIS_STYLES;
        for (int i = 0; i < strs.length; i++) {
            if (strs[i].equals(s)) {
                // Unlike the implicit H lookup, returns the index already shifted into bits 28-29;
                // index 2 gives 0x20000000.
                return i << 28;
            }
        }
        throw new IllegalArgumentException("Illegal carbonVisibility style \"" + s + "\"");
    }

    /**
     * @param s rendering style name
     * @return dispopts value of the rendering style.
     */
    public static int getRenderingFlagsOf(String s) throws IllegalArgumentException {
        return RenderingStyle.toRenderingStyle(s).toInt();
    }

    public static int getDownWedgeOption(Object name) {
        for (int i = 0; i < DOWNWEDGE_MODES.length; i++) {
            if (DOWNWEDGE_MODES[i].equals(name)) {
                // Only bit 20 survives the mask, so index 1 gives 0x100000 and index 0 or an
                // unknown name gives 0.
                return (i << 20) & 0x100000;
            }
        }
        return 0;
    }

    public synchronized void clearSetPalette() {
        // Clears fonts and thicknesses in place rather than copying, and points both color tables
        // back at the shared defaults, so the next color write copies again.
        for (int i = 0; i < atomSetFonts.length; i++) {
            atomSetFonts[i] = null;
        }
        for (int i = 0; i < bondSetLineThickness.length; i++) {
            bondSetLineThickness[i] = 0;
        }
        atomSetColors = ColorCollection.ALL_ATOMSET_COLORS;
        bondSetColors = ColorCollection.ALL_BONDSET_COLORS;
    }

    public Color getMultipageMarginColor() {
        return multipageMarginColor;
    }

    public void setMultipageMarginColor(Color multipageMarginColor) {
        this.multipageMarginColor = multipageMarginColor;
    }


    /**
     * Get the color collection for this background color.
     * Create instance if required.
     * Registers a new consumer, painter.
     * Companion of removeColorCollectionFromMap().
     */
    public ColorCollection reuseColorCollection(Color bg) {
        // Each call registers one painter on the returned collection, whether new or cached; a
        // matching removeColorCollectionFromMap call must follow, or the entry stays in the map.
        ColorCollection colors = colorCollectionMap.get(bg);
        if (colors == null) {
            colors = new ColorCollection(bg);
            colorCollectionMap.put(bg, colors);
        }
        colors.registerPainter();
        return colors;
    }

    public void removeColorCollectionFromMap(ColorCollection colors) {
        if (colors == null || colorCollectionMap == null) {
            return;
        }
        // Unregisters one painter; the entry is removed, by the collection's own background, only
        // when isUsed then reports false. A null collection or null map is ignored.
        colors.unregisterPainter();
        if (!colors.isUsed()) {
            colorCollectionMap.remove(colors.getBackground());
        }
    }

    public static int getLigandOrderVisibilityFlagsOf(String s) {
        for (int i = 0; i < LIGAND_ORDER_STYLES.length; i++) {
            if (LIGAND_ORDER_STYLES[i].equals(s)) {
                // Returns the bare index for bits 0-1 of dispoptsExt.
                return i;
            }
        }
        throw new IllegalArgumentException("Illegal ligandOrderVisibility style \"" + s + "\"");
    }

    public synchronized String getLigandOrderVisibility() {
        // Bits 0-1 of dispoptsExt index LIGAND_ORDER_STYLES.
        return LIGAND_ORDER_STYLES[dispoptsExt & 3];
    }

    public synchronized void setLigandOrderVisibility(String s) {
        int f = getLigandOrderVisibilityFlagsOf(s);
        synchronized (this) {
            dispoptsExt = (dispoptsExt & ~3) | f;
        }
    }

    @Deprecated
    public boolean isAutomaticFogEnabled() {
        // Always false, independent of bit 0x20, which setAutomaticFogEnabled writes and
        // isDepthCueEnabled reads.
        return false;
    }

    @Deprecated
    public synchronized void setAutomaticFogEnabled(final boolean v) {
        dispoptsExt = v ? dispoptsExt | 0x20 : dispoptsExt & ~0x20;
    }

    public void setAutomaticReactionEnabled(boolean automaticReactionEnabled) {
        this.automaticReactionEnabled = automaticReactionEnabled;
    }

    @Deprecated
    public synchronized boolean isDepthCueEnabled() {
        return (dispoptsExt & 0x20) != 0;
    }

    @Deprecated
    public void setDepthCueEnabled(final boolean v) {
        // Writes bit 0x20; disabling also sets fogFactor to NO_FOG, while enabling leaves the fog
        // factor as it was.
        setAutomaticFogEnabled(v);
        if (!v) {
            setFogFactor(NO_FOG);
        }
    }

    public int getFogFactor() {
        return fogFactor;
    }

    public void setFogFactor(final int factor) {
        this.fogFactor = factor;
    }

    public synchronized boolean isValencePropertyVisible() {
        return (dispoptsExt & 0x40) != 0;
    }

    public synchronized void setValencePropertyVisible(boolean v) {
        dispoptsExt = v ? dispoptsExt | 0x40 : dispoptsExt & ~0x40;
    }

    public boolean isLigandErrorVisible() {
        return (dispoptsExt & 0x80) != 0;
    }

    public synchronized void setLigandErrorVisible(boolean v) {
        dispoptsExt = v ? dispoptsExt | 0x80 : dispoptsExt & ~0x80;
    }

    public boolean isZeroBasedAtomIndexingEnabled() {
        return zeroBasedAtomIndexingEnabled;
    }

    public void setZeroBasedAtomIndexingEnabled(boolean enabled) {
        this.zeroBasedAtomIndexingEnabled = enabled;
    }

    /**
     * @param type 0 - Atom numbering off, 1 - Sequential numbering if the molecule has no number, zero-based else, 2 - zero based sequential numbering, 3 - ELN based numbering
     */
    public void setAtomNumberingType(int type) {
        this.atomNumberingType = type;
    }

    /**
     * @return 0 - Atom numbering off, 1 - Sequential numbering if the molecule has no number, zero-based else, 2 - zero based sequential numbering, 3 - ELN based numbering
     */
    public int getAtomNumberingType() {
        return atomNumberingType;
    }

    public synchronized String getCoordinateBondStyle() {
        return CoordinateBondStyle.get(this.dispoptsExt).toString();
    }

    public synchronized void setCoordinateBondStyle(String s) {
        // The name is upper-cased before valueOf, so matching ignores case; the chosen style
        // writes its own bits into dispoptsExt.
        this.dispoptsExt = CoordinateBondStyle.valueOf(StringUtil.toUpperCase(s)).set(this.dispoptsExt);
    }

    public synchronized String getCoordinateBondStyleAtMulticenter() {
        return CoordinateBondOnMulticenterStyle.get(this.dispoptsExt).toString();
    }

    public synchronized void setCoordinateBondStyleAtMulticenter(String s) {
        this.dispoptsExt = CoordinateBondOnMulticenterStyle.valueOf(StringUtil.toUpperCase(s)).set(this.dispoptsExt);
    }

    public synchronized void setPeptideDisplaySettings(String type) {
        // Only the exact string "1-letter" selects value 0; any other string selects the
        // three-letter display in bit 10.
        int value = type.equals("1-letter") ? 0 : 1;

        dispoptsExt = (dispoptsExt & ~0x400) | (value << 10);
    }

    private synchronized int getPeptideDisplaySettings() {
        // Bit 10 of dispoptsExt: 0 means one-letter, 1 three-letter display.
        return (dispoptsExt & 0x400) >> 10;
    }

    public boolean isThreeLetterPeptideDisplay() {
        return getPeptideDisplaySettings() == 1;
    }

    public boolean isOneLetterPeptideDisplay() {
        return getPeptideDisplaySettings() == 0;
    }

    public String getOneLetterFormatOfPeptide(String str) {
        // Names missing from the map come back unchanged; getFontForPeptideIfPeptide relies on
        // this to tell known three-letter names from others.
        if (threeLetterToOneLetterPeptideMap.containsKey(str)) {
            return threeLetterToOneLetterPeptideMap.get(str);
        }

        return str;
    }

    public synchronized boolean isLonePairsAsLine() {
        return (dispoptsExt & 0x800) != 0;
    }

    public synchronized void setLonePairsAsLine(boolean v) {
        dispoptsExt = v ? dispoptsExt | 0x800 : dispoptsExt & ~0x800;
    }

    public synchronized boolean isChargeWithCircle() {
        return (dispoptsExt & 0x1000) != 0;
    }

    public synchronized void setChargeWithCircle(boolean v) {
        dispoptsExt = v ? dispoptsExt | 0x1000 : dispoptsExt & ~0x1000;
    }

    public void setAminoAcidMode(boolean mode) {
        this.aminoAcidMode = mode;
    }

    public boolean isAminoAcidModeOn() {
        return aminoAcidMode;
    }

    public void setAminoAcidBondColoringEnabled(boolean b) {
        this.aminoAcidBondColoringEnabled = b;
    }

    public boolean isAminoAcidBondColoringEnabled() {
        return aminoAcidBondColoringEnabled;
    }

    public boolean isMPVisible() {
        return mpVisible;
    }

    public void setMPVisible(boolean b) {
        this.mpVisible = b;
    }

    /**
     * Converting Atom Size To Font Size (pt)
     *
     * @param aSize CCLen Unit
     *
     * @return Font Size (pt)
     */
    public static double convertAtomSizeToFontSize(double aSize) {
        // Scales 10 points by the ratio to DEFAULT_ATOM_SIZE and snaps results within 1e-5 of 10
        // to exactly 10; an atom size of 0.5 gives 14.
        double fSize = BASE_FONT_SIZE * (aSize / DEFAULT_ATOM_SIZE);
        if (Math.abs(fSize - BASE_FONT_SIZE) < 0.00001) {
            fSize = BASE_FONT_SIZE;
        }
        return fSize;
    }

    /**
     * Converting Font Size (pt) to Atom Size
     *
     * @param fSize Font Size (pt)
     *
     * @return CCLen Unit
     */
    public static double convertFontSizeToAtomSize(double fSize) {
        // Inverse of convertAtomSizeToFontSize: 12 points gives about 0.4286, and results within
        // 1e-5 of the default snap to DEFAULT_ATOM_SIZE.
        double aSize = DEFAULT_ATOM_SIZE * (fSize / BASE_FONT_SIZE);
        if (Math.abs(aSize - DEFAULT_ATOM_SIZE) < 0.00001) {
            aSize = DEFAULT_ATOM_SIZE;
        }
        return aSize;
    }

    /**
     * Converting Pt size to CCUnit size
     *
     * @param ptSize Point unit
     *
     * @return CCUnit
     */
    public static double convertPtToCCUnitSize(double ptSize) {
        // Divides by DEFAULT_SCALE (18), so 36 points is 2 units; convertCCUnitToPtSize multiplies
        // back.
        return ptSize / DEFAULT_SCALE;
    }

    /**
     * Converting CCUnit size to Pt size
     *
     * @param ccSize CCUnit
     *
     * @return Point unit
     */
    public static double convertCCUnitToPtSize(double ccSize) {
        return ccSize * DEFAULT_SCALE;
    }

    /**
     * Converting between CCUnit size and FontSize
     * the same like convertAtomSizeToFontSize
     *
     * @param bSize CCLen unit
     *
     * @return font size
     *
     * @see #convertAtomSizeToFontSize(double)
     * @see #convertFontSizeToCCUnitSize(double)
     */
    public static double convertCCUniutSizeToFontSize(double bSize) {
        return convertAtomSizeToFontSize(bSize);
    }

    /**
     * Converting between FontSize and CCUnitSize
     * the same as convertFontSizeToAtomSize
     *
     * @param fSize Font Size (pt)
     *
     * @return CCLen unit
     *
     * @see #convertCCUniutSizeToFontSize(double)
     * @see #convertFontSizeToAtomSize(double)
     */
    public static double convertFontSizeToCCUnitSize(double fSize) {
        return convertFontSizeToAtomSize(fSize);
    }

    public void setPngTransparency(boolean b) {
        pngTransparency = b;
    }

    public boolean getPngTransparency() {
        return pngTransparency;
    }

    public double getBondLengthScaleModifier() {
        // A bond length of 42 gives 1.5, and the default 28 gives 1.0.
        return bondLength / DEFAULT_BOND_LENGTH;
    }

    public double getLineThicknessForScale(double scale) {
        // Reads the current thicknesses and dispopts, then applies the static mapping below.
        return getLineThickness(scale, getWireThickness(), getStickThickness(), getDispopts());
    }

    // thread-safe

    /**
     * Returns the thickness (pixel width) to paint bonds for the given
     * scale and molecule rendering settings.
     * Thickness values below 1 are reduced by a cubic polynomial.
     *
     * @param mag the scale factor
     * @param wirew value of <tt>wireThickness</tt>
     * @param stickw value of <tt>stickThickness</tt>
     * @param opts the dispopts
     *
     * @return the thickness of bonds
     */
    public static double getLineThickness(final double mag, double wirew, double stickw, int opts) {
        RenderingStyle style = RenderingStyle.get(opts);
        // Wireframe uses the wire width, every other style the stick width, times the scale; stick
        // 0.1 at scale 18 gives 1.8 and is left as is.
        double w = (style.equals(RenderingStyle.WIREFRAME) ? wirew : stickw) * mag;
        //clipping
        if (w < 1d) {
            // With a = .85 the polynomial is 3.8w - 5.6w^2 + 2.8w^3, which equals 1 with slope 1
            // at w = 1, so it joins the linear range smoothly; w = 0.64 (wire 0.064 at scale 10)
            // becomes about 0.872, and w = 0.5 becomes 0.85.
            final double a = .85d;
            w = ((8 * a - 3) + (8 - 16 * a) * w + (8 * a - 4) * w * w) * w;
        }
        return w;
    }

    public boolean isVisibleObject(final MObject mo, final MDocument doc) {
        if (doc == null) {
            return true;
        }
        MoleculeGraph moleculeGraph = doc.getMainMoleculeGraph();
        // Only an extra object of an RgMolecule document with R-group definitions hidden can be
        // reported invisible, and only when it is not among the root molecule's objects.
        if (doc.isExtraObject(mo) && moleculeGraph instanceof RgMolecule && !isRgDefinitionVisible()) {
            Molecule root = ((RgMolecule) moleculeGraph).getRoot();
            return root.getAllObjects().contains(mo);
        } else {
            return true;
        }
    }

    /**
     * Sets the <tt>marginSize</tt> property. (Default is 10).
     *
     * @param size the size in scene coordinates.
     */
    public void setMarginSize(double size) {
        this.marginSize = size;
    }

    /**
     * @return the size of the margin in scene coordinates
     */
    public double getMarginSize() {
        return marginSize;
    }

    static Font getFontForPeptideIfPeptide(MolPainterCommon common, MolAtom a, Font currentFont) {
        String s = a.getSymbol();

        // Applies only to Sgroup atoms with no set font, in one-letter mode, whose symbol maps to
        // a different one-letter name; the result uses the base font's name and integer size in
        // bold italic.
        if (a instanceof SgroupAtom && currentFont == null && common.isOneLetterPeptideDisplay() && !s.equals(common.getOneLetterFormatOfPeptide(s))) {
            return new Font(common.getBaseFontSettings().getFont().getName(), Font.BOLD | Font.ITALIC, common.getBaseFontSettings().getFont().getSize());
        } else {
            return currentFont;
        }
    }

    /**
     * Arithmetic calculation.
     *
     * @param scale with screen resolution correction factor
     *
     * @return scale without screen resolution correction factor
     */
    public static double removeResolutionCorrectionFromScale(double scale) {
        // Divides by the screen factor, undoing correctWithScreenResolution; without a display
        // both are identity.
        return scale / SCREEN_RESOLUTION_CORRECTION;
    }

    /**
     * Arithmetic calculation.
     *
     * @param scale without screen resolution correction factor
     *
     * @return scale with screen resolution correction factor
     */
    public static double correctWithScreenResolution(double scale) {
        return scale * SCREEN_RESOLUTION_CORRECTION;
    }

    public void setHalfColoringOfUnselectedBond(boolean set) {
        halfColoringOfUnselectedBond = set;
    }

    public boolean isHalfColoringOfUnselectedBond() {
        return halfColoringOfUnselectedBond;
    }

    public float getStereoFontRatio() {
        return stereoFontRatio;
    }

    public void setStereoFontRatio(float stereoFontRatio) {
        // Clamps to 0.1..1; NaN fails both tests and is stored unchanged.
        if (stereoFontRatio < MIN_STEREO_FONT_RATIO) {
            stereoFontRatio = MIN_STEREO_FONT_RATIO;
        } else if (stereoFontRatio > 1) {
            stereoFontRatio = 1;
        }
        this.stereoFontRatio = stereoFontRatio;
    }
}
