/*
 * Fits the page through the panel's doFitPage; everything else is inherited from the page action
 * superclass.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public final class FitPageAction extends AbstractPageAction {
	
	private static final long serialVersionUID = -2253837739210064660L;

	public FitPageAction() {
	    super();
	}
	
	public FitPageAction(SketchPanel panel){
		super(panel);
	}
	
	
	public void actionPerformed(ActionEvent e) {
		getPanel().doFitPage();
	}

}
