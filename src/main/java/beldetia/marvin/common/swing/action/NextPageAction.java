/*
 * A page-navigation action that forwards each invocation to doNextPage on the
 * PagesActions.Listener it holds.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class NextPageAction extends MAction {
    private static final long serialVersionUID = -4811391871831334558L;
    private PagesActions.Listener listener;

    public NextPageAction(ResourceBundle rc, PagesActions.Listener p) {
        super("nextPage", rc.getString("nextPage"));
        listener = p;
    }

    /**
     * Whether a next page exists is left to the listener; this action is not disabled at the last
     * page.
     */
    protected void doAction(ActionEvent ev) {
        listener.doNextPage();
    }
}
