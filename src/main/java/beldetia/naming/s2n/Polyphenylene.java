/*
 * Recognises one central ring fused to every other ring, with each outer ring six-membered and
 * carrying only that one fusion, and the central ring twice as large as the fusion count; the name
 * is a multiplier of that count plus phenylene.
 */
package beldetia.naming.s2n;

import beldetia.struc.Molecule;

/** Ring form of polyphenylene
 */
class Polyphenylene extends SpecialFusedRingSystem {
	int size;
	int center;
	
	static SpecialFusedRingSystem create(Molecule m,int[] atomIndexMap,
	                                                            RingSystem rs) {
		int[][] rings = rs.getRings();
		
		if(rings.length < 3) return null;
		
		int center = 0;
		int[] centerRing = rings[center];
		int[][] fusions = rs.getFusions(center);
		
		// make sure to have the central ring(umbrella)
		if(fusions.length == 1) { 
			// Ring 0 is an outer ring here, so its only fused partner, fusions[0][0], becomes the
			// centre.
			center = fusions[0][0];
			centerRing = rings[center];
			fusions = rs.getFusions(center);
		}
			
		if(fusions.length != rings.length-1) {
			return null;
		}
			
		// Example: three outer rings require a six-membered centre.
		if(fusions.length * 2 != centerRing.length) {
			return null;
		}
		
		for(int r = rings.length;--r >= 0;) {
			if(r == center) {
				continue;
			}
			if(rings[r].length != 6) {
				return null;
			}
			if(rs.getFusions(r).length != 1) {
				return null;
			}
		}
		return new Polyphenylene(m,atomIndexMap,rs,fusions.length,center);
	}
	
	private Polyphenylene(Molecule m,int[] atomIndexMap,RingSystem rs,int size,int center) {
		super(m,atomIndexMap,rs);
		this.size = size;
		this.center = center;
	}
	
	String nameDescriptor(int[] descriptor,int[] numbering,
			boolean saturatedBase,boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
		res.append(Chem.multiplier(size));
		Util.appendRemovingVowel("phenylene",res);
		return res.toString();
	}
	
	int[][][] recognize() {
		int[][][] res = new int[size*2][2][originalMolecule.getAtomCount()];
		int n = 0;
		{
			// Walks all size + 1 ring indices, skipping the centre, and adds two numberings per
			// outer ring, one from start 0 forward and one from start -1 backward, filling exactly
			// size*2 entries.
			for(int i = size+1;--i>=0;) {
				if(i == center) {
					continue;
				}
				// ring, start, direction, numbering
				rs.fusedNumberingFromNextFusionNeighbourAtom(
					i,0,1,res[n++][1]
				);
				rs.fusedNumberingFromNextFusionNeighbourAtom(
					i,-1,-1,res[n++][1]
				);
			}
		}
		return res;
	}
}
