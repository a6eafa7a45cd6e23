/*
 * Shows or hides the panel's Marvin view according to the visibility flag fixed at construction.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public abstract class AbstractOpenMarvinViewAction extends AbstractSketchAction{
    
    private static final long serialVersionUID = 5416323175621198678L;
    
    private final boolean visible;
   
    public AbstractOpenMarvinViewAction(SketchPanel panel,boolean visible){
        super(panel);      
        this.visible = visible;        
    }
    
    public AbstractOpenMarvinViewAction(boolean visible){        
        this.visible = visible;
    }
            
    /**
     * Computes the enabled state on each call instead of using the stored flag: true only while a
     * panel is set and it has no parent molecule panel, so setEnabled has no effect here.
     */
    @Override
    public boolean isEnabled(){
        return getPanel() != null && getPanel().getParentMolPanel() == null;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setMarvinViewVisible(visible);
    }    
}
