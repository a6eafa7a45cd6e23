/*
 * Renders a molecule into an image object, driven by a textual option string whose settings are
 * kept between exports. parseOption reads one option token at a given position and returns the
 * index where reading should resume. open fills in a missing width or height from the other side,
 * or with a 200-pixel square. convert holds the molecule's lock while it works. It merges document
 * GUI properties and set-coloring settings into the options, prepares a 2D copy of the molecule
 * and configures a MolPainter in initPainter, which settles scale and size. It then creates the
 * empty image and paints onto it. makeImage and doExportImage are the image-creation and encoding
 * hooks; the base versions build an empty background and return null.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.ColorParser;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modules.CreateImage;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.LegacyDisplayOptions;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MFont;
import beldetia.util.ImageExportUtil;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.io.IOException;
import java.util.Properties;

/**
 * Every export option is held in a field, and options from one open stay in force for later opens
 * and conversions on the same instance.
 */
public class ImageExport extends MolExportModule {
    
    /**
     * Option token for headless mode; it is matched exactly, not as a prefix.
     */
    private static final String HEADLESSPARAM = "headless";
    /**
     * Side length in pixels used for both width and height when open finds neither a size nor a
     * scale.
     */
    protected final int DEFAULT_SIZE = 200;
    /**
     * Lower bound applied to a parsed marginSize option; for example, marginSize1 stores 2.0.
     */
    private static final int MIN_MARGINSIZE = 2;

    /**
     * Built from a #rrggbb or #aarrggbb option; null lets initPainter pick opaque white or fully
     * transparent white.
     */
    protected Color backgroundColor;
    /**
     * When true, preconvert exports the molecule as mrv text into molSource; the nosource option
     * clears it.
     */
    public boolean saveSource = true;
    public boolean compressionEnabled = false;
    /**
     * Set by compressionLevel_N through Integer.parseInt, so a non-numeric N surfaces as
     * NumberFormatException rather than IllegalArgumentException.
     */
    public int qualityValue = 90;
    private boolean aminoAcidBondColoringEnabled;
    private boolean absLabelVisible;
    private AnyBondStyle anybond;
    private MFont atomFont;
    private boolean atommapVisible;
    /**
     * Holds 0, 1 or 2; anum sets 1, and atomNumberingType<n> accepts only those three values.
     */
    private int atomNumberingType;
    private boolean atompropsVisible;
    /**
     * Indexed by set number from setcolors:aN entries; there are 64 slots, and null slots are
     * skipped when colors are applied.
     */
    private Color[] atomSetColors;
    private double atomSize;
    private boolean atomSymbolVisible;
    /**
     * ARGB code of the background, where -1 is opaque white; initPainter may rewrite it before
     * makeImage reads it.
     */
    private int backgroundColorCode;
    private double ballRadius;
    private boolean bondLengthVisible;
    private Color[] bondSetColors;
    private double boldBondWidth;
    private double bondLength;
    private double bondSpacing;
    private double bondHashSpacing;
    /**
     * Pre-shifted display-option bits: the index of the cv_ style in CARBON_VIS_STYLES shifted
     * left by 28.
     */
    private int carbonVisibility;
    protected boolean chargeWithCircle;
    /**
     * Pre-shifted bits: the index of the chiral_ value in RS_OPTIONS shifted left by 14; 0 leaves
     * these bits clear.
     */
    private int chiralitySupport;
    /**
     * Stays -1 until a color scheme name is parsed, then holds its index shifted left by 6; for
     * example, index 2 gives 128.
     */
    private int colorScheme;
    private String coordinateBondStyle;
    private String coordinateBondStyleAtMulticenter;
    private boolean downwedge_mdl;
    private Color[] extraLabelSetColors;
    private boolean ezVisible;
    private boolean mpVisible;
    private double marginSize;
    private int fogFactor;
    private boolean grinvVisible;
    protected boolean headless;
    /**
     * Positive once a scale option was given or initPainter computed one; -1 means no scale yet.
     */
    protected double imageScale;
    /**
     * True when imageScale was fitted to the image rather than given by the scale option, so the
     * next initPainter fits it again instead of reusing it.
     */
    private boolean imageScaleComputed;
    /**
     * Only width and height are used; -1 marks a side not yet given.
     */
    private Rectangle imageSize;
    /**
     * Index into IMPLICITH_LEVELS from an H_ option; -1 makes initPainter use 2.
     */
    private int implicitH;
    private boolean isPeptideDisplayWithOneLetterAbbreviation;
    private boolean ligandErrorVisible;
    private String ligandOrderVisible;
    private boolean lonepairAutoCalc;
    private boolean lonepairsAsLine;
    private boolean lonepairsVisible;
    /**
     * Upper cap on the scale, set by maxscale; 0 or less means no cap.
     */
    private double maxScale = 0.0;
    /**
     * Holds the mrv text of the last converted molecule when saveSource is on, otherwise an empty
     * string.
     */
    private String molSource = "";
    /**
     * Stays null until a rendering style name is parsed; initPainter then falls back to wireframe.
     */
    private RenderingStyle renderingStyle;
    private boolean rgroupsVisible;
    private boolean rlogicVisible;
    private boolean setColoringEnabled;
    private double stickThickness;
    protected boolean transparency;
    private boolean valenceErrorVisible;
    private boolean valencePropVisible;
    private double wireThickness;
    private boolean zeroBasedAtomIndexing;
    
    protected boolean isInitialized = false;
    
    @Override
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        // Defaults are restored only before the first open, so a later open, such as the one from
        // openWithFormat, adds to or overrides what is already set.
        if (!isInitialized) {
            setDefaultExportProperties();
        }
        super.open(fmtopts, props);
        isInitialized = true;
        /* Set defaults of missing values */
        Rectangle d = imageSize;
        // A missing side copies the given one; for example, w300 alone yields 300x300.
        if (d.width < 0 && d.height >= 0) {
            d.width = d.height;
        }
        if (d.height < 0 && d.width >= 0) {
            d.height = d.width;
        }
        // With no size and no scale the image becomes a DEFAULT_SIZE square. With a scale but no
        // size, both sides stay -1 and initPainter sizes the image to the drawing.
        if (d.width < 0 && imageScale < 0) {
            d.height = DEFAULT_SIZE;
            d.width = DEFAULT_SIZE;
        }
        return null;
    }
    
    /** Resets the export options to their default values. */
    private void setDefaultExportProperties() {
        // saveSource, compressionEnabled, qualityValue, maxScale, molSource and imageScaleComputed
        // are not reset here, so they keep their initializer values or values from earlier
        // options.
        aminoAcidBondColoringEnabled = true;
        absLabelVisible = false;
        anybond = AnyBondStyle.AUTO;
        atomFont = null;
        atomNumberingType = 0;
        atomSetColors = null;
        atomSize = 0.4;
        atomSymbolVisible = true;
        atommapVisible = false;
        atompropsVisible = false;
        backgroundColor = null;
        backgroundColorCode = -1;
        ballRadius = 0.5;
        bondLengthVisible = false;
        bondSetColors = null;
        boldBondWidth = 5.0;
        bondLength = 28.0;
        bondSpacing = 0.18;
        bondHashSpacing = 0.15;
        // Equals the cv_ bits for style index 1, which is 1 << 28.
        carbonVisibility = 0x10000000;
        chargeWithCircle = false;
        chiralitySupport = 0;
        colorScheme = -1;
        coordinateBondStyle = "arrow";
        coordinateBondStyleAtMulticenter = "hashed";
        downwedge_mdl = true;
        extraLabelSetColors = null;
        ezVisible = false;
        mpVisible = false;
        marginSize = 10.0;
        fogFactor = 0;
        grinvVisible = false;
        headless = false;
        // -1 marks the scale and both sides as unset; open and initPainter test for negatives.
        imageScale = -1.0;
        imageSize = new Rectangle(-1, -1);
        implicitH = -1;
        isPeptideDisplayWithOneLetterAbbreviation = false;
        ligandErrorVisible = false;
        ligandOrderVisible = "showOnlyWithDefinition";
        lonepairAutoCalc = true;
        lonepairsAsLine = false;
        lonepairsVisible = false;
        renderingStyle = null;
        rgroupsVisible = true;
        rlogicVisible = true;
        setColoringEnabled = false;
        stickThickness = 0.1;
        transparency = false;
        valenceErrorVisible = false;
        valencePropVisible = false;
        wireThickness = 0.064;
        zeroBasedAtomIndexing = false;
    }

    /**
     * Named options are tried first, then super.parseOption, then the single-letter w, h and #
     * forms. Returning index unchanged means nothing was consumed.
     */
    @Override
    protected int parseOption(String opts, int index) throws IllegalArgumentException {
        int i = index;
        int j;

        String lopt;
        // The token lopt runs to the first space, comma, newline, carriage return or tab, or to
        // the end of the string; for example, at "scale20,w300" it is "scale20".
        for (j = i; j < opts.length(); j++) {
            char c = opts.charAt(j);
            if (" ,\n\r\t".indexOf(c) >= 0)
                break;
        }
        lopt = opts.substring(i, j);

        // An H_ value not found in IMPLICITH_LEVELS is not an error; returning i leaves the token
        // unconsumed.
        if (lopt.startsWith("H_")) {
            String s = lopt.substring(2);
            if ((j = findArrayIndex(s, DispOptConsts.IMPLICITH_LEVELS)) >= 0) {
                implicitH = j;
                return i + lopt.length();
            }
            return i;
        }

        // Exact, case-sensitive matches against the color-scheme and rendering-style name tables.
        if ((j = findArrayIndex(lopt, DispOptConsts.COLOR_SCHEMES)) >= 0) {
            colorScheme = (j >= 0) ? (j << 6) : -1;
            return i + lopt.length();
        }
        if ((j = findArrayIndex(lopt, RenderingStyle.styles())) >= 0) {
            renderingStyle = (j >= 0) ? RenderingStyle.values()[j] : null;
            return i + lopt.length();
        }

        // The prefix is followed by colon-separated pairs, key then color; for example,
        // setcolors:a1:<color>:b3:<color> sets atom set 1 and bond set 3. Each such option
        // replaces all three arrays, dropping colors set by an earlier setcolors option.
        if (lopt.startsWith("setcolors:")) {
            setColoringEnabled = true;
            MStringTokenizer mst = new MStringTokenizer(lopt.substring(10), ':', '\0');
            atomSetColors = new Color[64];
            bondSetColors = new Color[64];
            extraLabelSetColors = new Color[64];
            while (mst.hasMoreTokens()) {
                String s = mst.nextToken();
                // The digits after the key letter select the slot through readSetSeq; a slot
                // outside 0-63 throws ArrayIndexOutOfBoundsException.
                if (s.startsWith("a")) {
                    int seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    atomSetColors[seq] = c;
                } else if (s.startsWith("b")) {
                    int seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    bondSetColors[seq] = c;
                } else if (s.startsWith("l")) {
                    int seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    extraLabelSetColors[seq] = c;
                } else {
                    throw new IllegalArgumentException(
                        "setcolors:" + s + " is neither an atom (a) nor a bond (b) set color definition");
                }
            }
            return i + lopt.length();
        }
        // A bare setcolors, without a colon list, only turns set coloring on and keeps any
        // existing set colors. Throughout this method, a result past i from nextOpt is treated as
        // a match.
        if ((j = nextOpt(opts, i, "setcolors")) > i) {
            setColoringEnabled = true;
            return j;
        }

        // The value must equal an RS_OPTIONS entry exactly; any other value throws instead of
        // being skipped.
        if (lopt.startsWith("chiral_")) {
            int l = -1;
            String s = lopt.substring(7);
            for (int k = 0; k < DispOptConsts.RS_OPTIONS.length; k++)
                if (DispOptConsts.RS_OPTIONS[k].equals(s)) {
                    l = k << 14;
                    break;
                }
            if (l < 0)
                throw new IllegalArgumentException("Bad chirality support value \"" + s + "\"");
            chiralitySupport = l;
            return i + lopt.length();
        }
        // Conversion of the suffix, including unknown values, is left to
        // AnyBondStyle.toAnyBondStyle.
        if (lopt.startsWith("anybond_")) {
            final int plength = "anybond_".length();
            String s = lopt.substring(plength);
            anybond = AnyBondStyle.toAnyBondStyle(s);
            return i + lopt.length();
        }
        if (lopt.startsWith("downwedge_")) {
            final int plength = "downwedge_".length();
            String s = lopt.substring(plength);
            // The suffix is first normalized by LegacyDisplayOptions.convert; after that, only mdl
            // or daylight is accepted.
            if (LegacyDisplayOptions.convert(s).equals("mdl"))
                downwedge_mdl = true;
            else if (LegacyDisplayOptions.convert(s).equals("daylight"))
                downwedge_mdl = false;
            else {
                throw new IllegalArgumentException("Bad down wedge style value \"" + s + "\"");
            }
            return i + lopt.length();
        }

        // Any parsable number is stored, so a zero or negative maxscale switches the cap off.
        if (lopt.startsWith("maxscale")) {
            try {
                maxScale = Double.valueOf(lopt.substring("maxscale".length()));
                return i + lopt.length();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad maxscale parameter \"" + lopt.substring("maxscale".length()) + "\"");
            }
        }

        // Only a positive number is accepted; for example, scale20 sets imageScale to 20 and marks
        // it as user-given, so initPainter will not refit it. Zero, negative or unparsable values
        // fall through to the exception.
        if (lopt.startsWith("scale")) {
            try {
                double scale = Double.valueOf(lopt.substring("scale".length()));
                if (scale > 0.0) {
                    imageScale = scale;
                    imageScaleComputed = false;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException("Bad scale parameter \"" + lopt.substring("scale".length()) + "\"");
        }
        // A pt suffix gives a font size that MolPainterCommon converts to an atom size, as in
        // atsiz12pt; without the suffix the number is used directly. Either way the final value
        // must be positive.
        if (lopt.startsWith("atsiz")) {
            boolean inPoints = false;
            String sizeString;
            if (lopt.endsWith("pt")) {
                sizeString = lopt.substring("atsiz".length(), lopt.length() - 2);
                inPoints = true;
            } else {
                sizeString = lopt.substring("atsiz".length());
            }
            try {
                double x = Double.valueOf(sizeString);
                if (inPoints) {
                    x = MolPainterCommon.convertFontSizeToAtomSize(x);
                }
                if (x > 0.0) {
                    atomSize = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException("Bad atom size (atsiz) parameter \"" + lopt.substring("atsiz".length()) + "\"");
        }
        // Accepts an integer from 0 to 100 inclusive; fogFactor101 or fogFactorx throws.
        if (lopt.startsWith("fogFactor")) {
            try {
                int f = Integer.valueOf(lopt.substring("fogFactor".length()));
                if (f >= 0 && f <= 100) {
                    fogFactor = f;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException(
                    "Bad fogFactor parameter: \"" + lopt.substring("fogFactor".length()) + "\". It has to be between 0 and 100");
        }
        if (lopt.startsWith("boldbondw")) {
            try {
                double x = Double.valueOf(lopt.substring("boldbondw".length()));
                if (x > 0.0) {
                    boldBondWidth = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException(
                    "Bad bold bond width (boldbondw) parameter \"" + lopt.substring("boldbondw".length()) + "\"");
        }
        if (lopt.startsWith("bondl")) {
            try {
                double x = Double.valueOf(lopt.substring("bondl".length()));
                if (x > 0.0) {
                    bondLength = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException("Bad bond length (bondl) parameter \"" + lopt.substring("bondl".length()) + "\"");
        }
        // bondw sets bondSpacing, while boldbondw sets the bold bond width; the prefixes do not
        // overlap.
        if (lopt.startsWith("bondw")) {
            try {
                double x = Double.valueOf(lopt.substring("bondw".length()));
                if (x > 0.0) {
                    bondSpacing = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException("Bad bond width (bondw) parameter \"" + lopt.substring("bondw".length()) + "\"");
        }
        // Zero is accepted and then raised to MIN_MARGINSIZE; only negative or unparsable values
        // throw. For example, marginSize0 stores 2.0 and marginSize15 stores 15.0.
        if (lopt.startsWith("marginSize")) {
            try {
                double x = Double.valueOf(lopt.substring("marginSize".length()));
                if (x >= 0.0) {
                    marginSize = Math.max(x, (double) MIN_MARGINSIZE);
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException(
                    "Bad margin size (margin) parameter \"" + lopt.substring("marginSize".length()) + "\"");
        }
        if (lopt.startsWith("bondHashSpacing")) {
            try {
                double x = Double.valueOf(lopt.substring("bondHashSpacing".length()));
                if (x > 0.0) {
                    bondHashSpacing = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException(
                    "Bad bond hash spacing (bondHashSpacing) parameter \"" + lopt.substring("bondHashSpacing".length()) + "\"");
        }
        if (lopt.startsWith("wireThickness")) {
            final int plength = "wireThickness".length();
            try {
                double x = Double.valueOf(lopt.substring(plength));
                if (x > 0.0) {
                    wireThickness = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException(
                    "Bad bond thickness in wireframe mode (wireThickness) parameter \"" + lopt.substring(plength) + "\"");
        }
        if (lopt.startsWith("stickThickness")) {
            final int plength = "stickThickness".length();
            try {
                double x = Double.valueOf(lopt.substring(plength));
                if (x > 0.0) {
                    stickThickness = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException(
                    "Bad stick diamater for ball and stick mode (stickThickness) parameter \"" + lopt.substring(plength) + "\"");
        }
        if (lopt.startsWith("ballRadius")) {
            final int plength = "ballRadius".length();
            try {
                double x = Double.valueOf(lopt.substring(plength));
                if (x > 0.0) {
                    ballRadius = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException(
                    "Bad ball radius for ball and stick mode (ballRadius) parameter \"" + lopt.substring(plength) + "\"");
        }
        // Plain flags follow: each sets one field and returns the position given by nextOpt.
        if ((j = nextOpt(opts, i, "transbg")) > i) {
            transparency = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "noantialias")) > i) {
            // accepted but ignored, MolPainter does not need it
            return j;
        }
        if ((j = nextOpt(opts, i, "amap")) > i) {
            atommapVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "nosource")) > i) {
            saveSource = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "noatsym")) > i) {
            atomSymbolVisible = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "disableAminoAcidBondColoring")) > i) {
            aminoAcidBondColoringEnabled = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "anum")) > i) {
            atomNumberingType = 1;
            return j;
        }
        // Unlike the flags above, the number is read from lopt and the return value is the end of
        // lopt.
        if ((j = nextOpt(opts, i, "atomNumberingType")) > i) {
            try {
                int x = Integer.valueOf(lopt.substring("atomNumberingType".length()));
                if (x >= 0 && x < 3) {
                    atomNumberingType = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // ignore
            }
            throw new IllegalArgumentException(
                    "Bad atom numbering type (atomNumberingType) parameter \"" + lopt.substring("atomNumberingType".length()) + "\"");
        }
        if ((j = nextOpt(opts, i, "aprop")) > i) {
            atompropsVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "valprop")) > i) {
            valencePropVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "liganderr")) > i) {
            ligandErrorVisible = true;
            return j;
        }

        // Tried before lp so the longer name is tested first; it also turns off automatic
        // lone-pair calculation.
        if ((j = nextOpt(opts, i, "lpexpl")) > i) {
            lonepairAutoCalc = false;
            lonepairsVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "lp")) > i) {
            lonepairsVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "ez")) > i) {
            ezVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "mp")) > i) {
            mpVisible = true;
            return j;
        }

        if ((j = nextOpt(opts, i, "grinvVisible")) > i) {
            grinvVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "bondLengthVisible")) > i) {
            bondLengthVisible = true;
            return j;
        }

        if ((j = nextOpt(opts, i, "valenceErrorVisible")) > i) {
            valenceErrorVisible = true;
            return j;
        }

        if ((j = nextOpt(opts, i, "absLabelVisible")) > i) {
            absLabelVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "noRGroups")) > i) {
            rgroupsVisible = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "noRLogic")) > i) {
            rlogicVisible = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "zeroBasedAtomIndexing")) > i) {
            zeroBasedAtomIndexing = true;
            return j;
        }
        // A font description may contain spaces: if the token is followed by a space, the value
        // runs on to the next comma, newline, carriage return or tab. The text after atomFont:
        // becomes an MFont only if it contains a hyphen; otherwise any earlier font is cleared.
        if (lopt.startsWith("atomFont:")) {
            int k = i + lopt.length();
            if ((k < opts.length()) && opts.charAt(k) == " ".charAt(0)) {
                for (j = k; j < opts.length(); j++) {
                    char c = opts.charAt(j);
                    if (",\n\r\t".indexOf(c) >= 0)
                        break;
                }
                k = j;
            }
            lopt = opts.substring(i + "atomFont".length() + 1, k);
            if (lopt.contains("-")) {
                atomFont = new MFont(lopt);
            } else {
                atomFont = null;
            }
            return k;
        }
        // The value must match a CARBON_VIS_STYLES entry exactly; index k becomes k << 28, so
        // index 1 gives 0x10000000, the default.
        if (lopt.startsWith("cv_")) {
            int l = -1;
            final int plength = "cv_".length();
            String s = lopt.substring(plength);
            for (int k = 0; k < DispOptConsts.CARBON_VIS_STYLES.length; k++)
                if (DispOptConsts.CARBON_VIS_STYLES[k].equals(s)) {
                    l = k << 28;
                    break;
                }
            if (l < 0)
                throw new IllegalArgumentException("Incorrect carbon visibility style value \"" + s + "\"");
            carbonVisibility = l;
            return i + lopt.length();
        }

        // Any value is stored as given, except withDef in any letter case, which is expanded to
        // the default name.
        if (lopt.startsWith("ligandOrderVisibility_")) {
            String val = lopt.substring("ligandOrderVisibility_".length());
            if (val.equalsIgnoreCase("withDef")) {
                val = "showOnlyWithDefinition";
            }
            ligandOrderVisible = val;
            return i + lopt.length();
        }
        // Only solid, in any letter case, is kept; every other value becomes arrow. The result is
        // stored in lower case.
        if (lopt.startsWith("coordBondStyle_")) {
            String val = lopt.substring("coordBondStyle_".length());
            if (!val.equalsIgnoreCase("solid"))
                val = "arrow";
            coordinateBondStyle = StringUtil.toLowerCase(val);
            return i + lopt.length();
        }
        // Same rule as above, with hashed as the fallback.
        if (lopt.startsWith("coordBondStyleAtMulticenter_")) {
            String val = lopt.substring("coordBondStyleAtMulticenter_".length());
            if (!val.equalsIgnoreCase("solid"))
                val = "hashed";
            coordinateBondStyleAtMulticenter = StringUtil.toLowerCase(val);
            return i + lopt.length();
        }

        // The two compression branches do not return here, so parsing continues below with
        // super.parseOption and the single-letter forms.
        if (lopt.equals("compressionEnabled")) {
            compressionEnabled = true;
        } else if (lopt.startsWith("compressionLevel_")) {
            String sub = lopt.substring("compressionLevel_".length());
            qualityValue = Integer.parseInt(sub);
        } else if (lopt.equals("lonePairsAsLine")) {
            lonepairsAsLine = true;
            return i + lopt.length();
        } else if (lopt.equals("chargeWithCircle")) {
            switchOnChargeWithCircle();
            return i + lopt.length();
        } else if (lopt.equals("oneLetterPeptideDisplay")) {
            isPeptideDisplayWithOneLetterAbbreviation = true;
            return i + lopt.length();
        } else if (lopt.equals(HEADLESSPARAM)) {
            headless = true;
            return i + lopt.length();
        }

        // The parent module gets the token next; any change in position means it consumed
        // something.
        int ii = super.parseOption(opts, i);
        if (ii != i)
            return ii;

        // Single-letter forms are decided by the first character only; for example, w300 sets
        // width 300 and h150 sets height 150. Any other character returns i unchanged.
        char c = opts.charAt(i);

        if (c == "w".charAt(0)) {
            j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10, "Image width (w)");
            if (k < 0)
                throw new IllegalArgumentException("Negative image width (w)");
            i = j;
            imageSize.width = (int) k;
        } else if (c == "h".charAt(0)) {
            j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10, "Image height (h)");
            if (k < 0)
                throw new IllegalArgumentException("Negative image height (h)");
            i = j;
            imageSize.height = (int) k;
        } else if (c == '#') {
            j = findEndHex(opts, i + 1);
            long k = readLong(opts, i + 1, j, 16, "Color");
            int w = j - i - 1;
            if (k < 0 || k > 0xffffffffL || (w != 6 && w != 8))
                throw new IllegalArgumentException("Invalid color specification \"" + opts.substring(i, j) + "\"");
            backgroundColorCode = (int) k;
            if (w == 6)
                backgroundColorCode |= 0xff000000;
            backgroundColor = new Color(backgroundColorCode, w != 6);
            i = j;
        }

        return i;
    }

    /**
     * Overridable hook for the chargeWithCircle option.
     */
    protected void switchOnChargeWithCircle() {
        chargeWithCircle = true;
    }

    public String modifyFormat(String origformat) {
        return origformat;
    }

    public byte[] doExportImage(Object image, MProgressMonitor pmon) throws MolExportException {
        return null;
    }

    /**
     * Reads backgroundColorCode, which initPainter may have rewritten for transparency, so it has
     * to run after initPainter.
     */
    protected Object makeImage(final Dimension size) {
        return CreateImage.createEmptyBackground(size, backgroundColorCode);
    }

    /**
     * All steps run while holding the object from getLock. Order matters: GUI and coloring options
     * are merged before initPainter reads the fields, and initPainter fixes both the dimension and
     * the background code that makeImage uses.
     */
    @Override
    public Object convert(Molecule molecule) throws MolExportException {

        Object img;
        synchronized (molecule.getLock()) {
            parseExportOptions(molecule);
            parseColoringOptions(molecule);
            Molecule m = preconvert(molecule);
            MolPainterCommon mpc = new MolPainterCommon();
            // A new MolPainterCommon is made for each conversion; settings that persist between
            // conversions live in this module's fields.
            mpc.setAttachmentPointsVisible(false);
            MolPainter p = new MolPainter(mpc);
            Dimension dim = initPainter(p, m);
            img = makeImage(dim);
            paint(m, p, img, dim);
        }
        return img;
    }

    /**
     * Retrieves the GUI properties and sets the painter properties.
     */
    protected void parseExportOptions(Molecule molecule) {
        // If the molecule, its document or the GUI property container is missing, the current
        // options are left as they are.
        if (molecule == null) {
            return;
        }
        MDocument doc = molecule.getDocument();
        if (doc == null) {
            return;
        }
        MPropertyContainer guiProps = doc.getGUIPropertyContainer();
        if (guiProps == null) {
            return;
        }
        Properties localProps = new Properties();
        // isSketcher is seeded first and is overwritten if the GUI container has a property of the
        // same name.
        localProps.setProperty("isSketcher", "true");
        for (String key : guiProps.getKeys()) {
            localProps.put(key, guiProps.get(key).getPropValue().toString());
        }
        translateValanceErrorKey(guiProps, localProps);
        translateColorSchemeKey(guiProps, localProps);
        // The translated properties become an option string for this exporter's format, which is
        // applied through open on top of the options already set.
        String exportFormat = ImageExportUtil.createImageExporterParameter(localProps, getFormat(), doc);
        openWithFormat(exportFormat);
    }

    /**
     * Opens the ImageExporter with the received format string.
     * @param exportFormat the export options; nothing is done if it is empty
     */
    protected void openWithFormat(String exportFormat) {
        // A MolExportException from open is printed and not rethrown; an empty string skips open
        // altogether.
        try {
            if (!(exportFormat.equals(""))) {
                open(exportFormat);
            }
        } catch (MolExportException e) {
            e.printStackTrace();
        }
    }

    /**
     * The exact key valenceErrorVisible wins; only when it is absent is valenceErrorVisibleInView
     * copied under that name.
     */
    private void translateValanceErrorKey(MPropertyContainer guiProps, Properties localProps) {
        if (replaceKey("valenceErrorVisible", "valenceErrorVisible", guiProps, localProps)) {
            return;
        }
        replaceKey("valenceErrorVisibleInView", "valenceErrorVisible", guiProps, localProps);
    }

    /**
     * Takes the first of colorScheme, sketchColorScheme and viewColorScheme present in the GUI
     * container and stores it as sketchColorScheme. For example, with only viewColorScheme set,
     * its value moves to sketchColorScheme and viewColorScheme is removed.
     */
    private void translateColorSchemeKey(MPropertyContainer guiProps, Properties localProps) {
        if (replaceKey("colorScheme", "sketchColorScheme", guiProps, localProps)) {
            return;
        }
        if (replaceKey("sketchColorScheme", "sketchColorScheme", guiProps, localProps)) {
            return;
        }
        replaceKey("viewColorScheme", "sketchColorScheme", guiProps, localProps);
    }

    /**
     * Returns whether guiKey was present. The value comes from the GUI container, not from
     * localProps, and removing before setting keeps the entry when guiKey and localKey are equal.
     */
    private boolean replaceKey(String guiKey, String localKey, MPropertyContainer guiProps, Properties localProps) {
        MProp value = guiProps.get(guiKey);
        if (value == null) {
            return false;
        }
        localProps.remove(guiKey);
        localProps.setProperty(localKey, value.getPropValue().toString());
        return true;
    }

    /**
     * Turns on every coloring option and extracts coloringOptions to the painter.
     */
    protected void parseColoringOptions(Molecule molecule) {
        // Both coloring switches are forced to true before the parameter is built from the
        // document.
        Properties properties = new Properties();
        properties.put("setColoringEnabled", "true");
        properties.put("aminoAcidBondColoringEnabled", "true");
        MDocument document;
        if (molecule.getDocument() != null) {
            document = molecule.getDocument();
        } else {
            // Without a document, a new MDocument is built around the molecule so the utility has
            // one to read.
            document = new MDocument(molecule);
        }
        String parameter = ImageExportUtil.createSetColoringParameter(properties, document);
        // This single call parses only the option starting at index 0, and its return value is not
        // used.
        parseOption(parameter, 0);
    }

    public String getExportFormatOptions(){
        return super.getOptions();
    }

    public void setMolSource(String source) {
        molSource = source;
    }

    public String getMolSource() {
        return molSource;
    }

    /**
     * Whenever the molecule is about to be cleaned or contracted and m is still the caller's
     * instance, work moves onto doc.cloneMainMolecule() first.
     */
    protected Molecule preconvert(Molecule mol) {
        Molecule m = super.preconvert(mol, false);

        // The mrv source is taken before 2D cleaning and reaction fixing, so it keeps the
        // coordinates as passed in; an export failure becomes an IllegalArgumentException.
        if (saveSource) {
            try {
                setMolSource(MolExporter.exportToFormat(m, "mrv"));
            } catch (IOException e) {
                throw new IllegalArgumentException(
                    "The molecule source can not be added to the Image, " + 
                    "structure can not be exported to mrv format. Please fix the structure, " + 
                    "or disable source exporting to image with \"nosource\".", e);
            }
        } else {
            setMolSource("");
        }
        if (m.getDocument() == null) {
            new MDocument(m);
        }

        // Structures with fewer than 2 dimensions are cleaned to 2D; 2D or 3D structures keep
        // their existing coordinates.
        if (m.getDim() < 2) {
            if (m == mol) {
                MDocument doc = mol.getDocument();
                m = doc.cloneMainMolecule();
            }

            Cleaner.clean(m, 2, null);
        }
        m = ReactionEditUtils.fixReaction(m, true);
        // The m == mol check runs again after fixReaction, since its result replaces m before
        // S-groups are contracted.
        if (m.getSgroupCount() != 0) {
            if (m == mol) {
                MDocument doc = mol.getDocument();
                m = doc.cloneMainMolecule();
            }
            GUIContracter.setContracted(m);
        }

        return m;
    }

    protected void paint(Molecule mol, MolPainter p, Object img, Dimension dimension) {
        // The atom-map position cache is cleared before bounds are set, so positions from an
        // earlier drawing are not reused.
        AtomMappingPositionCalculator.clearCache();
        p.setBoundsFor(mol);
        Graphics g;
        // img may be a Graphics to draw on directly or an Image whose Graphics is used; any other
        // type fails with ClassCastException.
        if (img instanceof Graphics)
            g = (Graphics) img;
        else
            g = ((Image) img).getGraphics();

        ((Graphics2D) g).setBackground(p.getBackground());
        MDocument doc = mol.getDocument();
        MolPainterCommon mpc = p.getCommon();
        mpc.setAttachmentPointsVisible(false);
        Color bg = p.getBackground();
        // fillUnsetSetPaletteInDoc is given the painter's background color before drawing.
        mpc.fillUnsetSetPaletteInDoc(mol, bg);
        // Without a clip, drawing is limited to the requested dimension.
        if (g.getClip() == null) {
            g.setClip(0, 0, dimension.width, dimension.height);
        }

        // A document, when present, is painted whole; otherwise only the molecule is painted.
        if (doc != null) {
            p.paintDocument((Graphics2D) g, doc);
        } else {
            p.paintMolecule((Graphics2D) g, mol);
        }
    }

    /**
     * Sets the common properties for the specified painter, and returns the
     * dimension of the image.
     * 
     * @param painter the painter to set up
     * @param mol - molecule to be painted
     * @return dimension of the image.
     */
    protected final Dimension initPainter(MolPainter painter, Molecule mol) {
        // Fields are applied in a fixed order: background, packed display options, scalar settings
        // and set colors, then two passes that settle scale and screen size.
        MolPainterCommon common = painter.getCommon();

        // With no color, the code is -1 (opaque white), or 0xFFFFFF with alpha 0 when transbg is
        // on. An opaque color with transbg gets alpha 0. backgroundColorCode is updated so
        // makeImage matches.
        Color bg = backgroundColor;
        if (bg == null) {
            backgroundColorCode = -1;
            if (transparency)
                backgroundColorCode = 0xFFFFFF;
            bg = new Color(backgroundColorCode, true);
        } else if (transparency && bg.getTransparency() == Transparency.OPAQUE) {
            bg = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0);
            backgroundColorCode = bg.getRGB();
        }
        painter.setBackground(bg);

        painter.setTransparent(transparency);
        // Display options are packed into one int. implicitH defaults to 2 and colorScheme to 64
        // when unset. The set-coloring bit 0x100, the rendering style (wireframe when none),
        // chirality, the ez bit 0x10000, the any-bond style and carbon visibility are then merged
        // in.
        int opts = 0x0;
        opts |= (implicitH < 0) ? 2 : implicitH;
        opts |= (colorScheme < 0) ? 64 : colorScheme;
        if (setColoringEnabled) {
            opts |= 0x100;
        } else {
            opts &= ~0x100;
        }
        if (renderingStyle == null) {
            opts = RenderingStyle.WIREFRAME.set(opts);
        } else {
            opts = renderingStyle.set(opts);
        }
        opts |= chiralitySupport;
        final int e = ezVisible ? 0x10000 : 0;
        opts = (opts & ~0x10000) | e;
        opts |= anybond.toInt();
        opts |= carbonVisibility;
        // 0x400 is set here and then replaced below by atomSymbolVisible, so only that flag
        // decides it.
        opts |= 0x400;
        if (rgroupsVisible) {
            opts |= 0x4000000;
        }
        final int h = atomSymbolVisible ? 0x400 : 0;
        opts = (opts & ~0x400) | h;

        common.setDispopts(opts, 0x401c4c3 | AnyBondStyle.getDispOptsMask() | RenderingStyle.getDispOptsMask()
                | 0x30000000 | 0x100);

        common.setAminoAcidBondColoringEnabled(aminoAcidBondColoringEnabled);
        common.setRLogicVisible(rlogicVisible);
        common.setBoldBondWidth(boldBondWidth);
        common.setBondLength(bondLength);
        common.setBondSpacing(bondSpacing);
        common.setBondHashSpacing(bondHashSpacing);
        common.setMarginSize(marginSize);
        common.setWireThickness(wireThickness);
        common.setStickThickness(stickThickness);
        common.setBallRadius(ballRadius);
        common.setFogFactor(fogFactor);
        common.setDownWedge(downwedge_mdl ? "mdl" : "daylight");
        common.setAtomMappingVisible(atommapVisible);
        common.setAtomNumberingType(atomNumberingType);
        common.setAtomPropertiesVisible(atompropsVisible);
        common.setValencePropertyVisible(valencePropVisible);
        common.setLigandErrorVisible(ligandErrorVisible);
        common.setLonePairsVisible(lonepairsVisible);
        common.setLonePairsAutoCalc(lonepairAutoCalc);

        common.setGrinvVisible(grinvVisible);
        common.setLigandOrderVisibility(ligandOrderVisible);
        common.setLigandErrorVisible(ligandErrorVisible);

        common.setCoordinateBondStyle(coordinateBondStyle);
        common.setCoordinateBondStyleAtMulticenter(coordinateBondStyleAtMulticenter);
        common.setLonePairsAsLine(lonepairsAsLine);
        common.setChargeWithCircle(chargeWithCircle);
        common.setPeptideDisplaySettings(isPeptideDisplayWithOneLetterAbbreviation ? "1-letter" : "3-letter");
        common.setDispopts(bondLengthVisible ? 8192 : 0, 8192);
        // valenceErrorVisible also turns on general error display, but a false value does not turn
        // it off.
        if (valenceErrorVisible) {
            common.setErrorVisible(true);
        }
        common.setValenceErrorVisible(valenceErrorVisible);
        common.setAbsLabelVisible(absLabelVisible);
        common.setZeroBasedAtomIndexingEnabled(zeroBasedAtomIndexing);
        common.setMPVisible(mpVisible);
        // A null atomFont keeps the painter's default base font.
        if (atomFont != null) {
            common.setBaseFont(atomFont.getAWTFont(), null);
        }

        // Each non-null set color goes both to the painter and into the document palette; a
        // document is created if the molecule has none.
        if (atomSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < atomSetColors.length; i++) {
                if (atomSetColors[i] != null) {
                    common.setAtomSetColor(i, atomSetColors[i]);
                    doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
                }
            }
        }

        if (bondSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < bondSetColors.length; i++) {
                if (bondSetColors[i] != null) {
                    common.setBondSetColor(i, bondSetColors[i]);
                    doc.setBondSetRGB(i, bondSetColors[i].getRGB());
                }
            }
        }

        // Extra-label colors go only into the document, not to the painter.
        if (extraLabelSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < extraLabelSetColors.length; i++) {
                if (extraLabelSetColors[i] != null) {
                    doc.setExtraLabelSetRGBs(i, extraLabelSetColors[i].getRGB());
                }
            }
        }
        painter.setAtomSize(atomSize);
        painter.setCentralized(true); // by default

        common.setAttachmentPointsVisible(false);

        // A starting scale of 18 is set when the painter has none, before bounds are computed.
        if (painter.getScale() <= 0) {
            painter.setScale(18.0);
        }
        painter.setBoundsFor(mol, false);
        Dimension dim = new Dimension(imageSize.width, imageSize.height);
        // scaleWasSet is true only for a scale given by the scale option and not yet replaced by a
        // fitted one. Otherwise maxScale fits the scale to the requested size, and the maxscale
        // cap then applies; for example, a fitted 30 with maxscale20 becomes 20.
        boolean scaleWasSet = imageScale > 0.0 && !imageScaleComputed;
        double scale = !scaleWasSet ? painter.maxScale(dim) : imageScale;
        if ((maxScale > 0.0) && scale > maxScale) {
            scale = maxScale;
        }
        imageScale = scale;
        // Recording that the scale was fitted makes the next conversion refit it for the new
        // molecule instead of treating it as user-given.
        imageScaleComputed = !scaleWasSet;

        painter.setScale(scale);
        // With no width, the screen is the drawing's bounds at this scale; otherwise it is the
        // requested size.
        if (imageSize.width < 0) {
            Rectangle r = painter.getBounds();
            painter.setScreen(dim = new Dimension(r.width, r.height));
        } else {
            painter.setScreen(dim);
        }

        dim = new Dimension(imageSize.width, imageSize.height);
        // imageScale was just stored, so maxScale is called again here only if it is still
        // negative; the cap applies once more either way.
        scale = (imageScale < 0.0) ? painter.maxScale(dim) : imageScale;
        if ((maxScale > 0.0) && scale > maxScale) {
            scale = maxScale;
        }
        imageScale = scale;
        painter.setScale(scale);
        // With no size and a user scale, the drawing's bounds are returned. With no size and a
        // fitted scale, the bounds become the screen and are returned. With a requested size, that
        // size is returned after imageScale is read back from the painter. For example, scale20
        // alone yields the bounds at scale 20, and w300 yields 300x300.
        if (imageSize.width <= 0 && imageSize.height <= 0) {
            if (scaleWasSet) {
                Rectangle actualBounds = painter.getBounds();
                return new Dimension(actualBounds.width, actualBounds.height);
            } else {
                if (imageSize.width < 0) {
                    Rectangle r = painter.getBounds();
                    painter.setScreen(dim = new Dimension(r.width, r.height));
                } else {
                    painter.setScreen(dim);
                }
                return dim;
            }
        } else {
            imageScale = painter.getScale();
            return dim;
        }
    }

    /**
     * Returns the index of the first non-digit at or after i, or the string length; for example,
     * in "w300,h2" starting at 1 it returns 4.
     */
    protected static int findEndInt(String opt, int i) {
        int j;
        for (j = i; j < opt.length(); j++) {
            char c = opt.charAt(j);
            if (c < '0' || c > '9')
                break;
        }
        return j;
    }

    /**
     * Like findEndInt, but also passes a-f and A-Z, stopping at the first other character.
     */
    protected static int findEndHex(String opt, int i) {
        int j;
        for (j = i; j < opt.length(); j++) {
            char c = opt.charAt(j);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'Z'))
                break;
        }
        return j;
    }

    /**
     * Parses the range from begin up to end in the given radix. An empty range and any parse
     * failure, including values beyond the long range, are both reported as
     * IllegalArgumentException prefixed with err.
     */
    protected static long readLong(String opt, int begin, int end, int radix, String err) throws IllegalArgumentException {
        if (end <= begin)
            throw new IllegalArgumentException(err + " argument is missing");
        String s = opt.substring(begin, end);
        try {
            return Long.parseLong(s, radix);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(err + " argument \"" + s + "\" is not a decimal integer");
        }
    }

    /**
     * Linear, exact, case-sensitive search; returns the first matching index or -1.
     */
    protected static int findArrayIndex(String s, String arr[]) {
        for (int i = 0; i < arr.length; i++)
            if (arr[i].equals(s))
                return i;
        return -1;
    }

    /**
     * Drops the one-letter prefix, so a12 gives 12; non-numeric text throws NumberFormatException,
     * which parseOption does not catch.
     */
    private static int readSetSeq(final String str) {
        return Integer.parseInt(str.substring(1));
    }

    /**
     * True when transbg was given or the background code carries alpha below 255; for example, -1
     * is opaque, while 0x80336699 is not.
     */
    protected boolean isAlphaChannelEnabled() {
        Color c = new Color(backgroundColorCode, true);
        return transparency || (c.getTransparency() != Color.OPAQUE);
    }

}
