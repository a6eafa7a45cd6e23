/*
 * Shows the style settings for the panel's document 0 in an application-modal dialog owned by the
 * canvas's window. When the settings object's exit listener fires, it hides and disposes the
 * dialog and then refreshes the canvas.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyleSettings;
import beldetia.marvin.sketch.swing.modules.documentstyle.swing.DocumentStyleSettingsUI;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class DocumentStyleAction extends AbstractSketchAction {

	private static final long serialVersionUID = 1L;

	public DocumentStyleAction() {
		super();
	}
	
	public DocumentStyleAction(final SketchPanel panel) {
		super(panel);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(getCanvas()), Dialog.ModalityType.APPLICATION_MODAL);
		final DocumentStyleSettings documentStyleSettings =
				new DocumentStyleSettings(getPanel().getDocument(0), getPanel().getUserSettings());
		
		// Registered before setVisible, because setVisible blocks while a modal dialog is open;
		// the listener therefore has to be in place before the dialog appears.
		documentStyleSettings.addExitListener(new DocumentStyleSettings.ExitListener() {
			
			@Override
			public void exit() {
				dialog.setVisible(false);
				dialog.dispose();
				getPanel().updateCanvas();
			}
		});
		
		final DocumentStyleSettingsUI ui = documentStyleSettings.getUI();
		
		dialog.add(ui.getComponent());
		dialog.setTitle(MolPanel.getResourceBundle(DocumentStyleSettingsUI.class.getName()).getString("Title"));
		// Packing first gives the dialog its final size, which setLocationRelativeTo needs in
		// order to centre it on the panel.
		dialog.pack();
		dialog.setLocationRelativeTo(getPanel());
		dialog.setVisible(true);
	}
	
}
