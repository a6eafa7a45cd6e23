/*
 * Lets a dialog pick one of the popup groups registered in a GUIRegistry and edit it through an
 * ItemGroupModel. The popups are gathered once at construction into a read-only GroupAdapter, and
 * an ItemTreeAdapter wraps it as a combo-box model. Each contentsChanged event from that model
 * re-points the ItemGroupModel at the selected popup. Popups registered after construction do not
 * appear in the list.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class PopupManagerModel {

    private GUIRegistry guiRegistry;

    private ItemGroupModel selectedMenu;

    private ActionRegistry actionRegistry;

    private ComboBoxModel popupSelector;

    public PopupManagerModel(GUIRegistry guiRegistry, ActionRegistry actionRegistry, DialogProvider categories) {
        this.guiRegistry = guiRegistry;
        this.actionRegistry = actionRegistry;
        // initModels must run first, because initEventHandling attaches to the popupSelector it
        // creates.
        initModels(categories);
        initEventHandling();
    }

    private ItemGroup getSelectedPopup() {
        // Null when nothing is selected; any non-null selection must be an ItemGroup, or the cast
        // fails.
        return (ItemGroup)popupSelector.getSelectedItem();
    }

    private void initEventHandling() {
        popupSelector.addListDataListener(new PopupSelectionHandler());
    }

    private void initModels(DialogProvider categories) {
        selectedMenu = new ItemGroupModel(actionRegistry, categories);
        // Takes a snapshot of the registry; the adapter's list never changes afterwards.
        popupSelector = new ItemTreeAdapter(new GroupAdapter(collectPopups()));
        // This sync is needed because the selection listener is not attached yet.
        updateSelection();
    }

    private Item[] collectPopups() {
        List<Item> result = new ArrayList<Item>();
        // The order of the registry's id array sets the order of entries in the selector.
        String[] ids = guiRegistry.getPopupIDs();
        for (int i = 0; i < ids.length; i++) {
            result.add(guiRegistry.getPopup(ids[i]));
        }
        return result.toArray(new Item[result.size()]);
    }

    private void updateSelection() {
        selectedMenu.setGroup(getSelectedPopup());
    }

    public ComboBoxModel getPopupSelector() {
        return popupSelector;
    }

    public ItemGroupModel getMenuModel() {
        return selectedMenu;
    }

    public void release() {
        // Only the group model is released; the selector keeps its popup snapshot.
        selectedMenu.release();
    }

    private class PopupSelectionHandler implements ListDataListener {

        public PopupSelectionHandler() {
        }

        public void contentsChanged(ListDataEvent e) {
            updateSelection();
        }

        public void intervalAdded(ListDataEvent e) {
        }

        public void intervalRemoved(ListDataEvent e) {
        }

    }

    /**
     * Serves as a fixed root over the collected popups. Every structural change throws
     * UnsupportedOperationException, and listener registration is ignored because the contents
     * never change. The identity members return null or false, because the root is never shown
     * itself.
     */
    private static class GroupAdapter implements ItemGroup {

        private List<Item> groups;

        public GroupAdapter(Item[] groups) {
            // Arrays.asList gives a fixed-size list backed by the array.
            this.groups = Arrays.asList(groups);
        }

        public void add(Item command) {
            throw new UnsupportedOperationException();
        }

        public void add(Item command, int index) {
            throw new UnsupportedOperationException();
        }

        public void addAfter(String id, Item command) {
            throw new UnsupportedOperationException();
        }

        public void addBefore(String id, Item command) {
            throw new UnsupportedOperationException();
        }

        public void addItemGroupListener(ItemGroupListener listener) {
        }

        public Item getItem(int index) {
            // An index outside 0 to size-1 throws IndexOutOfBoundsException.
            return groups.get(index);
        }

        public Item getItem(String id) {
            if (id == null)
                return null;
            int index = indexOf(id);
            if (index != -1)
                return groups.get(index);
            return null;
        }

        public int getItemCount() {
            return groups.size();
        }

        public int indexOf(Item command) {
            return groups.indexOf(command);
        }

        public int indexOf(String id) {
            if (id == null)
                return -1;
            // A linear scan where the first match wins: for ids [a, b, a], indexOf("a") returns 0.
            for (int i = 0; i < groups.size(); i++) {
                Item item = groups.get(i);
                if (id.equals(item.getID()))
                    return i;
            }
            return -1;
        }

        public void move(int from, int to) {
            throw new UnsupportedOperationException();
        }

        public void remove(Item command) {
            throw new UnsupportedOperationException();
        }

        public void remove(String id) {
            throw new UnsupportedOperationException();
        }

        public void removeAll() {
        }

        public void removeItemGroupListener(ItemGroupListener listener) {
        }

        public DisplayProperties getDisplayProperties() {
            return null;
        }

        public String getID() {
            return null;
        }

        public ItemGroup getParent() {
            return null;
        }

        public boolean isSeparator() {
            return false;
        }

        public boolean isVisible() {
            return false;
        }

        public void setParent(ItemGroup parent) {
            throw new UnsupportedOperationException();
        }

        public void setVisible(boolean visible) {
            throw new UnsupportedOperationException();
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public Item clone() {
            try {
                // Object.clone makes a shallow copy that shares the same popup list; null is
                // returned if cloning is refused.
                return (Item)super.clone();
            } catch (CloneNotSupportedException ignored) {
            }
            return null;
        }
    }
}
