package beldetia.marvin.uif.controller.support;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Controller of an item that can be placed in a menu, a menu bar or a popup menu.
 */
public interface MenuItemController extends ItemController {

    /**
     * Adds the item's component to the container, so one controller serves all three kinds.
     */
    public void fill(JMenu menu);

    public void fill(JMenuBar menuBar);

    public void fill(JPopupMenu popup);
}
