package beldetia.calculator;

/**
 * Thrown when a calculator cannot calculate its input.
 */
public class CalculatorException extends RuntimeException {

    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 1L;

    public CalculatorException(String message) {
        super(message);
    }

    public CalculatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
