package beldetia.marvin.uif.controller.support;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * This class provides a separator for the menus and tool bars without any handled <code>ItemGroup</code>.<br>
 * It implements both controller types and adds only a separator or a glue.
 */
public class SeparatorController implements ToolBarItemController,
                                            MenuItemController {
    
    private JComponent component;
    /**
     * Adds a tool bar separator to the given tool bar.
     */
    public void fill(JToolBar toolBar) {
        // Keeps the added separator so updateUI can reach it later; each fill call replaces the
        // stored component.
        component = (JComponent)toolBar.add(new JToolBar.Separator());
    }
    /**
     * Removes the component of this controller if there will be one.
     */
    public void dispose() {
        component = null;
    }
    /**
     * Separators are common and independent objects, so they do not ask updati their states.
     */
    public boolean isDynamic() {
        return false;
    }
    /**
     * Adds a separator to the given menu <code>popup</code> representer.
     */
    public void fill(JMenu menu) {
        // A menu shows its items in its popup, so the popup overload does the work.
        fill(menu.getPopupMenu());
    }
    /**
     * Adds a glue to the given menu bar.
     */
    public void fill(JMenuBar menuBar) {
        component = (JComponent)menuBar.add(Box.createGlue());
    }
    /**
     * Adds a separator to the given popup menu.
     */
    public void fill(JPopupMenu popup) {
        component = (JComponent)popup.add(new JPopupMenu.Separator());
    }
    /**
     * Notifies the UI that it should be refreshed.
     */
    public void updateUI() {
        // the separator may not have been added to any container yet
        if (component != null) {
            component.updateUI();
        }
    }

}
