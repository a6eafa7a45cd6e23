package beldetia.marvin.uif.controller.impl.binding;

/**
 * Keeps a Swing component in step with its action and display properties until released.
 */
public interface Binding {

    /**
     * Reconfigures the component for the new presentation settings.
     */
    public void setContext(ConfigurationContext context);

    /**
     * Detaches the listeners; the component is no longer updated.
     */
    public void release();
}
