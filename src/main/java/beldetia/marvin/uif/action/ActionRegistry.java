package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * Actions of a GUI module by ID, with their categories and their faces, i.e. the presentation
 * properties an action has in a given context ("menu", "popup", "toolbar" ...).
 */
public interface ActionRegistry {

    /**
     * @return the action registered under the ID, or null
     */
    public Action getAction(String id);

    /**
     * Whether an action is registered under the ID.
     */
    public boolean hasAction(String id);

    /**
     * @return the ID under which the action is registered, or null
     */
    public String getID(Action action);

    /**
     * The IDs under which actions are registered.
     */
    public String[] getActionIDs();

    /**
     * @return the category ID of the action, or null
     */
    public String getActionCategoryID(String id);

    /**
     * Registers an action without a category.
     */
    public void register(String id, Action action);

    /**
     * Registers an action; an action registered before under the ID is replaced.
     */
    public void register(String id, String categoryID, Action action);

    /**
     * Looks up a category by its ID.
     */
    public Category getCategory(String id);

    /**
     * Makes the category available to getCategory under its own ID.
     */
    public void registerCategory(Category category);

    /**
     * Returns the properties of the action in a context. Changing them changes how the action is
     * shown in that context.
     *
     * @param id the action ID
     * @param faceName the context name, or null for the default face
     * @return the face, or null if there is no such action
     */
    public ActionProperties getActionFace(String id, String faceName);

    /**
     * Adds a source of action properties, applied to actions registered afterwards and to faces.
     */
    public void addConfigurer(PropertiesConfigurer configurer);

    /**
     * The listener is told of each action registered or removed.
     */
    public void addRegistryListener(RegistryListener listener);

    public void removeRegistryListener(RegistryListener listener);
}
