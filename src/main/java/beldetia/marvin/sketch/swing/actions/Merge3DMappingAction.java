/*
 * Sketch-mode action that builds a MergeAssignSM tool from the editor, the panel, the painter's
 * coordinate transformations and the panel's automatic-reaction setting.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.MergeAssignSM;

public class Merge3DMappingAction extends AbstractSketchModeAction {

    private static final long serialVersionUID = 217086574498967144L;

    public Merge3DMappingAction() {
        
    }
    
    public Merge3DMappingAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected EditorTool createSketchMode() {
        // Both values are read each time a mode is created, so the tool sees the painter and
        // setting current at that moment rather than when the action was constructed.
        MolPainterTransformations transformations =  getPanel().getCanvas().getPainter().getTransformations();
        boolean automaticReactionCalculation = getPanel().isAutomaticReactionEnabled();
        return new MergeAssignSM(getEditor(),  getPanel(), transformations, automaticReactionCalculation);
    }

}
