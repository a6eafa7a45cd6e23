package beldetia.marvin.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

public class WindowCloseAction extends MAction {
    private Window window;
    private WindowListener listener;

    /**
     * The window and the listener may each be null, and doAction skips whichever one is missing.
     */
    public WindowCloseAction(ResourceBundle rc, Window w, WindowListener l) {
        super("close", rc.getString("close"), SwingUtil.getCommandKeyStroke('W'));
        this.window = w;
        this.listener = l;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        // The window is hidden before the listener is told, so the listener sees it already
        // invisible.
        if (this.window != null) {
            this.window.setVisible(false);
        }

        if (this.listener != null) {
            // The event's source is the current window; without a window the listener gets a null
            // event, since an event cannot have a null source.
            WindowEvent wev = (this.window != null) ? new WindowEvent(this.window, 0) : null;
            this.listener.windowClosing(wev);
        }

    }

    /**
     * This lets one action be moved to another window after it is built.
     */
    public void setWindow(Window window) {
        this.window = window;
    }
}
