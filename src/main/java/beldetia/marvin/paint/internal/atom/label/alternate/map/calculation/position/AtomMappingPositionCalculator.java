/*
 * Finds where an atom-map label is drawn next to an atom's label area and caches the result per
 * subject. getPosition reuses a cached point while the mouse is pressed or the hover has not
 * changed; otherwise it recomputes through getLabelPosition. That method uses the direction toward
 * the attach placement for atoms with one or two ligands when it causes no conflict. Otherwise it
 * scans the angle provider's candidates with the conflict checker, preferring positions that are
 * not on a ring shape. getPositionByAngle turns any angle into a point on a box around the atom
 * label area, enlarged by half of the label text size.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.CoordinateHolder;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.conflict.AtomMappingConflictChecker;
import beldetia.marvin.sketch.swing.CalculationPromoter;
import beldetia.struc.DPoint3;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class AtomMappingPositionCalculator implements LabelPositionCalculator {

    /**
     * Static, so it is shared by every instance. It is bounded at 1000 entries, keyed by subject,
     * and emptied only by clearCache.
     */
    private static final Cache<LabelingSubject, Point2D> cached = CacheBuilder.newBuilder().maximumSize(1000).build();

    private final AtomMappingPainterContext atomMappingPainterContext;
    private final AtomMappingAngleProvider atomMappingAngleProvider;
    private final AtomMappingConflictChecker atomMappingConflictChecker;

    private final double defaultAngle;

    /**
     * Per-call state: getLabelPosition assigns it and getPositionByAngle reads it for the bold and
     * wider ligand checks. The helpers that reach getPositionByAngle therefore depend on
     * getLabelPosition having run first.
     */
    private LabelingSubject atom;

    public AtomMappingPositionCalculator(AtomMappingPainterContext atomMappingPainterContext,
                                         AtomMappingAngleProvider mapAngleProvider) {
        this.atomMappingAngleProvider = mapAngleProvider;
        this.atomMappingPainterContext = atomMappingPainterContext;
        this.atomMappingConflictChecker = new AtomMappingConflictChecker(mapAngleProvider, atomMappingPainterContext);
        // Computed once. Both angle scans start from it and return it unchanged when no candidate
        // passes, and getPositionByAngleProvider detects that case by comparing with ==.
        defaultAngle = atomMappingAngleProvider.getDefaultAngle().asRadian();
    }

    public static void clearCache() {
        cached.invalidateAll();
    }

    @Override
    public Point2D getPosition(LabelingSubject atom) {
        // Outside these states the cache is skipped. Every computed point is stored, replacing any
        // earlier entry for the same subject.
        if (CalculationPromoter.isMousePressing() || !CalculationPromoter.isHoverChanged()) {
            Point2D cachedValue = cached.getIfPresent(atom);
            if (cachedValue != null) {
                return cachedValue;
            }
        }
        DPoint3 labelPosition = getLabelPosition(atom);
        Point2D.Double position = new Point2D.Double(labelPosition.x, labelPosition.y);
        cached.put(atom, position);
        return position;
    }

    private DPoint3 getLabelPosition(LabelingSubject atom) {
        this.atom = atom;

        // These bounds are placed at the attachment direction so that the conflict check below
        // tests that exact placement.
        double angle = getAngleByAttachmentPointPositionCalculator(atom);
        Rectangle2D labelBounds = getLabelBounds(angle);

        // the attachment direction is only used for atoms with one or two ligands when it causes no conflict
        DPoint3 labelPosition;
        if (!(hasOnlyOneLigand(atom) || hasOnlyTwoLigands(atom))
                || !atomMappingConflictChecker.thereIsNoConflict(labelBounds, angle)) {
            // Atoms with zero or three or more ligands always take this path, whatever the
            // conflict result.
            labelPosition = getPositionByAngleProvider();
        } else {
            labelPosition = getPositionByAttachmentPointPositionCalculator(atom);
        }
        return labelPosition;
    }

    private DPoint3 getPositionByAngleProvider() {
        // An unchanged default means the off-ring scan found nothing, so conflict-free angles on a
        // ring are tried next. If ANGLE_300 itself passes the first scan, the second scan also
        // runs; it accepts the same value first because the list begins there.
        double pickedAngle = findAngleOutsideOfARingIfThereIsAny();
        if (pickedAngle == defaultAngle) {
            pickedAngle = findAngleInsideOfARing();
        }
        return getPositionByAngle(pickedAngle).toDPoint3();
    }

    private double findAngleOutsideOfARingIfThereIsAny() {
        double pickedAngle = defaultAngle;
        for (double angle : atomMappingAngleProvider.getAnglesForAtomMap()) {
            Rectangle2D labelBounds = getLabelBounds(angle);
            if (!atomMappingConflictChecker.isOnRingShape(labelBounds)
                    && atomMappingConflictChecker.thereIsNoConflict(labelBounds, angle)) {
                pickedAngle = angle;
                break;
            }
        }
        return pickedAngle;
    }

    /**
     * Accepts the first conflict-free candidate even if it lies on a ring. If none is
     * conflict-free, the default is returned anyway.
     */
    private double findAngleInsideOfARing() {
        double pickedAngle = defaultAngle;
        for (double angle : atomMappingAngleProvider.getAnglesForAtomMap()) {
            Rectangle2D labelBounds = getLabelBounds(angle);
            if (atomMappingConflictChecker.thereIsNoConflict(labelBounds, angle)) {
                pickedAngle = angle;
                break;
            }
        }
        return pickedAngle;
    }

    private boolean hasOnlyOneLigand(LabelingSubject atom) {
        return atom.getLigands().length == 1;
    }

    private boolean hasOnlyTwoLigands(LabelingSubject atom) {
        return atom.getLigands().length == 2;
    }

    /**
     * Takes the rectangle with the label text's width and height and centers it on the point
     * getPositionByAngle gives for this angle.
     */
    private Rectangle2D getLabelBounds(Double angle) {
        DPoint3 labelPosition = getPositionByAngle(angle).toDPoint3();

        Rectangle2D labelBounds = atomMappingPainterContext.getLabelTextBounds();
        double x = labelPosition.x - labelBounds.getWidth() / 2;
        double y = labelPosition.y - labelBounds.getHeight() / 2;
        labelBounds.setRect(x, y, labelBounds.getWidth(), labelBounds.getHeight());

        return labelBounds;
    }

    private DPoint3 getPositionByAttachmentPointPositionCalculator(LabelingSubject atom) {
        double angle = getAngleByAttachmentPointPositionCalculator(atom);
        CoordinateHolder coordinate = getPositionByAngle(angle);
        return new DPoint3(coordinate.x, coordinate.y, 0);
    }

    /**
     * Passes the attach placement as the moving point and the atom location as the fixed point, so
     * the angle describes the direction from the atom toward its attach placement.
     */
    private double getAngleByAttachmentPointPositionCalculator(LabelingSubject atom) {
        DPoint3 atomLocation = atom.getLocation();
        DPoint3 labelPosition = atomMappingPainterContext.getPlacementForAttach(atom);
        return Angles.angleBetweenTwoPointsWithFixedPoint(labelPosition.x, labelPosition.y,
                atomLocation.x, atomLocation.y, atomLocation.x, atomLocation.y);
    }

    /**
     * sideA is the distance from the area center along the axis facing the angle. sideB is the
     * offset along the other axis. The four corner angles decide which side of the box the label
     * sits on.
     */
    private CoordinateHolder getPositionByAngle(double angle) {
        Area sanitizedAtomArea = atomMappingPainterContext.getSanitizedAtomLabelArea();
        Rectangle2D atomLabelAreaBounds = sanitizedAtomArea.getBounds();

        Rectangle2D fontBounds = atomMappingPainterContext.getLabelTextBounds();

        double angleAsDegree = Math.toDegrees(angle);
        double sideA = getSideA(atomLabelAreaBounds, angleAsDegree, fontBounds);
        double atomLabelCenterX = atomLabelAreaBounds.getCenterX();
        double atomLabelCenterY = atomLabelAreaBounds.getCenterY();

        double rightCorner = calculateRightCorner(atomLabelAreaBounds);
        double leftCorner = calculateLeftCorner(atomLabelAreaBounds);
        double bottomLeftCorner = getBottomLeftCorner(atomLabelAreaBounds);
        double bottomRightCorner = getBottomRightCorner(atomLabelAreaBounds);

        // sideB is derived before the bold-bond widening below, so that widening pushes the label
        // outward without changing its sideways offset.
        double sideB = calculateSideB(angle, atomLabelAreaBounds, fontBounds, angleAsDegree, sideA);

        if (atom.hasOnlyBoldLigandsAround() || atom.hasWiderLigandAround(angleAsDegree)) {
            sideA += atomMappingPainterContext.getScaledBoldBondWidth();
        }

        double x;
        double y;
        // Screen y grows downward, so the first branch places the label above the area by
        // subtracting sideA. The ranges are tested in order with the corners themselves inclusive
        // in the first and third branches.
        if (angle >= rightCorner && angle <= leftCorner) {
            x = atomLabelCenterX + sideB;
            y = atomLabelCenterY - sideA;
        } else if (angle > leftCorner && angle < bottomLeftCorner) {
            x = atomLabelCenterX - sideA;
            y = atomLabelCenterY + sideB;
        } else if (angle >= bottomLeftCorner && angle <= bottomRightCorner) {
            x = atomLabelCenterX - sideB;
            y = atomLabelCenterY + sideA;
        } else if (angle > bottomRightCorner || angle < rightCorner) {
            x = atomLabelCenterX + sideA;
            y = atomLabelCenterY - sideB;
        } else {
            x = atomLabelCenterX;
            y = atomLabelCenterY;
        }

        return new CoordinateHolder(x, y);
    }

    /**
     * side_b = side_a / Math.tan(angle) || side_b = side_a * Math.tan(90 - angle)
     */
    private double calculateSideB(double angle, Rectangle2D atomLabelAreaBounds,
                                  Rectangle2D fontBounds, double angleAsDegree, double sideA) {
        // At angle 0 the tangent is 0 and the cotangent is infinite, so the width branch yields
        // sideB = sideA / infinity = 0.
        double alphaTangent = Math.tan(angle);
        double alphaCoTangent = 1 / alphaTangent;
        double maxWidth = atomLabelAreaBounds.getWidth() / 2 + fontBounds.getWidth() / 2;
        double maxHeight = atomLabelAreaBounds.getHeight() / 2 + fontBounds.getHeight() / 2;

        double sideB;
        if (isWidthShouldBeTheASide(atomLabelAreaBounds, angleAsDegree)) {
            // sideA / cot equals sideA * tan. For example, with sideA 15 at 30 degrees, tan is
            // 0.577 and sideB is 8.66. That is kept if maxHeight is, say, 14 (area height 20, text
            // height 8); larger values are clamped to ±maxHeight with their sign preserved.
            sideB = sideA / alphaCoTangent;
            if (Math.abs(sideB) > maxHeight) {
                if (sideB < 0) {
                    sideB = -maxHeight;
                } else {
                    sideB = maxHeight;
                }
            }
        } else {
            // When tan is 0 here the quotient is infinite and the clamp turns it into ±maxWidth.
            // The clamp keeps the label within the corner of the enlarged box.
            sideB = sideA / alphaTangent;
            if (Math.abs(sideB) > maxWidth) {
                if (sideB < 0) {
                    sideB = -maxWidth;
                } else {
                    sideB = maxWidth;
                }
            }
        }
        return sideB;
    }

    /**
     * side_a = half of the label text size plus half of the atom label area size, measured along width or height
     */
    private double getSideA(Rectangle2D atomLabelAreaBounds2D, double angleAsDegree, Rectangle2D fontBounds) {
        double fontWidthOrHeight;
        double atomLabelWidthOrHeight;

        // Width is used for angles facing the left or right side and height for those facing the
        // top or bottom. Example: area width 20 and text width 10 give sideA = 10 + 5 = 15.
        boolean widthShouldBeTheASide = isWidthShouldBeTheASide(atomLabelAreaBounds2D, angleAsDegree);
        if (widthShouldBeTheASide) {
            fontWidthOrHeight = fontBounds.getWidth();
            atomLabelWidthOrHeight = atomLabelAreaBounds2D.getWidth();
        } else {
            fontWidthOrHeight = fontBounds.getHeight();
            atomLabelWidthOrHeight = atomLabelAreaBounds2D.getHeight();
        }
        // Math.abs keeps sideA non-negative even when a bounds rectangle has a negative width or
        // height.
        double sideAfirstHalf = Math.abs(fontWidthOrHeight) / 2;
        double sideASecondHalf = Math.abs(atomLabelWidthOrHeight) / 2;
        return sideAfirstHalf + sideASecondHalf;
    }

    private boolean isWidthShouldBeTheASide(Rectangle2D atomLabelAreaBounds, double angleAsDegree) {
        double rightCorner = calculateRightCorner(atomLabelAreaBounds);
        double leftCorner = calculateLeftCorner(atomLabelAreaBounds);

        // The overload below compares in degrees, so the corner radians are converted to match
        // angleAsDegree.
        double rightCornerAngleAsDegree = Math.toDegrees(rightCorner);
        double leftCorderAngleAsDegree = Math.toDegrees(leftCorner);

        return isWidthShouldBeTheASide(angleAsDegree, rightCornerAngleAsDegree, leftCorderAngleAsDegree);
    }

    /**
     * Returns the right corners angle in radians
     */
    private double calculateRightCorner(Rectangle2D atomLabelAreaBounds) {
        // Despite the names, this is the angle from the area center to the point (maxX, minY).
        double rightCorner = atomLabelAreaBounds.getX() + atomLabelAreaBounds.getWidth();
        double leftCorner = atomLabelAreaBounds.getY();

        double atomLabelAreaCenterX = atomLabelAreaBounds.getCenterX();
        double atomLabelAreaCenterY = atomLabelAreaBounds.getCenterY();

        return Angles.angleBetweenTwoPointsWithFixedPoint(rightCorner, leftCorner,
                atomLabelAreaCenterX, atomLabelAreaCenterY,
                atomLabelAreaCenterX, atomLabelAreaCenterY);
    }

    /**
     * Returns the angle in radians
     */
    private double getBottomRightCorner(Rectangle2D atomLabelAreaBounds2D) {
        // The rectangle is symmetric about its center, so the opposite corner lies exactly 180
        // degrees from the left corner.
        return calculateLeftCorner(atomLabelAreaBounds2D) + Angles.ANGLE_180.asRadian();
    }

    /**
     * Returns the left corners angle in radians
     */
    private double calculateLeftCorner(Rectangle2D atomLabelAreaBounds2D) {
        // This is the angle from the area center to the (minX, minY) corner.
        double pointX = atomLabelAreaBounds2D.getX();
        double pointY = atomLabelAreaBounds2D.getY();
        double fixX = atomLabelAreaBounds2D.getCenterX();
        double fixY = atomLabelAreaBounds2D.getCenterY();

        return Angles.angleBetweenTwoPointsWithFixedPoint(pointX, pointY, fixX, fixY, fixX, fixY);
    }

    /**
     * Returns the angle in radians
     */
    private double getBottomLeftCorner(Rectangle2D atomLabelAreaBounds2D) {
        return calculateRightCorner(atomLabelAreaBounds2D) + Angles.ANGLE_180.asRadian();
    }

    private boolean isWidthShouldBeTheASide(double angleAsDegree, double rightCornerAngle, double leftCornerAngle) {
        // The first pair covers the right side, wrapping through 0: up to the right corner or from
        // the left corner plus 180. The second pair covers the left side, from the left corner to
        // the right corner plus 180. With corners at 45 and 135 degrees, 30 and 200 give true and
        // 90 gives false.
        boolean lessOrEqualsRightCornerAngle = angleAsDegree <= rightCornerAngle;
        boolean biggerThanOrEqualsBottomRightCornerAngle = angleAsDegree >= leftCornerAngle + 180;
        boolean biggerThanOrEqualsLeftCornerEdge = angleAsDegree >= leftCornerAngle;
        boolean lessThanOrEqualsBottomLeftCornerEdge = angleAsDegree <= rightCornerAngle + 180;
        boolean between45And315Degree = lessOrEqualsRightCornerAngle || biggerThanOrEqualsBottomRightCornerAngle;
        boolean between135And225Degree = biggerThanOrEqualsLeftCornerEdge && lessThanOrEqualsBottomLeftCornerEdge;
        return between45And315Degree || between135And225Degree;
    }
}
