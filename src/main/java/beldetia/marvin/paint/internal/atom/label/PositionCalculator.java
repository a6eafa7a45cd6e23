package beldetia.marvin.paint.internal.atom.label;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import com.google.common.base.Preconditions;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Abstract class for various {@link LabelingSubject LabelingSubject} position calculators.
 */
public abstract class PositionCalculator {

    private PositionCalculatorContext positionCalculatorContext;

    /**
     * Both stay null until setAtomAndCalculateBondWeights is called, so the abstract getters must
     * not be used before that.
     */
    private LabelingSubject atom;
    private double[] bondWeights;

    public PositionCalculator(PositionCalculatorContext positionCalculatorContext) {
        this.positionCalculatorContext = positionCalculatorContext;
    }

    /**
     * Sets {@link LabelingSubject atom} for painting
     * @param atom the atom to be set, can not be null
     */
    public void setAtomAndCalculateBondWeights(LabelingSubject atom) {
        // Rejecting null here keeps getAtom() and getBondWeights() from ever returning a subject
        // that was never set, once this method has run.
        Preconditions.checkNotNull(atom, "atom must be not null!");

        this.atom = atom;

        // Bond weights are computed once here with the current view transform and scale; they go
        // stale if the view changes before the next call.
        bondWeights = getBondWeights(atom);
    }

    private double[] getBondWeights(LabelingSubject atom) {
        CTransform3D transformMatrix = positionCalculatorContext.getViewTransform();
        double scale = positionCalculatorContext.getScale();
        return atom.getBondWeights(transformMatrix, scale);
    }

    /**
     * Gets calculated angle
     * @return the calculated angle
     */
    public abstract double getAngle();

    /**
     * Gets calculated (x, y) position
     * @return the calculated position
     */
    public abstract Point2D getPosition();

    /**
     * Gets positioned area
     * @return the positioned area
     */
    public abstract Area getPositionedArea();

    /**
     * Calculate bounds of a SGroup attachment point
     */
    public static Rectangle2D calcSgroupAttachmentBounds(LabelingSubject atom, List<Integer> atomAttachmentPoints, DPoint3 atomCoordinate,
        CTransform3D transformMatrix, double scale, FontSettings fontSettings) {

        DPoint3 attachmentPlaceCoords = atom.getPlacementForAttach(atomCoordinate, transformMatrix, scale);

        // Only the first attachment point's text is measured, so the list must not be empty; an
        // empty list throws IndexOutOfBoundsException.
        Rectangle2D bounds = fontSettings.getBounds(atomAttachmentPoints.get(0).toString(), FontType.Normal);

        double width = bounds.getWidth();

        double height = bounds.getHeight();

        // Adds one paint-scale unit on each side, scaled to the current zoom; at scale equal to
        // DEFAULT_PAINT_SCALE the box grows by 2 in each dimension.
        width += 1.0 / MolPainterCommon.DEFAULT_PAINT_SCALE * scale * 2;

        height += 1.0 / MolPainterCommon.DEFAULT_PAINT_SCALE * scale * 2;

        // The bounding box is centered around the calculated attachment place coordinate
        double x = attachmentPlaceCoords.x - width / 2;

        double y = attachmentPlaceCoords.y - height / 2;

        return new Rectangle2D.Double(x, y, width, height);
    }


    /**
     * Gets atom
     * @return the atom
     */
    public LabelingSubject getAtom() {
        return atom;
    }

    /**
     * Gets calculated bond weights with current atom
     * @return the bond weight array
     */
    public double[] getBondWeights() {
        return bondWeights;
    }
}
