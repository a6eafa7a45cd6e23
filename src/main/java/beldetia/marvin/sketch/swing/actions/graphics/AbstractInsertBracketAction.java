/*
 * Refines the selection test for bracket tools, which share a tool class: besides the class match,
 * the panel's current object must be an MBracket of the same type as this action's own object.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.MObjectSM;
import beldetia.struc.graphics.MBracket;

public abstract class AbstractInsertBracketAction extends AbstractGraphicsAction {
	private static final long serialVersionUID = -642113881788668893L;

	public AbstractInsertBracketAction() {
		super();
	}

	public AbstractInsertBracketAction(SketchPanel panel) {
		super(panel);
	}
	
	@Override
	protected boolean isModeSelected() {
		boolean b = super.isModeSelected();
		if (!b) {
			return false;
		}
		MObjectSM sm = getObjectSM();
		MObjectSM currentSM = (MObjectSM)getPanel().getTool(); 
		// The class test passed, yet the current tool's object may still not be a bracket, so it
		// is checked before the cast below.
		if (! (currentSM.getMObject() instanceof MBracket)) {
			return false;
		}
		// This action's own object is cast without a check, so its tool must always hold an
		// MBracket.
		MBracket b1 = (MBracket)sm.getMObject();
		MBracket b2 = (MBracket)currentSM.getMObject();
		return b1.getType() == b2.getType();
	}
}
