/*
 * Lists link node repetition choices as LinkNodeAction items for one atom. That atom is either the
 * single selected atom or the central atom of a three-atom selection. getSelection and
 * createLocalInstance both find the atom and wrap it in a Parameter that records how it was found.
 * createActions reads the Parameter, and updateActions rebuilds the list because its range depends
 * on the atom's minimum repetition count.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.atomchanges.changestrategies.LinkNodeHelper;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Action list for LinkNodeAction.
 *
 */
public class AtomLinkNodeListAction extends AbstractDynamicAction implements PopupActionProvider {

    private static final int MAX_LINK_NUMBER = 100;

    private ResourceBundle bundle = ResourceBundle.getBundle(AtomLinkNodeListAction.class.getName());

    public AtomLinkNodeListAction() {
    }

    public AtomLinkNodeListAction(SketchPanel panel) {
        super(panel);
    }

    @Override
    protected Action[] createActions(Object selection) {
        Parameter param = (Parameter) selection;
        // No items are offered when there is no atom or when LinkNodeAction rejects it.
        if (param == null || param.atom == null || !LinkNodeAction.isEnabledFor(param.atom)) {
            return new Action[0];
        }

        List<Action> result = new ArrayList<>();
        // The none item passes 1 as its repetition value.
        result.add(new LinkNodeAction(getPanel(), bundle.getString("noneLabel"), param.atom, param.middleAtom, 1));
        int min = param.atom.getMinRepetitions();
        // Labels read 'L', the minimum, '-' and the value. A minimum of 1 starts the range at 2,
        // giving L1-2 to L1-100; a minimum of 3 gives L3-3 to L3-100; a minimum above 100 leaves
        // only the none item.
        int start = (min == 1) ? min + 1 : min;
        for (int i = start; i <= MAX_LINK_NUMBER; i++) {
            result.add(new LinkNodeAction(getPanel(), "L" + min + "-" + i, param.atom, param.middleAtom, i));
        }
        return result.toArray(new Action[result.size()]);
    }

    private MolAtom getMiddleSelectionAtom() {
        MoleculeGraph molg = getEditor().getContext().getSelection().getMainMoleculeGraph();
        // The central atom is used only when the selection is one fragment of exactly three atoms;
        // otherwise this returns null.
        if (molg.getFragCount(1) == 1 && molg.getAtomCount() == 3) {
            return LinkNodeHelper.getCentralAtom(molg);
        }
        return null;
    }

    @Override
    protected Object getSelection() {
        boolean middleAtom = false;
        MolAtom atom = getSelectedAtom(false);
        if (atom == null) {
            atom = getMiddleSelectionAtom();
            // middleAtom is set even when the fallback finds nothing, but isAllowed then rejects
            // the null atom, so no Parameter is made.
            middleAtom = true;
        }
        return isAllowed(atom) ? new Parameter(atom, middleAtom) : null;
    }

    @Override
    protected Action[] updateActions(Action[] actions, Object selection) {
        return createActions(selection);
    }

    @Override
    public Action createLocalInstance(Context context) {
        boolean middleAtom = false;
        MolAtom atom = lookupAtom(context, false);
        if (atom == null) {
            atom = getMiddleSelectionAtom();
            middleAtom = true;
        }
        return isAllowed(atom) ? createLocalInstance(new Parameter(atom, middleAtom)) : null;
    }

    private boolean isAllowed(MolAtom atom) {
        // Besides null, atoms with atomic number 137 are excluded.
        return atom != null && atom.getAtno() != 137;
    }

    /**
     * Bundles the atom with a flag telling whether it came from the three-atom fallback, and
     * serves as the selection object.
     */
    private static class Parameter {

        private final MolAtom atom;
        private final boolean middleAtom;

        private Parameter(MolAtom atom, boolean middleAtom) {
            this.atom = atom;
            this.middleAtom = middleAtom;
        }
    }

}
