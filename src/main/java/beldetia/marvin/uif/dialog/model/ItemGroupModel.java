/*
 * Backs an editor for one ItemGroup by exposing its items as a Swing list model with single
 * selection, plus seven actions that add, delete, rename, add a separator, add a submenu, and move
 * the selected row up or down. The list view is an ItemListAdapter that listens to the group, so
 * edits made through the group reach the list without a refresh here. A selection listener
 * recomputes every action's enabled state whenever a selection change settles, which is why each
 * edit method ends by setting the selection. The constructor must build the models, the actions
 * and the listener before setGroup, since setGroup uses all three.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.IDHelper;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Data model that visualizes an ItemGroup and action that can be performed on it.
 * It is based on ItemListAdapter.
 *
 *
 */
public class ItemGroupModel {


    /**
     * Keys into this class's resource bundle; configure passes each key's text to LabelInfo to
     * label one action.
     */
    private static final String ADD_ACTION = "add.name";
    private static final String DELETE_ACTION = "delete.name";
    private static final String RENAME_ACTION = "rename.name";
    private static final String ADD_SEPARATOR_ACTION = "addSeparator.name";
    private static final String ADD_SUBMENU_ACTION = "addSubmenu.name";
    private static final String MOVE_UP_ACTION = "moveUp.name";
    private static final String MOVE_DOWN_ACTION = "moveDown.name";

    /**
     * Factory for the dialog opened by the add action; doAdd calls create on it with the window
     * that contains component.
     */
    private DialogProvider categoriesDialog;

    // parent container component, should be recycled
    private Component component;

    // locale specific
    private ResourceBundle bundle;

    // underlying group
    private ItemGroup model;

    // list model to visualize the underlying group
    private ItemListAdapter groupList;

    // selector model
    private ListSelectionModel selectionModel;

    // metainfo provider
    private PropertiesProvider helper;

    /**
     * Handed to PropertiesHelper here and to each CategoriesModel built by doAdd.
     */
    private ActionRegistry registry;


    private Action deleteAction;

    private Action addAction;

    private Action renameAction;

    private Action addSeparatorAction;

    private Action addSubMenuAction;

    private Action moveUpAction;

    private Action moveDownAction;


    public ItemGroupModel(ActionRegistry registry, DialogProvider dialog) {
        this(registry, null, dialog);
    }

    public ItemGroupModel(ActionRegistry registry, ItemGroup model, DialogProvider dialog) {
        this(registry, model, null, dialog);
    }

    /**
     * model may be null, in which case the list is empty and every action starts disabled until
     * setGroup supplies a group.
     */
    public ItemGroupModel(ActionRegistry registry, ItemGroup model,
            Item defaultSelection, DialogProvider dialog) {
        this.model = model;
        this.registry = registry;
        categoriesDialog = dialog;

        // The bundle is looked up by this class's fully qualified name, so a matching properties
        // file must be on the classpath; getBundle throws MissingResourceException otherwise.
        bundle = ResourceBundle.getBundle(ItemGroupModel.class.getName());

        helper = new PropertiesHelper(registry);

        // Order matters: setGroup below clears the selection, fills the list and calls
        // updateActions, which needs the models, all seven actions and the selection listener to
        // exist.
        initModels();

        initActions();

        initEventHandling();

        setGroup(model);
        initSelecion(defaultSelection);
    }


    /**
     * Gets the list view of underlying group
     */
    public ListModel getListModel() {
        return groupList;
    }

    /**
     * Gets the selection model
     */
    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Gets the add action
     */
    public Action getAddAction() {
        return addAction;
    }

    /**
     * Gets the add separator action
     */
    public Action getAddSeparatorAction() {
        return addSeparatorAction;
    }

    /**
     * Gets the add submenu action
     */
    public Action getAddSubMenuAction() {
        return addSubMenuAction;
    }

    /**
     * Gets the delete action
     */
    public Action getDeleteAction() {
        return deleteAction;
    }

    /**
     * Gets the down move action
     */
    public Action getMoveDownAction() {
        return moveDownAction;
    }

    /**
     * Gets the move up action
     */
    public Action getMoveUpAction() {
        return moveUpAction;
    }

    /**
     * Gets the rename action
     */
    public Action getRenameAction() {
        return renameAction;
    }

    /**
     * Reads the description from the properties provider for the selected item, or returns null
     * when no group is set or no row is selected.
     */
    public String getDescription() {
        return getSelectedItem() != null ? helper.getProperties(getSelectedItem()).getDescription()
                : null;
    }

    /**
     * After this the adapter no longer holds the group, no row is selected and updateActions has
     * disabled every action.
     */
    public void release() {
        setGroup(null);
        component = null;
    }

    /**
     * Replaces the edited group and selects its first row, or nothing when the group is empty.
     */
    public void setGroup(ItemGroup model) {
        setGroup(model, null);
    }

    /**
     * Parent for the rename and submenu dialogs, and the component doAdd climbs from to find the
     * owning window.
     */
    public void setComponent(Component component) {
        this.component = component;
    }

    private void setGroup(ItemGroup model, Item initialSelection) {
        this.model = model;
        selectionModel.clearSelection();
        groupList.setGroup(model);

        // The enabled states are computed with no selection here; the selection change below
        // fires the listener, which recomputes them.
        updateActions();

        int selection;
        if (initialSelection != null) {
            selection = model.indexOf(initialSelection);
        } else {
            // Empty group: -1 leaves the selection empty; otherwise the first row is selected.
            selection = groupList.getSize() != 0 ? 0 : -1;
        }

        selectionModel.setSelectionInterval(selection, selection);
    }

    private void initModels() {
        // Starts with no group; the constructor attaches the real one through setGroup.
        groupList = new ItemListAdapter(null);
        selectionModel = new DefaultListSelectionModel();
        // With single selection the minimum selection index is the one selected row, which every
        // edit method reads as the selection.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Reads the bundle text for id and lets LabelInfo configure the action from it; a missing key
     * makes getString throw MissingResourceException.
     */
    private void configure(Action action, String id) {
        LabelInfo.configure(action, bundle.getString(id));
    }

    private void initActions() {
        deleteAction = new DeleteAction();
        addAction = new AddAction();
        renameAction = new RenameAction();
        addSeparatorAction = new AddSeparatorAction();
        addSubMenuAction = new AddSubmenuAction();
        moveUpAction = new MoveUpAction();
        moveDownAction = new MoveDownAction();

        configure(deleteAction, DELETE_ACTION);
        configure(addAction, ADD_ACTION);
        configure(renameAction, RENAME_ACTION);
        configure(addSeparatorAction, ADD_SEPARATOR_ACTION);
        configure(addSubMenuAction, ADD_SUBMENU_ACTION);
        configure(moveUpAction, MOVE_UP_ACTION);
        configure(moveDownAction, MOVE_DOWN_ACTION);
    }

    private void initEventHandling() {
        selectionModel.addListSelectionListener(new SelectionHandler());
    }

    /**
     * True only when a group is set and a row is selected; the move checks and getSelectedItem
     * build on it.
     */
    private boolean hasSelection() {
        return model != null && !selectionModel.isSelectionEmpty();
    }


    /**
     * Row 0 is the top, so it cannot move up.
     */
    private boolean canMoveUp() {
        return hasSelection() && selectionModel.getMinSelectionIndex() != 0;
    }

    /**
     * Allowed while the selected row is above the last one; with 3 rows, rows 0 and 1 can move
     * down and row 2 cannot.
     */
    private boolean canMoveDown() {
        return hasSelection() && selectionModel.getMinSelectionIndex() < groupList.getSize() - 1;
    }

    /**
     * Reads the item at the selected row of the list, which is the adapter's copy rather than the
     * group itself.
     */
    private Item getSelectedItem() {
        if (!hasSelection()) {
            return null;
        }
        return groupList.getElementAt(selectionModel.getMinSelectionIndex());
    }

    // conversion of view coordinates to model coordinates

    private int viewToModel(int index) {
        // Looked up by identity: separators read from a file have no ID and all equal each other.
        Item item = groupList.getElementAt(index);
        // Returns the first group index holding that very object, or -1 when no group entry is it.
        for (int i = 0; i < model.getItemCount(); i++) {
            if (model.getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    private void initSelecion(Item defaultSelection) {
        if (defaultSelection == null) {
            return;
        }
        // Under SINGLE_SELECTION, addSelectionInterval replaces the row setGroup selected; if the
        // item is absent, indexOf gives -1, which DefaultListSelectionModel ignores, leaving the
        // first row selected.
        selectionModel.addSelectionInterval(groupList.getDelegate().indexOf(defaultSelection),
                groupList.getDelegate().indexOf(defaultSelection));
    }

    /**
     * Inserts item just below the selected row, or at the top when nothing is selected; an item
     * whose ID already occurs in the group is ignored.
     */
    void add(Item item) {
        if (model.indexOf(item.getID()) != -1) {
            return;
        }
        // The group position is found through viewToModel while the list row to select is just the
        // selected row plus one; e.g. with row 2 selected the item goes in right after the group
        // entry shown at row 2 and row 3 becomes selected.
        int insertIndex = selectionModel.isSelectionEmpty() ? 0
                                                            : viewToModel(selectionModel
                                                                    .getMinSelectionIndex()) + 1;

        int selectionIndex = selectionModel.isSelectionEmpty() ? 0
                                                               : selectionModel
                                                                       .getMinSelectionIndex() + 1;
        model.add(item, insertIndex);
        // If model.add left the item out of the group, the selection stays as it was.
        if (model.indexOf(item) != -1) {
            selectionModel.setSelectionInterval(selectionIndex, selectionIndex);
        }
    }

    public PropertiesProvider getProvider() {
        return helper;
    }

    /**
     * A null result from the dialog changes nothing; otherwise the name is set on the item's
     * DisplayProperties, and ItemListAdapter refreshes the list on any property change those
     * properties fire.
     */
    private void doRename() {
        String name = OptionPanelUtils.showItemRenameDialog(component,
                helper.getProperties(getSelectedItem()));
        if (name != null) {
            getSelectedItem().getDisplayProperties().setDisplayName(name);
        }
    }


    /**
     * The CategoriesModel is built over this model and the registry, and the dialog is owned by
     * the window around component.
     */
    private void doAdd() {
        CategoriesModel model = new CategoriesModel(this, registry);
        categoriesDialog.create(SwingUtilities.getWindowAncestor(component), model).open();
    }


    /**
     * The row is read before removal because the group listener then drops it from the list; the
     * same row is reselected, or the new last row when the removed one was last, e.g. deleting row
     * 4 of 5 leaves 4 rows and selects row 3.
     */
    private void doDelete() {
        int index = selectionModel.getMinSelectionIndex();

        model.remove(getSelectedItem());

        if (groupList.getSize() != 0) {
            int newIndex = Math.min(groupList.getSize() - 1, index);
            selectionModel.setSelectionInterval(newIndex, newIndex);
        }
    }

    private void doAddSeparator() {
        // The separator is made by Separator.createSeparatorFor for this group and then placed
        // like any other item.
        add(Separator.createSeparatorFor(model));
    }


    private void doMoveUp() {
        move(-1);
    }


    private void doMoveDown() {
        move(1);
    }


    public void doAddSubMenu() {

        // Cancel returns null, and a blank name such as two spaces is rejected by the trim check,
        // so in both cases nothing is added.
        String name = JOptionPane.showInputDialog(component,
                bundle.getString("addSubmenuPopup.message"),
                bundle.getString("addSubmenuPopup.title"),
                JOptionPane.QUESTION_MESSAGE);
        if (name == null || name.trim().length() == 0) {
            return;
        }
        // The new submenu gets an ID from IDHelper.createUniqueCustomMenuID for this group and the
        // typed name as display name, and goes through add so it lands below the selection.
        add(new DefaultItemGroup(IDHelper.createUniqueCustomMenuID(model),
                new DisplayProperties(name)));
    }

    // moves the selected item delta positions 

    private void move(int delta) {
        // Both rows are translated to group positions before the move, then the target row is
        // selected; the move actions are enabled only when that row exists, e.g. moving up from
        // row 0 is disabled.
        int index = selectionModel.getMinSelectionIndex();
        model.move(viewToModel(index), viewToModel(index + delta));
        selectionModel.setSelectionInterval(index + delta, index + delta);
    }

    // updates the enabled state of the actions

    private void updateActions() {
        // Add, submenu and separator need only a group; delete and the moves need a selected row.
        deleteAction.setEnabled(hasSelection());
        addAction.setEnabled(model != null);
        addSubMenuAction.setEnabled(model != null);
        addSeparatorAction.setEnabled(model != null);
        moveUpAction.setEnabled(canMoveUp());
        moveDownAction.setEnabled(canMoveDown());
        // Rename also needs a non-separator item with DisplayProperties; the && chain stops before
        // getSelectedItem when nothing is selected, so it is never dereferenced as null.
        renameAction.setEnabled(hasSelection() && !getSelectedItem().isSeparator() &&
                getSelectedItem().getDisplayProperties() != null);
    }


    private class AddAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doAdd();
        }
    }



    private class RenameAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doRename();
        }
    }

    private class DeleteAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doDelete();
        }
    }

    private class AddSeparatorAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doAddSeparator();
        }
    }

    private class MoveUpAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doMoveUp();
        }
    }

    private class MoveDownAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doMoveDown();
        }
    }

    private class AddSubmenuAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doAddSubMenu();
        }
    }

    /**
     * Keeps the action states in step with the selection.
     */
    private class SelectionHandler implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {

            // Events still marked as adjusting are skipped, so the actions update once per settled
            // change.
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateActions();
        }
    }
}
