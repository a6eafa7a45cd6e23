/*
 * Sets the sketch background to black in one step by passing Color.BLACK to the panel's doBg, with
 * no chooser shown.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;

public class BlackBackgroundAction extends AbstractSketchAction {

	private static final long serialVersionUID = 8723205553285678097L;

	public BlackBackgroundAction() {
	}
	
	public BlackBackgroundAction(SketchPanel panel) {
		super(panel);
	}

	public void actionPerformed(ActionEvent e) {
		getPanel().doBg(Color.BLACK);
	}

}
