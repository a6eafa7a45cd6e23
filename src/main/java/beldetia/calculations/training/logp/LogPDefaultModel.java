/*
 * Training model that reduces each molecule to its largest fragment by atom count; a molecule with
 * at most one fragment is returned as is.
 */
package beldetia.calculations.training.logp;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class LogPDefaultModel extends LogPTrainingModel {

    public LogPDefaultModel() {
    }


    /**
     * Returns with the largest fragment.
     * 
     * @param molecule input molecule
     * @return largest fragment of the input molecule
     */
    @Override
    protected Molecule getMolecule(Molecule molecule) {
        return getLargestFragment(molecule);
    }

    protected Molecule getLargestFragment(Molecule molecule) {
        if (molecule.getFragCount() <= 1) {
            return molecule;
        }

        MoleculeGraph[] fragments = molecule.findFrags(molecule.getClass());
        int largestFragmentIndex = 0;

        // Strict comparison keeps the first fragment when several share the largest atom count.
        for (int i=1; i < fragments.length; i++) {
            if (fragments[i].getAtomCount() > fragments[largestFragmentIndex].getAtomCount()) {
                largestFragmentIndex = i;
            }
        }

        return (Molecule) fragments[largestFragmentIndex];
    }

}
