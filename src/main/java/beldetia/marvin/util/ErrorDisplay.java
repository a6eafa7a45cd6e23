package beldetia.marvin.util;

/**
 * Interface to show errors (exceptions).
 * <br>
 * Sometimes the Marvin is used in generic environment where throwing all kind of exceptions
 * is not possible. This interface is a workaround to handle such exceptions.
 */
public interface ErrorDisplay {

    /**
     * Handles error messages.
     */
    void error(String message, Throwable th);

    /**
     * Handles throwable (exception). implementation should extract message from
     * throwable, so users don't have to typecast it.
     */
    void error(Throwable th);

    /**
     * Show warning.
     * A warning is not so serious error to throw an exception.
     */
    void warning(String title, String message);

    /**
     * Show firewall error. This handling is different than
     * warnings, because in this case the exception is critical.
     */
    void firewallError(SecurityException th, String message);

    /**
     * Returns true if severe error occured.
     */
    boolean hasError();
}
