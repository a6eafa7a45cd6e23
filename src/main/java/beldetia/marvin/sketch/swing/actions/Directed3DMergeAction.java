/*
 * Runs a directed 3D merge on the current document using the canvas's view transform, and is
 * enabled only while the editor reports that directed merge is possible. The enabled state is
 * refreshed on sketch change events of type 0. Popups receive this same shared instance when it is
 * enabled, and null otherwise.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.structure.merge.DirectedMergeCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.CTransform3D;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class Directed3DMergeAction extends AbstractContextAction implements PopupActionProvider {
    
    private static final long serialVersionUID = 6939207630637026352L;
    
    public Directed3DMergeAction() {}
    
    public Directed3DMergeAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }
    
    public void actionPerformed(ActionEvent e) {
        if (!isEnabled()) {
            return;
        }
        // The view transform is read when the action fires, so the merge uses the orientation
        // shown at that moment.
        CTransform3D viewTransform = getPanel().getCanvas().getPainter().getTransformations().getViewTransform();
        new DirectedMergeCommand(getPanel(), getDocument(), viewTransform).execute(getEditor().getContext());
        getPanel().repaint();
    }

    private void update() {
        setEnabled(getEditor().isDirectedMergeEnabled());
    }
    
    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            update();
        }
    }

    
    public Action createLocalInstance(Context ignored) {
        // The context is ignored; the enabled state alone decides the result.
        if (isEnabled()) {
            return this;
        } else {
            return null;
        }
    }
}
