package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractSaveAction} subclass that saves an image of a molecule.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#doSaveImage()
 */
public class SaveAsImageAction extends AbstractSaveAction {
    private static final long serialVersionUID = -1229418707739760556L;
    
    public SaveAsImageAction() {
        super();
    }
    
    /**
     * Creates a SaveAsImageAction that is bound to a {@link SketchPanel}.
     * @param panel {@link SketchPanel} the action is bound to.
     */
    public SaveAsImageAction(SketchPanel panel) {
        super(panel);
    }
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Does nothing when no panel is bound; otherwise opens the image export.
        if (getPanel() != null)
           getPanel().doSaveImage();
    }
}
