/*
 * Context action that flips the structure with respect to the canvas through a
 * CanvasFlipTransformationCommand. It enables itself only for a non-null, non-empty molecule the
 * editor can transform, rechecked on type 0 sketch change events. The popup offers it whenever the
 * molecule is non-empty.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.CanvasFlipTransformationCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FlipToCanvasAction extends AbstractContextAction implements PopupActionProvider {
	private static final long serialVersionUID = 5673289607058456046L;

	public FlipToCanvasAction() {

	}

	public FlipToCanvasAction(SketchPanel panel) {
		super(panel);
		// Inherited no-argument stateChanged, run once the panel has been attached by
		// super(panel).
		stateChanged();
	}

	private void update() {
		setEnabled(getEditor().getMol() != null && !getEditor().getMol().isEmpty() &&
				getEditor().canTransformStructure());
	}

	@Override
	public void stateChanged(SketchChangeEvent e) {
		if (e.getType() == 0) {
			update();
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The popup can hand out this action while it is disabled, so the flag is rechecked here.
		if (!isEnabled()) {
			return;
		}
		RunnableSketchCommand cmd = new CanvasFlipTransformationCommand();
		getPanel().execute(cmd);
	}

	@Override
	public Action createLocalInstance(Context context) {
		// Omits the canTransformStructure test that update applies, so the popup item may appear
		// disabled.
		return getEditor().getMol() != null && !getEditor().getMol().isEmpty() ? this : null;
	}

}
