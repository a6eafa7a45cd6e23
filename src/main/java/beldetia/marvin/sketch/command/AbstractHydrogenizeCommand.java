/*
 * Collects the selected atoms, or passes null for the whole molecule when there is no selection,
 * and lets a subclass make the hydrogen change. It then reruns the valence check and records
 * history.
 */
package beldetia.marvin.sketch.command;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public abstract class AbstractHydrogenizeCommand extends DefaultRunnableSketchCommand {

    @Override
    public void execute(EditorContext context) {
        Molecule m = context.getContainedMolecule();
        MolAtom[] atoms = null;
        if (context.hasSelection()) {
            // The array is sized from the selection's atom count and filled in molecule order from
            // each atom's selected flag.
            atoms = new MolAtom[context.getSelection().getMainMoleculeGraph().getAtomCount()];
            int j = 0;
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).isSelected()) {
                    atoms[j] = m.getAtom(i);
                    j++;
                }
            }
        }
        // Skips everything, history included, when a selection exists but holds no atoms.
        if (atoms == null || atoms.length > 0) {
            doHydrogenizationAction(m, atoms);
            if (m.isValenceCheckEnabled()) {
                ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                builder.setLocalAromaticChecking(false);
                m.setValenceCheckOptions(builder.build());
            }
            m.valenceCheck();
            doHistorize(context);
        }
    }

    protected abstract void doHydrogenizationAction(Molecule m, MolAtom[] atoms);
}
