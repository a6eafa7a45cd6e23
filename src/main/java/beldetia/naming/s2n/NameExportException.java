/*
 * Reports name-generation failures as a MolExportException, joining the given text with the
 * cause's message, or using the cause's message alone with a fixed fallback when it is null or
 * empty.
 */
package beldetia.naming.s2n;

import beldetia.marvin.io.MolExportException;

/**
 * Exception for name generation failures.
 */
@SuppressWarnings("serial")
public class NameExportException extends MolExportException {

	protected NameExportException(String message, Throwable cause) {
		super(message + ": " + cause.getMessage(), cause);
	}

	protected NameExportException(String message) {
		super(message);
	}

	public NameExportException(Throwable cause) {
		super(getMessage(cause), cause);
	}

	private static String getMessage(Throwable cause) {
		String message = cause.getMessage();
		if (message == null || message.isEmpty()) {
			message = "Name generation failed";
		}
		return message;
	}
}
