package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractPageAction} subclass that scrolls
 * to the previous page displayed in the print preview window.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#doPreviousPage()
 */
public final class PreviousPageAction extends AbstractPageAction {
    private static final long serialVersionUID = -3244353224947412195L;
    
    public PreviousPageAction() {
        super();
    }
    
    /**
     * Creates a PreviousPageAction that is bound to a {@link SketchPanel}.
     * @param panel {@link SketchPanel} the action is bound to.
     */
    public PreviousPageAction(SketchPanel panel) {
        super(panel);
    }
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
	@Override
	public void actionPerformed(ActionEvent e) {
        // Scrolls the print preview back one page; assumes a panel is bound.
        getPanel().doPreviousPage();
	}  
}
