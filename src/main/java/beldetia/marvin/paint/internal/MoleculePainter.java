/*
 * Paints a chemical document onto a Graphics2D as a fixed series of layers. The layers are
 * background and fog setup, then shadows and checker marks, then document objects that come before
 * the main chemical structure, then attachment points, bonds and atoms, then per-molecule labels
 * and brackets, then aromatic rings, then the remaining document objects and no-structure labels.
 * The constructor builds helper painters that share one GlobalPainterContext. paintDocument
 * rebuilds the BondPainter and fog calculator on every call and restores the caller's font and
 * background at the end. The other methods draw selection corners, shadows, plain text and
 * multipage decorations, and pass scale, colors and fonts through to PaintSettings.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.bond.BondLabelPainter;
import beldetia.marvin.paint.internal.bond.BondPainter;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.colors.DefaultFogCalculator;
import beldetia.marvin.paint.internal.colors.FogCalculationContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoleculePainter implements StringPainter {

    private static Logger LOG = LoggerFactory.getLogger(MoleculePainter.class);

    private static final int HALIGN_LEFT = 0;

    private final AbsStereoPainter absStereoPainter;
    private final Calculations calculations;
    private final MoleculeStates moleculeStates;
    private final MolPainterCommon common;
    private final PaintSettings paintSettings;
    private final MolPainterTransformations transformations;
    private final MoleculeShadowPainter shadowPainter;
    private final SgroupPainter sgroupPainter;
    private final TextPainter textPainter;
    private final CoveringLabelHandler coveringLabelHandler;
    private final MultiPagePainter multiPagePainter;
    /**
     * Replaced on every paintDocument call, so paintAminoAcidBonds only works on a painter
     * prepared by the latest paint.
     */
    private BondPainter bondPainter;
    /**
     * Shared with the shadow, S-group and text painters, which receive this exact instance in the
     * constructor.
     */
    private GlobalPainterContext painterContext;

    MoleculePainter(
        Calculations calculations,
        MoleculeStates moleculeStates,
        MolPainterCommon common,
        PaintSettings paintSettings,
        MolPainterTransformations transformations) {
        this.calculations = calculations;
        this.moleculeStates = moleculeStates;
        this.common = common;
        this.transformations = transformations;
        this.paintSettings = paintSettings;
        this.multiPagePainter = new MultiPagePainter(paintSettings, common, this);
        this.absStereoPainter = new AbsStereoPainter(common, this, calculations);
        // Must run before the three helpers below, because they are handed painterContext;
        // creating them first would give them a null context.
        this.initializePainterContext(transformations);
        this.shadowPainter = new MoleculeShadowPainter(painterContext, moleculeStates, calculations);
        this.sgroupPainter = new SgroupPainter(painterContext, moleculeStates, calculations);
        this.textPainter = new TextPainter(painterContext);
        this.coveringLabelHandler = new CoveringLabelHandler(moleculeStates);
    }

    void initializePainterContext(MolPainterTransformations transformations) {
        painterContext = new GlobalPainterContext(common, transformations, paintSettings);
    }

    GlobalPainterContext getPainterContext() {
        return painterContext;
    }

    void paintDocument(
        final Graphics2D graphics,
        final MDocument document,
        final MoleculeGraph moleculeGraph
    ) {
        GraphicsUtil.setAntialias(graphics, true);
        // The font and background are saved here and restored as the last two steps, so the
        // caller's Graphics2D keeps its own values for both.
        Color originalBackground = graphics.getBackground();
        Font originalFont = graphics.getFont();
        Color backgroundColor = getBackground();
        setBackground(graphics, backgroundColor);
        calculations.alignNameTextBox(graphics, document);
        MoleculeGraph mainMoleculeGraph = moleculeStates.getMoleculeGraph(document, moleculeGraph);
        MoleculeGraph unionMolecule = moleculeStates.getUnionMolecule(mainMoleculeGraph);
        MDocument paintDocument = moleculeStates.getPaintDocument(document, mainMoleculeGraph, unionMolecule);
        // The fog calculator is rebuilt from the current transform matrix and background color, so
        // fog follows any transformation made since the last paint.
        setFogCalculator(mainMoleculeGraph, backgroundColor);
        BondPainterContext bondPainterContext = painterContext.getBondPainterContext();
        // A fresh BondPainter is made per paint; the aromatic-ring and amino-acid preparation
        // below writes into this new instance.
        bondPainter = new BondPainter(bondPainterContext);
        AtomPainter atomPainter = new AtomPainter(painterContext, moleculeStates, calculations, paintDocument, coveringLabelHandler);

        shadowPainter.paintSgroupShadow(graphics, (Molecule) mainMoleculeGraph);
        paintCheckerReport(graphics, paintDocument);

        List<MolAtom[]> incipientBonds = calculations.findIncipientBonds(document);
        List<Object> objects = moleculeStates.getPaintableObjects(document, moleculeGraph, incipientBonds);

        // With no document, the R-group, S-group, reaction and bond labels of the main graph are
        // drawn here. With a document, they come from paintMolecules for each MoleculeGraph found
        // in the paintable objects.
        boolean documentIsNotPresent = (document == null);
        if (documentIsNotPresent) {
            paintRgSgRxn(graphics, mainMoleculeGraph);
            paintBondLabels(graphics, mainMoleculeGraph);
        }

        bondPainter.prepareAromaticRingPainter(mainMoleculeGraph);
        bondPainter.prepareAminoAcidBondPainter(document, unionMolecule);
        getFontSettings(graphics);
        // Objects that come before the chemical structure in the document are painted first, so
        // bonds and atoms are drawn over them.
        paintUnderMolecule(graphics, paintDocument, objects);
        sgroupPainter.paintSGroupAttachmentPoints(graphics, mainMoleculeGraph);
        bondPainter.paintBonds(graphics, objects, unionMolecule);
        atomPainter.paintAtoms(graphics, objects, unionMolecule, mainMoleculeGraph);
        // The extra clips are active only while molecule labels and attachment shadows are drawn,
        // and they are removed before the later layers are painted.
        coveringLabelHandler.setExtraClips(graphics);
        paintMolecules(graphics, objects);
        shadowPainter.paintAttachmentShadow(graphics, mainMoleculeGraph, paintDocument);
        coveringLabelHandler.removeExtraClips(graphics);
        paintAminoAcidBonds(graphics);
        // The object list is fetched again rather than reused, so the over-molecule pass works on
        // a list obtained after bonds and atoms were painted.
        objects = moleculeStates.getPaintableObjects(document, moleculeGraph, incipientBonds);
        bondPainter.paintAromaticRings(graphics);
        paintOverMolecule(graphics, paintDocument, objects);
        paintNoStructures(graphics, paintDocument);
        graphics.setFont(originalFont);
        graphics.setBackground(originalBackground);
    }

    private void paintUnderMolecule(Graphics2D graphics, MDocument document, List<Object> objects) {
        paintMObjects(graphics, document, objects, true);
    }

    private void paintOverMolecule(Graphics2D graphics, MDocument document, List<Object> objects) {
        paintMObjects(graphics, document, objects, false);
    }

    private void paintMolecules(final Graphics2D graphics, final List<Object> objects) {
        for(Object object : objects) {
            if(object instanceof MoleculeGraph) {
                Molecule molecule = (Molecule) object;
                paintRgSgRxn(graphics, molecule);
                paintBondLabels(graphics, molecule);
            }
        }
    }

    /**
     * The background changes only when a color exists and the painter is not transparent;
     * otherwise the Graphics2D keeps its current background.
     */
    private void setBackground(Graphics2D graphics, Color backgroundColor) {
        boolean backgroundColorIsPresent = backgroundColor != null;
        if(backgroundColorIsPresent && !moleculeStates.isTransparent()) {
            graphics.setBackground(backgroundColor);
        }
    }

    private void setFogCalculator(MoleculeGraph mainMoleculeGraph, Color backgroundColor) {
        int fogFactor = common.getFogFactor();
        FogCalculationContext fogCalculationContext = new FogCalculationContext(mainMoleculeGraph, transformations.getTransformMatrix());
        FogCalculator fogCalculator = new DefaultFogCalculator(backgroundColor, fogFactor, fogCalculationContext);
        painterContext.setFogCalculator(fogCalculator);
    }

    FontSettings getFontSettings(Graphics2D g) {
        return painterContext.getFontSettings(g);
    }

    /**
     * Every atom and bond in each checker mark gets a shadow in that mark's color. A null
     * document, mark array, atom array or atom entry is skipped.
     */
    private void paintCheckerReport(Graphics2D g, MDocument doc) {
        if (doc != null) {
            MDocument.CheckerMark[] marks = doc.getCheckerMarks();
            if(marks != null) {
                for (MDocument.CheckerMark mark : marks) {
                    MolAtom[] atoms = mark.getAtoms();
                    if(atoms != null) {
                        for (MolAtom atom : atoms) {
                            if (atom != null) {
                                shadowPainter.paintAtomShadow(g, atom, mark.getColor());
                            }
                        }
                    }
                    MolBond[] bonds = mark.getBonds();
                    if(bonds != null) {
                        for (MolBond bond : bonds) {
                            shadowPainter.paintBondShadow(g, bond, mark.getColor());
                        }
                    }
                }
            }
        }
    }

    /**
     * The lock on the shared common object is held for the whole label sequence. For an
     * RgMolecule, the bold font is set first, then its stereo label, R-group labels and R-logic
     * are drawn. The R-logic is placed using bounds that leave the R-logic out.
     */
    private void paintRgSgRxn(Graphics2D g, MoleculeGraph moleculeGraph)
        throws SecurityException
    {
        synchronized(common) {
            if(moleculeGraph instanceof RgMolecule) {
                RgMolecule rgMolecule = (RgMolecule) moleculeGraph;
                setBoldLabelPaintSettings(g);
                absStereoPainter.showAbsStereoLabel(getFontSettings(g), g, moleculeGraph);
                Rectangle2D bounds = calculations.getBoundsWithoutRLogicFor(moleculeGraph);
                if(common.isRgDefinitionVisible()) {
                    RgroupPainter.showRgroupLabels(g, painterContext, rgMolecule);
                }
                if(common.isRLogicVisible()) {
                    RLogicPainter rLogicPainter = new RLogicPainter(bounds, getFontSettings(g));
                    rLogicPainter.showRLogic(g, moleculeGraph);
                }
            }
            // Runs for every graph type, but for an RgMolecule it draws only when the root is a
            // reaction, so the label drawn above is not repeated for plain R-group molecules.
            showAbsoluteStereoLabel(g, moleculeGraph);
            // Brackets and the decoded regno lines are drawn only for Molecule instances.
            if(moleculeGraph instanceof Molecule) {
                Molecule molecule = (Molecule)moleculeGraph;
                sgroupPainter.paintBrackets(g, molecule);
                showDecodedRegnoProperty(g, molecule);
            }
        }
    }

    private void showAbsoluteStereoLabel(Graphics2D g, MoleculeGraph moleculeGraph) {
        // This resolves to the graph itself when it is a reaction, to its root when it is an
        // R-group molecule with a reaction root, and otherwise to null.
        RxnMolecule rxnMolecule = getRxnMolecule(moleculeGraph);
        boolean isRxnMolecule = rxnMolecule != null;
        if (common.isAbsLabelVisible()) {
            setBoldLabelPaintSettings(g);
            if (isRxnMolecule) {
                absStereoPainter.showAbsStereoLabel(getFontSettings(g), g, rxnMolecule);
            } else {
                boolean isRgMolecule = moleculeGraph instanceof RgMolecule;
                if (!isRgMolecule && moleculeGraph.isAbsStereo()) {
                    absStereoPainter.showAbsStereoLabel(getFontSettings(g), g, moleculeGraph);
                }
            }
        }
    }

    /**
     * The next text draws in the bold font and the foreground color; callers depend on this before
     * drawing the stereo labels.
     */
    private void setBoldLabelPaintSettings(Graphics2D g) {
        ColorCollection colors = paintSettings.getColors();
        g.setFont(getFontSettings(g).getBoldFont());
        g.setColor(colors.getForeground());
    }

    /**
     * Returns null for any graph that is neither a reaction nor an R-group molecule whose root is
     * a reaction.
     */
    private RxnMolecule getRxnMolecule(MoleculeGraph moleculeGraph) {
        RxnMolecule rxnMolecule = null;
        if (moleculeGraph instanceof RxnMolecule) {
            rxnMolecule = (RxnMolecule) moleculeGraph;
        }
        else if (moleculeGraph instanceof RgMolecule) {
            MoleculeGraph m = ((RgMolecule) moleculeGraph).getRootG();
            if (m instanceof RxnMolecule) {
                rxnMolecule = (RxnMolecule) m;
            }
        }
        return rxnMolecule;
    }

    /**
     * Each decoded line is drawn at x 0 with its baseline at ascent plus i times the font height.
     * For example, with ascent 10 and height 13, the two lines sit at y 10 and y 23.
     */
    private void showDecodedRegnoProperty(Graphics2D g, Molecule molecule) {
        String[] regno = MoleculePaintingUtil.decodeRegno(molecule);
        if(regno != null) {
            ColorCollection colors = paintSettings.getColors();
            g.setColor(colors.getForeground());
            g.setFont(getFontSettings(g).getFont());
            for (int i = 0; i < regno.length; ++i) {
                int ascent = (int) getFontSettings(g).getAscent(regno[i], FontType.Normal);
                int fontHeight = (int) this.getFontSettings(g).getHeight(regno[i], FontType.Normal);
                drawString(g, regno[i], HALIGN_LEFT, ascent + i * fontHeight);
            }
        }
    }

    /**
     * A new BondLabelPainter is built on each call from the shared bond painter context.
     */
    private void paintBondLabels(Graphics2D graphics, MoleculeGraph moleculeGraph) {
        BondPainterContext bondPainterContext = painterContext.getBondPainterContext();
        BondLabelPainter bondLabelPainter = new BondLabelPainter(bondPainterContext);
        bondLabelPainter.paintBondLabels(graphics, moleculeGraph);
    }

    private void paintAminoAcidBonds(Graphics2D graphics) {
        ColorCollection colors = paintSettings.getColors();
        Color highlightColor = colors.getHighlightColor();
        bondPainter.paintAminoAcidBonds(graphics, highlightColor);
    }

    /**
     * Called twice per paint. The position of the main chemical structure in the document splits
     * the objects: with beUnderThreshold true, only objects listed before it are painted, and with
     * false, only the rest. A null document paints nothing in either pass.
     */
    private void paintMObjects(Graphics2D g,
                               MDocument doc, List<Object> objs,
                               boolean beUnderThreshold) {
        if (doc == null) {
            return;
        }
        MObjectPainter mObjectPainter = new MObjectPainter();

        // display option flag for lone pairs
        boolean paintLonePairs = (common.getDispopts() &
                                  0x1000000) != 0;

        // For example, if the structure is at index 2, an object at index 0 goes to the under pass
        // and one at index 5 to the over pass.
        int thresholdIndex = getThresholdIndex(doc);

        for (Object obj : objs) {
            if (obj instanceof MObject) {
                MObject mObject = (MObject) obj;
                if (mObjectPainter.accept(mObject)) {
                    boolean underThreshold = isUnderThreshold((MObject) obj, thresholdIndex, doc);
                    boolean paintable = isPaintable(beUnderThreshold, underThreshold);
                    if (paintable) {
                        mObjectPainter.paint(g, doc, paintSettings, common, transformations, mObject, paintLonePairs);
                    }
                }
                else {
                    // Both passes iterate the objects, so an unsupported object can be logged once
                    // in each pass.
                    LOG.warn("There's no paint representation for {}",
                             mObject.getClass());
                }
            }
        }
    }

    private int getThresholdIndex(MDocument document) {
        return document.indexOf(document.getMChemicalStruct());
    }

    private boolean isUnderThreshold(MObject object, int thresholdIndex, MDocument document) {
        int index = document.indexOf(object);
        return index < thresholdIndex;
    }

    /**
     * True exactly when both flags are equal, which puts each accepted object into one of the two
     * passes.
     */
    private boolean isPaintable(boolean beUnderThreshold, boolean isUnderThreshold) {
        return (beUnderThreshold && isUnderThreshold) ||
               (!beUnderThreshold && !isUnderThreshold);
    }

    /**
     * Each NoStructure label is converted from model to integer screen coordinates and painted
     * centered on that point.
     */
    private void paintNoStructures(Graphics2D g, MDocument document) {
        if(document != null) {
            List<NoStructure> noStructureLabels = NoStructure.getAllFromDocument(document);
            if(noStructureLabels != null) {
                for (NoStructure noStructureLabel : noStructureLabels) {
                    DPoint3 loc = noStructureLabel.getLocation();
                    Point p = calculations.getGraphicalIntCoordinates(loc.x, loc.y, loc.z);
                    TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(null, noStructureLabel.getLabel(), getFontSettings(g), LabelPosition.CENTER);
                    TeXGraphics graphics = TeXGraphicsFactory.getTeXGraphics(conf);
                    graphics.paintComponent(p, g, new java.awt.Color(104, 104, 104));
                }
            }
        }
    }

    /**
     * Expects at least four corner points in order. Each corner gets two short ticks and a dashed
     * line to the next corner, and corner 3 links back to corner 0, which closes the outline. The
     * drawing color is restored afterwards.
     */
    void drawSelectionCorners(Graphics2D graphics2D, DPoint3[] selectionHPoints) {
        Color originalColor = graphics2D.getColor();
        ColorCollection colors = paintSettings.getColors();
        graphics2D.setColor(colors.getAtomHighlightColor());
        int numberOfCorners = 4;
        for (int cornerIndex = 0; cornerIndex < numberOfCorners; ++cornerIndex) {
            DPoint3 startPoint = selectionHPoints[cornerIndex].clone();
            drawSelectionCorner(graphics2D, cornerIndex, startPoint);
            drawSelectionDashedLines(graphics2D, selectionHPoints, cornerIndex, startPoint);
        }
        graphics2D.setColor(originalColor);
    }

    /**
     * Tick directions by corner index: 0 goes right and up, 1 right and down, 2 left and down, 3
     * left and up (y grows downward). Each tick is half the scale long, so a scale of 20 gives
     * 10-pixel ticks.
     */
    private void drawSelectionCorner(Graphics2D graphics2D, int cornerIndex, DPoint3 startPoint) {
        int yDirection = ((cornerIndex + 1) & 2) > 0 ? 1 : -1;
        int xDirection = (cornerIndex & 2) > 0 ? -1 : 1;
        graphics2D.drawLine((int) Math.round(startPoint.x),
                (int) Math.round(startPoint.y),
                (int) Math.round(startPoint.x),
                (int) Math.round(startPoint.y + yDirection * paintSettings.getScale() / 2));
        graphics2D.drawLine((int) Math.round(startPoint.x),
                (int) Math.round(startPoint.y),
                (int) Math.round(startPoint.x + xDirection * paintSettings.getScale() / 2),
                (int) Math.round(startPoint.y));
    }

    private void drawSelectionDashedLines(Graphics2D graphics2D, DPoint3[] selectionHPoints, int cornerIndex, DPoint3 startPoint) {
        DPoint3 endPoint = getEndPoint(selectionHPoints, cornerIndex);
        drawDashedLine(graphics2D, (int) Math.round(startPoint.x),
                (int) Math.round(startPoint.y),
                (int) Math.round(endPoint.x),
                (int) Math.round(endPoint.y));
    }

    /**
     * Wraps index 3 back to 0, so the four dashed edges form a closed loop.
     */
    private DPoint3 getEndPoint(DPoint3[] selectionHPoints, int cornerIndex) {
        DPoint3 endPoint;
        if (cornerIndex == 3) {
            endPoint = selectionHPoints[0].clone();
        } else {
            endPoint = selectionHPoints[cornerIndex + 1].clone();
        }
        return endPoint;
    }

    private void drawDashedLine(Graphics2D graphics2D, int x1, int y1, int x2, int y2) {
        // A copy of the graphics gets the dashed stroke and is disposed afterwards, so the
        // caller's stroke is unchanged. The single dash value means equal 9-unit drawn and blank
        // segments.
        Graphics2D g2d = (Graphics2D) graphics2D.create();
        int width = 1;
        int miterlimit = 0;
        float[] dash = {9.0f};
        int dashPhase = 0;
        Stroke dashed = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, miterlimit, dash, dashPhase);
        g2d.setStroke(dashed);
        g2d.drawLine(x1, y1, x2, y2);
        g2d.dispose();
    }

    @Override
    public void drawString(Graphics2D g, String str, int x, int y) {
        textPainter.drawString(g, str, x, y);
    }

    void drawStringToCanvas(String str, Graphics2D g, int x, int y) {
        textPainter.drawStringToCanvas(str, g, x, y);
    }

    /**
     * The document must be non-null. Only its main molecule graph is shadowed, every atom and bond
     * alike in color c, and null atom or bond arrays are skipped.
     */
    void paintShadowOnDocument(Graphics2D g, MDocument doc, Color c) {
        MoleculeGraph moleculeGraph = doc.getMainMoleculeGraph();
        MolAtom[] atoms = moleculeGraph.getAtomArray();
        MolBond[] bonds = moleculeGraph.getBondArray();
        if (atoms != null) {
            for (MolAtom atom : atoms) {
                shadowPainter.paintAtomShadow(g, atom, c);
            }
        }
        if (bonds != null) {
            for (MolBond bond : bonds) {
                shadowPainter.paintBondShadow(g, bond, c);
            }
        }
    }

    void drawTextNoSubscript(Graphics2D g, DPoint3 p, String s, boolean isTransparent) {
        // p is passed to transform and then read, so the text position comes from p itself after
        // the call. The y value is lowered by the ascent so that p marks the top of the text
        // rather than its baseline.
        transformations.transform(p);
        textPainter.drawTextWithoutFormatting(g, p.x, p.y - getFontSettings(g).getAscent(s, FontType.Normal), HALIGN_LEFT, s, !isTransparent);
    }

    double getPainterSettingsScale() {
        return paintSettings.getScale();
    }

    void setPainterSettingsScale(double painterSettingsScale) {
        paintSettings.setScale(painterSettingsScale);
    }

    public Color getBackground() {
        return paintSettings.getColors().getBackground();
    }

    public ColorCollection getColors() {
        return paintSettings.getColors();
    }

    public void setColors(ColorCollection colors) {
        paintSettings.setColors(colors);
    }

    PaintSettings getPainterSettings() {
        return paintSettings;
    }
    
    public void setFontSettings(FontSettings fontSettings) {
        paintSettings.setFontSettings(null);
        paintSettings.setFontSettings(fontSettings);
    }

    void paintMultipageInfo(Graphics2D g, Dimension size, String string) {
        multiPagePainter.paintMultipageInfo(g, size, string);
    }
    
    void paintMultipage(Graphics2D g, MDocument doc, Color multipageColor, Color multipageSelectionColor) {
        multiPagePainter.paintMultipage(g,doc,transformations,multipageColor,multipageSelectionColor);
    };

    void paintMultipageHeader(Graphics2D g, MDocument doc, Color multipageColor) {
        multiPagePainter.paintMultipageHeader(g,doc,transformations,multipageColor);
    }

}
