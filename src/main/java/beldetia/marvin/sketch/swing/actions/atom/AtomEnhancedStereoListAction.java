/*
 * Builds the enhanced stereo choices for the selected atom as EnhancedStereoAction items. Each
 * item holds a flag and a group number, with -1 used for items that have no group number. The list
 * is created for a selection and later only rebound to the new atom through updateActions.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Action list for EnhancedStereoAction.
 *
 */
public class AtomEnhancedStereoListAction extends AbstractDynamicAction implements PopupActionProvider {

    public static final int MAX_STEREO_ITEMS = 2;

    /**
     * Number of numbered items added for each of flags 2 and 3; zero leaves only their -1 entries.
     */
    private final int stereoItemCount;

    public AtomEnhancedStereoListAction(int stereoItemCount) {
        this.stereoItemCount = stereoItemCount;
    }

    public AtomEnhancedStereoListAction() {
        this(MAX_STEREO_ITEMS);
    }

    @Override
    protected Action[] createActions(Object selection) {
        // Order for a count of 2: (0,-1), (1,-1), (2,1), (2,2), (2,-1), (3,1), (3,2), (3,-1),
        // which is eight items; a count of 0 yields six.
        List<Action> result = new ArrayList<>();
        result.add(createAction(0));
        result.add(createAction(1));

        for (int i = 1; i <= stereoItemCount; i++) {
            result.add(createAction(2, i));
        }
        result.add(createAction(2, -1));

        for (int i = 1; i <= stereoItemCount; i++) {
            result.add(createAction(3, i));
        }
        result.add(createAction(3, -1));

        return updateActions(result.toArray(new Action[result.size()]), selection);
    }

    private EnhancedStereoAction createAction(int flag) {
        return createAction(flag, -1);
    }

    private EnhancedStereoAction createAction(int flag, int stereo) {
        return new EnhancedStereoAction(getPanel(), flag, stereo);
    }

    @Override
    protected Object getSelection() {
        return getSelectedAtom();
    }

    @Override
    protected Action[] updateActions(Action[] actions, Object selection) {
        update(actions, selection);
        return actions;
    }

    private void update(Action[] actions, Object selection) {
        MolAtom atom = (MolAtom) selection;
        // Every element is cast to EnhancedStereoAction, so the array must hold only items built
        // by createActions.
        for (int i = 0; i < actions.length; i++) {
            ((EnhancedStereoAction) actions[i]).setAtom(atom);
        }
    }

    @Override
    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        return atom != null ? createLocalInstance(atom) : null;
    }
}
