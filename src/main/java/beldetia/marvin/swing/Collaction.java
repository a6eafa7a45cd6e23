/*
 * Keeps the actions and toggle-button groups that subclasses register through the protected add
 * methods, and applies bulk operations to them. Accelerator setup goes to actions only. Adding or
 * removing an action listener goes to every action and then every group, and cleanupActionGroups
 * reaches groups only. Registration order is kept and duplicates are not filtered, so an action
 * added twice receives each call twice.
 */
package beldetia.marvin.swing;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;

public class Collaction {    
    private ArrayList<MAction> actionList = new ArrayList<MAction>();
    private ArrayList<ToggleButtonActionGroup> groupList = new ArrayList<ToggleButtonActionGroup>();
    
    protected void add(MAction action) {
        actionList.add(action);
    }
    
    protected void add(ToggleButtonActionGroup group) {
        groupList.add(group);
    }
    
    /**
     * Each registered action installs its accelerators on the given component.
     */
    public void initAccelerators(JComponent comp) {
        for(int i = 0; i < actionList.size(); i++) {
            MAction action = actionList.get(i);
            action.initAccelerators(comp);
        }
    }
    
    public void addActionListener(ActionListener listener) {
        for(int i = 0; i < actionList.size(); i++) {
            MAction action = actionList.get(i);
            action.addActionListener(listener);
        }

        for(int i = 0; i < groupList.size(); i++) {
            ToggleButtonActionGroup group = groupList.get(i);
            group.addActionListener(listener);
        }
    }

    public void removeActionListener(ActionListener listener) {
        for(int i = 0; i < actionList.size(); i++) {
            MAction action = actionList.get(i);
            action.removeActionListener(listener);
        }

        for(int i = 0; i < groupList.size(); i++) {
            ToggleButtonActionGroup group = groupList.get(i);
            group.removeActionListener(listener);
        }        
    }
    
    /**
     * Groups stay registered after cleanup; nothing here clears the lists.
     */
    public void cleanupActionGroups() {
        for(int i = 0; i < groupList.size(); i++) {
            ToggleButtonActionGroup group = groupList.get(i);
            group.cleanup();
        }
    }
    
}
