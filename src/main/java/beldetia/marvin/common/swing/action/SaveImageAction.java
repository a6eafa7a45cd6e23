/*
 * Menu action that asks the panel to save its contents as an image.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SaveImageAction extends MAction {
    private static final long serialVersionUID = 5064618837653455953L;

    MolPanel molPanel;

	public SaveImageAction(ResourceBundle rc, MolPanel p) {
		super("saveImage", rc.getString("saveImage"));
		// The panel is held in a package-private field, unlike the private fields of the sibling
		// actions.
		molPanel = p;
	}

	protected void doAction(ActionEvent ev) {
		molPanel.doSaveImage();
	}

} // class SaveImageAction
