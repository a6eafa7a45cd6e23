/*
 * Supplies a Swing submenu whose items come from a DynamicMenuProvider each time the menu opens.
 * getMenuItem wraps this action in a JMenu with a MenuHandler, which on menuSelected fetches the
 * provider's current actions and passes them to MenuUtil.fill with the row limit. setSketchPanel
 * forwards the panel to a panel-aware delegate. createLocalInstance asks a popup-capable delegate
 * for a context-bound instance and rewraps it when that instance is itself a dynamic menu.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu item provider for a menu whose content is fetched from the delegate {@link DynamicMenuProvider}
 * each time the menu is selected.
 */
public class CustomMenuAction extends AbstractSketchAction implements ComponentProvider.MenuItemProvider, PopupActionProvider {

    /**
     * Row limit handed to MenuUtil.fill; constructors without it use -1.
     */
    private int maxRowCount;

    private DynamicMenuProvider delegate;


    public CustomMenuAction(DynamicMenuProvider delegate) {
        this(delegate, -1);
    }

    public CustomMenuAction(DynamicMenuProvider delegate, int maxRowCount) {
        init(delegate, maxRowCount);
    }

    public CustomMenuAction(SketchPanel panel, DynamicMenuProvider delegate) {
        this(panel, delegate, -1);
    }

    public CustomMenuAction(SketchPanel panel, DynamicMenuProvider delegate, int maxRowCount) {
        super(panel);
        init(delegate, maxRowCount);
    }

    private void init(DynamicMenuProvider delegate, int maxRowCount) {
        this.delegate = delegate;
        this.maxRowCount = maxRowCount;
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        // Delegates that are not SketchPanelAware receive no panel.
        if (delegate instanceof SketchPanelAware) {
            ((SketchPanelAware)delegate).setSketchPanel(panel);
        }
    }

    /**
     * Choosing the menu header does nothing; items are built in MenuHandler.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // empty
    }

    public JMenuItem getMenuItem() {
        // JMenu takes its text and state from this action.
        final JMenu result =  new JMenu(this);
        // The handler keeps the delegate and row limit as they are when this menu is built.
        result.addMenuListener(new MenuHandler(maxRowCount, delegate));
        return result;
    }

    @Override
    public Action createLocalInstance(Context context) {
        if (delegate instanceof PopupActionProvider) {
            PopupActionProvider popupProvider = (PopupActionProvider)delegate;
            Action popupInstance = popupProvider.createLocalInstance(context);
            // A context instance that is itself a DynamicMenuProvider is wrapped in a new
            // CustomMenuAction with the same panel and row limit, so it still renders as a
            // submenu.
            if (popupInstance instanceof DynamicMenuProvider) {
                return new CustomMenuAction(getPanel(), (DynamicMenuProvider)popupInstance, maxRowCount);
            }
            // Any other result, null included, is returned unchanged.
            return popupInstance;
        }
        // A delegate without popup support means popups reuse this same instance.
        return this;
    }


    private static class MenuHandler implements MenuListener {
        private int maxRow;
        private DynamicMenuProvider provider;
        /**
         * Holds the actions from the most recent menuSelected.
         */
        private Action[] currentActions;

        public MenuHandler(int maxRow, DynamicMenuProvider provider) {
            this.maxRow = maxRow;
            this.provider = provider;
        }

        public void menuCanceled(MenuEvent e) {
            // empty
        }

        public void menuDeselected(MenuEvent e) {
            // empty
        }

        public void menuSelected(MenuEvent event) {
            JMenu menu = (JMenu)event.getSource();
            // Fetched on every opening, so the submenu shows the provider's state at that moment
            // rather than when the menu was built.
            Action[] actions = provider.getMenuItems();
            currentActions = actions;
            MenuUtil.fill(menu, Arrays.asList(currentActions), maxRow);

        }
    }

}
