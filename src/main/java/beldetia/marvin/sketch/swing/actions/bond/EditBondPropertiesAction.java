/*
 * Bond action that opens the panel's bond property dialog for the selected bond. It can also
 * supply a popup copy bound to a bond found in a popup context.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class EditBondPropertiesAction extends AbstractSelectionAction implements PopupActionProvider {

    private static final long serialVersionUID = -3145863133675690585L;

    @Override
	public Action createLocalInstance(final Context context) {
		final MolBond bond = lookupBond(context);
		// Null means the context holds no bond, so the popup gets no entry for this action.
		return bond != null ? createLocalInstance(bond) : null;
	}

	@Override
	protected Object getSelection() {
		return getSelectedBond();
	}

	@Override
	protected void actionPerformed(final Object selection) {
		// The cast relies on isEnabledFor admitting MolBond selections only.
		getPanel().showBondPropertyEditorDialog((MolBond) selection);
	}

	@Override
	protected boolean isEnabledFor(final Object selection) {
		return selection instanceof MolBond;
	}
}
