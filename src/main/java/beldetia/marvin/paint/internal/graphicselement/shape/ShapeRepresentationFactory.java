/*
 * Picks a representation by the runtime type of the object. The MRoundedRectangle test comes
 * before the MRectangle test, so a rounded rectangle that is also an MRectangle keeps its arcs.
 */
package beldetia.marvin.paint.internal.graphicselement.shape;

import beldetia.struc.MObject;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;

/**
 * Factory responsible for getting shape representations.
 * Getting correct representation instance for shapes.
 *
 */
public class ShapeRepresentationFactory {
    public static ShapeRepresentation getRepresentationFor(MObject o) {

        if (o instanceof MEllipse) {
            return new EllipseRepresentation(o);
        } else if (o instanceof MRoundedRectangle) {
            return new RoundedRectangleRepresentation(o);
        } else if (o instanceof MRectangle) {
            return new RectangleRepresentation(o);
        } else {
            // Any other type has no representation, so callers must handle null.
            return null;
        }
    }
}
