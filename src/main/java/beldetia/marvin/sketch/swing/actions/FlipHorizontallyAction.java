/*
 * Context action that flips the structure horizontally by sending a
 * HorizontalFlipTransformationCommand to the panel. It is enabled only for a non-null, non-empty
 * molecule that the editor allows to be transformed, and this is rechecked on type 0 sketch change
 * events. The popup check is looser and looks only at whether the molecule is non-empty.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.HorizontalFlipTransformationCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FlipHorizontallyAction extends AbstractContextAction implements PopupActionProvider {

    private static final long serialVersionUID = 8694516021054686451L;

    public FlipHorizontallyAction() {
        
    }
    
    public FlipHorizontallyAction(SketchPanel panel) {
        super(panel);
        // The no-argument stateChanged is inherited; it is called only after super(panel) has
        // attached the panel.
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
        // Guards against firing while disabled, since the popup hands out this action even when
        // canTransformStructure is false.
        if (!isEnabled()) {
            return;
        }
        RunnableSketchCommand cmd = new HorizontalFlipTransformationCommand();
        getPanel().execute(cmd);
    }

    @Override
    public Action createLocalInstance(Context context) {
        // Unlike update, this skips canTransformStructure, so the popup may get the entry
        // disabled; returning null leaves it out.
        return getEditor().getMol() != null &&  
        !getEditor().getMol().isEmpty() ? this : null;
    }

}
