package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

public abstract class AbstractSaveAction extends AbstractSketchAction {
    
    private static final long serialVersionUID = -1882988475047573553L;

    /**
     * Initializes the state of the action.
     *
     * @param panel a related sketch panel
     */
    public AbstractSaveAction(SketchPanel panel) {
        super(panel);
        init();
    }

    public AbstractSaveAction(){
    }

    /**
     * Initializes this action.
     */
    private void init() {
        // Needs a non-null panel; the no-argument constructor leaves the state to setSketchPanel.
        setEnabled(getPanel().isWriteEnabled());
    }

    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        init();
    }
}
