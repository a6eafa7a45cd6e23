package beldetia.marvin.modelling.md;

/**
 * Thrown when a molecular dynamics simulation cannot be set up or run.
 */
public class MDException extends Exception {

    private static final long serialVersionUID = 1L;

    public MDException(String message) {
        super(message);
    }

    public MDException(Throwable cause) {
        // The message is taken from the cause, so the wrapped error shows the same text.
        super(cause.getMessage(), cause);
    }
}
