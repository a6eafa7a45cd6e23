/*
 * Toggle action that sets one radical value on the selected atom. getValues lists the supported
 * values, and setValue fixes the one this instance applies. An instance shows as selected when the
 * atom's radical value equals its own. Running it applies that value through an AtomChangeCommand
 * with the radical strategy.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.RadicalStrategy;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Adds a radical to selected atom.
 *
 */
public final class AtomRadicalAction extends AbstractSelectionToggleAction
        implements PopupActionProvider, EnumeratedAction<Integer> {

    /**
     * Radical value this instance applies; it stays 0 until setValue is called.
     */
    private int value;

    /**
     * Default constructor.
     */
    public AtomRadicalAction() {
        super(true);
    }

    public Integer[] getValues() {
        return new Integer[]{0, 1, 2, 6, 10, 3, 7, 11};
    }

    public void setValue(Integer value) {
        this.value = value.intValue();
    }

    protected boolean isSelected(Object o) {
        MolAtom atom = (MolAtom) o;
        // isEnabledFor is checked first, so a null atom is rejected before getRadicalValue is
        // called and disabled atoms are never shown as selected.
        return isEnabledFor(atom) && atom.getRadicalValue().getIntValue() == value;
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected boolean isEnabledFor(Object o) {
        MolAtom atom = (MolAtom) o;
        return atom != null && isNormalAtom(atom);
    }

    protected void actionPerformed(Object selection) {
        DefaultRunnableSketchCommand cmd = new AtomChangeCommand((MolAtom) selection, value, new RadicalStrategy());
        getPanel().execute(cmd);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        return atom == null ? null : createLocalInstanceIfEnabled(atom);
    }

}
