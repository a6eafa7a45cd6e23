/*
 * Shows an ActionGroup in a toolbar as a split toggle button whose drop-down lists the group's
 * actions. The button is bound to the group's default action, or to the group itself when it has
 * none. A property listener on the group rebinds the button when the default changes and drops the
 * child controllers when the action list changes. The popup is created on the button's first
 * resize; its items are rebuilt from menu controllers each time it opens and removed when it
 * closes. dispose detaches the listener and releases the button and children.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ActionGroupToolbarController
    extends AbstractToolBarItemController {
    private ActionGroup group;
    private ItemFactory factory;
    private JPopupMenu popup;
    private PropertyChangeListener listener;
    /**
     * Menu controllers for the group's actions, made with the "toolpopup" face on the first popup
     * opening; null before that, after the action list changes, and after dispose.
     */
    private MenuItemController[] controllers;

    public ActionGroupToolbarController(BindingProvider bindingProvider,
            ActionGroup group, ItemFactory factory) {
        super(bindingProvider);
        this.group = group;
        this.factory = factory;
        // Stays registered on the group until dispose removes it.
        listener = new DefaultActionHandler(this, group);
        group.addPropertyChangeListener(listener);
    }

    public void dispose() {
        group.removePropertyChangeListener(listener);
        if (hasComponent()) {
            // The popup and child controllers can only exist once the button has been built.
            popup = null;
            disposeControllers();
        }
        super.dispose();
    }

    private void disposeControllers() {
        if (controllers == null) {
            return;
        }

        for (int i = 0; i < controllers.length; i++) {
            controllers[i].dispose();
        }
        controllers = null;
    }

    private Action getDefaultAction() {
        return group.getDefaultAction() != null ? group.getDefaultAction()
                : group;
    }

    /**
     * The old provider must release the button before it is replaced; then the provider for the
     * current default action binds the same button. With no button yet, only the provider is
     * swapped, and createAndBindItem binds with it later.
     */
    private void defaultChanged() {
        if (hasComponent()) {
            getProvider().release(getComponent());
        }
        setProvider(factory.createProvider(getDefaultAction()));
        if (hasComponent()) {
            getProvider().bind((JToggleButton) getComponent());
        }
    }

    private void fill() {
        ensureHasControllers();

        for (int j = 0; j < controllers.length; j++) {
            controllers[j].fill(popup);
        }
    }

    public void updateUI() {
        super.updateUI();
        if (controllers == null) {
            return;
        }

        for (int i = 0; i < controllers.length; i++) {
            controllers[i].updateUI();
        }
    }

    protected JComponent createAndBindItem() {
        final JToggleButton button =
            getButtonFactory().createSplitToggleButton(null);

        // the drop-down popup is attached once, on the first resize of the button
        button.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {

                if (button.getClientProperty("dropDownMenu") != null) {
                    return;
                }

                // The popup is made and stored as the button's "dropDownMenu" client property
                // once; the listener then removes itself, so later resizes do nothing.
                popup = getMenuFactory().createPopupMenu();
                popup.addPopupMenuListener(new PopupHandler());
                button.putClientProperty("dropDownMenu", popup);
                button.removeComponentListener(this);
            }
        });

        getProvider().bind(button);
        return button;
    }

    private void ensureHasControllers() {
        if (controllers == null) {
            controllers = createControllers();
        }
    }

    private MenuItemController[] createControllers() {
        Action[] actions = group.getActions();
        MenuItemController[] result = new MenuItemController[actions.length];

        for (int i = 0; i < actions.length; i++) {
            result[i] =
                factory.createController(actions[i], "toolpopup");
        }

        return result;
    }

    private static class DefaultActionHandler
        extends ActionPropertyChangeListener {
        public DefaultActionHandler(ActionGroupToolbarController controller,
            Action action) {
            super(controller, action);
        }

        protected void actionPropertyChanged(Object target, Action action,
            PropertyChangeEvent e) {
            // "defaultAction" rebinds the button; "actions" only discards the child controllers,
            // which the next popup opening recreates from group.getActions.
            if ("defaultAction".equals(e.getPropertyName())) {
                ((ActionGroupToolbarController) target).defaultChanged();
            } else if ("actions".equals(e.getPropertyName())) {
                ((ActionGroupToolbarController) target).disposeControllers();
            }
        }
    }

    private class PopupHandler implements PopupMenuListener {
        public PopupHandler() {
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
        }

        /**
         * Clearing on close keeps child components out of the popup between openings.
         */
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            popup.removeAll();
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Clears leftovers, fills from the controllers (recreated if the action list changed),
            // then invalidates and repaints so the popup shows the current actions.
            popup.removeAll();
            ActionGroupToolbarController.this.fill();
            popup.invalidate();
            popup.repaint();
        }
    }
}
