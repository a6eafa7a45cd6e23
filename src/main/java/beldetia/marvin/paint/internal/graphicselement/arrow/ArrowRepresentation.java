package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Screen-side view of an arrow graphics object. Implementations build their shapes in view
 * coordinates and give back the model object through getMObject.
 */
public interface ArrowRepresentation {

    /**
     * Calculates the shape of the arrow in view
     * coordinates.
     * @param transform The transformation from chemistry coordinates to view coordinates (or to screen coordinates).
     * @return The shape of the arrow.
     */
    Shape getShape(CTransform3D transform);
    
    /**
     * An optional shape painted with the arrow.
     * @param transform Transformation from structure coordinates to view coordinates.
     * @return The optional shape of the arrow.
     */
    Shape getOptionalShape(CTransform3D transform);
    
    /**
     * Gives the color of the optional shape of the arrow.
     * @return the color of the optional shape of the arrow.
     */
    Color getOptionalShapeColor();

    /**
     * Indicates whether this arrow has initial and end point.
     *
     * @return true, iff this arrow has a start point and an end point.
     */
    boolean hasStartAndEndPoint();

    /**
     * The point is stored as given, not copied.
     */
    void setStartPoint(DPoint3 point);
    
    void setEndPoint(DPoint3 point);
    
    /**
     * Defines the start point of the arrow.
     * It might be null if not set.
     * If you want to draw the corresponding graphics
     * object, use the getMObject method.  
     * 
     * @return start point of arrow
     */
    DPoint3 getStartPoint();
    
    /**
     * Defines the end point of the arrow.
     * It might be null, if not set.
     * If you want to draw the corresponding graphics
     * object, use the getMObject method.
     * 
     * @return end point of arrow
     */
    DPoint3 getEndPoint();

    /*
     * Returns the beldetia graphics object representation of the arrow, for drawing
     * and the other operations of a beldetia object that are not available through this interface.
     * @return the mobject instance with this arrow
     */
    MObject getMObject();
    
    /**
     * Returns the control points of the arrow.
     */
    List<Point2D> getControlPoints();
    
    /**
     * Indicates whether this arrow can be used in a reaction.
     *
     * @return true if the arrow is available for a reaction
     */
    boolean isAvailableForReaction();

    /**
     * The color used to draw the arrow. Some implementations return a fixed color rather than the
     * stored line color.
     */
    Color getColor();

    /**
     * A text label shown with the arrow. Implementations may return an empty string.
     */
    String getLabel();

    /**
     * Sets the endPoint of this ArrowRepresentation to that position
     * which is the closest to the endpoint, yet forming a regular
     * angle with the x axis when rotated at the start point.
     */
    void setEndpointToTheClosestRegularAngle();

    /**
     * Indicates whether a plus sign can be placed in the current state
     * of this arrow.
     *
     * @return true, iff a plus sign is supported
     */
    boolean isPlusSignSupported();

    /**
     * While the mode is on, setEndpointToTheClosestRegularAngle does nothing.
     */
    void setAtomMappingMode(boolean isAtomMapping);

}
