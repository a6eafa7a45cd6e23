/*
 * Computes positions for new atoms that branch off an existing atom at a given bond length. In 2D,
 * branchAngles2d returns a start angle and an angular step, and branch2d places one atom at the
 * start plus one step. In 3D, branchCoords3d fills one point per new atom and picks a layout by
 * the atom's bond count and the number of new atoms. Its helpers build a local orthonormal frame
 * with mkOrth around the existing bond directions and write the points into the array in place.
 */
package beldetia.core.calculations;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class AtomBranchCoords {
	
	public static DPoint3 branch2d(MolAtom a, double blen) {
		double[] res = branchAngles2d(a, 1);
		// The single new atom goes one step past the start angle, for example straight opposite a
		// lone bond or halfway across the widest gap.
		double phi = res[0]+res[1];
		return new DPoint3(
			a.getX()+blen*Math.cos(phi),
			a.getY()+blen*Math.sin(phi), 
			a.getZ());
	}
	
	public static DPoint3 branch3d(MolAtom a, double blen) {
		return branchCoords3d(a, 1, blen)[0];
	}
	
	public static double[] branchAngles2d(MolAtom a, int count) {
		double phi0 = 0;
		double dphi;
		int nb = a.getBondCount();
		if (nb == 0) {
			// An isolated atom spreads the new atoms evenly, starting from angle 0.
			dphi = 2*Math.PI/count;
		} else {
			double f0 = 0;
			MolBond b0 = a.getBond(0);
			MolAtom a0 = b0.getOtherAtom(a);
			// A first bond shorter than 0.00005 has no usable direction, so the start angle stays
			// 0.
			if (b0.getLength() >= 0.00005){
				f0 = Math.atan2(a0.getY()-a.getY(),a0.getX()-a.getX());
			}
			if (nb == 1) {
				phi0 = f0;
				// With one bond, the circle is split into count+1 equal steps that start at that
				// bond: count 1 gives π, straight opposite, and count 2 gives 2π/3.
				dphi = 2*Math.PI/(count+1);
			} else {
				// all ligands of the new atom must be placed,
				// the largest bond angle will collect them
				double[] largest = GeomUtil.getLargestBondAngle2D(a);
				// largest holds the start angle and the width of the widest gap; a 180° gap with
				// count 1 gives a 90° step, which bisects it.
				phi0 = largest[0];
				dphi = largest[1]/(count+1);
			}
		}
		return new double[] {phi0, dphi};
	}
	
	public static DPoint3[] branchCoords3d(MolAtom a, int count, double blen) {
		int nb = a.getBondCount();
		DPoint3 X[] = new DPoint3[count];
		for (int i=0; i<count; i++) {
			// Every slot starts at the atom location, and pairs of bond count and count that match
			// no branch below leave the points there.
			X[i] = a.getLocation();
		}

		if (nb == 0) {
			branchFromSingleAtom3d(a, X, count, blen);

		} else if (nb == 1) {
			branchFromOneBonded3d(a, X, count, blen);

		} else if ((nb == 2) && (count == 2)) {
			doubleBranchFromTwoBonded3d(a, X, blen);

		} else if (((nb == 2) || (nb == 3)) && (count == 1)) {
			singleBranch3d(a, X, blen);
		}
		return X;
	}


	/**
	 * Coordinates of atoms bonded to an isolated atom
	 */
	private static void branchFromSingleAtom3d(
				MolAtom a, DPoint3[] X, int count, double blen) {
		// X[0] always goes blen along +y; for counts above 4, only this point moves.
		X[0].y += blen;
		if (count == 2) {
			X[1].y -= blen;
		} else if (count == 3) {
			// Three points lie 120° apart in the xy plane: the other two sit blen/2 below the atom
			// at x ± blen·√0.75, which is ±0.866 for blen 1.
			double dx = blen*Math.sqrt(0.75);
			X[1].x -= dx;
			X[2].x += dx;
			X[2].y = a.getY()-blen/2.0;
			X[1].y = X[2].y;
		} else if (count == 4) {
			// Tetrahedral pattern: the other three points sit blen/3 below the centre on a circle
			// of radius sqrt(8/9)·blen.
			double dx = Math.sqrt(2.0/3.0)*blen;
			double dz = Math.sqrt(8.0/9.0)*blen;
			X[1].z += dz;
			X[2].z -= dz/2.0;
			X[3].z -= dz/2.0;
			X[2].x -= dx;
			X[3].x += dx;
			X[3].y = a.getY()-blen/3.0;
			X[2].y = X[3].y;
			X[1].y = X[2].y;
		}		
	}

	/**
	 * One bonded atom, one to three new atoms
	 */
	private static void branchFromOneBonded3d(
				MolAtom a, DPoint3[] X, int count, double blen) {
		MolAtom a0 = a.getLigand(0);
		DPoint3 e1 = a.getLocation();

		// e1 points from the ligand to the atom, and mkOrth normalizes it and adds two
		// perpendicular unit vectors.
		e1.x -= a0.getX();
		e1.y -= a0.getY();
		e1.z -= a0.getZ();

		DPoint3 e2 = new DPoint3(), e3 = new DPoint3();
		mkOrth(e1, e2, e3);

		if (count == 1) {
			// A single new atom continues the existing bond straight on.
			X[0].x += e1.x*blen;
			X[0].y += e1.y*blen;
			X[0].z += e1.z*blen;
		} else if (count == 2) {
			double c1 = 0.5*blen; // cos(60)
			double c2 = Math.sqrt(0.75)*blen; // sin(60)
			// Each new atom is 60° off the bond axis, on opposite sides, so they are 120° from
			// each other and from the existing bond.
			double x0 = a.getX()+e1.x*c1;
			double y0 = a.getY()+e1.y*c1;
			double z0 = a.getZ()+e1.z*c1;
			X[0].x = x0 - e2.x*c2;
			X[0].y = y0 - e2.y*c2;
			X[0].z = z0 - e2.z*c2;
			X[1].x = x0 + e2.x*c2;
			X[1].y = y0 + e2.y*c2;
			X[1].z = z0 + e2.z*c2;
		} else if (count == 3) {
			// In the tetrahedral layout, the triangle centre lies blen/3 along the bond and its
			// corners sit √(8/9)·blen from that centre, so each new atom is √(1/9 + 8/9)·blen =
			// blen from the atom.
			double x0 = a.getX()+e1.x*blen/3.0;
			double y0 = a.getY()+e1.y*blen/3.0;
			double z0 = a.getZ()+e1.z*blen/3.0;

			double c3 = Math.sqrt (8.0/9.0) * blen;
			X[0].x = x0 + e3.x*c3;
			X[0].y = y0 + e3.y*c3;
			X[0].z = z0 + e3.z*c3;

			x0 = x0 - e3.x*c3/2.0;
			y0 = y0 - e3.y*c3/2.0;
			z0 = z0 - e3.z*c3/2.0;

			double c2 = Math.sqrt(2.0/3.0)*blen;
			X[1].x = x0 - e2.x*c2;
			X[1].y = y0 - e2.y*c2;
			X[1].z = z0 - e2.z*c2;
			X[2].x = x0 + e2.x*c2;
			X[2].y = y0 + e2.y*c2;
			X[2].z = z0 + e2.z*c2;
		}
	}
	
	/**
	 * Two bonded atoms, two new atoms
	 */
	private static void doubleBranchFromTwoBonded3d(
				MolAtom a, DPoint3 X[], double blen) {
		DPoint3 e1 = new DPoint3();
		DPoint3 e2 = new DPoint3();
		DPoint3 e3 = new DPoint3();

		MolAtom a1 = a.getLigand(0);
		MolAtom a2 = a.getLigand(1);
		// e1 is the sum of both ligand-to-atom vectors, which points outward along the bisector of
		// the two bonds.
		e1.x = 2*a.getX()-a1.getX()-a2.getX();
		e1.y = 2*a.getY()-a1.getY()-a2.getY();
		e1.z = 2*a.getZ()-a1.getZ()-a2.getZ();

		double e1r = Math.sqrt(e1.x*e1.x+e1.y*e1.y+e1.z*e1.z);
		if (e1r<0.00005){
			// the two ligands are collinear with the atom
			e1.x = a.getX()-a1.getX();
			e1.y = a.getY()-a1.getY();
			e1.z = a.getZ()-a1.getZ();

			mkOrth(e1, e2, e3);

			// The new atoms go ±blen along a perpendicular of that line, on opposite sides.
			X[0].x -= e2.x*blen;
			X[0].y -= e2.y*blen;
			X[0].z -= e2.z*blen;
			X[1].x += e2.x*blen;
			X[1].y += e2.y*blen;
			X[1].z += e2.z*blen;
		} else {
			DPoint3 e4 = new DPoint3();

			e1.x = e1.x/e1r;
			e1.y = e1.y/e1r;
			e1.z = e1.z/e1r;

			// e2 is the cross product of the two bond vectors, the normal of their plane, which
			// mkOrth then normalizes.
			e2.x = (a1.getY()-a.getY())*(a2.getZ()-a.getZ())
			  -(a1.getZ()-a.getZ())*(a2.getY()-a.getY());
			e2.y = (a1.getZ()-a.getZ())*(a2.getX()-a.getX())
			  -(a1.getX()-a.getX())*(a2.getZ()-a.getZ());
			e2.z = (a1.getX()-a.getX())*(a2.getY()-a.getY())
			  -(a1.getY()-a.getY())*(a2.getX()-a.getX());

			mkOrth(e2, e3, e4);

			double c2 = Math.sqrt(0.75)*blen; // sin(60)
			// The new atoms sit blen/2 out along the bisector and ±sin 60°·blen along the plane
			// normal, so each is blen from the atom, one above and one below the plane of the
			// existing bonds.
			double x0 = a.getX()+e1.x*blen/2;
			double y0 = a.getY()+e1.y*blen/2;
			double z0 = a.getZ()+e1.z*blen/2;
			X[0].x = x0 - e2.x*c2;
			X[0].y = y0 - e2.y*c2;
			X[0].z = z0 - e2.z*c2;
			X[1].x = x0 + e2.x*c2;
			X[1].y = y0 + e2.y*c2;
			X[1].z = z0 + e2.z*c2;
		}
	}
	
	/**
	 * 2 or 3 bonded atoms, one new atom
	 */
	private static void singleBranch3d(
				MolAtom a, DPoint3[] X, double blen) {
		int nb = a.getBondCount();
		DPoint3 e1 = new DPoint3(), e2 = new DPoint3(), e3 = new DPoint3();
		double e1r;

		e1.x = 0; e1.y = 0; e1.z = 0;
		// e1 sums the vectors from each ligand to the atom, so it points away from the existing
		// bonds.
		for (int i=0; i<nb; i++) {
			MolAtom ai = a.getLigand(i);
			e1.x += a.getX()-ai.getX();
			e1.y += a.getY()-ai.getY();
			e1.z += a.getZ()-ai.getZ();
		}

		MolAtom a1 = a.getLigand(0);
		MolAtom a2 = a.getLigand(1);
		e1r = Math.sqrt(e1.x*e1.x+e1.y*e1.y+e1.z*e1.z);
		if (e1r>0.00005){
			e1.x /= e1r;
			e1.y /= e1r;
			e1.z /= e1r;
		} else if (nb == 3) {

			// For three balanced bonds the sum vanishes, so the normal of the plane of the first
			// two bonds is used.
			e1.x = (a1.getY()-a.getY())*(a2.getZ()-a.getZ())
			  -(a1.getZ()-a.getZ())*(a2.getY()-a.getY());
			e1.y = (a1.getZ()-a.getZ())*(a2.getX()-a.getX())
			  -(a1.getX()-a.getX())*(a2.getZ()-a.getZ());
			e1.z = (a1.getX()-a.getX())*(a2.getY()-a.getY())
			  -(a1.getY()-a.getY())*(a2.getX()-a.getX());

			e1r = Math.sqrt(e1.x*e1.x+e1.y*e1.y+e1.z*e1.z);
			if (e1r >= 0.00005){
				e1.x /= e1r;
				e1.y /= e1r;
				e1.z /= e1r;
			}
		}
		if (e1r<0.00005) {
			// the bond vectors cancel out, branch perpendicular to the first bond
			e1.x = a.getX()-a1.getX();
			e1.y = a.getY()-a1.getY();
			e1.z = a.getZ()-a1.getZ();
			mkOrth(e1, e2, e3);
			e1.x = e2.x;
			e1.y = e2.y;
			e1.z = e2.z;
		}
		mkOrth(e1, e2, e3);
		X[0].x = a.getX()+e1.x*blen;
		X[0].y = a.getY()+e1.y*blen;
		X[0].z = a.getZ()+e1.z*blen;
	}	

	private static void mkOrth(DPoint3 e1, DPoint3 e2, DPoint3 e3) {
		double e1r = Math.sqrt(e1.x*e1.x+e1.y*e1.y+e1.z*e1.z);
		if (e1r<0.00005){
			// zero length direction, the x axis is used instead
			e1.x = 1.0;
			e1.y = 0.0;
			e1.z = 0.0;
		} else {
			e1.x /= e1r;
			e1.y /= e1r;
			e1.z /= e1r;
		}

		// The perpendicular is built in the xy plane when e1 lies mostly in it and in the xz plane
		// otherwise, so the divisor r12 or r13 is at least √0.5 and never near zero.
		if (e1.x*e1.x+e1.y*e1.y > 0.5){
			double r12 = Math.sqrt(e1.x*e1.x+e1.y*e1.y);
			e2.x = -e1.y/r12; 
			e2.y = e1.x/r12;
			e2.z = 0.0;
		} else {
			double r13 = Math.sqrt(e1.x*e1.x+e1.z*e1.z);
			e2.x = -e1.z/r13; 
			e2.y = 0.0;
			e2.z = e1.x/r13;
		}
		// e3 = e1 × e2 completes a right-handed orthonormal frame.
		e3.x = e1.y*e2.z - e1.z*e2.y;
		e3.y = e1.z*e2.x - e1.x*e2.z;
		e3.z = e1.x*e2.y - e1.y*e2.x;
	}
}
