/*
 * Wraps one AWT MouseEvent and forwards every query and mutation to it, so canvas listeners see
 * mouse input through this type rather than the AWT class. No state is kept besides the wrapped
 * event, and CanvasMouseEventMapper creates one instance per callback.
 */
package beldetia.marvin.sketch.events;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class CanvasMouseEvent {

    /**
     * Never replaced after construction; if it is null, every method throws NullPointerException.
     */
    private MouseEvent wrappedMouseEvent;

    public CanvasMouseEvent(MouseEvent wrapEvent) {
        wrappedMouseEvent = wrapEvent;
    }

    public Object getSource() {
        return wrappedMouseEvent.getSource();
    }

    public Component getComponent() {
        return wrappedMouseEvent.getComponent();
    }

    public boolean isShiftDown() {
        return wrappedMouseEvent.isShiftDown();
    }

    public boolean isControlDown() {
        return wrappedMouseEvent.isControlDown();
    }

    public boolean isMetaDown() {
        return wrappedMouseEvent.isMetaDown();
    }

    public boolean isAltDown() {
        return wrappedMouseEvent.isAltDown();
    }

    public boolean isAltGraphDown() {
        return wrappedMouseEvent.isAltGraphDown();
    }

    public long getWhen() {
        return wrappedMouseEvent.getWhen();
    }

    public int getModifiers() {
        return wrappedMouseEvent.getModifiers();
    }

    public int getModifiersEx() {
        return wrappedMouseEvent.getModifiersEx();
    }

    /**
     * Consumes the underlying AWT event, so the consumed state is shared with any other code
     * holding that MouseEvent.
     */
    public void consume() {
        wrappedMouseEvent.consume();
    }

    public boolean isConsumed() {
        return wrappedMouseEvent.isConsumed();
    }

    /**
     * Changes the source on the wrapped event itself, which getSource and any other holder of that
     * MouseEvent then report.
     */
    public void setSource(Object newSource) {
        wrappedMouseEvent.setSource(newSource);
    }

    public int getID() {
        return wrappedMouseEvent.getID();
    }

    public String toString() {
        return wrappedMouseEvent.toString();
    }

    public Point getLocationOnScreen() {
        return wrappedMouseEvent.getLocationOnScreen();
    }

    public int getXOnScreen() {
        return wrappedMouseEvent.getXOnScreen();
    }

    public int getYOnScreen() {
        return wrappedMouseEvent.getYOnScreen();
    }

    public int getX() { return wrappedMouseEvent.getX(); }

    public int getY() {
        return wrappedMouseEvent.getY();
    }

    public Point getPoint() { return wrappedMouseEvent.getPoint(); }

    /**
     * Shifts the wrapped event's coordinates in place: an event at (10, 5) translated by (3, -2)
     * afterwards reports getX 13 and getY 3, as does any other holder of the same MouseEvent.
     */
    public void translatePoint(int x, int y) {
        wrappedMouseEvent.translatePoint(x,y);
    }

    public int getClickCount() {
        return wrappedMouseEvent.getClickCount();
    }

    public int getButton() {
        return wrappedMouseEvent.getButton();
    }

    public boolean isPopupTrigger() {
        return wrappedMouseEvent.isPopupTrigger();
    }

    public String paramString() {
        return wrappedMouseEvent.paramString();
    }
}
