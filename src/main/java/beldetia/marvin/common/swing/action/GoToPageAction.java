/*
 * An action that calls the listener's doGoToPage each time it fires; PagesActions exposes it
 * through a getter instead of its menu.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class GoToPageAction extends MAction {
    private static final long serialVersionUID = -7858641031616550948L;
    private PagesActions.Listener listener;

    public GoToPageAction(ResourceBundle rc, PagesActions.Listener p) {
        super("goToPage", rc.getString("goToPage"));
        listener = p;
    }

    /**
     * The listener handles choosing and showing the target page.
     */
    protected void doAction(ActionEvent ev) {
        listener.doGoToPage();
    }
}
