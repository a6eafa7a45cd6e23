/*
 * Context action that mirrors the structure using whichever transformation command the action
 * manager selects through setValue. It can mirror as a group, vertically, horizontally or relative
 * to the canvas. It is enabled for a non-empty molecule when the editor's canMirror accepts the
 * chosen command's getCommand value, and this is rechecked on type 0 sketch change events. The
 * popup offers it for any non-empty molecule.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.CanvasMirrorTransformationCommand;
import beldetia.marvin.sketch.command.DefaultTransformationCommand;
import beldetia.marvin.sketch.command.GroupMirrorCommand;
import beldetia.marvin.sketch.command.HorizontalMirrorTransformationCommand;
import beldetia.marvin.sketch.command.VerticalMirrorTransformationCommand;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MirrorAction extends AbstractContextAction implements EnumeratedAction<DefaultTransformationCommand>, PopupActionProvider {
	
	private static final long serialVersionUID = 1L;
	/**
	 * The command chosen through setValue; both update and actionPerformed use it.
	 */
	private DefaultTransformationCommand cmd;
	
	@Override
	public DefaultTransformationCommand[] getValues() {
		// A new array of fresh command instances is built on every call.
		return new DefaultTransformationCommand[] {
		        new GroupMirrorCommand(), new VerticalMirrorTransformationCommand(),
		        new HorizontalMirrorTransformationCommand(), new CanvasMirrorTransformationCommand()
		};
	}

	@Override
	public void setValue(DefaultTransformationCommand value) {
		cmd = value;
	}

	@Override
	public void stateChanged(SketchChangeEvent e) {
		if(e.getType() == 0) {
			update();
		}
	}

	private void update() {
		// The enabled state depends on the chosen command, so changing it with setValue takes
		// effect at the next type 0 event.
		setEnabled(getEditor().getMol() != null &&  
				!getEditor().getMol().isEmpty() &&
				getEditor().canMirror(cmd.getCommand()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// The stored command instance is passed to the panel as it is.
		getPanel().execute(cmd);
		
	}

	@Override
	public Action createLocalInstance(Context context) {
		// This popup check skips canMirror, so the item can be shown while disabled.
		return getEditor().getMol() != null &&
				 !getEditor().getMol().isEmpty() ? this : null;
	}

}
