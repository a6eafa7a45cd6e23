/*
 * Makes implicit hydrogens on the given atoms explicit, and marks the command for history only
 * when the conversion reports a change.
 */
package beldetia.marvin.sketch.command;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class HydrogenizeCommand extends AbstractHydrogenizeCommand {

    @Override
    public void doHydrogenizationAction(Molecule mol, MolAtom[] atoms) {
        shouldHistorize = Hydrogenize.convertImplicitHToExplicit(mol, atoms);
    }
}
