/*
 * Sketch-mode action that puts the panel into the HashedModeSM tool and reports selection by type.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.HashedModeSM;

import java.awt.event.ActionEvent;

public class HashedModeAction extends AbstractSketchModeAction {

    private static final long serialVersionUID = 6735851912789069476L;
    
    public HashedModeAction() {
    }

    public HashedModeAction(SketchPanel panel) {
        super(panel);
    }
    
    @Override
    protected EditorTool createSketchMode() {
        return new HashedModeSM(getEditor(), getPanel());
    }
    
    @Override
    protected boolean isModeSelected() {
        // Uses instanceof, so a subclass of HashedModeSM also counts as selected.
        return getPanel().getTool() instanceof HashedModeSM;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
    }
    
}
