/*
 * A toggle action that shows or hides ligand error marks on the panel and keeps its checked state
 * tied to MolPanel's flag.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LigandErrorVisibleAction extends ToggleButtonAction {
    /**
     * Used both as the action command and as the resource key for the label.
     */
    private static final String ID = "ligandErrorVisible";
    private static final long serialVersionUID = -8738526274553207116L;
    private final MolPanel molPanel;

    /**
     * Creates a new LigandErrorVisibleAction object.
     */
    public LigandErrorVisibleAction(ResourceBundle rc, MolPanel p) {
        super(ID, rc.getString(ID));
        molPanel = p;
        // Copies the panel's current flag into the toggle, so the button starts out matching what
        // the panel displays.
        setSelected(molPanel.isLigandErrorVisible());
    }

    protected void doAction(ActionEvent ev) {
        // Writes the new selection straight back to the panel.
        molPanel.setLigandErrorVisible(isSelected());
    }
}
