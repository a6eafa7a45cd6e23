/*
 * Toggle action that passes its selected state to the panel to turn set coloring on or off.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SetColoringEnabledAction extends ToggleButtonAction {
    private static final long serialVersionUID = -1319414560877155411L;

    private MolPanel molPanel;

	public SetColoringEnabledAction(ResourceBundle rc, MolPanel p) {
		super("setColoringEnabled", rc.getString("setColoringLabel"));
		molPanel = p;
	}

	protected void doAction(ActionEvent ev) {
		// The panel receives the action's selection state rather than reading its own flag.
		molPanel.doSetSetColoringEnabled(isSelected());
	}
}
