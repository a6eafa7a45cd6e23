/*
 * Runs a hydrogenize command through the panel's command execution. The popup entry is offered
 * only when StructureActionUtil sees everything selected, or a simple-molecule selection with at
 * least one atom.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.HydrogenizeCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class HydrogenizeAction extends AbstractSketchAction implements PopupActionProvider {

    public HydrogenizeAction() {
    }

    public HydrogenizeAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        RunnableSketchCommand cmd = new HydrogenizeCommand();
        getPanel().execute(cmd);
    }

    @Override
    public Action createLocalInstance(Context context) {
        // A null result leaves this entry out of the popup.
        return StructureActionUtil.createLocalInstance(
        		this, this.getEditor());
    }

}
