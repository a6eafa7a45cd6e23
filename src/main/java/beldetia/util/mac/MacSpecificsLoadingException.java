/*
 * Checked exception wrapping the reflective failure raised while setting up Mac handlers.
 */
package beldetia.util.mac;

public class MacSpecificsLoadingException extends Exception {
    
    public MacSpecificsLoadingException(String message, Throwable t) {
        super(message, t);
    }
}
