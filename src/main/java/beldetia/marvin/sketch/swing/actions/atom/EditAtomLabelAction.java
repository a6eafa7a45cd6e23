/*
 * Switches the sketch panel into the label-editing tool. createSketchMode builds a LabelEditorSM
 * over the panel's editor, isModeSelected reports whether such a tool is active, and
 * actionPerformed runs the inherited mode switch and then repaints the canvas.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.LabelEditorSM;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditAtomLabelAction extends AbstractSketchModeAction implements PopupActionProvider {

    private static final long serialVersionUID = -3731374281881433559L;

    public EditAtomLabelAction() {
        super();
    }


    public EditAtomLabelAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected EditorTool createSketchMode() {
        // The panel fills two constructor arguments of LabelEditorSM.
        return new LabelEditorSM(getPanel().getEditor(), getPanel(), getPanel());
    }

    @Override
    protected boolean isModeSelected() {
        // Any active LabelEditorSM counts, not only one this action created.
        return getPanel().getTool() instanceof LabelEditorSM;
    }

    @Override
    public Action createLocalInstance(Context context) {
        // Popups reuse this instance with no per-atom binding.
        return this;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // Repaints after the switch so the canvas reflects the new tool at once.
        getPanel().getCanvas().repaint();
    }
}
