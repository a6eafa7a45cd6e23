/*
 * Manages the menus under one root group for a menu-editing dialog. It keeps a combo-box model of
 * the groups under the root, an ItemGroupModel for the selected group, and new, delete, move and
 * rename actions that edit the root's groups. Selection changes reach ListChangeHandler as
 * contentsChanged events, and that handler re-enables the actions and points the ItemGroupModel at
 * the new selection. The constructor's init steps must run in order: models, then actions, then
 * the listener, then the root. setComponent should be called before the actions run, because the
 * dialogs they open use that component as parent.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.IDHelper;
import beldetia.marvin.uif.model.ItemGroup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class MenuManagerModel {

    private final static String NEW_ACTION = "new.name";
    private final static String DELETE_ACTION = "delete.name";
    private final static String MOVE_ACTION = "move.name";
    private final static String RENAME_ACTION = "rename.name";

    private ResourceBundle bundle;

    private ActionRegistry registry;

    private ItemGroup rootMenu;

    private ItemTreeAdapter menuList;

    private ItemGroupModel activeMenu;

    private ListDataListener listener;

    private Component component;

    private PropertiesProvider helper;

    private DialogProvider categories;

    private DialogProvider menuMove;

    private Action newAction;

    private Action deleteAction;

    private Action moveAction;

    private Action renameAction;

    public MenuManagerModel(ActionRegistry registry, DialogProvider categories, DialogProvider menuMove) {
        // With no root, newAction starts disabled until setItemGroup supplies a root.
        this(null, registry, categories, menuMove);
    }

    public MenuManagerModel(ItemGroup rootMenu, ActionRegistry registry, DialogProvider categories, DialogProvider menuMove) {
        this.rootMenu = rootMenu;
        this.registry = registry;
        this.menuMove = menuMove;
        // The helper merges registry and item display properties; the rename dialog uses it, and
        // getProvider exposes it.
        helper = new PropertiesHelper(registry);
        bundle = ResourceBundle.getBundle(MenuManagerModel.class.getName());
        this.categories = categories;
        // menuList must exist before initActions, because updateActions reads its selection.
        initModels();
        initActions();
        // The listener is attached before setItemGroup, so selection events caused by loading the
        // root already update the actions and activeMenu.
        initEventHandling();
        setItemGroup(rootMenu);
    }

    private void initModels() {
        // The adapter starts with no items; setItemGroup later gives it the real root.
        menuList = new ItemTreeAdapter(null);
        activeMenu = new ItemGroupModel(registry, menuList.getSelectedGroup(), categories);
    }

    private void initEventHandling() {
        listener = new ListChangeHandler();
        menuList.addListDataListener(listener);
    }

    private void initActions() {
        newAction = new MenuManagerModel.NewAction();
        deleteAction = new MenuManagerModel.DeleteAction();
        moveAction = new MoveAction();
        renameAction = new MenuManagerModel.RenameAction();
        LabelInfo.configure(newAction, bundle.getString(MenuManagerModel.NEW_ACTION));
        LabelInfo.configure(deleteAction, bundle.getString(DELETE_ACTION));
        LabelInfo.configure(moveAction, bundle.getString(MOVE_ACTION));
        LabelInfo.configure(renameAction, bundle.getString(RENAME_ACTION));
        updateActions();
    }

    /**
     * Action states are recomputed only here, which runs at init and on each selection change, not
     * when setItemGroup is called directly.
     */
    private void updateActions() {
        newAction.setEnabled(rootMenu != null);
        deleteAction.setEnabled(hasSelectedGroup());
        renameAction.setEnabled(hasSelectedGroup());
        moveAction.setEnabled(canMove());
    }

    private boolean hasSelectedGroup() {
        return menuList.getSelectedItem() != null;
    }

    private boolean canMove() {
        // Only groups whose parent is the root itself can be moved; a nested submenu leaves the
        // move action disabled.
        return hasSelectedGroup() && menuList.getSelectedGroup().getParent() == rootMenu;
    }

    public void release() {
        // Detaches both models from their groups, so this model no longer drives any group after
        // the dialog closes.
        menuList.setItems(null);
        activeMenu.setGroup(null);
    }

    private void doNew() {
        String name = OptionPanelUtils.showAddMenuDialog(component);
        // A null result means cancelled or blank input, so nothing is created.
        if (name == null)
            return;
        ItemGroup newGroup = new DefaultItemGroup(IDHelper.createUniqueCustomMenuID(rootMenu));
        newGroup.getDisplayProperties().setDisplayName(name);
        rootMenu.add(newGroup);
        // Selecting the new group fires the list listener, which retargets activeMenu to the new,
        // empty group.
        menuList.setSelectedItem(newGroup);
    }

    private void doDelete() {
        // The index is captured before removal, because the group is no longer in the delegate
        // list afterwards.
        int selectedIndex = menuList.getDelegate().indexOf(menuList.getSelectedGroup());
        ItemGroup deletedItem = menuList.getSelectedGroup();
        // The selection is cleared first, so activeMenu lets go of the group before the group is
        // detached from its parent.
        menuList.setSelectedItem(null);
        deletedItem.getParent().remove(deletedItem);
        if (menuList.getSize() != 0) {
            // The item just before the deleted position is selected, clamped at zero: deleting
            // index 3 selects index 2, and deleting index 0 selects the new first item.
            int newSelection = Math.max(selectedIndex - 1, 0);
            menuList.setSelectedItem(menuList.getElementAt(newSelection));
        }
    }

    private void doMove() {
        // The move dialog gets a fresh ItemGroupModel over the root and the selected group,
        // parented to the window that contains component.
        menuMove.create(SwingUtilities.getWindowAncestor(component), new ItemGroupModel(registry, rootMenu, menuList.getSelectedGroup(), categories)).open();
    }

    private void doRename() {
        String name = OptionPanelUtils.showMenuRenameDialog(component, helper.getProperties(menuList.getSelectedGroup()));
        // The dialog returns null for cancel, blank input or an unchanged name, so only a real
        // change is written.
        if (name != null)
            menuList.getSelectedGroup().getDisplayProperties().setDisplayName(name);
    }

    private void handleListSelectionChange() {
        updateActions();
        activeMenu.setGroup((ItemGroup)menuList.getSelectedItem());
    }

    /**
     * Replaces the root and reloads the selector; any actions or enablement follow only from the
     * events the selector fires.
     */
    public final void setItemGroup(ItemGroup menu) {
        rootMenu = menu;
        menuList.setItems(rootMenu);
    }

    public Action getNewAction() {
        return newAction;
    }

    public Action getDeleteAction() {
        return deleteAction;
    }

    public Action getMoveAction() {
        return moveAction;
    }

    public Action getRenameAction() {
        return renameAction;
    }

    public void setComponent(Component component) {
        this.component = component;
        // activeMenu receives the same parent component for the dialogs it opens.
        activeMenu.setComponent(component);
    }

    public ItemGroupModel getSelectedMenuModel() {
        return activeMenu;
    }

    public ComboBoxModel getMenuSelector() {
        return menuList;
    }

    public PropertiesProvider getProvider() {
        return helper;
    }

  	/**
  	 * Only contentsChanged matters here, because the selector signals selection changes through
  	 * it; added and removed intervals are ignored.
  	 */
  	private class ListChangeHandler implements ListDataListener {

  	    public ListChangeHandler() {
        }

        public void contentsChanged(ListDataEvent e) {
            handleListSelectionChange();
        }

        public void intervalAdded(ListDataEvent e) {
        }

        public void intervalRemoved(ListDataEvent e) {
        }
    }

    private class NewAction extends AbstractAction {

        public NewAction() {
        }

        public void actionPerformed(ActionEvent e) {
            doNew();
        }
    }

    private class DeleteAction extends AbstractAction {

        public DeleteAction() {
        }

        public void actionPerformed(ActionEvent e) {
            doDelete();
        }
    }

    private class MoveAction extends AbstractAction {

        public MoveAction() {
        }

        public void actionPerformed(ActionEvent e) {
            doMove();
        }
    }

    private class RenameAction extends AbstractAction {

        public RenameAction() {
        }

        public void actionPerformed(ActionEvent e) {
            doRename();
        }

    }
}
