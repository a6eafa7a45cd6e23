/*
 * Builds benzo[n]annulene as an aromatic ring system labelled with fusion locants. Atoms 1-4 and
 * 4a form the benzo side, then n-1 ring atoms follow, and the last one closes back to both 4a and
 * 1. An extra benzo ring is spliced in at the atom that fusionPoint selects from the fusion
 * descriptor.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.FirstOrderFusion;
import beldetia.naming.n2s.lexer.data.FusionDescriptor;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * [n]annulene or benzo[n]annulene, the latter optionally with a further fusion. <br/>
 */
public class Annulene extends Str {

	private final int size;
	private final boolean benzo;
	private final FusionDescriptor fusion;

	public Annulene(int size, boolean isBenzo, FusionDescriptor fusion) {
		benzo = isBenzo;
		this.size = size;
		this.fusion = fusion;
		if (isBenzo) {
			name = "benzo" + (fusion == null ? "" : fusion) + "[" + size + "]annulene";
			// Fusion descriptors with more than two parts are refused.
			if (fusion != null && fusion.size() > 2)
				throw new RuntimeException("Unsupported annulene fusion");
		} else {
			name = "[" + size + "]annulene";
			throw new RuntimeException("TODO annulene");
		}
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();

		assert benzo;
		MolAtom a;
		int loc = 1;
		int i = 0;
		for (; i < 4; i++) {
			a = new MolAtom(6);
			res.add(a);
			a.setAliasstr("" + loc++);
			if (i > 0)
				res.add(new MolBond(res.getAtom(i - 1), a, 4));
		}
		a = new MolAtom(6);
		res.add(a);
		a.setAliasstr("4a");
		res.add(new MolBond(res.getAtom(3), a, 4));


		char fusionLetter = 'b';
		MolAtom waitingForFusion = null;
		MolAtom prev = a;
		// Example for size 7: atoms 5-9 are numbered in turn, and the last step gets alias 9a with
		// a bond to 4a. The closing bond 9a-1 then gives 11 atoms.
		for (i = 5; i < 4 + size; i++) {
			a = new MolAtom(6);
			res.add(a);
			res.add(new MolBond(prev, a, 4));
			if (i == 3 + size)
				waitingForFusion = res.getAtom(4);
			if (waitingForFusion == null) {
				a.setAliasstr("" + loc++);
				fusionLetter = 'a';
			} else {
				a.setAliasstr("" + (loc-1)+ (fusionLetter++));
				res.add(new MolBond(waitingForFusion, a, 4));
				waitingForFusion = null;
			}
			prev = a;

			// At a fusion point, the atom is relabelled with a letter and four new atoms are
			// chained from it. The last new atom then waits to bond to the next ring atom, which
			// closes a six-membered ring.
			if (fusionPoint(i - 4)) {
				loc--;
				a.setAliasstr("" + (loc-1)+ (fusionLetter++));
				for (int j = 1; j < 5; j++) {
					MolAtom aa = new MolAtom(6);
					aa.setAliasstr("" + loc++);
					fusionLetter = 'a';
					res.add(aa);
					// Right after an add, the atom at count-2 is the previously added atom, so the
					// four new atoms form a chain.
					res.add(new MolBond(aa, res.getAtom(res.getAtomCount() - 2), 4));
				}
				waitingForFusion = res.getAtom(res.getAtomCount() - 1);
			}
		}
		MolAtom last = res.getAtom(res.getAtomCount() - 1);
		res.add(new MolBond(last, res.getAtom(0), 4));

		return res;
	}

	private boolean fusionPoint(int i) {
		if (fusion == null)
			return false;
		// Part 0 of the descriptor is skipped; each later part must carry exactly one letter.
		for (int f = 1; f < fusion.size(); f++) {
			FirstOrderFusion fus = (FirstOrderFusion)fusion.getFusion(f);
			char[] letters = fus.getLetters();
			if (letters.length > 1)
				throw new RuntimeException("Unsupported annulene fusion");
			char fusionLetter = letters[0];

			char fusionPoint;
			// Example for size 7: letter 'd' is linear (3 == 7/2) and matches 'a'+i+1 at i = 2,
			// that is the loop step i = 6. A non-linear 'e' matches 'a'+7-i-1, also at i = 2.
			if (isLinear(fusionLetter))
				fusionPoint = (char)('a' + i + 1);
			else
				fusionPoint = (char)('a' + size - i - 1);
			if (fusionLetter == fusionPoint)
				return true;
		}
		return false;
	}

	private boolean isLinear(char fusion) {
		return fusion - 'a' == size / 2;
	}

	public int getSize() {
		return size;
	}

	@Override
	public boolean isCyclic() {
		return true;
	}

}
