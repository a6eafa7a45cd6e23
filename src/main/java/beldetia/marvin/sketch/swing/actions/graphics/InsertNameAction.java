/*
 * Action with no tool of its own; each trigger hands the work straight to the panel's
 * doInsertName.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class InsertNameAction extends AbstractSketchAction {
	private static final long serialVersionUID = 926323285089267581L;
	
	public InsertNameAction() {
		super();
	}

	public InsertNameAction(SketchPanel panel) {
		super(panel);
	}

	/** {@inheritDoc} */
	@Override
	public void actionPerformed(ActionEvent e) {
		getPanel().doInsertName();
	}
}
