/*
 * Swing action that runs a NewCommand through the attached panel, doing nothing when no panel has
 * been set.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.NewCommand;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class NewAction extends AbstractSketchAction {

    private static final long serialVersionUID = -8917007900626981458L;

    public NewAction() {
        
    }
    
    public NewAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The no-argument constructor leaves room for an action with no panel, so firing it then
        // is a no-op instead of an error.
        if (getPanel() != null) {
            NewCommand cmd = new NewCommand();
            getPanel().execute(cmd);
        }
    }

}
