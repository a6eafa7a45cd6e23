/*
 * Wraps a component in a scroll pane whose scroll bars are always shown and keeps the view centred
 * on request. setCenter moves the current view rectangle so its centre lands on the target point
 * and lets the component scroll it into view; when both scroll bars end up past zero, a CheckPoint
 * records the view rectangle and its centre. Viewport resize and ancestor events use that
 * checkpoint: a resize restores the saved centre only if the extent size is unchanged and then
 * clears it, and being added to an ancestor with no saved centre centres the component. Every
 * public move first revalidates and repaints the pane and viewport.
 */
package beldetia.marvin.sketch.swing;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

class SketchScrollPane
implements AncestorListener, ComponentListener, PropertyChangeListener {

    private JScrollPane scrollPane;
    private final JComponent component;
    private CheckPoint checkPoint;
    
    /**
     * Static, so it is shared by every instance; the mouse listeners on both scroll bars set it on
     * press and reset it on release.
     */
    static boolean pressing = false;

    SketchScrollPane(JComponent component) {
        this.component = component;
        scrollPane = new JScrollPane(component,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setSize(new Dimension(400, 400));
        scrollPane.setPreferredSize(new Dimension(400, 400));
        // These listeners on the viewport drive componentResized and ancestorAdded below, which is
        // where the checkpoint is restored or the view centred.
        scrollPane.getViewport().addComponentListener(this);
        scrollPane.getViewport().addAncestorListener(this);
        checkPoint = new CheckPoint(scrollPane.getViewport());
        // Any property change of the wrapped component revalidates the pane so the viewport sees
        // the new size.
        component.addPropertyChangeListener(this);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        /*
         * Arrow keys scroll by unit; with the menu shortcut modifier they
         * scroll by block.
         */
        InputMap im = scrollPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The names are the standard JScrollPane action keys; WHEN_IN_FOCUSED_WINDOW makes the
        // arrows scroll whenever the window has focus, even if another component owns it.
        mapKey(im, KeyEvent.VK_DOWN, "unitScrollDown");
        mapKey(im, KeyEvent.VK_UP, "unitScrollUp");
        mapKey(im, KeyEvent.VK_RIGHT, "unitScrollRight");
        mapKey(im, KeyEvent.VK_LEFT, "unitScrollLeft");

        // The platform menu shortcut modifier (Ctrl on most systems, Command on macOS) turns each
        // arrow into a block scroll.
        int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        mapKey(im, KeyEvent.VK_DOWN, modifier, "scrollDown");
        mapKey(im, KeyEvent.VK_UP, modifier, "scrollUp");
        mapKey(im, KeyEvent.VK_RIGHT, modifier, "scrollRight");
        mapKey(im, KeyEvent.VK_LEFT, modifier, "scrollLeft");

        scrollPane.getVerticalScrollBar().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressing = true;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressing = false;
            }
        });

        scrollPane.getHorizontalScrollBar().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pressing = true;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressing = false;
            }
        });
        refresh();
    }

    private void mapKey(InputMap im, int keyEvent, String action) {
        im.put(KeyStroke.getKeyStroke(keyEvent, 0), action);
    }

    private void mapKey(InputMap im, int keyEvent, int modifier, String action) {
        im.put(KeyStroke.getKeyStroke(keyEvent, modifier), action);
    }

    JComponent getComponent() {
        return scrollPane;
    }

    /**
     * Retrieve the center of the JScrollPane
     * 
     * @return the center of the visible rectangle
     * @see JViewport#getViewRect()
     */
    synchronized Point2D getViewportCenter() {
        refresh();
        Rectangle viewRect = getViewRect();
        double x = viewRect.getCenterX();
        double y = viewRect.getCenterY();
        return new Point2D.Double(x, y);
    }

    public synchronized void setCenter(Rectangle2D center) {
        refresh();
        Point2D centerPoint = new Point2D.Double(center.getCenterX(),
                center.getCenterY());
        setCenter(centerPoint);
    }

    /**
     * Moves the centre to the given point.
     * 
     * @param center
     *            the desired center of the JScrollPane
     * @see #centralize()
     */
    public synchronized void setCenter(Point2D center) {
        refresh();
        Rectangle contentRect = getViewRect();
        // Example: view (0,0,400,400) has centre (200,200); target (500,300) gives deltas
        // (300,100), so the rectangle (300,100,400,400) is scrolled into view. The int casts drop
        // fractions, e.g. 100.7 becomes 100.
        double deltaX = center.getX() - contentRect.getCenterX();
        double deltaY = center.getY() - contentRect.getCenterY();
        contentRect.translate((int) deltaX, (int) deltaY);
        component.scrollRectToVisible(contentRect);
        // A centre is saved only when both scroll bars moved off zero and the resulting centre has
        // no zero coordinate.
        if (wasViewPortScrollableToCenter()) {
            if (getViewportCenter().getX() != 0 && getViewportCenter().getY() != 0) {
                checkPoint.save();
            }
        }
    }

    private boolean wasViewPortScrollableToCenter() {
        return scrollPane.getHorizontalScrollBar().getValue() > 0
                && scrollPane.getVerticalScrollBar().getValue() > 0;
    }

    /**
     * Moves the center to the calculated center of the inner component.
     * 
     * @see #setCenter(Point2D)
     */
    public synchronized void centralize() {
        // The view is first moved toward the origin, then the centre is taken from the component's
        // current bounds.
        setCenter(new Point2D.Double());
        refresh();
        double x = component.getBounds().getCenterX();
        double y = component.getBounds().getCenterY();
        Point2D.Double center = new Point2D.Double(x, y);
        setCenter(center);
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /**
     * When the viewport is resized, the saved centre is restored if the
     * size matches the saved one, then the saved centre is cleared.
     */
    public void componentResized(ComponentEvent e) {
        // The checkpoint is cleared after the first resize whether or not the size matched, so one
        // save restores the view at most once.
        if (checkPoint.checked()) {
            if (checkPoint.sizeUnchanged(
                    scrollPane.getViewport().getExtentSize()))
                setCenter(checkPoint.getViewPortCentre());
            checkPoint.clear();
        }
    }

    public void componentShown(ComponentEvent e) {
    }

    public void ancestorAdded(AncestorEvent event) {
        // Centring runs only when no saved centre exists, so a pending checkpoint is not
        // overridden.
        if (!checkPoint.checked()) {
            centralize();
        }
    }

    public void ancestorMoved(AncestorEvent event) {
    }

    public void ancestorRemoved(AncestorEvent event) {
    }

    /**
     * Refreshes the scroll pane on any property change of the component.
     * 
     * @param evt
     *            the event sent by the listener
     */
    public void propertyChange(PropertyChangeEvent evt) {
        refresh();
    }

    /*
     * Revalidates and repaints the scroll pane and its viewport.
     */
    private void refresh() {
        scrollPane.validate();
        scrollPane.repaint();
        scrollPane.getViewport().validate();
        scrollPane.getViewport().repaint();
    }

    Rectangle getViewRect() {
        return scrollPane.getViewport().getViewRect();
    }

    private static class CheckPoint {

        final JViewport viewPort;
        Point2D viewPortCentre;
        Rectangle viewRectangle;

        CheckPoint(JViewport viewPort) {
            this.viewPort = viewPort;
        }

        Point2D getViewPortCentre() {
            return viewPortCentre;
        }

        void save() {
            viewPort.validate();
            viewPort.repaint();
            viewRectangle = viewPort.getViewRect();
            Point2D centre = new Point2D.Double(viewRectangle.getCenterX(),
                    viewRectangle.getCenterY());
            // The rectangle is kept even when the centre is rejected, but checked() stays false
            // then because only the centre is tested.
            if (centre.getX() != 0 && centre.getY() != 0)
                viewPortCentre = centre;
        }

        boolean sizeUnchanged(Dimension dimension) {
            // Compares the saved view rectangle size with the new extent size; componentResized
            // calls this only after checked() is true, which means save() has set the rectangle.
            return viewRectangle.width == dimension.width
                    && viewRectangle.height == dimension.height;
        }

        boolean checked() {
            return viewPortCentre != null;
        }

        void clear() {
            viewPortCentre = null;
            viewRectangle = null;
        }
    }
}
