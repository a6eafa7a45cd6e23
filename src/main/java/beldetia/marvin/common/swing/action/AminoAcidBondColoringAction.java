/*
 * Toggle action for amino acid bond coloring on a MolPanel, labelled from bundle key
 * "aminoAcidBondColoring". Each trigger forwards isSelected() to setAminoAcidBondColoring.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class AminoAcidBondColoringAction extends ToggleButtonAction {
    private static final long serialVersionUID = 2146042075966145352L;

    private MolPanel molPanel;

    public AminoAcidBondColoringAction(ResourceBundle rc, MolPanel mp) {
        super("aminoAcidBondColoring", rc.getString("aminoAcidBondColoring"));
        molPanel = mp;
        // The toggle starts checked, so it shows the coloring as on before the user first clicks
        // it.
        setSelected(true);
    }

    protected void doAction(ActionEvent ev) {
        molPanel.setAminoAcidBondColoring(isSelected());
    }
}
