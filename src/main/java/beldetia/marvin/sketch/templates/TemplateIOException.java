/*
 * Unchecked exception for template input and output errors, optionally wrapping the IOException
 * that caused it.
 */
package beldetia.marvin.sketch.templates;

import java.io.IOException;

public class TemplateIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TemplateIOException(String message) {
		super(message);
	}

	public TemplateIOException(IOException ex, String message) {
		super(message, ex);
	}
}
