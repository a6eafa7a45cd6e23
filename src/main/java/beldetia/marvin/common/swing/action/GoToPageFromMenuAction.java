/*
 * An action that forwards each invocation to doGoToPageFromMenu; it is the go-to entry
 * PagesActions places in its Pages menu.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class GoToPageFromMenuAction extends MAction {
    private static final long serialVersionUID = 7252613560622573839L;
    private PagesActions.Listener listener;

    public GoToPageFromMenuAction(ResourceBundle rc, PagesActions.Listener p) {
        super("goToPageFromMenu", rc.getString("goToPageFromMenu"));
        listener = p;
    }

    /**
     * This uses a callback separate from doGoToPage, so the listener can treat menu-driven jumps
     * differently.
     */
    protected void doAction(ActionEvent ev) {
        listener.doGoToPageFromMenu();
    }
}
