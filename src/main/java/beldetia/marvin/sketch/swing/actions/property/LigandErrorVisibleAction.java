/*
 * Toggles the panel's ligand error visibility as a non-radio action; there is no panel
 * constructor, so the panel is reached only through getPanel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class LigandErrorVisibleAction extends AbstractPropertyAction{

    public LigandErrorVisibleAction() {
        super("ligandErrorVisible");
        AbstractExtendedAction.setRadio(this, false);
    }

    public void actionPerformed(ActionEvent ae) {
        // Inverts the flag read from isLigandErrorVisible at trigger time.
        this.getPanel().setLigandErrorVisible(!this.getPanel().isLigandErrorVisible());
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.getPanel().isLigandErrorVisible());
    }
}
