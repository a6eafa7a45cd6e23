package beldetia.marvin.sketch.swing.modules;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A {@link TreeModel} which takes another model and hides nodes that do not
 * fulfill the conditions of the given {@link Filter}.
 */
final class FilteredTreeModel implements TreeModel {
    private Filter filter;
    private TreeModel delegate;
    private DefaultMutableTreeNode rootNode;
    private Map<Object, DefaultMutableTreeNode> modelToFilteredMap;
    private EventListenerList listenerList;

    /**
     * Creates a FilteredTreeModel with a delegate model, whose structure will
     * mirrored in the filtered model. The delegate's root will be the root
     * of this model too.
     *
     * @param model The delegate model of the filtered model whose structure
     * this model will mirror.
     */
    public FilteredTreeModel(TreeModel model) {
        delegate = model;
        listenerList = new EventListenerList();
    }

    /**
     * Sets the delegate tree. If a filter is currently set to the model,
     * filter will be performed with the new delegate model.
     */
    public void setDelegate(TreeModel model) {
        if (model == null) {
            throw new NullPointerException();
        }
        // The mirror is rebuilt at once, so queries never reach nodes from the old delegate.
        delegate = model;
        filter();
        fireTreeStructureChanged();
    }

    private void fireTreeStructureChanged() {
        if (getRoot() == null) {
            fireTreeStructureChanged(null);
        } else {
            fireTreeStructureChanged(new TreePath(getRoot()));
        }
    }

    /**
     * Sets the filter to be applied on the model. An existing filter will be
     * replaced by the given filter and a <code>treeStructureChanged()</code>
     * event will be fired. 
     * The model will mirror the structure of the delegate model and hide
     * nodes that did not pass through the filter.
     */
    public void setFilter(Filter filter) {
        // An identical or equal filter does nothing and fires no event.
        if (this.filter == filter ) {
            return;
        }
        if (this.filter != null && this.filter.equals(filter)) {
            return;
        }

        this.filter = filter;
        filter();
        fireTreeStructureChanged();
    }

    /*
     * Performs filtering with the current delegate model and filter settings.
     */
    private void filter() {
        // With no filter or an empty delegate, the map is discarded and every query goes directly
        // to the delegate.
        if (filter == null || delegate.getRoot() == null) {
            rootNode = null;
            if (modelToFilteredMap != null) {
                modelToFilteredMap.clear();
            }
            modelToFilteredMap = null;
            return;
        }

        modelToFilteredMap = new HashMap<Object, DefaultMutableTreeNode>();
        // visit() runs before rootNode is read. The root exists in the map only if at least one
        // node passed the filter, because passing nodes bring their ancestors in.
        visit(new TreePath(delegate.getRoot()));
        rootNode = nodeForObject(delegate.getRoot());
    }

    /*
     * Goes through the nodes of the delegated model and adds every node and
     * their ancestors to the current filtered model, that pass through the
     * filter.
     */
    private void visit(TreePath path) {
        Object o = path.getLastPathComponent();
        // A node that does not pass is still descended into, because its descendants may pass and
        // bring it back as an ancestor.
        if (filter.include(o)) {
            ensurePathExists(path);
        }

        for (int i = 0; i < delegate.getChildCount(o); ++i) {
            visit(path.pathByAddingChild(delegate.getChild(o, i)));
        }
    }

    /*
     * Adds a node to the tree that does not currently have a node in the filtered
     * tree and returns the node that belong to <code>o</code>. If <code>o</code>
     * is not currently in the tree, a node will be added to make sure that there
     * is a corresponding node with <code>o</code> for every element
     * <code>t<sub>j</sub></code> in path <code>[t<sub>0</sub>, t<sub>1</sub>, ...,
     * t<sub>n</sub>]</code>.
     */
    private DefaultMutableTreeNode ensurePathExists(TreePath path) {
        Object o = path.getLastPathComponent();
        DefaultMutableTreeNode result;

        // Each delegate object gets only one node. If an ancestor is already mapped, the new
        // branch is attached to it and no parent is created twice.
        if (!hasNode(o)) {
            result = createNode(o);
            if (path.getParentPath() != null) {
                // The recursion runs up to the root, so the parent node exists before the child is
                // added and children keep the delegate's order.
                ensurePathExists(path.getParentPath()).add(result);
            }
        } else {
            result = nodeForObject(o);
        }

        return result;
    }

    private boolean hasNode(Object o) {
        return modelToFilteredMap.containsKey(o);
    }

    private DefaultMutableTreeNode createNode(Object o) {
        DefaultMutableTreeNode result = new DefaultMutableTreeNode(o);
        modelToFilteredMap.put(o, result);
        return result;
    }

    /*
     * Returns the nodes that exists in the filtered tree for <code>o</code>.
     */
    private DefaultMutableTreeNode nodeForObject(Object o) {
        return modelToFilteredMap.get(o);
    }

    /**
     * Returns the child of <code>parent</code> at index <code>index</code>
     * in the parent's child array. <code>parent</code> must be a node
     * previously obtained from this data source. This should not return
     * null  if <code>index</code> is a valid index for <code>parent</code>
     * (that is <code>index >= 0 && index < getChildCount(parent</code>)).
     */
    public Object getChild(Object parent, int index) {
        if (filter != null) {
            // parent must be a node that passed or an ancestor of one. An object missing from the
            // map causes a NullPointerException here.
            return ((DefaultMutableTreeNode)
                     nodeForObject(parent).getChildAt(index)).getUserObject();
        }

        return delegate.getChild(parent, index);
    }

    /**
     * Returns the number of children of <code>parent</code>. Returns 0
     * if the node is a leaf or if it has no children. <code>parent</code> must
     * be a node previously obtained from this data source. 
     */
    public int getChildCount(Object parent) {
        if (filter != null) {
            return nodeForObject(parent).getChildCount();
        }

        return delegate.getChildCount(parent);
    }

    /**
     * Returns the index of child in parent.
     */
    public int getIndexOfChild(Object parent, Object child) {
        if (filter != null) {
            DefaultMutableTreeNode parentNode = nodeForObject(parent);
            DefaultMutableTreeNode childNode = nodeForObject(child);

            if (parentNode == null || childNode == null) {
                // Objects hidden by the filter are reported as not in the tree, which
                // isPathExists() relies on.
                return -1;
            }

            return parentNode.getIndex(childNode);
        }

        return delegate.getIndexOfChild(parent, child);
    }

    /**
     * Returns the root of the tree, or null if the tree is empty.
     */
    public Object getRoot() {
        if (filter != null) {
            return rootNode != null ? rootNode.getUserObject() : null;
        }

        return delegate.getRoot();
    }

    /**
     * Returns true if node is a leaf. It is possible for this method to
     * return false even if node has no children. A directory in a filesystem,
     * for example, may contain no files; the node representing the directory
     * is not a leaf, but it also has no children. 
     */
    public boolean isLeaf(Object node) {
        // Leaf status always comes from the delegate, so a node whose children were all filtered
        // out is still not a leaf.
        return delegate.isLeaf(node);
    }

    private void fireTreeStructureChanged(TreePath path) {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;

        // The list stores pairs of class and listener, so the loop steps by 2 from the end. The
        // event is built only if a listener exists.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                if (e == null) {
                    e = new TreeModelEvent(this, path);
                }
                ((TreeModelListener)listeners[i+1]).treeStructureChanged(e);
            }
        }
    }

    public void valueForPathChanged(TreePath path, Object newValue) {}

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    /**
     * A condition which determines which nodes to filter for.
     */
    public interface Filter {
        /**
         * Test whether an element is included in this filter.
         *
         * @param element The element to be tested.
         * @return Whether <code>element</code> satisfies the
         * conditions of this filter.
         */
        public boolean include(Object element);
    }
}
