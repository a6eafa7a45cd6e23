package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class Clean2D implements StereoConstants{
	private static int debugLevel = 0;
	private static int errorLevel = 0;
	private int[][] ctab;
	private int[] fragID;
	private double[][] intang;

	/**
	 * Average slope from the first atom to each other one; needs at least two atoms.
	 */
	private static double slope(MolAtom[] a){
		double s = 0;
		int l = a.length;
		double x0 = a[0].getX();
		double y0 = a[0].getY();
		for(int i = 1;i<l;i++){
			s += (a[i].getY() - y0) / (a[i].getX() - x0);
		}
		s /= (l-1);
		return s;
	}
	
	/**
	 * mcsgIdx and cIdx are parallel; sums squared distances from each fixedFrag atom to every atom
	 * of its paired multicenter Sgroup.
	 */
	private static double getDist(IntVector mcsgIdx, Molecule m, IntVector cIdx, MoleculeGraph fixedFrag){
		double d = 0;
		for(int i = 0; i<mcsgIdx.size();i++){
			MolAtom a = fixedFrag.getAtom(cIdx.get(i));
			double x = a.getX();
			double y = a.getY();
			int idx = mcsgIdx.get(i);
			MulticenterSgroup mcsg = (MulticenterSgroup)m.getSgroup(idx);
			for(int j = 0;j<mcsg.getAtomCount();j++){
				MolAtom sa = mcsg.getAtom(j);
				double dx = x - sa.getX();
				double dy = y - sa.getY();
				d += (dx*dx + dy*dy);
			}
		}
		return d;
	}
	
	private static int connectToFrag(MolAtom a, int id, Molecule m, int[] fragsID){
		MulticenterSgroup mcsg = m.findContainingMulticenterSgroup(a);
		// a must belong to a multicenter Sgroup; only the first atom of that Sgroup decides its
		// fragment. Returns the Sgroup index or -1.
		MolAtom sa = mcsg.getAtom(0);
		int idx = m.indexOf(sa);
		if(fragsID[idx] == id){
			return m.indexOf(mcsg);
		}
		return -1;
	}
	
	private static void increaseCoordBondLength(MoleculeGraph m, double f){
		DPoint3 c = m.calcCenter();
		CTransform3D T = new CTransform3D();
		for(int i = m.getBondCount()-1;i>=0;i--){
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			// Moves the atom of number 137 away from its partner by f times the bond vector: with
			// the partner at (0,0), the atom at (1,0) and f = 0.5 it goes to (1.5,0). An atom in
			// several such bonds moves once per bond.
			if(a1.getAtno() == 137){
				T.setTranslation((a1.getX()-a2.getX())*f,(a1.getY()-a2.getY())*f,0);
				a1.transform(T,false);
			}else if(a2.getAtno() == 137){
				T.setTranslation((a2.getX()-a1.getX())*f,(a2.getY()-a1.getY())*f,0);
				a2.transform(T,false);
			}
		}
		DPoint3 c_new = m.calcCenter();
		// Shifts the whole graph back so its center stays where it was before the stretch.
		T.setTranslation(c.x - c_new.x,c.y - c_new.y,0);
		m.transform(T);
	}
	
	private static double[] calcCM(BitSet s, MoleculeGraph m){
		double[] cm = new double[2];
		int l = s.length();
		int n = 0;
		for(int i = 0;i<l;i++){
			if(s.get(i)){
				MolAtom a = m.getAtom(i);
				cm[0] += a.getX();
				cm[1] += a.getY();
				n++;
			}
		}
		cm[0] /= (double)n;
		cm[1] /= (double)n;
		
		return cm;
	}
	
	private static double[] calcCM(Sgroup s){
		double[] cm = new double[2];
		int l = s.getAtomCount();
		
		for(int i = 0;i<l;i++){
			MolAtom a = s.getAtom(i);
			cm[0] += a.getX();
			cm[1] += a.getY();
		}
		cm[0] /= (double)l;
		cm[1] /= (double)l;
		
		return cm;
	}
	
	private static double[] calcCM(double[] c){
		// c holds interleaved x, y values and must have even length; {0,0,2,4} gives (1,2).
		double[] cm = new double[2];
		for(int i = c.length-1;i>=0;i--){
			cm[1] += c[i];
			i--;
			cm[0] += c[i];
		}
		cm[0] /= (double)(c.length/2);
		cm[1] /= (double)(c.length/2);
		
		return cm;
	}
	
	private static double[] calcCM(double[] c, int[] r, BitSet s){
		double[] cm = new double[2];
		
		for(int i = r.length-1;i>=0;i--){
			if(s.get(r[i])){	
				cm[1] += c[i*2];
				cm[0] += c[i*2+1];
			}
		}
		cm[0] /= (double)(c.length/2);
		cm[1] /= (double)(c.length/2);
		
		return cm;
	}
	
	private static boolean setParityFromFlags(MoleculeGraph m, boolean useActualWedges){
		MoleculeGraph expandedMol = m;
		Map<MolAtom, MolAtom> originalToExpandedAtom = null;
		// Parity is computed on a clone whose Sgroup atoms are replaced by atoms of number 136,
		// leaving the atoms of m untouched; only bond flags are copied back.
		if((m instanceof Molecule) && ((Molecule)m).isExpandable(0)){
			Molecule cloneMol = (Molecule)m.clone();
			originalToExpandedAtom = new HashMap<MolAtom, MolAtom>();
			for(int i = 0; i< cloneMol.getAtomCount(); i++){
				MolAtom atom = cloneMol.getAtom(i);
				if(atom instanceof SgroupAtom){
					MolAtom replacerAtom = replaceSgroupAtomWithPseudo(cloneMol, atom);
					// Atoms are paired by index, which relies on the clone keeping the atom order
					// of m.
					originalToExpandedAtom.put(m.getAtom(i), replacerAtom);
				}else{
					originalToExpandedAtom.put(m.getAtom(i), atom);
				}
			}
			expandedMol = cloneMol;
		}
		
		int atomCount = expandedMol.getAtomCount();
		int[] p = new int[atomCount];
		for(int i = 0; i<atomCount; i++){
			// The low three flag bits are passed on as the parity of each atom.
			p[i] = expandedMol.getAtom(i).getFlags() & 0x07;
		}
		boolean success = expandedMol.setParity(p,useActualWedges);
		if(expandedMol != m){
			copyBondFlags(expandedMol, m, originalToExpandedAtom);
		}
		return success;
	}

	private static MolAtom replaceSgroupAtomWithPseudo(Molecule molecule, MolAtom atom) {
		MolAtom pseudo = new MolAtom(136);
		molecule.replaceAtom(molecule.indexOf(atom), pseudo);
		return pseudo;
	}

	private static void copyBondFlags(MoleculeGraph from, MoleculeGraph to, Map<MolAtom, MolAtom> atomAtomMap) {
		for(int i = 0; i < from.getBondCount(); i++){
			MolBond fromBond = from.getBond(i);
			int fromBondFlags = fromBond.getFlags();
            // Bonds are matched by index, so both graphs must list bonds in the same order.
            MolBond toBond = to.getBond(i);
            int toBondFlags = toBond.getFlags();
            if(fromBondFlags != toBondFlags){
                // If the target bond runs the other way it is reversed first, so the copied flags
                // refer to the same first atom; only the 0x30 bits are copied.
                if(atomAtomMap.get(toBond.getAtom1()) != fromBond.getAtom1()){
                    toBond.swap();
                }
                toBond.setFlags(fromBondFlags, 0x30);
            }
        }
	}
	
	private static boolean hasBondBetween(MolAtom a1, MolAtom a2){
		int l = a1.getBondCount();
		for(int i = 0;i<l;i++){
			if(a1.getLigand(i) == a2){
				return true;
			}
		}
		return false;
	}
	
	private static int[] hasCoincidence(MoleculeGraph m, int[] atomFlags, int[][] d, int[][] pred, int[] fragID, double distLimit2){
		int[] coll = new int[2];
		if(coincidingAtoms(-1, m, fragID, distLimit2, coll)){
			int i = coll[0];
			int j = coll[1];
			// d must hold topological distances matching pred; the path has d[i][j] + 1 atoms.
			int pathL = d[i][j];
			int[] path = new int[pathL+1];
			getPath(i,j,path,pred);
			return path;
		}else if(coincidingBonds(-1, m, fragID, distLimit2, coll)){
			MolBond b1 = m.getBond(coll[0]);
			int[] n = new int[4];
			n[0] = m.indexOf(b1.getAtom1());
			n[1] = m.indexOf(b1.getAtom2());
			MolBond b2 = m.getBond(coll[1]);
			n[2] = m.indexOf(b2.getAtom1());
			n[3] = m.indexOf(b2.getAtom2());
			int idx1 = -1;
			int idx2 = -1;
			int pathL=-1;
			// Uses the endpoint pair with the longest topological distance, so the returned path
			// spans both bonds.
			for(int i = 0;i<2;i++){
				for(int j = 2;j<4;j++){
					if(d[n[i]][n[j]] > pathL){
						pathL = d[n[i]][n[j]];
						idx1 = n[i];
						idx2 = n[j];
					}
				}
			}
			int[] path = new int[pathL+1];
			getPath(idx1,idx2,path,pred);
			return path;
		}
		return null;
	}
	
	private static boolean checkCoincidence(BitSet s, BitSet b, int[] fragID, MoleculeGraph m, double coll_dist_sq){		
		// Stops at the first atom or bond of the given sets that coincides.
		for(int i = s.nextSetBit(0); i >= 0; i=s.nextSetBit(i+1)){
			if(atomCoincidence(i, m, fragID, coll_dist_sq, null)){
				return true;
			}
		}
		for(int i = b.nextSetBit(0); i >= 0; i=b.nextSetBit(i+1)){
			if(bondCoincidence(i, m, fragID, coll_dist_sq, null)){
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean coincidingBonds(int fid, MoleculeGraph m, int[] fragID, double distLimit2, int[] cb){
		int bc = m.getBondCount();
		for(int i = 0;i<bc;i++){
			MolBond b1 = m.getBond(i);
			MolAtom a1_1 = b1.getAtom1();
			int idx1 = m.indexOf(a1_1);
			MolAtom a1_2 = b1.getAtom2();
			int idx2 = m.indexOf(a1_2);
			
			int fID1 = fragID[idx1]&0xFFFF;
			int fID2 = fragID[idx2]&0xFFFF;
			// A fid of -1 selects every bond; otherwise one end must lie in fragment fid.
			if(fid == -1 || (fID1 == fid) || (fID2 == fid)){
				if(a1_1.getZ() == 2.0 && a1_2.getZ() == 2.0){
					for(int j = 0;j<bc;j++){
						MolBond b2 = m.getBond(j);
						MolAtom a2_1 = b2.getAtom1();
						int idx3 = m.indexOf(a2_1);
						MolAtom a2_2 = b2.getAtom2();
						int idx4 = m.indexOf(a2_2);
						int fID3 = fragID[idx3]&0xFFFF;
						int fID4 = fragID[idx4]&0xFFFF;
						int[] fIDs = {fID1, fID2, fID3, fID4};
						// Sorts fIDs in place; pairs where three or four endpoints share one
						// fragment are skipped.
						int common = numberOfCommonElement(fIDs);
						
						if(idx1 != idx3 &&
								idx1 != idx4 &&
								idx2 != idx3 &&
								idx2 != idx4 &&
								a2_1.getZ() == 2.0 && a2_2.getZ() == 2.0 &&
								common < 3){
							//atoms from 3 different fragments aren't allowed to collide
							boolean common3FragId = common3(fID1, fID2, fID3, fID4);
							// A crossing always counts; mere closeness counts only when common3 is
							// false.
							if(crossing(b1, b2) || (common3FragId != true && calcDist(b1, b2) < distLimit2)){
								if(cb != null){
									cb[0] = i;
									cb[1] = j;
								}
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the largest multiplicity of any value, e.g. {3,1,3,3} gives 3; arrays shorter than
	 * two give 1. The argument is sorted in place.
	 */
	private static int numberOfCommonElement(int[] x){
		if(x.length < 2){
			return 1;
		}
		Arrays.sort(x);
		int n = 1;
		int max = n;
		for(int i = 1;i<x.length;i++){
			int p = x[i-1];
			if(p == x[i]){
				n++;
				if(n > max){
					max = n;
				}
			}else{
				n = 1;
			}
		}
		return max;
	}
	
	private static boolean bondCoincidence(int idx, MoleculeGraph m, int[] fragID, double distLimit2, int[] cb){
		int bc = m.getBondCount();
		MolBond b1 = m.getBond(idx);
		MolAtom a1_1 = b1.getAtom1();
		int idx1 = m.indexOf(a1_1);
		MolAtom a1_2 = b1.getAtom2();
		int idx2 = m.indexOf(a1_2);
		
		int fID1 = fragID[idx1]&0xFFFF;
		int fID2 = fragID[idx2]&0xFFFF;
		int fid1 = fID1 == fID2 ? fID1 : -1;
		
		for(int i = 0;i<bc;i++){
			MolBond b2 = m.getBond(i);
			MolAtom a2_1 = b2.getAtom1();
			int idx3 = m.indexOf(a2_1);
			MolAtom a2_2 = b2.getAtom2();
			int idx4 = m.indexOf(a2_2);
			
			int fID3 = fragID[idx3]&0xFFFF;
			int fID4 = fragID[idx4]&0xFFFF;
			int fid2 = fID3 == fID4 ? fID3 : -1;
			
			if(idx1 != idx3 &&
					idx1 != idx4 &&
					idx2 != idx3 &&
					idx2 != idx4 &&
					a2_1.getZ() == 2.0 && a2_2.getZ() == 2.0){
				// Pairs of bonds lying wholly inside the same single fragment are skipped; b1
				// itself is excluded by the shared-atom test above.
				if(fid1 == -1 || fid1 != fid2){
					//atoms from 3 different fragments aren't allowed to collide
					boolean common3FragId = common3(fID1, fID2, fID3, fID4);
					if(crossing(b1, b2) || (common3FragId != true && calcDist(b1, b2) < distLimit2)){
						if(cb != null){
							cb[0] = idx;
							cb[1] = i;
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private static boolean bondCross(MolBond bond, MoleculeGraph m){
		int bc = m.getBondCount();
		for(int i = 0;i<bc;i++){
			MolBond b = m.getBond(i);
			
			if(hasCommonAtom(b, bond) == false){
				if(crossing(b, bond)){
					return true;
				}
			}
		}
		return false;
	}
	public static boolean hasCommonAtom(MolBond e1, MolBond e2){
		return GeomUtil.hasCommonAtom(e1, e2);
	}
	
	
	static boolean coincidingAtoms(int fid, MoleculeGraph m, int[] fragID, double distLimit2, int[] ca){
		int ac = m.getAtomCount();
		int id1=-1;
		for(int i = 0;i<ac;i++){
			MolAtom a1 = m.getAtom(i);
			// With a null fragID only fid -1 selects atoms; each atom is tested against atoms of
			// other fragments.
			if((fragID != null && (id1=(fragID[i]&0xffff)) == fid) || fid == -1){
				if(a1.getZ() == 2.0){
					for(int j = 0;j<ac;j++){
						MolAtom a2 = m.getAtom(j);
						if(a2.getZ() == 2.0 && (fragID == null || (fragID[j]&0xffff) != id1)){
							final double d2 = dist2(a1,a2);
							if(d2 < distLimit2){
								if(ca != null){
									ca[0] = i;
									ca[1] = j;
								}
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	private static boolean coincidingAtoms(int fid, MoleculeGraph m, int[] fragID, double distLimit2){
		int ac = m.getAtomCount();
		int id1=-1;
		for(int i = 0;i<ac;i++){
			MolAtom a1 = m.getAtom(i);
			// Unlike the overload above, this checks atoms within the same fragment, ignores z and
			// needs a non-null fragID.
			if((id1=(fragID[i]&0xffff)) == fid){
				for(int j = 0;j<ac;j++){
					MolAtom a2 = m.getAtom(j);
					if(i!=j && (fragID[j]&0xffff) == id1){
						final double d2 = dist2(a1,a2);
						if(d2 < distLimit2){
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	private static boolean atomCoincidence(int idx, MoleculeGraph m, int[] fragID, double distLimit2, int[] ca){
		int ac = m.getAtomCount();
		MolAtom a1 = m.getAtom(idx);
		// fragID must be non-null, since it is read before the loop.
		int id1 = fragID[idx]&0xffff;
		for(int i = 0;i<ac;i++){
			MolAtom a2 = m.getAtom(i);
			if(i != idx && a2.getZ() == 2.0 && (fragID == null || (fragID[i]&0xffff) != id1)){
				final double d2 = dist2(a1,a2);
				if(d2 < distLimit2){
					if(ca != null){
						ca[0] = idx;
						ca[1] = i;
					}
					return true;
				} 
			}
		}
		return false;
	}
	
	private static double getDistanceSqSumms(MoleculeGraph m, int[] atomFlags){
		int ac = m.getAtomCount();
		double sum = 0;
		for(int i = 0;i<ac;i++){
			MolAtom a1 = m.getAtom(i);
			int f1 = atomFlags[i];
			if(a1.getZ() == 2.0){
				double x1 = a1.getX();
				double y1 = a1.getY();
				for(int j = 0;j<ac;j++){
					MolAtom a2 = m.getAtom(j);
					int f2 = atomFlags[j];
					if(a2.getZ() == 2.0){
						double xd = x1 - a2.getX();
						double yd = y1 - a2.getY();
						double d = xd*xd+yd*yd;
						boolean terminal1 = hasTerminalFlag(f1);
						boolean terminal2 = hasTerminalFlag(f2);
						// Pairs closer than the floor count as the floor, raised 1.5 times per
						// terminal atom, so two terminal atoms count as 0.0658777 × 2.25 ≈ 0.1482.
						// Every z 2.0 atom also pairs with itself (d = 0), and each other pair is
						// counted twice.
						if(d < 0.06587777777777777){
							// lower bound for the squared distance, raised further for terminal atoms
							d = 0.06587777777777777;
							if(terminal1){
								d *= 1.5;
							}
							if(terminal2){
								d *= 1.5;
							}
						}else if(terminal1 != true){
							d *= 0.9;
						}
						sum += (1/d);
					}
				}
			}
		}
		return sum;
	}
	
	private static boolean hasTerminalFlag(int f1) {
		return ((f1&0x04) ==  0x04);
	}
	
	private static boolean bondLengthAcceptable(double t, MoleculeGraph m){
		double t2 = t*t;
		for(int i = m.getBondCount()-1;i>=0;i--){
			MolBond b = m.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			// Compares squared lengths: 2.3716 is 1.54 squared and the allowed deviation is t
			// squared, so with t = 0.1 a bond of 1.6 (2.56, off by 0.1884) fails.
			if(Math.abs(dist2(a1, a2) - 2.3716) > t2){
				return false;
			}
		}
		return true;
	}
	
	private static void changeInternalAngleAtFixed(int idx, int[] atomFlags, int[] fragID, double[][] intang, int[][] ctab, BondTable btab, BitSet s, MoleculeGraph m){ 
		setFragmentTo(1.0, s, m);
		changeInternalAngleAtFixed(idx, atomFlags, fragID, intang, ctab, btab, m);
	}
	
	private static void changeInternalAngleAtFixed(int idx, int[] atomFlags, int[] fragID, double[][] intang, int[][] ctab, BondTable btab, MoleculeGraph m){
		int[] an = ctab[idx];
		int anl = an.length;
		int f = atomFlags[idx];
		int id = fragID[idx]&0xFFFF;
		if(debugLevel > 5){
			System.err.println("        changeInternalAngleAtFixed "+(idx+1));
		}
		
		if((f&0x01) != 0 && hasNonfixedRingAtom(idx, id, an, atomFlags, fragID, m)){
			int from = -1;
			for(int i = an.length - 1;i>=0 && from < 0;i--){
				int l = an[i];
				MolAtom a = m.getAtom(l);
				if(a.getZ() == 2.0){
					from = l;
				}
			}
			// Without a neighbour at z 2.0 there is no reference for the ring flip, so nothing
			// changes.
			if (from == -1) {
                if ((Clean2D.errorLevel ) == 1) {
                    System.err.println("No from atom found for ring flip");
                }
                return;
            }
			flipRingCoordinatesAndIntAngs(idx, from, ctab, btab, fragID, intang, atomFlags, m);
			if(debugLevel > 5){System.err.println("        Ring Internal Angle changed");}
			return;
		}else if((f&0x0400) != 0){
			if(debugLevel > 5){System.err.println("        "+(idx+1)+" STEREOATOM flip");}
			// The high 16 bits of a fragID entry hold the stereo id; the low 16 bits, read
			// elsewhere with & 0xFFFF, hold the fragment id.
			int sid = fragID[idx] >> 16;
			// Only the first neighbour with the same stereo id and z other than 2.0 is flipped;
			// the angle at idx itself is still changed below.
			for(int i = 0;i<anl;i++){
				int l = an[i];
				MolAtom a = m.getAtom(l);
				int sid_l = fragID[l] >> 16;
				if(sid == sid_l && (a.getZ() != 2.0)){
					if(debugLevel > 5){System.err.println("also flip STEREOATOM "+(l+1));}

					int f_l = atomFlags[l];
					if((f_l&0x01) != 0){
						flipRingWithStereoAtom(idx, atomFlags, fragID, intang, ctab, btab, m, l);
						break;
					}else{
						flipInternalAngle(l, ctab[l], btab, intang);
						break;
					}
				}
			}
		}
		if(anl < 4){
			flipInternalAngle(idx, an, btab, intang);
		}else{
			// The count from fixedLigandCount must equal the number of neighbours whose z is not
			// 2.0, or the arrays below overflow.
			int nonf = anl - fixedLigandCount(m.getAtom(idx));
			int fixeda = 0;
			int fixedb = 0;
			int[] nonfixedb = new int[nonf];
			int[] nonfixeda = new int[nonf];
			double[] intangf = new double[nonf];
			int nf = 0;
			
			for(int i = 0;i<anl;i++){
				int l = an[i];
				if(m.getAtom(l).getZ() == 2.0){
					// If several neighbours have z 2.0, the last one becomes the reference.
					fixedb = btab.getBondIndex(idx, l);
					fixeda = l;
				}else{
					nonfixedb[nf] = btab.getBondIndex(idx, l);
					nonfixeda[nf] = l;
					nf++;
				}
			}
			
			for(int i = 0;i<nf;i++){
				intangf[i] = intang[fixedb][nonfixedb[i]];
			}

			for(int i = 0;i<nf;i++){
				// Rotates the angles between the fixed bond and the other bonds by one step; with
				// three non-fixed bonds the angles [a, b, c] become [c, a, b].
				intang[fixedb][nonfixedb[(i+1)%nf]] = intangf[i];
			}
			
			resolveIntAngFromReference(fixeda, idx, btab, an, intang);
		}
	}
}
