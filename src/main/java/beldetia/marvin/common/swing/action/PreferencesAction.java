/*
 * An action that opens the panel's preferences by calling MolPanel.doPreferences each time it is
 * invoked.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PreferencesAction extends MAction {
    private static final long serialVersionUID = -2134915733560928143L;
    private MolPanel molPanel;

    public PreferencesAction(ResourceBundle rc, MolPanel p) {
        // The command name and the label resource key are both "preferences".
        super("preferences", rc.getString("preferences"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        // All dialog handling stays in the panel; this action has no state beyond the panel
        // reference.
        molPanel.doPreferences();
    }
}
