package beldetia.marvin.uif.module;

import javax.swing.Action;

/**
 * Creates a set of actions at once, e.g. one per value of a setting. Named in an action set with
 * <code>&lt;factory class="..."/&gt;</code>; each action is registered under its
 * {@link Action#ACTION_COMMAND_KEY} value.
 */
public interface ActionFactory {

    /**
     * Every action needs an ACTION_COMMAND_KEY value, since it is registered under it.
     */
    public Action[] createActions();
}
