package beldetia.standardizer.configuration;

import beldetia.standardizer.StandardizerAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered list of the actions of a standardizer, with the errors met while it was read.
 */
public class StandardizerConfiguration implements Cloneable {

    private List<StandardizerAction> actions = new ArrayList<>();
    private List<String> errors = new ArrayList<>();

    /**
     * @return a copy of the list of actions, in the order they run
     */
    public List<StandardizerAction> getActions() {
        // A copy, so reordering or editing the returned list leaves the configuration unchanged;
        // change it through addAction and removeAction.
        return new ArrayList<>(actions);
    }

    public void addAction(StandardizerAction action) {
        actions.add(action);
    }

    public void removeAction(StandardizerAction action) {
        // Removes only the first equal entry; addAction does not check for duplicates.
        actions.remove(action);
    }

    /**
     * Records a problem of the configuration, such as an unknown action.
     *
     * @param error the description of the problem
     */
    public void addError(String error) {
        errors.add(error);
    }

    /**
     * @return {@code true} if the configuration was read without errors and has at least one action
     */
    public boolean isValid() {
        // An empty configuration without errors is still invalid; createErrorMessage then reports
        // the missing action.
        return errors.isEmpty() && !actions.isEmpty();
    }

    /**
     * @param configuration the configuration
     * @return the problems of the configuration, one a line
     */
    public static String createErrorMessage(StandardizerConfiguration configuration) {
        StringBuilder message = new StringBuilder("Invalid standardizer configuration:");
        for (String error : configuration.errors) {
            message.append('\n').append(error);
        }
        if (configuration.actions.isEmpty()) {
            message.append('\n').append("no standardizer action is given");
        }
        return message.toString();
    }

    @Override
    public StandardizerConfiguration clone() throws CloneNotSupportedException {
        StandardizerConfiguration clone = (StandardizerConfiguration) super.clone();
        // The lists are copied so edits to the clone do not reach this one; the action objects
        // themselves are shared.
        clone.actions = new ArrayList<>(actions);
        clone.errors = new ArrayList<>(errors);
        return clone;
    }
}
