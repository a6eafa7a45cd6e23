/*
 * Ether acting as the connector between two parts. Whichever part becomes the parent, the other
 * becomes the named substituent. That substituent is then marked as a radical at its atom that was
 * bonded to the central atom in the whole molecule. getName throws until setParent has run.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class EtherParent extends Ether {
	Part part1;
	Part part2;
	Part parent;
	MolAtom globalOxygenAtom; 

	EtherParent(Molecule m, MolAtom root, int atno, Part part1, Part part2, MolAtom globalOxygenAtom) {
		super(m, atno);
		this.root = root;
		this.part1 = part1;
		this.part2 = part2;
		this.globalOxygenAtom = globalOxygenAtom; 
	}

	@Override
	void setParent(Part parent) {
		if (part1 == parent || parent.replaced(part1)) {
			this.parent = parent;
			setSubstituent(part2);
		}
		else {
			this.parent = parent;
			setSubstituent(part1);
		}
		if (getSubstituent() instanceof SimplePart)
			setRadicalFromRoot((SimplePart)getSubstituent(), globalOxygenAtom);
	}

	@Override
	void setSubstituent(Part substituent) {
		super.setSubstituent(substituent);
		// Keeps part1 or part2 pointing at a replacement part, so that later setParent comparisons
		// still match.
		if (substituent.replaced(part1))
			part1 = substituent;
		else if (substituent.replaced(part2))
			part2 = substituent;
	}

	private void setRadicalFromRoot(SimplePart substituent, MolAtom globalRoot) {
		Molecule m = substituent.originalMolecule;
		// Scans from the last atom down and stops at the first atom whose original atom bonds to
		// globalRoot, passing that bond's type to setRadical.
		for (int i = m.getAtomCount(); --i >= 0;) {
			MolAtom atom = m.getAtom(i);
			MolBond b = SubmoleculeBuilder.originalAtom(atom).getBondTo(globalRoot);
			if (b != null) {
				substituent.setRadical(atom, b.getType());
				break;
			}
		}
	}

	@Override
	String getName() {
		if (parent == null)
			throw new S2NRuntimeException.UnexpectedFailure("Unset parent for ether");
		return super.getName();
	}
}
