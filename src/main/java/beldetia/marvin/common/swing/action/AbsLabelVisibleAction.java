/*
 * Toggle action for the abs label display of a MolPanel. Its label comes from bundle key
 * "absLabelVisibleLabel", and each trigger passes the toggle's current selected state to
 * doSetAbsLabelVisible.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class AbsLabelVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 1816620439134386507L;
    private MolPanel molPanel;

    public AbsLabelVisibleAction(ResourceBundle rc, MolPanel p) {
        super("absLabelVisible", rc.getString("absLabelVisibleLabel"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doSetAbsLabelVisible(isSelected());
    }
}
