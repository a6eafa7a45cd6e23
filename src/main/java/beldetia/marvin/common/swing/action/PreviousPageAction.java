/*
 * A page-navigation action that relays each invocation to the listener's doPreviousPage callback.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PreviousPageAction extends MAction {
    private static final long serialVersionUID = 4673220119692827956L;
    private PagesActions.Listener listener;

    public PreviousPageAction(ResourceBundle rc, PagesActions.Listener p) {
        super("previousPage", rc.getString("previousPage"));
        listener = p;
    }

    /**
     * Handling the first page is up to the listener, since this action is never disabled here.
     */
    protected void doAction(ActionEvent ev) {
        listener.doPreviousPage();
    }
}
