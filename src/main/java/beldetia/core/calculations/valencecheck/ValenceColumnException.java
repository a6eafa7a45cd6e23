package beldetia.core.calculations.valencecheck;

/**
 * This exception is thrown if the calculation based on the periodic table fails.
 *
 */
public class ValenceColumnException extends ValenceException {
	public ValenceColumnException() { }

	/**
	 * A subclass of ValenceException, so callers catching the base type also catch this.
	 */
	public ValenceColumnException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValenceColumnException(String message) {
		super(message);
	}

	public ValenceColumnException(Throwable cause) {
		super(cause);
	}
}
