/*
 * Applies one atom edit to the editor's molecule, with the meaning of value set entirely by the
 * strategy passed in. execute picks the molecule that holds the atom and hands the atom, value,
 * context and graph union to the strategy while holding the molecule's lock. Only when the
 * strategy reports a change does it valence-check the molecule and historize the step.
 */
package beldetia.marvin.sketch.command.atomchanges;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.AtomChangeStrategy;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * A sketch command that applies an atom change through the given {@link AtomChangeStrategy}.
 */
public class AtomChangeCommand extends DefaultRunnableSketchCommand {

    private final MolAtom atom;
    private final AtomChangeStrategy strategy;
    private final int value;

    public AtomChangeCommand(final MolAtom atom, final int value, final AtomChangeStrategy strategy) {
        this.atom = atom;
        this.value = value;
        this.strategy = strategy;
    }

    @Override
    public void execute(final EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        if (atom != null) {
            // When the atom is not in the contained molecule, the piece from the context is used
            // instead; a null atom keeps the contained molecule.
            if (mol.indexOf(atom) == -1) {
                mol = context.getPiece();
            }
        }
        boolean changed = false;
        synchronized (mol.getLock()) {
            final MoleculeGraph umol = mol.getGraphUnion();
            // Local aromatic checking is turned off before the strategy runs, but only when
            // valence checking is already enabled on the graph union.
            if (umol.isValenceCheckEnabled()) {
                final ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                builder.setLocalAromaticChecking(false);
                umol.setValenceCheckOptions(builder.build());
            }
            changed = strategy.applyAction(atom, value, context, umol);
        }
        // Both the valence check and historizing are skipped when the strategy returns false, so
        // an edit that changed nothing leaves nothing to historize.
        if (changed) {
            mol.valenceCheck();
            doHistorize(context);
        }
    }
}
