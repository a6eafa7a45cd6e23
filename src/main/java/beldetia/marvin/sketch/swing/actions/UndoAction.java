/*
 * Action that runs undo on the sketch panel and stays enabled only while an editor exists and
 * reports that undo is available.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * {@link SketchAction} for undo.
 */
public class UndoAction extends AbstractContextAction {

    private static final long serialVersionUID = -1387890292048603216L;


    /**
     * Creates a new instance of UndoAction
     */
    public UndoAction() {
    }

    /**
     * Creates a new instance of UndoAction.
     */
    public UndoAction(SketchPanel sketchPanel) {
        super(sketchPanel);
        update();
    }

    private void update() {
        setEnabled(getEditor() != null && getEditor().isUndoEnabled());
    }

    @Override
    public void stateChanged(SketchChangeEvent event) {
        // A null event is treated as a refresh request. Events of any type other than 0 leave the
        // enabled state unchanged.
        if (event == null || event.getType() == 0) {
            update();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Without a panel the trigger does nothing.
        if (getPanel() != null) {
            getPanel().undo();
        }
    }
}
