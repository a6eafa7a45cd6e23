package beldetia.naming.s2n;

/**
 * Exception thrown when molecule system is not recognized as a known parent
 * structure and naming it systematically is not supported.
 */
@SuppressWarnings("serial")
public class NoKnownNameException extends NameExportException {

    public NoKnownNameException(String message) {
        super(message);
    }

    /**
     * The cause's message is appended to the given message.
     */
    public NoKnownNameException(String message, Exception cause) {
        super(message, cause);
    }

}
