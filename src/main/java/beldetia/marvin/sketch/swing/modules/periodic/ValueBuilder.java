package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** Atomic property builder for non-chemical values. Holds the input value in the {@link MolAtom#getExtraLabel()} property.*/
public class ValueBuilder implements CustomPropertyBuilder {
    @Override
    public Molecule buildMolecule(String input, int dim) {
		// Atom number 0 carries no element, only the label; dim is not used.
		MolAtom atom = new MolAtom(0);
		atom.setExtraLabel(input);
		return new Molecule(null, atom);
	}

	@Override
	public Molecule buildRepresentativeMolecule() {
		// "X" is only a sample label for the representative molecule.
		return buildMolecule("X", 2);
    }
}
