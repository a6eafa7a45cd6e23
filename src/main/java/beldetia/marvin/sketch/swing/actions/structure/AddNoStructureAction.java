/*
 * Asks the panel to add a no-structure label each time it is triggered; it has no enabling logic,
 * and as a popup provider it offers the same instance in every context.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddNoStructureAction extends AbstractSketchAction implements PopupActionProvider{
    
    private static final long serialVersionUID = 1L;

    
    public AddNoStructureAction(SketchPanel panel) {
        super(panel);
    }
    
    public AddNoStructureAction() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doAddNoStuctureLabel();
    }

    @Override
    public Action createLocalInstance(Context ignored) {
        // The context is ignored, so the popup never hides this action.
        return this;
    }

}
