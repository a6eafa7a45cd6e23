/*
 * A toggle action for showing lone pairs. Each time it fires, it copies its checked state into
 * MolPanel.setLonePairsVisible.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LonePairsVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = 2824849535133199142L;
    private MolPanel molPanel;

    public LonePairsVisibleAction(ResourceBundle rc, MolPanel p) {
        // The command is "lonePairsVisible", but the label is looked up under the separate key
        // "lonePairsVisibleLabel".
        super("lonePairsVisible", rc.getString("lonePairsVisibleLabel"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // Calls the plain setter rather than a do-prefixed panel method, unlike several sibling
        // toggles.
        molPanel.setLonePairsVisible(isSelected());
    }
}
