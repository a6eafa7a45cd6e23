/*
 * Deletes a non-empty selection document by running a command on the panel, and offers itself in
 * popups for the selection document found in the popup context. The inherited selection handling
 * passes the chosen object to actionPerformed(Object). The editor's own selection is deleted with
 * a DeleteSelectionCommand that takes the panel's lock, and any other selection document is
 * deleted directly with a DeleteCommand. Both paths pass on the panel's automatic reaction
 * setting.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import javax.swing.Action;

public class DeleteAction extends AbstractSelectionAction implements PopupActionProvider {

	private static final long serialVersionUID = -154005579674177249L;
	
	public DeleteAction() {
		super();
	}
	
	public DeleteAction(SketchPanel panel) {
		super(panel);
		stateChanged();
	}

	protected Object getSelection() {
		return getSelectionDocument();
	}

	protected void actionPerformed(Object selection) {
		boolean automaticReactionCalculation = getPanel().isAutomaticReactionEnabled();
		// This is an identity comparison: only the exact object held by the editor takes the
		// selection path, and an equal but separate document goes to DeleteCommand.
		if (selection == getEditor().getSelectionDoc()) {
			Object lock = getPanel().getMolPanelLock();
			CallableSketchCommand cmd = new DeleteSelectionCommand(lock, automaticReactionCalculation);
			getPanel().execute(cmd);
		} else {
			RunnableSketchCommand cmd = new DeleteCommand((MSelectionDocument)selection, automaticReactionCalculation);
			getPanel().execute(cmd);
		}
	}

	protected boolean isEnabledFor(Object o) {
		return o instanceof MSelectionDocument && !((MSelectionDocument)o).isEmpty();
	}

	public Action createLocalInstance(Context context) {
		MSelectionDocument document = lookupSelectionDocument(context);
		return filterAction(createLocalInstance(document));
	}
	

}
