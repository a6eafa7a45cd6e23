/*
 * Computes the transformed-space rectangle that covers what is painted for one atom. This includes
 * a ball in ball-and-stick or spacefill styles, the label or a 1x1 rectangle at the atom,
 * selection and valence error squares, the charge sign, extra labels, registered label rectangles
 * and free Sgroup attachment points. Each part is unioned into the shared labelRect through
 * addOrAssignToRect. The order in getBounds matters: charge and extra label positions are computed
 * against labelRect as it stands after the label, so they must be added after it.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargeSignFactoryBuilder;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.FontUtil;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;

/**
 * Class to calculate the atoms bounds.
 *
 */
class AtomBoundCalculator {

    /**
     * Side length of the rectangle used when no label is drawn, so every atom adds some bounds.
     */
    private static final double NO_ATOM_LABEL_SIZE = 1.0;

    private final MolAtom atom;
    private final MoleculeGraph graph;
    private final int atomIndex;
    private final MolPainterTransformations transformations;
    private final FontSettings fontSettings;
    private final MolPainterCommon common;
    private final Point2D atomPos;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelPositionCalculator;
    private final LabelRegister labelRegister;

    /**
     * Running union of all parts added so far; it is null until the first part arrives.
     */
    private Rectangle2D labelRect;
    /**
     * When true and no label is drawn, a selected atom adds its selection square.
     */
    private boolean addSelectionBoundsToAtom;

    AtomBoundCalculator(
            LabelRegister labelRegister,
            MolAtom atom,
            MoleculeGraph graph,
            MolPainterTransformations transformations,
            FontSettings fontSettings,
            MolPainterCommon common,
            AtomLabeller atomLabeller,
            ExtraLabelCalculator extraLabelPositionCalculator,
            boolean addSelectionBoundsToAtom) {
        this.labelRegister = labelRegister;
        this.atom = atom;
        this.graph = graph;
        atomIndex = graph.indexOf(atom);
        this.transformations = transformations;
        this.common = common;
        // The font scale is the transform scale divided by the bond length modifier.
        double scale = transformations.getTransformScale() / common.getBondLengthScaleModifier();
        this.fontSettings = common.getAtomSetFontSettings(atom, graph.getDocument(), scale, null, fontSettings);
        this.atomLabeller = atomLabeller;
        this.extraLabelPositionCalculator = extraLabelPositionCalculator;
        this.addSelectionBoundsToAtom = addSelectionBoundsToAtom;
        // Atom position in transformed coordinates; every square and label below is placed
        // relative to it.
        atomPos = transformations.transform(atom.getLocation());
    }

    /**
     * Method to attain Rectangle2D bounds.
     */
    Rectangle2D getBounds() {
        // The labeller is passed in from outside, so it is reset and given this graph before any
        // query about the atom.
        atomLabeller.reset();
        atomLabeller.setMol(graph);
        int labelVisibility = atomLabeller.getLabelVisibility(atom);
        String atomLabel = atomLabeller.getTheActuallyPaintedLabel(atom, transformations.getViewTransform());

        appendBallRadious();

        appendAtomLabelBounds(atomLabel, labelVisibility);
        appendAtomLabelSubjects();

        // Attachment point bounds are added only when attachment points are shown and the atom has
        // at least one free point.
        List<Integer> freeAttachmentPoints = SgroupUtilShadow.getFreeAttachmentPoints(atom);
        boolean hasFreeAttachmentPoint = !freeAttachmentPoints.isEmpty();
        if (common.areAttachmentPointsVisible() && hasFreeAttachmentPoint) {
            DPoint3 point3 = new DPoint3(atomPos.getX(), atomPos.getY(), 0.0d);
            DPoint3 coordinate = point3.clone();
            Rectangle2D downLeftCorner = PositionCalculator.calcSgroupAttachmentBounds(new LabelingSubject(atom), freeAttachmentPoints, coordinate, transformations.getTransformMatrix(),
                    transformations.getTransformScale(), fontSettings);
            addOrAssignToRect(downLeftCorner);
        }
        // Never null, because appendAtomLabelBounds always adds a rectangle. labelRect is not
        // reset, so a second call unions into the first result.
        return labelRect;
    }

    private void appendAtomLabelSubjects() {
        // A null collection means nothing is registered for the atom. For each rectangle, the
        // corner is transformed as a point and the width and height are multiplied by the
        // transform scale.
        Collection<Rectangle2D> rectangles = labelRegister.getTransformed(new LabelingSubject(atom));

        if (rectangles != null) {
            for (Rectangle2D rectangle : rectangles) {
                Point2D rectanglePoint = transformations.transform(new DPoint3(rectangle.getX(), rectangle.getY(), 0.0));
                double x = rectanglePoint.getX();
                double y = rectanglePoint.getY();
                double width = transformations.getTransformScale() * rectangle.getWidth();
                double height = transformations.getTransformScale() * rectangle.getHeight();
                Rectangle2D transformedRectangle = new Rectangle2D.Double(x, y, width, height);
                addOrAssignToRect(transformedRectangle);
            }
        }
    }

    /**
     * The first rectangle passed becomes labelRect itself, and later calls enlarge that same
     * object in place.
     */
    private void addOrAssignToRect(Rectangle2D rect) {
        if (labelRect == null) {
            labelRect = rect;
        } else {
            labelRect.add(rect);
        }
    }

    private void appendBallRadious() {
        double ballRadius = getBallRadius();
        if (ballRadius > 0.0) {
            Rectangle2D boundingRectangle = createBoundingRectangle(ballRadius, 0.0);
            addOrAssignToRect(boundingRectangle);
        }
    }

    /**
     * Ball-and-stick uses the common ball radius times the covalent radius, spacefill uses the
     * covalent radius alone, and other styles use zero. The result is then multiplied by the
     * matrix scale. Example: ball radius 0.5, covalent radius 0.8 and scale 20 give 8.
     */
    private double getBallRadius() {
        double ballRadius = 0.0;
        if (isBallStick()) {
            ballRadius = common.getBallRadius() * MolAtom.covalentRadiusOf(atom.getAtno(), 1);
        }
        if (isSpacefill()) {
            ballRadius = MolAtom.covalentRadiusOf(atom.getAtno(), 1);
        }
        ballRadius *= Math.abs(transformations.getTransformMatrix().getScale());
        return ballRadius;
    }

    private Rectangle2D appendAtomLabelBounds(String atomSymbol, int labelVisibilityOpts) {
        // The default is a 1x1 rectangle with its corner at the atom, and it is kept when no label
        // is drawn.
        Rectangle2D bounds = new Rectangle2D.Double(atomPos.getX(), atomPos.getY(), NO_ATOM_LABEL_SIZE, NO_ATOM_LABEL_SIZE);
        // A label is measured only when the lowest visibility bit is set and the text is not
        // empty. Its bounds come from the TeX patch placed at the atom position.
        if ((labelVisibilityOpts & 1) != 0 && !atomSymbol.isEmpty()) {
            /*
             * Position: PositiveX PositiveY means left down corner for the baseline
             */
            Point2D.Double location = new Point2D.Double(atomPos.getX(), atomPos.getY());
            LabelPosition pos = atomLabeller.calculateLabelPosition(atom, transformations.getViewTransform());
            TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(atom, atomSymbol, fontSettings, pos);
            TeXGraphics texG = TeXGraphicsFactory.getTeXGraphics(conf);
            bounds = texG.getPatch(location).getBounds2D();
        } else if (addSelectionBoundsToAtom) {
            addSelectionBums();
        }

        // Valence errors are shown when both valence error and error display are on, or when the
        // view-level flag is set.
        boolean valenceErrorShowEnabled = (common.isValenceErrorVisible() && common.isErrorVisible()) || common.isValenceErrorVisibleInView();
        if (atom.hasValenceError() && valenceErrorShowEnabled) {
            appendValenceErrorBounds();
        }

        // Label bounds are added before the charge and extra labels, because both are placed
        // around labelRect.
        addOrAssignToRect(bounds);
        appendChargeBounds();
        appendExtraLabelBounds();

        return bounds;
    }

    private void appendValenceErrorBounds() {
        double radius = 0.5133333333333333 * transformations.getTransformScale();
        Rectangle2D boundingRectangle = createBoundingRectangle(radius, 0.5);
        addOrAssignToRect(boundingRectangle);
    }

    private void addSelectionBums() {
        if (atom.isSelected()) {
            // The radius is half the common ball radius, scaled by the transform scale and by the
            // bond length modifier.
            double radius = common.getBallRadius() / 2d * transformations.getTransformScale() * common.getBondLengthScaleModifier();
            Rectangle2D boundingRectangle = createBoundingRectangle(radius, 0.5);
            addOrAssignToRect(boundingRectangle);
        }
    }

    /**
     * Returns a square centred on the atom with side 2·radius + 0.5, so it reaches 0.5 further
     * right and down. Radius 10 gives a 20.5-wide square that starts at x − 10.
     */
    private Rectangle2D createBoundingRectangle(double radius, double radiusCorrection) {
        double width = radius * 2 + 0.5;
        return new Rectangle2D.Double(atomPos.getX() - radius, atomPos.getY() - radius, width, width);
    }

    private void appendExtraLabelBounds() {
        // An empty extra label string adds nothing. Otherwise each label is positioned around the
        // current labelRect and its bounds at that location are added.
        String atomExtraLabelsString = atomLabeller.getExtraLabels(atom, atomIndex);
        if (!atomExtraLabelsString.equals("")) {
            List<ExtraLabelData> labels = extraLabelPositionCalculator.calculateExtraLabelsToPaint(
                            atom,
                            atomExtraLabelsString,
                            new ColorCollection(Color.white),
                            labelRect,
                            fontSettings,
                            transformations.getTransformScale());
            for (ExtraLabelData eData : labels) {
                TeXGraphics extraLab = TeXGraphicsFactory.getTeXGraphics(eData.config);
                addOrAssignToRect(extraLab.getBounds2D(eData.location));
            }
        }

    }

    private void appendChargeBounds() {
        // Zero charge adds nothing.
        if (atom.getCharge() == 0) {
            return;
        }
        ChargeSignFactoryBuilder chargeSignFactoryBuilder = new ChargeSignFactoryBuilder()
                .withCharge(atom.getCharge())
                .withFont(fontSettings.getSmallFont())
                .withFontRenderContext(
                        FontUtil.getFontMetrics(fontSettings.getSmallFont(), null).getFontRenderContext())
                .withCircle(common.isChargeWithCircle());

        // The charge sign is built from the small font and the circle setting, then positioned
        // around the label area. labelRect is never null here, because the label bounds were added
        // first.
        ChargeContext chargeContext = new ChargeContext(new LabelingSubject(atom),
                transformations.getTransformMatrix(),
                chargeSignFactoryBuilder.createChargeShape(),
                new Area(labelRect));
        ChargeAtomLabelPositionCalculator cc = new ChargeAtomLabelPositionCalculator(chargeContext);
        final Area positionedChargeSign = cc.getPositionedArea();

        addOrAssignToRect(positionedChargeSign.getBounds2D());
    }

    private boolean isBallStick() {
        // A null rendering style counts as neither ball-and-stick nor spacefill, which leaves the
        // ball radius at zero.
        if (common.getRenderingStyle() != null) {
            return common.getRenderingStyle().equals(RenderingStyle.BALLSTICK);
        }
        return false;
    }

    private boolean isSpacefill() {
        if (common.getRenderingStyle() != null) {
            return common.getRenderingStyle().equals(RenderingStyle.SPACEFILL);
        }
        return false;
    }

}
