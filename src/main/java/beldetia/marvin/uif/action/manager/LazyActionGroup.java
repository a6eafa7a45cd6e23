package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.DefaultActionGroup;

import javax.swing.Action;

/**
 * A delegating action group that, if the <code>ActionRegistry</code> is an
 * instance of <code>ActionManager</code>, listens for the initialization of
 * its actions until the actions are first requested. Actions that are still
 * instances of <code>ActionStub</code> are not handled until they are
 * initialized. Note that this class can be instantiated without any
 * parameters without immediate initialization.
 */
public class LazyActionGroup extends DefaultActionGroup implements InitializationListener {

    /**
     * Non-null only while still listening; cleared on the first getActions() call.
     */
    private ActionManager manager;

    public LazyActionGroup() {
    }

    public LazyActionGroup(ActionRegistry registry, String defaultID, String[] ids) {
        super(registry, defaultID, ids);
    }


    @Override
    public void init(ActionRegistry registry, String defaultID, String[] ids) {
        super.init(registry, defaultID, ids);
        if (registry instanceof ActionManager) {
            this.manager = (ActionManager) registry;
            this.manager.addInitializationListener(this);
            for (String id : ids) {
                Action action = manager.getActionOrStub(id);
                // Stubs are skipped here; they get a handler once actionInitialized reports them.
                if (action != null && !(action instanceof ActionStub)) {
                    // getAction is called for the handler rather than reusing the looked-up
                    // object.
                    addHandler(this.manager.getAction(id));
                }
            }
        }
    }

    private void handleInitialization(String actionID) {
        if (contains(actionID)) {
            Action action = getRegistry().getAction(actionID);
            addHandler(action);
            // A newly initialized action that is already selected takes over as default.
            if (AbstractExtendedAction.isSelected(action)) {
                setDefaultAction(action);
            }
        }
    }

    @Override
    public Action[] getActions() {
        // Once the actions are requested, initialization events are no longer needed, so the
        // listener is detached for good.
        if (manager != null) {
            this.manager.removeInitializationListener(this);
            this.manager = null;
        }
        return super.getActions();
    }

    @Override
    public void actionInitialized(InitializationEvent e) {
        handleInitialization(e.getActionID());
    }
}
