/*
 * Sketch-mode action that builds a StructureSelectSM tool for the editor and panel;
 * AbstractSketchModeAction controls when the tool is created.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.StructureSelectSM;

public class MoleculeSelectModeAction extends AbstractSketchModeAction{

    private static final long serialVersionUID = -2030091986842956150L;
    
    public MoleculeSelectModeAction() {
        
    }
    
    public MoleculeSelectModeAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected EditorTool createSketchMode() {
        // Each call returns a new tool bound to the current editor and panel.
        return new StructureSelectSM(getEditor(), getPanel());
    }

}
