/*
 * Sketch-mode action that switches the panel to a BoldModeSM tool. It counts as selected whenever
 * the panel's current tool is any BoldModeSM instance.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.BoldModeSM;
import beldetia.marvin.sketch.tool.EditorTool;

import java.awt.event.ActionEvent;

public class BoldModeAction extends AbstractSketchModeAction {

	private static final long serialVersionUID = 6883081493546003395L;

	public BoldModeAction() {
        super();
    }

    public BoldModeAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected EditorTool createSketchMode() {
        return new BoldModeSM(getEditor(), getPanel());
    }

    @Override
    protected boolean isModeSelected() {
        // Any BoldModeSM counts, because this mode carries no parameters to compare.
        return getPanel().getTool() instanceof BoldModeSM;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The override only delegates to the superclass.
        super.actionPerformed(e);
    }

}
