package beldetia.naming.n2s.parser;

import beldetia.core.ChemConst;
import beldetia.naming.n2s.lexer.data.RomanNumber;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * An element named on its own ("iron", "sodium"), optionally with its oxidation state, as in
 * "iron(III)", which becomes the charge of the lone atom.
 */
public class ElementStr extends StructureToken {

	private int oxidationState = 0;

	public static ElementStr create(String name, String struc) {
		return new ElementStr(name, struc);
	}

	ElementStr(String name, String struc) {
		super(name, struc);
	}

	public void setOxidationState(RomanNumber state) {
		// Stores the number's value, so "III" gives 3.
		oxidationState = state.value;
	}

	public int getOxidationState() {
		return oxidationState;
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule res = super.createParentMolecule();
		// Only a single-atom structure takes the state as its charge: iron(III) gives Fe with
		// charge +3. A zero state or several atoms leave the charges as built.
		if (oxidationState != 0 && res.getAtomCount() == 1) {
			res.getAtom(0).setCharge(oxidationState);
			res.getAtom(0).valenceCheck();
		}
		return res;
	}

	/**
	 * True for a metal that forms complexes (outside groups 1 and 2) and has ligands: its bonds
	 * are coordination, not valence, so its valence is not checked.
	 */
	public static boolean isComplexMetal(MolAtom a) {
		int atno = a.getAtno();
		// Non-metals always give false, and a metal without bonds does too.
		if (!PeriodicSystem.isMetal(atno)) {
			return false;
		}
		int col = ChemConst.getColumn(atno);
		return col > 2 && a.getBondCount() > 0;
	}
}
