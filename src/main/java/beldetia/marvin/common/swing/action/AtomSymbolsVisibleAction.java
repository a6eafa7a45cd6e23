/*
 * Toggle action that shows or hides atom symbols on a MolPanel. Its label comes from bundle key
 * "atomSymbolsVisibleLabel", and each trigger passes the current selected state to
 * doSetAtomSymbolsVisible.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class AtomSymbolsVisibleAction extends ToggleButtonAction {
    private static final long serialVersionUID = -2408600855348430602L;
    private MolPanel molPanel;

    public AtomSymbolsVisibleAction(ResourceBundle rc, MolPanel p) {
        super("atomSymbolsVisible", rc.getString("atomSymbolsVisibleLabel"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doSetAtomSymbolsVisible(isSelected());
    }
}
