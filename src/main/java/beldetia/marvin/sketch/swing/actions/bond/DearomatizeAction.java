/*
 * Menu action that builds a new DearomatizeCommand each time it fires and hands it to the sketch
 * panel to run. Both constructors only forward to the base class.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.command.DearomatizeCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class DearomatizeAction extends AbstractSketchAction {

	public DearomatizeAction() {
		super();
	}

	public DearomatizeAction(final SketchPanel panel) {
		super(panel);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// A fresh command per invocation keeps one run's state from carrying into the next.
		final RunnableSketchCommand cmd = new DearomatizeCommand();
		getPanel().execute(cmd);
	}

}
