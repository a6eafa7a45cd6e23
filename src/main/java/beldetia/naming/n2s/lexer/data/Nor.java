package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The "nor" prefix: removes the parent's atom at each of its locants (a CH2 or CH3 less); the
 * two neighbours of a removed chain or ring atom are joined, so the chain or ring contracts.
 */
class Nor extends Str {

	Nor() {
		super("nor");
	}

	@Override
	public Molecule createParentMolecule() {
		return Util.newMolecule();
	}

	@Override
	public void connectToParent(Str parent) {
		// A locant is required, because nor has no default position.
		if (locantInParent == null || !locantInParent.hasLocant()) {
			throw new RuntimeException("nor without locant");
		}
		for (MolAtom a : parent.getAtoms(locantInParent)) {
			// The neighbours are read before the atom is removed. Only a pair that is not already
			// bonded is joined, so a terminal atom just goes and no duplicate bond is made.
			MolAtom[] ligands = a.getLigands();
			parent.getMol().removeAtom(a);
			if (ligands.length == 2 && ligands[0].getBondTo(ligands[1]) == null) {
				Util.addBond(parent.getMol(), new MolBond(ligands[0], ligands[1]));
			}
		}
	}
}
