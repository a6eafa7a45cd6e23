/*
 * A page-layout action that delegates each invocation to the listener's doFitPage callback;
 * PagesActions creates it along with its sibling page actions.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FitPageAction extends MAction {
    private static final long serialVersionUID = 6669726769323643061L;
    private PagesActions.Listener listener;

    public FitPageAction(ResourceBundle rc, PagesActions.Listener p) {
        super("fitPage", rc.getString("fitPage"));
        listener = p;
    }

    /**
     * Scaling is left entirely to the listener; this class only routes the event.
     */
    protected void doAction(ActionEvent ev) {
        listener.doFitPage();
    }
}
