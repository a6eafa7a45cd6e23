package beldetia.marvin.plugin;

/**
 * Thrown by calculator plugins when a molecule cannot be handled, a parameter is wrong or a
 * calculation fails.
 */
public class PluginException extends Exception {

    /**
     * Kept fixed so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public PluginException() {
        super();
    }

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
