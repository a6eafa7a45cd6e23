package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action standing for a group of actions, one of which is the default; a toolbar shows it as
 * a button of the default action with a drop-down of the others.
 */
public interface ActionGroup extends Action {

    /**
     * @return the actions of the group; an entry is null for a separator or a missing action
     */
    public Action[] getActions();

    /**
     * The action the toolbar button runs when pressed directly rather than from the drop-down.
     */
    public Action getDefaultAction();

    public void setDefaultAction(Action action);
}
