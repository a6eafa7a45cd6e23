package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.command.AromatizeCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

/**
 * Action to transform the structure between a pure Kekulé structure 
 * and an aromatic ring form
 */
public class AromatizeAction extends AbstractSketchAction {
	
	public AromatizeAction() {
		super();
	}
	
	public AromatizeAction(SketchPanel panel) {
		super(panel);
	}

	/*
	 * (non-Javadoc)
	 * @see @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ignored) {
		// The method is read from the user settings on every invocation, so the current setting is
		// used rather than one captured when the action was built.
		int method = getPanel().getUserSettings().getAromatizeMethod();
		RunnableSketchCommand cmd = new AromatizeCommand(method);
		getPanel().execute(cmd);
	}
}
