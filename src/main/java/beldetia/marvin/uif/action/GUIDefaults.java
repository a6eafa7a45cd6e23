package beldetia.marvin.uif.action;

import beldetia.common.util.BasicEnvironment;

import javax.swing.UIManager;

/**
 * Default presentation settings of menus and toolbars. Each value can be overridden by a
 * UIManager entry of the same name (a Boolean or an Integer).
 */
public final class GUIDefaults {

    /**
     * Static methods only; never instantiated.
     */
    private GUIDefaults() {
    }

    /**
     * Menu icons are shown except on macOS, whose menus carry none.
     */
    public static boolean getDefaultMenuIconVisible() {
        // Only a Boolean under the key overrides this default.
        return getBoolean("GUIDefaults.menuIconVisible", !BasicEnvironment.isMacOs());
    }

    /**
     * Mnemonics are shown except on macOS.
     */
    public static boolean getDefaultMnemonicVisible() {
        return getBoolean("GUIDefaults.mnemonicVisible", !BasicEnvironment.isMacOs());
    }

    public static boolean getDefaultToolBarIconVisible() {
        return getBoolean("GUIDefaults.toolBarIconVisible", true);
    }

    public static boolean getDefaultToolBarTextVisible() {
        // By default toolbar buttons show icons without text.
        return getBoolean("GUIDefaults.toolBarTextVisible", false);
    }

    public static boolean getDefaultUseLargeToolBarIcons() {
        return getBoolean("GUIDefaults.useLargeToolBarIcons", false);
    }

    /**
     * @return the width and height of a menu icon in pixels
     */
    public static int getDefaultMenuIconSize() {
        Object value = UIManager.get("GUIDefaults.menuIconSize");
        // A value that is not an Integer, or no value, gives 16.
        return value instanceof Integer ? (Integer) value : 16;
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        Object value = UIManager.get(key);
        // Null or a value of another type gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
