package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractContextAction} subclass that redoes the
 * last undone change of the editor.</outclass> This action is enabled if the
 * {@link SketchEditor#isRedoEnabled()} method returns true.
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#redo()
 */
public class RedoAction extends AbstractContextAction {
	private static final long serialVersionUID = 1336351184809482865L;

	public RedoAction() {
		super();	
	}
	
    public RedoAction(SketchPanel panel) {
        super(panel);
        // Initial enabled state is set from the editor's redo availability.
        update();
    }
    
    private void update() {
        // Disabled when no editor exists yet, as well as when there is nothing to redo.
        setEnabled(getEditor() != null && getEditor().isRedoEnabled());
    }
    
    @Override
    public void stateChanged(SketchChangeEvent e) {
        // type 0: editor change
        if (e == null || e.getType() == 0) {
            update();
        }
    }
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().redo();
    }
    
    
}
