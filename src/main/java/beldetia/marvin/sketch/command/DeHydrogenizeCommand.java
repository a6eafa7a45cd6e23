/*
 * Turns explicit hydrogens of the given atoms into implicit ones and historizes according to the
 * flag the conversion returns.
 */
package beldetia.marvin.sketch.command;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class DeHydrogenizeCommand extends AbstractHydrogenizeCommand {

    @Override
    public void doHydrogenizationAction(Molecule mol, MolAtom[] atoms) {
        shouldHistorize = Hydrogenize.convertExplicitHToImplicit(mol, atoms, 33);
    }

}
