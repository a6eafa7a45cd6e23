/*
 * Base for sketch-mode actions that insert graphical objects: it views the action's tool as an
 * MObjectSM and counts the mode as selected when the panel's current tool has exactly the same
 * class.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.MObjectSM;

public abstract class AbstractGraphicsAction extends AbstractSketchModeAction {
	private static final long serialVersionUID = -2814852711132550964L;

	public AbstractGraphicsAction() {
		super();
	}

	public AbstractGraphicsAction(SketchPanel panel) {
		super(panel);
	}
	
	/**
	 * The cast requires createSketchMode in subclasses to return an MObjectSM, otherwise this
	 * throws ClassCastException.
	 */
	protected MObjectSM getObjectSM() {
		return (MObjectSM) getSketchMode();
	}
	
	@Override
	protected boolean isModeSelected() {
		// Class equality, not instanceof, is used, so a tool of a subclass or superclass of this
		// mode's class does not count as selected.
		return (getPanel().getTool() != null && isModeInitialized() && getSketchMode().getClass() == getPanel().getTool().getClass());
	}
}
