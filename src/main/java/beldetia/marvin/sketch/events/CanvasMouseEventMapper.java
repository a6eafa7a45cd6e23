/*
 * Adapts AWT mouse and mouse-motion callbacks to a CanvasEventListener. Each incoming MouseEvent
 * is wrapped in a fresh CanvasMouseEvent and forwarded to the matching listener method, and
 * equality depends only on the wrapped listener.
 */
package beldetia.marvin.sketch.events;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class CanvasMouseEventMapper implements MouseListener, MouseMotionListener {

    private CanvasEventListener listener;

    public CanvasMouseEventMapper(CanvasEventListener canvasListener) {
        listener = canvasListener;
    }

    public void mouseDragged(MouseEvent e) {
        listener.mouseDragged(new CanvasMouseEvent(e));
    }

    public void mouseMoved(MouseEvent e) {
        listener.mouseMoved(new CanvasMouseEvent(e));
    }

    public void mouseClicked(MouseEvent e) {
        listener.mouseClicked(new CanvasMouseEvent(e));
    }

    public void mousePressed(MouseEvent e) {
        listener.mousePressed(new CanvasMouseEvent(e));
    }

    public void mouseReleased(MouseEvent e) {
        listener.mouseReleased(new CanvasMouseEvent(e));
    }

    public void mouseEntered(MouseEvent e) {
        listener.mouseEntered(new CanvasMouseEvent(e));
    }

    public void mouseExited(MouseEvent e) {
        listener.mouseExited(new CanvasMouseEvent(e));

    }

    @Override
    public int hashCode() {
        // Standard 31-based hash over the listener only, consistent with equals; a null listener
        // gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((listener == null) ? 0 : listener.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        // Two mappers are equal when they wrap the very same listener instance by reference, so a
        // newly built mapper around a listener matches one created earlier for it.
        if(obj instanceof CanvasMouseEventMapper && ((CanvasMouseEventMapper)obj).listener == listener) {
            return true;
        }
        return false;
    }
    
}
