/*
 * Toggles the panel's clean H option, read through getCleanHOption, as a non-radio action whose
 * selected state follows that boolean.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class Clean2DWedgeHOptionAction extends AbstractPropertyAction {
    private static final String ADD_HYDROGENS_TO_CHIRAL_ATOMS = "cleanHOption";

    public Clean2DWedgeHOptionAction() {
        super(ADD_HYDROGENS_TO_CHIRAL_ATOMS);
        // Without a panel, only the non-radio flag is set, and no panel state is read.
        this.init();
    }

    public Clean2DWedgeHOptionAction(SketchPanel panel) {
        super(panel, ADD_HYDROGENS_TO_CHIRAL_ATOMS);
        this.init();
        this.propertyChanged();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    /**
     * Reads the live panel value on every call, so syncing and toggling use the same source.
     */
    private boolean isSelected() {
        return this.getPanel().getCleanHOption();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.isSelected());
    }

    public void actionPerformed(ActionEvent ae) {
        // If getCleanHOption returns true, setCleanHOption receives false.
        this.getPanel().setCleanHOption(!this.isSelected());
    }
}
