/*
 * Supplies bond-drawing code with scaled sizes, colors, display styles, atom-label patches and
 * on-screen atom positions, all derived from the painter scale, the shared MolPainterCommon
 * settings, the point transformer and the color objects passed to the constructor. Atom positions
 * are computed once per atom and then served from a cache, and the atom labeller is created lazily
 * the first time a label query needs it. End points are chosen by bond type and delegated to
 * calculator singletons that receive this configurer back, so those calculators can read its other
 * values. Paints are built from those end points by a new BondColorProvider on each call.
 */
package beldetia.marvin.paint.internal.graphicselement.bond;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.colors.BondColorProvider;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.CoordinateBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.DoubleBondEndPointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleOrDoubleBondEndPointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.TripleBondEndpointCalculator;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for holding the configuration objects (colors, scale
 * parameters and so on) and calculating values for configuration 
 * properties derived from that.
 * 
 */
public class BondConfigurer {
    
    public static final int DEFAULT_LINE_CAP = BasicStroke.CAP_ROUND;

    public static final int DEFAULT_LINE_JOIN = BasicStroke.JOIN_ROUND;

    /**
     * Value handed to DPoint3.roundTo when an atom position is computed for the cache.
     */
    private static final int DEFAULT_ATOM_COORDINATE_PRECISION = 8;

    /**
     * Multiplies the common bond spacing, hash spacing, bold width and bond length, and feeds the
     * line thickness and path flatness calculations.
     */
    private double painterScale;

    protected MolPainterCommon common;

    private FontSettings fontSettings;

    private GraphicalPointCalculator transformer;

    private ColorCollection colors;
    
    private AtomLabeller labeller;
    
    /**
     * Starts true; only disableCapCalculation changes it, and nothing here sets it back to true.
     */
    private boolean calculateCap = true;
    
    /**
     * Stays null unless setForcedColor is called; it is passed unchanged to every
     * BondColorProvider that getPaint creates.
     */
    private Color forcedColor;

    private FogCalculator fogCalculator;

    /**
     * Entries are never removed or refreshed, so an atom moved after its first lookup, or a later
     * change to the transformer, keeps its first computed point for the life of this configurer.
     */
    private final Map<MolAtom, Point2D> graphicalLocationCache = new HashMap<MolAtom, Point2D>();

    public BondConfigurer(double painterScale, MolPainterCommon common, GraphicalPointCalculator transformer, FontSettings fontSettings,
            ColorCollection colors, FogCalculator fogCalculator) {
        this.painterScale = painterScale;
        this.common = common;
        this.fontSettings = fontSettings;
        this.transformer = transformer;
        this.colors = colors;
        this.fogCalculator = fogCalculator;
    }

    public void setForcedColor(Color forcedColor) {
        this.forcedColor = forcedColor;
    }

    /**
     * Maps the atom's location through calcGP into graphical coordinates, rounds it with the given
     * precision and returns it as a 2D point; callers outside this class go through the caching
     * overload.
     */
    private Point2D getGraphicalLocation(MolAtom atom, int roundTo) {
        DPoint3 loc = atom.getLocation();
        transformer.calcGP(loc);
        loc.roundTo(roundTo);
        return loc.toPoint2D();
    }
    
    public Point2D getGraphicalLocation(MolAtom atom) {
        // A cache hit skips the transform and rounding entirely.
        Point2D loc = graphicalLocationCache.get(atom);
        if(loc == null) {
            loc = getGraphicalLocation(atom,DEFAULT_ATOM_COORDINATE_PRECISION);
            graphicalLocationCache.put(atom, loc);
        }
        return loc;
    }
    
    /**
     * The given length is scaled by the paint scale factor into a graphical
     * length.
     */
    public double scaleToGraphicalLength(double length) {
        // The absolute value keeps the result positive when the transform's scale is negative; for
        // example a scale of -2 and a length of 1.5 give 3.0.
        return Math.abs(transformer.getTransformMatrix().getScale() * length);
    }

    public double getDefaultFlattnesForPath() {
        // When painterScale equals DEFAULT_PAINT_SCALE the flatness is 1/3, and doubling the scale
        // doubles it to 2/3, so curve flattening grows with the painter scale.
        return painterScale / MolPainterCommon.DEFAULT_PAINT_SCALE / 3;
    }

    public double getBallRadius() {
        return common.getBallRadius();
    }

    public double getLineSpacing() {
        return common.getBondSpacing() * painterScale;
    }

    public boolean isCapCalculationNeeded() {
        return calculateCap;
    }
    
    public void disableCapCalculation() {
        calculateCap = false;
    }

    public double getBoldLineWidth() {
        // For example a bold bond width of 2.0 at a painterScale of 27 gives 2.0 * 27 / 18 = 3.0.
        return (common.getBoldBondWidth() * painterScale) / 18.0;
    }

    /** Width of the line used to draw the stereo chemistry. */
    public double getStereoLineWidth() {
        return getBoldLineWidth() * 1.5;
    }

    public Point2D[] getEndingPoints(MolBond bond) {
        // The order of the checks decides the calculator: single-lined bonds are tested first,
        // with coordinate bonds split off among them. The triple branch excludes SINGLE_OR_DOUBLE
        // so that such a bond, if not single- or double-lined, reaches its own calculator. Any
        // type matching no branch falls back to the single-bond calculator.
        if(BondTypeUtil.isSingleLine(bond)) {
            if(bond.getBondType().equals(BondType.COORDINATE)) {
                return CoordinateBondEndpointCalculator.INSTANCE.getEndPoints(bond, this);
            }
            else {
                return SingleBondEndpointCalculator.INSTANCE.getEndPoints(bond, this);
            }            
        }        
        
        else if(BondTypeUtil.isDoubleLine(bond)) { 
            return DoubleBondEndPointCalculator.INSTANCE.getEndPoints(bond, this);
        }
        else if(BondTypeUtil.isTripleLine(bond) && !bond.getBondType().equals(BondType.SINGLE_OR_DOUBLE)) {
            return TripleBondEndpointCalculator.INSTANCE.getEndPoints(bond, this);
        }
        else if(bond.getBondType().equals(BondType.SINGLE_OR_DOUBLE)) {
            return SingleOrDoubleBondEndPointCalculator.INSTANCE.getEndPoints(bond, this);
        }
        else {
            return SingleBondEndpointCalculator.INSTANCE.getEndPoints(bond, this);
        }
    }
    
    /**
     * The implementation uses the {@link AtomLabeller} and
     * {@link TeXGraphics} classes to correctly calculate the {@linkplain Area}
     * of the atom label.
     * 
     * @returns the 'patch' covering the atom label (see {@link TeXGraphics})
     */
    public Area getPatchForAtomLabel(MolAtom atom) {
        // Must run first because labeller is null until the first label query.
        initAtomLabeller();
        
        String atom1Symbol = labeller.getTheActuallyPaintedLabel(atom, transformer.getViewTransformMatrix());
        LabelPosition pos = labeller.calculateLabelPosition(atom, transformer.getViewTransformMatrix());

        TeXGraphicsConfiguration conf = 
                new TeXGraphicsConfiguration(atom, atom1Symbol, fontSettings, pos);

        TeXGraphics texGraphics = TeXGraphicsFactory.getTeXGraphics(conf);
        Point2D graphicalLocation = getGraphicalLocation(atom);
        // Returns null when the factory yields no TeXGraphics for this label, so callers must
        // handle a missing patch.
        return texGraphics != null ? texGraphics.getPatch(graphicalLocation) : null;
    }

    public boolean isLabel1Visible(MolBond bond) {
        initAtomLabeller();
        // Only the lowest bit of the visibility flags is tested; other bits are ignored here.
        return (labeller.getLabelVisibility(bond.getAtom1()) & 1) != 0;
    }

    public boolean isLabel2Visible(MolBond bond) {
        initAtomLabeller();
        return (labeller.getLabelVisibility(bond.getAtom2()) & 1) != 0;
    }
    

    public AnyBondStyle getAnyBondStyle() {
        return AnyBondStyle.get(common.getDispopts());
    }
    
    private void initAtomLabeller() {
        if (labeller == null) {
            labeller = new AtomLabeller(common);
        }
    }

    public RenderingStyle getRenderingStyle() {
        return RenderingStyle.get(common.getDispopts());
    }
    
    public Paint getPaint(MolBond bond) {
        // End points are recomputed on every call rather than cached, and a new color provider is
        // built each time with the forced color, which may be null.
        Point2D[] endPoints = getEndingPoints(bond);
        BondColorProvider colorProvider = new BondColorProvider(bond, 
                                                                forcedColor, 
                                                                endPoints, 
                                                                common, 
                                                                colors, 
                                                                transformer,
                                                                fogCalculator);
        return colorProvider.getColoredPaint();
    }
    
    public Color getForegroundColor() {
        return colors.getForeground();
    }

    public Color getSelectionColor() {
        return colors.getSelectionColor();
    }
    
    public double getGraphicalBondLength() {
        // Measures the on-screen length of a vertical segment of 1.54 model units from the origin
        // by transforming both ends with calcGP; distance2D compares only x and y.
        DPoint3 point = new DPoint3(0, 1.54, 0);
        transformer.calcGP(point);
        DPoint3 origo = new DPoint3(0, 0, 0);
        transformer.calcGP(origo);
        return point.distance2D(origo);
    }
    
    public double getScaledBondLength() {
        // Uses the same division by 18 as getBoldLineWidth.
        return (common.getBondLength() * painterScale) / 18.0;
    }
    
    public CoordinateBondStyle getCoordinateBondStyle() {
        return CoordinateBondStyle.get(common.getDispoptsExt());
    }

    public CoordinateBondOnMulticenterStyle getCoordinateBondOnMulticenterStyle() {
        return CoordinateBondOnMulticenterStyle.get(common.getDispoptsExt());
    }

    public double getHashWidth(MolBond bond) {
        // Hash strokes use exactly the bond's line width, including any bond-set thickness.
        return getLineWidth(bond);
    }
    
    public double getHashSpacing() {
        return common.getBondHashSpacing() * painterScale;
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }
    
    public boolean isLigandOrderVisible() {
        // Any value other than "off" counts as visible, while getLigandOrderVisibleForUndefined
        // needs exactly "on"; a value such as "auto" would be visible here but not for undefined
        // ligands.
        return !common.getLigandOrderVisibility().equals("off");
    }
    
    public boolean isLigandOrderVisibleForUndefined() {
        return common.getLigandOrderVisibility().equals("on");
    }

    /**
     * Combines the bond's wire thickness with the common stick thickness and display options; the
     * result is floored at 0.01, so a computed 0.004 becomes 0.01 and a stroke never gets zero
     * width.
     */
    public float getLineWidth(MolBond bond) {    
        double wireThickness = getWireThickness(bond);
        double stickThickness = common.getStickThickness();
        int displayOptions = common.getDispopts();

        double retVal = 
                MolPainterCommon.getLineThickness(painterScale, wireThickness, stickThickness, displayOptions);
        
        return (float) Math.max(retVal, .01);
    }
    
    /**
     * Uses the document's per-set thickness only when the bond has a parent graph with a document,
     * a set sequence above 0 and a non-zero thickness for that set; for example set 3 with
     * thickness 0.2 gives 0.2, while set 0 or a thickness of 0.0 keeps the common wire thickness.
     */
    protected double getWireThickness(MolBond bond) {
        double wireThickness = common.getWireThickness(); 
        MoleculeGraph moleculeGraph = bond.getParent();
        if (moleculeGraph != null) {
            MDocument doc = moleculeGraph.getDocument();
            if (doc != null && bond.getSetSeq() > 0 && doc.getBondSetThickness(bond.getSetSeq()) != 0.0) {
                wireThickness = doc.getBondSetThickness(bond.getSetSeq());
            }
        }
        return wireThickness;
    }
}
