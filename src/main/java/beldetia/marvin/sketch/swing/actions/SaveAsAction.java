package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractSaveAction} subclass that saves a sketch in any supported format.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#doSaveAs()
 */
public class SaveAsAction extends AbstractSaveAction {
    private static final long serialVersionUID = 1827626368672454040L;
    
    public SaveAsAction() {	
        super();	
    }  
    /**
     * Creates a SaveAsAction that is bound to a {@link SketchPanel},
     * @param panel {@link SketchPanel} the action is bound to.
     */
    public SaveAsAction(SketchPanel panel) {	
        super(panel);	
    }
     /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Does nothing when no panel is bound; otherwise opens the save-as flow.
        if (getPanel() != null)
    	    getPanel().doSaveAs();
    }
}
