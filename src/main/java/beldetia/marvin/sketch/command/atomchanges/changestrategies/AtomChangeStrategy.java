/*
 * Contract for one atom edit: apply an integer value to an atom within a molecule graph and return
 * whether anything changed.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Interface for atom change actions.
 */
public interface AtomChangeStrategy {

    boolean applyAction(MolAtom atom, int value, EditorContext context, MoleculeGraph molGraph);
}
