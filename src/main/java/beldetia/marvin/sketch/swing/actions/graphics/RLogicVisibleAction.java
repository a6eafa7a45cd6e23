/*
 * Toggle action for the panel's "rLogicVisible" property. Triggering it flips the panel value, and
 * propertyChanged copies that value into the action's selected state.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class RLogicVisibleAction extends AbstractPropertyAction {
	private static final long serialVersionUID = 8606926690471000780L;
	
	public RLogicVisibleAction(SketchPanel panel) {
		super(panel, "rLogicVisible");
		init();
		// The state is synced at once only here; the no-argument constructor leaves it until the
		// first propertyChanged call.
		propertyChanged();
	}

	public RLogicVisibleAction() {
		super("rLogicVisible");
		init();
	}

	private void init() {
		// Marks the action as an independent check toggle rather than one of a radio group.
		AbstractExtendedAction.setRadio(this, false);
	}

	@Override
	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, getPanel().isRLogicVisible());
	}

	public void actionPerformed(ActionEvent e) {
		// The new value is the inverse of the panel's current value, so repeated triggers
		// alternate it.
		getPanel().setRLogicVisible(!getPanel().isRLogicVisible());
	}
}
