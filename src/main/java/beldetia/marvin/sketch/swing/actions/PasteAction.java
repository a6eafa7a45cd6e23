package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * <outclass>The {@link AbstractClipboardAction} subclass that pastes the
 * selection system clipboard data to the sketcher.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#doPaste()
 */
 public class PasteAction extends AbstractClipboardAction
	implements PopupActionProvider {
    private static final long serialVersionUID = -2247766821181834720L;
    
	
    public PasteAction() {
        super();
    }
    
    /**
     * Creates a PasteAction that is bound to a {@link SketchPanel}.
     * @param panel {@link SketchPanel} the action is bound to.
     */
    public PasteAction(SketchPanel panel) {
        super(panel);
    }
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The action may exist before a panel is bound, so a missing panel makes it a no-op.
        if (getPanel() != null)
            getPanel().doPaste();
    }
       
    @Override
    public Action createLocalInstance(final Context context) {
    	// The popup entry is offered only when a selection document is found and it is empty; a
    	// null document hides it.
    	MSelectionDocument seldoc = lookupSelectionDocument(context);
    	
    	return (seldoc != null && seldoc.isEmpty()) ? this : null;
    }
    @Override
    protected void propertyChanged() {
        // Enabled state follows whether the panel's current tool allows clipboard use; this
        // assumes a bound panel.
        setEnabled(getPanel().getTool().isClipboardEnabled());
    }
}
