package beldetia.marvin.sketch.swing.modules;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * The filter field of a tree, as the abbreviated groups dialog binds it.
 */
class FilterUtilTest {

    /** Text matching only a folder, none of its entries, filters the tree without hanging. */
    @Test
    void folderOnlyMatchDoesNotHang() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Groups");
        DefaultMutableTreeNode folder = new DefaultMutableTreeNode("Alkyl");
        // "Alk" matches only the folder and neither of its entries.
        folder.add(new DefaultMutableTreeNode("Me"));
        folder.add(new DefaultMutableTreeNode("Et"));
        root.add(folder);
        JTree tree = new JTree(new DefaultTreeModel(root));
        JTextField field = new JTextField();
        FilterUtil.bind(tree, field);
        // The preemptive timeout runs the call on another thread and aborts after 10 seconds, so a
        // hang fails the test instead of blocking it.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> field.setText("Alk"));
        assertNull(tree.getSelectionPath());
    }
}
