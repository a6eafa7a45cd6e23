package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Forwards to the shared page listener; the label comes from the "lastPage" key.
 */
public class LastPageAction extends MAction {
    private static final long serialVersionUID = -2399863494712636623L;
    private PagesActions.Listener listener;

    public LastPageAction(ResourceBundle rc, PagesActions.Listener p) {
        super("lastPage", rc.getString("lastPage"));
        listener = p;
    }

    protected void doAction(ActionEvent ev) {
        listener.doLastPage();
    }
}
