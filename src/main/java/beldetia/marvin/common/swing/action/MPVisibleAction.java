/*
 * A toggle action whose checked state is sent to MolPanel.doSetMPVisible whenever it fires.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class MPVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 7882612131926813307L;
    private MolPanel molPanel;

    public MPVisibleAction(ResourceBundle rc, MolPanel p) {
        // The label comes from "mpVisibleLabel", not from the command name.
        super("mpVisible", rc.getString("mpVisibleLabel"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // The toggle does not start from the panel's state; only later clicks bring the two into
        // agreement.
        molPanel.doSetMPVisible(isSelected());
    }
}
