package beldetia.naming.util;

import java.io.IOException;

/**
 * An HTTP answer other than 200, with its status code (404: the server knows no such thing).
 */
public class HTTPException extends IOException {

    /**
     * The HTTP status code of the answer, such as 404 when the server knows no such thing.
     */
    public final int statusCode;

    public HTTPException(String url, int statusCode, String message) {
        // A null message is left out, giving just the code and the URL, as in "HTTP 404: " and
        // then the URL.
        super("HTTP " + statusCode + (message == null ? "" : " " + message) + ": " + url);
        this.statusCode = statusCode;
    }
}
