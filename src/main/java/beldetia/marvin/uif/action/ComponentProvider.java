package beldetia.marvin.uif.action;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Actions that supply their own Swing component instead of the default button or menu item.
 */
public interface ComponentProvider {

    /**
     * An action with its own menu item.
     */
    public interface MenuItemProvider {

        /**
         * Used in place of the menu item built from the action.
         */
        public JMenuItem getMenuItem();
    }

    /**
     * An action with its own toolbar component.
     */
    public interface ToolBarItemProvider {

        /**
         * Used in place of the toolbar button built from the action.
         */
        public JComponent getToolBarItem();
    }
}
