/*
 * Paints the selection highlight layer onto a Graphics2D. paintToGraphics works on a copy of the
 * graphics and picks one fill color from the background lightness and whether the current tool is
 * a rubber. It then draws filled circles under selected atoms and selected NoStructure objects,
 * and thickened solid bond shapes for bonds whose two atoms are both selected. Last, it paints
 * highlighter feedback for any other selected objects. The document, transformations, common
 * settings and tool come from the chained with... setters and are read at paint time. common has
 * no default, and setupBondShapeGenerator always reads it, so withCommon must be called before
 * painting.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.colors.DefaultFogCalculator;
import beldetia.marvin.paint.internal.colors.FogCalculationContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.graphics.mobject.highlight.MObjectHighlighter;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.TechnicalBondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.BondType;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class SelectionLayer implements Layer {
    /**
     * Defaults let the layer be painted before withDocument or withTransformations has been
     * called.
     */
    private MDocument document = new MDocument(new MoleculeGraph());
    private MolPainterTransformations transformations = new MolPainterTransformations();
    /**
     * May stay null; setSelectionColor then uses the non-rubber colors.
     */
    private EditorTool currentTool;
    private MolPainterCommon common;

    @Override
    public void paintToGraphics(Graphics2D g, PaintSettings settings) {
        // Color changes and the final dispose affect only this copy, so the caller's Graphics2D
        // keeps its own state.
        Graphics2D graphics = (Graphics2D) g.create();
        // Must run first, because every later fill uses this color and setupBondShapeGenerator
        // reads it back through g.getColor() as the forced bond color.
        setSelectionColor(settings, graphics);
        paintAtomFeedback(settings, graphics);
        paintBondFeedback(settings, graphics);
        paintNoStructureFeedback(settings, graphics);
        paintMObjectFeedback(graphics);
        graphics.dispose();
    }

    private void paintNoStructureFeedback(PaintSettings settings, Graphics2D graphics) {
        for (NoStructure ns : NoStructure.getAllFromDocument(document)) {
            if (ns.isSelected()) {
                Point2D center = transformations.transform(ns.getLocation());
                // Radius follows settings.getScale(). For example, a scale of 20 gives r = 15.4
                // and a circle 30.8 pixels across, centred on the transformed location.
                double r = 0.77 * settings.getScale();
                Ellipse2D atomSelection = new Ellipse2D.Double(center.getX() - r, center.getY() - r, 2 * r, 2 * r);
                graphics.fill(atomSelection);
            }
        }
    }

    private void paintMObjectFeedback(Graphics2D graphics) {
        // Only objects that are selected and that this highlighter accepts get feedback; the
        // others are passed over.
        MObjectHighlighter highlighter = new MObjectHighlighter();
        for (MObject object : document.getAllObjects()) {
            if (object.isSelected() && highlighter.accept(object)) {
                highlighter.paintSelectionFeedback(graphics, transformations, object);
            }
        }
    }

    private void paintBondFeedback(PaintSettings settings, Graphics2D g) {
        // The configurer is built from the graphics that already carries the selection color, so
        // every bond shape it produces is painted in that color.
        BondConfigurer configurer = setupBondShapeGenerator(g, transformations);
        Graphics2D graphics = (Graphics2D)g.create();
        for (MolBond bond : document.getMainMoleculeGraph().getBondArray()) {
            // Sgroup bonds are skipped, and a bond is highlighted only when both of its end atoms
            // are selected.
            if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(bond) && bond.getAtom1().isSelected() && bond.getAtom2().isSelected()) {
                // The numeric type is saved so the temporary type 4 exists only while the shape is
                // built and painted; the bond in the document gets its own type back afterwards.
                int oldType = bond.getType();
                if (bond.getBondType() == BondType.SINGLE_OR_AROMATIC || bond.getBondType() == BondType.DOUBLE_OR_AROMATIC) {
                    // query aromatic bonds are painted with a temporary bond type; the original is restored below
                    bond.setType(4);
                }
                BondRepresentation representation = BondRepresentationFactorySelector.createBondShape(bond, configurer);
                representation.paint(graphics);
                bond.setType(oldType);
            }
        }
        graphics.dispose();
    }

    private BondConfigurer setupBondShapeGenerator(Graphics2D g, MolPainterTransformations transformations) {
        // r is added to each line thickness. For example, a wire thickness of 1.0 becomes 1.385,
        // so the highlight is wider than the bond drawn beneath it.
        double r = 0.385;
        MolPainterCommon selectionCommon = new MolPainterCommon(common);
        // Zero hash spacing and the SOLID any-bond style are set on selectionCommon, which is the
        // object handed to the bond configurer.
        selectionCommon.setBondHashSpacing(0);
        selectionCommon.setWireThickness(common.getWireThickness() + r);
        selectionCommon.setStickThickness(common.getStickThickness() + r);
        selectionCommon.setBoldBondWidth(r + common.getBoldBondWidth());
        selectionCommon.setAnyBond(AnyBondStyle.SOLID.name());
        // Fog is computed against the background color of the graphics and the z range of the main
        // molecule graph.
        FogCalculator fogCalculator = getFogCalculator(document.getMainMoleculeGraph(), g.getBackground());
        BondConfigurer configuration = new TechnicalBondConfigurer(transformations.getTransformScale(), selectionCommon,
            new GraphicalPointCalculator(selectionCommon, transformations), selectionCommon.getBaseFontSettings(),
            new ColorCollection(Color.BLACK), fogCalculator);
        // Every bond built by this configurer gets the current selection color, and cap
        // calculation is switched off for them.
        configuration.setForcedColor(g.getColor());
        configuration.disableCapCalculation();
        return configuration;
    }

    private FogCalculator getFogCalculator(MoleculeGraph mainMoleculeGraph, Color backgroundColor) {
        // The fog factor comes from common. The context measures the graph's z range under the
        // current transform matrix.
        int fogFactor = common.getFogFactor();
        FogCalculationContext fogCalculationContext = new FogCalculationContext(mainMoleculeGraph, transformations.getTransformMatrix());
        return new DefaultFogCalculator(backgroundColor, fogFactor, fogCalculationContext);
    }

    private void paintAtomFeedback(PaintSettings settings, Graphics2D graphics) {
        for (MolAtom atom : document.getMainMoleculeGraph().getAtomArray()) {
            if (atom.isSelected()) {
                Point2D center = transformations.transform(atom.getLocation());
                // Unlike the NoStructure circle, this radius follows
                // transformations.getTransformScale(). For example, a scale of 30 gives r = 15.4.
                double r = 0.5133333333333333 * transformations.getTransformScale();
                Ellipse2D atomSelection = new Ellipse2D.Double(center.getX() - r, center.getY() - r, 2 * r, 2 * r);
                graphics.fill(atomSelection);
            }
        }
    }

    /**
     * Picks one of four colors: light or dark background, combined with rubber or any other tool.
     * A null tool counts as not a rubber.
     */
    private void setSelectionColor(PaintSettings settings, Graphics2D graphics) {
        if (ColorCollection.isLight(settings.getColors().getBackground())) {
            if (currentTool != null && currentTool.isRubber()) {
                graphics.setColor(SelectionDisplayConstants.LIGHTBG_RUBBER_COLOR);
            } else {
                graphics.setColor(SelectionDisplayConstants.LIGHTBG_SELECTION_COLOR);
            }
        } else {
            if (currentTool != null && currentTool.isRubber()) {
                graphics.setColor(SelectionDisplayConstants.DARKBG_RUBBER_COLOR);
            } else {
                graphics.setColor(SelectionDisplayConstants.DARKBG_SELECTION_COLOR);
            }
        }
    }

    /**
     * Builder-style setters return this for chaining. Each one replaces the state read by the next
     * paintToGraphics call.
     */
    public SelectionLayer withDocument(MDocument document) {
        this.document = document;
        return this;
    }

    public SelectionLayer withTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
        return this;
    }

    public SelectionLayer withCommon(MolPainterCommon common) {
        this.common = common;
        return this;
    }

    public SelectionLayer withTool(EditorTool currentTool) {
        this.currentTool = currentTool;
        return this;
    }

}
