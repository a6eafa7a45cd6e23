/*
 * A page-navigation action that passes each invocation to the doFirstPage callback of the
 * PagesActions.Listener it was built with.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FirstPageAction extends MAction {
    private static final long serialVersionUID = -8309895515387900365L;
    private PagesActions.Listener listener;

    public FirstPageAction(ResourceBundle rc, PagesActions.Listener p) {
        super("firstPage", rc.getString("firstPage"));
        listener = p;
    }

    /**
     * The listener does all the paging work; this action keeps no page state.
     */
    protected void doAction(ActionEvent ev) {
        listener.doFirstPage();
    }
}
