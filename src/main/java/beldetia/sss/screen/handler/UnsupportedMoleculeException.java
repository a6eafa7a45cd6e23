package beldetia.sss.screen.handler;

/**
 * One or more molecules used in a screening are outside the scope of the 
 * {@link ScreenHandler} object handling the molecules.
 */
public class UnsupportedMoleculeException extends Exception{

    /**
     * Fixed serial version so serialized instances stay readable while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = -7216985854359069891L;

    public UnsupportedMoleculeException(String message) {
        super(message);
    }
    
    /**
     * Keeps the underlying cause so the original failure from descriptor generation stays in the
     * stack trace.
     */
    public UnsupportedMoleculeException(String message, Throwable cause) {
        super(message, cause);
    }

}
