/*
 * Calls the panel's doCopySMILES to copy as SMILES, and does nothing if no panel is attached.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class CopyAsSmilesAction extends AbstractClipboardAction {
	
	private static final long serialVersionUID = 7494568170525367800L;

	public CopyAsSmilesAction() {}
	
	public CopyAsSmilesAction(SketchPanel panel) {
		super(panel);
	}

	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doCopySMILES();
		}
	}
}
