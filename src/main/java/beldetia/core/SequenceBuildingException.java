package beldetia.core;

/**
 * Unchecked, so builders can throw it without declaring it.
 */
@SuppressWarnings("serial")
public class SequenceBuildingException extends RuntimeException {

	/**
	 * Stays null unless the message-and-key constructor is used, so getErrorKey can return null.
	 */
	private String errorKey;
	
    /**
     * <p>Creates a <code>SequenceBuildingException</code> object.</p>
     */
	public SequenceBuildingException() {
		super();
	}

    /**
     * <p>Creates a <code>SequenceBuildingException</code> object.</p>
     * 
     * @param message exception message
     * @param cause exception cause
     */
	public SequenceBuildingException(String message, Throwable cause) {
		super(message, cause);
	}

    /**
     * <p>Creates a <code>SequenceBuildingException</code> object.</p>
     * 
     * @param message exception message
     */
	public SequenceBuildingException(String message) {
		super(message);
	}

    /**
     * <p>Creates a <code>SequenceBuildingException</code> object.</p>
     * 
     * @param cause exception cause
     */
	public SequenceBuildingException(Throwable cause) {
		super(cause);
	}

    /**
     * <p>Creates a <code>SequenceBuildingException</code> object.</p>
     *
     * @param message exception message
     * @param errorKey Error key.
     */
	public SequenceBuildingException(String message, String errorKey) {
		// Sets no cause; the key is kept apart from the message text.
		super(message);
		this.errorKey = errorKey;
	}

    /**
     * <p>Returns the error key.</p>
     *
     * @return Error key.
     */
	public String getErrorKey() {
		return errorKey;
	}
	
}
