/*
 * Represents a spiro compound as an ordered list of component structures. Atom lookup picks the
 * component by the locant's prime count and resolves the unprimed locant inside it; merging spiro
 * atoms can turn bonds to single when the merged atom breaks valence.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;

/**
 * Base class for spiros, which are iso and heterospiros
 * 
 */
abstract class SpiroStr extends Str {
	
	protected ArrayList<Str> structures;

	@Override
	public boolean isCyclic() {
		return true;
	}
	
	@Override
	public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing, Token forPart) {
		if (l == null) return null;
		// For example, locant 3'' selects structures.get(2) and asks it for atom 3.
		Str s = structures.get(l.getPrimes());
		return s.getAtom(noPrimes(l), strictGreek, testing, forPart); //mostly parent[primes]
	}
	
	public static Locant noPrimes (Locant l) {
		Locant res = l.clone();
		res.setPrimes(0);
		return res;
	}
	
	void mergeSpiroAtoms(MolAtom atom1, MolAtom atom2) {
		mergeAtoms(atom1, atom2);
		if (Util.hasValenceError(atom2)) { //then lower double and aromatic bonds to single
			for (MolBond b: atom2.getBondArray())
				if (b.getType() == 2 || b.getType() == 4)
					b.setType(1);
		}
	}
}
