/*
 * A toggle action whose checked state is passed to MolPanel.doSetEzVisible each time the action
 * fires.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class EzVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 340430353415751054L;
    private MolPanel molPanel;

    public EzVisibleAction(ResourceBundle rc, MolPanel p) {
        super("ezVisible", rc.getString("ezVisibleLabel"));
        molPanel = p;
    }

    /**
     * Forwards the toggle's current selection. The constructor never reads the panel's state, so
     * the button and the panel can start out of step.
     */
    protected void doAction(ActionEvent ev) {
        molPanel.doSetEzVisible(isSelected());
    }
}
