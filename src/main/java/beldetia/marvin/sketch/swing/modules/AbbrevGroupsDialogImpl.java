package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.AbbrevGroupsDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.text.StringTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Non-modal dialog that shows a tree of abbreviation group names in a JTree, with a filter text
 * field above it, and calls selectAbbrevGroup on the sketch panel when a leaf is selected.
 * setNames or setStringTree must supply the data before buildContentPanel runs, because the tree
 * model is built from it at that point. StringTreeAdapter presents StringTree nodes as branches
 * and String values as leaves, and Renderer shows StringTree nodes by their label. Enter or a left
 * double click closes the dialog.
 */
public class AbbrevGroupsDialogImpl extends AbstractDialog implements AbbrevGroupsDialog {
    
	private static final long serialVersionUID = 1L;


	private static final String TITLE_KEY = "abbrevGroupsDialog.title";
    
    /**
     * tree1 is the Swing view and tree the data it shows; tree1 and field stay null until
     * buildContentPanel runs.
     */
    private JTree tree1;
    private SketchPanel panel;
    private StringTree tree;
    private JTextField field;

    
    public AbbrevGroupsDialogImpl(final Dialog parent, final SketchPanel panel) {
        super(parent, "", false);
        this.panel = panel;
    }

    public AbbrevGroupsDialogImpl(final Frame parent, final SketchPanel panel) {
        super(parent, "", false);
        this.panel = panel;
    }

    public void setNames(String[] names) {
        // The names are wrapped in a StringTree, which also sets the dialog title.
        setStringTree(new StringTree(names, 16));
    }

    public void setStringTree(StringTree tree) {
        this.tree = tree;
        // The title is read from the resource bundle each time new data is set.
        final ResourceBundle res = MolPanel.getResourceBundle(AbbrevGroupsDialogImpl.class.getName());
        setTitle(res.getString(TITLE_KEY));
    }

    public void open() {
        super.open();
        // The filter is reset only once the content panel exists; the previous binding is released
        // before a new one is made, and the prompt text is selected so typing replaces it.
        if(tree1 != null) {
            FilterUtil.release(tree1);
            field.setText("type filter text");
            field.selectAll();
            FilterUtil.bind(tree1, field);
        }
    }

    private void treeValueChanged() {
        final Object o = tree1.getLastSelectedPathComponent();

        // A cleared selection (null) or a branch is ignored, because isLeaf is true only for
        // String nodes; only leaves select a group.
        if (! tree1.getModel().isLeaf(o)) {
            return;
        }

        panel.selectAbbrevGroup(convertNode(o));
    }

    protected JComponent buildContentPanel() {
        field = new JTextField();
        
        final JPanel contentPanel = new JPanel();
        final JScrollPane scrollPane1 = new JScrollPane();
        tree1 = new JTree();
        tree1.addMouseListener(new MouseHandler());
        
        // Enter on the tree runs the dialog's close action.
        tree1.getActionMap().put("close", getCloseAction());
        tree1.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "close");

        tree1.setCellRenderer(new Renderer());

        contentPanel.setLayout(new BorderLayout());

        tree1.setShowsRootHandles(true);
        // The root is hidden, so its children appear as top-level entries with expand handles.
        tree1.setRootVisible(false);

        tree1.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                treeValueChanged();
            }
        });
        

        scrollPane1.setViewportView(tree1);
        scrollPane1.setPreferredSize(new Dimension(300,200));
        
        contentPanel.add(field,BorderLayout.NORTH);
        contentPanel.add(scrollPane1, BorderLayout.CENTER);

        // The model is set last and wraps whatever tree is set at this moment; a null tree gives a
        // model with a null root.
        tree1.setModel(new StringTreeAdapter(tree));
        return contentPanel;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    /**
     * StringTree nodes are shown by label; any other node uses toString.
     */
    private static String convertNode(final Object node) {
        return (node instanceof StringTree) ? ((StringTree) node).getLabel() : node.toString();
    }

    private static class StringTreeAdapter implements TreeModel {
        private StringTree root;

        public StringTreeAdapter(final StringTree root) {
            this.root = root;
        }

        /**
         * Listeners are not kept, so the JTree is never told of changes; the data is treated as
         * fixed once the model is set.
         */
        public void addTreeModelListener(final TreeModelListener l) {
            //no op
        }

        public Object getChild(final Object parent, final int index) {
            return ((StringTree) parent).get(index);
        }

        public int getChildCount(final Object parent) {
            // Leaves are Strings and have no children.
            if (isLeaf(parent)) {
                return 0;
            }
            return ((StringTree) parent).length();
        }

        public int getIndexOfChild(final Object parent, final Object child) {
            // Linear search using equals; -1 means a leaf parent, a null child or no match.
            if (isLeaf(parent) || (child == null)) {
                return -1;
            }
            final StringTree node = (StringTree) parent;
            for(int i = 0; i < node.length(); ++i) {
                if (child.equals(node.get(i))) {
                    return i;
                }
            }
            return -1;
        }

        public Object getRoot() {
            return root;
        }

        public boolean isLeaf(final Object node) {
            // Every String is a leaf and every other node is a branch, even a StringTree with no
            // children.
            return node instanceof String;
        }

        public void removeTreeModelListener(final TreeModelListener l) {
        }


        public void valueForPathChanged(final TreePath path, final Object newValue) {
        }
    }

    private static class Renderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(final JTree tree,
                                                      final Object valueObject,
                                                      final boolean sel,
                                                      final boolean expanded,
                                                      final boolean leaf,
                                                      final int row,
                                                      final boolean hasfocus) {


            // The node is turned into its label first so the default renderer shows text.
            final String value = convertNode(valueObject);
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasfocus);
        }
    }

    private class MouseHandler extends MouseAdapter {
        public void mouseClicked(final MouseEvent e) {
            // Only a left-button double click closes; its first click has already selected the
            // group through the selection listener.
            if((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1)) {
                close();
            }
        }
    }

}
