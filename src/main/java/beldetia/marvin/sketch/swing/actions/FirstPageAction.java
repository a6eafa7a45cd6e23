/*
 * Jumps to the first page through the panel's doFirstPage; everything else is inherited from the
 * page action superclass.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public final class FirstPageAction extends AbstractPageAction {
	
	private static final long serialVersionUID = 6295644427820245194L;

	public FirstPageAction() {
		super();
	}
	
	public FirstPageAction(SketchPanel panel){
		super(panel);
	}
	
	public void actionPerformed(ActionEvent e) {
		getPanel().doFirstPage();
	}

}
