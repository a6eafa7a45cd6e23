/*
 * Menu action that asks the panel to reset its view.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ResetViewAction extends MAction {
    private static final long serialVersionUID = -6306396181328935864L;

    private MolPanel molPanel;

	public ResetViewAction(ResourceBundle rc, MolPanel p) {
		// The key "resetView" is both the command name and the label key; a missing key makes
		// getString throw MissingResourceException.
		super("resetView", rc.getString("resetView"));
		molPanel = p;
	}

	protected void doAction(ActionEvent ev) {
		molPanel.doResetView();
	}

} // class ResetViewAction
