/*
 * Builds a multicenter bond from the current selection by executing a CreateMulticenterBondCommand
 * on the panel. It is enabled only while the editor has a selection, and the popup offers this
 * same instance only while it is enabled.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.multicenter.CreateMulticenterBondCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CreateMarkushAction extends AbstractContextAction implements PopupActionProvider {

    public CreateMarkushAction() {
    }

    /**
     * Creates a new instance of CreateMarkushAction
     */
    public CreateMarkushAction(SketchPanel panel) {
        super(panel);
        // Sets the starting enabled state; the no-argument constructor skips this step.
        stateChanged();
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void stateChanged(SketchChangeEvent e) {
        // event type 0: selection change
        if(e.getType() == 0) {
            // Other event types leave the enabled state as it was.
            setEnabled(getEditor().hasSelection());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        CallableSketchCommand command = new CreateMulticenterBondCommand();
        getPanel().execute(command);
    }  
      
    /**
     * {@inheritDoc}
     */
    @Override
    public Action createLocalInstance(Context context) {
        // The popup decision rests only on the cached enabled flag, which is updated by selection
        // events.
        return isEnabled() ? this : null;
    }
}
