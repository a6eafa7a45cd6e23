/*
 * Menu action that asks the panel to regenerate bonds.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RegenBondsAction extends MAction {
    private static final long serialVersionUID = 1671956482122727736L;

    private MolPanel molPanel;

	public RegenBondsAction(ResourceBundle rc, MolPanel p) {
		// The key "regenBonds" is both the command name and the label key; a missing key makes
		// getString throw MissingResourceException.
		super("regenBonds", rc.getString("regenBonds"));
		molPanel = p;
	}

	protected void doAction(ActionEvent ev) {
		molPanel.doRegenBonds();
	}

} // RegenBondsAction
