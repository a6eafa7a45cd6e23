/*
 * A page-layout action that routes each invocation to doFitPageHeight on the PagesActions.Listener
 * passed in at construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class FitPageHeightAction extends MAction {
    private static final long serialVersionUID = 5842734655823871340L;
    private PagesActions.Listener listener;

    public FitPageHeightAction(ResourceBundle rc, PagesActions.Listener p) {
        super("fitPageHeight", rc.getString("fitPageHeight"));
        listener = p;
    }

    /**
     * The listener decides how the height fit is computed; nothing here inspects the page.
     */
    protected void doAction(ActionEvent ev) {
        listener.doFitPageHeight();
    }
}
