/*
 * Hit-tests a 2D point against a molecule's atoms and bonds after applying a transform. The public
 * findNearAtom and findNearBond wrap a distance limit in a one-element array. The private searches
 * read that array as the current threshold and overwrite it with each closer match, so later
 * candidates must beat earlier ones. Bond search first tries amino-acid sgroup bonds, which also
 * updates their highlight, before scanning plain bonds.
 */
package beldetia.marvin.sketch.util.geometry;

import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class Distance2D {
    
	public static boolean isNearIn2D(MolAtom a1, MolAtom a2, double x, double y, double rmax[], CTransform3D trans) {
	    
	    double d = DistanceCalculations.distanceFromAtomPair(a1, a2, trans, x, y);
		
		// The comparison is strict: a distance equal to the current limit is not a hit and leaves
		// rmax untouched.
		if (d < rmax[0]) {
			rmax[0] = d;
			return true;
		} else {
			return false;
		}
	}
	
	public static MolAtom findNearestAtom(MolAtom[] atoms, double x, double y, double rmax[], boolean checkLabel, CTransform3D trans, boolean skipHydrogens) {
		double min = Double.MAX_VALUE;
		MolAtom ret = null;
		// Scanning backwards with a strict less-than means that, on equal distances, the atom with
		// the highest index wins.
		for (int i = atoms.length-1; i >= 0; i--) {
			MolAtom a = atoms[i];
			if (skipHydrogens && (a.getAtno() == 1))
			    continue;
			double r = DistanceCalculations.calculate2DDistance(a, x, y, trans);
			if (r < min) {
				ret = a;
				min = r;
			}
		}

		// The label test can accept the nearest atom even beyond the limit, and rmax then receives
		// that larger distance.
		if ((min <= rmax[0]) || (checkLabel && ret != null && ret.insideLabel(x, y))) {
			rmax[0] = min;
			return ret;
		}
		return null;
	}
	
	public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double d, boolean checkLabel, CTransform3D trans) {
		double rmax[] = new double[1];
		rmax[0] = d;
		return findNearestAtom(atoms, x, y, rmax, checkLabel, trans, false);
	}
	private static MolBond findNearBond(MolBond[] bonds, double x, double y, double rmax[], CTransform3D trans, boolean skipHydrogens) {
	    
	    MolBond bn = null;
	    //needs to check the first bond only, which should be enough
	    bn = findNearAminoAcidBond(bonds, x, y, rmax, trans);
	    
	    if (bn != null) {
	        return bn;
	    }
		for (int i = 0; i < bonds.length; i++) {
			MolBond b = bonds[i];
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
            if (skipHydrogens && (a1.getAtno() == 1 || a2.getAtno() == 1))
                continue;
			// Each hit lowers rmax, so the final bn is the closest: with limit 5 and bonds at
			// distances 4 then 3, the second bond is returned.
			if (isNearIn2D(a1, a2, x, y, rmax, trans)) {
			    bn = b;
			}
		}
		return bn;
	}
    
    private static MolBond findNearAminoAcidBond(MolBond[] bonds, double x, double y, double rmax[], CTransform3D trans) {
        
        if (bonds.length == 0) {
            return null;
        }
        
        // Only the first bond's parent graph is read, so all bonds are taken to share it.
        SgroupBondContainer aminoAcidBonds = SgroupBondUtil.initBondContainerFromMoleculeGraph(bonds[0].getParent());
        
        if (aminoAcidBonds != null) {
            for (int j = 0; j < aminoAcidBonds.size(); j++) {
                
                double currentDistance = aminoAcidBonds.get(j).getDistanceTo(x, y, trans);
                
                // This returns the first amino-acid bond under the limit, not the nearest one.
                if (currentDistance < rmax[0]) {
                    rmax[0] = currentDistance;
                    //highlight the first amino acid bond that is near enough
                    aminoAcidBonds.setHighLighted(j);
                    return aminoAcidBonds.getMolBond(j);
                }
                
            }
            //no amino acid bond is near enough, the highlight is removed
            aminoAcidBonds.setHighLighted(-1);
        }
        
        return null;
    }
	
	public static MolBond findNearBond(MolBond[] bonds, double x, double y, double d, CTransform3D trans) {
		double rmax[] = new double[1];
		rmax[0] = d;
		return findNearBond(bonds, x, y, rmax, trans, false);
	}
}
