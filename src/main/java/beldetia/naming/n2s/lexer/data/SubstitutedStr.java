/*
 * Builds the placeholder structure for the word 'substituted': a one-atom molecule holding an
 * R-group atom. Its group number is taken from a counter in the shared naming state.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.NameToStructure;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class SubstitutedStr extends Str {
	SubstitutedStr(){
		super("substituted");
	}

	@Override
	public Molecule createParentMolecule() {
		// With no parent there is nothing for the R-group to stand in for, so the token is refused
		// as a parent.
		if (getParent() == null)
			throw new RuntimeException("'substituted' cannot be parent");

		Molecule m = new Molecule();
		// R-group atom (atomic number 134) with a unique group number
		MolAtom rAtom = new MolAtom(134);
		// The counter is advanced before it is read, so each call takes a new group number from
		// the shared state.
		rAtom.setRgroup(++NameToStructure.getState().substitutedGroupUID);
		m.add(rAtom);
		return m;
	}

	@Override
	public void connectToParent(Str parent) {
		// In data-mining mode, a separate word 'substituted' that has no locant is refused instead
		// of being attached.
		if (isSpaceSeparated() && !hasLocant() && NameToStructure.getOptions().dataMining)
			throw new RuntimeException("'substituted' ignored when a separate word");

		super.connectToParent(parent);
	}
}
