/*
 * A toggle action that passes its checked state to MolPanel.setRLogicVisible whenever it fires.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RLogicVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 6757978028071105603L;
    private MolPanel molPanel;

    public RLogicVisibleAction(ResourceBundle rc, MolPanel p) {
        // The label key "rlogicVisibleLabel" differs from the command name "rlogicVisible".
        super("rlogicVisible", rc.getString("rlogicVisibleLabel"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // The panel's state is not read back into the toggle, so the two can disagree until the
        // first click.
        molPanel.setRLogicVisible(isSelected());
    }
}
