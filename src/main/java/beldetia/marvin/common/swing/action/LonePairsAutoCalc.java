/*
 * A toggle action whose selection sets whether the panel calculates lone pairs automatically,
 * through MolPanel.doSetLonePairsAutoCalc.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LonePairsAutoCalc extends ToggleButtonAction {
    private static final long serialVersionUID = -3715817245829175950L;
    private MolPanel molPanel;

    public LonePairsAutoCalc(ResourceBundle rc, MolPanel p) {
        super("lonePairsAutoCalc", rc.getString("lonePairsAutoCalc"));
        molPanel = p;
    }

    /**
     * The selection is passed on unchanged. Nothing copies the panel's setting into the button at
     * construction, so the initial checked state comes from the superclass.
     */
    protected void doAction(ActionEvent ev) {
        molPanel.doSetLonePairsAutoCalc(isSelected());
    }
}
