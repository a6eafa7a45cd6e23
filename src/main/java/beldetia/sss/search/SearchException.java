package beldetia.sss.search;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Thrown when a structure search cannot be carried out: the query or the target is missing or
 * cannot be handled, or the search failed on the way.
 */
@PublicAPI
public class SearchException extends Exception {

    /**
     * The serialVersionUID is fixed, so serialized instances stay compatible while the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }

    /**
     * The cause is kept, so the underlying failure and its stack trace remain reachable through
     * getCause.
     */
    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
