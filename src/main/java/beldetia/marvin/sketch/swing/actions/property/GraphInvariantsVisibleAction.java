/*
 * Toggles the panel's grinv visibility flag; the selected state is taken from isGrinvVisible, and
 * a trigger calls doSetGrinvVisible with the opposite value.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class GraphInvariantsVisibleAction extends AbstractPropertyAction{
    private static final String GRINV_VISIBLE = "grinvVisible";

    public GraphInvariantsVisibleAction() {
        super(GRINV_VISIBLE);
        this.init();
    }

    public GraphInvariantsVisibleAction(SketchPanel panel) {
        super(panel, GRINV_VISIBLE);
        this.init();
        // Only this constructor reads panel state, and it does so after init has set the non-radio
        // flag.
        this.propertyChanged();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected(){
        return this.getPanel().isGrinvVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.isSelected());
    }

    public void actionPerformed(ActionEvent ae) {
        // The write goes through doSetGrinvVisible, and the value is the negation of the current
        // flag, so true becomes false.
        this.getPanel().doSetGrinvVisible(!this.isSelected());
    }
}
