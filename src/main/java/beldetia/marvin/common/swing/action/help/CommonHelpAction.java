/*
 * Opens online help for the panel, or shows a warning dialog when online help cannot be reached.
 */
package beldetia.marvin.common.swing.action.help;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.common.swing.modules.help.JavaHelp;
import beldetia.marvin.sketch.swing.actions.help.HelpActions;
import beldetia.marvin.swing.MAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class CommonHelpAction extends MAction {

    private static final ResourceBundle RESOURCE_BUNDLE = CommonActions.getResourceBundle();
    private static final long serialVersionUID = 8364932259208724074L;

    /**
     * Built once in the constructor and reused for every invocation.
     */
    private final JavaHelp helpModule;
    private Component parent;

    public CommonHelpAction(MolPanel molPanel) {
        super(HelpActions.HELP.getCommand(), 
        	  RESOURCE_BUNDLE.getString(HelpActions.HELP.getLabelKey()));
		
		// Used as the owner of the warning dialog.
		this.parent = molPanel;
        helpModule = new JavaHelp(molPanel, JavaHelp.createDefaultURLChecker(), JavaHelp.createHelpRepository(molPanel));
	}

	@Override
	protected void doAction(ActionEvent ev) {
		// Availability is checked on each invocation, so the result can differ between calls.
		if (helpModule.isOnlineHelpAvailable()) {
		    helpModule.showOnlineHelp();
		} else {
		    JOptionPane.showMessageDialog(parent,
		            "Online help is not available",
		            "Warning",
		            JOptionPane.WARNING_MESSAGE);
		}
	}

}
