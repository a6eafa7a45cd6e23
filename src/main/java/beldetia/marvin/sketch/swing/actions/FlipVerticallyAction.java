/*
 * Context action that flips the structure vertically by sending a
 * VerticalFlipTransformationCommand to the panel. It is enabled only for a non-null, non-empty
 * molecule that the editor allows to be transformed, rechecked on type 0 sketch change events. The
 * popup offers it for any non-empty molecule.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.VerticalFlipTransformationCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FlipVerticallyAction extends AbstractContextAction implements PopupActionProvider {

    private static final long serialVersionUID = 408197491028856928L;

    public FlipVerticallyAction() {
        
    }
    
    public FlipVerticallyAction(SketchPanel panel) {
        super(panel);
        // The no-argument stateChanged is inherited; it runs only after super(panel) has attached
        // the panel.
        stateChanged();
    }

    private void update() {
        setEnabled(getEditor().getMol() != null &&  
                !getEditor().getMol().isEmpty() &&
                getEditor().canTransformStructure());        
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            update();
        } 
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Needed because the popup can return this action while canTransformStructure is false,
        // leaving it disabled.
        if (!isEnabled()) {
            return;
        }
        RunnableSketchCommand cmd = new VerticalFlipTransformationCommand();
        getPanel().execute(cmd);
    }

    @Override
    public Action createLocalInstance(Context context) {
        // Looser than update, with no canTransformStructure test; a null result keeps the entry
        // out of the popup.
        return getEditor().getMol() != null &&  
        !getEditor().getMol().isEmpty() ? this : null;
    }

}
