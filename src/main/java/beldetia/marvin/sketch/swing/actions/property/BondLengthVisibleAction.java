/*
 * Toggles bond-length display on the sketch panel as a checkbox-style action whose selected state
 * mirrors the panel's isBondLengthVisible flag.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class BondLengthVisibleAction extends AbstractPropertyAction {
    private static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";

    public BondLengthVisibleAction(SketchPanel panel) {
        super(panel, BOND_LENGTH_VISIBLE);
        // Only the panel constructor reads panel state, and here it does so before init sets the
        // non-radio flag.
        this.propertyChanged();
        this.init();
    }

    /**
     * Constructor.
     */
    public BondLengthVisibleAction() {
        super(BOND_LENGTH_VISIBLE);
        this.init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return this.getPanel().isBondLengthVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.isSelected());
    }

    public void actionPerformed(ActionEvent ae) {
        // Passes the negation of the live flag, so a true value becomes false and a false one
        // becomes true.
        this.getPanel().setBondLengthVisible(!this.isSelected());
    }
}
