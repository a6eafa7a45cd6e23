package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * <outclass>The {@link AbstractSketchAction} subclass that shows a dialog for
 * managing configurations created for the editor panel.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 */
public class ShowConfigurationsDialogAction extends AbstractSketchAction implements DynamicMenuProvider {
    private static final long serialVersionUID = 407930295524963254L;
    
    public ShowConfigurationsDialogAction() {	
        super();
    }  
    /**
     * Creates a ShowConfigurationsDialogAction that is bound to a {@link SketchPanel},
     * @param panel {@link SketchPanel} the action is bound to.
     */
    public ShowConfigurationsDialogAction(SketchPanel panel) {	
        super(panel);	
    }
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().showGUIConfigurationDialog();
    }

    @Override
    public Action[] getMenuItems() {
        // No panel or personalization disabled yields an empty menu, never null.
        if (getPanel() != null && getPanel().isPersonalizationEnabled())
            return new Action[] {this};
        else
            return new Action[0];
    }
}
