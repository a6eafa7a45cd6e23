/*
 * A check-style toggle for showing absolute labels that mirrors the panel's absLabelVisible flag.
 * It listens to the "absLabelVisible" property and flips the flag when clicked.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AbsoluteLabelsVisibleAction extends AbstractPropertyAction{
    private static final String ABS_LABEL_VISIBLE = "absLabelVisible";

    public AbsoluteLabelsVisibleAction(SketchPanel panel) {
        super(panel,ABS_LABEL_VISIBLE);
        init();
        // Only the panel constructor syncs the check state at once; the no-arg form waits for the
        // next propertyChanged.
        propertyChanged();
    }

    public AbsoluteLabelsVisibleAction() {
        super(ABS_LABEL_VISIBLE);
        init();
    }

    private void init(){
        // Passing false makes this a plain on/off toggle rather than a radio item.
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return getPanel().isAbsLabelVisible();
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public void actionPerformed(ActionEvent e) {
        // The inverse is taken from the panel's current value, not the action's own check flag.
        getPanel().setAbsLabelVisible(!isSelected());
    }
}
