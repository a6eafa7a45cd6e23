/*
 * Computes the geometry that molecule painting needs: conversions between model and screen
 * coordinates, bounds of S-groups and atom labels, positions of bracket scripts, and the placement
 * of a name text box relative to the molecule. Conversions go through the shared transformations
 * object. Work is handed to the bound provider, the atom labeller, the lone-pair delegate and TeX
 * graphics, and the results are combined here. The class keeps two pieces of state. One is a
 * spacefill renderer cached against the magnification and display options it was built with. The
 * other is a name-text-box flag: setToAlignNameTextBox clears it, and the next alignNameTextBox
 * call uses it up.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargeSignFactoryBuilder;
import beldetia.marvin.paint.internal.bounds.BoundCalculationSettings;
import beldetia.marvin.paint.internal.bounds.ExtraLabelData;
import beldetia.marvin.paint.internal.bounds.MoleculeBoundProvider;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

class MoleculeCalculations implements Calculations {

    /**
     * Starts true, so alignNameTextBox does nothing until setToAlignNameTextBox clears it. One
     * aligned box sets it back to true.
     */
    private transient boolean nameTextBoxAligned = true;

    private final MolPainterCommon common;

    private final MoleculeBoundProvider moleculeBoundProvider;

    private final PaintSettings paintSettings;

    private final DefaultMoleculeStates moleculeStates;

    private final AtomLabeller atomLabeller;

    private final MolPainterTransformations transformations;

    private final LonePairCalculatorDelegate lonePairCalculatorDelegate;

    /**
     * Cached renderer for ball images, built lazily by spacefill and rebuilt by getBallImage when
     * its inputs change.
     */
    private transient Spacefill spacefiller;

    /**
     * Holds the raw magnification passed to spacefill, not the ball-radius-scaled one, so the
     * staleness test in getBallImage compares like with like.
     */
    private transient double spacefillerMagnification;

    private transient int spacefillerDispopts;

    MoleculeCalculations(MolPainterCommon common, MoleculeBoundProvider moleculeBoundProvider, PaintSettings paintSettings, DefaultMoleculeStates moleculeStates, AtomLabeller atomLabeller,
            MolPainterTransformations transformations, LonePairCalculatorDelegate lonePairCalculatorDelegate) {
        this.common = common;
        this.moleculeBoundProvider = moleculeBoundProvider;
        this.paintSettings = paintSettings;
        this.moleculeStates = moleculeStates;
        this.atomLabeller = atomLabeller;
        this.transformations = transformations;
        this.lonePairCalculatorDelegate = lonePairCalculatorDelegate;
    }

    /**
     * Builds a new Spacefill and records the inputs it was built from. In ball-and-stick style the
     * renderer gets the magnification multiplied by the ball radius. For example, ball radius 0.5
     * and raw magnification 2 give 1.0 to Spacefill, while 2 is stored for the cache check.
     */
    private void spacefill(double rawMagnification) {
        RenderingStyle renderingStyle = RenderingStyle.get(common.getDispopts());
        boolean isBallStick = renderingStyle.equals(RenderingStyle.BALLSTICK);
        double magnification = rawMagnification;
        if (isBallStick) {
            magnification = common.getBallRadius() * rawMagnification;
        }
        Color backgroundColor = paintSettings.getColors().getBackground();
        spacefiller = new Spacefill(backgroundColor, moleculeStates, magnification, common.getDispopts());
        spacefillerMagnification = rawMagnification;
        spacefillerDispopts = common.getDispopts();
    }

    @Override
    public Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph moleculeGraph){
        return moleculeBoundProvider.getBoundsWithoutRLogicFor(moleculeGraph);
    }

    @Override
    public Image getBallImage(MolAtom atom, MoleculeGraph molg, double mag) {
        // The spacefill renderer is rebuilt when the magnification or the display options differ
        // from those it was built with; otherwise it is reused.
        boolean spacefillerIsStale = spacefiller == null || spacefillerMagnification != mag
                || spacefillerDispopts != common.getDispopts();
        if (spacefillerIsStale) {
            spacefill(mag);
        }
        return spacefiller.getAtomImage(atom, molg);
    }

    /**
     * Maps an integer screen point back to model coordinates with z set to 0. The inverse
     * transform runs while holding the lock on common, as the forward conversion in
     * getGraphicalIntCoordinates does.
     */
    @Override
    public DPoint3 calcMolP(int x, int y) {
        DPoint3 point = new DPoint3(x, y, 0);
        synchronized (common) {
            transformations.invTransform(point);
        }
        return point;
    }

    /**
     * Decides how many lone pairs to draw for the atom and calls the lone-pair delegate only when
     * there is something to draw. The count comes from the molecule when both display bits are
     * set, from the atom's electron property when lone pairs are visible but auto-calculation is
     * off, and stays 0 otherwise.
     */
    @Override
    public void calculateLonePairs(Graphics2D graphics, MoleculeGraph moleculeGraph, MolAtom atom, Area atomLabelArea, Area chargeSignArea) {
        int displayOptions = common.getDispopts();
        boolean isLonePairVisible = (displayOptions & 0x1000000) != 0;
        boolean lonePairAutocalculation = (displayOptions & 0x8000000) != 0;
        // The labeller is reset and given this molecule before any visibility query, so that
        // answers are not based on a previously set molecule.
        atomLabeller.reset();
        atomLabeller.setMol(moleculeGraph);
        int atomIndex = moleculeGraph.indexOf(atom);
        int labelVisibility = atomLabeller.getLabelVisibility(atom);
        // Bit 4 of the label visibility is passed on to the delegate as hydrogensAreVisible.
        boolean hydrogensAreVisible = (labelVisibility & 4) != 0;
        boolean isLonePairPainterNeeded = false;
        int lonePairCount = 0;
        if (isLonePairVisible && lonePairAutocalculation) {
            lonePairCount = moleculeGraph.getLonePairCount(atomIndex);
        }
        if (!lonePairAutocalculation && isLonePairVisible) {
            lonePairCount = atom.getElectronProp();
        }
        // Negative counts are normalised: -1 becomes one lone pair, and any other negative value,
        // for example -3, becomes zero.
        if (lonePairCount < 0) {
            if (lonePairCount == -1) {
                lonePairCount = 1;
            } else {
                lonePairCount = 0;
            }
        }
        // The delegate is still needed with zero lone pairs if the atom carries a radical or
        // already owns lone-pair electron containers.
        if (lonePairCount > 0 || atom.getRadicalValue().getIntValue() != 0
                || MElectronContainer.collectLonePairContainersOfAtom(atom).size() > 0) {
            isLonePairPainterNeeded = true;
        }
        if (isLonePairPainterNeeded) {
            calcLonePairsAndRadicals(graphics, atom, lonePairCount, hydrogensAreVisible, atomLabelArea, chargeSignArea);
        }
    }

    /**
     * Converts model coordinates to a rounded screen point under the lock on common. Math.round
     * rounds halves upward, so 12.5 becomes 13 and -2.5 becomes -2.
     */
    @Override
    public Point getGraphicalIntCoordinates(double x, double y, double z) {
        Point point;
        synchronized (common) {
            DPoint3 dpoint3 = new DPoint3(x, y, z);
            transformations.transform(dpoint3);
            point = new Point((int) Math.round(dpoint3.x), (int) Math.round(dpoint3.y));
        }
        return point;
    }

    /**
     * Collects the atom arrays that electron-flow objects in the document hold as their second
     * molecule object. The list is created only when the first one is found, so the result is
     * null, not an empty list, when doc is null or no flow qualifies.
     */
    @Override
    public List<MolAtom[]> findIncipientBonds(MDocument doc) {
        if (doc != null) {
            List<MolAtom[]> result = null;
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject object = doc.getObject(i);
                if (object instanceof MEFlow) {
                    Object bond = ((MEFlow) object).getMolObject(1);
                    if (bond != null && bond instanceof MolAtom[]) {
                        MolAtom[] atoms = (MolAtom[]) bond;
                        if (result == null) {
                            result = new ArrayList<MolAtom[]>();
                        }
                        result.add(atoms);
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Estimates screen bounds of an S-group, recursing through its children. A contracted
     * superatom gives a 1x1 rectangle at its screen location. A data S-group with no atoms but
     * with a parent takes the parent's bounds, widened by the parent's subscript width. Otherwise
     * the group's own bounds are joined with each child's bounds. Each child is first widened by
     * the larger of its subscript and superscript widths, so a child ending at x 100 with widths 8
     * and 12 reaches x 112.
     */
    @Override
    public Rectangle2D preCalcBoundsOfSgroupFromChildren(Graphics2D graphics, Sgroup sgroup) {
        if (sgroup instanceof SuperatomSgroup) {
            SuperatomSgroup ssg = (SuperatomSgroup) sgroup;
            if (!ssg.isExpanded()) {
                Point2D location = transformations.transform(ssg.getSuperAtom().getLocation());
                return new Rectangle2D.Double(location.getX(), location.getY(), 1, 1);
            }
        }
        if (sgroup instanceof DataSgroup) {
            DataSgroup dsg = (DataSgroup) sgroup;
            Sgroup parent = dsg.getParentSgroup();
            if (dsg.getAtomCount() == 0 && parent != null) {
                Rectangle2D bnds = preCalcBoundsOfSgroup(parent);
                String simpleSub = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), parent.getSubscript());
                Rectangle2D subScriptBounds = getTextBounds(graphics, simpleSub);
                // Adding a point to the right of the rectangle stretches it horizontally only,
                // since the point's y is already on its edge.
                bnds.add(bnds.getMaxX() + subScriptBounds.getWidth(), bnds.getMaxY());
                return bnds;
            }
        }
        Rectangle2D bnds = preCalcBoundsOfSgroup(sgroup);
        if (sgroup.getChildSgroupCount() != 0) {
            for (int i = 0; i < sgroup.getChildSgroupCount(); ++i) {
                Sgroup csg = sgroup.getChildSgroup(i);
                Rectangle2D childBnds = preCalcBoundsOfSgroupFromChildren(graphics, csg);
                String simpleSub = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), csg.getSubscript());
                Rectangle2D subScriptBounds = getTextBounds(graphics, simpleSub);
                Rectangle2D superScriptBounds = getSuperScript(csg, common.isChargeWithCircle(), graphics).getBounds2D();
                double extraTextWidth = Math.max(subScriptBounds.getWidth(), superScriptBounds.getWidth());
                childBnds.add(childBnds.getMaxX() + extraTextWidth, childBnds.getMaxY());
                bnds.add(childBnds);
            }
        }
        return bnds;
    }

    /**
     * For a superatom, the subscript is the label the labeller would actually paint, so the
     * labeller is first pointed at the S-group's parent molecule. Other S-groups use their own
     * subscript. Caret marks are stripped in both cases.
     */
    @Override
    public String getSgSubscriptForBracket(Sgroup sgroup) {
        String subScripts = "";
        if (sgroup instanceof SuperatomSgroup) {
            MolAtom superAtom = ((SuperatomSgroup) sgroup).getSuperAtom();
            atomLabeller.setMol(sgroup.getParentMolecule());
            subScripts = atomLabeller.getTheActuallyPaintedLabel(superAtom, transformations.getViewTransform());
            subScripts = GeomUtil.removeCaret(subScripts);
        } else {
            subScripts = GeomUtil.removeCaret(sgroup.getSubscript());
        }
        return subScripts;
    }

    /**
     * Reorders the bracket's four points into the corner order that the private overload passes to
     * DrawingUtil.calcScriptPosition. Orientation 5 uses a different order. The corners are then
     * transformed to screen space before the script positions are computed, and the result is null
     * when repeatingUnitSgroup is null.
     */
    @Override
    public DPoint3[] calcScriptPositions(Graphics2D graphics, MBracket bracket, RepeatingUnitSgroup repeatingUnitSgroup) {
        DPoint3[] positions = new DPoint3[4];
        MPoint[] points = bracket.getPoints();
        if (bracket.getBracketOrientation() == 5) {
            positions[0] = points[1].getLocation();
            positions[1] = points[2].getLocation();
            positions[2] = points[0].getLocation();
            positions[3] = points[3].getLocation();
        } else {
            positions[0] = points[0].getLocation();
            positions[1] = points[3].getLocation();
            positions[2] = points[1].getLocation();
            positions[3] = points[2].getLocation();
        }
        for (int i = 0; i < points.length; ++i) {
            transformations.transform(positions[i]);
        }
        return calcScriptPositions(repeatingUnitSgroup, graphics, positions);
    }

    /**
     * Bounds of the S-group's own graph with 3D-rotation enlargement, the doc option and R-logic
     * all turned off in the settings.
     */
    private Rectangle2D preCalcBoundsOfSgroup(Sgroup sg) {
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setEnlargeFor3dRot(false);
        settings.setCalcDoc(true);
        settings.setCalcDoc(false);
        settings.setCalcRlogic(false);
        return moleculeBoundProvider.getSimpleBoundsFor(sg.getSgroupGraph(), settings);
    }

    /**
     * Ball radius in screen units: the painter's ball radius times the atom's covalent radius
     * times the paint scale. For example, 0.5, 0.77 and 20 give 7.7.
     */
    @Override
    public double getBallRadiusOfAtom(MolAtom atom) {
        return common.getBallRadius() * MolAtom.covalentRadiusOf(atom.getAtno(), 1) * paintSettings.getScale();
    }

    /**
     * Builds the superscript shape: the superscript text as a glyph outline in the small font,
     * with a charge sign appended when the charge location is 2. Repeating-unit groups with
     * connectivity 2 that are not flipped, or with exactly one crossing bond, get an empty area.
     */
    @Override
    public Area getSuperScript(Sgroup sgroup, boolean circledCharge, Graphics2D graphics) {
        if (sgroup instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sgroup;
            if ((sgroup.getConnectivity() == 2 && !rsg.isFlipped()) || sgroup.findCrossingBonds().length == 1) {
                return new Area();
            }
        }
        Area superScript = getTextAsArea(sgroup.getSuperscript(), graphics, paintSettings.getFontSettings(common.getFontSettingsFor(paintSettings.getScale(), graphics)).getSmallFont());
        Area charge = new Area();
        if (sgroup.getChargeLocation() == 2) {
            ChargeSignFactoryBuilder chargeSignFactoryBuilder = new ChargeSignFactoryBuilder()
                    .withCharge(sgroup.getTotalCharge())
                    .withFont(paintSettings.getFontSettings(common.getFontSettingsFor(paintSettings.getScale(), graphics)).getSmallFont())
                    .withFontRenderContext(graphics.getFontRenderContext())
                    .withCircle(circledCharge);
            charge = chargeSignFactoryBuilder.createChargeShape();
        }
        if (!charge.isEmpty()) {
            // The charge is moved right by its own width and up by its height, then right again by
            // the superscript width, so it follows the text raised above it. A 6x6 sign after
            // 20-wide text moves by (26, -6).
            charge.transform(AffineTransform.getTranslateInstance(charge.getBounds2D().getWidth(), -charge.getBounds2D().getHeight()));
            charge.transform(AffineTransform.getTranslateInstance(superScript.getBounds2D().getWidth(), 0));
            superScript.add(charge);
        }
        return superScript;
    }

    /**
     * Measures the caret-free subscript and the superscript with its charge, then lets DrawingUtil
     * place both relative to the screen-space corners. Returns null when sg is null.
     */
    private DPoint3[] calcScriptPositions(Sgroup sg, Graphics2D graphics, DPoint3[] corners) {
        DPoint3[] scriptPositions = null;
        if (sg != null) {
            Rectangle2D subScriptBounds = getTextBounds(graphics, GeomUtil.removeCaret(sg.getSubscript()));
            Rectangle2D superScriptBounds = getSuperScript(sg, common.isChargeWithCircle(), graphics).getBounds2D();
            scriptPositions = DrawingUtil.calcScriptPosition(subScriptBounds, superScriptBounds, corners);
        }
        return scriptPositions;
    }

    /**
     * A square with side 0.3 times the scale, centred on the screen point. At scale 20 the side is
     * 6, running from x-3 to x+3.
     */
    @Override
    public Area createAtomLabelArea(DPoint3 screenCoordinate) {
        double magicWidthAndHeight = 0.3;
        double scaledMagicWidthAndHeight = paintSettings.getScale() * magicWidthAndHeight;
        double x = (screenCoordinate.x - (scaledMagicWidthAndHeight / 2));
        double y = (screenCoordinate.y - (scaledMagicWidthAndHeight / 2));
        Rectangle2D.Double rectangle = new Rectangle2D.Double(x, y, scaledMagicWidthAndHeight, scaledMagicWidthAndHeight);
        return new Area(rectangle);
    }

    /**
     * Returns the screen area covered by the atom's painted label. The index is taken in the
     * document's main graph, or in the atom's parent graph when doc is null. If no label is needed
     * or the painted label is empty, a 1x1 rectangle at the atom's screen position stands in for
     * the area.
     */
    @Override
    public Area createAtomLabelArea(MolAtom atom, MDocument doc) {
        MoleculeGraph umol;
        if (doc == null) {
            umol = atom.getParent();
        } else {
            umol = doc.getMainMoleculeGraph();
        }
        int atomIndex = umol.indexOf(atom);
        Point2D screenCoord = transformations.transform(atom.getLocation());
        if (!shouldCreateAtomLabel(atom, atomIndex)) {
            return new Area(new Rectangle2D.Double(screenCoord.getX(), screenCoord.getY(), 1, 1));
        }
        String atomSymbol = atomLabeller.getTheActuallyPaintedLabel(atom, transformations.getViewTransform());
        if (atomSymbol.length() == 0) {
            return new Area(new Rectangle2D.Double(screenCoord.getX(), screenCoord.getY(), 1, 1));
        }
        LabelPosition pos = atomLabeller.calculateLabelPosition(atom, transformations.getViewTransform());
        FontSettings currentFontSettings = moleculeStates.getFontSettingsForAtom(null, atom, doc);
        TeXGraphicsConfiguration symbolConf = new TeXGraphicsConfiguration(atom, atomSymbol, currentFontSettings, pos);
        TeXGraphics symbolGraphics = TeXGraphicsFactory.getTeXGraphics(symbolConf);
        // The TeX graphics are built from the atom, its painted label, the atom's font settings
        // and the label position, and their patch is anchored at the atom's screen coordinate.
        return symbolGraphics.getPatch(screenCoord);
    }

    private Area getTextAsArea(String text, Graphics2D graphics, Font font) {
        GlyphVector glyphVector = font.createGlyphVector(graphics.getFontRenderContext(), text);
        return new Area(glyphVector.getOutline());
    }

    /**
     * A label area is created when any of these holds: the label visibility is nonzero, the atom
     * was found in the graph (index 0 or more), the electron property is nonzero and above -3, or
     * the radical value is positive.
     */
    private boolean shouldCreateAtomLabel(MolAtom atom, int atomIndex) {
        int labelIt = atomLabeller.getLabelVisibility(atom);
        boolean showLonePairs = atom.getElectronProp() != 0 && atom.getElectronProp() > -3;
        boolean showRadical = atom.getRadicalValue().getIntValue() > 0;
        return labelIt != 0 || atomIndex >= 0 || showLonePairs || showRadical;
    }

    private void calcLonePairsAndRadicals(Graphics2D graphics, MolAtom atom, int lonePairCount, boolean hydrogensAreVisible, Area atomLabelArea, Area chargeSign) {
        lonePairCalculatorDelegate.calculateLonePairsAndRadicals(graphics, atom, lonePairCount, hydrogensAreVisible, atomLabelArea, chargeSign);
    }

    /**
     * Measures text as TeX rendered with the font settings for the current scale, centred on the
     * origin and tied to no atom. Only its size is used by callers.
     */
    private Rectangle2D getTextBounds(Graphics2D graphics, String text) {
        TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, text, paintSettings.getFontSettings(common.getFontSettingsFor(paintSettings.getScale(), graphics)), LabelPosition.CENTER);
        TeXGraphics texG = TeXGraphicsFactory.getTeXGraphics(conf);
        return texG.getBounds2D(new Point2D.Double());
    }

    /**
     * Aligns at most one name text box per call. The loop runs from the last object down, and the
     * first match sets the flag, so only the highest-indexed name text box is aligned. Nothing
     * happens unless the main graph is a Molecule.
     */
    @Override
    public void alignNameTextBox(Graphics2D graphics, MDocument doc) {
        if (doc == null) {
            return;
        }
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        if (molg != null && molg instanceof Molecule) {
            Molecule mol = (Molecule) molg;
            for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
                if (doc.getObject(i) instanceof MNameTextBox && !nameTextBoxAligned) {
                    MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
                    alignNameBox(graphics, mol, textBox);
                    nameTextBoxAligned = true;
                }
            }
        }
    }

    @Override
    public LabelPosition calculateLabelPosition(MolAtom atom) {
        return atomLabeller.calculateLabelPosition(atom, transformations.getViewTransform());
    }

    @Override
    public List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String extraLabel, ColorCollection colors, Rectangle2D bounds2D, FontSettings fontSettings, double scale) {
        return moleculeBoundProvider.calculateExtraLabelsToPaint(atom, extraLabel, colors, bounds2D, fontSettings, scale);
    }

    @Override
    public Rectangle2D calculateSimpleBoundsFor(MoleculeGraph moleculeGraph, BoundCalculationSettings settings) {
        return moleculeBoundProvider.getSimpleBoundsFor(moleculeGraph, settings);
    }

    /**
     * Arms alignNameTextBox for one more alignment pass.
     */
    public void setToAlignNameTextBox() {
        this.nameTextBoxAligned = false;
    }

    /**
     * Places and sizes the box from the molecule's bounds, unless it neither auto-aligns nor
     * auto-resizes. The screen bounds are converted back to model space through the corners at
     * (minX, maxY) and (maxX, minY), so x and y start at the molecule's corner and the width is
     * measured in model units.
     */
    public void alignNameBox(Graphics2D graphics, Molecule mol, MNameTextBox textBox) {
        if (!textBox.isAutoAlign() && !textBox.isAutoResize()) {
            return;
        }
        double textBoxWidth = 0.0;
        double textBoxHeight = 0.0;
        double x = 0.0;
        double y = 0.0;
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setEnlargeFor3dRot(true);
        Rectangle2D calcedBounds = moleculeBoundProvider.getSimpleBoundsFor(mol, settings);
        DPoint3 leftLowerCorner = new DPoint3(calcedBounds.getMinX(),
                calcedBounds.getMaxY(), 0.0);
        transformations.invTransform(leftLowerCorner);
        DPoint3 upperRightCorner = new DPoint3(calcedBounds.getMaxX(),
                calcedBounds.getMinY(), 0.0);
        transformations.invTransform(upperRightCorner);
        x = leftLowerCorner.x;
        y = leftLowerCorner.y;
        double boundingBoxWidth = upperRightCorner.x - leftLowerCorner.x;
        textBoxWidth = textBox.calcWidth(graphics);
        textBoxHeight = Math.abs(textBox.getPoint(0).getLocation().y - textBox.getPoint(2).getLocation().y);
        // With no stored height, twice the normal font height divided by the scale is used,
        // converting screen units to model units. A 10-pixel font at scale 20 gives 1.0.
        textBoxHeight = textBoxHeight == 0.0 ? 2.0F *
                paintSettings.getFontSettings(
                        common.getFontSettingsFor(paintSettings.getScale(), graphics))
                        .getHeight(null, FontType.Normal) /
                        paintSettings.getScale() : textBoxHeight;
        // Centres the box horizontally on the molecule. With molecule width 10 and box width 4, dx
        // is 3 and the box starts 3 units in. A box of width 14 gives dx 2 and starts 2 units to
        // the left.
        double dx = Math.abs(textBoxWidth - boundingBoxWidth) / 2.0;
        x += textBoxWidth > boundingBoxWidth ? - dx : dx;
        // Without auto-align the box keeps its current first corner. Without auto-resize it keeps
        // its current width and height, taken from points 0 and 2.
        if (!textBox.isAutoAlign()) {
            x = textBox.getPoint(0).getLocation().x;
            y = textBox.getPoint(0).getLocation().y;
        }
        if (!textBox.isAutoResize()) {
            textBoxWidth = Math.abs(textBox.getPoint(0).getLocation().x - textBox.getPoint(2).getLocation().x);
            textBoxHeight = Math.abs(textBox.getPoint(0).getLocation().y - textBox.getPoint(2).getLocation().y);
        }
        MPoint p1 = new MPoint(x, y);
        // The second corner lies textBoxWidth to the right of the first and textBoxHeight lower in
        // y.
        MPoint p2 = new MPoint(x + textBoxWidth, y - textBoxHeight);
        // The auto-resize flag is saved before setCorners and written back afterwards, so the box
        // keeps the setting it had. Auto height is switched on only for auto-resizing boxes.
        boolean oldResizingBehavior = textBox.isAutoResize();
        textBox.setCorners(p1, p2);
        textBox.setAutoResize(oldResizingBehavior);
        if (textBox.isAutoResize()) {
            textBox.setAutoHeight(true);
        }
        textBox.setAutoResize(oldResizingBehavior);
    }

}
