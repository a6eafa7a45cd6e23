/*
 * Classifies a structure as a reaction, a Markush structure or a plain molecule by its runtime
 * class.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

class MoleculeTypeChecker {
    public static MoleculeType getMoleculeType(MoleculeGraph molecule) {
        if (molecule instanceof RxnMolecule) {
            return MoleculeType.REACTION;
        } else if (molecule instanceof RgMolecule) {
            // An RgMolecule is MARKUSH only if its simplified form is still an RgMolecule.
            // Otherwise the simplified form is classified again, and that call cannot re-enter
            // this branch, so the recursion stops after one step.
            Molecule simplifiedMolecule = ((RgMolecule) molecule).getSimplifiedMolecule();
            if (simplifiedMolecule instanceof RgMolecule) {
                return MoleculeType.MARKUSH;
            } else {
                return getMoleculeType(simplifiedMolecule);
            }
        } else {
            return MoleculeType.MOLECULE;
        }
    }
}
