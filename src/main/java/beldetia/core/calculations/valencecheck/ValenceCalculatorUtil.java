/*
 * Gathers the per-atom bond data that the valence checks read. AtomInfo takes the atomic number,
 * ligand count and implicit hydrogen count from the molecule, tallies bonds by type and sums their
 * electrons, either when it is constructed or on each setAtom call. The oxygen and nitrogen ligand
 * counts are filled in lazily, on first request. The static helpers rescan an atom's ligands by
 * bond type and atomic number, and isSpecialAtom marks atomic numbers outside 1 to 118.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

import java.util.ArrayList;
import java.util.List;

class ValenceCalculatorUtil {
	
	/**
	 * Slot of the bonds array that holds the aromatic bond count.
	 */
	private static final int AROMATIC = BondType.AROMATIC.ordinal();

	static class AtomInfo<AtomReference> {
		
		/**
		 * Bond counts indexed by BondType ordinal, sized to the enum so every ordinal has a slot.
		 */
		private int[] bonds = new int[BondType.values().length];
		private int electronCountInBonds = 0;
		private MoleculeWithValence<AtomReference> mol = null;
		private AtomReference atom = null;
		private int atno = 0;
		private int implicitHCount = 0;
		private int numOfSingleBondOxygen = 0;
		private int numOfDoubleBondOxygen = 0;
		private int numOfDoubleBondNitrogen = 0;
		private int numOfTripleBondNitrogen = 0;
		private int ligandCount = 0;
		
		/**
		 * False means the four oxygen and nitrogen counters are not yet filled for the current
		 * atom.
		 */
		private boolean isSpecLigandsCalculated = false;
		private boolean hasQueryBond = false;
		
		public int[] getBonds() {
			return bonds;
		}

		/**
		 * Returns the number of electrons in the bonds of the atom.
		 * @return number of electrons in atom's bonds
		 */
		public int getElectronCountInBonds() {
			return electronCountInBonds;
		}

		/**
		 * Adds the aromatic count plus half of it, using integer division: with a sum of 3 and two
		 * aromatic bonds the result is 3 + 2 + 1 = 6, and three aromatic bonds add 4.
		 */
		public int getElectronCountInBondsWithAromatic() {
			int aromaticBonds = bonds[AROMATIC];
			return electronCountInBonds + aromaticBonds + (aromaticBonds / 2);
		}

		public MoleculeWithValence<AtomReference> getMol() {
			return mol;
		}

		public AtomReference getAtom() {
			return atom;
		}

		public boolean isAromatic() {
			return (bonds[AROMATIC] > 0);
		}
		
		public boolean hasQueryBond(){
			return hasQueryBond;
		}

		public int getImplicitHCount() {
			return implicitHCount;
		}

		public int getAtno() {
			return atno;
		}

		public int getRadicalCount() {
			return mol.getRadicalCount(atom);
		}

		public int getCharge() {
			return mol.getCharge(atom);
		}

		public int getDoubleBondOxygen() {
			lazyCalc();
			return numOfDoubleBondOxygen;
		}
		
		/**
		 * The counters are only incremented, so they are computed once per atom and depend on
		 * setAtom zeroing them first.
		 */
		private void lazyCalc(){
			if (!isSpecLigandsCalculated) calcSpecLigands();
		}

		public int getSingleBondOxygen() {
			lazyCalc();
			return numOfSingleBondOxygen;
		}

		public int getDoubleBondNitrogen() {
			lazyCalc();
			return numOfDoubleBondNitrogen;
		}

		public int getTripleBondNitrogen() {
			lazyCalc();
			return numOfTripleBondNitrogen;
		}

		public int getValenceProp() {
			return mol.getValenceProperty(atom);
		}

		public int getLigandCount() {
			return ligandCount;
		}

		public AtomInfo() {}
		
		/**
		 * atno and ligandCount must be set before calculate, because its loop runs to ligandCount.
		 */
		public AtomInfo(MoleculeWithValence<AtomReference> m, AtomReference a) {
			atom = a;
			mol = m;
			atno = mol.getAtomicNumber(atom);
			ligandCount = mol.getLigandCount(atom);
			calculate();
		}
		
		public void setAtom(MoleculeWithValence<AtomReference> m, AtomReference a) {
			atom = a;
			mol = m;
			atno = mol.getAtomicNumber(atom);
			ligandCount = mol.getLigandCount(atom);
			
			// The instance is reused across atoms and calculate and calcSpecLigands only add to
			// their counters, so everything is cleared here first.
			isSpecLigandsCalculated = false;
			
			//reset the values
			for (int i = 0; i < bonds.length; i++) 
				bonds[i] = 0;
			electronCountInBonds = 0;
			implicitHCount = 0;
			numOfDoubleBondOxygen = 0;
			numOfSingleBondOxygen = 0;
			numOfDoubleBondNitrogen = 0;
			numOfTripleBondNitrogen = 0;
			calculate();		
			
		}
		
		/**
		 * Counts only single and double bonds to oxygen (atno 8) and double and triple bonds to
		 * nitrogen (atno 7); other bond types to these ligands are not counted.
		 */
		private void calcSpecLigands() {
			isSpecLigandsCalculated = true;
			for(int i = 0; i < mol.getLigandCount(atom); ++i) {
				if(mol.getLigandAtno(atom,i) == 8) { //oxygen
					BondType bondType = mol.getLigandBondType(atom,i);
					if(bondType == BondType.SINGLE) {
						numOfSingleBondOxygen++;
					} else if(bondType == BondType.DOUBLE) {
						numOfDoubleBondOxygen++;
					}
				} else if(mol.getLigandAtno(atom,i) == 7) { //nitrogen
					BondType bondType = mol.getLigandBondType(atom,i);
					if(bondType == BondType.DOUBLE) {
						numOfDoubleBondNitrogen++;
					} else if(bondType == BondType.TRIPLE) {
						numOfTripleBondNitrogen++;
					}
				}
			}
		}

		private void calculate() {
			// Reset on each call because a reused instance may keep true from the previous atom.
			hasQueryBond = false;
			
			this.implicitHCount = mol.getImplicitHCount(this.atom);
			
			for(int i = 0; i< ligandCount; ++i) {
				BondType bondType = mol.getLigandBondType(this.atom,i);
				// Stops at the first query bond, so the bond counts and the electron sum hold only
				// the earlier bonds and no implicit hydrogens; ValenceCalculator tests
				// hasQueryBond before using them.
				if(bondType.isQueryBond()) {
					hasQueryBond = true;
					return;
				}
				electronCountInBonds += bondType.getBasicElectronCount();
				this.bonds[bondType.ordinal()]++;
			}
			// Each implicit hydrogen adds one to the sum.
			electronCountInBonds += implicitHCount;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("");
			sb.append("The atom reference is: " + atom + "\n");
			sb.append("ImplicitHCount = " + this.implicitHCount + "\n");
			sb.append("Electrons in bonds = " + this.electronCountInBonds + "\n");
			sb.append("The bonds of the atom:\n");
			// The indices are fixed here, so these labels hold only while BondType keeps these
			// ordinals.
			sb.append("Single bonds: " + this.bonds[1] + "\n");
			sb.append("Double bonds: " + this.bonds[2] + "\n");
			sb.append("Triple bonds: " + this.bonds[3] + "\n");
			sb.append("Aromatic bonds: " + this.bonds[4] + "\n");
			// Charge and radical count are read live from the molecule, not cached.
			sb.append("Charge: " + this.getCharge() + "\n");
			sb.append("Radical count: " + this.getRadicalCount());
			return sb.toString();
		}
	}
	
	/**
	 * A ligand counts only when both its bond type and its atomic number match; the atomic number
	 * is read from the ligand atom itself.
	 */
	static <AtomReference> int numberOfSpecificLigandWithSpecificBondType(MoleculeWithValence<AtomReference> mol, AtomReference atom, int ligand, BondType bondType) {
		int numOfSatisfyingLigands = 0;
		for (int i = 0; i < mol.getLigandCount(atom); i++) {
			if (mol.getLigandBondType(atom, i) == bondType)
				if (mol.getAtomicNumber(mol.getLigand(atom, i)) == ligand) numOfSatisfyingLigands++;
		}
		return numOfSatisfyingLigands;
	}

	/**
	 * Returns a new list in ligand index order, which is empty when no bond matches.
	 */
	static <AtomReference> List<AtomReference> getAtomsWithSpecificBondType(AtomReference atom, BondType bondType, MoleculeWithValence<AtomReference> mol) {
		List<AtomReference> atoms = new ArrayList<AtomReference>();
		for (int i = 0; i < mol.getLigandCount(atom); i++) {
			if (mol.getLigandBondType(atom, i)==bondType)
				atoms.add(mol.getLigand(atom, i));
		}
		return atoms;
	}

	/**
	 * Counts matching bonds whatever the ligand element.
	 */
	static <AtomReference> int numberOfSpecificBondType(MoleculeWithValence<AtomReference> mol, AtomReference atom, BondType bondType) {
		int numOfSatisfyingLigands = 0;
		for (int i = 0; i < mol.getLigandCount(atom); i++) {
			if (mol.getLigandBondType(atom, i) == bondType)
				numOfSatisfyingLigands++;
		}
		return numOfSatisfyingLigands;
	}

	protected static <AtomReference> boolean isSpecialAtom(MoleculeWithValence<AtomReference> mol, AtomReference atom) {
		int atno = mol.getAtomicNumber(atom);
		return isSpecialAtom(atno);
	}

	protected static boolean isSpecialAtom(int atno) {
		// Zero, negative values and anything above 118 count as special; the calculator gives such
		// atoms an exact valence of minus their implicit hydrogen count.
		return (atno <= 0 || atno > 118);
	}


}
