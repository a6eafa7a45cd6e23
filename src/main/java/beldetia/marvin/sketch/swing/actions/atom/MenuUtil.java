/*
 * Builds the contents of atom-related popup menus and reads integers from the user for those
 * actions. `fill` clears the popup and its stored width properties, then either shows one disabled
 * placeholder item (empty list), lays the items out in a column-first grid (`rowcnt` other than
 * -1), or appends them in order. Each item is a radio-style menu item bound to its action's
 * selected state. `showIntegerInputDialog` is shared by the R-group and valence actions for their
 * custom-value entries.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.util.StringUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

class MenuUtil {
    /**
     * Supplies the text of the disabled placeholder item shown when the action list is empty.
     */
    private static ResourceBundle bundle =
        ResourceBundle.getBundle(MenuUtil.class.getName());

    private MenuUtil() {}

    /**
     * Shows an input dialog with a single JTextField. Returns null if
     * the user canceled the action or if the inputed string cannot be parsed
     * to a valid integer.
     */
    public static Integer showIntegerInputDialog
        (Component parent, String message, String title) {
        // Delegates with no prefix, so the trimmed text must be a bare integer.
        return showIntegerInputDialog(parent, message, title, null);
    }

    /**
     * Shows an input dialog with a single JTextField. Returns null if
     * the user canceled the action or if the inputed string cannot be parsed
     * to a valid integer. The inputed string is first trimmed, and bypassed
     * the leading <code>prefix</code> argument (if specified).
     */
    static Integer showIntegerInputDialog
        (Component parent, String message, String title, String prefix) {

        String iv = JOptionPane.showInputDialog
            (parent, message, title, JOptionPane.QUESTION_MESSAGE);

        // A null result means the dialog was canceled; this is told apart from bad input only by
        // the caller's own checks, since both end in null.
        if (iv == null) return null;

        iv = iv.trim();
        // The prefix match ignores case, so with prefix "R" both "r12" and "R 12" become "12" and
        // yield 12; "R" alone leaves "", which fails to parse and returns null.
        if (prefix != null
            && StringUtil.toUpperCase(iv).startsWith(StringUtil.toUpperCase(prefix))) {
            iv = iv.substring(prefix.length()).trim();
        }
        try {
            return Integer.parseInt(iv);
        } catch (NumberFormatException ee) { return null; }
    }


    /**
     * Client-property keys cleared from the popup before each refill, so width values stored under
     * them for the previous contents are dropped.
     */
    private static final String MAX_ARROW_ICON_WIDTH = "maxArrowIconWidth";
    private static final String MAX_CHECK_ICON_WIDTH = "maxCheckIconWidth";
    private static final String MAX_ICON_WIDTH = "maxIconWidth";
    private static final String MAX_TEXT_WIDTH = "maxTextWidth";
    private static final String MAX_ACC_WIDTH = "maxAccWidth";

    /**
     * Entry point used to rebuild a menu: `rowcnt` of -1 means a plain vertical list, and any
     * other value asks for a grid with about that many rows.
     */
    public static void fill(JMenu menu, List<Action> actionList, int rowcnt) {
        JPopupMenu popup = menu.getPopupMenu();
        removeAll(popup);
        removeMenuProperties(popup);
        if (actionList.size() == 0) {
            fillEmpty(menu);
        } else {
            if (rowcnt != -1) {
                fillSpecial(actionList, rowcnt, popup);
            } else {
                fill(actionList, popup);
            }
            // Revalidate and repaint only run on the filled path, after all items have been added,
            // so the new layout is computed once.
            popup.revalidate();
            popup.repaint();
        }
    }

    private static void removeAll(JPopupMenu popup) {
        // Detaching each item's action before removal stops the actions from keeping listeners on
        // items that are being thrown away.
        for (int ii = 0; ii < popup.getComponentCount(); ii++) {
            Component comp = popup.getComponent(ii);
            if (comp instanceof JMenuItem) {
                ((JMenuItem)comp).setAction(null);
            }
        }
        popup.removeAll();
    }

    /**
     * Places items column by column in a GridBagLayout; a null action still takes a slot as an
     * invisible item, leaving a gap in the grid at that position.
     */
    private static void fillSpecial
        (List<Action> actionList, int rowcnt, JPopupMenu popup) {
        GridBagLayout layout = new GridBagLayout();
        popup.setLayout(layout);
        // The column count is a ceiling division, and the row count is then recomputed from it to
        // balance the columns: 7 actions with `rowcnt` 6 give 2 columns and then 4 rows instead of
        // 6.
        int columncnt = (actionList.size() + rowcnt - 1) / rowcnt;
        rowcnt = (actionList.size() + columncnt - 1) / columncnt;
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        for (int ii = 0; ii < actionList.size(); ii++) {
            Action action = actionList.get(ii);
            if (action != null) {
                JMenuItem item = createItem(action);
                // GridBagLayout keeps its own copy of the constraints, so the shared `gbc` can be
                // moved on for the next item.
                layout.addLayoutComponent(item, gbc);
                popup.add(item);
            } else {
                JMenuItem item = new JMenuItem();
                item.setVisible(false);
                popup.add(item);
            }
            // Moves down the current column and wraps to the top of the next one after the last
            // row; with 4 rows the fifth item lands at gridx 1, gridy 0.
            if (gbc.gridy < rowcnt - 1) gbc.gridy++;
            else {
                gbc.gridy = 0;
                gbc.gridx++;
            }
        }
    }

    /**
     * Plain layout path: null entries are skipped entirely rather than leaving a gap.
     */
    private static void fill(List<Action> actionList, JPopupMenu popup) {
        Iterator<Action> it = actionList.iterator();
        while (it.hasNext()) {
            Action action = it.next();
            if (action != null) {
                JMenuItem item = createItem(action);
                popup.add(item);
            }
        }
    }

    private static JMenuItem createItem(Action action) {
        // A radio menu item bound by ToggleButtonBinding, so its check mark tracks the action's
        // selected state.
        JMenuItem item = new JRadioButtonMenuItem(action);
        ToggleButtonBinding.bind(item, action);
        return item;
    }

    private static void fillEmpty(JMenu menu) {
        JMenuItem item = new JMenuItem(bundle.getString("emptyLabel"));
        item.setEnabled(false);
        menu.getPopupMenu().add(item);
    }

    /**
     * ADDITIONAL PROPERTIES PRESENT ON THE POPUP MENU.
     */

    private static final StringBuilder MAX_ICON_OFFSET =
        new StringBuilder("maxIconOffset");
    private static final StringBuilder MAX_TEXT_OFFSET =
        new StringBuilder("maxTextOffset");

    /**
     * Clears every width/offset key listed above by storing null under it.
     */
    private static void removeMenuProperties(JPopupMenu target) {
        target.putClientProperty(MAX_ARROW_ICON_WIDTH, null);
        target.putClientProperty(MAX_CHECK_ICON_WIDTH, null);
        target.putClientProperty(MAX_ICON_WIDTH, null);
        target.putClientProperty(MAX_TEXT_WIDTH, null);
        target.putClientProperty(MAX_ACC_WIDTH, null);
        target.putClientProperty(MAX_ICON_OFFSET, null);
        target.putClientProperty(MAX_TEXT_OFFSET, null);
    }
}
