/*
 * Opens document settings through the panel's doDocumentSettings, and does nothing if no panel is
 * attached.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class DocumentSettingsAction extends AbstractSketchAction {

	private static final long serialVersionUID = 1549791377843691275L;
	
	public DocumentSettingsAction() {
		super();
	}
	
	public DocumentSettingsAction(SketchPanel panel) {
		super(panel);
	}


	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doDocumentSettings();
		}
	}
}
