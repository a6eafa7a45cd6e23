package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.Category;

import javax.swing.ActionMap;

/**
 * Exposes the actions of a Swing {@link ActionMap} as a registry, all in one category, keyed by
 * their action map keys. A GUI module uses it as the parent of its own registry.
 */
public class ActionMapAdapter extends ActionManager {

    private final Category category;
    private ActionMap actionMap;

    public ActionMapAdapter(Category category) {
        this.category = category;
        // Registered once here, since setActionMap puts every action into this category.
        registerCategory(category);
    }

    /**
     * Replaces the exposed actions with those of the map; null removes them all.
     */
    public void setActionMap(ActionMap map) {
        // Unregisters the old map's keys first, so keys that the new map lacks do not stay
        // registered. allKeys() includes parent keys and is null when there are none.
        if (actionMap != null && actionMap.allKeys() != null) {
            for (Object key : actionMap.allKeys()) {
                remove(key.toString());
            }
        }
        actionMap = map;
        if (map != null && map.allKeys() != null) {
            for (Object key : map.allKeys()) {
                register(key.toString(), category.getID(), map.get(key));
            }
        }
    }
}
