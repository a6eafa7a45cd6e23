/*
 * Keeps a non-radio action in step with the panel's R-group visibility and flips that visibility
 * on each trigger.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class RGroupsVisibleAction extends AbstractPropertyAction {
    private static final String RGROUPS_VISIBLE = "rgroupsVisible";

    public RGroupsVisibleAction(SketchPanel panel) {
        super(panel, RGROUPS_VISIBLE);
        this.init();
        // The initial selection comes from isRgroupsVisible once init has run.
        this.propertyChanged();
    }

    /**
     * Constructor.
     */
    public RGroupsVisibleAction() {
        super(RGROUPS_VISIBLE);
        // This constructor reads no panel state, so the selected state is set only by later
        // propertyChanged calls.
        this.init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return this.getPanel().isRgroupsVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.isSelected());
    }

    public void actionPerformed(ActionEvent ae) {
        // Passes the inverse of the current flag, so visible R-groups become hidden.
        this.getPanel().setRgroupsVisible(!this.isSelected());
    }
}
