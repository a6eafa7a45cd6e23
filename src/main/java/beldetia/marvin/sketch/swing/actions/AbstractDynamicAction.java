/*
 * Base for actions that supply menu items built when the menu is shown, rather than doing work
 * themselves, so actionPerformed does nothing. getMenuItems builds the item array from the
 * subclass's current selection on the first call and hands the existing array to updateActions on
 * later calls. createLocalInstance binds a fixed selection to a Delegate, which builds its own
 * items once through the parent's createActions and then returns that same array on every later
 * call.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class AbstractDynamicAction extends AbstractSketchAction implements DynamicMenuProvider {

    private static final long serialVersionUID = -969529746764847242L;
    
    public AbstractDynamicAction(){        
    }
    
    public AbstractDynamicAction(SketchPanel panel){
        super(panel);
    }
    
    public void actionPerformed(ActionEvent e){        
    }
    
    private Action[] localActions;

    protected abstract Action[] createActions(Object selection);
    protected abstract Action[] updateActions(Action[] actions,Object selection);
    protected abstract Object getSelection();
    
    public Action[] getMenuItems() {
        // The first call creates the items; each later call lets the subclass reuse or replace the
        // cached array, and whatever updateActions returns becomes the new cache.
        if(localActions == null){
            localActions = createActions(getSelection());
        } else {
            localActions = updateActions(localActions, getSelection());
        }        
        return localActions;
    }
    
    protected Action createLocalInstance(Object selection){
        return new Delegate(this,selection);
    }
        
    private static class Delegate extends AbstractAction implements DynamicMenuProvider{
               
        private static final long serialVersionUID = -210957156933194639L;
        
        private AbstractDynamicAction parent;
        private Object selection;
        
        private Action[] actions;
        
        public Delegate(AbstractDynamicAction parent, Object selection){
            this.parent = parent;
            this.selection = selection;
        }

        public void actionPerformed(ActionEvent e) {
           //dummy            
        }
        
        public Action[] getMenuItems() {
            if(actions == null){
                actions = parent.createActions(selection);
            }
            return actions;
        }        
    } 
}
