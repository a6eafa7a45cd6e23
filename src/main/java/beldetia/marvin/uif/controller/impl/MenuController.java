/*
 * Builds a Swing JMenu for an item group and nests it inside a parent menu, a menu bar or a popup.
 * When the group's content changes, the menu's children are cleared and the menu is marked dirty.
 * In lazy mode, which is the default, the rebuild waits until MenuHandler sees the menu selected.
 * Otherwise update() runs at once and also hides the menu when nothing visible is left in it. The
 * BindingProvider binds the menu when it is created and releases it on dispose, when the listener
 * is also removed.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuController extends AbstractGroupController<MenuItemController, JMenu> implements MenuItemController {

    private MenuFactory menuFactory;

    private final BindingProvider provider;

    private MenuHandler menuHandler;

    /**
     * Set when the children are cleared and reset after a rebuild; with a visible dynamic item, it
     * decides whether a selection rebuilds the menu.
     */
    private boolean dirty;
    /**
     * Defaults to lazy, so content changes are applied on the next selection rather than
     * immediately.
     */
    private boolean lazyUpdate = true;

    public MenuController(ItemGroup group, ItemControllerFactory factory, BindingProvider provider, MenuFactory menuFactory) {
        super(group, factory);
        this.provider = provider;
        this.menuFactory = menuFactory;
        this.menuHandler = new MenuHandler();
    }


    @Override
    protected JMenu createContainer() {
        return menuFactory.createMenu();
    }

    @Override
    protected void initContainer(JMenu container) {
        // Registers the menu with the provider's manager, which gives it the current context;
        // dispose undoes this with provider.release.
        provider.bind(container);
        container.addMenuListener(menuHandler);
    }

    @Override
    protected void contentChanged() {
        // Children are dropped right away, so stale items never show even while the rebuild is
        // deferred.
        getContainer().removeAll();

        dirty = true;

        if (isLazyUpdate()) {
            // the menu is rebuilt when it is next selected
            return;
        }

        update();
    }

    private void update() {
        // The inherited contentChangedImpl does the rebuild; visibility is only recomputed in
        // eager mode, because in lazy mode the menu is already on screen when this runs.
        contentChangedImpl();
        if (!isLazyUpdate()) {
            // A menu whose only children are two separators has no valid visible component, so it
            // is hidden unless a dynamic item is visible.
            getContainer().setVisible(hasVisibleMenuComponent() || hasVisibleDynamicItem());
        }
        dirty = false;
    }

    @Override
    protected void fillContainer(MenuItemController controller) {
        controller.fill(getContainer());
    }
    
    private boolean hasVisibleMenuComponent() {
        return hasVisibleComponent(getContainer());
    }
    
    private static boolean hasVisibleComponent(JMenu menu) {
        for (int i = 0; i < menu.getMenuComponentCount(); i++) {
            if (isValidVisibleComponent(menu.getMenuComponent(i))) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean isValidVisibleComponent(Component component) {
        // Separators do not count as content, so they alone never keep a menu visible.
        return component.isVisible() && !(component instanceof JSeparator);
    }

    @Override
    public void fill(JMenu parent) {
        // The three fill overloads attach this menu as a submenu, a menu bar entry or a popup
        // entry respectively.
        parent.add(getContainer());
    }

    @Override
    public void fill(JMenuBar menuBar) {
        menuBar.add(getContainer());
    }

    @Override
    public void fill(JPopupMenu popup) {
        popup.add(getContainer());
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    private boolean needUpdate() {
        // Dynamic items force a rebuild on every selection, even when no content change has been
        // recorded.
        return hasVisibleDynamicItem() || dirty;
    }

    @Override
    public void dispose() {
        // Only detaches when a menu exists, so disposing an unused controller touches no listener
        // or binding.
        if (hasComponent()) {
            getContainer().removeMenuListener(menuHandler);
            provider.release(getContainer());
        }
        super.dispose();
    }

    private class MenuHandler implements MenuListener {

        @Override
        public void menuCanceled(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }

        @Override
        public void menuSelected(MenuEvent e) {
            // Runs as the menu is selected, before its items are shown, so the rebuild is visible
            // in the same opening.
            if (needUpdate()) {
                update();
            }
        }
    }

    @Override
    protected MenuItemController createController(Item command) {
        return createMenuController(command);
    }

    void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    MenuFactory getMenuFactory() {
        return menuFactory;
    }
    
    /**
     * Affects only later content changes; a change already deferred still waits for the next
     * selection.
     */
    void setLazyUpdate(boolean lazyUpdate) {
        this.lazyUpdate = lazyUpdate;
    }
    
    boolean isLazyUpdate() {
        return this.lazyUpdate;
    }
}
