/*
 * Flattens every ItemGroup nested anywhere under a root group, depth-first in item order, into a
 * combo box model, leaving non-group items out. It listens on the root and on each collected group
 * and rebuilds the whole list when a child that is itself a group is added, moved or removed. The
 * selected group is tracked apart from the list and also watched for display property changes,
 * which refresh the combo so its shown name follows edits.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;

class ItemTreeAdapter extends ListModelAdapter<Item> implements ComboBoxModel {

    /**
     * Kept apart from the rows; setItems clears it when the selected group is no longer collected.
     */
    private Object selectedObject;

    private transient ItemGroupListener listener = new GroupChangeHandler();

    private transient PropertyChangeListener changeHandler = new PropertyChangeHandler();

    // root item group
    private ItemGroup root;


    public ItemTreeAdapter() {
        this(null);
    }

    public ItemTreeAdapter(ItemGroup group) {
        setItems(group);
    }

    public void setItems(ItemGroup group) {
        // Collecting first lets the old selection be checked against the new content before
        // anything is replaced.
        List<Item> result = new ArrayList<Item>();
        collectItems(group, result);
        if (!result.contains(selectedObject)) {
            setSelectedItem(null);
        }
        // Listeners come off the old root and groups while getSize still reports the old rows,
        // then go onto the new ones after the swap.
        removeListeners();

        root = group;
        setDelegate(result);
        registerListeners();

        // An empty list ends with no selection; otherwise the first group is selected if none
        // survived.
        if (getSize() == 0) {
            setSelectedItem(null);
        } else if (getSelectedItem() == null) {
            setSelectedItem(getElementAt(0));
        }
    }


    private void removeListeners() {
        if (root != null) {
            root.removeItemGroupListener(listener);
        }
        // Every row is an ItemGroup, since collectItems adds only ItemGroup instances, so the cast
        // holds.
        for (int i = 0; i < getSize(); i++) {
            ((ItemGroup) getElementAt(i)).removeItemGroupListener(listener);
        }
    }

    private void registerListeners() {
        if (root != null) {
            root.addItemGroupListener(listener);
        }
        // register listeners on ItemGroups
        for (int i = 0; i < getSize(); i++) {
            ((ItemGroup) getElementAt(i)).addItemGroupListener(listener);
        }
    }


    public ItemGroup getSelectedGroup() {
        return (ItemGroup) getSelectedItem();
    }

    /** 
     * {@inheritDoc}
     */
    public Object getSelectedItem() {
        return selectedObject;
    }

    /** 
     * {@inheritDoc}
     */
    public void setSelectedItem(Object anObject) {
        // The property listener moves from the previous selection to the new one, so only the
        // selected group's changes refresh the combo.
        ItemGroup group = getSelectedGroup();
        if (group != null && group.getDisplayProperties() != null) {
            group.getDisplayProperties().removePropertyChangeListener(changeHandler);
        }
        selectedObject = anObject;
        if (getSelectedGroup() != null && getSelectedGroup().getDisplayProperties() != null) {
            getSelectedGroup().getDisplayProperties().addPropertyChangeListener(changeHandler);
        }
        // The -1 to -1 range is the usual ComboBoxModel signal that the selection changed.
        fireContentsChanged(this, -1, -1);
    }


    /**
     * Depth-first: each group is added before its own subgroups; e.g. a root holding group A,
     * which holds group B, followed by group C gives A, B, C.
     */
    private void collectItems(ItemGroup group, List<Item> result) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getItemCount(); i++) {
            Item item = group.getItem(i);
            if (item instanceof ItemGroup) {
                result.add(item);
                collectItems((ItemGroup) item, result);
            }
        }
    }

    private void rebuild() {
        setItems(root);
    }

    private class GroupChangeHandler implements ItemGroupListener {

        public void itemAdded(GroupEvent e) {
            check(e);
        }

        public void itemMoved(GroupEvent e) {
            check(e);
        }

        public void itemRemoved(GroupEvent e) {
            check(e);
        }

        private void check(GroupEvent e) {
            // Only group children alter the collected list, so plain items never trigger a
            // rebuild.
            if (e.getChild() instanceof ItemGroup) {
                rebuild();
            }
        }
    }


    private class PropertyChangeHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            fireContentsChanged(ItemTreeAdapter.this, -1, -1);
        }
    }
}
