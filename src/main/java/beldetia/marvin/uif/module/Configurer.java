package beldetia.marvin.uif.module;

/**
 * Set up by the application on a GUI module to prepare each action (and action factory) the
 * module creates, e.g. to hand it the component it works on.
 */
public interface Configurer {

    /**
     * @param object a newly created action or action factory; objects of unknown types are left
     *            alone
     */
    public void configure(Object object);
}
