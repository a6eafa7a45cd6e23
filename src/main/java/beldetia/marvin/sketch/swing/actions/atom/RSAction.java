/*
 * Toggle action that sets an atom's stereo descriptor to one enumerated value through an
 * AtomChangeCommand with a StereoStrategy. Its enablement depends on the atom's chirality as
 * computed by its parent molecule graph, and its selected state on whether that chirality equals
 * `value`. The last computed chirality is cached together with a weak reference to its atom, so
 * the enablement and selection checks for the same atom share one computation. Both checks lock on
 * the action while reading or writing that cache.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.StereoStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.lang.ref.WeakReference;

import javax.swing.Action;

public class RSAction extends AbstractSelectionToggleAction
    implements PopupActionProvider, EnumeratedAction<Integer> {
    /**
     * The stereo value applied by this action; it stays 0 after the no-argument constructor until
     * `setValue` supplies one of `getValues()`.
     */
    private int value;
    
    public RSAction() {
        super(true);
    }

    /**
     * The enumerated values this action can be set to through setValue, in the order of the
     * action's values: R, S, either.
     */
    public Integer[] getValues() {
        return new Integer[] {
            8,
            16,
            3,
        };
    }

    public void setValue(Integer v) {
        value = v;
    }

    public RSAction(SketchPanel editor, int value) {
        super(editor, true);
        this.value = value;
        // Runs the inherited state refresh once the editor and value are set.
        stateChanged();
    }

    protected void actionPerformed(Object selection) {
        DefaultRunnableSketchCommand cmd = new AtomChangeCommand(
            (MolAtom)selection, value, new StereoStrategy()
        );
        getPanel().execute(cmd);
    }

    protected Object getSelection() {
        MolAtom atom = getSelectedAtom();
        // Only normal atoms are acted on; any other selection is reported as null.
        return isNormalAtom(atom) ? atom : null;
    }

    /**
     * Cache of the atom last given to `getChirality`; a weak reference does not keep that atom
     * from being collected.
     */
    private WeakReference<MolAtom> ref = new WeakReference<MolAtom>(null);
    private int calculatedValue;

    protected boolean isEnabledFor(Object o) {
        if (o == null) return false;
        synchronized(this) {
            // Enablement and selection are asked about the same atom in turn: enablement comes
            // first and recomputes, since an edit may have changed the chirality, and the
            // selection check then reuses the cached value.
            return getChirality((MolAtom)o) != 0;
        }
    }

    private int getChirality(MolAtom atom) {
        MoleculeGraph mol = atom.getParent();
        // An atom that is no longer found in its parent (index below 0) is treated as chirality 0,
        // which disables the action.
        int index = mol.indexOf(atom);
        int c;
        if (index >= 0) {
            c = mol.getChirality(index);
        } else {
            c = 0;
        }
        this.ref = new WeakReference<MolAtom>(atom);
        calculatedValue = c;
        return c;
    }

    protected boolean isSelected(Object o) {
        int c = -1;
        synchronized(this) {
            // Compares by identity: a different atom, or one that has been collected, forces a
            // recomputation.
            if (o == ref.get()) {
                c = calculatedValue;
            } else {
                c = getChirality((MolAtom)o);
            }
            
            return c == value;
        }
    }

    public Action createLocalInstance(Context ctx) {
        // Looks up the atom from the popup context and asks for a per-context copy of this action
        // for that atom.
        return createLocalInstanceIfEnabled(lookupAtom(ctx));
    }
}
