package beldetia.marvin.sketch.swing.modules;

import beldetia.util.StringUtil;

import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This class binds a text component to a tree. The filter expression which is
 * entered in the text is used to add and remove {@link
 * javax.swing.tree.TreeNode}s in the tree.
 * <p>Filters used in
 * the tree which the text component is bound to are based on the text in the
 * text component everytime the text changes in the text component.
 */
class FilterUtil implements DocumentListener {
    private JTextComponent component;
    private JTree tree;
    private FilteredTreeModel filteredModel;
    private FilterList filterList;

    /**
     * Creates a new FilterUtil which binds <code>component</code> and
     * <code>tree</code>.
     *
     * @param component The text component which is used to enter filter text.
     * @param tree      The tree which the filter is applied on.
     */
    public FilterUtil(JTextComponent component, JTree tree) {
        this.component = component;
        this.tree = tree;
        // The first entry in the list is always the unfiltered original model, which release()
        // later restores to the tree.
        filterList = new FilterList(tree.getModel());
        // Starts with no filter, so it passes every call straight through to the original model
        // until updateFilter() sets a delegate.
        filteredModel = new FilteredTreeModel(tree.getModel());
        component.getDocument().addDocumentListener(this);
        // The model is swapped only after the listener is registered, so the tree shows the
        // filtered model from this point on.
        tree.setModel(filteredModel);
    }

    /**
     * Creates a new text based tree filter.
     *
     * @param text The text the node labels have to start with.
     * @return A new text based tree filter.
     */
    public static FilteredTreeModel.Filter createTextFilter(String text) {
        return new TextFilter(text);
    }

    /**
     * Binds <code>tree</code> and <code>component</code>.
     *
     * @see #updateFilter()
     */
    public static void bind(JTree tree, JTextComponent component) {
        // the constructor already registers the document listener
        FilterUtil util = new FilterUtil(component, tree);
        // The constructor has already installed this model; the call is repeated here so bind()
        // leaves the tree in the same state either way.
        tree.setModel(util.filteredModel);
        // Stored on the tree so that release() can find this instance later and undo the binding.
        tree.putClientProperty(FilterUtil.class, util);
    }

    /**
     * Releases the previously binded instances.
     */
    public static void release(JTree tree) {
        FilterUtil util = (FilterUtil) tree.getClientProperty(FilterUtil.class);
        if (util == null) {
            return;
        }

        tree.putClientProperty(FilterUtil.class, null);
        util.component.getDocument().removeDocumentListener(util);
        // Puts back the model that was on the tree before binding, dropping every filtered layer.
        tree.setModel(util.filterList.getDefaultModel());
    }

    /*
     * Sets the filter with the text currently in the text component. Updates the tree
     * based on this new filter.
     */
    private void updateFilter() {
        // The selection is captured before the model changes, because the structure-changed event
        // may clear it.
        TreePath path = tree.getSelectionPath();
        filterList.setFilter(component.getText());
        filteredModel.setDelegate(filterList.getModel());
        // Rows are expanded only while a filter is active, so matches deep in the tree become
        // visible.
        if (component.getText().length() != 0) {
            expandTree();
        }
        // When the old selection has been filtered out, the first leaf that remains is selected
        // instead, but only if filter text is present.
        if ((path == null || !isPathExists(path))
                && component.getText().length() > 0) {
            path = firstNode(tree.getModel());
        }

        if (path != null && isPathExists(path)) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    private void expandTree() {
        // getRowCount() grows as rows expand, so newly revealed rows are also expanded within the
        // same loop.
        for (int i = 0; i < tree.getRowCount(); ++i) {
            tree.expandRow(i);
        }
    }

    /*
     * Checks whether the tree has a node for the specified path.
     */
    private boolean isPathExists(TreePath path) {
        // A path from a different root is rejected before any parent-child check is made.
        if (!path.getPathComponent(0).equals(filteredModel.getRoot())) {
            return false;
        }

        for (int i = 1; i < path.getPathCount(); ++i) {
            // Each step is checked against the filtered model, so a node that has been hidden
            // makes the whole path invalid.
            if (filteredModel.getIndexOfChild(path.getPathComponent(i - 1),
                    path.getPathComponent(i)) == -1) {
                return false;
            }
        }

        return true;
    }

    /*
     * Returns the first leaf node in the model.
     */
    private static TreePath firstNode(TreeModel model) {
        if (model.getRoot() == null) {
            return null;
        }

        // Used as a stack: children are pushed in reverse order, so the search runs depth-first,
        // left to right.
        LinkedList<TreePath> list = new LinkedList<TreePath>();
        list.add(new TreePath(model.getRoot()));

        while (!list.isEmpty()) {
            // The head is taken off the stack each pass, so a non-leaf with no children is
            // simply skipped.
            TreePath path = list.removeFirst();
            if (model.isLeaf(path.getLastPathComponent())) {
                return path;
            }

            int n = model.getChildCount(path.getLastPathComponent());
            for (int i = n - 1; i >= 0; --i) {
                list.addFirst(path.pathByAddingChild(model.getChild(
                        path.getLastPathComponent(), i)));
            }
        }

        return null;
    }

    public void changedUpdate(DocumentEvent e) {
        // do nothing
    }

    public void insertUpdate(DocumentEvent e) {
        updateFilter();
    }

    public void removeUpdate(DocumentEvent e) {
        updateFilter();
    }

    /*
     * List of filters that is used to guarantee that every new filter is
     * based on a previous one.
     */
    private static class FilterList {
        private LinkedList<TreeModel> models;
        private String lastFilter = "";

        private FilterList(TreeModel model) {
            models = new LinkedList<TreeModel>();
            models.add(model);
        }

        private void setFilter(String newFilter) {
            // Drops filters from the end until the rest is a prefix of the new text. For example,
            // going from "abc" to "abd" removes only the "c" layer.
            while (!newFilter.startsWith(lastFilter)) {
                removeLastFilter();
            }

            // Adds one model per extra character, each filtering the previous one. Going from "ab"
            // to "abcd" adds layers for "abc" and then "abcd".
            for (int i = lastFilter.length(); i < newFilter.length(); ++i) {
                addFilter(newFilter.substring(0, i + 1));
            }
        }

        private TreeModel getDefaultModel() {
            return models.getFirst();
        }

        private TreeModel getModel() {
            return models.getLast();
        }

        private void removeLastFilter() {
            // Never runs while lastFilter is empty, because every string starts with "", so
            // substring never gets a negative end.
            lastFilter = lastFilter.substring(0, lastFilter.length() - 1);
            models.removeLast();
        }

        private void addFilter(String newFilter) {
            lastFilter = newFilter;
            FilteredTreeModel model = new FilteredTreeModel(models.getLast());
            model.setFilter(new TextFilter(newFilter));
            models.add(model);
        }
    }

    /*
     * Filters nodes based on the text they contain.
     */
    private static class TextFilter implements FilteredTreeModel.Filter {
        private String text;

        public TextFilter(String text) {
            if (text == null) {
                throw new NullPointerException();
            }

            this.text = text;
        }

        public boolean include(Object o) {
            return startsWithIgnoreCase(o);
        }

        private boolean startsWithIgnoreCase(Object o) {
            String str = StringUtil.toLowerCase(o.toString());
            // A label shorter than the filter text is rejected before the case-insensitive prefix
            // test.
            if (str.length() < text.length()) {
                return false;
            }

            return str.startsWith(StringUtil.toLowerCase(text));
        }

        public int hashCode() {
            return text.hashCode();
        }

        public boolean equals(Object o) {
            if (!(o instanceof TextFilter)) {
                return false;
            }

            TextFilter filter = (TextFilter) o;
            return text.equals(filter.text);
        }
    }
}
