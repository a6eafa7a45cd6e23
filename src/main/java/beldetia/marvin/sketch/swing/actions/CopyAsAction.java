/*
 * Triggers the panel's doCopyAs and skips the call if no panel is attached; everything else,
 * enabled state included, is inherited from the clipboard superclass.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class CopyAsAction extends AbstractClipboardAction {
	
	private static final long serialVersionUID = 6782651588097065287L;
	
	public CopyAsAction() {}
	
	public CopyAsAction(SketchPanel panel) {
		super(panel);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doCopyAs();
		}
	}
}
