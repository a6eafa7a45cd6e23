package beldetia.marvin.paint.internal.graphicselement.shape;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * Base of the shape representations. Subclasses build their shapes in a frame whose origin is the
 * object's first point and whose x axis runs toward its second point; this class puts them in
 * place.
 */
abstract class AbstractShapeRepresentation implements ShapeRepresentation {

    protected final MObject source;

    AbstractShapeRepresentation(MObject source) {
        this.source = source;
    }

    /**
     * Moves the area from the object's frame into graphical coordinates.
     *
     * @param p0 graphical location of the first point (the origin of the frame)
     * @param p1 graphical location of the second point (on the x axis of the frame)
     */
    protected Shape createTransformedShape(DPoint3 p0, DPoint3 p1, Area area, CTransform3D transform) {
        // Translating first and then rotating means the shape is turned about the frame origin and
        // then moved to p0. There is no scaling, so the area must already be in graphical size.
        // When p1 lies straight along +x from p0 the angle is 0 and the shape is only moved.
        AffineTransform at = AffineTransform.getTranslateInstance(p0.x, p0.y);
        at.rotate(Math.atan2(p1.y - p0.y, p1.x - p0.x));
        return at.createTransformedShape(area);
    }
}
