package beldetia.marvin.view.swing;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 *  Panel with two lists: the items selected in {@link #list1} can be moved
 *  into the second list. The first list contains the full set of available
 *  items, the second one holds the subset chosen by the user via the UI.
 */
public class TwoLists extends JPanel implements ActionListener {
    /**
     *  Data used by the "available" list.
     */
    private String[] listData1;

    /**
     *  Data used by the chosen list.
     *
     *  Items are added to it with {@link #addButton addButton} and
     *  removed from it with {@link #removeButton removeButton}.
     */
    private String[] listData2;

    /**
     *  Stores the list object used in the left side of the gui.
     */
    private JList list1;

    /**
     *  Stores the list object used at the right side of the gui.
     */
    private JList list2;

    /**
     *  Button depicting 'ADD' transition.
     */
    private JButton addButton;

    /**
     *  Button depicting 'ADD ALL' transition.
     */
    private JButton addAllButton;

    /**
     *  Button depicting 'REMOVE' transition.
     */
    private JButton removeButton;

    /**
     *  Button depicting 'REMOVE ALL' transition.
     */
    private JButton removeAllButton;

    /**
     * True if all records are involved, false otherwise.
     */
    private boolean allSelected = false;

    /**
     *  The first list -left side in gui- gets populated via
     *  {@code strings1} which holds the available items. The right
     *  side -the second one- is populated via {@code strings2} which holds
     *  the selected items.
     */
    public TwoLists(String[] strings1, String[] strings2, boolean all) {
        // The flag is stored as given. Later it is set by "Add All" and cleared by "Remove" and
        // "Remove All".
        allSelected = all;

        // LEFT ONE - AVAILABLES
        if (strings1 == null) {
            strings1 = new String[0];
        }
        // A null array is treated as empty. The array is copied, so later changes by the caller do
        // not reach the list.
        listData1 = new String[strings1.length];
        System.arraycopy(strings1, 0, listData1, 0, strings1.length);
        strings1 = listData1;

        // RIGHT ONE - SELECTED OBJECTS
        if (strings2 == null) {
            strings2 = new String[0];
        }
        // Same copy rule for the chosen items. setListData2, by contrast, keeps the caller's
        // array.
        listData2 = new String[strings2.length];
        System.arraycopy(strings2, 0, listData2, 0, strings2.length);
        strings2 = listData2;

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        JScrollPane pane;

        // FIRST LIST
        add(pane = new JScrollPane(list1 = new JList(strings1),
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        pane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Available"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        list1.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list1.setFixedCellWidth(100);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(pane, gbc);

        // MIDDLE AXIS (buttons)
        JPanel panel;
        // The middle column has weightx 0, so extra width goes only to the two lists.
        add(panel = addSelectRemovePanel());
        gbc.gridx++;
        gbc.weightx = 0.0d;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbl.setConstraints(panel, gbc);

        // 3rd AXIS (right list)
        add(pane = new JScrollPane(list2 = new JList(strings2),
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        pane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Selected"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        list2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list2.setFixedCellWidth(100);

        gbc.gridx++;
        gbc.weightx = 1.0d;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(pane, gbc);
    }

    public boolean getAllSelected() {
        return allSelected;
    }

    /**
     * Every command except an empty "add" or a "remove" with no effect replaces listData2 with a
     * new array and fires "listData2".
     */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd.equals("add") ||
                cmd.equals("addAll") ||
                cmd.equals("remove") ||
                cmd.equals("removeAll")) {
            Vector<String> v = new Vector<String>();
            // ADD CASE, AVAILABLES --> SELECTED
            if (cmd.equals("add")) {
                int[] selected = list1.getSelectedIndices();
                // With nothing selected, the list stays as it is and no event fires.
                if (selected.length == 0) {
                    return;
                }
                // Adds previously selected objects
                for (int i = 0; i < listData2.length; i++) {
                    v.addElement(listData2[i]);
                }
                // Adds the items selected in listData1
                for (int i = 0; i < selected.length; i++) {
                    // Chosen items keep their order. New items are appended in selection order,
                    // and duplicates are skipped.
                    String key = listData1[selected[i]];
                    if (!v.contains(key)) {
                        v.addElement(key);
                    }
                }
                list1.clearSelection();
            }
            // ADD ALL CASE
            else if (cmd.equals("addAll")) {
                allSelected = true;
                // Adds selected objects to the list
                for (int i = 0; i < listData2.length; i++) {
                    v.addElement(listData2[i]);
                }
                // Adds the remaining available objects to the list
                for (int i = 0; i < listData1.length; i++) {
                    // Any item already chosen keeps its position, and the remaining available
                    // items follow in their own order.
                    String key = listData1[i];
                    if (!v.contains(key)) {
                        v.addElement(key);
                    }
                }
            }
            // REMOVE CASE, SELECTED --> AVAILABLES
            else if (cmd.equals("remove")) {
                allSelected = false;
                for (int i = 0; i < listData2.length; i++) {
                    if (!list2.isSelectedIndex(i)) {
                        v.addElement(listData2[i]);
                    }
                }
                // If no selected index fell inside listData2, the call ends here and no event
                // fires.
                if (v.size() == listData2.length) {
                    return;
                }
                list2.clearSelection();
            }
            // REMOVE ALL CASE
            else {
                // v stays empty, so the chosen list becomes empty.
                allSelected = false;
            }
            String[] l2 = new String[v.size()];
            v.copyInto(l2);
            list2.setListData(l2);
            String[] old = listData2;
            listData2 = l2;
            firePropertyChange("listData2", old, l2);
        }
    }

    private JPanel addSelectRemovePanel() {
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        panel.add(addButton = new JButton("Add"));
        addButton.setActionCommand("add");
        addButton.addActionListener(this);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0d;
        gbl.setConstraints(addButton, gbc);

        panel.add(removeButton = new JButton("Remove"));
        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);
        gbc.gridy++;
        gbl.setConstraints(removeButton, gbc);

        panel.add(addAllButton = new JButton("Add All"));
        addAllButton.setActionCommand("addAll");
        addAllButton.addActionListener(this);
        // The extra top gap visually separates the "all" buttons from the single-item ones.
        gbc.insets.top = 10;
        gbc.gridy++;
        gbl.setConstraints(addAllButton, gbc);

        panel.add(removeAllButton = new JButton("Remove All"));
        removeAllButton.setActionCommand("removeAll");
        removeAllButton.addActionListener(this);
        gbc.insets.top = 0;
        gbc.gridy++;
        gbl.setConstraints(removeAllButton, gbc);

        return panel;
    }

    /**
     * Also passes the state to every child, since disabling the panel alone does not disable its
     * children.
     */
    public void setEnabled(boolean v) {
        super.setEnabled(v);
        list1.setEnabled(v);
        list2.setEnabled(v);
        addButton.setEnabled(v);
        addAllButton.setEnabled(v);
        removeButton.setEnabled(v);
        removeAllButton.setEnabled(v);
    }

    public String[] getListData2() {
        return listData2;
    }

    public void setListData2(String[] data) {
        listData2 = data;
        list2.setListData(data);
    }

    public void setListFont(Font f) {
        list1.setFont(f);
        list2.setFont(f);
    }
}
