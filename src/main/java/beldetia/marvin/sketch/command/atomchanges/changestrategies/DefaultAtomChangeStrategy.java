/*
 * Base class for the atom strategies. applyAction ignores the molecule graph and returns false for
 * a null atom; otherwise it returns whatever the subclass's specificAction returns for the atom,
 * value and context.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Default behaviour of actions
 */
public abstract class DefaultAtomChangeStrategy implements AtomChangeStrategy {

    @Override
    public boolean applyAction(final MolAtom atom, final int value, final EditorContext context, MoleculeGraph molGraph) {
        return atom != null && specificAction(atom, value, context);
    }

    /**
     * Package-private, so only subclasses in this package can override it.
     */
    abstract boolean specificAction(MolAtom atom, int value, EditorContext context);
}
