package beldetia.marvin.uif.controller.support;

import javax.swing.JToolBar;

/**
 * Controller of an item that can be placed in a toolbar.
 */
public interface ToolBarItemController extends ItemController {

    /**
     * Adds the item's component, e.g. a button, to the given toolbar.
     */
    public void fill(JToolBar toolBar);
}
