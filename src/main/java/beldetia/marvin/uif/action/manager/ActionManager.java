package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.action.support.DelegatingProperties;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.action.support.WeakRegistryListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * The action registry of a GUI module. Actions may be registered as {@link ActionStub}s, which are
 * replaced by the real action on the first {@link #getAction(String)}. Properties from the added
 * {@link PropertiesConfigurer}s are put on each action when it is registered (default face) and
 * on the faces of the other contexts. IDs not registered here are looked up in the parent.
 */
public class ActionManager implements ActionRegistry {

    private final ActionRegistry parent;
    /**
     * Keeps registration order, which getActionIDs reports; a value stays an ActionStub until the
     * first getAction.
     */
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    /**
     * The category of an ID may be null; whether an ID is local is checked on actions, not here.
     */
    private final Map<String, String> categoryIDs = new HashMap<String, String>();
    private final Map<String, Category> categories = new LinkedHashMap<String, Category>();
    /**
     * Keyed by ID, "-" and face name; a null face name gives the key "id-null".
     */
    private final Map<String, ActionProperties> faces = new HashMap<String, ActionProperties>();
    private final List<PropertiesConfigurer> configurers = new ArrayList<PropertiesConfigurer>();
    private final EventListenerList listenerList = new EventListenerList();
    /**
     * Forwards the parent's events; kept here because the parent holds it only weakly.
     */
    private RegistryListener parentHandler;

    public ActionManager() {
        this(null);
    }

    public ActionManager(ActionRegistry parent) {
        this.parent = parent;
        if (parent != null) {
            parentHandler = new ParentHandler();
            // The parent holds the listener weakly, so it does not keep this manager alive; the
            // parentHandler field keeps the handler alive as long as this manager.
            parent.addRegistryListener(new WeakRegistryListener(parentHandler, parent));
        }
    }

    @Override
    public Action getAction(String id) {
        Action result = actions.get(id);
        if (result instanceof ActionStub) {
            // The stub is replaced by its action on the first request; later calls get that
            // action.
            result = initialize(id, (ActionStub) result);
        } else if (result == null && parent != null && !actions.containsKey(id)) {
            result = parent.getAction(id);
        }
        return result;
    }

    /**
     * Returns the registered action without creating it, so it may be an {@link ActionStub}.
     */
    public Action getActionOrStub(String id) {
        // Never creates an action here; a parent that is not an ActionManager is asked through
        // getAction, which may create one.
        if (actions.containsKey(id)) {
            return actions.get(id);
        }
        if (parent instanceof ActionManager) {
            return ((ActionManager) parent).getActionOrStub(id);
        }
        return parent != null ? parent.getAction(id) : null;
    }

    /**
     * Creates the real action of a stub and puts it in the stub's place. A stub that may return
     * null and does so is dropped, the action is then unavailable.
     */
    private Action initialize(String id, ActionStub stub) {
        Action result = stub.newInstance();
        if (result == null) {
            // A stub allowed to return null is dropped quietly, otherwise an error is printed.
            // Either way the ID is removed without a removal event, and later lookups go to the
            // parent.
            if (!stub.canReturnNull()) {
                System.err.println("Cannot create action " + id);
            }
            actions.remove(id);
            categoryIDs.remove(id);
            return null;
        }
        // Values the stub got after registration (the accelerator of the shortcut scheme, the
        // ID) are carried over when the new action has none of its own.
        if (stub instanceof AbstractAction && ((AbstractAction) stub).getKeys() != null) {
            for (Object key : ((AbstractAction) stub).getKeys()) {
                if (result.getValue(key.toString()) == null) {
                    result.putValue(key.toString(), stub.getValue(key.toString()));
                }
            }
        }
        // Replacing an existing key keeps its place in the LinkedHashMap, so the order of IDs is
        // unchanged.
        actions.put(id, result);
        // Fired after the action is in the map, so listeners can get it with getAction.
        fireActionInitialized(id);
        return result;
    }

    @Override
    public boolean hasAction(String id) {
        return actions.containsKey(id) || (parent != null && parent.hasAction(id));
    }

    @Override
    public String getID(Action action) {
        // Null is answered without asking the parent.
        if (action == null) {
            return null;
        }
        for (Map.Entry<String, Action> entry : actions.entrySet()) {
            // Compared by identity; once a stub has been replaced, the stub is no longer found
            // here.
            if (entry.getValue() == action) {
                return entry.getKey();
            }
        }
        return parent != null ? parent.getID(action) : null;
    }

    @Override
    public String[] getActionIDs() {
        // Local IDs come first; an ID also in the parent is listed once.
        Set<String> result = new LinkedHashSet<String>(actions.keySet());
        if (parent != null) {
            for (String id : parent.getActionIDs()) {
                result.add(id);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String getActionCategoryID(String id) {
        // A local registration shadows the parent's category even when its own is null.
        if (actions.containsKey(id)) {
            return categoryIDs.get(id);
        }
        return parent != null ? parent.getActionCategoryID(id) : null;
    }

    @Override
    public void register(String id, Action action) {
        register(id, null, action);
    }

    @Override
    public void register(String id, String categoryID, Action action) {
        // The ID becomes the action command, replacing any command the action had.
        action.putValue(Action.ACTION_COMMAND_KEY, id);
        // Only configurers added before this call apply, and only to the default face (null
        // context).
        if (!configurers.isEmpty()) {
            ActionProperties properties = PropertiesUtil.loadFromAction(action);
            for (PropertiesConfigurer configurer : configurers) {
                configurer.configure(id, null, properties);
            }
            PropertiesUtil.storeToAction(properties, action);
        }
        actions.put(id, action);
        categoryIDs.put(id, categoryID);
        // Faces cached for a previous action under this ID are dropped and rebuilt from the new
        // one.
        clearFaces(id);
        // Fired for a new ID and for a replaced one alike.
        fireActionRegistered(id);
    }

    /**
     * Removes the action registered under the ID here; the parent is not changed.
     */
    public void remove(String id) {
        // Unknown IDs are ignored and no event is sent.
        if (!actions.containsKey(id)) {
            return;
        }
        actions.remove(id);
        categoryIDs.remove(id);
        clearFaces(id);
        fireActionRemoved(id);
    }

    private void clearFaces(String id) {
        for (Iterator<String> it = faces.keySet().iterator(); it.hasNext();) {
            // Face keys are the ID, "-" and the face name.
            if (it.next().startsWith(id + "-")) {
                it.remove();
            }
        }
    }

    @Override
    public Category getCategory(String id) {
        Category result = categories.get(id);
        if (result == null && parent != null) {
            result = parent.getCategory(id);
        }
        return result;
    }

    @Override
    public void registerCategory(Category category) {
        // A category with the same ID is replaced; no event is sent.
        categories.put(category.getID(), category);
    }

    /**
     * The face of an action is its properties in a context: the action's own values overlaid
     * with the values the configurers give for that context. Faces are kept, so changes made to
     * a face stay until the action is registered again.
     */
    @Override
    public ActionProperties getActionFace(String id, String faceName) {
        // Faces of parent actions are created and kept by the parent.
        if (!actions.containsKey(id)) {
            return parent != null ? parent.getActionFace(id, faceName) : null;
        }
        String key = id + "-" + faceName;
        ActionProperties result = faces.get(key);
        if (result == null) {
            // May create the action from a stub; when that gives null, nothing is cached and null
            // is returned.
            Action action = getAction(id);
            if (action == null) {
                return null;
            }
            result = new DelegatingProperties(new ActionAdapter(action));
            // The default face gets no configurers here; register has already applied them to the
            // action itself.
            if (faceName != null) {
                for (PropertiesConfigurer configurer : configurers) {
                    configurer.configure(id, faceName, result);
                }
            }
            faces.put(key, result);
        }
        return result;
    }

    @Override
    public void addConfigurer(PropertiesConfigurer configurer) {
        // Only actions registered and faces created from now on see it; existing ones are
        // unchanged.
        configurers.add(configurer);
    }

    @Override
    public void addRegistryListener(RegistryListener listener) {
        listenerList.add(RegistryListener.class, listener);
    }

    @Override
    public void removeRegistryListener(RegistryListener listener) {
        listenerList.remove(RegistryListener.class, listener);
    }

    public void addInitializationListener(InitializationListener listener) {
        listenerList.add(InitializationListener.class, listener);
    }

    public void removeInitializationListener(InitializationListener listener) {
        listenerList.remove(InitializationListener.class, listener);
    }

    protected void fireActionRegistered(String id) {
        RegistryEvent e = new RegistryEvent(this, id);
        // Both listener types share one list; getListeners returns those of the given type only.
        for (RegistryListener listener : listenerList.getListeners(RegistryListener.class)) {
            listener.actionRegistered(e);
        }
    }

    protected void fireActionRemoved(String id) {
        RegistryEvent e = new RegistryEvent(this, id);
        for (RegistryListener listener : listenerList.getListeners(RegistryListener.class)) {
            listener.actionRemoved(e);
        }
    }

    private void fireActionInitialized(String id) {
        InitializationEvent e = new InitializationEvent(this, id);
        for (InitializationListener listener : listenerList.getListeners(InitializationListener.class)) {
            listener.actionInitialized(e);
        }
    }

    /**
     * Passes on the parent's events for the IDs that are not shadowed by an action here.
     */
    private class ParentHandler implements RegistryListener {

        @Override
        public void actionRegistered(RegistryEvent e) {
            // An ID registered here shadows the parent's, so parent events for it are not passed
            // on.
            if (!actions.containsKey(e.getActionID())) {
                fireActionRegistered(e.getActionID());
            }
        }

        @Override
        public void actionRemoved(RegistryEvent e) {
            if (!actions.containsKey(e.getActionID())) {
                fireActionRemoved(e.getActionID());
            }
        }
    }
}
