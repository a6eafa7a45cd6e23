package beldetia.marvin.paint.internal.graphicselement.line;

import beldetia.struc.CTransform3D;

import java.awt.Shape;

/**
 * Graphical form of a polyline: the area of the line drawn with its thickness.
 */
public interface LineRepresentation {

    /** @return the area to fill, in graphical coordinates */
    Shape getShape(CTransform3D transform);
}
