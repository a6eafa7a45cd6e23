package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.canvas.layers.HighlightDisplayConstants;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for arrows drawn from a start point and an end point; subclasses supply getShape and
 * getMObject. Both points may be null until set, so callers check hasStartAndEndPoint first.
 */
abstract class AbstractArrowRepresentation implements ArrowRepresentation { 

    static final double SNAPPING_ANGLE = Math.PI / 24; // the step between two neighbouring regular angles,
                                                // in radians.
    
    protected DPoint3 startPoint;
    protected DPoint3 endPoint;
    protected MPoint originalStartPoint;
    protected MPoint originalEndPoint;
    protected double headLength = 0.60;
    protected double headWidth = 0.40;
    protected double thickness = 0.0625;
    protected Color lineColor;
    protected List<Point2D> controlPoints = new LinkedList<Point2D>();
    boolean isAtomMapping = false;

    public AbstractArrowRepresentation() {
    }

    /**
     * Reads the first two points of the polyline as start and end, so it needs at least two
     * points. Start and end stay in structure coordinates, while the control points are passed
     * through the painter transformations.
     */
    AbstractArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        this.headLength = mpl.getArrowLength(1);
        this.headWidth = mpl.getArrowWidth(1);
        this.thickness = mpl.getThickness();
        this.startPoint = new DPoint3(mpl.getPoints()[0].getLocation());
        this.endPoint = new DPoint3(mpl.getPoints()[1].getLocation());
        // Keeps the original MPoint objects so a rebuilt graphics object can reuse them instead of
        // fresh copies.
        this.originalStartPoint = mpl.getPoints()[0];
        this.originalEndPoint = mpl.getPoints()[1];
        this.lineColor = mpl.getLineColor();
        for (int i = 0; i < mpl.getPointRefCount(); i++) {
            MPoint mp = mpl.getPointRef(i, null);
            DPoint3 p = new DPoint3(mp.getLocation());
            controlPoints.add(transformations.transform(p));
        }
    }
    
    /**
     * The optional shape painted with the arrow. Empty by default.
     * @param transformation Transformation from structure coordinates to view coordinates.
     * @return The optional shape of the arrow.
     */
    public Shape getOptionalShape(CTransform3D transformation) {
        return new Area();
    }
    
    /**
     * Modifies the arrow endpoint so that the direction of the arrow
     * gets close to the nearest multiple of {@link #SNAPPING_ANGLE}.
     * If the sine of the snapped angle is small, only the y coordinate
     * of the endpoint is changed, otherwise only the x coordinate.
     * Nothing happens in atom mapping mode.
     */
    public final void setEndpointToTheClosestRegularAngle() {
        
        if (isAtomMapping) {
            return;
        }

        // Despite the names, length is the y difference and width is the x difference, matching
        // the atan2(y, x) order.
        double length = endPoint.y - startPoint.y;
        double width = endPoint.x - startPoint.x;
        
        // The angle is measured in steps of PI/24 (7.5 degrees). For example, an angle of 0.30 rad
        // is 0.30 / 0.1309, about 2.29 steps, which rounds to 2 (15 degrees).
        double angleFlooredRatio = Math.atan2(length, width) / SNAPPING_ANGLE;
        // round to the nearest whole number:
        long angleFlooredRatioLong = Math.round(angleFlooredRatio);

        // Near-horizontal snapped angles (|sin| < 0.5, within 30 degrees of the x axis) move y,
        // and steeper ones move x. This avoids dividing by a sine or cosine near zero. The arrow
        // keeps its direction but not its exact length.
        boolean endpointShouldMoveOnY = Math.abs(Math.sin(angleFlooredRatioLong * SNAPPING_ANGLE)) < 0.5;
        if (endpointShouldMoveOnY) {
            // the x coordinate is kept, only y is moved
            double yOffset = Math.sin(angleFlooredRatioLong * SNAPPING_ANGLE)
                    * Math.sqrt(length * length + width * width);
            endPoint.y = startPoint.y + yOffset;
        } else {
            // the y coordinate is kept, only x is moved
            double xOffset = Math.cos(angleFlooredRatioLong * SNAPPING_ANGLE)
                    * Math.sqrt(length * length + width * width);
            endPoint.x = startPoint.x + xOffset;
        }
    }
    
    
    protected final Shape createTransformedShape(Path2D s, CTransform3D transform) {
        DPoint3 viwStart = new DPoint3(startPoint);
        // The copies keep startPoint and endPoint in structure coordinates, because transform
        // changes its argument in place.
        transform.transform(viwStart); // this is the view, not product coordinates!
        DPoint3 viwEnd = new DPoint3(endPoint);
        transform.transform(viwEnd); // these are view coords.
        // The path is built along the positive x axis from the origin. It is rotated to the view
        // direction first and then translated to the start point. preConcatenate applies the
        // translation after the rotation.
        double theta = Math.atan2(viwEnd.y - viwStart.y, viwEnd.x - viwStart.x);
        AffineTransform transformation = AffineTransform.getRotateInstance(theta, 0d, 0d);
        // the center of rotation and the start of translate are the same (start)
        transformation.preConcatenate(AffineTransform.getTranslateInstance(viwStart.x, viwStart.y));
        return s.createTransformedShape(transformation);
    }

    public Color getOptionalShapeColor() {
        return HighlightDisplayConstants.HIT_HINT_COLOR;
    }
    
    protected final MPolyline initArrow() {
        return new MPolyline(new MPoint(startPoint), new MPoint(endPoint));
    }
    
    protected double viewDistance(CTransform3D transform) {
        DPoint3 viwStart = new DPoint3(startPoint);
        transform.transform(viwStart); // this is the view, not product coordinates!
        DPoint3 viwEnd = new DPoint3(endPoint);
        transform.transform(viwEnd); // these are view coords.
        return viwStart.distance(viwEnd);
    }
    
    public final boolean hasStartAndEndPoint() {
        return startPoint != null && endPoint != null;
    }

    public final void setStartPoint(DPoint3 point) {
        this.startPoint = point;
    }
    
    public final void setEndPoint(DPoint3 point) {
        this.endPoint = point;
    }
    
    /**
     * Returns a copy, so callers cannot move the arrow through the returned point.
     */
    public final DPoint3 getStartPoint() {
        if (startPoint == null) {
            return null;
        }
        return new DPoint3(startPoint);
    }
    
    public final DPoint3 getEndPoint() {
        if (endPoint == null) {
            return null;
        }
        return new DPoint3(endPoint);
    }
    
    /**
     * Returns the live list, so changes made by the caller affect this arrow.
     */
    public List<Point2D> getControlPoints() {
        return controlPoints;
    }
    
    public boolean isAvailableForReaction() {
        return false;
    }
    
    public Color getColor() {
        return lineColor;
    }
    
    public String getLabel() {
        return "";
    }

    /**
     * True only while the start point is set and the end point is not yet set.
     */
    public boolean isPlusSignSupported() {
        return startPoint != null && endPoint == null;
    }

    public void setAtomMappingMode(boolean isAtomMapping) {
        this.isAtomMapping = isAtomMapping;
    }
}
