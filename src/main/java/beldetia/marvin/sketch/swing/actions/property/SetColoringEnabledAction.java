/*
 * Toggles the panel's set coloring flag as a non-radio action whose selected state is read from
 * isSetColoringEnabled.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class SetColoringEnabledAction extends AbstractPropertyAction{
    private static final String SET_COLORING_ENABLED = "setColoringEnabled";

    public SetColoringEnabledAction(SketchPanel panel) {
        super(panel, SET_COLORING_ENABLED);
        init();
        // Runs after init, so the action starts selected exactly when the panel's flag is true.
        propertyChanged();
    }

    /**
     * Constructor.
     */
    public SetColoringEnabledAction() {
        super(SET_COLORING_ENABLED);
        // No panel is passed here, so the flag is not read during construction.
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.getPanel().isSetColoringEnabled());
    }

    public void actionPerformed(ActionEvent ae) {
        // setSetColoringEnabled receives the negation of the current flag.
        this.getPanel().setSetColoringEnabled(!this.getPanel().isSetColoringEnabled());
    }
}
