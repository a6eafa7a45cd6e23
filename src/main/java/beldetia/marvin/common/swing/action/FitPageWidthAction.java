/*
 * A page-layout action that routes each invocation to doFitPageWidth on the PagesActions.Listener
 * passed in at construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FitPageWidthAction extends MAction {
    private static final long serialVersionUID = -6328803967122950022L;
    private PagesActions.Listener listener;

    public FitPageWidthAction(ResourceBundle rc, PagesActions.Listener p) {
        super("fitPageWidth", rc.getString("fitPageWidth"));
        listener = p;
    }

    /**
     * The width fit is computed by the listener; this action only relays the event.
     */
    protected void doAction(ActionEvent ev) {
        listener.doFitPageWidth();
    }
}
