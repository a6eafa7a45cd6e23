/*
 * Toggle action that passes its selected state to the panel to show or hide R-groups.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RgroupsVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = -2468777584506170969L;

    private MolPanel molPanel;

	public RgroupsVisibleAction(ResourceBundle rc, MolPanel p) {
		super("rgroupsVisible", rc.getString("rgroupsLabel"));
		molPanel = p;
	}

	protected void doAction(ActionEvent ev) {
		// The panel receives the action's selection state rather than reading its own flag.
		molPanel.doSetRgroupsVisible(isSelected());
	}
}
