package beldetia.util;

/**
 * Exception thrown at  bad mutually  exclusive  or missing arguments.
 */
public class ArgumentException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -8949782741678573705L;

	public ArgumentException() {
		super();
	}

	public ArgumentException(String msg) {
		super(msg);
	}
}
