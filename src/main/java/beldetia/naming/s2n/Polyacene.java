/*
 * Recognises at least four linearly fused six-membered rings, straight or bent once at the middle,
 * as an acene or aphene. create returns null on any mismatch; the instance keeps the ring order
 * for naming and numbering.
 */
package beldetia.naming.s2n;

import beldetia.struc.Molecule;

class Polyacene extends SpecialFusedRingSystem {
	int[] ringOrder;
	boolean polyaphene;
	
	static SpecialFusedRingSystem create(Molecule m,int[] atomIndexMap,
	                                                            RingSystem rs) {
		int[][] rings = rs.getRings();
		int nrings = rings.length;
		if(nrings < 4) {
			return null;
		}
		{
			int i = nrings;
			while(--i >= 0) {
				if(rings[i].length != 6) {
					return null;
				}
			}
		}
		int[] ringOrder;
		if((ringOrder = rs.getLinearFusedRings()) == null) {
			return null;
		}
		boolean polyaphene = false;
		// Checks each run of three consecutive rings, from the end; one bend is allowed, and only
		// at a central ring: with five rings only j = 3 passes, with four rings j = 2 or 3.
		for(int j = nrings;--j>=2;) {
			if(!rs.straight(
				ringOrder[j-2],
				ringOrder[j-1],
				ringOrder[j]
			)) {
				if(
					polyaphene ||
					(
						j != 1+nrings/2 &&
						j != 1+(nrings-1)/2
					)
				) { // angular condition violated
					return null;
				} else { // must be kinked -> polyaphene
					polyaphene = true;
				}
			}
		}
		return new Polyacene(m,atomIndexMap,rs,ringOrder,polyaphene);
	}
	
	private Polyacene(Molecule m,int[] atomIndexMap,RingSystem rs,
	                                int[] ringOrder,boolean polyaphene) {
		super(m,atomIndexMap,rs);
		this.ringOrder = ringOrder;
		this.polyaphene = polyaphene;
	}
	
	boolean maximizeFusions() {
		return polyaphene;
	}
	
	String nameDescriptor(int[] descriptor,int[] numbering,
			boolean saturatedBase,boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
		// The Greek prefix counts the smallest rings of the whole original molecule, not the rings
		// of this system.
		res.append(
				Chem.greek(
						originalMolecule.
						getSSSR().
						length
				)
		);
		Util.appendRemovingVowel(polyaphene ? "aphene":"acene",res);
		return res.toString();
	}
	
	int[][][] recognize() {
		int[][] numberings = rs.linearFusedNumberings(
			ringOrder,originalMolecule.getAtomCount()
		);
		// Each entry keeps slot 0 null; more than four numberings would not fit this array, and
		// fewer leave trailing entries null.
		int[][][] res = new int[4][][];
		{
			int i = numberings.length;
			while(--i >= 0) {
				res[i] = new int[][] {null,numberings[i]};
			}
		}
		return res;
	}
}
