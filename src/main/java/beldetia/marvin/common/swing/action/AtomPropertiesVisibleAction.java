/*
 * Toggle action that shows or hides atom properties on a MolPanel. Its label comes from bundle key
 * "atomPropertiesVisibleLabel", and each trigger passes the toggle's current selected state to
 * doSetAtomPropertiesVisible.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class AtomPropertiesVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 9003741237949886601L;
    private MolPanel molPanel;

    public AtomPropertiesVisibleAction(ResourceBundle rc, MolPanel p) {
        super("atomPropertiesVisible", rc.getString("atomPropertiesVisibleLabel"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doSetAtomPropertiesVisible(isSelected());
    }
}
