package beldetia.marvin.modelling.newmd;

/**
 * Thrown when a molecular dynamics run cannot be set up or continued.
 */
public class MDException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message says which setup check failed.
     */
    public MDException(String message) {
        super(message);
    }
}
