/*
 * Clears the absolute stereo flag by running an AbsoluteStereoCommand with false. Change events of
 * type 0 re-check canSetAbsStereo with the same false argument, so the enabled state matches the
 * command that will run. Other event types keep the previous state, and the popup entry uses the
 * shared StructureActionUtil rule.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.AbsoluteStereoCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for removing the absolute stereo flag. 
 * It is enabled by a structure change event if the absolute stereo flag can be removed. 
 */
public class RemoveAbsoluteStereoAction extends AbstractContextAction implements PopupActionProvider {
	
	public RemoveAbsoluteStereoAction() {
		/* no-op */
	}
	
	public RemoveAbsoluteStereoAction(SketchPanel panel) {
		super(panel);
	}

	@Override
	public void stateChanged(SketchChangeEvent e) {
		if (e.getType() == 0) {
			boolean canSetAbsStereo = getPanel().getEditor().getContext().canSetAbsStereo(false);
			setEnabled(canSetAbsStereo);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AbsoluteStereoCommand cmd = new AbsoluteStereoCommand(false);
		this.getPanel().execute(cmd);
	}

	@Override
	public Action createLocalInstance(Context context) {
		return StructureActionUtil.createLocalInstance(this, this.getEditor());
	}
}
