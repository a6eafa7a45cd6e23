/*
 * Swing action that calls the associated sketch panel's doAbbrevGroups when triggered, inheriting
 * its enabled state from AbstractSketchAction.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class AbbrevGroupsAction extends AbstractSketchAction {
    
   private static final long serialVersionUID = 1756130841417477805L;
   public AbbrevGroupsAction(){
    }
    
    public AbbrevGroupsAction(SketchPanel panel){
        super(panel);        
    }
    
    public void actionPerformed(ActionEvent e) {        
        getPanel().doAbbrevGroups();        
    }
    
}
