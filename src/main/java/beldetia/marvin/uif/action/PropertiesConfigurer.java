package beldetia.marvin.uif.action;

/**
 * Supplies the presentation properties of actions, per action ID and face (context) name.
 */
public interface PropertiesConfigurer {

    /**
     * Copies the known properties of the action into <code>properties</code>; values it does not
     * know are left untouched.
     *
     * @param id the action ID
     * @param context the face name ("menu", "popup", "toolbar" ...) or null for the default
     */
    public void configure(String id, String context, ActionProperties properties);
}
