/*
 * A non-radio action that mirrors the panel's lone-pair visibility: the selected state comes from
 * getLonePairsVisible, and a trigger writes its negation through setLonePairsVisible.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class LonePairsVisibleAction extends AbstractPropertyAction {
    private static final String LONE_PAIRS_VISIBLE = "lonePairsVisible";

    public LonePairsVisibleAction(SketchPanel panel) {
        super(panel, LONE_PAIRS_VISIBLE);
        this.init();
        // With a panel supplied, the initial selection is copied from it right after the non-radio
        // flag is set.
        this.propertyChanged();
    }

    public LonePairsVisibleAction() {
        super(LONE_PAIRS_VISIBLE);
        this.init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.getPanel().getLonePairsVisible());
    }

    public void actionPerformed(ActionEvent ae) {
        // The getter is called again on each trigger, so a true value yields false.
        this.getPanel().setLonePairsVisible(!this.getPanel().getLonePairsVisible());
    }
}
