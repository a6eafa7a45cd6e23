/*
 * Toggle action that shows or hides bond lengths on a MolPanel. Its label comes from bundle key
 * "bondLengthVisibleLabel", and each trigger passes the current selected state to
 * doSetBondLengthVisible.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class BondLengthVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 7001466790767040357L;
    private MolPanel molPanel;

    public BondLengthVisibleAction(ResourceBundle rc, MolPanel p) {
        super("bondLengthVisible", rc.getString("bondLengthVisibleLabel"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doSetBondLengthVisible(isSelected());
    }
}
