/*
 * Ether attached as a substituent that owns exactly one substituent part, exposed as its only
 * substituent. Matching entries in a substituent list are flagged for removal. parentSeniority
 * returns the largest int value.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Collections;

class EtherSubstituent extends Ether {
	EtherSubstituent(MolAtom root, MolAtom atom, Part substituent) {
		super(root, atom);
		setSubstituent(substituent);
	}

	EtherSubstituent(MolAtom root, MolAtom atom, MolAtom atom2, Part substituent) {
		super(root, atom, atom2);
		setSubstituent(substituent);
	}

	@Override
	void removeSubstituents(ArrayList<Substituent> substituents) {
		for(Substituent s: substituents) {
			if (s.part == getSubstituent())
				s.toRemove = true;
		}
	}

	@Override
	public Iterable<Part> getSubstituents() {
		return Collections.singletonList(getSubstituent());
	}

	@Override
	int parentSeniority() {
		return Integer.MAX_VALUE;
	}
}
