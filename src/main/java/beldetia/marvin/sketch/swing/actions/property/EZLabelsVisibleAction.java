/*
 * Keeps a non-radio action in step with the panel's Ez label visibility and flips that visibility
 * when the action is triggered.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class EZLabelsVisibleAction extends AbstractPropertyAction {
    private static final String EZ_VISIBLE = "EZVisible";

    public EZLabelsVisibleAction(SketchPanel panel) {
        super(panel, EZ_VISIBLE);
        this.init();
        // propertyChanged runs after init, so the action starts selected exactly when isEzVisible
        // returns true.
        this.propertyChanged();
    }

    public EZLabelsVisibleAction() {
        super(EZ_VISIBLE);
        this.init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return this.getPanel().isEzVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.isSelected());
    }

    public void actionPerformed(ActionEvent ae) {
        // Passes the inverse of isEzVisible, so visible labels are hidden and hidden ones are
        // shown.
        this.getPanel().setEzVisible(!this.isSelected());
    }
}
