package beldetia.marvin.util;

/**
 * An exception that can be thrown during a Printing job iff the user gets bored and
 * pushes the Cancel button, and the PrinterJob is currently printing (calling the {@link java.awt.print.PrinterJob#cancel()}
 * method has no immediate effect).
 *
 */
public class CancelPrintException extends Exception {

    private static final long serialVersionUID = 7380116746554005158L;

    /**
     * Message-less form; callers only need to know the print job was cancelled.
     */
    public CancelPrintException() {
    }

    /**
     * Constructs a CancelPrintException with the specified detail message.
     * @param msg String
     */
    public CancelPrintException(String msg) {
        super(msg);
    }
}
