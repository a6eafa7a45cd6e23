/*
 * Aromatizes a clone of the given molecule, not the passed-in object, and returns that clone.
 */
package beldetia.calculations.topology;

import beldetia.struc.Molecule;

public class DefaultPreprocessor implements Preprocessor<Molecule> {

	public Molecule preprocess(Molecule data) {
        Molecule mol = data.cloneMoleculeWithDocument();
        mol.aromatize(1);
        return mol;
	}

}
