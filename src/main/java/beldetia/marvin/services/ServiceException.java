package beldetia.marvin.services;

/**
 * Thrown when a service call fails; an interrupted call has an InterruptedException as its cause.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message is the cause's toString, or null when the cause is null.
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }
}
