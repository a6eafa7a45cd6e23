/*
 * Executes a DeHydrogenizeCommand on the panel each time it is triggered. It has no enabling logic
 * of its own. Its popup instance is whatever StructureActionUtil returns for this action and the
 * editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.DeHydrogenizeCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DehydrogenizeAction extends AbstractSketchAction implements PopupActionProvider {

    public DehydrogenizeAction() {
    }
    
    public DehydrogenizeAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        RunnableSketchCommand cmd = new DeHydrogenizeCommand();
        getPanel().execute(cmd);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Action createLocalInstance(Context context) {
        // The context is ignored; the same helper used by AddMulticenterAction decides whether the
        // popup shows this action.
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }
}
