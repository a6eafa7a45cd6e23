package beldetia.calculations;

/**
 * An exception thrown by calculator classes
 */
public class CalculationException extends RuntimeException {
    /** Default serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new CalculationException
     * 
     * @param msg Exception message
     */
    public CalculationException(final String msg) {
        super(msg);
    }

}
