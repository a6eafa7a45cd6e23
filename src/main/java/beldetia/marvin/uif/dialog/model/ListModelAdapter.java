/*
 * Backs a Swing ListModel with a java.util.List and fires the matching interval events for
 * whole-list swaps and for single-element inserts and removals.
 */
package beldetia.marvin.uif.dialog.model;

import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Simple implementation of <code>javax.swing.ListModel</code>. 
 *
 */
class ListModelAdapter<T> extends AbstractListModel {

    private static final long serialVersionUID = 1L;

    private List<T> delegate;

    public ListModelAdapter() {
        this(Collections.<T> emptyList());
    }

    public ListModelAdapter(List<T> delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(List<T> delegate) {
        int oldSize = getSize();
        // The delegate is nulled before the removal event so listeners see size 0 while it fires;
        // e.g. replacing 3 rows with 2 fires removed 0..2, then added 0..1.
        this.delegate = null;
        if (oldSize != 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        setDelegateSilently(delegate);
        if (getSize() != 0) {
            fireIntervalAdded(this, 0, getSize() - 1);
        }
    }

    /**
     * Returns the live list, so changes made to it directly fire no events.
     */
    public List<T> getDelegate() {
        return delegate;
    }


    public void addElement(T o) {
        insertElement(o, getSize());
    }

    public void insertElement(T o, int index) {
        // index must lie in 0..getSize(), and an immutable list such as the default empty one
        // rejects the add.
        delegate.add(index, o);
        fireIntervalAdded(this, index, index);
    }

    public void removeElement(T o) {
        // An element not in the list gives index -1, which List.remove rejects with
        // IndexOutOfBoundsException.
        removeElement(delegate.indexOf(o));
    }

    public void removeElement(int index) {
        delegate.remove(index);
        fireIntervalRemoved(this, index, index);
    }

    /**
     * Replaces the list without firing any event; callers must notify views themselves.
     */
    public void setDelegateSilently(List<T> delegate) {
        this.delegate = delegate;
    }


    /**
     * {@inheritDoc}
     */
    public T getElementAt(int index) {
        // A null delegate reads as an empty list.
        return delegate != null ? delegate.get(index) : null;
    }

    /**
     * {@inheritDoc}
     */
    public int getSize() {
        return delegate != null ? delegate.size() : 0;
    }

}
