package beldetia.marvin.uif.util.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Closes the popup as soon as anything outside it happens: the target window moves, resizes,
 * hides, closes or deactivates, or the mouse is pressed, released, dragged or wheeled outside the
 * popup. Subclasses decide what closing means through cancelPopup.
 */
abstract class WindowGrabber extends WindowAdapter implements ComponentListener, AWTEventListener, MouseListener,
        MouseWheelListener, MouseMotionListener {

    private Window target; // the target window
    private JRootPane popupWindow; //of the popup
    private List<Component> components;//the listened components
    private boolean globalListener;// should remove additional listeners

    /**
     * We grab the parent window and the children components too.
     * Constructor with parameters.
     * 
     * @param target
     *                parent window
     * @param popup
     *                popup
     */
    public WindowGrabber(Window target, Container popup) {
        this.target = target;
        components = new ArrayList<Component>(3);//small number of items
        // Null when the popup has no JRootPane ancestor; then no component ever matches it and
        // every mouse event counts as outside the popup.
        popupWindow = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class,
                popup);
        // The grab starts at construction, so the listeners are live before the constructor
        // returns.
        grabWindow();
    }

    /**
     * Start the grabber.
     */
    public void grabWindow() {
        // Removing first keeps a repeated call from registering this object twice on the same
        // window.
        ungrabWindow();
        target.addWindowListener(this);
        target.addComponentListener(this);
        target.addWindowFocusListener(this);
        target.addMouseListener(this);
        // install global listeners for mouse/wheel and mouse motion events at
        // the toolkit level.
        // so register the window as AWTEventListener
        try {
            // The toolkit listener sees events for every window, including ones created after this
            // call, so no per-component wiring is needed when it succeeds.
            Toolkit.getDefaultToolkit().addAWTEventListener(this,
                    AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                            | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
            // Records which listener kind was installed so ungrabWindow removes the matching one.
            globalListener = true;
        } catch (SecurityException ex) {
            // forget global but do it locally
            globalListener = false;
            // The window does not have to be visible at the time of
            // installation
            installMouseListeners(target);
        }
    }

    /**
     * Stop the grabber.
     */
    public void ungrabWindow() {
        // remove the listeners all kinds: assumed to be added
        target.removeWindowListener(this);
        target.removeComponentListener(this);
        target.removeWindowFocusListener(this);
        target.removeMouseListener(this);
        // remove even the global listener, could throw a security
        // exception...
        if (globalListener) {
            // A SecurityException on removal is swallowed so the window listeners above stay
            // removed and the popup can still be cancelled.
            try {
                Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            } catch (SecurityException e) {
            }
        } else {
            // Only reached when the toolkit listener was refused; this undoes the per-component
            // listeners from installMouseListeners.
            removeMouseListeners();
        }
    }

    /**
     * Walks the component tree depth first, adding mouse, motion and wheel listeners to each
     * visible component and recording it for later removal. Invisible components and their
     * children are skipped, so anything shown later is not covered.
     */
    private void installMouseListeners(Container c) {
        Component ignore = null;//the glass pane to skip, if any
        // The popup's own tree is never listened to, so clicks inside it cannot cancel it.
        if (c == popupWindow){//the popup itself is not listened
        	return;        	
        }
        if (c instanceof JRootPane) {
            // We have found a root pane, let's see if it has no listeners
            ignore = ((JRootPane) c).getGlassPane();//Gets the glassPane Component in this JRootPane.
            // The glass pane is skipped only while it has no mouse listeners of its own. Adding
            // one would make it consume events that should reach the components beneath it.
            if (ignore.getMouseListeners().length > 0
                    || ignore.getMouseMotionListeners().length > 0
                    || ignore.getMouseWheelListeners().length > 0)
                ignore = null;
        }
        // Holding the tree lock keeps the child count and array consistent while children could be
        // added or removed on another thread.
        synchronized (c.getTreeLock()) {
            int ncomponents = c.getComponentCount();
            Component[] component = c.getComponents();
            for (int i = 0; i < ncomponents; i++) {
                Component comp = component[i];
                if (comp.isVisible()) {
                    if (comp != ignore/*proc. for the glassPane*/){
                        comp.addMouseListener(this);
                        comp.addMouseMotionListener(this);
                        comp.addMouseWheelListener(this);
                        components.add(comp);
                    }
                    // Take care recursively also...
                    if (comp instanceof Container) {
                    	// The recursion goes into every visible container, including the skipped
                    	// glass pane, so its children are still covered.
                    	Container cont = (Container) comp;                   
                        installMouseListeners(cont);
                    }//if is container
                }
            }//for 
        }// sync
    }

    private void removeMouseListeners() {
        if (components.isEmpty()) {
            return;
        }
        Iterator<Component> it = components.iterator();
        while (it.hasNext()) {
            Component component =  it.next();
            component.removeMouseListener(this);
            component.removeMouseMotionListener(this);
            component.removeMouseWheelListener(this);
        }// for
        // A new list is created as well, so any reference to the old list keeps no stale entries.
        components.clear();//in order to reinitialize the list
        components = new ArrayList<Component>();
    }

    /**
     * implement the actions when cancel the popupWindow.
     */
    protected abstract void cancelPopup();

    /**
     * Stops the grabber and cancels the popup.
     */
    private void handleStateChange() {
        // Ungrabbing comes before cancelPopup so the events that cancelling the popup fires cannot
        // call back into this handler.
        ungrabWindow();
        cancelPopup();
    }

    /**
     * Invoked when the target window's size changes.
     */
    public void componentResized(ComponentEvent e) {
        handleStateChange();
    }

    /**
     * Invoked when the target window's position changes.
     */
    public void componentMoved(ComponentEvent e) {
        handleStateChange();
    }

    /**
     * Invoked when the target window has been made visible.
     */
    public void componentShown(ComponentEvent e) {
        handleStateChange();
    }

    /**
     * Invoked when the target window has been made invisible.
     */
    public void componentHidden(ComponentEvent e) {
        handleStateChange();
    }

    /**
     * Invoked when the user attempts to close the window from the window's
     * system menu.
     * 
     * @param e
     *                the event to be processed
     */
    public void windowClosing(WindowEvent e) {
        handleStateChange();
    }

    /**
     * Invoked when a window has been closed as the result of calling dispose on
     * the window.
     * 
     * @param e
     *                the event to be processed
     */
    public void windowClosed(WindowEvent e) {
        handleStateChange();
    }

    /**
     * Invoked when a window is iconified.
     * 
     * @param e
     *                the event to be processed
     */
    public void windowIconified(WindowEvent e) {
    }

    /**
     * Invoked when a window is deactivated.
     * 
     * @param e
     *                the event to be processed
     */
    public void windowDeactivated(WindowEvent e) {
        // Deactivating the window, for example by switching to another application, closes the
        // popup. Iconify and the focus events do nothing, leaving deactivation to cover those
        // cases.
        handleStateChange();
    }

    /**
     * Invoked when a window gains the focus.
     * 
     * @param e
     *                the event to be processed
     */
    public void windowGainedFocus(WindowEvent e) {
    }

    /**
     * Invoked when a window loses the focus.
     * 
     * @param e
     *                the event to be processed
     */
    public void windowLostFocus(WindowEvent e) {
    }

    /*******************************
     * Local mouse event handling
     * 
     * @param e
     *                AWTEvent, MouseEvent
     */
    public void mousePressed(MouseEvent e) {
        handleMouseEvent(e);
    }

    /*
     * Handles mouse actions.
     */
    private void handleMouseEvent(MouseEvent e) {
        // Compares only the event source with the popup's root pane. A click on a child inside the
        // popup is not caught here, but its listeners were never installed, so it never arrives.
        if (e.getComponent() != popupWindow) {
            handleStateChange();
        }
    }

    /**************************************
     * Global mouse event handling
     * 
     * Notice any global mousepressed event which of course is dispatched
     * through its listener so focus is lost we need the chain of listenere to
     * continue notice also any mousewheel event
     * 
     * @param event
     *                AWTEvent
     */
    public void eventDispatched(AWTEvent event) {
        // Window and mouse-motion events reach this method through the mask, but only these four
        // IDs act. Plain moves, clicks, enters and exits are ignored.
        switch (event.getID()) {
        case MouseEvent.MOUSE_PRESSED:
        case MouseEvent.MOUSE_RELEASED:
        case MouseEvent.MOUSE_DRAGGED:
        case MouseEvent.MOUSE_WHEEL:
            Component src = (Component) event.getSource();
            // Events inside the popup, or inside menus opened from it, must not close it.
            if (isInPopup(src))
                return;
            handleStateChange();
        }
    }

    /*****************************************
     * null, all methods handled by the global listener
     * 
     * @param e
     *                MouseEvent
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Hover events are ignored so that moving the pointer across the window keeps the popup open.
     */
    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
        handleMouseEvent(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        handleMouseEvent(e);
    }

    public void mouseDragged(MouseEvent e) {
        handleMouseEvent(e);
    }

    public void mouseMoved(MouseEvent e) {
    }

    /************************************************
     * 
     * @param c
     *                Component
     * @return boolean
     */
    private boolean isInPopup(Component c) {
        Component p;
        // A component with no parent is treated as outside. That includes the popup root pane
        // itself if it is ever the event source.
        if (c == null || ((p = c.getParent()) == null)) {
            return false;
        }
        // search up the parent chain until we get to something that is null...
        // the top-level is always a window.
        while (p != null) {
            if (p == popupWindow) {
                return true;
            }
            // A nested JPopupMenu lives in its own window, so the walk continues through its
            // invoker rather than its parent to reach the popup that opened it.
            if (p instanceof JPopupMenu) {
                // handle the "invoker" in the case we have a nested menu
                p = ((JPopupMenu) p).getInvoker();
            } else {
                p = p.getParent();
            }//specific comp org
        }//while in an entity of popups/menus
        return false; //none of them was the correct one
    }
}
