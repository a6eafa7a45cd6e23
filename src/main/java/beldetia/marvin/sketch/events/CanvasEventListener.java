/*
 * Callback contract for canvas mouse input; each method mirrors one AWT mouse or motion callback
 * but receives the CanvasMouseEvent wrapper.
 */
package beldetia.marvin.sketch.events;

public interface CanvasEventListener {
    
    void mouseDragged(CanvasMouseEvent e);

    void mouseMoved(CanvasMouseEvent e);

    void mouseClicked(CanvasMouseEvent e);

    void mousePressed(CanvasMouseEvent e);

    void mouseReleased(CanvasMouseEvent e);

    void mouseEntered(CanvasMouseEvent e);

    void mouseExited(CanvasMouseEvent e);
    
    
}
