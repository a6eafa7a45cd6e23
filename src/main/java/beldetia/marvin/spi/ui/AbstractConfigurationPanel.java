/*
 * Base for preference panels that supplies a localized display name, an active flag set by
 * activate and deactivate, and the wiring of the four standard dialog actions. A subclass passes
 * the action map it receives to registerActionHandlers, and each default handler forwards to an
 * overridable handle method that does nothing here. Restore defaults and Help are forwarded only
 * while the panel is active, whereas OK and Cancel are forwarded whatever the flag.
 */
package beldetia.marvin.spi.ui;

import beldetia.marvin.swing.DelegatingAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Abstract base class to help ConfigurationPanel implementations.
 */
public abstract class AbstractConfigurationPanel implements ConfigurationPanel {
    /**
     * Read only by the Restore defaults and Help handlers.
     */
    private boolean isActive = false;

    @Override
    public String getVisibleName() {
        String retval = null;
        
        try {
            // The bundle is named after the runtime class, so each subclass needs its own
            // properties under its fully qualified name.
            ResourceBundle bundle = ResourceBundle.getBundle(getClass().getName());
            retval = bundle.getString(BUNDLE_ID_HUMAN_READABLE_NAME);
        } catch (MissingResourceException e) {
            // On a missing bundle or key the error is printed and getName is used instead, which
            // returns null unless overridden.
            String message = "Missing resource " +
            	BUNDLE_ID_HUMAN_READABLE_NAME +
            	" for " + getClass().getName() + " class " +
            	"in the bundle for Locale:" + Locale.getDefault().toString();
            System.err.println(message);
            e.printStackTrace();
            retval = getName();
        }
        
        return retval;
    }
    
    @Override
    public String getName() {
        return null;
    }
    
    @Override
    public int getOrder() {
        return -1;
    }
    
    @Override
    public void activate() {
        this.isActive = true;
    }
    
    @Override
    public void deactivate() {
        this.isActive = false;
    }
    
    protected void registerActionHandlers(Map<Integer, DelegatingAction> uiActions) {
        registerActionHandlers(uiActions, getDefaultActionHandlers());
    }
    
    protected void registerActionHandlers(Map<Integer,
    		DelegatingAction> uiActions, Map<Integer, ActionListener> handlers)
    {
        DelegatingAction action = null;
        // Only keys found in both maps get wired; a handler with no matching action in uiActions
        // is ignored.
        for (Integer key : handlers.keySet()) {
            if ((action = uiActions.get(key)) != null) {
                action.addActionListener(handlers.get(key));
            }
        }

    }
    
    private Map<Integer, ActionListener> getDefaultActionHandlers() {
        // Sized by ACTION_COUNT, with one entry for each of the four action ids.
        Map<Integer, ActionListener> retval = new HashMap<Integer, ActionListener>(ACTION_COUNT);
        retval.put(ACTION_ID_OK, new OkActionHandler());
    	retval.put(ACTION_ID_CANCEL, new CancelActionHandler());
    	retval.put(ACTION_ID_RESTOREDEFAULTS, new RestoreDefaultsActionHandler());
    	retval.put(ACTION_ID_HELP, new HelpActionHandler());
        
        return retval;
    }
    
    /**
     * Default implementation does nothing. Override and implement if needed.
     */
    protected void handleOkAction() {
        // nothing to do
    }
    
    /**
     * Default implementation does nothing. Override and implement if needed.
     */
     protected void handleCancelAction() {
        // nothing to do
    }

    /**
     * Default implementation does nothing. Override and implement if needed.
     */
     protected void handleRestoreDefaultsAction() {
        // nothing to do
    }

    /**
     * Default implementation does nothing. Override and implement if needed.
     */
    protected void handleHelpAction() {
        // nothing to do
    }

    private class OkActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
	        handleOkAction();
		}
	}
	
	private class CancelActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
	        handleCancelAction();
		}
	}
	private class RestoreDefaultsActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Ignored while the panel is inactive.
			if (isActive) {
	        	handleRestoreDefaultsAction();
	        }
		}
	}
	
	private class HelpActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (isActive) {
				handleHelpAction();
			}
		}
	}
}
