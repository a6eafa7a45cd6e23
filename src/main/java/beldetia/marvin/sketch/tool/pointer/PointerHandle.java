/*
 * Tracks the latest canvas mouse position and uses it to find the document object under the
 * pointer. A single listener, attached and detached through the tool owner, copies the coordinates
 * of every mouse event into the stored location. getPointedObject builds a detection target from
 * the document, the transformations and the given collectors. It then returns the first hitable
 * object that contains that location within a scaled radius, or null. Until the listener is
 * attached, or setPointerLocation is called, the location stays at the origin.
 */
package beldetia.marvin.sketch.tool.pointer;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.events.CanvasEventListener;
import beldetia.marvin.sketch.events.CanvasMouseEvent;
import beldetia.marvin.sketch.hit.DetectionTarget;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.DefaultDetectionTarget;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.MDocument;

import java.awt.geom.Point2D;
import java.util.LinkedList;

public class PointerHandle implements Pointer {

    /**
     * Created once, so removeListeners detaches the same instance that addListeners attached.
     */
    CanvasEventListener listener = createListener();
    LinkedList<Point2D> pointerLocations = new LinkedList<Point2D>();
    /**
     * Mutable and updated in place by every mouse event.
     */
    Point2D currentPointerLocation = new Point2D.Double();

    public PointerHandle() {
    }

    public void setPointerLocation(int x, int y) {
        currentPointerLocation.setLocation(x, y);
    }

    public double getPointerMovementAngle() {
        return 0;

    }

    public Point2D getPointerMovementVector() {
        return null;
    }

    public PointedObject getPointedObject(MDocument doc,
            MolPainterTransformations transformations,
            double stickDistance,
            TargetCollector... collectors) {



        DetectionTarget target = new DefaultDetectionTarget(doc,
                transformations);

        // Each collector is registered on the target, and the target then decides which hitable
        // objects are examined.
        for(TargetCollector collector : collectors){
            target.addCollector(collector);
        }

        // A fresh point is passed, so the stored location is not shared with the hit test. The
        // radius is stickDistance scaled by the absolute view scale, so a negative scale still
        // gives a positive radius: 0.5 with scale -20 gives 10.
        return detectHit(target,
                new Point2D.Double(currentPointerLocation.getX(),
                currentPointerLocation.getY()),
                stickDistance*Math.abs(transformations.getTransformMatrix().getScale()));

    }

    public void addListeners(ToolOwner tool) {
        tool.addCanvasEventListener(listener);
    }

    public void removeListeners(ToolOwner tool) {
        tool.removeCanvasEventListener(listener);
    }

    /**
     * Checks objects in the order the target supplies them; the first that contains the point
     * wins, and null means nothing matched.
     */
    private PointedObject detectHit(DetectionTarget target, Point2D location, double hitRadius) {
        for (Hitable obj : target.getHitableObjects()) {
            if (obj.contains(location, hitRadius)) {
                return obj.getAsPointedObject();
            }
        }

        return null;
    }

    private CanvasEventListener createListener() {
        // Every mouse event, including enter and exit, only refreshes the stored location.
        return new CanvasEventListener() {

            public void mouseDragged(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            public void mouseMoved(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            public void mouseClicked(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            public void mousePressed(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            public void mouseReleased(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            public void mouseEntered(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            public void mouseExited(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }
        };
    }
}
