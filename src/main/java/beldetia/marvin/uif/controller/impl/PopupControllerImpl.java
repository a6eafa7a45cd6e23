/*
 * Drives a JPopupMenu for an item group that is filled by menu item controllers. A listener
 * attached when the popup is created re-runs contentChanged just before the popup shows, whenever
 * a dynamic item is visible. With disposeOnClose set, the controller disposes itself after the
 * popup hides.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupControllerImpl extends AbstractTopLevelController<MenuItemController, JPopupMenu> {

    private PopupMenuListener listener = new PopupHandler();

    private boolean disposeOnClose;


    public PopupControllerImpl(ItemGroup group, BindingManager manager, ItemControllerFactory factory, boolean disposeOnClose) {
        super(group, factory, manager);
        this.disposeOnClose = disposeOnClose;
        // Called after disposeOnClose is stored, so the bindings are set up for a fully
        // initialised controller.
        updateBindings();
    }

    @Override
    public JPopupMenu getComponent() {
        return getContainer();
    }

    @Override
    protected JPopupMenu createContainer() {
        JPopupMenu result = getMenuFactory().createPopupMenu();
        // Each created popup gets the same listener instance, which dispose removes again.
        result.addPopupMenuListener(listener);
        return result;
    }

    @Override
    protected void fillContainer(MenuItemController controller) {
        controller.fill(getComponent());
    }

    @Override
    protected MenuItemController createController(Item command) {
        return createMenuController(command);
    }

    private boolean needUpdate() {
        return hasVisibleDynamicItem();
    }

    @Override
    public void dispose() {
        if (hasComponent()) {
            getComponent().removePopupMenuListener(listener);
        }
        super.dispose();
    }

    private class PopupHandler implements PopupMenuListener {

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            // A popup opened once and then closed with this flag set cannot be reused, because its
            // controller is disposed.
            if (disposeOnClose) {
                // invokeLater defers dispose until the current hide event has finished reaching
                // its other listeners.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dispose();
                    }
                });
            }
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            if (needUpdate()) {
                // Without a visible dynamic item, the popup is shown with its existing content and
                // no rebuild.
                contentChanged();
            }
        }

    }
}
