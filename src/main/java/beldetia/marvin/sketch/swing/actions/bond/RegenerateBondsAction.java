/*
 * Sketch action that asks the panel to regenerate bonds through doRegenBonds, ignoring the event
 * details.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;

import java.awt.event.ActionEvent;

public class RegenerateBondsAction extends AbstractSketchAction {

	public RegenerateBondsAction() {
		super();
	}

	public RegenerateBondsAction(final SketchPanel panel) {
		super(panel);
	}

	@Override
	public void actionPerformed(final ActionEvent ignored) {
		getPanel().doRegenBonds(); 
	}

}
