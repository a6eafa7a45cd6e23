/*
 * Builds a benzene fused to a second ring of 5 to 10 atoms from a SMILES template whose aliases
 * hold the locants. The constructor attaches each heteroatom to the template at its locant.
 * createParentMolecule then changes those atoms' elements, enables default hydrogen on the first
 * one, and for Ole fixes double bonds around an oxygen. Finally it marks locant 1, or else locant
 * 2, as the default radical if that atom has implicit hydrogen.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.NonStdValenceLocant;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class BenzoFusedStr extends Str {

	/**
	 * Benzo-fused bicyclic ring systems by size of the second ring.
	 */
	enum Type {
		/**
		 * Aliases list the locants in SMILES atom order; here atom 0 is 7a and atoms 1-3 are
		 * locants 1-3. In Oline and Ane the second ring is saturated.
		 */
		Ole(5, "c12cccc1cccc2 |$7a;1;2;3;3a;4;5;6;7$|"),
		Oline(5, "C1Cc2ccccc2C1 |$2;1;7a;7;6;5;4;3a;3$|"),
		Ine(6,  "c12ccccc1cccc2 |$8a;1;2;3;4;4a;5;6;7;8$|"),
		Ane(6,  "C1CCc2ccccc2C1 |$2;3;4;4a;5;6;7;8;8a;1$|"),
		Epine(7,"c12cccccc1cccc2 |$9a;1;2;3;4;5;5a;6;7;8;9$|"),
		Ocine( 8,"c12ccccccc1cccc2 |$10a;1;2;3;4;5;6;6a;7;8;9;10$|"),
		Onine( 9,"c12cccccccc1cccc2 |$11a;1;2;3;4;5;6;7;7a;8;9;10;11$|"),
		Ecine(10,"c12ccccccccc1cccc2 |$12a;1;2;3;4;5;6;7;8;8a;9;10;11;12$|"),
		;

		final String smiles;
		final int ringSize;

		Type(int ringSize, String smiles) {
			this.ringSize = ringSize;
			this.smiles = smiles;
		}

	}


	private StructureToken basicStruc = null;
	private final ArrayList<HeteroAtomStr> heteroAtoms = new ArrayList<HeteroAtomStr>();
	private final Type type;

	public BenzoFusedStr(Type type, ArrayList<HeteroAtomStr> heteroAtoms, LocantList locants) {
		name = "BenzoFusedStr";
		this.type = type;

		basicStruc = new StructureToken("benzofused", type.smiles);
		// Heteroatoms are paired with locants by position, so the locant list needs at least as
		// many entries.
		for(int i=0; i< heteroAtoms.size(); i++){
			HeteroAtomStr atom=heteroAtoms.get(i);
			basicStruc.addSubstituent(locants.getLocant(i), atom);
			this.heteroAtoms.add(atom);
			if (locants.getLocant(i) instanceof NonStdValenceLocant) {}
		}
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule mol=basicStruc.getParentMol(true);
		for(HeteroAtomStr hetero : heteroAtoms) {
			// Each atom is found through the locant its heteroatom received when attached in the
			// constructor.
			MolAtom a = basicStruc.getAtom(hetero.getLocantInParent().getSimpleLocant());
			changeAtom(a, hetero.getAtno());
			// Only the first heteroatom gets default hydrogen enabled.
			if (hetero == heteroAtoms.get(0))
				Util.enableDefaultHydro(a);
		}

		if (type == Type.Ole) {
			int index=-1;
			// An oxygen at atom 1 makes the other bonds of atoms 1 and 3 single and bond 2-3
			// double. index then blocks the second branch, which handles an oxygen only at 3 by
			// making bond 1-2 double instead.
			if (setBonds(mol, 1)) {
				setBondsType(mol, 3, 1);
				mol.getAtom(getAtomIndex(2)).getBondTo(mol.getAtom(getAtomIndex(3))).setType(2);
				index=1;
			}
			if (setBonds(mol, 3) && index<0) {
				setBondsType(mol, 1, 1);
				mol.getAtom(getAtomIndex(1)).getBondTo(mol.getAtom(getAtomIndex(2))).setType(2);
			}
		}

		// Locant 2 is tried only when locant 1 has no implicit hydrogen; if neither has any, no
		// default radical is set.
		MolAtom a = basicStruc.getAtom(SimpleLocant.One);
		if (a.getImplicitHcount() != 0)
			addLocant(a, "defaultRadical");
		else {
			a = basicStruc.getAtom(SimpleLocant.Two);
			if (a.getImplicitHcount() != 0)
				addLocant(a, "defaultRadical");
		}
		return mol;
	}


	/**
	 * If the atom at the given index is an oxygen, sets its bonds to single.
	 * Bonds leading to oxygen atoms are not affected.
	 *
	 * @param mol the molecule to work with
	 * @param index the index of the atom
	 * @return true if modification was done
	 */
	private boolean setBonds(Molecule mol, int index) {
		if (Util.isAtom(mol.getAtom(getAtomIndex(index)), 8)) {
			setBondsType(mol, index, 1);
			return true;
		}
		return false;
	}


	/**
	 * Bonds to oxygen neighbours are left as they are.
	 */
	private void setBondsType(Molecule mol, int atomIndex, int bondType) {
		MolAtom atom=mol.getAtom(atomIndex);
		for(int i=0; i< atom.getBondCount(); i++) {
			if (!Util.isAtom(atom.getBond(i).getOtherAtom(atom), 8))
				atom.getBond(i).setType(bondType);
		}
	}

	private int getAtomIndex(int index) {
		return index;
	}

	@Override
	public boolean isCyclic() {
		return true;
	}
}
