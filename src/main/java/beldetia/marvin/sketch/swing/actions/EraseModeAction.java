/*
 * Switches the editor to the rubber tool, except when something is selected. In that case the
 * action deletes the selection through a DeleteSelectionCommand and keeps the current tool.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RubberSM;

import java.awt.event.ActionEvent;

public class EraseModeAction extends AbstractSketchModeAction {

	private static final long serialVersionUID = -6576802680706643076L;
	
	public EraseModeAction() {
		super();
	}
	
	public EraseModeAction(SketchPanel panel) {
		super(panel);
	}

	protected EditorTool createSketchMode() {
		return new RubberSM(getEditor(), getPanel(), getPanel().getCanvas());
	}

	public void actionPerformed(ActionEvent e) {
		boolean automaticReactionCalculation = getPanel().isAutomaticReactionEnabled();
		if (getEditor().hasSelection()) {
			CallableSketchCommand cmd = new DeleteSelectionCommand(getPanel().getMolPanelLock(), automaticReactionCalculation);
			getPanel().execute(cmd);
			// The delete leaves the tool unchanged, so only the selected state is resynced to keep
			// this radio action matching the panel's tool.
			update();
		} else {
			super.actionPerformed(e);
		}

	}
}
