package beldetia.descriptors;

/**
 * Thrown when a similarity cannot be computed.
 */
public class SimilarityException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of getDissimilarity must catch or declare it.
     */
    public SimilarityException(String message) {
        super(message);
    }
}
