package beldetia.marvin.modules.datatransfer.rtf;

/**
 * Exception thrown when some error occurs during document conversion.
 *  
 */
public class DocumentConversionException extends Exception {

    /**
     * Fixed serial id keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 4870870994997663284L;

    public DocumentConversionException(Throwable cause) {
        super(cause);
    }

}
