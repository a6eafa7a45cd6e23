package beldetia.sss.search;

/**
 * Thrown when the query (molecule or query string) cannot be used by the search.
 */
public class UnsupportedQueryException extends SearchException {

    private static final long serialVersionUID = 1L;

    /**
     * As a SearchException it passes through invokeSearchWithExceptionWrapping without being
     * wrapped.
     */
    public UnsupportedQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
