/*
 * Places an atom's charge sign beside its label. The charge angle picks a join point on the
 * ellipse bounding the label area, and the sign shape is shifted so that its own ellipse point on
 * the opposite side lands there. getPositionedArea does the work and stores the sign's center and
 * radius; getPosition and getRadius trigger it while no position is stored yet. An angle set on
 * the atom overrides the one chosen by ChargeAngleProvider.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position;

import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.IntersectionService;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ChargeAtomLabelPositionCalculator extends PositionCalculator {

    private ChargeContext context;

    private final AngleProvider angleProvider;
    private final IntersectionService intersectionService;
    private final LabelingSubject atom;

    private Point2D joinPosition;
    private Point2D chargePosition;

    private double radius;
    private double angle;

    public ChargeAtomLabelPositionCalculator(ChargeContext context) {
        super(context);
        this.context = context;
        this.atom = context.getAtom();
        angleProvider = new ChargeAngleProvider(atom);
        intersectionService = new IntersectionService();
        // The provider's choice is computed once here; getAngle still prefers an angle set on the
        // atom.
        this.angle = angleProvider.getAngle();
        double angle = getAngle();
        joinPosition = intersectionService.getIntersectionOfAreaAtAngleWithBoundingEllipse(context.getAtomLabelArea().getBounds2D(), angle);
    }

    @Override
    public Point2D getPosition() {
        // Computed only on the first call; for an atom without charge it stays null and null is
        // returned.
        if (chargePosition == null) getPositionedArea();
        return chargePosition;
    }

    @Override
    public Area getPositionedArea() {
        // No charge yields an empty area and leaves the stored position and radius unchanged.
        if (!atom.hasCharge()) return new Area();
        // Recomputed because the atom's charge angle may have been set after construction.
        joinPosition = intersectionService.getIntersectionOfAreaAtAngleWithBoundingEllipse(context.getAtomLabelArea().getBounds2D(), getAngle());
        AffineTransform transform = createChargeTransform();
        Area chargeArea = context.getChargeSignArea();
        Area area = chargeArea.createTransformedArea(transform);
        calculateChargePosition(area);
        calculateRadius(area);
        return area;
    }

    public double getRadius() {
        // Ensures the area was computed once; the radius stays 0 if the atom has no charge.
        getPosition();
        return radius;
    }

    @Override
    public double getAngle() {
        return atom.isChargeAngleSet() ? atom.getChargeAngle() : angle;
    }

    public Point2D getJoinPosition() {
        return joinPosition;
    }

    private void calculateChargePosition(Area chargeArea) {
        chargePosition = new Point2D.Double(chargeArea.getBounds2D().getCenterX(), chargeArea.getBounds2D().getCenterY());
    }

    private void calculateRadius(Area chargeArea) {
        Rectangle2D r = chargeArea.getBounds2D();
        // Half the shorter side of the sign's bounds, e.g. 10 by 6 gives 3.
        radius = r.getWidth() < r.getHeight() ? r.getWidth() / 2 : r.getHeight() / 2;
    }

    private AffineTransform createChargeTransform() {
        double angle = getAngle();
        // Points the opposite way while keeping the result within -π to π: π/6 becomes -5π/6 and
        // -π/2 becomes π/2.
        double reverse = angle >= 0 ? angle - Math.PI : angle + Math.PI;
        Point2D p = intersectionService.getIntersectionOfAreaAtAngleWithBoundingEllipse(context.getChargeSignArea().getBounds2D(), reverse);

        // The two translations add up to joinPosition minus p, so the sign's point p lands exactly
        // on the label's join point.
        AffineTransform tr = AffineTransform.getTranslateInstance(-p.getX(), -p.getY());
        tr.translate(joinPosition.getX(), joinPosition.getY());
        return tr;
    }
}
