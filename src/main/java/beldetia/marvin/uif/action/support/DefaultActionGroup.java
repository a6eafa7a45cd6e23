/*
 * Groups actions named by IDs in an ActionRegistry and tracks which one is the default. Actions
 * are fetched lazily on the first getActions or getDefaultAction call. The group listens to the
 * registry to rebuild its list when member actions are registered or removed. It also listens to
 * each member's property changes, so an action whose "Selected" value becomes true becomes the
 * default. init must run before any other call, either from the three-argument constructor or
 * explicitly after the no-arg one.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 *
 * Represents a group of <code>Action</code> objects.
 * An ActionGroup holds a collection of Actions and a default action.
 *
 */
public class DefaultActionGroup extends AbstractAction implements ActionGroup, RegistryListener, PropertyChangeListener {

    private ActionRegistry registry;
    private Action defaultAction;
    /**
     * Built lazily; it stays null until first needed and may contain nulls for IDs that had no
     * registered action.
     */
    private List<Action> actions;
    /**
     * Cleared once the default action is found, which stops initDefaultAction and actionRegistered
     * from resetting the default by ID.
     */
    private String defaultID;
    private String[] ids;
    private Set<String> idSet;

    public DefaultActionGroup(ActionRegistry registry, String defaultID, String[] ids) {
        init(registry, defaultID, ids);
    }

    public DefaultActionGroup() {
        //default constructor for the init method
    }

    /**
     * Initializes the group.
     * @param aRegistry the registry that contains the actions
     * @param aDefaultID the id of the default action
     * @param actionIDs the id of the contained actions
     */
    public void init(ActionRegistry aRegistry, String aDefaultID, String[] actionIDs) {
        this.registry = aRegistry;
        // Without an explicit default, the first ID is used; a null default with an empty array
        // throws ArrayIndexOutOfBoundsException.
        this.defaultID = aDefaultID != null ? aDefaultID : actionIDs[0];
        // Copied so that later changes to the caller's array do not alter the group.
        this.ids = actionIDs.clone();
        this.idSet = new HashSet<String>(Arrays.asList(actionIDs));
        aRegistry.addRegistryListener(this);
    }

    protected boolean contains(String id) {
        return idSet.contains(id);
    }

    protected ActionRegistry getRegistry() {
        return registry;
    }

    @Override
    public Action[] getActions() {
        initActions();
        return actions.toArray(new Action[actions.size()]);
    }

    @Override
    public Action getDefaultAction() {
        initDefaultAction();
        return defaultAction;
    }

    @Override
    public void setDefaultAction(Action action) {
        Action oldValue = defaultAction;
        this.defaultAction = action;
        firePropertyChange("defaultAction", oldValue, this.defaultAction);
    }

    private void initDefaultAction() {
        if (defaultID == null) {
            return;
        }
        // Sets the field directly, so the lazy lookup fires no "defaultAction" change event.
        this.defaultAction = registry.getAction(defaultID);
        if (defaultAction == null) {
            // Falls back to the first registered ID but keeps defaultID, so every later call looks
            // up defaultID again and may replace the current default.
            defaultAction = findAnAction();
        } else {
            defaultID = null;
        }
    }

    private Action findAnAction() {
        for (String id : ids) {
            if (registry.hasAction(id)) {
                return registry.getAction(id);
            }
        }
        return null;
    }

    private void initActions() {
        if (this.actions != null) {
            return;
        }
        this.actions = new ArrayList<Action>(ids.length);
        for (String id : ids) {
            Action action = registry.getAction(id);
            if (action != null) {
                addHandler(action);
            }
            // Added even when null, so list positions match the IDs array.
            this.actions.add(action);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        //nothing to do here
    }

    protected void addHandler(Action action) {
        // Removing first keeps the group from being registered twice on the same action.
        action.removePropertyChangeListener(this);
        action.addPropertyChangeListener(this);
    }

    @Override
    public void actionRegistered(RegistryEvent e) {
        if (contains(e.getActionID())) {
            // Rebuilds the list only if it was already built, then fires "actions" with the old
            // and new lists.
            clearActions();
            addHandler(getRegistry().getAction(e.getActionID()));
            // The newly registered default replaces the current one unless the current one is
            // selected.
            if (e.getActionID().equals(defaultID) && (defaultAction == null
                    || !AbstractExtendedAction.isSelected(defaultAction))) {
                setDefaultAction(registry.getAction(defaultID));
            }
        }
    }

    private void clearActions() {
        Object oldValue = this.actions;
        this.actions = null;
        if (oldValue != null) {
            initActions();
        }
        firePropertyChange("actions", oldValue, this.actions);
    }

    @Override
    public void actionRemoved(RegistryEvent e) {
        if (contains(e.getActionID()) && this.actions != null) {
            // Detaches only the actions whose ACTION_COMMAND_KEY value equals the removed ID.
            for (Action action : this.actions) {
                // the list may hold nulls for ids that were not registered
                if (action != null && e.getActionID().equals(action.getValue(Action.ACTION_COMMAND_KEY))) {
                    action.removePropertyChangeListener(this);
                }
            }
            clearActions();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Reacts only to the "Selected" key turning true: selecting action B after A makes B the
        // default, and deselecting never changes the default.
        if ("Selected".equals(e.getPropertyName())
            && Boolean.TRUE.equals(e.getNewValue())) {
            setDefaultAction((Action) e.getSource());
        }
    }
}
