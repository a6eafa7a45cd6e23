/*
 * Holds a fixed set of molecule image options and turns them into a writer. A concrete subclass's
 * Builder collects values through chained setters that return self(). The protected constructor
 * copies every builder field into a final field. createWriter then hands the output stream and
 * this object's toString() result to a MoleculeWriter. Each field carries a @FormatOption with a
 * display name, a %s pattern and an order number, and each nested enum's toString returns a short
 * label, so formatting an enum through %s yields that label. Options never set on the builder keep
 * Java defaults: 0, false or null.
 */
package beldetia.marvin.io.image;

import beldetia.formats.BinaryExporter;
import beldetia.formats.CloseableWriter;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MoleculeWriter;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A common base class for all image exporter.
 */
@PublicAPI
public abstract class ImageExporter extends GeneralExportOptions implements BinaryExporter<Molecule> {

    /**
     * This option specifies how the hydrogens are displayed.
     */
    @FormatOption(name = "hydrogen display", description = "", string = "%s", order = 1)
    private final HydrogenDisplayOption hydrogenDisplay;

    /**
     * This option specifies how the chirality is indicated.
     */
    @FormatOption(name = "chirality display", description = "", string = "%s", order = 2)
    private final ChiralityDisplayOption chiralityDisplay;

    /**
     * The width of the image in pixels.
     */
    @FormatOption(name = "width", description = "", string = "w%s", order = 3)
    private final int width;

    /**
     * The height of the image in pixels.
     */
    @FormatOption(name = "height", description = "", string = "h%s", order = 4)
    private final int height;

    /**
     * The scale of the image.
     */
    @FormatOption(name = "scale", description = "", string = "scale%s", order = 5)
    private final double scale;

    /**
     * The maximum scale of the image.
     */
    @FormatOption(name = "max scale", description = "", string = "maxscale%s", order = 6)
    private final double maxScale;

    /**
     * The size of the atom label on the image.
     */
    @FormatOption(name = "atom label size", description = "", string = "atsiz%s", order = 7)
    private final double atomLabelSize;

    /**
     * The width of the bonds on the image.
     */
    @FormatOption(name = "bond width", description = "", string = "bondw%s", order = 8)
    private final double bondWidth;

    /**
     * The thickness of the wires.
     */
    @FormatOption(name = "bond thickness", description = "", string = "wireThickness%s", order = 9)
    private final double wireThickness;

    /**
     * The thickness of the sticks in ballstick renderings.
     */
    @FormatOption(name = "bond thickness", description = "", string = "stickThickness%s", order = 10)
    private final double stickThickness;

    /**
     * The radius of the balls at the atoms.
     */
    @FormatOption(name = "ball radius", description = "", string = "ballRadius%s", order = 11)
    private final double ballRadius;

    /**
     * The background color of the image as an RGB hexadecimal string.
     */
    @FormatOption(name = "rgb", description = "", string = "#%s", order = 12)
    private final String bgColor;

    /**
     * The background color of the image as an ARGB hexadecimal string.
     */
    @FormatOption(name = "alphaRgb", description = "", string = "#%s", order = 12)
    private final String bgColorAlpha;

    /**
     * If true, background of the image will be transparent.
     */
    @FormatOption(name = "transparent background", description = "", string = "transbg", order = 13)
    private final boolean transparentBg;

    /**
     * It specifies the coloring scheme used to draw the image.
     */
    @FormatOption(name = "coloring", description = "", string = "%s", order = 14)
    private final Coloring coloring;

    /**
     * It indicates if the {@link #atomAndBondColors} option specifies the colors or should be omitted.
     */
    @FormatOption(name = "set colors", description = "", string = "setcolors", order = 15)
    private final boolean setColors;

    /**
     * It specifies a list of per atom colors or list of per bond colors.
     */
    @FormatOption(name = "atom/bond colors", description = "", string = "setcolors:%s", order = 16)
    private final String atomAndBondColors;

    /**
     * It specifies the rendering mode used to draw the image.
     */
    @FormatOption(name = "rendering", description = "", string = "%s", order = 17)
    private final Rendering rendering;

    /**
     * If <tt>true</tt> then the image will be rendered without anti-aliasing.
     */
    @FormatOption(name = "no anti alias", description = "", string = "noantialias", order = 18)
    private final boolean hiddenAntiAlias;

    /**
     * False unless Builder.atomMapping() was called; its pattern is the bare token amap with no %s
     * placeholder.
     */
    @FormatOption(name = "atom mapping", description = "", string = "amap", order = 19)
    private final boolean atomMap;

    /**
     * Copied from the builder's atomNumber flag, which only Builder.atomNumber() switches on; the
     * kind of numbering is held separately in atomNumberingType.
     */
    @FormatOption(name = "atom numbering", description = "", string = "anum", order = 20)
    private final boolean atomNum;

    /**
     * Null unless Builder.atomNumberType was called; through this pattern IUPAC_NUMBERING formats
     * as atomNumberingType2, because its toString returns the label 2.
     */
    @FormatOption(name = "atom numbering type", description = "", string = "atomNumberingType%s", order = 21)
    private final AtomNumberingType atomNumberingType;

    /**
     * False unless Builder.lonePairs() ran; explicitLonePairs and lonePairsAsLine below are
     * separate flags with their own setters, not derived from this one.
     */
    @FormatOption(name = "lone pairs", description = "", string = "lp", order = 22)
    private final boolean lonePairs;

    @FormatOption(name = "explicit lone pairs", description = "", string = "lpexpl", order = 23)
    private final boolean explicitLonePairs;

    @FormatOption(name = "lone pairs as line", description = "", string = "lonePairsAsLine", order = 24)
    private final boolean lonePairsAsLine;

    /**
     * Bound to the bare pattern downwedge_daylight and true only after
     * Builder.wedgeOrientationUp(); this class has no field for any other wedge choice.
     */
    @FormatOption(name = "", description = "", string = "downwedge_daylight", order = 25)
    private final boolean wedgeOrientationUp;

    /**
     * Never ARROW, because Builder.anyBondStyle drops that value, so this holds null, SOLID or
     * DASHED; DASHED formats as anybond_dashed.
     */
    @FormatOption(name = "", description = "", string = "anybond_%s", order = 26)
    private final LineType anyBondStyle;

    /**
     * Copied from the builder's hideAtomSymbols flag, which only Builder.hideAtomSymbols() sets.
     */
    @FormatOption(name = "", description = "", string = "noatsym", order = 27)
    private final boolean hiddenAtomSymbols;

    @FormatOption(name = "", description = "", string = "valprop", order = 28)
    private final boolean valencePropertyVisible;

    /**
     * Set only by Builder.showEZ(); the builder flag is named showEZ and the pattern token is ez.
     */
    @FormatOption(name = "", description = "", string = "ez", order = 29)
    private final boolean stereoPropertyVisible;

    /**
     * Null unless Builder.carbonDisplay was called; through cv_%s, CHAIN formats as cv_inChain and
     * ON as cv_on.
     */
    @FormatOption(name = "", description = "", string = "cv_%s", order = 30)
    private final CarbonDisplay carbonDisplay;

    @FormatOption(name = "", description = "", string = "grinvVisible", order = 31)
    private final boolean graphInvariantsVisible;

    @FormatOption(name = "", description = "", string = "bondLengthVisible", order = 32)
    private final boolean bondLengthVisible;

    @FormatOption(name = "", description = "", string = "valenceErrorVisible", order = 33)
    private final boolean valenceErrorVisible;

    @FormatOption(name = "", description = "", string = "absLabelVisible", order = 34)
    private final boolean absoluteLabelVisible;

    /**
     * DEFAULT formats as ligandOrderVisibility_withDef, because its label differs from its
     * constant name; the field is null when never set.
     */
    @FormatOption(name = "", description = "", string = "ligandOrderVisibility_%s", order = 35)
    private final LigandOrderVisibility ligandOrderVisibility;

    @FormatOption(name = "", description = "", string = "liganderr", order = 36)
    private final boolean ligandErrorVisible;

    /**
     * Never DASHED, because Builder.coordBondStyle drops that value, so this holds null, SOLID or
     * ARROW; ARROW formats as coordBondStyle_arrow.
     */
    @FormatOption(name = "", description = "", string = "coordBondStyle_%s", order = 37)
    private final LineType coordBondStyle;

    /**
     * Never ARROW, because Builder.coordBondStyleAtMulticenter drops that value, so this holds
     * null, SOLID or DASHED.
     */
    @FormatOption(name = "", description = "", string = "coordBondStyleAtMulticenter_%s", order = 38)
    private final LineType coordBondStyleAtMultiCenter;

    @FormatOption(name = "", description = "", string = "chargeWithCircle", order = 39)
    private final boolean chargeWithCircle;

    @FormatOption(name = "", description = "", string = "oneLetterPeptideDisplay", order = 40)
    private final boolean oneLetterPeptideDisplay;

    /**
     * Copied from the builder flag aprop, which only Builder.showAtomProperties() sets.
     */
    @FormatOption(name = "", description = "", string = "aprop", order = 41)
    private final boolean atomPropVisible;

    /**
     * Stored exactly as passed to Builder.atomFont, null when never set; the pattern puts the text
     * after atomFont:.
     */
    @FormatOption(name = "", description = "", string = "atomFont:%s", order = 42)
    private final String atomFontType;

    @FormatOption(name = "", description = "", string = "chargeFont:%s", order = 43)
    private final String chargeFont;

    /**
     * False unless Builder.hideRGroups() was called; it is read back through areRGroupsHidden().
     */
    @FormatOption(name = "hide r-groups", description = "", string = "noRGroups", order = 44)
    private final boolean hideRGroups;

    /**
     * The spacing between the dashes of a bond.
     */
    @FormatOption(name = "bond hash spacing", description = "", string = "bondHashSpacing%s", order = 45)
    private final double bondHashSpacing;

    /**
     * Stays 0.0 unless Builder.marginSize was called; it is read back through marginSize(), which
     * has no get prefix.
     */
    @FormatOption(name = "margin size of the image", description = "", string = "marginSize%s", order = 46)
    private final double marginSize;

    /**
     * The writer receives only the stream and the string from toString(), which this class does
     * not define itself but inherits from its superclass chain. No field is read here directly.
     * MoleculeWriter is cast to the raw CloseableWriter type, which is why the unchecked warning
     * is suppressed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public CloseableWriter<Molecule> createWriter(OutputStream stream) throws IOException {
        return (CloseableWriter) new MoleculeWriter(stream, toString());
    }

    /**
     * Hydrogen display choices whose toString returns the label, for example HYDROGEN_HETEROTERM
     * gives H_heteroterm, so %s in the hydrogen display pattern prints that label.
     */
    public enum HydrogenDisplayOption {
        HYDROGEN_OFF("H_off"),
        HYDROGEN_HETERO("H_hetero"),
        HYDROGEN_HETEROTERM("H_heteroterm"),
        HYDROGEN_ALL("H_all");

        /**
         * Assigned once by the constructor and returned unchanged by toString.
         */
        private String label;

        HydrogenDisplayOption(String label){
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Uses the same label scheme as the hydrogen option: CHIRAL_ALL_POSSIBLE prints as
     * chiral_allPossible.
     */
    public enum ChiralityDisplayOption {
        CHIRAL_OFF("chiral_off"),
        CHIRAL_SELECTED("chiral_selected"),
        CHIRAL_ALL("chiral_all"),
        CHIRAL_ALL_POSSIBLE("chiral_allPossible");

        private String label;

        ChiralityDisplayOption(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Labels are lower case, so toString on CPK returns cpk.
     */
    public enum Coloring {
        MONO("mono"),
        CPK("cpk"),
        SHAPELY("shapely"),
        GROUP("group");

        private String label;

        Coloring(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * BALL_AND_STICK prints as ballstick and WIRE_FRAME as wireframe.
     */
    public enum Rendering {
        WIRE_FRAME("wireframe"),
        BALL_AND_STICK("ballstick"),
        SPACEFILL("spacefill");

        private String label;

        Rendering(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Labels are digits rather than names: ATOM_NUMBERS prints as 1 and IUPAC_NUMBERING as 2.
     */
    public enum AtomNumberingType {
        ATOM_NUMBERS("1"),
        IUPAC_NUMBERING("2");

        String label;

        AtomNumberingType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Shared by anyBondStyle, coordBondStyle and coordBondStyleAtMultiCenter. Each builder setter
     * for them rejects one constant: ARROW for the first and last, DASHED for the middle.
     */
    public enum LineType {
        SOLID("solid"), DASHED("dashed"), ARROW("arrow");

        String label;

        LineType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Labels fill the cv_ prefix of the carbon display pattern; CHAIN prints as inChain.
     */
    public enum CarbonDisplay {
        ON("on"), OFF("off"), CHAIN("inChain");

        String label;

        CarbonDisplay(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * DEFAULT prints as withDef, while ON and OFF print as on and off.
     */
    public enum LigandOrderVisibility {
        DEFAULT("withDef"), ON("on"), OFF("off");

        String label;

        LigandOrderVisibility(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Self-typed builder in which T is the concrete subclass. Each setter stores one value and
     * returns self(), so a chain of calls keeps the subclass type and its extra setters. Values
     * sit in private fields that only the ImageExporter constructor reads back. The only input
     * checks are in the three line-style setters.
     */
    public static abstract class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {

        /**
         * Reference-typed options start as null and stay null unless their setter is called.
         */
        private HydrogenDisplayOption hydrogenDisplay;
        private ChiralityDisplayOption chiralityDisplay;
        private Coloring coloring;
        private Rendering rendering;
        private AtomNumberingType atomNumberType;
        private LineType anyBondStyle;
        private CarbonDisplay carbonDisplay;
        private LigandOrderVisibility ligandOrderVisibility;
        private LineType coordBondStyle;
        private LineType coordBondStyleAtMultiCenter;

        /**
         * Numeric options start at 0 or 0.0; no setter checks sign or range, so a negative size is
         * stored unchanged.
         */
        private int width;
        private int height;

        private double scale;
        private double maxScale;
        private double atomLabelSize;
        private double bondWidth;
        private double wireThickness;
        private double stickThickness;
        private double ballRadius;
        private double bondHashSpacing;
        private double marginSize;

        /**
         * Boolean options start false, and each has a no-argument setter that sets it true;
         * nothing on the builder sets one back to false.
         */
        private boolean transparentBg;
        private boolean setColors;
        private boolean noAntiAlias;
        private boolean atomMap;
        private boolean atomNumber;
        private boolean lonePairs;
        private boolean explicitLonePairs;
        private boolean lonePairsAsLine;
        private boolean wedgeOrientationUp;
        private boolean hideAtomSymbols;
        private boolean showValenceProperty;
        private boolean showEZ;
        private boolean showGraphInvariants;
        private boolean showBondLength;
        private boolean showValenceError;
        private boolean showAbsoluteLabel;
        private boolean ligandError;
        private boolean chargeWithCircle;
        private boolean oneLetterPeptideDisplay;
        private boolean aprop;
        private boolean hideRGroups;

        /**
         * String options are stored as given, including null.
         */
        private String bgColor;
        private String bgColorAlpha;
        private String abColors;
        private String atomFont;
        private String chargeFont;

        /**
         * Must return this builder typed as T; every setter returns whatever it returns.
         */
        protected abstract T self();

        /**
         * Declared here so that a chain of setter calls ends in an ImageExporter whatever T is.
         */
        public abstract ImageExporter build();

        public T hydrogenDisplay(HydrogenDisplayOption option) {
            hydrogenDisplay = option;
            return self();
        }

        public T chiralityDisplay(ChiralityDisplayOption option) {
            chiralityDisplay = option;
            return self();
        }

        public T width(int value) {
            width = value;
            return self();
        }

        public T height(int value) {
            height = value;
            return self();
        }

        public T scale(double value) {
            scale = value;
            return self();
        }

        public T maxScale(double value) {
            maxScale = value;
            return self();
        }

        public T atomLabelSize(double value) {
            atomLabelSize = value;
            return self();
        }

        public T bondWidth(double value) {
            bondWidth = value;
            return self();
        }

        public T wireThickness(double value) {
            wireThickness = value;
            return self();
        }

        public T stickThickness(double value) {
            stickThickness = value;
            return self();
        }

        public T ballRadius(double value) {
            ballRadius = value;
            return self();
        }

        /**
         * Takes the RGB text; the field pattern puts # before it, so ff0000 put through that
         * pattern gives #ff0000.
         */
        public T bgColor(String rgb) {
            bgColor = rgb;
            return self();
        }

        /**
         * Independent of bgColor: setting one does not clear the other, so both can be held at
         * once.
         */
        public T bgColorAlpha(String argb) {
            bgColorAlpha = argb;
            return self();
        }

        /**
         * One-way switch with no argument; no call on the builder turns it off again.
         */
        public T transparentBg() {
            transparentBg = true;
            return self();
        }

        public T coloring(Coloring c) {
            coloring = c;
            return self();
        }

        /**
         * Sets only the flag; the colors come from atomAndBondColors, which is independent and may
         * still be null when this flag is true.
         */
        public T useSetColors() {
            setColors = true;
            return self();
        }

        public T atomAndBondColors(String colors) {
            abColors = colors;
            return self();
        }

        public T rendering(Rendering r) {
            rendering = r;
            return self();
        }

        public T noAntiAlias() {
            noAntiAlias = true;
            return self();
        }

        public T atomMapping() {
            atomMap = true;
            return self();
        }

        public T atomNumber() {
            atomNumber = true;
            return self();
        }

        public T atomNumberType(AtomNumberingType type) {
            atomNumberType = type;
            return self();
        }

        public T lonePairs() {
            lonePairs = true;
            return self();
        }

        public T explicitLonePairs() {
            explicitLonePairs = true;
            return self();
        }

        public T lonePairsAsLine() {
            lonePairsAsLine = true;
            return self();
        }

        public T wedgeOrientationUp() {
            wedgeOrientationUp = true;
            return self();
        }

        /**
         * Ignores ARROW and keeps whatever was stored before, so anyBondStyle(SOLID) followed by
         * anyBondStyle(ARROW) leaves SOLID, and ARROW on a fresh builder leaves null. A null
         * argument is not ARROW, so it is stored and clears the choice.
         */
        public T anyBondStyle(LineType type) {
            if (type != LineType.ARROW) {
                anyBondStyle = type;
            }
            return self();
        }

        public T hideAtomSymbols() {
            hideAtomSymbols = true;
            return self();
        }

        public T showValenceProperty() {
            showValenceProperty = true;
            return self();
        }

        public T showEZ() {
            showEZ = true;
            return self();
        }

        public T carbonDisplay(CarbonDisplay display) {
            carbonDisplay = display;
            return self();
        }

        public T showGraphInvariants() {
            showGraphInvariants = true;
            return self();
        }

        public T showBondLength() {
            showBondLength = true;
            return self();
        }

        public T showValenceError() {
            showValenceError = true;
            return self();
        }

        public T showAbsoluteLabel() {
            showAbsoluteLabel = true;
            return self();
        }

        public T ligandOrderVisibility(LigandOrderVisibility visibility) {
            ligandOrderVisibility = visibility;
            return self();
        }

        public T showLigandError() {
            ligandError = true;
            return self();
        }

        /**
         * Ignores DASHED instead of ARROW, so coordBondStyle(ARROW) followed by
         * coordBondStyle(DASHED) leaves ARROW; null is accepted and clears the choice.
         */
        public T coordBondStyle(LineType lineType) {
            if (lineType != LineType.DASHED) {
                coordBondStyle = lineType;
            }
            return self();
        }

        /**
         * Ignores ARROW, the same rule as anyBondStyle, so only SOLID, DASHED or null get stored
         * here.
         */
        public T coordBondStyleAtMulticenter(LineType lineType) {
            if (lineType != LineType.ARROW) {
                coordBondStyleAtMultiCenter = lineType;
            }
            return self();
        }

        public T displayChargeInCircle() {
            chargeWithCircle = true;
            return self();
        }

        public T oneLetterPeptide() {
            oneLetterPeptideDisplay = true;
            return self();
        }

        public T showAtomProperties() {
            aprop = true;
            return self();
        }

        public T atomFont(String fontType) {
            atomFont = fontType;
            return self();
        }

        public T chargeFont(String fontType) {
            chargeFont = fontType;
            return self();
        }

        public T hideRGroups() {
            hideRGroups = true;
            return self();
        }

        public T bondHashSpacing(double spacing) {
            bondHashSpacing = spacing;
            return self();
        }

        public T marginSize(double size) {
            marginSize = size;
            return self();
        }
    }

    /**
     * Runs the superclass constructor on the same builder first, then copies each builder field
     * into its matching final field. The builder's values are read at this moment only, so later
     * setter calls on the builder do not change an exporter already built. Several names change on
     * the way: abColors becomes atomAndBondColors, noAntiAlias becomes hiddenAntiAlias, showEZ
     * becomes stereoPropertyVisible and aprop becomes atomPropVisible.
     */
    protected ImageExporter(Builder<?> builder) {
        super(builder);
        hydrogenDisplay = builder.hydrogenDisplay;
        chiralityDisplay = builder.chiralityDisplay;
        width = builder.width;
        height = builder.height;
        scale = builder.scale;
        maxScale = builder.maxScale;
        atomLabelSize = builder.atomLabelSize;
        bondWidth = builder.bondWidth;
        wireThickness = builder.wireThickness;
        stickThickness = builder.stickThickness;
        ballRadius = builder.ballRadius;
        bgColor = builder.bgColor;
        bgColorAlpha = builder.bgColorAlpha;
        transparentBg = builder.transparentBg;
        coloring = builder.coloring;
        setColors = builder.setColors;
        atomAndBondColors = builder.abColors;
        rendering = builder.rendering;
        hiddenAntiAlias = builder.noAntiAlias;
        atomMap = builder.atomMap;
        atomNum = builder.atomNumber;
        atomNumberingType = builder.atomNumberType;
        lonePairs = builder.lonePairs;
        explicitLonePairs = builder.explicitLonePairs;
        lonePairsAsLine = builder.lonePairsAsLine;
        wedgeOrientationUp = builder.wedgeOrientationUp;
        anyBondStyle = builder.anyBondStyle;
        hiddenAtomSymbols = builder.hideAtomSymbols;
        valencePropertyVisible = builder.showValenceProperty;
        stereoPropertyVisible = builder.showEZ;
        carbonDisplay = builder.carbonDisplay;
        graphInvariantsVisible = builder.showGraphInvariants;
        bondLengthVisible = builder.showBondLength;
        valenceErrorVisible = builder.showValenceError;
        absoluteLabelVisible = builder.showAbsoluteLabel;
        ligandOrderVisibility = builder.ligandOrderVisibility;
        ligandErrorVisible = builder.ligandError;
        coordBondStyle = builder.coordBondStyle;
        coordBondStyleAtMultiCenter = builder.coordBondStyleAtMultiCenter;
        chargeWithCircle = builder.chargeWithCircle;
        oneLetterPeptideDisplay = builder.oneLetterPeptideDisplay;
        atomPropVisible = builder.aprop;
        atomFontType = builder.atomFont;
        chargeFont = builder.chargeFont;
        hideRGroups = builder.hideRGroups;
        bondHashSpacing = builder.bondHashSpacing;
        marginSize = builder.marginSize;
    }

    /**
     * Each getter returns exactly what the constructor copied, so an option that was never set
     * reads back as null, 0 or false.
     */
    public HydrogenDisplayOption getHydrogenDisplay() {
        return hydrogenDisplay;
    }

    public ChiralityDisplayOption getChiralityDisplay() {
        return chiralityDisplay;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getScale() {
        return scale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public double getAtomLabelSize() {
        return atomLabelSize;
    }

    public double getBondWidth() {
        return bondWidth;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBgColorAlpha() {
        return bgColorAlpha;
    }

    public boolean isTransparentBg() {
        return transparentBg;
    }

    public Coloring getColoring() {
        return coloring;
    }

    public boolean isSetColors() {
        return setColors;
    }

    public String getAtomAndBondColors() {
        return atomAndBondColors;
    }

    public Rendering getRendering() {
        return rendering;
    }

    public boolean isHiddenAntiAlias() {
        return hiddenAntiAlias;
    }

    public boolean isAtomMap() {
        return atomMap;
    }

    public boolean isAtomNum() {
        return atomNum;
    }

    public AtomNumberingType getAtomNumberingType() {
        return atomNumberingType;
    }

    public boolean isLonePairs() {
        return lonePairs;
    }

    public boolean isExplicitLonePairs() {
        return explicitLonePairs;
    }

    public boolean isLonePairsAsLine() {
        return lonePairsAsLine;
    }

    public boolean isWedgeOrientationUp() {
        return wedgeOrientationUp;
    }

    public LineType getAnyBondStyle() {
        return anyBondStyle;
    }

    public boolean isHiddenAtomSymbols() {
        return hiddenAtomSymbols;
    }

    public boolean isValencePropertyVisible() {
        return valencePropertyVisible;
    }

    public boolean isStereoPropertyVisible() {
        return stereoPropertyVisible;
    }

    public CarbonDisplay getCarbonDisplay() {
        return carbonDisplay;
    }

    public boolean isGraphInvariantsVisible() {
        return graphInvariantsVisible;
    }

    public boolean isBondLengthVisible() {
        return bondLengthVisible;
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public boolean isAbsoluteLabelVisible() {
        return absoluteLabelVisible;
    }

    public LigandOrderVisibility getLigandOrderVisibility() {
        return ligandOrderVisibility;
    }

    public boolean isLigandErrorVisible() {
        return ligandErrorVisible;
    }

    public LineType getCoordBondStyle() {
        return coordBondStyle;
    }

    public LineType getCoordBondStyleAtMultiCenter() {
        return coordBondStyleAtMultiCenter;
    }

    public boolean isChargeWithCircle() {
        return chargeWithCircle;
    }

    public boolean isOneLetterPeptideDisplay() {
        return oneLetterPeptideDisplay;
    }

    public boolean isAtomPropVisible() {
        return atomPropVisible;
    }

    public String getAtomFontType() {
        return atomFontType;
    }

    public String getChargeFont() {
        return chargeFont;
    }

    public boolean areRGroupsHidden() {
        return hideRGroups;
    }

    /**
     * Returns 0.0 when Builder.bondHashSpacing was never called or was given 0; like marginSize()
     * it has no get prefix.
     */
    public double bondHashSpacing() {
        return bondHashSpacing;
    }

    public double marginSize() {
        return marginSize;
    }
}
