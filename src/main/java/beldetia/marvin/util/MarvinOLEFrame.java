/*
 * Makes an undecorated JFrame whose layout and display calls can come from any thread, running
 * them on the Swing event dispatch thread while the caller blocks. One single-permit semaphore is
 * shared by all overrides. Each setter takes the permit, queues a task that calls the JFrame
 * method and hands the permit back, then takes it again in waitOnSemaphore, which returns once the
 * task has run. Getters take the permit only to wait out a pending change. setBounds, validate,
 * show and the getters call straight through when already on the event dispatch thread.
 */
package beldetia.marvin.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.concurrent.Semaphore;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * Undecorated frame for OLE Server windows. Its GUI modifying methods are
 * passed to the Swing event dispatch thread and the caller waits until
 * they are finished; the calls are serialized by a semaphore.
 */
public class MarvinOLEFrame extends JFrame {
    private static final long serialVersionUID = 7801720334170069726L;
    /**
     * Single permit shared by every override, so at most one queued GUI change is in flight; later
     * callers block until the task of the current one has released it.
     */
    private final Semaphore sp = new Semaphore(1);

    public MarvinOLEFrame() throws HeadlessException {
        this("");
    }

    public MarvinOLEFrame(String title) throws HeadlessException {
        super(title);
        initialize();
    }

    private void initialize() {
        // Calls JFrame's method directly, bypassing the override below, because the constructor
        // runs before the frame is displayable, which setUndecorated requires, and no event-thread
        // round trip is wanted here.
        super.setUndecorated(true);
        addComponentListener(new ComponentListener() {

            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentResized(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }
        });
    }

    public void addMarvinOLEPanel(final MarvinOLEPanel marvinOLEPanel) {
        if (!acquireSemaphore()) {
            return;
        }
        // The permit taken above stays out until this task releases it, so any other caller blocks
        // in acquireSemaphore until the content pane is set.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // MarvinOLEFrame.super reaches JFrame's own setContentPane from inside the
                // anonymous class, so the override chain is not entered again.
                MarvinOLEFrame.super.setContentPane(marvinOLEPanel);
                sp.release();
            }
        });
        // Returns only after the queued task has run and released the permit.
        waitOnSemaphore();
    }

    @Override
    public Container getContentPane() {
        // Getters take the permit only to wait for pending changes, except on the event dispatch
        // thread, where a pending change may itself be waiting on them. They run on the calling
        // thread, not on the event dispatch thread.
        if (SwingUtilities.isEventDispatchThread()) {
            return super.getContentPane();
        }
        if (!acquireSemaphore()) {
            return null;
        }
        Container c = super.getContentPane();
        sp.release();
        return c;
    }

    @Override
    public void setBounds(final int x, final int y, final int width, final int height) {
        // On the event dispatch thread the change runs at once; queuing it there and then waiting
        // would block the very thread that has to run the queued task.
        if (SwingUtilities.isEventDispatchThread()) {
            super.setBounds(x, y, width, height);
            return;
        }
        if (!acquireSemaphore()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.setBounds(x, y, width, height);
                sp.release();
            }
        });
        waitOnSemaphore();
    }

    @Override
    public void setVisible(final boolean visible) {
        if (!acquireSemaphore()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.setVisible(visible);
                sp.release();
            }
        });
        waitOnSemaphore();
    }

    @Override
    public Component add(final Component comp) {
        if (!acquireSemaphore()) {
            return null;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.add(comp);
                sp.release();
            }
        });
        // If interrupted while waiting, null is returned instead of comp, since completion of the
        // add was not confirmed.
        if (!waitOnSemaphore()) {
            return null;
        }
        return comp;
    }

    @Override
    public void setJMenuBar(final JMenuBar menubar) {
        if (!acquireSemaphore()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.setJMenuBar(menubar);
                sp.release();
            }
        });
        waitOnSemaphore();
    }

    @Override
    public void setUndecorated(final boolean isUndecorated) {
        // Unlike the constructor's call, this passes through the event dispatch thread with the
        // caller waiting.
        if (!acquireSemaphore()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.setUndecorated(isUndecorated);
                sp.release();
            }
        });
        waitOnSemaphore();
    }

    @Override
    public void pack() {
        if (!acquireSemaphore()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.pack();
                sp.release();
            }
        });
        waitOnSemaphore();
    }

    @Override
    public void validate() {
        if (SwingUtilities.isEventDispatchThread()) {
            super.validate();
            return;
        }
        if (!acquireSemaphore()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.validate();
                sp.release();
            }
        });
        waitOnSemaphore();
    }

    @Override
    @Deprecated
    public void show() {
        if (SwingUtilities.isEventDispatchThread()) {
            super.show();
            return;
        }
        if (!acquireSemaphore()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.show();
                sp.release();
            }
        });
        waitOnSemaphore();
    }

    @Override
    public void requestFocus() {
        if (!acquireSemaphore()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                MarvinOLEFrame.super.requestFocus();
                sp.release();
            }
        });
        waitOnSemaphore();
    }

    @Override
    public Dimension getPreferredSize() {
        if (SwingUtilities.isEventDispatchThread()) {
            return super.getPreferredSize();
        }
        // An interrupt while waiting yields null; the permit was not taken in that case, so
        // nothing is released.
        if (!acquireSemaphore()) {
            return null;
        }
        Dimension d = super.getPreferredSize();
        sp.release();
        return d;
    }

    @Override
    public int getWidth() {
        if (SwingUtilities.isEventDispatchThread()) {
            return super.getWidth();
        }
        // An interrupt yields -1, a value no real width takes; getHeight below follows the same
        // rule.
        if (!acquireSemaphore()) {
            return -1;
        }
        int w = super.getWidth();
        sp.release();
        return w;
    }

    @Override
    public int getHeight() {
        if (SwingUtilities.isEventDispatchThread()) {
            return super.getHeight();
        }
        if (!acquireSemaphore()) {
            return -1;
        }
        int h = super.getHeight();
        sp.release();
        return h;
    }

    /**
     * Takes the single permit, blocking while another change is in flight; returns false if
     * interrupted, and then the caller holds no permit and returns early without queuing anything.
     */
    private boolean acquireSemaphore() {
        try {
            sp.acquire();
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Blocks until the task passed to the event dispatch thread has released the semaphore.
     */
    private boolean waitOnSemaphore() {
        // Example: the count starts at 1; acquireSemaphore drops it to 0, the queued task raises
        // it to 1, this acquire drops it to 0 once more and the finally block returns it to 1 for
        // the next caller.
        try {
            sp.acquire();
        } catch (InterruptedException e) {
            return false;
        } finally {
            sp.release();
        }
        return true;
    }

}
