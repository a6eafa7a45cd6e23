/*
 * Toggle actions that set an atom's substitution-count query property through an AtomChangeCommand
 * with a SubstitutionCountStrategy. As an ActionFactory, `createActions` builds the full set of
 * nine instances, one per value: -1 (Off), -2 (s*), and 0 through 6, each with its command key,
 * label and descriptions. An instance is shown as selected when the atom's "s" query property,
 * read as an int, equals its value.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.SubstitutionCountStrategy;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.module.ActionFactory;
import beldetia.struc.MolAtom;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class SubstitutionCountAction
    extends AbstractSelectionToggleAction
    implements PopupActionProvider, ActionFactory {

    /**
     * Prefix of each action command key; the label is lowercased and appended, so "s*" gives
     * "atomSubst.s*" and "Off" gives "atomSubst.off".
     */
    private static final String ID_PREFIX = "atomSubst.";
    private int value;

    public SubstitutionCountAction(int value) {
        super(true);
        this.value = value;
    }

    /**
     * Factory instance: its `value` stays 0, and it is used to call `createActions`.
     */
    public SubstitutionCountAction() {
        super(true);
    }

    protected boolean isSelected(Object atom) {
        // Compares the atom's "s" query property, read as an int, with this action's value.
        return ((MolAtom)atom).getQPropAsInt("s") == value;
    }

    protected void actionPerformed(Object selection) {
        DefaultRunnableSketchCommand cmd = new AtomChangeCommand(
            (MolAtom)selection, value, new SubstitutionCountStrategy()
        );
        getPanel().execute(cmd);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected boolean isEnabledFor(Object o) {
        // The `instanceof` test also rejects null before `isNormalAtom` is called.
        return o instanceof MolAtom && isNormalAtom((MolAtom)o);
    }

    public Action createLocalInstance(Context ctx) {
        MolAtom atom = lookupAtom(ctx);
        if (atom != null) {
            // A per-context copy is offered only when the atom under the popup passes
            // `isEnabledFor`.
            return createLocalInstanceIfEnabled(atom);
        }
        return null;
    }

    public Action[] createActions() {
        List<Action> result = new ArrayList<Action>();
        result.add(
            createAction(-1, "Off",
            "Substitution count off",
            "Removes the substitution count atomic property")
        );
        result.add(
            createAction(-2, "s*",
            "Substitution count as drawn",
            "Set the number of non-hydrogen substituents to be as drawn")
        );
        // Adds the fixed counts 0 through 6, labeled "s0" to "s6".
        for (int ii = 0; ii < 7; ii++) {
            result.add(
                createAction(
                    ii, "s" + ii, getDescription(ii),
                    "Set the number of non-hydrogen substituents to " + ii
                )
            );
        }
        return result.toArray(new Action[result.size()]);
    }

    private String getDescription(int i) {
        // The plural suffix is added only above 1: 0 gives "0 Substituent", 1 gives "1
        // Substituent", 2 gives "2 Substituents".
        String name = i + " Substituent";
        if (i > 1) name += "s";
        return name;
    }

    private static Action createAction
            (int value, String name, String desc, String longDesc) {
        Action result = new SubstitutionCountAction(value);
        result.putValue(Action.ACTION_COMMAND_KEY,
            ID_PREFIX + StringUtil.toLowerCase(name));
        result.putValue(Action.NAME, name);
        result.putValue(Action.SHORT_DESCRIPTION, desc);
        result.putValue(Action.LONG_DESCRIPTION, longDesc);
        return result;
    }
}
