/*
 * Toggle action that switches whether the panel shows S-group attachment points.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SGroupAttachmentVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 971470953981730743L;

    private MolPanel molPanel;

	public SGroupAttachmentVisibleAction(ResourceBundle rc, MolPanel p) {
		super("sGroupAttachmentVisible", rc.getString("sGroupAttachmentVisibleLabel"));
		molPanel = p;
		// Starts selected, while doAction flips the panel's own flag instead of reading this
		// state.
		setSelected(true);
	}

	protected void doAction(ActionEvent ev) {
		// Inverts the panel's current value, so the toggle's selection and the panel stay matched
		// only if they start equal.
		molPanel.setSGroupAttachmentVisible(!molPanel.isSGroupAttachmentVisible());
	}
}
