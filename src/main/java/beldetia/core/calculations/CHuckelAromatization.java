package beldetia.core.calculations;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;

/**
 * Aromatization based on heuristics similar to Hückel's rule.
 * The aromaticity of the CSSR rings is determined first.
 * Then fused ring pairs where only one ring is aromatic, or where a
 * 5-membered ring is fused with a 7-membered ring, are checked together
 * as one ring system; if the ring system is aromatic, both rings become aromatic.
 */
public class CHuckelAromatization {
	private MoleculeGraph aromaticMolecule;

	private int atomCount;

	private int bondCount;

	private int[][] cssr;

	private boolean[] aromaticCSSR;

	private BitSet[] cssrAtomSet;

	private BitSet[] cssrBondSet;

	/**
	 * Returns an aromatized copy of the molecule graph.
	 * @param m the molecule graph
	 * @return An aromatized molecule graph
	 */
	public MoleculeGraph aromatize(MoleculeGraph m) {

		aromaticMolecule = m.clone();
		atomCount = aromaticMolecule.getAtomCount();
		bondCount = aromaticMolecule.getBondCount();
		cssr = aromaticMolecule.getCSSR();
		cssrAtomSet = createBitSetfromIntArray();
		cssrBondSet = createBondSetFromAtomIndexes();
		aromaticCSSR = cSSRAromaticityCheck();

		// Each call resumes after the previous pair, so a ring that becomes aromatic is seen by
		// later pairs in the same sweep.
		RingSystem ringSystemToCheck = null;
		while ((ringSystemToCheck = needRingSystemChecking(aromaticCSSR,
				ringSystemToCheck)) != null) {
			ringSystemCheck(ringSystemToCheck);
		}
		setBondsToAromatic(aromaticCSSR);
		return aromaticMolecule;
	}

	private void ringSystemCheck(RingSystem ringSystem) {
		if (checkRingAromaticity(ringSystem.atomIndexes, ringSystem.ringSystemAtomIndexSet)) {
			for (int base : ringSystem.cssrBaseIndex) {
				aromaticCSSR[base] = true;
			}
		}
	}

	private RingSystem needRingSystemChecking(boolean[] aromaticCSSR,
			RingSystem previousRingSystem) {
		// Scans pairs i < j in row order, resuming one past the last returned pair.
		int i = 0, j = 1;
		if (previousRingSystem != null) {
			i = previousRingSystem.cssrBaseIndex[0];
			j = previousRingSystem.cssrBaseIndex[1] + 1;
		}
		for (; i < cssrBondSet.length; ++i) {
			for (; j < cssrBondSet.length; ++j) {
				// Candidate pairs share at least one bond and have exactly one aromatic ring, or
				// are a fused 5- and 7-membered pair.
				if (cssrBondSet[i].intersects(cssrBondSet[j]) && 
						(aromaticCSSR[i] ^ aromaticCSSR[j]
								|| (cssr[i].length == 5 && cssr[j].length == 7) 
								|| (cssr[i].length == 7 && cssr[j].length == 5))) {
					return new RingSystem(i, j);
				}
			}
			// Reset for the next row so that j = i + 1 once the outer loop increments i.
			j = i + 2;
		}

		return null;
	}

	private void setBondsToAromatic(boolean[] aromaticCSSR) {
		// bond value check is disabled, since not matter what electron
		// distribution on bonds were set, there's no problem if bond-values are
		// set to aromatic
		aromaticMolecule.setValenceCheckEnabled(false);
		for (int rIndex = 0; rIndex < cssr.length; ++rIndex) {
			if (aromaticCSSR[rIndex]) {
				setRingBondsToAromatic(cssr[rIndex]);
			}
		}
		aromaticMolecule.setValenceCheckEnabled(true);
	}

	private void setRingBondsToAromatic(int[] ringAtomIndexes) {
		for (int ringPosition = 0; ringPosition < ringAtomIndexes.length; ++ringPosition) {
			MolAtom a1 = aromaticMolecule.getAtom(ringAtomIndexes[ringPosition]);
			// The ring is treated as closed: the last atom pairs with the first.
			MolAtom a2 = aromaticMolecule.getAtom(ringAtomIndexes[(ringPosition + 1)
					% ringAtomIndexes.length]);
			MolBond b = a1.getBondTo(a2);
			if (b != null) {
				b.setType(MolBond.AROMATIC);
			} else {
				// Consecutive ring atoms must be bonded, so a CSSR entry must be in ring order.
				throw new RuntimeException("Ring atom indexes are not in the right order.");
			}
		}
	}

	private boolean[] cSSRAromaticityCheck() {
		boolean[] isAromaticRing = new boolean[cssr.length];
		for (int rIndex = 0; rIndex < cssr.length; ++rIndex) {
			isAromaticRing[rIndex] = checkRingAromaticity(cssr[rIndex],
					cssrAtomSet[rIndex], rIndex);
		}
		return isAromaticRing;
	}

	private boolean checkRingAromaticity(int[] ring, BitSet ringAtomSet, int... ringIndexes) {
		int eInRing = 0;
		for (int atomIndex : ring) {
			AddedElectron e = checkAtom(atomIndex, ringAtomSet, ringIndexes);
			if (e == AddedElectron.ALIPHATIC) {
				return false; // terminate
			}
			eInRing += e.value;
		}
		// Hückel-type count 4n+2, for example 6 electrons give true and 4 or 8 give false.
		return (eInRing % 4 == 2);
	}

	private AddedElectron checkAtom(int atomIndex, BitSet ringAtomSet, int... ringIndexes) {
		MolAtom a = aromaticMolecule.getAtom(atomIndex);
		if (!Aromata.isDaylightAromaticAtom(a.getAtno())) {
			return AddedElectron.ALIPHATIC;
		}
		BondInfo bondInfo = calculateBondInfo(a, ringAtomSet);

		// Triple bonds or more than three bonds exclude the atom from any aromatic ring.
		if (bondInfo.tripleBondCount > 0 || bondInfo.bondCount > 3) {
			return AddedElectron.ALIPHATIC;
		} else if (bondInfo.doubleBondCount == 1) {
			// A double bond inside this ring, or one to an atom shared with another CSSR ring,
			// contributes one electron.
			if (bondInfo.ringDoubleBondCount == 1
					|| bondInfo.externalDoubleBondInRing) {
				return AddedElectron.ONE; // add 1 electron
			} else if (bondInfo.ringDoubleBondCount == 0
					&& bondInfo.externalDoubleBondCount == 1) {
				if (a.getCharge() != 0) {
					return AddedElectron.ALIPHATIC;
				}
				// Only a neutral atom with a single exocyclic double bond gets here.
				MolAtom otherAtom = bondInfo.externalDoubleBond.getOtherAtom(a);
				if (isElectronegativeAtom(otherAtom)) {
					return AddedElectron.NONE; // Do not add electron
				} else if (ringIndexes != null && ringIndexes.length > 0
						&& cssr[ringIndexes[0]].length == 7
						&& isAtomInRingSize(otherAtom, 5)) {
					return AddedElectron.NONE; // exocyclic atom in pentagon
												// cation
				} else if (ringIndexes != null && ringIndexes.length > 0
						&& cssr[ringIndexes[0]].length == 5
						&& isAtomInRingSize(otherAtom, 7)) {
					return AddedElectron.TWO; // exocyclic atom in pentagon
												// anion
				}
			}
		} else if (bondInfo.doubleBondCount == 2) {
			// When there are two double bonds and it is an N or a P, the atom
			// has to be in ring. -> These are pyridine like atoms.
			if (bondInfo.externalDoubleBondCount == 1
					&& (a.getAtno() == 7 || a.getAtno() == 15)) {
				return AddedElectron.ONE; // add 1 electron
			}
		} else if (bondInfo.doubleBondCount == 0 && atomCanAddTwoElectrons(a)) {
			// it is an atom that is looking for an electron pair
			return AddedElectron.TWO;
		}
		return AddedElectron.ALIPHATIC;
	}

	private boolean isAtomInRingSize(MolAtom atom, int ringSize) {
		int atomIndex = aromaticMolecule.indexOf(atom);
		for (BitSet s : cssrAtomSet) {
			// The set cardinality is the ring size, because each set holds exactly that ring's
			// atoms.
			if (s.get(atomIndex) && s.cardinality() == ringSize) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the atom (N, O, P or S) can add an electron pair to the ring.
	 * @param a molatom to be checked
	 */
	static boolean atomCanAddTwoElectrons(MolAtom a) {
		int atomNo = a.getAtno();
		return (atomNo == 7 || atomNo == 8 || atomNo == 15 || atomNo == 16);
	}

	private boolean isElectronegativeAtom(MolAtom atom) {
		int atno = atom.getAtno();
		int charge = atom.getCharge();
		return charge <= 0
				&& (atno == 8 || atno == 7 || atno == 16 || atno == 15);
	}

	private BondInfo calculateBondInfo(MolAtom atom, BitSet ringAtomSet) {
		BondInfo bondInfo = new BondInfo();
		MolBond[] bondArray = atom.getBondArray();
		bondInfo.bondCount = bondArray.length;
		for (MolBond b : bondArray) {
			int bondType = b.getType();
			switch (bondType) {
			case MolBond.TRIPLE:
				++bondInfo.tripleBondCount;
				break;
			case MolBond.DOUBLE:
				++bondInfo.doubleBondCount;
				if (bondInThisRing(b, atom, ringAtomSet, aromaticMolecule)) {
					++bondInfo.ringDoubleBondCount;
				} else {
					bondInfo.externalDoubleBond = b;
					if (isBondInCSSR(b)) {
						bondInfo.externalDoubleBondInRing = true;
					}
				}
				break;
			}
		}
		// Counts every double bond whose other atom is not in the given ring atom set.
		bondInfo.externalDoubleBondCount = (bondInfo.doubleBondCount - bondInfo.ringDoubleBondCount);
		return bondInfo;
	}

	private boolean isBondInCSSR(MolBond b) {
		for (BitSet s : cssrAtomSet) {
			if (s.get(aromaticMolecule.indexOf(b.getAtom1()))
					&& s.get(aromaticMolecule.indexOf(b.getAtom2()))) {
				return true;
			}
		}
		return false;
	}

	private static boolean bondInThisRing(MolBond b, MolAtom atom,
			BitSet ringAtomSet, MoleculeGraph molecule) {
		MolAtom otherAtom = b.getOtherAtom(atom);
		return ringAtomSet.get(molecule.indexOf(otherAtom));
	}

	/**
	 * Creates <code>BitSet</code> array, the index of the array is the same
	 * as the index of the <code>cssr</code> array.
	 * 
	 * @return <code>BitSet</code> array.
	 */
	private BitSet[] createBitSetfromIntArray() {
		BitSet[] sets = new BitSet[cssr.length];
		for (int i = 0; i < cssr.length; ++i) {
			int[] array = cssr[i];
			BitSet set = new BitSet(atomCount);
			for (int idx : array) {
				set.set(idx);
			}
			sets[i] = set;
		}
		return sets;
	}

	private BitSet[] createBondSetFromAtomIndexes() {
		BitSet[] sets = new BitSet[cssr.length];
		for (int j = 0; j < cssr.length; ++j) {
			int[] r = cssr[j];
			BitSet set = new BitSet(bondCount);
			for (int i = 0; i < r.length; ++i) {
				MolAtom a1 = aromaticMolecule.getAtom(r[i]);
				MolAtom a2 = aromaticMolecule.getAtom(r[(i + 1) % r.length]);
				MolBond b = a1.getBondTo(a2);
				// A missing bond is skipped here, although setRingBondsToAromatic throws in that
				// case.
				if (b != null) {
					set.set(aromaticMolecule.indexOf(b));
				}
			}
			sets[j] = set;
		}
		return sets;
	}

	private class RingSystem {
		int[] cssrBaseIndex;
		int[] atomIndexes;
		BitSet ringSystemAtomIndexSet;

		public RingSystem(int ringIdx1, int ringIdx2) {
			cssrBaseIndex = new int[] { ringIdx1, ringIdx2 };

			ringSystemAtomIndexSet = new BitSet(
					aromaticMolecule.getAtomCount());
			IntVector atomIdxes = new IntVector();

			// Bonds of the outer perimeter: the shared bonds are dropped
			BitSet ringBondSet = (BitSet) cssrBondSet[ringIdx1].clone();
			ringBondSet.xor(cssrBondSet[ringIdx2]);

			int bondIndex = ringBondSet.nextSetBit(0);

			MolAtom atom = null;
			while (bondIndex >= 0) {
				MolBond bond = aromaticMolecule.getBond(bondIndex);
				// Starts at an endpoint of the lowest-indexed perimeter bond, then follows
				// connected bonds so the atoms come out in walking order.
				atom = (atom == null) ? bond.getAtom1() : bond
						.getOtherAtom(atom);
				ringBondSet.clear(bondIndex);
				int atomIndex = aromaticMolecule.indexOf(atom);
				atomIdxes.add(atomIndex);
				ringSystemAtomIndexSet.set(atomIndex);
				bondIndex = getBondForAtom(atom, ringBondSet);
			}

			atomIndexes = atomIdxes.toArray();
		}

		private int getBondForAtom(MolAtom atom, BitSet bondSet) {
			for (int i = bondSet.nextSetBit(0); i >= 0; i = bondSet
					.nextSetBit(i + 1)) {
				MolBond b = aromaticMolecule.getBond(i);
				if (b.getAtom1() == atom || b.getAtom2() == atom) {
					return i;
				}
			}
			return -1;
		}

	}

	private enum AddedElectron {
		/**
		 * ALIPHATIC and NONE both add 0; only ALIPHATIC makes the ring non-aromatic.
		 */
		ALIPHATIC(0), NONE(0), ONE(1), TWO(2);

		private AddedElectron(int value) {
			this.value = value;
		}

		private int value;
	}

	private class BondInfo {
		int doubleBondCount = 0;
		int ringDoubleBondCount = 0;
		int externalDoubleBondCount = 0;
		boolean externalDoubleBondInRing;
		int tripleBondCount = 0;
		MolBond externalDoubleBond;
		public int bondCount;
	}
}
