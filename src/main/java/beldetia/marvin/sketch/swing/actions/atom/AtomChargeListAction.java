/*
 * Supplies the charge choices for an atom as a list of ChargeAction items, all bound to the
 * currently selected atom. createActions builds the fixed list and binds the atom. Later selection
 * changes go through updateActions, which rebinds the same items instead of rebuilding them. Atoms
 * for which isSGroupAtom is true get no popup list.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Action list for ChargeActions.
 *
 */
public class AtomChargeListAction extends AbstractDynamicAction
        implements PopupActionProvider {
    /**
     * Maximum number of charges in actions.
     */
    public static final int MAX_CHARGE = 2;

    /**
     * Default constructor.
     */
    public AtomChargeListAction() {
    }

    /**
     * Constructor setting sketchpane.
     *
     * @param panel sketchpane containing the molecule being edited.
     */
    public AtomChargeListAction(SketchPanel panel) {
        super(panel);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] createActions(Object selection) {
        ChargeAction[] result = createActions();
        updateActions(result, (MolAtom) selection);
        return result;
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        updateActions(actions, (MolAtom) selection);
        return actions;
    }

    private void updateActions(Action[] actionList, MolAtom atom) {
        for (int i = 0; i < actionList.length; ++i) {
            // Null entries are skipped rather than cast, so only filled slots are rebound.
            if (actionList[i] != null) {
                ((ChargeAction) actionList[i]).setAtom(atom);
            }
        }
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        return (atom == null) || isSGroupAtom(atom) ? null : createLocalInstance(atom);
    }

    /**
     * Fills the array in ascending order: with MAX_CHARGE 2 the items are -2, -1, 0, 1 and 2,
     * followed by one item built with Integer.MAX_VALUE. The length 6 equals 2 * MAX_CHARGE + 2,
     * so it must follow any change to MAX_CHARGE or the writes run past the end.
     */
    private ChargeAction[] createActions() {
        ChargeAction[] result = new ChargeAction[6];
        int j = 0;
        for (int i = MAX_CHARGE; i >= 1; --i) {
            result[j++] = createAction(-i);
        }
        result[j++] = createAction(0);
        for (int i = 1; i <= MAX_CHARGE; ++i) {
            result[j++] = createAction(i);
        }
        result[j++] = createAction(Integer.MAX_VALUE);
        return result;
    }

    private ChargeAction createAction(int charge) {
        return new ChargeAction(getPanel(), charge);
    }
}
