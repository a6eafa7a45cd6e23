/*
 * Sketch action whose handler has an empty body, so triggering it changes nothing.
 */
package beldetia.marvin.sketch.swing.actions.experimental;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class TestAction extends AbstractSketchAction {

	public TestAction() {
		super();
	}

	public TestAction(final SketchPanel panel) {
		super(panel);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
	}
}
