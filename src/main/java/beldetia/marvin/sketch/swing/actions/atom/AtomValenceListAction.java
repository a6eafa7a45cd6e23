/*
 * Builds the popup list of valence choices for one atom. createActions makes one ValenceAction per
 * value from -1 through MAX_VALENCE_INDEX, then passes the array to updateActions, which points
 * every action at the selected atom. createLocalInstance offers no item for a missing atom or one
 * that isSGroupAtom accepts.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * ActionProvider for Atom valence.
 */
public class AtomValenceListAction extends AbstractDynamicAction implements PopupActionProvider {
    /**
     * Inclusive upper bound of the loop in createActions, so the list holds ten entries: -1, 0,
     * then 1 through 8.
     */
    private static final int MAX_VALENCE_INDEX = 8;

    public AtomValenceListAction() {
    }

    public AtomValenceListAction(SketchPanel panel)  {
        super(panel);
    }

    @Override
    protected Action[] createActions(Object selection) {
        List<Action> result = new ArrayList<>();
        result.add(new ValenceAction(getPanel(), -1));
        result.add(new ValenceAction(getPanel(), 0));
        for (int i=1; i <= MAX_VALENCE_INDEX; i++) {
            result.add(new ValenceAction(getPanel(), i));
        }
        return updateActions(result.toArray(new Action[result.size()]), selection);
    }

    @Override
    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    @Override
    protected Action[] updateActions(Action[] actions, Object s) {
        // Every element is cast to ValenceAction, so the array must come from createActions; a
        // null selection leaves each action with a null atom.
        for (int i = 0; i < actions.length; i++ ) {
            ((ValenceAction)actions[i]).setAtom((MolAtom)s);
        }
        return actions;
    }

    @Override
    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // Null means no popup item for this context.
        return atom == null || isSGroupAtom(atom) ? null : createLocalInstance(atom);
    }
}
