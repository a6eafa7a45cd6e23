/*
 * Provides atom map number choices as MapAction items bound to the selected atom. createActions
 * builds the items once, and updateActions only rebinds them when the selection changes. Popup
 * items are offered only for atoms that report themselves as mappable.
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
 * Action list for MapAction.
 *
 */
public class AtomMapListAction extends AbstractDynamicAction
        implements PopupActionProvider {

    private static final int MAX_MAP_INDEX = 5;

    /**
     * Default constructor.
     */
    public AtomMapListAction() {
    }

    /**
     * Constructor setting sketchpane.
     *
     * @param panel sketchpane containing the molecule being edited.
     */
    public AtomMapListAction(SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(Object selection) {
        // Order is 0, then 1 to MAX_MAP_INDEX, then one item with Integer.MIN_VALUE, which makes
        // seven items with the limit of 5.
        List<Action> result = new ArrayList<Action>();
        result.add(new MapAction(getPanel(), 0));
        for (int i = 1; i <= MAX_MAP_INDEX; ++i) {
            result.add(new MapAction(getPanel(), i));
        }
        result.add(new MapAction(getPanel(), Integer.MIN_VALUE));
        return updateActions(result.toArray(new Action[result.size()]), selection);
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        // Each element is cast to MapAction, and a null selection is passed on as it is.
        for (int i = 0; i < actions.length; ++i) {
            ((MapAction) actions[i]).setAtom((MolAtom) selection);
        }
        return actions;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // Returns null when the context has no atom or the atom is not mappable.
        return (atom == null) || !atom.isMappable() ? null : createLocalInstance(atom);
    }
}
