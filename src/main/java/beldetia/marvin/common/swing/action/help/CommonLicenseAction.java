/*
 * Shows the license manager dialog for the panel and then runs a license check against that
 * dialog, with an hourglass shown throughout.
 */
package beldetia.marvin.common.swing.action.help;

import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.sketch.swing.actions.help.HelpActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JDialog;

public class CommonLicenseAction extends MAction {

    private static final ResourceBundle RESOURCE_BUNDLE = CommonActions.getResourceBundle();
    private static final long serialVersionUID = 6914133791902248237L;

    private final MolPanel molPanel;

    public CommonLicenseAction(MolPanel molPanel) {
        super(HelpActions.LICENCES.getCommand(), 
        	  RESOURCE_BUNDLE.getString(HelpActions.LICENCES.getLabelKey()));
		
		this.molPanel = molPanel;
	}

	@Override
	protected void doAction(ActionEvent ev) {
		
        molPanel.beginHourglass();
        // The dialog is created with the panel as its owner.
        JDialog dialog = LicenseManagerGUI.createDialog(molPanel);
        dialog.setVisible(true);
        // Runs only after setVisible returns, so the check follows whatever the dialog did while
        // it was shown.
        LicenseManagerGUI.doLicenseCheck(dialog);
        molPanel.endHourglass();
	}

}
