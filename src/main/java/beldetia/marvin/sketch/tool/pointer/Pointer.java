/*
 * Defines the pointer behaviour a sketch tool relies on: attaching and detaching its canvas
 * listeners through a tool owner, tracking a pointer location, and finding the document object
 * under that location.
 */
package beldetia.marvin.sketch.tool.pointer;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.MDocument;

import java.awt.geom.Point2D;

public interface Pointer {

    void addListeners(ToolOwner tool);

    void removeListeners(ToolOwner tool);

    void setPointerLocation(int x, int y);

    double getPointerMovementAngle();

    Point2D getPointerMovementVector();

    /**
     * Finds what lies under the pointer in the document, using the given transformations and
     * collectors, with stickDistance as the tolerance for what counts as a hit.
     */
    PointedObject getPointedObject(MDocument doc,
            MolPainterTransformations transformations,
            double stickDistance,
            TargetCollector... collectors);
}
