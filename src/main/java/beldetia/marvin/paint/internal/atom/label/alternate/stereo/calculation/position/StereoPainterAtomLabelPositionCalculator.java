/*
 * Computes where a stereo descriptor label is drawn next to an atom. It takes the atom's label
 * area from StereoContext and enlarges it to a minimum square if it is tiny. It then asks
 * StereoAngleProvider for a free direction and pushes the label center out from the area center
 * along that angle, far enough that the two boxes just meet on one axis. The result is a rectangle
 * the size of the measured "(S)" text, centered on that point. Each calculation also overwrites
 * three static debug points shared by all instances.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.CoordinateHolder;
import beldetia.marvin.paint.internal.atom.label.Quadrants;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.StereoContext;
import beldetia.struc.MolAtom;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class StereoPainterAtomLabelPositionCalculator {

    /**
     * Minimum area side as a fraction of the paint scale; at scale 20 it is 8 units.
     */
    private static final double MIN_SIZE = 0.4;
    /**
     * Every label is sized from this fixed sample text, so the box does not depend on the
     * descriptor actually drawn.
     */
    private static final String DEFAULT_LABEL_FOR_MEASURING_BOUNDS = "(S)";
    private StereoContext context;
    private final MolAtom atom;
    private final AngleProvider angleProvider;
    /**
     * Hold the last label center, the area center, and a point one sideA away along the measured
     * axis; because they are static, successive calculations overwrite each other.
     */
    public static Point2D aDebugPoint, bDebugPoint, cDebugPoint;

    public StereoPainterAtomLabelPositionCalculator(StereoContext context) {
        this.context = context;
        atom = context.getAtom();
        angleProvider = new StereoAngleProvider(atom);
    }

    private Area getSanitizedAtomLabelArea() {
        Area atomLabelArea = context.getAtomLabelArea();
        // Math.abs keeps the minimum positive even if the scale is negative.
        double minSize = Math.abs(MIN_SIZE * context.getScale());
        Rectangle bounds = atomLabelArea.getBounds();
        Rectangle2D atomLabelAreaBounds2D = atomLabelArea.getBounds2D();
        boolean smallWidth = atomLabelAreaBounds2D.getWidth() < minSize;
        boolean smallHeight = atomLabelAreaBounds2D.getHeight() < minSize;

        // Only an area small in both directions is replaced: at scale 20 a 3 by 2 area becomes an
        // 8 by 8 square, while a 3 by 12 area is kept. The square is centered on the integer
        // bounds, which can differ from the exact center by a fraction.
        if (smallWidth && smallHeight) {
            double x = bounds.getCenterX() - minSize / 2.0D;
            double y = bounds.getCenterY() - minSize / 2.0D;
            java.awt.geom.Rectangle2D.Double rectangle = new java.awt.geom.Rectangle2D.Double(x, y, minSize, minSize);
            return new Area(rectangle);
        }

        return atomLabelArea;
    }

    public Rectangle2D getAlignedRectangle() {
        Area sanitizedAtomLabelArea = getSanitizedAtomLabelArea();
        Rectangle2D atomLabelAreaBounds2D = sanitizedAtomLabelArea.getBounds2D();
        double angle = angleProvider.getAngle();
        Rectangle2D fontBounds = context.getFontBounds(DEFAULT_LABEL_FOR_MEASURING_BOUNDS);
        // The angle and the measured "(S)" size decide how far from the area center the label
        // center lands.
        CoordinateHolder labelCenter = calculate(angle, atomLabelAreaBounds2D, fontBounds);

        double fontWidth = Math.abs(fontBounds.getWidth());
        double fontHeight = Math.abs(fontBounds.getHeight());
        double alignedX = labelCenter.x - fontWidth / 2.0;
        double alignedY = labelCenter.y - fontHeight / 2.0;

        // The rectangle object returned by getFontBounds is reused and overwritten with the
        // centered position and a positive size.
        fontBounds.setRect(alignedX, alignedY, fontWidth, fontHeight);

        return fontBounds;
    }

    public MolPainterTransformations getTransformations() {
        return context.getTransformations();
    }

    // Computes the label center beside the atom label area in the direction of the given angle.
    private CoordinateHolder calculate(double angle, Rectangle2D atomLabelAreaBounds2D, Rectangle2D fontBounds) {
        Quadrants quadrant = Angles.getQuadrantByAngle(angle);
        double angleAsDegree = Math.toDegrees(angle);

        // sideA is half the label size plus half the area size along one axis, which is the
        // distance at which the two boxes touch.
        double sideA = getSideA(atomLabelAreaBounds2D, angleAsDegree, fontBounds);

        double alphaTangent = Math.tan(angle);
        // Dividing by this cotangent equals multiplying by the tangent; when the tangent is 0 the
        // cotangent is infinite, and dividing by it gives 0.
        double alphaCoTangent = 1 / alphaTangent;

        double atomLabelCenterX = atomLabelAreaBounds2D.getCenterX();
        double atomLabelCenterY = atomLabelAreaBounds2D.getCenterY();
        double x, y;

        // In each quadrant, angles nearer the vertical step sideA along y and shift x by
        // sideA/tan, while the rest step sideA along x and shift y by sideA·tan. For 30° with
        // label width 20 and area width 10, sideA is 15; if 30° falls in quadrant I, then x = cx +
        // 15 and y = cy − 15·tan30° ≈ cy − 8.66.
        if (Quadrants.I.equals(quadrant)) {
            if (angleAsDegree > 45) {
                x = atomLabelCenterX + sideA / alphaTangent;
                y = atomLabelCenterY - sideA;
            } else {
                x = atomLabelCenterX + sideA;
                y = atomLabelCenterY - sideA / alphaCoTangent;
            }
        } else if (Quadrants.II.equals(quadrant)) {
            if (angleAsDegree < 135) {
                x = atomLabelCenterX + sideA / alphaTangent;
                y = atomLabelCenterY - sideA;
            } else {
                x = atomLabelCenterX - sideA;
                y = atomLabelCenterY + sideA / alphaCoTangent;
            }
        } else if (Quadrants.III.equals(quadrant)) {
            if (angleAsDegree > 225) {
                x = atomLabelCenterX - sideA / alphaTangent;
                y = atomLabelCenterY + sideA;
            } else {
                x = atomLabelCenterX - sideA;
                y = atomLabelCenterY + sideA / alphaCoTangent;
            }
        } else if (Quadrants.IV.equals(quadrant)) {
            if (angleAsDegree < 315) {
                x = atomLabelCenterX - sideA / alphaTangent;
                y = atomLabelCenterY + sideA;
            } else {
                x = atomLabelCenterX + sideA;
                y = atomLabelCenterY - sideA / alphaCoTangent;
            }
        } else {
            // An angle that maps to no quadrant leaves the label center on the area center.
            x = atomLabelCenterX;
            y = atomLabelCenterY;
        }

        assignDebugVariables(angleAsDegree, sideA, x, y, atomLabelCenterX, atomLabelCenterY);
        return new CoordinateHolder(x, y);
    }

    private void assignDebugVariables(double angleAsDegree, double sideA, double x, double y, double atomLabelCenterX, double atomLabelCenterY) {
        // The three debug points are replaced on every call, so they only ever describe the latest
        // placement.
        aDebugPoint = new Point2D.Double(x, y);
        bDebugPoint = new Point2D.Double(atomLabelCenterX, atomLabelCenterY);
        if (isWidthShouldBeTheASide(angleAsDegree)) {
            cDebugPoint = new Point2D.Double(x + sideA, y);
        } else {
            cDebugPoint = new Point2D.Double(x, y + sideA);
        }
    }

    private double getSideA(Rectangle2D atomLabelAreaBounds2D, double angleAsDegree, Rectangle2D fontBounds) {
        boolean widthShouldBeTheASide = isWidthShouldBeTheASide(angleAsDegree);
        double fontWidthOrHeight;
        double atomLabelWidthOrHeight;

        // Angles within 45° of horizontal compare widths; all other angles compare heights.
        if (widthShouldBeTheASide) {
            fontWidthOrHeight = fontBounds.getWidth();
            atomLabelWidthOrHeight = atomLabelAreaBounds2D.getWidth();
        } else {
            fontWidthOrHeight = fontBounds.getHeight();
            atomLabelWidthOrHeight = atomLabelAreaBounds2D.getHeight();
        }

        double sideAfirstHalf = Math.abs(fontWidthOrHeight) / 2.0;
        double sideASecondHalf = Math.abs(atomLabelWidthOrHeight) / 2.0;

        return sideAfirstHalf + sideASecondHalf;
    }

    private boolean isWidthShouldBeTheASide(double angleAsDegree) {
        // True below 45° or above 315°, that is, within 45° of 0°. All bounds are exclusive, so
        // exactly 45°, 135°, 225° and 315° use heights.
        boolean between45And315Degree = angleAsDegree < 45 || angleAsDegree > 315;
        boolean between135And225Degree = angleAsDegree > 135 && angleAsDegree < 225;

        return between45And315Degree || between135And225Degree;
    }
}
