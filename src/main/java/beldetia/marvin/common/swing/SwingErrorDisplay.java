/*
 * Reports errors, warnings and class-loading problems through ExceptionFrame windows or a dialog,
 * dropping a repeat of the same message within two seconds. error(Throwable) routes security
 * exceptions to firewallError, incompatible class errors to a one-time dialog shown on the event
 * dispatch thread, and everything else to error(String, Throwable). The last message and its time
 * are kept as state, and the time also backs hasError.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.modules.ExceptionFrame;
import beldetia.marvin.util.ErrorDisplay;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JOptionPane;

public class SwingErrorDisplay implements ErrorDisplay {

    private Component theComponent = null;
    private boolean incompatibleClassErrorDisplayed = false;
    /**
     * Zero until the first error with a non-null message; null-message errors and warnings never
     * set it, so hasError stays false for them.
     */
    private long lastErrorTime = 0;
    /** last error message */
    private String lastErrorMessage = null;

    public SwingErrorDisplay(Component comp) {
	theComponent = comp;
    }

    public void error(String msg, Throwable ex) {
	long time = System.currentTimeMillis();
	long dt = time - lastErrorTime;

	if (msg != null) {
	    // same message within 2 sec => ignore it
	    if (lastErrorMessage != null && lastErrorMessage.equals(msg)
		&& dt < 2000) {
		// ignored
		lastErrorTime = time;
		// Because the time is refreshed even for ignored repeats, a steady stream stays
		// suppressed: the same message at 0, 1500 and 3000 ms shows once, then again at 5100 ms.
		return;
	    }
	    lastErrorTime = time;
	    lastErrorMessage = msg;
	}

	// A null message skips the repeat check and still opens a frame.
	ExceptionFrame frame = new ExceptionFrame(msg, null, ex, false, theComponent);
	frame.show();
    }

    /**
     * Error without message.
     *
     * @param t	    Exception, uses t.getMessage()
     * @see #error(String, Throwable)
     */
    public void error(Throwable t) {
        if (t instanceof SecurityException) {
            firewallError((SecurityException) t, null);
        } else if (t instanceof IncompatibleClassChangeError) {
            incompatibleClassChangeError((IncompatibleClassChangeError) t);
        } else {
	    // getMessage may return null, which bypasses the repeat check.
	    error(t.getMessage(), t);
        }
    }

    /**
     * no exception.
     */
    public void warning(String msg, String details) {
	ExceptionFrame frame = new ExceptionFrame(msg, details, null, true, theComponent);
	frame.show();
    }

    /**
     * Reports an incompatible class change error once.
     */
    private void incompatibleClassChangeError(final IncompatibleClassChangeError ex) {
        if (incompatibleClassErrorDisplayed) {
            // we should display this error only not more than
            // once
            return;
        }
        incompatibleClassErrorDisplayed = true;
        System.err.println("Incompatible classes. Check your CLASSPATH.");
        ex.printStackTrace();
        // The dialog is modal Swing UI, so it is shown on the event dispatch thread, directly or
        // through invokeLater.
        if (EventQueue.isDispatchThread()) {
            incompatibleClassChangeError2();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() { incompatibleClassChangeError2(); }
            } );
        }
    }


    private void incompatibleClassChangeError2() {
        String msg =
            "I loaded a class file that is incompatible with me.\n" +
            "You might have the Marvin class library in your CLASSPATH,\n" +
            "and it interferes with my classes.\n" +
            "Please do not use global CLASSPATH settings!";
        String title = "Incompatible class loaded";
        JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
    }


    public void firewallError(SecurityException sex, String protocol) {
	// Only prints the stack trace to standard error; no window is opened.
	sex.printStackTrace();
    }

    /**
     * Returns whether an error with a message has been reported.
     */
    public boolean hasError() {
	return lastErrorTime != 0;
    }
}
