/*
 * Static helpers that show JOptionPane input dialogs, with their text taken from a resource bundle
 * named after this class. The add dialogs build their keys as the prefix plus ".message" or
 * ".title". The rename dialogs pre-fill the current display name and share one message key. Every
 * helper returns null for cancel or whitespace-only input; the rename helpers also return null for
 * an unchanged name.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.DisplayProperties;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

class OptionPanelUtils {

    private final static String ADD_MENU_POPUP = "addMenuPopup";

    private final static String ADD_SUBMENU_POPUP = "addSubmenuPopup";

    private final static String ADD_TOOLBAR_POPUP = "addToolbarPopup";

    /**
     * The bundle is loaded once, when the class initializes; a missing key raises
     * MissingResourceException when a dialog is shown.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(OptionPanelUtils.class.getName());

    public static String showAddMenuDialog(Component component) {
        return showDialog(component, ADD_MENU_POPUP);
    }

    public static String showAddSubmenuDialog(Component component) {
        return showDialog(component, ADD_SUBMENU_POPUP);
    }

    public static String showAddToolbarDialog(Component component) {
        return showDialog(component, ADD_TOOLBAR_POPUP);
    }

    private static String showDialog(Component component, String prefix) {
        // For example, the prefix "addMenuPopup" reads the keys "addMenuPopup.message" and
        // "addMenuPopup.title".
        String name = JOptionPane.showInputDialog(component, bundle.getString(prefix + ".message"), bundle.getString(prefix + ".title"), JOptionPane.QUESTION_MESSAGE);
        // Whitespace-only input counts as empty, but a valid name is returned untrimmed.
        if (name != null && name.trim().length() != 0) {
            return name;
        } else {
            return null;
        }
    }

    public static String showToolbarRenameDialog(Component component, DisplayProperties properties) {
        return showRenameDialog(component, bundle.getString("renameToolbarPopup.title"), properties);
    }

    public static String showMenuRenameDialog(Component component, DisplayProperties properties) {
        return showRenameDialog(component, bundle.getString("renameMenuPopup.title"), properties);
    }

    public static String showItemRenameDialog(Component component, DisplayProperties properties) {
        return showRenameDialog(component, bundle.getString("renameItemPopup.title"), properties);
    }

    public static String showRenameDialog(Component component, String title, DisplayProperties properties) {
    	// With no properties there is no old name to show, so no dialog opens.
    	if ( properties == null )
    		return null;
        String oldName = properties.getDisplayName();
        // This overload returns Object and takes oldName as the initial text, hence the cast.
        String name = (String)JOptionPane.showInputDialog(component, bundle.getString("renamePopup.message"), title, JOptionPane.QUESTION_MESSAGE, null, null, oldName);
        // The comparison is exact: re-entering "Menu" for "Menu" yields null, while " Menu" is
        // returned.
        if (name != null && name.trim().length() != 0 && !name.equals(oldName)) {
            return name;
        } else {
            return null;
        }
    }
}
