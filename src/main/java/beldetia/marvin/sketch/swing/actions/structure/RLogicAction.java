/*
 * Starts R-logic editing on the panel. The enabled state is set from whether the editor allows a
 * one-atom molecule built with atom number 134. This class computes it when built with a panel and
 * again whenever a panel is set. The popup entry is offered only for an empty popup selection
 * while the editor's selection document is a simple molecule.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RLogicAction extends AbstractSketchAction implements PopupActionProvider {

    public RLogicAction() {
    }

    public RLogicAction(SketchPanel panel) {
        super(panel);
        init();
    }

    private void init() {
        // The probe molecule holds only this single atom, and isAllowed's answer becomes the
        // enabled state.
        MolAtom atom = new MolAtom(134);
        setEnabled(getEditor().isAllowed(new Molecule(null, atom)));
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
        // The superclass call comes first so that init reads the editor of the newly set panel.
        super.setSketchPanel(panel);
        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doRlogic();
    }

    @Override
    public Action createLocalInstance(Context context) {
        MSelectionDocument document = lookupSelectionDocument(context);
        // Offered only when the popup context has no selection and the editor holds a simple
        // molecule; a missing document hides the entry.
        if (document != null && document.isEmpty() && getEditor().getSelectionDoc().isSimpleMolecule()) {
            return this;
        }
        return null;
    }

}
