/*
 * Context action that flips the current selection as one group by running a GroupFlipCommand
 * through the panel, keeping its enabled state in step with the editor's canFlipSelection.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.GroupFlipCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;

import java.awt.event.ActionEvent;

public class FlipAction extends AbstractContextAction {

    private static final long serialVersionUID = 5045047323503320766L;

    @Override
    public void stateChanged(SketchChangeEvent e) {
        // Only sketch change events of type 0 trigger a recheck.
        if(e.getType() == 0) {
            setEnabled(getEditor().canFlipSelection());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Checked again because the enabled flag is only refreshed on type 0 events and may be
        // stale.
        if(!getEditor().canFlipSelection()) {
            return;
        }
        getPanel().execute(new GroupFlipCommand());
    }

}
