/*
 * Recognises at least six linearly fused six-membered rings joined so that a chain of bonds runs
 * through one atom of every fusion, and names them as a helicene. create traces that chain, then
 * derives a start position and direction in each terminal ring from the chain's end atoms;
 * recognize turns these into one numbering from each end.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class Polyhelicene extends SpecialFusedRingSystem {
	int[] ringOrder;
	int numberingStart1,numberingStart2,numberingDir1,numberingDir2;
	
	static SpecialFusedRingSystem create(Molecule m,int[] atomIndexMap,
	                                                            RingSystem rs) {
		int[] ringOrder;
		if((ringOrder = rs.getLinearFusedRings()) == null) {
			return null;
		}
		int nrings = ringOrder.length;
		if(nrings < 6) {
			return null;
		}
		{
			int r = ringOrder.length;
			while(--r >= 0) {
				if(rs.getRing(r).length != 6) return null;
			}
		}
		
		// follow the bond path between the terminal rings
		int firstAtom,atom;
		// Picks whichever atom of the first fusion is bonded to an atom of the second fusion; each
		// later step must move along a bond into the next fusion, or the rings do not form this
		// chain.
		int[] fusion0 = rs.getFusion(ringOrder[0],ringOrder[1]);
		int[] fusion = rs.getFusion(ringOrder[1],ringOrder[2]);
		firstAtom = fusion0[0];
		if((atom = hasBond(m,firstAtom,fusion)) == -1) {
			firstAtom = fusion0[1];
			atom = hasBond(m,firstAtom,fusion);
		}
		if(atom == -1) return null;
		for(int i = 2;i<ringOrder.length-1;i++) {
			fusion = rs.getFusion(ringOrder[i],ringOrder[i+1]);
			if((atom = hasBond(m,atom,fusion)) == -1) return null;
		}
		
		// calculate numbering directions for final numbering
		int firstDir = getStartDir(rs.getRing(ringOrder[0]),firstAtom,fusion0);
		// After the loop, fusion holds the last fusion and atom the chain's end atom within it.
		int lastDir = getStartDir(
			rs.getRing(ringOrder[nrings-1]),
			atom,
			fusion
		);
		
		// calculate numbering starts for final numbering
		int lastAtom = Util.indexOf(atom,rs.getRing(ringOrder[nrings-1]));
		firstAtom = Util.indexOf(firstAtom,rs.getRing(ringOrder[0]));

		// Moves one step past the chain atom, away from its fusion partner; adding 6 keeps the sum
		// non-negative. Example: atom at 2, partner at 1 gives dir 1 and start 3; atom at 0,
		// partner at 5 gives dir -5 and start 1.
		firstAtom = (firstAtom + firstDir + 6)%6;
		lastAtom = (lastAtom + lastDir + 6)%6;
		return new Polyhelicene(m,atomIndexMap,rs,
				ringOrder,firstAtom,firstDir,lastAtom,lastDir);
	}
	/**
	 * Scans atoms2 from the end and returns the first atom bonded to atom1, or -1 if there is
	 * none.
	 */
	static int hasBond(Molecule m,int atom1,int[] atoms2) {
		MolAtom a1 = m.getAtom(atom1);
		int i = atoms2.length;
		while(--i >= 0) {
			int atom2 = atoms2[i];
			if(
				a1.getBondTo(
						m.getAtom(atom2)
				) != null
			) {
				return atom2;
			}
		}
		return -1;
	}
	/** Returns the difference of the ring positions of atom and of
	 * the other atom of the fusion.
	 * @param ring
	 * @param atom
	 * @param fusion (atom should be in it)
	 */
	static int getStartDir(int[] ring,int atom,int[] fusion) {
		int other = (atom == fusion[0] ? fusion[1] : fusion[0]);
		atom = Util.indexOf(atom,ring);
		other = Util.indexOf(other,ring);
		return atom-other;
	}
	private Polyhelicene(Molecule m,int[] atomIndexMap,RingSystem rs,
	      int[] ringOrder,int numberingStart1,int numberingDir1,int numberingStart2,int numberingDir2) {
		super(m,atomIndexMap,rs);
		this.ringOrder = ringOrder;
		this.numberingStart1 = numberingStart1;
		this.numberingDir1 = numberingDir1;
		this.numberingStart2 = numberingStart2;
		this.numberingDir2 = numberingDir2;
	}
	
	String nameDescriptor(int[] descriptor,int[] numbering,
			boolean saturatedBase,boolean omitSuffix) {
		return Chem.greek(ringOrder.length)+"helicene";
	}

	int[][][] recognize() {
		// numbering starting from each terminal ring
		int[][][] res = new int[2][2][originalMolecule.getAtomCount()];
		// ring, start, direction, numbering
		rs.fusedNumbering(
			ringOrder[0],
			numberingStart1,numberingDir1,res[0][1]
		);
		rs.fusedNumbering(
			ringOrder[ringOrder.length-1],
			numberingStart2,numberingDir2,res[1][1]
		);
		return res;
	}
}
