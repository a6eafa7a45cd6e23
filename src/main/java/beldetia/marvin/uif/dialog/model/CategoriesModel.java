/*
 * Drives a two-list picker: a list of action categories from an ActionRegistry and, for the chosen
 * category, its actions, from which the add action or a double click appends an item to the target
 * ItemGroupModel. Category IDs and their sorted action IDs come from a CategoryHelper. Selecting a
 * category refills the command list and selects its first entry, and selecting a command updates
 * the add action's enablement and fires a selectedAction property change. The two single-selection
 * models are the shared state, and the constructor wires listeners before the first category is
 * selected so this chain runs once at startup.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Model for category list and command list.
 */
public class CategoriesModel extends Model {
    /**
     * Name of the property fired with the newly selected Action, or null when no command is
     * selected.
     */
    public static final String PROPERTY_SELECTED_ACTION = "selectedAction";

    /**
     * Bundle key whose text LabelInfo parses to configure the add action's label.
     */
    private static final String ADD_ACTION = "add.name";

    /** The resource bundle for this class. */
    private ResourceBundle bundle;
    /** Item group model that is the target of the changes. */
    private final ItemGroupModel target;
    /** Action registry passed by the client code. */
    private ActionRegistry registry;
    /** Category map, built from the registry. */
    private CategoryHelper helper;
    /**
     * Categories in the helper's sorted order; index positions match categorySelection.
     */
    private ListModelAdapter<Category> categoriesModel;
    private ListSelectionModel categorySelection;
    /**
     * Actions of the selected category in the helper's order, so a command index points at the
     * same position in the helper's ID list; its delegate stays null until a category is selected.
     */
    private ListModelAdapter<Action> currentCategoryActions;
    private ListSelectionModel commandSelection;
    private Action addAction;
    private MouseListener doubleClickHandler;

    public CategoriesModel(ItemGroupModel target, ActionRegistry registry) {
        this.target = target;
        this.registry = registry;
        // getClass() is the runtime class, so a subclass loads the bundle named after itself.
        bundle = ResourceBundle.getBundle(getClass().getName());
        // Order matters: the models must exist before initActions reads the command selection, and
        // listeners must be registered before updateSelection so that selecting the first category
        // fills the command list and selects its first command.
        initModels();
        initActions();
        initEventHandling();
        updateSelection();
    }

    private void updateSelection() {
        if (categoriesModel.getSize() != 0) {
            categorySelection.setSelectionInterval(0, 0);
        }
    }

    private void initModels() {
        helper = new CategoryHelper(registry);

        categoriesModel = new ListModelAdapter<Category>(helper.getCategories());
        categorySelection = new DefaultListSelectionModel();
        categorySelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        currentCategoryActions = new ListModelAdapter<Action>(null);
        commandSelection = new DefaultListSelectionModel();
        commandSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private void initEventHandling() {
        categorySelection.addListSelectionListener(new CategorySelectionChangeHandler());
        commandSelection.addListSelectionListener(new CommandSelectionChangeHandler());
    }

    private void initActions() {
        doubleClickHandler = new DoubleClickHandler();
        addAction = new AddAction();

        LabelInfo.parse(bundle.getString(ADD_ACTION)).configure(addAction);
        updateActionEnablement();
    }

    private void updateActionEnablement() {
        addAction.setEnabled(hasSelectedCommand());
    }

    private boolean hasSelectedCommand() {
        return getSelectedCommand() != null;
    }

    private void doAdd() {
        if (!hasSelectedCommand()) {
            return;
        }
        target.add(new DefaultItem(getSelectedCommand()));
        // Moves the selection one row down unless the last command was just added, so repeated
        // adds walk the list; with three commands, index 1 becomes 2, while index 2 stays.
        if (commandSelection.getMinSelectionIndex() < currentCategoryActions.getSize() - 1) {
            commandSelection.setSelectionInterval(commandSelection.getMinSelectionIndex() + 1, commandSelection.getMinSelectionIndex() + 1);
        }
    }

    private Action getAction(String id) {
        return registry.getAction(id);
    }    
    
    public ListModel getCategoriesList() {
        return categoriesModel;
    }

    public ListSelectionModel getCategorySelection() {
        return categorySelection;
    }

    public ListModel getCommandsList() {
        return currentCategoryActions;
    }

    public ListSelectionModel getCommandSelection() {
        return commandSelection;
    }

    public Action getAddAction() {
        return addAction;
    }

    /**
     * Returns the instance which does the listener operations on the double
     * click.
     * 
     * @return the double click handler
     */
    public MouseListener getDoubleClickHandler() {
        return doubleClickHandler;

    }

    /**
     * Returns <code>null</code> if nothing is selected, or the
     * {@link Action} when something is selected.
     * 
     * @return the selected action or <code>null</code>
     */
    public Action getSelectedAction() {
        return hasSelectedCommand() ? getAction(getSelectedCommand()) : null;
    }

    /**
     * Returns <code>null</code> if nothing is selected, or the long
     * description of the selected command.
     * 
     * @return the long description or <code>null</code>
     */
    public String getDescription() {
        if (hasSelectedCommand()) {
            return (String) getAction(getSelectedCommand()).getValue(Action.LONG_DESCRIPTION);
        }
        return null;
    }

    /**
     * Returns the ID of the currently selected command.
     * 
     * @return The ID of the currently selected command or <code>null</code>
     *         if there's no selection.
     */
    private String getSelectedCommand() {
        if (getSelectedCategory() == null || commandSelection.isSelectionEmpty()) {
            return null;
        }
        // The selection index is looked up in the helper's ID list for the category, which has the
        // same order as the command list built by convert.
        return helper.getActionIDs(getSelectedCategory().getID()).get(commandSelection.getMinSelectionIndex());
    }

    private Category getSelectedCategory() {
        return categorySelection.isSelectionEmpty() ? null : categoriesModel.getElementAt(categorySelection.getMinSelectionIndex());
    }

    private void updateCategorySelection() {
        currentCategoryActions.setDelegate(convert(getCurrentCommands()));
        // Clearing first makes selecting index 0 a real change even if row 0 was already selected,
        // so the command listener refreshes enablement and fires for the new category.
        commandSelection.clearSelection();
        if (currentCategoryActions.getSize() != 0) {
            commandSelection.setSelectionInterval(0, 0);
        }
    }

    private List<Action> convert(List<String> ids) {
        // No selected category yields null, which leaves the command list with a null delegate.
        if (ids == null) {
            return null;
        }
        List<Action> result = new ArrayList<Action>(ids.size());
        for (Iterator<String> it = ids.iterator(); it.hasNext(); ) {
            result.add(getAction(it.next()));
        }
        return result;
    }

    private List<String> getCurrentCommands() {
        return getSelectedCategory() != null ? helper.getActionIDs(getSelectedCategory().getID()) : null;
    }

    private class CategorySelectionChangeHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Acts only on settled selections, not on intermediate adjusting steps.
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateCategorySelection();
        }
    }

    private class CommandSelectionChangeHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateActionEnablement();
            // The old value passed is always null.
            firePropertyChange(PROPERTY_SELECTED_ACTION, null, getSelectedAction());
        }
    }

    /**
     * Implements the operation on double click.
     */
    private class DoubleClickHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // doAdd itself returns when no command is selected, so a double click on an empty list
            // does nothing.
            if (e.getClickCount() == 2) {
                doAdd();
            }
        }
    }

    private class AddAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            doAdd();
        }
    }
}
