package beldetia.marvin.uif.action.manager;

import javax.swing.Action;

/**
 * Placeholder registered in an {@link ActionManager} instead of an action that is expensive to
 * create. The manager replaces the stub with {@link #newInstance()} when the action is first
 * requested; until then the stub carries the action's properties (name, accelerator ...).
 */
public interface ActionStub extends Action {

    /**
     * @return the real action
     */
    public Action newInstance();

    /**
     * @return true if {@link #newInstance()} may return null, meaning the action is not available
     */
    public boolean canReturnNull();
}
