package beldetia.marvin.swing;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * List cell renderer that shows some of the items as disabled. All items are enabled at first;
 * the list owner decides what a disabled item does when it is picked.
 */
public class ListWithDisabledItemsRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 4624816350232524611L;

    private final boolean[] enabled;

    /**
     * @param size the number of items in the list
     */
    public ListWithDisabledItemsRenderer(int size) {
        // The size is fixed: setEnabled outside it throws ArrayIndexOutOfBoundsException, while
        // isEnabled treats it as enabled.
        enabled = new boolean[size];
        Arrays.fill(enabled, true);
    }

    public void setEnabled(int index, boolean b) {
        enabled[index] = b;
    }

    /**
     * Indexes outside the list (such as -1 for no selection) count as enabled.
     */
    public boolean isEnabled(int index) {
        return index < 0 || index >= enabled.length || enabled[index];
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        boolean on = isEnabled(index);
        // A disabled item is drawn neither selected nor focused, so it is never highlighted.
        super.getListCellRendererComponent(list, value, index, isSelected && on, cellHasFocus && on);
        // The component's setEnabled(boolean), not the index overload.
        setEnabled(on);
        if (!on) {
            // Set after the superclass call, which would otherwise overwrite the foreground.
            setForeground(UIManager.getColor("Label.disabledForeground"));
        }
        return this;
    }
}
