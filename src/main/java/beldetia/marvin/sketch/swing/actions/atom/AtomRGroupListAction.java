/*
 * Provides R-group number choices as RGroupAction items bound to the selected atom. The list is
 * built in createActions and rebound in updateActions when the selection changes. A popup item is
 * offered for any atom the context yields.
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
 * Action list for RGroupAction.
 *
 */
public class AtomRGroupListAction  extends AbstractDynamicAction
        implements PopupActionProvider {

    private static final int MAX_GROUP_NUMBER = 5;

    /**
     * Default constructor.
     */
    public AtomRGroupListAction() {
    }

    /**
     * Constructor setting sketchpane.
     *
     * @param panel sketchpane containing the molecule being edited.
     */
    public AtomRGroupListAction(SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(Object selection) {
        List<Action> result = new ArrayList<Action>();
        // Order is 0, then 1 to MAX_GROUP_NUMBER, then one item with Integer.MIN_VALUE, which
        // makes seven items in all with the limit of 5.
        result.add(new RGroupAction(getPanel(), 0));
        for (int i = 1; i <= MAX_GROUP_NUMBER; ++i) {
            result.add(new RGroupAction(getPanel(), i));
        }
        result.add(new RGroupAction(getPanel(), Integer.MIN_VALUE));
        return updateActions(result.toArray(new Action[result.size()]), selection);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // Rebinding reuses the same items, so their number stays as first built.
        for (int i = 0; i < actions.length; ++i) {
            ((RGroupAction) actions[i]).setAtom((MolAtom) selection);
        }
        return actions;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        // Only a missing atom suppresses the popup item.
        return atom == null ? null : createLocalInstance(atom);
    }
}
