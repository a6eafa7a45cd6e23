/*
 * Opens the panel's atom property dialog for the selected atom, or for the atom found in a popup
 * context.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public class EditAtomPropertiesAction extends AbstractSelectionAction implements PopupActionProvider {

    private static final long serialVersionUID = 1382618263639418338L;

    public EditAtomPropertiesAction() {
    }

    public EditAtomPropertiesAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // No popup item when the context holds no atom.
        return atom != null ? createLocalInstance(atom) : null;
    }

    /**
     * The object is cast, so it must be a MolAtom.
     */
    public void actionPerformed(Object o) {
        getPanel().showAtomPropertyEditorDialog((MolAtom)o);
    }

    @Override
    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        // Enabled for any MolAtom; null or any other type disables the action.
        return o != null && o instanceof MolAtom;
    }
}
