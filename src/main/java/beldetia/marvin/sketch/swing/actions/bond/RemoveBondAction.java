/*
 * Bond action that deletes the selected bond by running a RemoveBondCommand through the panel. It
 * is enabled only when the selection is a MolBond, and it can supply a popup copy for a bond
 * looked up from a popup context.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.command.RemoveBondCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class RemoveBondAction extends AbstractSelectionAction implements PopupActionProvider {

	public RemoveBondAction() {
		super();
	}

	public RemoveBondAction(final SketchPanel panel) {
		super(panel);
		// Only the panel constructor calls stateChanged right away, so its initial state follows
		// the panel's current selection.
		stateChanged();
	}

	@Override
	protected void actionPerformed(final Object selection) {
		final MolBond bond = (MolBond) selection;
		final RunnableSketchCommand cmd = new RemoveBondCommand(bond);
		getPanel().execute(cmd);
	}

	@Override
	protected Object getSelection() {
		return getSelectedBond();
	}

	@Override
	protected boolean isEnabledFor(final Object selection) {
		return selection instanceof MolBond;
	}

	@Override
	public Action createLocalInstance(final Context context) {
		final MolBond bond = lookupBond(context);
		return bond != null ? createLocalInstance(bond) : null;
	}

}
