/*
 * Wraps one fixed GUIRegistry and an ActionSet as a read-only module configuration. Lookups answer
 * only for that registry's ID, and it is always the active one. Actions and shortcuts are built
 * from the action set on request. Calls that would add, re-add or export registries throw
 * UnsupportedOperationException, and the other changing or persisting calls do nothing.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.shortcut.ShortcutManager;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleModuleConfiguration implements ModuleConfiguration {

    private GUIRegistry registry;
    private ActionSet actionSet;
    /**
     * Built on the first createShortcutManager call and returned to every later caller, so all
     * callers share one manager.
     */
    private ShortcutManager shortcuts;

    public SimpleModuleConfiguration(GUIRegistry registry, ActionSet actionSet) {
        this.actionSet = actionSet;
        this.registry = registry;
    }

    @Override
    public void addRegistry(GUIRegistry aRegistry, boolean isDefault) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reAddRegistry(GUIRegistry registry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ActionRegistry createActions(ActionRegistry parent, Configurer[] configurers) {
        // Each call builds a new ActionManager chained to the given parent; only the action set is
        // reused between calls.
        ActionManager result = new ActionManager(parent);
        actionSet.installActions(result, configurers);
        return result;
    }

    @Override
    public void exportConfiguration(OutputStream os, String registryID, boolean serialized) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getActive() {
        return registry.getID();
    }

    @Override
    public GUIRegistry getActiveRegistry() {
        return registry;
    }

    @Override
    public GUIRegistry getRegistry(String id) {
        // The identity test lets a null id match a registry whose own ID is null; equals covers
        // ordinary IDs.
        if (id == registry.getID() || (id != null && id.equals(registry.getID()))) {
            return registry;
        }
        return null;
    }

    @Override
    public GUIRegistry getRegistryDefaults(String id) {
        // The live registry doubles as its own defaults, so both lookups return the same object.
        return getRegistry(id);
    }

    @Override
    public String[] getRegistryIDs() {
        return new String[] {registry.getID()};
    }

    @Override
    public String getRegistryName(String id) {
        GUIRegistry reg = getRegistry(id);
        return reg != null ? reg.getDisplayName() : null;
    }

    @Override
    public ShortcutManager createShortcutManager() {
        if (shortcuts == null) {
            shortcuts = new ShortcutManager();
            actionSet.installShortcuts(shortcuts);
        }
        return shortcuts;
    }

    /**
     * Reads nothing and returns null, so callers receive no new registry ID.
     */
    @Override
    public String importConfiguration(InputStream is, boolean serialized) {
        return null;
    }

    @Override
    public void loadShortcutConfiguration(ShortcutManager manager, InputStream is) {
    }

    @Override
    public void removeRegistry(String id) {
    }

    @Override
    public void resetRegistry(String id) {
    }

    @Override
    public void saveShortcutConfiguration(ShortcutManager manager, OutputStream os) {
    }

    /**
     * Ignored, so the single registry stays active and no change event is fired; listener
     * registration below is ignored as well.
     */
    @Override
    public void setActive(String id) {
    }

    @Override
    public void loadConfiguration(InputStream is) {
    }

    @Override
    public void saveConfiguration(OutputStream os) {
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public SimpleModuleConfiguration clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the registry, action set
            // and any cached shortcut manager.
            return (SimpleModuleConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
