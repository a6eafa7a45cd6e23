/*
 * A non-radio toggle bound to the panel's SGroup attachment visibility: propertyChanged sets the
 * selected state from isSGroupAttachmentVisible, and actionPerformed writes the inverse.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Toggles the visibility of SGroup attachment points.
 */
public class SGroupAttachmentVisibleAction extends AbstractPropertyAction {

    /**
     * This name constant is public, unlike the private ones in the other toggle actions, so code
     * outside the class can use the same property name.
     */
    public static final String SGROUP_ATTACHMENT_VISIBLE = "sGroupAttachmentVisible";

    public SGroupAttachmentVisibleAction(SketchPanel panel) {
        super(panel, SGROUP_ATTACHMENT_VISIBLE);
        this.init();
        // The selected state is synced only when a panel is given, after init marks the action
        // non-radio.
        this.propertyChanged();
    }

    /**
     * Constructor.
     */
    public SGroupAttachmentVisibleAction() {
        super(SGROUP_ATTACHMENT_VISIBLE);
        this.init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, this.getPanel().isSGroupAttachmentVisible());
    }

    public void actionPerformed(ActionEvent ae) {
        // The flag is read at trigger time, so true becomes false.
        this.getPanel().setSGroupAttachmentVisible(!this.getPanel().isSGroupAttachmentVisible());
    }
}
