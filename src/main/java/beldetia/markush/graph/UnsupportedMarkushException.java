package beldetia.markush.graph;

/**
 * Thrown when a Markush structure has a feature the Markush handling does not support.
 */
public class UnsupportedMarkushException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of checkMarkush has to handle it.
     */
    public UnsupportedMarkushException(String message) {
        super(message);
    }
}
