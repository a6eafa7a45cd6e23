package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Model for the shortcut editor dialog.
 * 
 */
public class ShortcutModel extends Model {
    
    public static final String PROPERTY_SHORTCUT = "shortcut";
    
    private static final String CLEAR_NAME = "clear.name";
    private static final String TAB_NAME = "tab.name";
    
    /**
     * Shortcut scheme.
     */
    private ShortcutScheme scheme;
    
    /**
     * Action registry.
     */
    private ActionRegistry registry;
    
    /**
     * Shortcut.
     */
    private Shortcut shortcut;
    
    /** Resource bundle. */
    private ResourceBundle bundle;
    
    private Action clearAction;
    
    private Action tabAction;
    
    /**
     * Creates a new model.
     * 
     * @param scheme the shortcut scheme
     * @param registry the action registry
     */
    public ShortcutModel(ShortcutScheme scheme, ActionRegistry registry) {
        this.scheme = scheme;
        this.registry = registry;
        shortcut = null;
        bundle = ResourceBundle.getBundle(ShortcutModel.class.getName());
        
        initActions();
    }
    
    private void initActions() {
        clearAction = new ClearAction(bundle.getString(CLEAR_NAME));
        tabAction = new TabAction(bundle.getString(TAB_NAME));
    }
    
    /**
     * Returns the selected shortcut.
     * 
     * @return the shortcut
     */
    public Shortcut getShortcut() {
        return shortcut;
    }
    
    /**
     * Sets a shortcut.
     * 
     * @param shortcut the shortcut to set
     */
    public void setShortcut(Shortcut shortcut) {
        Shortcut oldValue = getShortcut();
        
        this.shortcut = shortcut;
        // The old and new values are passed so that listeners, such as the editor view, can
        // refresh the assigned-command display.
        firePropertyChange(PROPERTY_SHORTCUT, oldValue, getShortcut());
    }
    
    /**
     * Returns the command that is currently assigned to the stroke.
     * 
     * @return the command name assigned to the stroke or <code>null</code> if
     *         the stroke is not assigned to any command
     */
    public String getAssignedCommand() {
        if (shortcut == null) {
            return null;
        }
        
        // This looks up the command that already owns this shortcut in the scheme, so the dialog
        // can warn about a conflict.
        String commandID = scheme.getCommandID(shortcut);
        // The registry is queried twice. An ID with no registered action gives null, just as an
        // unassigned shortcut does.
        if ((commandID != null) && (registry.getAction(commandID) != null)) {
            return (String) registry.getAction(commandID).getValue(Action.NAME);
        }
        return null;
    }
    
    /**
     * Returns "Tab key" action.
     * 
     * @return the tabAction
     */
    public Action getTabAction() {
        return tabAction;
    }
    
    /**
     * Returns "Clear" action.
     * 
     * @return the clearAction.
     */
    public Action getClearAction() {
        return clearAction;
    }
    
    private class TabAction extends AbstractAction {
        
        /**
         * Creates a new action.
         * 
         * @param name the action name
         */
        public TabAction(String name) {
            super(name);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Tab cannot be captured by normal key input because focus traversal consumes it, so a
            // dedicated action sets it. The 0 means no modifiers.
            setShortcut(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        }
    }
    
    private class ClearAction extends AbstractAction {
        
        /**
         * Creates a new action.
         * 
         * @param name the action name
         */
        public ClearAction(String name) {
            super(name);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Clearing fires a property change with the new value null, and the caller then treats
            // the dialog result as no shortcut.
            setShortcut(null);
        }
    }
}
