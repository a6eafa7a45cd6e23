/*
 * Copies through the panel's doCopy when triggered and does nothing if no panel is attached; all
 * other behaviour is inherited from the clipboard superclass.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class CopyAction extends AbstractClipboardAction {

	private static final long serialVersionUID = -3466613248584819260L; 

	public CopyAction() {}
	
	public CopyAction(SketchPanel panel) {
		super(panel);
	}
		

	public void actionPerformed(ActionEvent e) {
		SketchPanel panel = getPanel();
		if (panel != null) {
			panel.doCopy();
		}		
	}
	
}
