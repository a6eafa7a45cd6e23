/*
 * Toggle action for the panel's MP label visibility: isSelected wraps isMPVisible, propertyChanged
 * copies that value into the selected state, and actionPerformed writes its inverse.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class MPLabelsVisibleAction extends AbstractPropertyAction {
    private static final String MP_VISIBLE = "mpVisible";

    public MPLabelsVisibleAction(SketchPanel panel) {
        super(panel, MP_VISIBLE);
        this.init();
        // Syncing after init means the selected flag matches isMPVisible as soon as construction
        // ends.
        this.propertyChanged();
    }

    public MPLabelsVisibleAction() {
        super(MP_VISIBLE);
        this.init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.isSelected());
    }

    private boolean isSelected() {
        return this.getPanel().isMPVisible();
    }

    public void actionPerformed(ActionEvent ae) {
        // If isMPVisible returns false, setMPVisible receives true.
        this.getPanel().setMPVisible(!this.isSelected());
    }
}
