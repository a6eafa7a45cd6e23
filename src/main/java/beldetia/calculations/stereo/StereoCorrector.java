package beldetia.calculations.stereo;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.BitSet;

public class StereoCorrector {

	
	/**
	 * Removes the wedge/hashed bond flags from the bonds of a 2D molecule
	 * that do not start from a valid stereo center.
	 * 
	 * @param m the molecule to correct
	 * @return modified
	 */
	public static boolean removeInvalidWedges(MoleculeGraph m) {
		if( m.getDim() != 2)
			return false;
		BitSet rb = m.getSSSRBondSet();
		int[] parity = getAtomParities(m);
		BitSet bondsWithRemovableWedge = new BitSet();
		boolean oneSide = m.isOnlyFirstAtomInStereoCalculation();
		int bc = m.getBondCount();
		for (int i = 0; i < bc; i++) {
			MolBond b = m.getBond(i);
			// Bits 0x30 hold the wedge/hashed/wavy bond style; any nonzero value counts as a
			// stereo-marked bond.
			int wedgeFlags = (b.getFlags() & 0x30);
			if (wedgeFlags != 0) {
				MolAtom a1 = b.getAtom1();
				// A value of 48 means both style bits are set, which this code treats as a wavy
				// bond.
				boolean wavyBond = wedgeFlags == 48;
				// A wavy bond on an atom with a double bond is kept, since it may describe
				// double-bond geometry rather than a center.
				if (wavyBond && hasDoublebond(a1))
					continue;
				int a1idx = m.indexOf(a1);
				int a2idx = m.indexOf(b.getAtom2());
				int p1 = parity[a1idx];
				boolean isSymmetrical = isSymmetricalNode(m, a1idx, a2idx, rb, parity);
				// Parity 0 or a symmetric center makes the wedge removable; parity 3 does so only
				// for a plain wedge, so a wavy bond on such an atom is kept.
				if (p1 == 0 || isSymmetrical || ((p1 == 3) && (!wavyBond))) {
					// When only the first atom counts, the wedge is judged by atom1 alone;
					// otherwise it is kept while atom2 still has a nonzero parity.
					if (oneSide)
						bondsWithRemovableWedge.set(i);
					else {
						int p2 = parity[a2idx];
						if (p2 == 0) {
							bondsWithRemovableWedge.set(i);
						}
					}
				}
			}
		}
		// Flags are cleared only after the scan, so parity and symmetry checks for later bonds
		// still see the original wedges.
		boolean modified = removeWedges(m, bondsWithRemovableWedge);
		return modified;
	}

	private static boolean removeWedges(MoleculeGraph m, BitSet bondsWR)
	{
		boolean modified = false;
		for (int i = bondsWR.nextSetBit(0); i >= 0; i = bondsWR.nextSetBit(i + 1)) {
			modified = true;
			MolBond b = m.getBond(i);
			// Clears only the 0x30 style bits, so other bond flags are left unchanged.
			b.setFlags(0, 48);
		}
		return modified;
	}

	private static boolean isSymmetricalNode(MoleculeGraph m, int idx, int idxFrom, BitSet rb, int[] parity)
	{
		int[] grinv = new int[m.getAtomCount()];
		m.getGrinv(grinv, 3);

		int[][] ctab = m.getCtab();
		int[] neighbours = ctab[idx];
		// Graph invariants of the neighbours; a duplicate value means two substituents look alike.
		int[] g = getGrinv(neighbours, grinv);
		if (!hasCommonValues(g))
			return false;
		BitSet used = new BitSet(m.getAtomCount());
		// Atoms met in the ring walk from both sides can make two equal branches differ; if any of
		// them has parity 1 or 2, the node is not treated as symmetric.
		BitSet fn = locateFacingNodes(idx, idxFrom, used, m, ctab, rb);
		for (int i = fn.nextSetBit(0); i >= 0; i = fn.nextSetBit(i + 1)) {
			if (parity[i] == 1 || parity[i] == 2)
				return false;
		}
		return true;
	}

	/**
	 * Walks the ring bonds outward from the given atom (not going back towards
	 * idxFrom) until atoms reached by more than one path are found.
	 * 
	 * @return the atoms reached by more than one path in the last step
	 */

	private static BitSet locateFacingNodes(int idx, int idxFrom, BitSet used, MoleculeGraph m, int[][] ctab, BitSet rb)
	{
		int l = ctab.length;
		BitSet start = new BitSet(l);
		boolean facingnode = false;
		int[] nArr = new int[l];
		BondTable btab = m.getBondTable();
		used.set(idx);
		start.set(idx);
		// Marking idxFrom as used stops the walk from going back through the wedged bond.
		used.set(idxFrom);
		do {
			facingnode = stepBranch(start, used, nArr, ctab, btab, rb);
		} while (!facingnode && start.cardinality() > 0);
		BitSet fn = new BitSet();
		for (int i = 0; i < nArr.length; i++) {
			int j = nArr[i];
			if (j > 1) {
				fn.set(i);
			}
		}
		return fn;
	}

	/**
	 * start contains the starting set of atoms, replaced by the newly reached atoms <br>
	 * used - marked used atoms thus far <br>
	 * nArr - receives the number of paths reaching each atom in this step <br>
	 * rb - bitset of the ring bonds <br>
	 * return true if an atom is reached by more than one path
	 */

	private static boolean stepBranch(BitSet start, BitSet used, int[] nArr, int[][] ctab, BondTable btab, BitSet rb)
	{
		// Counts are reset every step, so after the loop nArr holds only the last layer.
		Arrays.fill(nArr, 0);
		boolean hasChiralFacingNode = false;
		for (int i = start.nextSetBit(0); i >= 0; i = start.nextSetBit(i + 1)) {
			int[] neighbours = ctab[i];
			int l = neighbours.length;
			for (int j = 0; j < l; j++) {
				int idx = neighbours[j];
				if (!used.get(idx)) {
					int bidx = btab.getBondIndex(i, idx);
					// Only ring bonds are followed, so chain branches never produce a facing node.
					if (rb.get(bidx)) {
						nArr[idx]++;
					}
				}
			}
		}
		start.clear();
		int l = nArr.length;
		for (int i = 0; i < l; i++) {
			int pathCount = nArr[i];
			if (pathCount > 0) {
				if (pathCount > 1) {
					hasChiralFacingNode = true;
				}
				used.set(i);
				start.set(i);
			}
		}
		return hasChiralFacingNode;

	}

	private static boolean hasCommonValues(int[] g)
	{
		int l = g.length;
		for (int i = 0; i < l; i++) {
			int v1 = g[i];
			for (int j = i + 1; j < l; j++) {
				if (v1 == g[j])
					return true;
			}
		}
		return false;
	}

	private static int[] getGrinv(int[] neighbours, int[] grinv)
	{
		int[] g = new int[neighbours.length];
		for (int i = 0; i < neighbours.length; i++) {
			int idx = neighbours[i];
			g[i] = grinv[idx];
		}
		return g;
	}

	private static boolean hasDoublebond(MolAtom a1)
	{
		for (int j = 0; j < a1.getBondCount(); j++) {
			MolBond bl = a1.getBond(j);
			if (bl.getType() == 2) {
				return true;
			}
		}
		return false;
	}

	private static int[] getAtomParities(MoleculeGraph m)
	{
		int[] p = new int[m.getAtomCount()];
		for (int i = 0; i < p.length; i++) {
			p[i] = m.getParity(i);
		}
		return p;
	}

	public static boolean removeInvalidEnhancedStereo(MoleculeGraph m) {
		if( m.getDim() != 2)
			return false;
		boolean modified =false;
		int ac=m.getAtomCount();
		for(int i=0;i<ac;i++)
		{
			MolAtom a=m.getAtom(i);
			if(a.getStereoGroupType()!=0)
			{
				if(!hasWedge(a))
				{
					// A stereo group is dropped when no bond at that atom carries a wedge-style
					// flag.
					a.setStereoGroupType(0);
					modified=true;					
				}
			}
		}
		return modified;
	}

	private static boolean hasWedge(MolAtom a) {
		int bc=a.getBondCount();
		for(int i=0;i<bc;i++)
		{
			MolBond b=a.getBond(i);
			if((b.getFlags()& 0x30)!=0)
				return true;
		}
		return false;
	}

	private static boolean get(int index, long[] bits) {
		// Bits are read most significant first: index 65 tests the bit 1L << 62 of bits[1].
		return (bits[index / 64] & (1L << (63 - (index % 64)))) != 0;
	}
	
}
