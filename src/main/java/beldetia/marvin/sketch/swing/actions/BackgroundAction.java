/*
 * Hands background choosing over to the panel: every trigger calls doChoosebg on the attached
 * panel, which performs the actual choice.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class BackgroundAction extends AbstractSketchAction {

	private static final long serialVersionUID = -9209765914298870801L;
	
	public BackgroundAction() {
		
	}
	
	public BackgroundAction(SketchPanel panel) {
		super(panel);
	}

	public void actionPerformed(ActionEvent e) {
		getPanel().doChoosebg();
		
	}

}
