package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractSaveAction} subclass that saves the sketch.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#doSave()
 */
 public class SaveAction extends AbstractSaveAction {
    private static final long serialVersionUID = 9209691318259545037L;
	
    public SaveAction(SketchPanel panel) {
        super(panel);
    }
  
    public SaveAction() {
        super();
    }
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Does nothing when no panel is bound yet.
        if (getPanel() != null)
            getPanel().doSave();
    }
}
