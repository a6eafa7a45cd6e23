package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor cannot be generated.
 */
public class MDGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of a throwing generator must catch or declare it.
     */
    public MDGeneratorException(String message) {
        super(message);
    }
}
