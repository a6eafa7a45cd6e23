package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ExtendedAction;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public abstract class AbstractExtendedAction extends AbstractAction implements ExtendedAction {

    /**
     * Only Boolean.TRUE counts; a missing or other value reads as not selected.
     */
    public static boolean isSelected(Action a) {
        return Boolean.TRUE.equals(a.getValue(getSelectionKey(a)));
    }

    private static boolean hasSelectedKey(Action a) {
        return a.getValue(getSelectionKey(a)) != null;
    }

    public static void setSelected(Action action, boolean selected) {
        action.putValue(getSelectionKey(action), selected);
    }

    public static String getSelectionKey(Action action) {
        // Actions that already carry "SwingSelectedKey" keep their state there; all others use
        // "Selected".
        return isSwingStyleToggleAction(action) ? "SwingSelectedKey" : "Selected";
    }

    public static boolean isSwingStyleToggleAction(Action action) {
        return action.getValue("SwingSelectedKey") != null;
    }

    public static boolean isToggleAction(Action action) {
        // An action is a toggle if it has a radio flag of any value, or any value under its
        // selection key.
        return action.getValue("Radio") != null || hasSelectedKey(action);
    }

    public static boolean isRadio(Action a) {
        return Boolean.TRUE.equals(a.getValue("Radio"));
    }

    public static void setRadio(Action action, boolean radio) {
        action.putValue("Radio", radio);
    }

    /**
     * Creates an Action.
     */
    public AbstractExtendedAction() {
        super();
    }

    /**
     * Creates an action with the specified <code>name</code>.
     * @param name the name of the action
     */
    public AbstractExtendedAction(final String name) {
        super(name);
    }

    /**
     * Creates an action with the specified <code>name</code> and small
     * <code>icon</code>.
     * @param name the name of the action
     * @param icon the small icon for the action
     */
    public AbstractExtendedAction(String name, Icon icon) {
        super(name, icon);
    }
}
