/*
 * Action that toggles the sketch panel's status bar through doSetStatusBarVisible and shows the
 * current visibility as a non-radio selected state, refreshed whenever the statusBarVisible
 * property changes.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleStatusBarAction extends AbstractPropertyAction {

    private static final long serialVersionUID = 5048815510086394750L;
    private static final String STATUS_BAR_VISIBLE = "statusBarVisible";

    public ToggleStatusBarAction() {
        super(STATUS_BAR_VISIBLE);
        init();
    }

    public ToggleStatusBarAction(SketchPanel sketchPanel) {
        super(sketchPanel, STATUS_BAR_VISIBLE);
        init();
        // The panel constructor reads the current visibility once, so the selected state is
        // correct before any statusBarVisible change fires.
        propertyChanged();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isStatusBarVisible());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doSetStatusBarVisible(!getPanel().isStatusBarVisible());
    }
}
