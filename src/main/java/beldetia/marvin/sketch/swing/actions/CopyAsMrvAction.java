/*
 * Puts the molecule on the clipboard in MRV form by calling the panel's
 * putMoleculeAsMRVToClipboard, and does nothing if no panel is attached.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class CopyAsMrvAction extends AbstractClipboardAction {
	
	private static final long serialVersionUID = 3628415565637289712L;
	
	public CopyAsMrvAction() {}
	
	public CopyAsMrvAction(SketchPanel panel) {
		super(panel);
	}
	
	public void actionPerformed(ActionEvent e) {
		SketchPanel panel = getPanel();
		if (panel != null) {
			panel.putMoleculeAsMRVToClipboard();
		}
	}
}
