/*
 * Recognises exactly two fused rings of equal size and names them from a Greek size prefix plus
 * alene; create returns null for other shapes and for the sizes marked as retained names.
 */
package beldetia.naming.s2n;

import beldetia.struc.Molecule;

class Polyalene extends SpecialFusedRingSystem {
	int size;
	
	private Polyalene(Molecule m,int[] atomIndexMap,RingSystem rs,int size) {
		super(m,atomIndexMap,rs);
		this.size = size;
	}
	static SpecialFusedRingSystem create(Molecule m,int[] atomIndexMap,
	                                                            RingSystem rs) {
		int[][] rings = rs.getRings();
		if(rings.length != 2) {
			return null;
		}
		if(rings[0].length != rings[1].length) {
			return null;
		}
		int len = rings[0].length;
		if(len == 6) { // retained name
			return null;
		}
		// The hetero check looks at the whole molecule m, not only these two rings.
		if(len == 5 && HeteroAnalyser.hasHeteroAtoms(m)) { // retained name
			return null;
		}
		return new Polyalene(m,atomIndexMap,rs,len);
	}
	
	String nameDescriptor(int[] descriptor,int[] numbering,
			boolean saturatedBase,boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
		res.append(
				Chem.greek(size)
		);
		Util.appendRemovingVowel("alene",res);
		return res.toString();
	}
	
	int[][][] recognize() {
		// With two rings the fused order is simply 0 then 1; at most four numberings fit the
		// result, and slot 0 of each entry stays null.
		int[][] numberings = rs.linearFusedNumberings(
			new int[] {0,1},originalMolecule.getAtomCount()
		);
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
