package beldetia.nfunk.jep;

/**
 * Thrown when an expression cannot be compiled or evaluated.
 */
public class ParseException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable while the class keeps its fields.
     */
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
