/*
 * Sketch-mode action whose only job is to build a LassoSelectSM tool; AbstractSketchModeAction
 * decides when that tool is created and installed.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.LassoSelectSM;

public class LassoSelectModeAction extends AbstractSketchModeAction {

    private static final long serialVersionUID = 6760265050777614385L;
    
    public LassoSelectModeAction() {
        
    }
    
    public LassoSelectModeAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected EditorTool createSketchMode() {
        // The editor and panel are passed in at creation time, so each mode instance is bound to
        // them.
        return new LassoSelectSM(getEditor(), getPanel());
    }

}
