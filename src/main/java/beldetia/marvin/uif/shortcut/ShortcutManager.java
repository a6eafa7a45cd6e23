package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.util.Map;

/**
 * A manager for keyboard shortcuts.
 *
 * ShortcutManager contains the set of {@link ShortcutScheme}s. It allows
 * managing the shortcut schemas and toggle between them.
 *
 * <p>Shortcuts aren't per se active objects.
 * To access a certain shortcut you have to either
 * first get the active shortcut scheme or list of shortcuts registered to
 * a certain command.
 *
 * <p>The ShortcutManager isn't immutable.
 *
 * @see ShortcutScheme
 */
public final class ShortcutManager extends Model implements PublicCloneable<ShortcutManager> {

    /**
     * Name of the property representing the active shortcut scheme.
     *
     * @see #setActive(String)
     */
    public static final String PROPERTY_ACTIVE_SHORTCUT_SET = "activeShortcutSet";

    /**
     * Name of the property representing the id of the active shortcut scheme.
     *
     * @see #setActive(String)
     */
    public static final String PROPERTY_ACTIVE = "active";

    /**
     * The id of the active shortcut scheme.
     *
     * @see #setActive(String)
     */
    private String activeSetID;

    /**
     * The registered shortcut schemes indexed by their IDs.
     */
    private Map<String, ShortcutScheme> schemes;

    /**
     * Constructs a new ShortcutManager.
     */
    public ShortcutManager() {
        super();
        // A linked map keeps insertion order, which decides the fallback scheme after removal and
        // the order parents are copied in clone.
        this.schemes = Utils.newLinkedHashMap();
    }

    /**
     * Clears the manager, removes all the shortcut schemes.
     */
    public void clear() {
        // Deactivating first fires change events while the old scheme is still registered.
        setActive(null);
        schemes.clear();
    }

    /**
     * Adds a new shortcut scheme to the manager. If the active schema
     * isn't set, then the brand new schema will be active.
     *
     * @param scheme the scheme to be added
     * @see #getActive()
     * @see #setActive(String)
     * @throws NullPointerException if the given scheme is {@code null}
     * @throws IllegalArgumentException if the ShortcutManager already contains
     *         a scheme with the
     *         same id or if the given scheme's parent is set but isn't
     *         registered properly into the manager
     */
    public void addShortcutScheme(ShortcutScheme scheme) {
        if (scheme == null) {
            throw new NullPointerException("Scheme cannot be null!");
        }
        if (schemes.containsKey(scheme.getID())) {
            throw new IllegalArgumentException("ShortcutSchema with " + scheme.getID() +
                                               " id already registered!");
        }
        // A parent must be added before its children; this ordering is what lets clone resolve
        // parents as it goes.
        if (scheme.getParent() != null && !hasShortcutSchema(scheme.getParent().getID())) {
            throw new IllegalArgumentException("Missing parent schema for schema " +
                                               scheme.getID() + "!");
        }
        schemes.put(scheme.getID(), scheme);

        // The first scheme added becomes active automatically.
        if (activeSetID == null) {
            setActive(scheme.getID());
        }
    }

    /**
     * Checks whether a schema can be removed from this manager or not.
     *
     * @param schema the schema to be checked
     * @return <code>true</code> if there is no risk to remove the specified
     *         schema, <code>false</code> otherwise
     */
    public boolean canRemove(ShortcutScheme schema) {
        // A scheme cannot be removed if it is not editable, is a parent, or is the last one, so
        // the manager always keeps an active scheme.
        return schema.isEditable() && hasShortcutSchema(schema.getID()) &&
            !isParent(schema.getID()) && schemes.size() > 1;
    }

    /**
     * Removes a shortcutScheme from the manager's scheme set. If the removed
     * one is active, then one of the registered schemes will be active.
     *
     * @param id the id of the schema to be removed
     * @throws NullPointerException if the given id is {@code null}
     * @throws IllegalArgumentException if the schema represented by the
     *         specified id is a parent schema
     */
    public void removeShortcutSchema(String id) {
        if (id == null) {
            throw new NullPointerException("Id cannot be null!");
        }
        if (!hasShortcutSchema(id)) {
            // Removing an unknown id does nothing and raises no error.
            return;
        }

        if (isParent(id)) {
            throw new IllegalArgumentException("Cannot delete a parent schema!");
        }
        schemes.remove(id);
        if (activeSetID != null && activeSetID.equals(id)) {
            // check if there is at least one registered scheme
            String firstID;
            if (!schemes.isEmpty()) {
                // The oldest remaining scheme in insertion order becomes active.
                firstID = schemes.keySet().iterator().next();
            } else {
                firstID = null;
            }
            setActive(firstID);
        }
    }

    /**
     * @param id scheme's id
     * @return return true if schema is an existing schemaSet's parent
     */
    private boolean isParent(String id) {
        ShortcutScheme parent = getShortcutScheme(id);
        if (parent == null) {
            return false;
        }
        for (ShortcutScheme schema : schemes.values()) {
            if (parent.equals(schema.getParent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the specified schema id already exists in the manager or
     * not.
     *
     * @param id the id to be checked
     * @return {@code true} if the manager already uses the given scheme id,
     *         {@code false} otherwise
     */
    public boolean hasShortcutSchema(String id) {
        return schemes.containsKey(id);
    }

    /**
     * Returns the id of the registered shortcut schemes of the manager.
     *
     * @return the ids representing the shortcutSchemes
     */
    public String[] getShortcutSchemaIDs() {
        return schemes.keySet().toArray(new String[schemes.keySet().size()]);
    }

    /**
     * Returns the registered schemes of the ShortcutManager.
     *
     * @return the schemes registered for the manager object
     */
    public ShortcutScheme[] getShortcutSchemes() {
        return schemes.values().toArray(new ShortcutScheme[schemes.values().size()]);
    }

    /**
     * Returns the active shortcut scheme of the manager object. If the manager
     * is empty, then null is returned.
     *
     * @return the active scheme of the manager, or {@code null} if the manager
     *         doesn't have active schema
     * @see #getActive()
     * @see #setActive(String)
     */
    public ShortcutScheme getActiveShortcutScheme() {
        return getShortcutScheme(activeSetID);
    }

    /**
     * Returns the schema registered in the manager object under
     * the specified id.
     *
     * @param id the id of the schema
     * @return the scheme registered under the given id, or {@code null} if
     *         the manager doesn't contain a schema with the given id
     */
    public ShortcutScheme getShortcutScheme(String id) {
        if (id == null) {
            return null;
        }
        return schemes.get(id);
    }

    /**
     * Sets the active shortcut scheme of the manager. If the parameter scheme
     * isn't registered for the manager, nothing happens.
     *
     * @param id the id of the active shortcut scheme of the manager object
     */
    public void setActive(String id) {
        // Unknown ids and the current id are ignored, so no events fire; null is allowed and
        // clears the active scheme.
        if ((id != null && !hasShortcutSchema(id)) || Utils.equals(id, activeSetID)) {
            return;
        }

        String oldID = activeSetID;
        // The old scheme is read before activeSetID changes so it can be deactivated and reported
        // as the old value.
        ShortcutScheme oldValue = getActiveShortcutScheme();

        if (oldValue != null) {
            oldValue.setActive(false);
        }
        activeSetID = id;
        if (getActiveShortcutScheme() != null) {
            getActiveShortcutScheme().setActive(true);
        }

        // Two events fire, first the id change and then the scheme object change; listeners may
        // rely on either.
        firePropertyChange(PROPERTY_ACTIVE, oldID, getActive());
        firePropertyChange(PROPERTY_ACTIVE_SHORTCUT_SET, oldValue, getActiveShortcutScheme());
    }

    /**
     * Returns the ID of the active shortcut scheme.
     *
     * @return the active scheme's id or {@code null} if the manager object
     *         doesn't have active scheme
     * @see #setActive(String)
     */
    public String getActive() {
        return activeSetID;
    }

    /**
     * Creates an independent copy of this object.
     *
     * @return the new manager object
     */
    public ShortcutManager clone() {
        // The super clone shares the schemes map, so a new map is set up before any scheme is
        // added.
        ShortcutManager klone = (ShortcutManager) super.clone();

        klone.schemes = Utils.newLinkedHashMap();
        for (ShortcutScheme scheme : schemes.values()) {
            // Parents are looked up in the clone, so insertion order must put parents first or the
            // copy loses the link.
            ShortcutScheme newScheme = new ShortcutScheme(
                klone.getShortcutScheme(scheme.getParentID()), scheme.getID(), scheme.getName());
            // copy the overrides of the original scheme into the new one
            for (Shortcut s : scheme.getOverridenShortcuts()) {
                String commandID = scheme.getCommandID(s);
                // A null command id marks an override that removes an inherited shortcut, so it is
                // copied as a removal.
                if (commandID != null) {
                    newScheme.addShortcut(scheme.getCommandID(s), s);
                } else {
                    newScheme.removeShortcut(s);
                }
            }
            // Adding the first scheme makes it active only if activeSetID is null; the copied
            // activeSetID is non-null unless the original had none.
            klone.addShortcutScheme(newScheme);
        }
        // activeSetID was copied by the super clone, so the copied active scheme is flagged
        // active directly.
        ShortcutScheme active = klone.getActiveShortcutScheme();
        if (active != null) {
            active.setActive(true);
        }
        return klone;
    }
}
