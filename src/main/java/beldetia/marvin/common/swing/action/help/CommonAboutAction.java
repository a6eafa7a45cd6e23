/*
 * Shows the About dialog for the panel. It loads the dialog implementation by module name,
 * attaches it to the panel's parent dialog or frame, and fills in the program name and version
 * before showing it.
 */
package beldetia.marvin.common.swing.action.help;

import beldetia.marvin.common.swing.AboutDialog;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.action.CommonActions;
import beldetia.marvin.sketch.swing.actions.help.HelpActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.MarvinModule;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class CommonAboutAction extends MAction {

    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = CommonActions.getResourceBundle();
    private static final long serialVersionUID = -2296540561197604036L;

    private final MolPanel molPanel;

    public CommonAboutAction(MolPanel molPanel) {
        super(HelpActions.ABOUT.getCommand(), 
        	  RESOURCE_BUNDLE.getString(HelpActions.ABOUT.getLabelKey()));
		
		this.molPanel = molPanel;
	}

	@Override
	protected void doAction(ActionEvent ev) {
		
        // The hourglass covers loading the module and showing the dialog, and is cleared after
        // show returns.
        molPanel.beginHourglass();
        // The module is loaded by name and cast to AboutDialog, so the loaded class must implement
        // that type.
        AboutDialog about = (AboutDialog) MarvinModule.load("common.swing.AboutDialogImpl", molPanel);
        // A panel hosted in a dialog uses that dialog as parent; otherwise the enclosing frame is
        // used.
        Window parent = molPanel.isParentWindowDialog() ? molPanel.getParentDialog() : molPanel.getParentFrame();
        about.setParent(parent);
        about.setProgramName(molPanel.getProgName());
        about.setVersion(molPanel.getVersion());
        about.show();
		molPanel.endHourglass();
	}

}
