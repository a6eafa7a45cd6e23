/*
 * Action that shows or hides the sketch grid by flipping the grid-visible flag in the user
 * settings and then repainting the canvas. It watches the sketchGridVisible property and, on each
 * change, copies the settings flag into its non-radio selected state.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * {@link SketchAction} that shows or hides the grid.
 */
public class ToggleGridAction extends AbstractPropertyAction {

    private static final long serialVersionUID = 8003754236572354430L;

    /**
     * Creates a new instance of ToggleGridAction.
     */
    public ToggleGridAction() {
        super("sketchGridVisible");
        init();
    }

    /**
     * Creates a new instance of ToggleGridAction.
     */
    public ToggleGridAction(SketchPanel panel) {
        super(panel, "sketchGridVisible");
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    @Override
    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isGridVisible());
    }

    private boolean isGridVisible() {
        return getUserSettings().isGridVisible();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Reads the current settings value and stores its negation, so two triggers in a row
        // restore the original grid state.
        getUserSettings().setGridVisible(!isGridVisible());
        getCanvas().repaint();
    }

}
