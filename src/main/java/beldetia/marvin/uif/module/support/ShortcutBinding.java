package beldetia.marvin.uif.module.support;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.action.support.WeakRegistryListener;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutEvent;
import beldetia.marvin.uif.shortcut.ShortcutListener;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.plaf.InputMapUIResource;

/**
 * Manages bindings between shortcut schemes and components.
 */
public class ShortcutBinding implements RegistryListener {

    /** Handler for manager events */
    private PropertyChangeListener managerHandler;
    /** Shortcut manager */
    private ShortcutManager manager;
    /** Active shortcut scheme */
    private ShortcutScheme currentScheme;
    /** Action registry */
    private ActionRegistry registry;
    /** Registry listeners */
    private RegistryListener registryHandler;
    /** Shortcut listener */
    private ShortcutListener schemeHandler;
    /** Components managed by this instance */
    private Map<JComponent, Object> managedComponents =
            new WeakHashMap<JComponent, Object>();

    /**
     * Creates a new shortcut binding associated with the given manager and
     * action registry.
     * @param m manager
     * @param registry action registry
     */
    public ShortcutBinding(ShortcutManager m, ActionRegistry registry) {
        // Both listeners are registered before the first scheme is applied. An already active
        // scheme is bound right away, and a later change arrives through the manager listener.
        this.manager = m;
        this.registry = registry;
        initListeners();
        initEventHandling();
        if (m.getActiveShortcutScheme() != null) schemeChanged();
    }

    /**
     * Creates the manager and registry listeners. They're created with weak
     * references anchored so that the listeners are not lost.
     */
    private void initListeners() {
        // Both handlers hold this binding only weakly, and are stored in fields so they stay
        // reachable while the binding is alive.
        managerHandler = new ManagerHandler(this, manager);
        registryHandler = new WeakRegistryListener(this, registry);
    }

    /** Registers the listeners on the manager and the registry */
    private void initEventHandling() {
        manager.addPropertyChangeListener(managerHandler);
        registry.addRegistryListener(registryHandler);
    }

    /** Removes the listeners from the manager and the registry */
    private void removeListeners() {
        manager.removePropertyChangeListener(managerHandler);
        registry.removeRegistryListener(registryHandler);
    }

    /** Applies the active shortcut scheme of the manager */
    private void schemeChanged() {
        setActiveScheme(manager.getActiveShortcutScheme());
    }

    /**
     * Sets the new active shortcut scheme. It removes all bindings made by
     * the previous scheme and reorganizes the bindings to match the command
     * IDs of the new scheme.
     * @param scheme new active scheme or null
     */
    private void setActiveScheme(ShortcutScheme scheme) {
        ShortcutScheme oldScheme = currentScheme;
        
        // unbind all managed components from the old scheme, if available
        Collection<JComponent> components = managedComponents();
        // Unbinding has to happen while the old scheme is still current, because action-map
        // removal asks it which commands were bound.
        unbindComponents(components);

        // deassociates all listeners from the old scheme
        if (currentScheme != null) {
            currentScheme.removeShortcutListener(schemeHandler);
            schemeHandler = null;
            currentScheme = null;
        }
        
        // makes the new scheme as the active scheme
        currentScheme = scheme;
        if (currentScheme != null) {
            schemeHandler = new SchemeHandler(this, currentScheme);
            currentScheme.addShortcutListener(schemeHandler);
        }
        // Components are rebound only after the new scheme is current, since bindComponent does
        // nothing while no scheme is set.
        bindComponents(components);
        // Both schemes' commands are refreshed so that actions whose shortcut was dropped get a
        // null accelerator.
        updateRegistryBindings(oldScheme, currentScheme);
    }

    /*
     * Binds all components in the given collection.
     */
    private void bindComponents(Collection<JComponent> components) {
        for (JComponent component: components) bindComponent(component);
    }

    /**
     * Unbinds all components in the given collection.
     */
    private void unbindComponents(Collection<JComponent> components) {
        for (JComponent component: components) unbindComponent(component);
    }

    /**
     * Returns all components registered to this binding.
     * @return copy of the collection of managed components
     */
    private Collection<JComponent> managedComponents() {
        // The weak map may lose entries once components are collected. A snapshot gives the
        // callers a stable list.
        return new ArrayList<JComponent>(managedComponents.keySet());
    }

    /**
     * Updates shortcut assignments and actions fed by them in the registry
     * based on the two shortcut schemes.
     * @param oldScheme old shortcut scheme with bindings made
     * @param newScheme new shortcut scheme with new bindings
     */
    private void updateRegistryBindings(ShortcutScheme oldScheme,
            ShortcutScheme newScheme)
    {
        Set<String> ids = new HashSet<String>();
        if (oldScheme != null) {
            ids.addAll(Arrays.asList(oldScheme.getCommandIDs()));
        }
        if (newScheme != null) {
            ids.addAll(Arrays.asList(newScheme.getCommandIDs()));
        }
        for (Iterator<String> it=ids.iterator(); it.hasNext();) {
            String id = it.next();
            updateActionShortcut(id);
        }
    }

    /**
     * Updates the action assigned to the provided action ID with the
     * a new accelerator key. The key is determined from the active
     * shortcut scheme.
     * @param id id of the action
     */
    private void updateActionShortcut(String id) {
        KeyboardShortcut shortcut = getDefaultShortcut(id);
        KeyStroke key = shortcut != null ? shortcut.getKeyStroke() : null;
        // An unregistered ID is skipped here, and actionRegistered sets its accelerator when it
        // appears. A null key clears any earlier accelerator.
        if (registry.hasAction(id)) {
            Action action;
            if (registry instanceof ActionManager) {
                // ActionManager may return a stub in place of the action. That lets the
                // accelerator be set either way.
                action = ((ActionManager)registry).getActionOrStub(id);
            } else {
                action = registry.getAction(id);
            }
            action.putValue(Action.ACCELERATOR_KEY, key);
        }
    }

    /**
     * Finds a default shortcut set for a command ID.
     * @param actionID command ID
     * @return keyboard type shortcut
     */
    private KeyboardShortcut getDefaultShortcut(String actionID) {
        Shortcut[] shortcuts = getShortcuts(actionID);
        for (int i=0; i<shortcuts.length; i++) {
            // Only the first keyboard shortcut becomes the accelerator. Later ones still reach the
            // input maps.
            if (shortcuts[i] instanceof KeyboardShortcut) {
                return (KeyboardShortcut) shortcuts[i];
            }
        }
        return null;
    }

    /**
     * Returns the shortcuts assigned to a command ID in the active
     * shortcut scheme.
     * @param actionID action ID
     * @return array of shortcuts or an empty array if none.
     */
    private Shortcut[] getShortcuts(String actionID) {
        return (currentScheme != null) ? currentScheme.getShortcuts(actionID)
                : new Shortcut[0];
    }

    /**
     * Registers a component but does not apply the keystrokes on it yet.
     * The component is bound immediately if there is an active keybinding set.
     * @param component
     */
    public void bindComponent(JComponent component) {
        // Registering twice does nothing. The value stored in the map is only a placeholder.
        if (managedComponents.containsKey(component)) return;
        managedComponents.put(component, Boolean.TRUE);
        
        if (currentScheme == null) return;

        // Only the focused-ancestor condition is ever bound, so the ComponentInputMapExt branch
        // below is used only if other callers pass WHEN_IN_FOCUSED_WINDOW.
        bindComponent(component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Applies the shortcut scheme on a component.
     * @param component target component
     * @param type condition of the component input map
     */
    private void bindComponent(JComponent component, int type) {
        InputMap inputMap;
        if (type == JComponent.WHEN_IN_FOCUSED_WINDOW) {
            inputMap = new ComponentInputMapExt(component);
        } else {
            inputMap = new InputMapExt();
        }
        ActionMap actionMap = component.getActionMap();

        // The binding map goes into the component's input-map parent chain just above the
        // look-and-feel map. Its keys then override the UI defaults but not keys the component
        // sets itself.
        addShortcutInputMap(component, type, inputMap);
        Shortcut[] shortcuts = currentScheme.getShortcuts();
        for (int i=0; i<shortcuts.length; i++) {
            if (!(shortcuts[i] instanceof KeyboardShortcut)) continue;
            bindShortcut(inputMap, actionMap,
                    (KeyboardShortcut) shortcuts[i]);
        }
    }

    /**
     * Associates one shortcut with one command ID.
     * @param shortcut the shortcut to be added
     */
    private void bindShortcut(InputMap inputMap, ActionMap actionMap,
            KeyboardShortcut shortcut)
    {
        if (inputMap == null || actionMap == null || shortcut == null) return;

        String commandID = currentScheme.getCommandID(shortcut);
        if (commandID == null) return;

        Key key = new Key(commandID);
        // A Key wrapper stands between the keystroke and the action. That keeps these entries
        // distinct from action-map keys the component already uses for the same command string.
        inputMap.put(shortcut.getKeyStroke(), key);
        addToActionMap(actionMap, commandID);
        // This repeats the put made by addToActionMap on the line above with an equal Key, so the
        // second call simply replaces the first entry.
        actionMap.put(key, new DelegatingAction(registry, commandID));
    }

    /**
     * Reverses the effect of the <code>bindComponent()</code> call.
     * @param component registered component.
     */
    public void unbindComponent(JComponent component) {
        // Unmanaged components are ignored. The action map is cleaned while the scheme is still
        // set, because the clean-up lists the scheme's bound commands.
        if (!managedComponents.containsKey(component)) return;
        unbindComponent(component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        removeFromActionMap(component);
        managedComponents.remove(component);
    }

    /**
     * Removes all bindings from all components. Should be invoked when the
     * control has been removed from the parent control.
     */
    public void release() {
        // Listeners are removed first, so no event can rebind components during teardown.
        // setActiveScheme(null) then detaches the scheme listener.
        removeListeners();
        unbindComponents(managedComponents());
        setActiveScheme(null);
    }

    private boolean unbindComponent(JComponent component, int type) {
        InputMap inputMap = getShortcutInputMap(component, type);
        if (inputMap == null) return false;

        // Removes the first ShortcutInputMap in the parent chain, even when it holds no keys.
        removeShortcutInputMap(component, type);
        return true;
    }

    private void removeFromActionMap(JComponent component) {
        if (currentScheme == null) return;
        
        Collection<String> ids = currentScheme.getBoundCommands();
        for (String id: ids) removeFromActionMap(component, id);
    }

    /**
     * Updates in all registered components the given shortcut assignment.
     * @param event shortcut event (type 1: added, type 2: removed)
     */
    private void shortcutChanged(ShortcutEvent event) {
        // Type 1 means a shortcut was added and type 2 that one was removed. Any other type is
        // ignored.
        if (event.getType() == 1) {
            updateActionShortcut(event.getCommandID());
            addShortcut(event.getShortcut());
        } else if (event.getType() == 2) {
            updateActionShortcut(event.getCommandID());
            removeShortcut(event.getShortcut());
        }   
    }

    public void actionRegistered(RegistryEvent e) {
        if (currentScheme != null) updateActionShortcut(e.getActionID());
    }

    public void actionRemoved(RegistryEvent e) {
        // The action's entry is removed from every managed component, but only while a scheme is
        // active.
        if (currentScheme != null) {
            for (Iterator<JComponent> it=managedComponents.keySet().iterator();
                    it.hasNext();)
            {
                removeFromActionMap(it.next(), e.getActionID());
            }
        }
    }

    private void addShortcut(Shortcut shortcut) {
        if (!(shortcut instanceof KeyboardShortcut)) return;
        
        KeyboardShortcut keyboardShortcut = (KeyboardShortcut) shortcut;
        
        for (Iterator<JComponent> it=managedComponents.keySet().iterator();
                it.hasNext();)
        {
            JComponent component = it.next();
            addToInputMap(component, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
                    keyboardShortcut);
            addToActionMap(component, keyboardShortcut);
        }
    }

    private void addToInputMap(JComponent component, int type,
            KeyboardShortcut shortcut)
    {
        // This assumes the component was bound earlier. With no ShortcutInputMap in its chain,
        // inputMap is null and the put throws.
        InputMap inputMap = getShortcutInputMap(component, type);
        String commandID = currentScheme.getCommandID(shortcut);
        if (commandID != null) {
            inputMap.put(shortcut.getKeyStroke(), new Key(commandID));
        } else {
            // A shortcut with no command is stored with a null binding, which removes the
            // keystroke from this map.
            inputMap.put(shortcut.getKeyStroke(), null);
        }
    }

    private void addToActionMap(JComponent component, KeyboardShortcut shortcut) {
        // associate the shortcut with the corresponding action in the action map
        String commandID = currentScheme.getCommandID(shortcut);
        if (commandID != null) {
            addToActionMap(component.getActionMap(), commandID);
        }
    }

    private void addToActionMap(ActionMap actionMap, String commandID) {
        actionMap.put(new Key(commandID), new DelegatingAction(registry, commandID));
    }

    private void removeShortcut(Shortcut shortcut) {
        if (!(shortcut instanceof KeyboardShortcut)) return;
        
        KeyboardShortcut keyboardShortcut = (KeyboardShortcut) shortcut;
        
        for (Iterator<JComponent> it=managedComponents.keySet().iterator();
                it.hasNext();)
        {
            JComponent component = it.next();
            removeFromInputMap(component,
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, keyboardShortcut);
            removeFromActionMap(component, keyboardShortcut);
        }
    }

    private void removeFromInputMap(JComponent component, int type,
            KeyboardShortcut shortcut)
    {
        InputMap inputMap = getShortcutInputMap(component, type);
        inputMap.put(shortcut.getKeyStroke(), null);
    }

    private void removeFromActionMap(JComponent component, KeyboardShortcut shortcut) {
        // remove the action associated with the shortcut from the action map
        String commandID = currentScheme.getCommandID(shortcut);
        removeFromActionMap(component, commandID);
    }

    private void removeFromActionMap(JComponent component, String commandID) {
        // With a scheme set, commands it no longer binds are left alone. With no scheme set, the
        // entry is always removed.
        if (currentScheme != null && !currentScheme.isCommandBound(commandID)) {
            return;
        }
        component.getActionMap().remove(new Key(commandID));
    }

    private void handlePropertyChange() {
        schemeChanged();
    }

    /**
     * Removes the upper level ShortcutInputMap.
     * If no ShortcutInputMap present nothing happens.
     * @param component component with ActionMap attached
     * @param condition condition type for ActionMap
     */
    public static void removeShortcutInputMap(JComponent component, int condition) {
        // Walks up from the component's own map. The first ShortcutInputMap found is cleared and
        // unlinked by joining its child to its parent, which keeps the rest of the chain intact.
        InputMap im = component.getInputMap(condition);
        while (im != null) {
            InputMap parent = im.getParent();
            if (parent instanceof ShortcutInputMap) {
                parent.clear();
                im.setParent(parent.getParent());
                return;
            }
            im = parent;
        }
    }

    /**
     * Gets the upper level ShortcutInputMap.
     * @param component component with ActionMap attached
     * @param condition condition type for ActionMap
     * @return the ShortcutInputMap or null, if not found
     */
    public static InputMap getShortcutInputMap(JComponent component, int condition) {
        // The component's own top-level map is never returned, only maps above it in the parent
        // chain.
        InputMap im = component.getInputMap(condition);
        while (im != null) {
            if (im.getParent() != null && im.getParent() instanceof ShortcutInputMap) {
                return im.getParent();
            }
            im = im.getParent();
        }
        return null;
    }

    /**
     * Adds new ShortcutInputMap right before the InputMap with InputMapUIResource type.
     * @param component the component that we modify
     * @param condition condition type for ActionMap
     * @param inputMap ShortcutInputMap to add
     */
    public static void addShortcutInputMap(JComponent component, int condition, InputMap inputMap) {
        InputMap parent;
        InputMap im = component.getInputMap(condition);
        // If the chain has no look-and-feel map, the new map is attached at the top, with no
        // parent.
        while (im != null) {
            parent = im.getParent();
            if (parent == null || parent instanceof InputMapUIResource) {
                inputMap.setParent(parent);
                im.setParent(inputMap);
                return;
            }
            im = parent;
        }
    }

    /** Implements the handler for manager events. */
    private static class ManagerHandler extends WeakPropertyChangeListener {

        public ManagerHandler(ShortcutBinding target, ShortcutManager source)
        {
            super(target, source);
        }

        protected void propertyChanged(Object target, Object source,
                PropertyChangeEvent evt)
        {
            // A null property name means several properties may have changed, so the scheme is
            // refreshed for that too.
            if (evt.getPropertyName() == null ||
                    "activeShortcutSet".equals(
                    evt.getPropertyName()))
            {
                ShortcutBinding binding = (ShortcutBinding)target;
                binding.handlePropertyChange();
            }
        }

    }

    /** Handles changes in the shortcut assignment. */
    private static class SchemeHandler extends AbstractWeakListener
            implements ShortcutListener
    {
        /**
         * Creates a new instance of SchemeHandler.
         * @param target target of the handler
         * @param source source of the changes
         */
        public SchemeHandler(Object target, Object source) {
            super(target, source, ShortcutListener.class);
        }

        public void shortcutChanged(ShortcutEvent event) {
            ShortcutBinding target = (ShortcutBinding)getTarget();
            // The target may have been collected already. Events that arrive afterwards are
            // dropped.
            if (target != null) target.shortcutChanged(event);
        }
    }

    /** Implements the key for locating actions in the ActionMap. */
    private static class Key {

        /** ID of the commands */
        private String id;

        /**
         * Creates a new instance of Key.
         * @param id ID of the command
         */
        public Key(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) return false;
            Key other = (Key)obj;
            // The id must not be null, or equals and hashCode throw.
            return id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

    }

    /**
     * Marker interface for input maps created by this binding.
     */
    private interface ShortcutInputMap {

    }

    /**
     * Implements an ComponentInputMap.
     * This class serves only as marker interface.
     */
    private static class ComponentInputMapExt extends ComponentInputMap
            implements ShortcutInputMap {

        /**
         * Creates a new ComponentInputMapExt
         * @param component owner component
         */
        public ComponentInputMapExt(JComponent component) {
            super(component);
        }
    }

    /**
     * Implements an InputMap.
     * This class serves only as marker interface.
     */
    private static class InputMapExt extends InputMap
            implements ShortcutInputMap {

        /**
         * Creates a new InputMapExt
         */
        public InputMapExt() {
        }
    }
    
    /**
     * Looks up the action in the registry on every call, so actions registered later or replaced
     * still work. It stays disabled while no action with the ID exists.
     */
    private static class DelegatingAction extends AbstractAction {

        private ActionRegistry registry;

        private DelegatingAction(ActionRegistry registry, String id) {
            this.registry = registry;
            putValue(ACTION_COMMAND_KEY, id);
        }

        private String getID() {
            return (String)getValue(ACTION_COMMAND_KEY);
        }

        @Override
        public boolean isEnabled() {
            return registry.hasAction(getID()) &&
                registry.getAction(getID()).isEnabled();
        }

        public void actionPerformed(ActionEvent event) {
            if (registry.hasAction(getID())) {
                registry.getAction(getID()).actionPerformed(event);
            }
        }
    }

}
