/*
 * Signals a failed export as an IOException, so code that handles I/O errors also handles export
 * errors.
 */
package beldetia.marvin.io;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;

/**
 * Thrown when a molecule cannot be written in the requested format.
 */
@PublicAPI
public class MolExportException extends IOException {

    private static final long serialVersionUID = 1L;

    public MolExportException() {
        super();
    }

    public MolExportException(String msg) {
        super(msg);
    }

    public MolExportException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * A null cause gives a null message instead of throwing.
     */
    public MolExportException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
