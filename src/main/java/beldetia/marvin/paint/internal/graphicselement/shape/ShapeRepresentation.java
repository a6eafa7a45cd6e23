package beldetia.marvin.paint.internal.graphicselement.shape;

import beldetia.struc.CTransform3D;

import java.awt.Shape;

/**
 * Graphical form of a rectangle-like document object: its border and its inside.
 */
public interface ShapeRepresentation {

    /** @return the border, as thick as the object's line, in graphical coordinates */
    Shape getOutline(CTransform3D transform);

    /** @return the inside of the border, in graphical coordinates */
    Shape getFill(CTransform3D transform);
}
