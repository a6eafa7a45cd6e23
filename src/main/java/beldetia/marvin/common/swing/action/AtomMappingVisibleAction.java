/*
 * Toggle action that shows or hides atom mapping on a MolPanel. Its label comes from bundle key
 * "atomMappingVisibleLabel", and each trigger passes the current selected state to
 * doSetAtomMappingVisible.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class AtomMappingVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = -8384924597348021665L;
    private MolPanel molPanel;

    public AtomMappingVisibleAction(ResourceBundle rc, MolPanel p) {
        super("atomMappingVisible", rc.getString("atomMappingVisibleLabel"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doSetAtomMappingVisible(isSelected());
    }
}
