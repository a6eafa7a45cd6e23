package beldetia.formats;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;

/**
 * Thrown when a molecule file cannot be read because its content is not in the expected format.
 */
@PublicAPI
public class MolFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    public MolFormatException() {
        super();
    }

    public MolFormatException(String msg) {
        super(msg);
    }

    public MolFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MolFormatException(Throwable cause) {
        // The message is taken from the cause; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Returns the innermost cause in the chain of causes, or this exception if it has no cause.
     */
    public Throwable getFinalCause() {
        Throwable t = this;
        // The check against t stops at a cause set to itself, which would otherwise loop forever.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }
}
