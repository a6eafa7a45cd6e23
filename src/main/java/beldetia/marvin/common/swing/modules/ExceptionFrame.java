/*
 * Shows an error or warning to the user in a JOptionPane dialog, optionally with a second view of
 * details such as a stack trace, and copies the text to the clipboard on request. The constructor
 * settles the message, details and any license exception once. show() queues runDialog() on the
 * event thread, while plainShow() runs it on the caller's thread. Static state guarded by the
 * ExceptionFrame.class lock lets only one frame opened through show() be on screen at a time;
 * frames shown meanwhile only log their message, and runDialog() frees the slot when its dialog
 * closes.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.license.LicenseException;
import beldetia.license.LicenseManager;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License-related modal exceptions, errors and warnings can be handled by this
 * class. Despite the name of the class, it is not only for the license
 * exceptions.
 * 
 * @see LicenseManager#getLicenseExceptionPanel(LicenseException)
 * @see LicenseException
 * @see LicenseManager
 */
public class ExceptionFrame {
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(ExceptionFrame.class);
    private final Component parentComponent;
    
    private final String message;
    
    private final String details;

    /**
     * Id handed out by show(); runDialog() compares it with displayedId to tell whether this frame
     * owns the on-screen slot.
     */
    private int myId;
    /**
     * Shared by all instances and touched only under the ExceptionFrame.class lock: currentId
     * gives increasing ids, displayedId names the frame holding the screen, displayed tells
     * whether any frame does.
     */
    private static int currentId = 0;
    private static int displayedId;
    private static boolean displayed = false;
    
    /**
     * Size for the message alone; the larger size below is switched in when the details view
     * opens.
     */
    private static final Dimension SMALL_SCROLLPANE_DIMENSION = new Dimension(400, 160);
    
    private static final Dimension LARGE_SCROLLPANE_DIMENSION = new Dimension(600, 320);

    private final boolean isWarning;
    
    /**
     * Non-null only when the given throwable is a LicenseException; runDialog() then takes the
     * body from LicenseManager instead of the text area.
     */
    private final LicenseException licExc;

    /**
     * Constructs a new exception dialog from the specified message or
     * exception with details.
     */
    public ExceptionFrame(String message, String details, Throwable exception, 
            boolean isWarning, Component parent) {

        this.licExc = getLicenceExceptionsValue(exception);
        this.message = getValueOfMessage(message, exception);
        this.details = getValueOfDetails(details, exception);
        this.isWarning = isWarning;
        this.parentComponent = parent;
    }

    /**
     * A given exception's printed stack trace replaces the passed details, so details is null only
     * when both the exception and the details argument are null; null details selects the
     * two-button dialog.
     */
    private String getValueOfDetails(String details, Throwable exception) {
        if (exception != null) {
            CharArrayWriter chars = new CharArrayWriter();
            exception.printStackTrace(new PrintWriter(chars));
            return chars.toString();
        }
        return details;
    }

    /**
     * Keeps the given message unless it is null or empty and an exception exists; then the
     * exception's message is used, or "Unknown error" when that is empty too, e.g. message "" with
     * a getMessage() of null gives "Unknown error". With no exception a null message stays null.
     */
    private String getValueOfMessage(String message, Throwable exception) {
        if (!((message == null || message.length() == 0) && exception != null)) {
            return message;
        }
        return exception.getMessage() == null || exception.getMessage().length() == 0
                ? "Unknown error" : exception.getMessage();
    }
    
    private LicenseException getLicenceExceptionsValue(final Throwable exception) {
        if (exception instanceof LicenseException) {
            return ((LicenseException) exception);
        }
        return null;
    }

    /**
     * Opens the dialog with the exception message and the details - with
     * Details button and Copy to clipboard button, if the details not null. If
     * the details is null shows small ExceptionFrame that only contains the
     * message of the exception.
     */
    public void show() {
        boolean show;
        // Every call takes a fresh id; a caller arriving while nothing is displayed claims the
        // slot, and later callers see displayed true until the owner's runDialog() ends.
        synchronized (ExceptionFrame.class) {
            myId = currentId++;
            show = !displayed;
            if (show) {
                displayedId = myId;
                displayed = true;
            }
        }

        if (show) {
            Runnable r = new Runnable() {
                public void run() {
                    ExceptionFrame.this.runDialog();
                }
            };

            // On the event thread the task is posted from a short-lived helper thread, so the
            // dialog opens in a later turn of the event queue rather than inside the running
            // handler.
            if (EventQueue.isDispatchThread()) {
                Thread t = new Thread() {
                    public void run() {
                        EventQueue.invokeLater(r);
                    }
                };
                t.start();
            } else {
                EventQueue.invokeLater(r);
            }

        } else {
            // Another frame owns the screen, so this one only logs its message; a null message is
            // not logged.
            String msg = this.message;
            if (msg != null) {
                LOG.error(msg);
            }
        }
    }

    /**
     * Opens the dialog with the exception message and the details directly on
     * the calling thread.
     */
    public void plainShow() {
        // Skips the slot check in show(), so it opens even while another frame is up, and blocks
        // the caller until the modal dialog closes.
        runDialog();
    }

    private void runDialog() {
        JTextArea textArea = new JTextArea();        
        
        textArea.setEditable(false);
        textArea.setBackground(null);
        textArea.setMargin(new Insets(0, 0, 50, 50));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(textArea);

        String title;
        String detailsButtonText;
        Object[] opts;
        Object msgObj;
        int messageType;
        
        // Warnings take their details caption from the resource bundle, errors use "Stack Trace";
        // the caption also heads the details part of copied text.
        if (isWarning) {
            title = "Warning";            
            detailsButtonText = MolPanel.getLabelResource(MolPanel.GRESOURCES, "details");

            messageType = JOptionPane.WARNING_MESSAGE;
        } else {
            title = "Error";
            detailsButtonText = "Stack Trace";
            messageType = JOptionPane.ERROR_MESSAGE;
        }
        
        if (licExc != null) {
            msgObj = LicenseManager.getLicenseExceptionPanel(licExc);
        } else {
            textArea.setText(message);

            scrollUp(scrollPane);
            scrollPane.setPreferredSize(SMALL_SCROLLPANE_DIMENSION);
            msgObj = scrollPane;
        }
        // Without details the options are OK and Copy to Clipboard, so index 1 means copy; closing
        // the window returns -1 and does nothing.
        if (details == null) {            
            opts = new Object[2];
            opts[0] = MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok");
            opts[1] = "Copy to Clipboard";
            
            int r = JOptionPane.showOptionDialog(parentComponent, msgObj, title, JOptionPane.DEFAULT_OPTION, messageType, null, opts, opts[0]);
            if (r == 1) {
                // Copied text is the upper-cased title, a newline and the message, e.g. "ERROR:
                // \n" followed by the message.
                ClipboardHandler.putStringToClipboard(
                        StringUtil.toUpperCase(title) + ": \n" + message);
                JOptionPane.showMessageDialog(parentComponent, "The " +
                        StringUtil.toLowerCase(title) + " message has been placed to the clipboard.");
            }

        } else {
                // With details the first dialog shows the message with three options; indices 1
                // and 2 are handled by the switch below.
                scrollPane.setPreferredSize(SMALL_SCROLLPANE_DIMENSION);
                textArea.setText(message);
                scrollUp(scrollPane);
                opts = new Object[3];
                opts[0] = MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok");
                opts[1] = isWarning  ? "Details" : "Stack Trace";
                opts[2] = "Copy to Clipboard";
                int r = JOptionPane.showOptionDialog(parentComponent, scrollPane, title, JOptionPane.DEFAULT_OPTION, messageType, null, opts, opts[0]);                
                
                switch (r) {
                    case 1:
                        // The same text area and pane are reused, enlarged, filled with the
                        // details and unwrapped so stack trace lines keep their layout in a second
                        // dialog offering OK and Copy.
                        scrollPane.setPreferredSize(LARGE_SCROLLPANE_DIMENSION);
                        textArea.setText(details);
                        scrollUp(scrollPane);
                        textArea.setLineWrap(false);
                        textArea.setWrapStyleWord(false);
                        
                        final Object[] opts2 = new Object [2];
                        opts2[0] = opts[0];
                        opts2[1] = opts[2];
                        int retVal = JOptionPane.showOptionDialog(
                                parentComponent, scrollPane, title + ": " + detailsButtonText, JOptionPane.DEFAULT_OPTION, 
                                messageType, null, opts2, opts2[0]);
                        if (retVal == 1) {
                            ClipboardHandler.putStringToClipboard(
                                    StringUtil.toUpperCase(title) + ": \n" + 
                                    message + "\n\n" + 
                                    StringUtil.toUpperCase(detailsButtonText) + ":\n" + 
                                    details);
                            JOptionPane.showMessageDialog(
                                    parentComponent, "The " + 
                                    StringUtil.toLowerCase(title) + 
                                    " message and the " + StringUtil.toLowerCase(detailsButtonText) + " have been placed to the clipboard.");
                        }
                        break;
                    // Copying from the first dialog stores the same combined text as the details
                    // dialog: title and message, a blank line, then the caption and the details.
                    case 2:
                        ClipboardHandler.putStringToClipboard(
                                StringUtil.toUpperCase(title) + ": \n" + 
                                message + "\n\n" + 
                                StringUtil.toUpperCase(detailsButtonText) + ":\n" + 
                                details);
                        JOptionPane.showMessageDialog(
                                parentComponent, "The " + 
                                StringUtil.toLowerCase(title) + 
                                " message and the " + StringUtil.toLowerCase(detailsButtonText) + " have been placed to the clipboard.");
                        break;
                }
        }

        // Frees the slot only if this frame claimed it in show(), leaving any other displayed
        // frame's claim intact.
        synchronized (ExceptionFrame.class) {
            if (displayedId == myId) {
                displayed = false;
            }
        }
    }    
    
    /**
     * Queued on the event thread, so the scroll reset is applied in a later event-queue turn,
     * after the text and size changes made before each call.
     */
    private void scrollUp(final JScrollPane sp) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sp.getVerticalScrollBar().setValue(0);
            }
        });
    }    
}
