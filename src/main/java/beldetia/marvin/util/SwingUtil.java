package beldetia.marvin.util;

import beldetia.marvin.common.swing.MolPanel;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Swing helpers: menus, buttons and actions labelled from resource bundles, and sub-panels. A
 * label is read by its key; a label of the form 'x'Text gives the mnemonic x.
 */
public final class SwingUtil {

    /**
     * Static helpers only, with no instances.
     */
    private SwingUtil() {
    }

    /**
     * @return a menu labelled from the bundle, with its mnemonic
     */
    public static JMenu createMenu(ResourceBundle rc, String key) {
        return createMenu(rc, key, true);
    }

    /**
     * @param mnemo whether the mnemonic is set
     * @return a menu labelled from the bundle
     */
    public static JMenu createMenu(ResourceBundle rc, String key, boolean mnemo) {
        JMenu menu = new JMenu(MolPanel.getLabelResource(rc, key));
        // The component name is the bundle key, which does not depend on the locale.
        menu.setName(key);
        int m = mnemonic(rc, key);
        // With mnemo false, the label is still read but no mnemonic is set.
        if (mnemo && m != 0) {
            menu.setMnemonic(m);
        }
        return menu;
    }

    /**
     * Sets the text and mnemonic of a button or menu item from the bundle.
     */
    public static void initButton(AbstractButton b, ResourceBundle rc, String key) {
        b.setText(MolPanel.getLabelResource(rc, key));
        int m = mnemonic(rc, key);
        if (m != 0) {
            b.setMnemonic(m);
        }
    }

    /**
     * Sets the name, mnemonic, command and accelerator of an action from the bundle.
     *
     * @param accel the accelerator, or null
     */
    public static void initAction(Action action, ResourceBundle rc, String key, KeyStroke accel) {
        action.putValue(Action.NAME, MolPanel.getLabelResource(rc, key));
        // The command is the key, not the translated label, so listeners can compare it in any
        // locale.
        action.putValue(Action.ACTION_COMMAND_KEY, key);
        int m = mnemonic(rc, key);
        if (m != 0) {
            // MNEMONIC_KEY takes an Integer, so m is boxed here.
            action.putValue(Action.MNEMONIC_KEY, m);
        }
        if (accel != null) {
            action.putValue(Action.ACCELERATOR_KEY, accel);
        }
    }

    /**
     * @return the key stroke of the key with the platform's menu shortcut modifier (Ctrl, or
     *         Command on Mac)
     */
    public static KeyStroke getCommandKeyStroke(int keyCode) {
        // keyCode is a KeyEvent VK_ code.
        return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    }

    /**
     * @return a panel with a titled border
     */
    public static JPanel createSubPanel(String title) {
        JPanel panel = new JPanel();
        decorateSubPanel(panel, title);
        return panel;
    }

    /**
     * Gives the component a titled border.
     */
    public static void decorateSubPanel(JComponent panel, String title) {
        panel.setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * @return grid bag constraints that put the component at the top left of its cell
     */
    public static GridBagConstraints createTopLeftConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // Leaves a 2-pixel gap on every side of the cell.
        gbc.insets = new Insets(2, 2, 2, 2);
        return gbc;
    }

    /**
     * The mnemonic of a label of the form 'x'Text, 0 for a plain label.
     */
    private static int mnemonic(ResourceBundle rc, String key) {
        String s = rc.getString(key);
        // "'F'File" gives 'F', and "'f'open" gives 'F', because VK_ letter codes are the
        // upper-case characters. A label of just "'f'" (length 3) gives 0. A missing key throws
        // MissingResourceException.
        return s.startsWith("'") && s.length() > 3 && s.charAt(2) == '\'' ? Character.toUpperCase(s.charAt(1)) : 0;
    }
}
