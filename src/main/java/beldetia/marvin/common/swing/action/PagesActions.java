/*
 * Builds the full set of page-navigation and page-fit actions around a single
 * PagesActions.Listener. Each action class forwards its invocation to the matching callback. The
 * constructor creates all nine actions and registers them with the Collaction base. It also keeps
 * them in fields, so the getters and createMenu hand out the same instances. One shared resource
 * bundle supplies every label, the menu title and the error dialog's text.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class PagesActions extends Collaction implements CommonStatusBar.PageActionProvider{

    /**
     * Callbacks implemented by the page view. Each method is called by exactly one action in this
     * package, for example doNextPage by NextPageAction.
     */
    public static interface Listener {
        void doFitPageWidth();

        void doFitPageHeight();

        void doFitPage();

        void doNextPage();

        void doPreviousPage();

        void doFirstPage();

        void doLastPage();

        void doGoToPageFromMenu();

        void doGoToPage();
    }

    /**
     * Loaded once per class and shared by all instances, the nine actions and the static error
     * dialog.
     */
    private static final ResourceBundle RESOURCES = BasicActions.getResourceBundle(PagesActions.class.getName());

    private MAction fitPageAction;
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction nextPageAction;
    private MAction previousPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;
    private MAction goToPageAction;

    /**
     * Each action is both added to the collection and stored in a field, so later lookups return
     * the registered instances, not new ones.
     */
    public PagesActions(Listener p) {
        add(fitPageAction = new FitPageAction(RESOURCES, p));
        add(fitPageWidthAction = new FitPageWidthAction(RESOURCES, p));
        add(fitPageHeightAction = new FitPageHeightAction(RESOURCES, p));
        add(nextPageAction = new NextPageAction(RESOURCES, p));
        add(previousPageAction = new PreviousPageAction(RESOURCES, p));
        add(firstPageAction = new FirstPageAction(RESOURCES, p));
        add(lastPageAction = new LastPageAction(RESOURCES, p));
        add(goToPageFromMenuAction = new GoToPageFromMenuAction(RESOURCES, p));
        add(goToPageAction = new GoToPageAction(RESOURCES, p));
    }

    public Action getPreviousPageAction() {
        return previousPageAction;
    }

    public Action getNextPageAction() {
        return nextPageAction;
    }

    public Action getFirstPageAction() {
        return firstPageAction;
    }

    public Action getLastPageAction() {
        return lastPageAction;
    }

    /**
     * Exposed only through this getter; createMenu adds goToPageFromMenuAction instead.
     */
    public Action getGoToPageAction() {
        return goToPageAction;
    }

    public JMenu createMenu() {
        return createMenu(false);
    }

    public JMenu createMenu(boolean inPopup) {
        // The third argument is the negation of inPopup, so popup and regular menus are built with
        // opposite settings.
        final JMenu menu = SwingUtil.createMenu(RESOURCES, "pages", !inPopup);
        // flags passed to addTo when the menu is shown as a popup
        final int f = inPopup ? 44 : 0;
        // Items appear in this order: three fit actions, a separator, then next, previous, first,
        // last and go-to.
        fitPageHeightAction.addTo(menu, f, null);
        fitPageWidthAction.addTo(menu, f, null);
        fitPageAction.addTo(menu, f, null);
        menu.addSeparator();
        nextPageAction.addTo(menu, f, null);
        previousPageAction.addTo(menu, f, null);
        firstPageAction.addTo(menu, f, null);
        lastPageAction.addTo(menu, f, null);
        goToPageFromMenuAction.addTo(menu, f, null);
        return menu;
    }

    /**
     * Shows a modal error dialog whose message and title come from the "errorMessage" and
     * "errorTitle" resources. The dialog is placed relative to the given component.
     */
    public static void showErrorMessageDialog(Component c) {
        JOptionPane.showMessageDialog(c,
            RESOURCES.getString("errorMessage"),
            RESOURCES.getString("errorTitle"),
            JOptionPane.ERROR_MESSAGE);
    }
}
