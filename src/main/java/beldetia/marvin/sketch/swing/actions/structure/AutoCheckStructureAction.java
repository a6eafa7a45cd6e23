/*
 * Check-box action for the panel's automatic structure checking: on each "autoCheckStructure"
 * property change it mirrors the panel flag as its selected state, and triggering it flips that
 * flag.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AutoCheckStructureAction extends AbstractPropertyAction {

    public AutoCheckStructureAction(SketchPanel panel) {
        super(panel, "autoCheckStructure");
        init();
    }

    public AutoCheckStructureAction() {
        super("autoCheckStructure");
        init();
    }
    
    private void init() {
        // Not a radio item, so it toggles on its own like a check box.
        AbstractExtendedAction.setRadio(this, false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isAutoCheckStructure());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Inverts the current flag instead of setting it from the selected state.
        getPanel().setAutoCheckStructure(!getPanel().isAutoCheckStructure());
    }
}
