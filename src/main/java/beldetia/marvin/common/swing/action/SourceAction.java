/*
 * Menu action that asks the panel to show the source of its content.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SourceAction extends MAction {
    private static final long serialVersionUID = 1852497627497555650L;

    private MolPanel molPanel;

	public SourceAction(ResourceBundle rc, MolPanel p) {
		// The key "source" is both the command name and the label key.
		super("source", rc.getString("source"));
		molPanel = p;
	}

	protected void doAction(ActionEvent ev) {
		molPanel.doSource();
	}

} // class SourceAction
