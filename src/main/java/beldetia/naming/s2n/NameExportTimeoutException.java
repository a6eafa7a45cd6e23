/*
 * Name-export failure raised when computing a name exceeds its time limit; timeout keeps that
 * limit in seconds.
 */
package beldetia.naming.s2n;

@SuppressWarnings("serial")
public class NameExportTimeoutException extends NameExportException {

	public final int timeout;

    NameExportTimeoutException(int timeout, String stackTrace) {
		super("Timeout after " + timeout + "s while computing name. Stack trace at the time of the timeout:\n" + stackTrace);
		this.timeout = timeout;
	}
}
