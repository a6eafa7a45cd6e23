package beldetia.license;

/**
 * This exception is thrown during processing of a specialized case like: XML forming.
 */
public class LicenseProcessingException extends Exception {

	/**
	 * This int symbolizes that the exception has been occured during a
	 *  well-formed xml forming operation.
	 */
	public static final int XML_FORMING_EXCEPTION = 1;

	/**
	 * This int symbolizes that the exception has been occured during an IO operation.
	 */
	public static final int IO_EXCEPTION = 2;

	/**
	 * This int symbolizes that the exception has been occured because the given license doesn't exist.
	 */
	public static final int BAD_LOCATION_EXCEPTION = 3;

	/**
	 * This int symbolizes that the exception has been occured because a required cryptography algorithm is not available.
	 */
	public static final int NO_CRYPTOGRAPHY_ALG_EXCEPTION = 4;

	private static final String XML_FORMING_MESSAGE = "The license is not " +
			"a well-formed xml";
	private static final String GENERAL_MESSAGE = "License processing problem occurred";
	private static final String IO_MESSAGE = "License reading problem occurred";
	private static final String BAD_LOCATION_MESSAGE = "License is not found";
	private static final String NO_CRYPTOGRAPHY_ALG_MESSAGE = "Fatal error - required java cryptography " +
			"algorithm is not available.";


    /**
     * Constructor. The exception's message is auto generated.
     *
     * @param type           with this type the exception message will be generated. Only the numeric constants can be put.
     * @param embeddedExc    the original error that has been occured.
     */
	public LicenseProcessingException(int type, Exception embeddedExc) {
		// The cause is kept as the chained exception, but its text is not added to the message.
		super(getMessage(type, embeddedExc, null), embeddedExc);
	}

    /**
     * Constructor.
     *
     * @param customMessage the exception's message.
     */
	public LicenseProcessingException(String customMessage) {
		// No type code is stored, so this constructor yields only the given text and no cause.
		super(customMessage);
	}

	/**
	 * Constructor. The exception's message is auto generated.
	 *
	 * @param type           with this type the exception message will be generated. Only the numeric constants can be put.
	 * @param embeddedExc    the original error that has been occured.
	 * @param path           an extra information after the exception message.
	 */
	public LicenseProcessingException(int type, Exception embeddedExc, String path) {
		super(getMessage(type, embeddedExc, path), embeddedExc);
	}

	/**
	 * An unknown type code does not throw; it falls back to the general message. The embeddedExc
	 * parameter plays no part in the text.
	 */
	private static String getMessage(int type, Exception embeddedExc, String licensePath) {
		StringBuffer sb = new StringBuffer();
		switch(type) {
			case XML_FORMING_EXCEPTION: sb.append(XML_FORMING_MESSAGE); break;
			case IO_EXCEPTION: sb.append(IO_MESSAGE); break;
			case BAD_LOCATION_EXCEPTION: sb.append(BAD_LOCATION_MESSAGE); break;
			case NO_CRYPTOGRAPHY_ALG_EXCEPTION: sb.append(NO_CRYPTOGRAPHY_ALG_MESSAGE); break;
			default: sb.append(GENERAL_MESSAGE);
		}

		appendPath(sb, licensePath);
		return sb.toString();
	}

	/**
	 * With a null path the message ends in a full stop, for example "License is not found.". With
	 * a path it reads "License is not found: " followed by the path, and no full stop is added.
	 */
	private static void appendPath(StringBuffer buffer, String licensePath) {
		if(licensePath == null) {
			buffer.append(".");
		} else {
			buffer.append(": ");
			buffer.append(licensePath);
		}
	}
}
