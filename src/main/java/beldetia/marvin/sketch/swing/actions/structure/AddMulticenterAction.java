/*
 * Popup action that runs an AddMulticenterCommand through the panel. It is enabled only while the
 * editor has a selection. Its popup instance comes from StructureActionUtil, given this action and
 * the editor.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.multicenter.AddMulticenterCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddMulticenterAction extends AbstractContextAction implements PopupActionProvider {

    public AddMulticenterAction(SketchPanel panel) {
        super(panel);
    }
    
    /**
     * Sets no enabled state itself; that waits for the first selection event.
     */
    public AddMulticenterAction() {
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stateChanged(SketchChangeEvent e) {
        // event type 0: selection change
        if(e.getType() == 0) {
            // Other event types leave the enabled state unchanged.
            setEnabled(getEditor().hasSelection());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        CallableSketchCommand command = new AddMulticenterCommand();
        getPanel().execute(command);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Action createLocalInstance(Context ignored) {
        // The context is ignored; the shared helper alone decides whether the popup shows this
        // action.
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }
}
