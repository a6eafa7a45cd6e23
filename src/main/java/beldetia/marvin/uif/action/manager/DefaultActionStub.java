/*
 * Stands in for an action that has not been created yet. It holds the action's class name and its
 * property values. newInstance builds the real action by reflection, copies every property onto
 * it, and then may preset an enumerated value, taken either from an index into
 * EnumeratedAction.getValues or from an enum constant ID resolved through EnumHelper. If the class
 * cannot be loaded or instantiated, a NullAction receives the properties instead and an error line
 * goes to standard error.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.util.swing.NullAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DefaultActionStub extends AbstractAction implements ActionStub {

    private final String className;
    /**
     * -1 means no index; in that case the EnumeratedAction preset is skipped.
     */
    private final int index;
    /**
     * null means no enum constant; otherwise EnumHelper matches it case-insensitively.
     */
    private final String enumID;

    public DefaultActionStub(String className) {
        this(className, -1, null);
    }

    public DefaultActionStub(String className, int index, String enumID) {
        this.className = className;
        this.index = index;
        this.enumID = enumID;
    }

    @Override
    public boolean canReturnNull() {
        return false;
    }

    /**
     * copies all registered properties to the new instance and
     * executes some special additional initialization if needed.
     * @param action the new instance to initialize
     */
    protected void init(Action action) {
        // AbstractAction returns null here when no property was ever set, and then the enumerated
        // presets below are skipped too.
        Object[] keys = getKeys();
        if (keys == null) {
            return;
        }
        for (Object key : keys) {
            action.putValue(key.toString(), getValue(key.toString()));
        }
        if (isValidAction(action)) {
            copy((EnumeratedAction) action);
        }
        if (isValidAction2(action)) {
            copy((EnumeratedAction2) action);
        }
    }

    private boolean isValidAction(Action action) {
        return action instanceof EnumeratedAction && index != -1;
    }

    private boolean isValidAction2(Action action) {
        return action instanceof EnumeratedAction2 && enumID != null;
    }

    private <E> void copy(EnumeratedAction<E> target) {
        // For example, index 2 selects the third value; an index past the end of the array throws.
        target.setValue(target.getValues()[index]);
    }

    private <E extends Enum<E>> void copy(EnumeratedAction2<E> target) {
        target.setValue(EnumHelper.valueOf(target.getType(), enumID));
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // A stub is never executed; only the instance returned by newInstance handles events.
        throw new UnsupportedOperationException();
    }

    @Override
    public Action newInstance() {
        Action result;
        try {
            Class<?> clazz = Class.forName(className);
            // Needs an accessible no-arg constructor; a class that is not an Action fails this
            // cast, and that exception is not caught here.
            result = (Action) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            showError("Invalid action class for");
            result = new NullAction();
        } catch (InstantiationException e) {
            showError("Cannot instantiate action class for");
            e.printStackTrace();
            result = new NullAction();
        } catch (IllegalAccessException e) {
            showError("Cannot instantiate action class for");
            e.printStackTrace();
            result = new NullAction();
        }
        // Runs on the fallback NullAction too, so it still carries the stub's name and other
        // properties.
        init(result);
        return result;
    }

    private void showError(String msg) {
        System.err.println(msg + " [" + getValue(Action.ACTION_COMMAND_KEY) + "]:" + className);
    }
}
