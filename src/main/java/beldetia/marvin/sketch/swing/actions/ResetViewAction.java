package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * <outclass>The {@link AbstractSketchAction} subclass that resets the
 * canvas view.</outclass> In popup menus the action is offered only if the
 * selection document is empty.
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#resetCanvas()
 */
public class ResetViewAction extends AbstractSketchAction implements PopupActionProvider {
    private static final long serialVersionUID = 7572131909936556244L;
    
    public ResetViewAction() {	
        super();
    } 
    /**
     * Creates a ResetViewAction that is bound to a {@link SketchPanel},
     * @param panel {@link SketchPanel} the action is bound to.
     */
    public ResetViewAction(SketchPanel panel) {
        super(panel);	
    }
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Resets the canvas view of the bound panel.
        getPanel().resetCanvas();
    }
       
    @Override
    public Action createLocalInstance(final Context context)
    {
    	MSelectionDocument document = lookupSelectionDocument(context);

    	// The popup entry appears only when the selection document is empty; a missing document
    	// hides the entry.
    	return document != null && document.isEmpty() ? this : null;
    }
}
