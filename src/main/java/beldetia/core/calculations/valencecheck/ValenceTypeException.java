package beldetia.core.calculations.valencecheck;

/**
 * This exception is thrown if the calculator does not know how to handle an atom type.
 *
 */
public class ValenceTypeException extends ValenceException {
	/**
	 * A subclass of ValenceException, for atom types the calculator cannot handle.
	 */
	public ValenceTypeException() { }

	public ValenceTypeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValenceTypeException(String message) {
		super(message);
	}

	public ValenceTypeException(Throwable cause) {
		super(cause);
	}
}
