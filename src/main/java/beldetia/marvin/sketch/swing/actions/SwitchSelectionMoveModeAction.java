package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * {@link SketchAction} that changes the selection transform mode.
 */
public class SwitchSelectionMoveModeAction extends AbstractPropertyAction {

    private static final long serialVersionUID = -5013401074204493207L;

    /**
     * Creates a new instance of SwitchSelectionMoveModeAction
     */
    public SwitchSelectionMoveModeAction(SketchPanel sketchPanel) {
        super(sketchPanel, "selectionChanged");
        // Computes the enabled state right away, since no property change has fired yet; the
        // no-argument constructor skips this because it has no panel to ask.
        propertyChanged();
        init();
    }

    public SwitchSelectionMoveModeAction() {
        super("selectionChanged");
        init();
    }

    private void init() {
        // Keeps this action out of popup menus while it is disabled.
        putValue("DisabledActionVisibleInPopup", Boolean.FALSE);
    }

    @Override
    protected void propertyChanged() {
        // enabled only while selection transform mode 0 is enabled
        setEnabled(getPanel().isSelectionTransformModeEnabled(0));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Steps the panel to its next selection transform mode.
        getPanel().nextSelectionTransformMode();
    }
}
