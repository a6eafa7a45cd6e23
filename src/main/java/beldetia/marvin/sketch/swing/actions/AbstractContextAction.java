package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * A base class for {@link SketchChangeListener} based actions.
 *
 */
public abstract class AbstractContextAction extends AbstractSketchAction
        implements SketchChangeListener {
            
    private static final long serialVersionUID = 1645403277163763309L;

    public AbstractContextAction(){
        super();        
    }
       
    public AbstractContextAction(SketchPanel panel){
        super(panel);
        // Registration needs a panel; the no-argument constructor skips it until setSketchPanel is
        // called.
        init();        
    }
       
    /**
     * Should be called when the state of the action should be updated. Calling this
     * method passes a new {@link SketchChangeEvent} for the associated panel to
     * {@link #stateChanged(SketchChangeEvent)}.
     */    
    protected final void stateChanged() {
        stateChanged(new SketchChangeEvent(getPanel()));
    }

    private void init(){
        getPanel().addSketchChangeListener(this);
    }
    
    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        // Each call adds one more listener, so calling setSketchPanel twice on the same panel
        // registers this action twice.
        init();        
        // Forces an immediate state refresh so the action matches the new panel at once.
        stateChanged(new SketchChangeEvent(panel));
    }
}
