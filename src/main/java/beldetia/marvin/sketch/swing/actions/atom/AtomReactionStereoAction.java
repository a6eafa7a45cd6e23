/*
 * Toggle action that sets the selected atom's reaction stereo to one of the values 0, 1 or 2
 * listed by getValues, with the instance's own value fixed through setValue. It is selected when
 * the atom already has that value and is enabled only for normal atoms. When run, it applies the
 * value through an AtomChangeCommand with the reaction stereo strategy.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.ReactionStereoStrategy;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;

import javax.swing.Action;

/**
 * Sets selected atom's reaction stereo to the given value.
 *
 */
public final class AtomReactionStereoAction extends AbstractSelectionToggleAction
        implements PopupActionProvider, EnumeratedAction<Integer> {

    /**
     * Value applied by this instance; it stays 0 until setValue is called.
     */
    private int value;

    /**
     * Default constructor.
     */
    public AtomReactionStereoAction() {
        super(true);
    }

    public void setValue(Integer value) {
        this.value = value.intValue();
    }

    public Integer[] getValues() {
        return new Integer[]{0, 1, 2};
    }

    protected boolean isSelected(Object o) {
        MolAtom atom = (MolAtom) o;
        return atom != null && isEnabledFor(o) && atom.getReactionStereo() == value;
    }

    protected void actionPerformed(Object selection) {
        DefaultRunnableSketchCommand cmd = new AtomChangeCommand((MolAtom) selection, value, new ReactionStereoStrategy());
        getPanel().execute(cmd);
    }

    protected Object getSelection() {
        return getSelectedAtom();
    }

    protected boolean isEnabledFor(Object o) {
        MolAtom atom = (MolAtom) o;
        return atom != null && isNormalAtom(atom);
    }

    public Action createLocalInstance(Context context) {
        // The context is looked up twice, once for the null check and once for the instance; a
        // null atom yields no popup item.
        return (lookupAtom(context) == null)
                ? null : createLocalInstanceIfEnabled(lookupAtom(context));
    }

}
