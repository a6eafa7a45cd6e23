/*
 * Ranks a candidate chain against the current principal chain by a fixed series of criteria,
 * returning at the first one on which the two differ. The order is chain seniority from an Acyclic
 * when one is supplied, count of senior heteroatoms, length, senior element and its count,
 * unsaturated then double bond counts, heteroatom positions, radical position, unsaturated then
 * double bond positions, and branch or substituent positions. A separate overload compares two
 * named chains by their substituents.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;

abstract class ChainComparator {

	static int compare(MolAtom[] chain1, MolAtom[] chain2) {
		// Uses the first chain's whole length and skips every Acyclic-based criterion.
		return compare(chain1, chain1.length, chain2, null);
	}

	static int compare(MolAtom[] chain, int len, MolAtom[] principalChain, Acyclic acyclic) {
		// Equal length with the same atom at each position returns 1 at once, so a chain compared
		// with itself gives 1, not 0.
		if (len == principalChain.length) {
			int pos = len;
			do {
				if (--pos < 0) {
					return 1;
				}
			} while (chain[pos] == principalChain[pos]);
		}

		if (acyclic != null) {
			int[] seniorityOld = acyclic.chainSeniority(principalChain, principalChain.length);
			int[] seniorityNew = acyclic.chainSeniority(chain, len);
			// Signs differ by step: a larger first seniority value in the new chain makes the
			// result positive, while for the second value and the later counts a larger value in
			// the principal chain does.
			int diff = seniorityNew[0] - seniorityOld[0];
			if (diff != 0) {
				return diff;
			}
			diff = seniorityOld[1] - seniorityNew[1];
			if (diff != 0) {
				return diff;
			}
		}

		int heteroOld = 0;
		int heteroNew = 0;
		int oldPos = principalChain.length;
		while (--oldPos >= 0) {
			if (isSeniorHeteroAtom(principalChain[oldPos])) {
				heteroOld++;
			}
		}
		for (int newPos = len; --newPos >= 0;) {
			if (isSeniorHeteroAtom(chain[newPos])) {
				heteroNew++;
			}
		}
		int diff = heteroOld - heteroNew;
		if (diff != 0) {
			return diff;
		}

		// Past this check both chains have length len, so the loops below may bound by either
		// length.
		diff = principalChain.length - len;
		if (diff != 0) {
			return diff;
		}

		int[] seniorAtomsNew = seniorAtoms(chain, len);
		int[] seniorAtomsOld = seniorAtoms(principalChain, len);
		diff = seniorAtomsOld[0] - seniorAtomsNew[0];
		if (diff != 0) {
			return diff;
		}
		diff = seniorAtomsOld[1] - seniorAtomsNew[1];
		if (diff != 0) {
			return diff;
		}

		int unsatBondsNew = 0;
		int unsatBondsOld = 0;
		int unsatPos = principalChain.length;
		// Bond k joins atoms k-1 and k; any type other than 1 counts as unsaturated.
		while (--unsatPos >= 1) {
			if (principalChain[unsatPos - 1].getBondTo(principalChain[unsatPos]).getType() != 1) {
				unsatBondsOld++;
			}
			if (chain[unsatPos - 1].getBondTo(chain[unsatPos]).getType() != 1) {
				unsatBondsNew++;
			}
		}
		diff = unsatBondsOld - unsatBondsNew;
		if (diff != 0) {
			return diff;
		}

		int doubleBondsNew = 0;
		int doubleBondsOld = 0;
		int doublePos = principalChain.length;
		while (--doublePos >= 1) {
			if (principalChain[doublePos - 1].getBondTo(principalChain[doublePos]).getType() == 2) {
				doubleBondsOld++;
			}
			if (chain[doublePos - 1].getBondTo(chain[doublePos]).getType() == 2) {
				doubleBondsNew++;
			}
		}
		diff = doubleBondsOld - doubleBondsNew;
		if (diff != 0) {
			return diff;
		}

		int[] heteroPosOld = new int[heteroOld];
		int[] heteroPosNew = new int[heteroNew];
		int oldHetero = 0;
		int newHetero = 0;
		int heteroIdx = len;
		// Positions are collected from the high end down in the same way for both chains before
		// setComparison.
		while (--heteroIdx >= 0) {
			if (isSeniorHeteroAtom(principalChain[heteroIdx])) {
				heteroPosOld[oldHetero++] = heteroIdx;
			}
			if (isSeniorHeteroAtom(chain[heteroIdx])) {
				heteroPosNew[newHetero++] = heteroIdx;
			}
		}
		diff = Util.setComparison(heteroPosNew, heteroPosOld);
		if (diff != 0) {
			return diff;
		}

		// Applies only when the Acyclic has a radical atom, comparing its position in each chain.
		if (acyclic != null && acyclic.radical != null) {
			int radicalOld = Util.indexOf(acyclic.radical, principalChain);
			int radicalNew = Util.indexOf(acyclic.radical, chain);
			diff = radicalNew - radicalOld;
			if (diff != 0) {
				return diff;
			}
		}

		int[] unsatPosOld = new int[unsatBondsOld];
		int[] unsatPosNew = new int[unsatBondsNew];
		int oldUnsat = 0;
		int newUnsat = 0;
		int unsatIdx = principalChain.length;
		while (--unsatIdx >= 1) {
			if (principalChain[unsatIdx - 1].getBondTo(principalChain[unsatIdx]).getType() != 1) {
				// A bond is recorded by the index of its later atom, e.g. one between atoms 0 and
				// 1 is recorded as 1.
				unsatPosOld[oldUnsat++] = unsatIdx;
			}
			if (chain[unsatIdx - 1].getBondTo(chain[unsatIdx]).getType() != 1) {
				unsatPosNew[newUnsat++] = unsatIdx;
			}
		}
		diff = Util.setComparison(unsatPosNew, unsatPosOld);
		if (diff != 0) {
			return diff;
		}

		int[] doublePosOld = new int[doubleBondsOld];
		int[] doublePosNew = new int[doubleBondsNew];
		int oldDouble = 0;
		int newDouble = 0;
		int doubleIdx = principalChain.length;
		while (--doubleIdx >= 1) {
			if (principalChain[doubleIdx - 1].getBondTo(principalChain[doubleIdx]).getType() == 2) {
				doublePosOld[oldDouble++] = doubleIdx;
			}
			if (chain[doubleIdx - 1].getBondTo(chain[doubleIdx]).getType() == 2) {
				doublePosNew[newDouble++] = doubleIdx;
			}
		}
		diff = Util.setComparison(doublePosNew, doublePosOld);
		if (diff != 0) {
			return diff;
		}

		IntVector positionsNew = new IntVector(len);
		IntVector positionsOld = new IntVector(len);

		// Substituted positions come from the Acyclic's list of atom indices in acyclic.m.
		if (acyclic != null && acyclic.substituted != null) {
			int i7 = len;
			while (--i7 >= 0) {
				if (Util.indexOf(acyclic.m.indexOf(principalChain[i7]), acyclic.substituted) != -1) {
					positionsOld.add(i7);
				}
				if (Util.indexOf(acyclic.m.indexOf(chain[i7]), acyclic.substituted) != -1) {
					positionsNew.add(i7);
				}
			}
		}

		// Interior atoms 1 to len-2 count when they have more than their two chain bonds, e.g. len
		// 5 checks 3, 2 and 1; the ends count with more than one bond.
		for (int i7 = len - 1; --i7 >= 1;) {
			if (principalChain[i7].getBondCount() > 2) {
				positionsOld.add(i7);
			}
			if (chain[i7].getBondCount() > 2) {
				positionsNew.add(i7);
			}
		}

		if (principalChain[0].getBondCount() > 1) {
			positionsOld.add(0);
		}
		if (principalChain[len - 1].getBondCount() > 1) {
			positionsOld.add(len - 1);
		}

		if (chain[0].getBondCount() > 1) {
			positionsNew.add(0);
		}
		if (chain[len - 1].getBondCount() > 1) {
			positionsNew.add(len - 1);
		}

		// More such positions in the principal chain makes the result positive; equal counts go on
		// to compare the positions themselves.
		diff = positionsOld.size() - positionsNew.size();
		if (diff != 0) {
			return diff;
		}
		diff = Util.setComparison(positionsNew.toArray(), positionsOld.toArray());
		if (diff != 0) {
			return diff;
		}

		return 0;
	}

	static int compare(Chain c1, Chain c2) {
		return Util.alphabeticalPointToPointComparison(c1.modifiers.getSubstituents(), c2.modifiers.getSubstituents());
	}

	static boolean isSeniorHeteroAtom(MolAtom atom) {
		// Senior here means a parentSeniority above 1.
		return Chem.parentSeniority(atom.getAtno()) > 1;
	}

	/**
	 * Returns the highest parentSeniority among the first len atoms and how many share it, e.g.
	 * seniorities 1, 3, 3, 2 give {3, 2}; the maximum starts at 0, so seniority-0 atoms are
	 * counted until a higher one appears.
	 */
	static int[] seniorAtoms(MolAtom[] chain, int len) {
		int[] seniority = new int[2];
		for (int i = len; --i >= 0;) {
			int s = Chem.parentSeniority(chain[i].getAtno());
			if (s == seniority[0]) {
				seniority[1]++;
				continue;
			}
			if (s > seniority[0]) {
				seniority[0] = s;
				seniority[1] = 1;
			}
		}
		return seniority;
	}
}
