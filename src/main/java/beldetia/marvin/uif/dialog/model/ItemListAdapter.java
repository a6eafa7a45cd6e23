/*
 * Mirrors an ItemGroup's items as a list model and keeps it current: a group listener inserts,
 * removes or rebuilds rows as the group changes, and a property listener on each item's
 * DisplayProperties fires a contents change so views repaint. setDelegate is overridden so that
 * whenever the backing list is swapped, the property listener comes off the old items and goes
 * onto the new ones.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * ListModel implementation that visualizes the <code>Item</code>s of an <code>ItemGroup</code>.
 * If a property of an <code>Item</code> changes the appropriate list entry is updated too.
 *
 */
class ItemListAdapter extends ListModelAdapter<Item> {


    private transient ItemGroupListener listener = new GroupChangeHandler();

    private transient PropertyChangeListener propertyListener = new PropertyChangeHandler();

    private ItemGroup group;


    public ItemListAdapter(ItemGroup group) {
        setGroup(group);
    }


    private void addListener(Item item) {
        // Removes first so that an item already registered does not get the listener a second
        // time.
        removeListener(item);
        if (item != null && item.getDisplayProperties() != null) {
            item.getDisplayProperties().addPropertyChangeListener(propertyListener);
        }
    }

    private void removeListener(Item item) {
        if (item != null && item.getDisplayProperties() != null) {
            item.getDisplayProperties().removePropertyChangeListener(propertyListener);
        }
    }

    /**
     * Changes the underlying group. 
     */
    public void setGroup(ItemGroup newGroup) {
        // The group listener moves from the old group to the new one, so a dropped group's events
        // no longer reach this list.
        if (group != null) {
            group.removeItemGroupListener(listener);
        }
        group = newGroup;
        setDelegate(getValidItems(group));
        if (group != null) {
            group.addItemGroupListener(listener);
        }
        addListeners(getDelegate());
    }

    @Override
    public void setDelegate(List<Item> list) {
        // A null list is ignored, leaving the current rows and listeners in place.
        if (list == null) {
            return;
        }
        removeListeners(super.getDelegate());
        super.setDelegate(list);
        addListeners(super.getDelegate());
    }


    private void addListeners(List<Item> list) {
        if (list == null) {
            return;
        }
        for (Item item : list) {
            addListener(item);
        }
    }

    private void removeListeners(List<Item> list) {
        for (Item item : list) {
            removeListener(item);
        }
    }


    /**
     * Copies the group's items in order into a fresh mutable list that insertElement and
     * removeElement can change; a null group gives an immutable empty list.
     */
    private static List<Item> getValidItems(ItemGroup group) {
        if (group == null) {
            return Collections.emptyList();
        }
        List<Item> result = new ArrayList<Item>();

        for (int i = 0; i < group.getItemCount(); i++) {
            result.add(group.getItem(i));
        }
        return result;
    }

    private void rebuildList() {
        setDelegate(getValidItems(group));
    }


    private class GroupChangeHandler implements ItemGroupListener {

        public void itemAdded(GroupEvent e) {
            addListener(e.getChild());
            // The row index is the child's position in a fresh copy of the group, so rows stay in
            // group order; e.g. a child added as the group's third item becomes row 2.
            insertElement(e.getChild(), getValidItems(e.getGroup()).indexOf(e.getChild()));
        }

        public void itemMoved(GroupEvent e) {
            // A move shifts two positions at once, so the whole list is rebuilt from the group
            // rather than patched.
            rebuildList();
        }

        public void itemRemoved(GroupEvent e) {
            removeListener(e.getChild());
            removeElement(e.getChild());
        }
    }


    private class PropertyChangeHandler implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            // Any property change on any item marks the whole list changed rather than the one
            // affected row.
            fireContentsChanged(this, 0, getSize());
        }
    }

}
