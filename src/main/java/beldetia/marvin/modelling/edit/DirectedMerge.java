/*
 * Places a fragment molecule onto a fixed molecule using two or three mapped atom pairs, and
 * writes new coordinates only to the fragment. align copies both molecules' coordinates and moves
 * each first mapped atom to the origin. It then rotates the fragment by a quaternion fit built
 * from the second mapped pair, scales the fragment so the first-to-second distances match, and
 * scans rotations about that shared axis to minimize a sum of constraint energies. The crdRotate
 * rows are changed in place throughout, and the constraints hold references to those rows, so
 * align must call createPairs, then run, then rotateFragment.
 */
package beldetia.marvin.modelling.edit;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.AtomPair;

import java.util.Arrays;
import java.util.Vector;

public class DirectedMerge {
	
	/**
	 * Weights and cutoff scale for the rotation-scan energy: a third pair adds one quadratic term
	 * weighted 10; otherwise each unmapped fixed–fragment atom pair gets a spanning term and a
	 * proximity term, both weighted 1, and the proximity cutoff is 0.7 times the summed van der
	 * Waals radii.
	 */
	private static double WEIGHT_FOR_THIRD_ATOM = 10;
	private static double WEIGHT_FOR_SPANNING = 1.0;
	private static double WEIGHT_FOR_PROX = 1.0;
	private static double VAN_DER_WAALS_RADIUS_SCALE = 0.7;	
	
	private MoleculeGraph fixed;
	private MoleculeGraph fragment;
	/**
	 * Set by createPairs; run accepts only sizes 2 or 3, and the code reads indices 0, 1 and, when
	 * present, 2 directly.
	 */
	private Vector<MyMap> pairs; 	//mapped atom pairs
	private int max_sweeps = 300; 	//for the optimization of the quadratic form determining the rotation
	private double[] q = new double[4];		//optimal rotation quaternion
	private double[][] u = new double[3][3]; 	//optimal rotation matrix
	/**
	 * Scratch for qtrfit: cQ is the 4x4 matrix, dQ receives its eigenvalues and vQ the
	 * eigenvectors as columns; all are reused on every call.
	 */
	private double[][] cQ = new double[4][4], vQ = new double[4][4];
	private double[] dQ = new double[4];
	/**
	 * Working coordinates: crdFixed is never written back, while crdRotate ends up in the
	 * fragment.
	 */
	private double[][] crdFixed;
	private double[][] crdRotate;
	/**
	 * Stay -1 unless run sets them; align uses -1 to tell whether a third pair was processed.
	 */
	private double originalDistanceBetweenSecondPair = -1;
	private double originalDistanceBetweenThirdPair = -1;
	
	private static final double ZERO = 1E-5;

	
	/**
	 * Coordinates are copied here, but pairs stays null until createPairs runs, so run cannot be
	 * called first.
	 */
	private DirectedMerge(MoleculeGraph fixed, MoleculeGraph fragment) {
		this.fixed = fixed;
		this.fragment = fragment;
		crdFixed = getCoordniates(fixed);
		crdRotate = getCoordniates(fragment);
	}
	
	private void run() {
		if(pairs.size() != 2 && pairs.size() != 3)
			throw new IllegalArgumentException("Exactly two or three pairs must be mapped. Currently: " + pairs.size());
		//store original coordinates of the first mapped atoms and move both molecules so that these are at the origin
		double[] fixedAtom1 = new double[3];
		// The first fixed atom is copied before translating, because translateCrd shifts crdFixed
		// in place and this row would otherwise become all zeros.
		fixedAtom1[0] = crdFixed[pairs.get(0).fixed][0];
		fixedAtom1[1] = crdFixed[pairs.get(0).fixed][1];
		fixedAtom1[2] = crdFixed[pairs.get(0).fixed][2];
		crdFixed = translateCrd(crdFixed, fixedAtom1,-1);
		double[] rotatedAtom1 = new double[3];
		rotatedAtom1[0] = crdRotate[pairs.get(0).fragment][0];
		rotatedAtom1[1] = crdRotate[pairs.get(0).fragment][1];
		rotatedAtom1[2] = crdRotate[pairs.get(0).fragment][2];		
		crdRotate = translateCrd(crdRotate, rotatedAtom1,-1);
		//now rotate fragment into fixed molecule around the common centers of atoms - optimize quadratic
		qtrfit();		
		rotmol(crdRotate, u);
		//scale up the fragment by the ratio of distances between two mapped pairs
		originalDistanceBetweenSecondPair = getLength(crdRotate[pairs.get(1).fragment], crdFixed[pairs.get(1).fixed]);
		// The distance recorded just above is taken after rotation but before this scaling.
		scaleFragmentBy12();
		//rotate fragment around the second pair of atoms and minimize quadratic function (Function)
		//if the third atom is provided, include the distance in quadratic. Else, include universal constraints
		//on spanning and proximity distances
		Function funct = new Function();
		// Leaves crdRotate rotated about the axis from the origin to the fixed second atom, at the
		// best scanned angle.
		funct.run();		
		if(pairs.size() == 3) {
			originalDistanceBetweenThirdPair = getLength(crdRotate[pairs.get(2).fragment], crdFixed[pairs.get(2).fixed]);
		}
		// Both sets move by the fixed first atom's original position, so the fragment's first
		// mapped atom, held at the origin until now, lands exactly on it.
		crdFixed = translateCrd(crdFixed, fixedAtom1, +1);
		crdRotate = translateCrd(crdRotate, fixedAtom1, +1);
	}

	private static double getLength(double[] crd1, double[] crd2) {
		return Math.sqrt(CoordinateCalculation.getDistSq(crd1, crd2));
	}

	private double getOriginalDistanceBetweenSecondPair() {
		return originalDistanceBetweenSecondPair;
	}
	
	private double getOriginalDistanceBetweenThirdPair() {
		return originalDistanceBetweenThirdPair;
	}
    
	/**
	 * Resolves each AtomPair to atom indices; an atom missing from its molecule (indexOf gives -1)
	 * aborts with IllegalArgumentException, and duplicate pairs are not rejected.
	 */
	private void createPairs(Vector<AtomPair> atoms) {
		this.pairs = new Vector<MyMap>(atoms.size());
		for(int i = 0; i < atoms.size(); i++) {
			AtomPair mas = atoms.elementAt(i);			
			int pos1 = fixed.indexOf(mas.getFixedAtom());
			int pos2 = fragment.indexOf(mas.getFragmentAtom());
			if(pos1 == -1 || pos2 == -1)
				throw new IllegalArgumentException("Atom not found in molecule");
			pairs.add(new MyMap(pos1,pos2));
		}		
	}
	
	/**
	 * Copies X, Y and Z into fresh arrays, so the working coordinates can change without touching
	 * the molecule until putCoordinates.
	 */
	private static double[][] getCoordniates(MoleculeGraph m) {
		double[][] crd = new double[m.getAtomCount()][3];
		for(int i=0; i< m.getAtomCount(); i++) {
			crd[i][0] = m.getAtom(i).getX();
			crd[i][1] = m.getAtom(i).getY();
			crd[i][2] = m.getAtom(i).getZ();
		}
		return crd;
	}
	
	/**
	 * Writes row i to atom i, so crd must not have more rows than mg has atoms.
	 */
	private static MoleculeGraph putCoordinates(double[][] crd, MoleculeGraph mg) {
		for(int i = 0; i < crd.length; i++) 
			mg.getAtom(i).setXYZ(crd[i][0], crd[i][1], crd[i][2]);		
		return mg;		
	}
	
	private static class MyMap {
		int fixed;	//atom number
		int fragment;//atom number
		
		MyMap(int fixed, int fragment) {
			this.fixed = fixed;
			this.fragment = fragment;
		}
	}	
	
	/**
	 * Generic pairwise constraint
	 */
	private static abstract class Constraint {
		double weight;
		double[] atom1;
		double[] atom2;
		
		/**
		 * Stores the row arrays themselves rather than copies, so function() tracks later in-place
		 * rotation of crdRotate.
		 */
		Constraint(double[] atom1, double[] atom2, double weight) {
			this.atom1 = atom1;
			this.atom2 = atom2;
			this.weight = weight;
		}		

		public abstract double function();
		
		/**
		 * Returns dE/dr divided by the distance r.
		 */
		public abstract double derivateDividedByDist();

	}	
	
	/**
	 * Quadratic
	 */
	private static class Quadratic extends Constraint {
		
		Quadratic(double[] atom1, double[] atom2, double weight) {
			super(atom1, atom2, weight);
		}

		@Override
		public double function() {
			// Energy is weight times r squared; dE/dr is 2 times weight times r, so dividing by r
			// leaves the constant 2 times weight.
			return CoordinateCalculation.getDistSq(atom1, atom2)*weight;
		}

		@Override
		public double derivateDividedByDist() {
			return 2*weight;
		}
	}
	
	/**
	 * Spanning
	 */
	private static class Span extends Constraint {
		
		Span(double[] atom1, double[] atom2, double weight) {
			super(atom1, atom2, weight);
		}

		@Override
		public double function() {
			// The energy is negative and falls as the atoms separate, so the scan favors
			// spread-out placements.
			return - Math.sqrt(CoordinateCalculation.getDistSq(atom1, atom2))*weight;
		}

		@Override
		public double derivateDividedByDist() {
			// dE/dr is -weight, so dividing by r gives -weight/r; a near-zero r only prints a
			// warning and the result can be huge or infinite.
			final double x =  Math.sqrt(CoordinateCalculation.getDistSq(atom1, atom2));
			if(x<ZERO) System.err.println("distance approaches zero");
			return - weight/x;
		}
	}
	
	/**
	 * Local repulsion
	 */
	private static class Proximity extends Constraint {
		double vdw;
		
		Proximity(double[] atom1, double[] atom2, double weight, double vdw) {
			super(atom1, atom2, weight);
			this.vdw = vdw;
		}		
		
		@Override
		public double function() {
			// Cubic penalty inside the cutoff, zero beyond it; with cutoff 2.03, r = 1.5 and
			// weight 1, dx = 0.53 and the energy is about 0.149.
			final double x = Math.sqrt(CoordinateCalculation.getDistSq(atom1, atom2));
			if(x>vdw) 
				return 0;
			else {
				final double dx = vdw - x;
				return dx*dx*dx*weight;
			}
		}

		@Override
		public double derivateDividedByDist() {
			final double x = Math.sqrt(CoordinateCalculation.getDistSq(atom1, atom2));
			if(x>vdw) 
				return 0;
			else {
				final double dx = vdw - x;
				// dE/dr is -3 times weight times (vdw - r) squared, divided here by r; at r = vdw
				// both the value and the slope are zero, so the term starts smoothly.
				return -3 * dx*dx*weight/x;
			}
		}
	
	}	

	
	
	
	/**
	 * Energy as a function of one variable, the rotation angle about the fixed first-to-second
	 * axis.
	 */
	private class Function {
		/**
		 * Rotor used for the scan; it is distinct from the outer quaternion field q.
		 */
		DirectedMergeUtil q;
		double[] variables;
		Vector<Constraint> constr;
		double[] axis;
		/**
		 * Snapshot taken before the scan, so each angle is applied to the same starting
		 * coordinates instead of compounding.
		 */
		double[][] crdOrig;
		
		public Function() {
			q = new DirectedMergeUtil();
			variables = new double[1];
			constr = new Vector<Constraint>();			
		}

		public void run() {
			//if third pair of atom pairs supplied then add quadratic constraint otherwise add repulsion and spanning constraints
			//find axis for rotation
			axis = arrayCopy(crdFixed[pairs.get(1).fixed]);
			normalize(axis);
			// With three pairs only the third-pair distance counts; otherwise the n unmapped fixed
			// atoms and m unmapped fragment atoms give 2·n·m terms.
			if(pairs.size() == 3) 
				constr.add(new Quadratic(crdFixed[pairs.get(2).fixed], crdRotate[pairs.get(2).fragment], WEIGHT_FOR_THIRD_ATOM));
			else {
				//add repulsion and spanning constraints
				for(int i = 0; i < crdFixed.length; i++) 
					if(unselectedAtomFixed(i)) {
						final double vdwI = PeriodicSystem.getVanDerWaalsRadius(fixed.getAtom(i).getAtno());
						for(int j = 0; j < crdRotate.length; j++) 
							if(unselectedAtomRotate(j)) {
								constr.add(new Span(crdFixed[i], crdRotate[j], WEIGHT_FOR_SPANNING));
								final double vdwJ = PeriodicSystem.getVanDerWaalsRadius(fragment.getAtom(j).getAtno());
								// For example, radii 1.7 and 1.2 give a cutoff of 2.03.
								final double r0 = (vdwI + vdwJ)*VAN_DER_WAALS_RADIUS_SCALE;
								constr.add(new Proximity(crdFixed[i], crdRotate[j], WEIGHT_FOR_PROX, r0));
							}}	
			}
			
			variables[0] = 0;
			// Taken after scaleFragmentBy12, so the scan rotates the scaled fragment.
			crdOrig = arrayCopy(crdRotate);
			initialScan();
		}
		
		private void initialScan() {
			// A coarse scan only, with no refinement: the angles tried are d, 2d, …, 100d = 2π,
			// with d ≈ 0.0628, so angle 0 is tested as 2π; only a strictly smaller value replaces
			// fmin, so ties keep the earlier angle.
			final int steps = 100;
			final double d = 2*Math.PI/steps;
			double fmin = 0;
			double valMin=0;
			for(int i=0; i<steps; i++) {
				variables[0] = variables[0] + d;
				setVariables(variables);
				final double f = getFunctionValue();
				if(i == 0 || fmin > f) {
					fmin = f;
					valMin = variables[0];
				}					
			}
			// Reapplies the best angle, because the loop leaves the last angle in place.
			variables[0] = valMin;
			setVariables(variables);
		}
		
		/**
		 * The index-2 check runs only when three pairs exist, which keeps pairs.get(2) in range.
		 */
		private boolean unselectedAtomFixed(int atom) {
			if(atom == pairs.get(0).fixed)
				return false;
			if(atom == pairs.get(1).fixed)
				return false;
			if(pairs.size() == 3) 
				if(atom == pairs.get(2).fixed)
					return false;
			return true;
		}
		
		private boolean unselectedAtomRotate(int atom) {
			if(atom == pairs.get(0).fragment)
				return false;
			if(atom == pairs.get(1).fragment)
				return false;
			if(pairs.size() == 3) 
				if(atom == pairs.get(2).fragment)
					return false;
			return true;
		}		

		/**
		 * An empty constraint list gives 0 at every angle, and the first angle tried wins.
		 */
		double getFunctionValue() {
			double fv = 0;
			for(Constraint c : constr)
				fv += c.function();
			return fv;
		}
		
		boolean setVariables(double[] values) {
			// Restores the starting values into the existing row arrays, which the constraints
			// reference; rotate then changes those same rows in place.
			arrayCopy(crdOrig, crdRotate);
			q.setAxisAndAngle(axis[0], axis[1], axis[2], values[0]);
			for(int i = 0; i < crdRotate.length; i++) {
				crdRotate[i] = q.rotate(crdRotate[i]);
			}
			return true;
			
		}
		
	}	
	
	/**
	 * Scales in place; a zero vector produces non-finite values.
	 */
	private static void normalize(double[] crd) {
		CoordinateCalculation.mul(crd, 1/CoordinateCalculation.getLength(crd));
	}
	
	private static double[] arrayCopy(double[] x) {
		return Arrays.copyOf(x, x.length);
	}
	
	private static double[][] arrayCopy(double[][] a) {
		double[][] b = new double[a.length][]; 
		for(int i = 0; i < a.length; i++)
			b[i] = arrayCopy(a[i]);
		return b;
	}	
	
	/**
	 * Copies contents into the existing rows and keeps each row's identity; mismatched row counts
	 * throw.
	 */
	private static void arrayCopy(double[][] from, double[][] to) {
		if(from.length != to.length)
			throw new IllegalArgumentException("from.length: "+from.length+" to.length: "+to.length);
		for(int i = 0; i < from.length; i++)
		  System.arraycopy(from[i], 0, to[i], 0, from[i].length);
	}
	
    /**
     * Example: a fixed first-to-second distance of 1.5 against a fragment distance of 1.0 gives
     * 1.5; coinciding fragment atoms give a zero divisor.
     */
    private double getScaleFactor() {
        double dx1 = crdFixed[pairs.get(1).fixed][0] - crdFixed[pairs.get(0).fixed][0];
        double dy1 = crdFixed[pairs.get(1).fixed][1] - crdFixed[pairs.get(0).fixed][1];
        double dz1 = crdFixed[pairs.get(1).fixed][2] - crdFixed[pairs.get(0).fixed][2];
        double dx2 = crdRotate[pairs.get(1).fragment][0] - crdRotate[pairs.get(0).fragment][0];
        double dy2 = crdRotate[pairs.get(1).fragment][1] - crdRotate[pairs.get(0).fragment][1];
        double dz2 = crdRotate[pairs.get(1).fragment][2] - crdRotate[pairs.get(0).fragment][2];
        double d1 = Math.sqrt(dx1 * dx1 + dy1 * dy1 + dz1 * dz1);
        double d2 = Math.sqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2);

        return d1 / d2;
    }	
	
	/**
	 * Scales about the origin, where the fragment's first mapped atom sits, so that atom does not
	 * move.
	 */
	private void scaleFragmentBy12() {
		final double lambda = getScaleFactor();
		for(int i=0; i < crdRotate.length; i++) {
			crdRotate[i][0] = lambda * crdRotate[i][0];
			crdRotate[i][1] = lambda * crdRotate[i][1];
			crdRotate[i][2] = lambda * crdRotate[i][2];			
		}
	}
	
	/**
	 * Only the fragment receives coordinates; the fixed molecule keeps its own.
	 */
	private void rotateFragment() {
		putCoordinates(crdRotate, fragment);
	}
	
	/**
	 * Adds to each coordinate the coordinates of some atom, multiplied by sign
	 * @param crd coordinates to translate in place
	 * @param o coordinates of an atom to add
	 * @param sign +1 to add, -1 to subtract
	 * @return the translated coordinates
	 */
	private static double[][] translateCrd(double[][] crd, double[] o, int sign) {
		for(int i = 0; i < crd.length; i++) {
			crd[i][0] += sign * o[0];
			crd[i][1] += sign * o[1];
			crd[i][2] += sign * o[2];						
		}
		return crd;
	}
	
	/**
	 * Treats each row as a row vector multiplied by u (x·u); temporaries hold the results so all
	 * three components use the old values.
	 */
	private void rotmol(double[][] x, double[][] u) {
	    for(int i = 0; i < x.length; i++) {
	    	double yx = u[0][0]*x[i][0] + u[1][0]*x[i][1] + u[2][0]*x[i][2];
	        double yy = u[0][1]*x[i][0] + u[1][1]*x[i][1] + u[2][1]*x[i][2];
	        double yz = u[0][2]*x[i][0] + u[1][2]*x[i][1] + u[2][2]*x[i][2];
	        x[i][0] = yx;
	        x[i][1] = yy;
	        x[i][2] = yz;
	    }
	}
	
	/**
	 * Cyclic Jacobi eigen-solver for a symmetric 4x4 matrix that reads and updates only the upper
	 * triangle; d starts as the diagonal and v as the identity, and a is destroyed.
	 */
	private static void jacobi(double[][] a, double[] d, double[][] v, int nrot) {
		  
		  double small = 1.e-12;
		  double f0 = 0.0;
		  double p5 = 0.5;
		  double f1 = 1.0;

		  int i,j,k,l;
		  for(i=0; i<4; i++) {
		      for(j=0; j<4; j++) v[i][j] = f0;
		      v[i][i] = f1;
		      d[i] = a[i][i];
		  }
		  for(l=1; l<=nrot; l++) {
		      double dnorm = f0;
		      double onorm = f0;
		      for(j=0; j<4; j++) {
		          dnorm = dnorm + Math.abs(d[j]);
		          for(i=0; i<=j-1; i++) {
		              onorm = onorm + Math.abs(a[i][j]);
		          }
		      }
		      // Converged when the off-diagonal sum is at most 1e-12 of the diagonal sum;
		      // eigenvalues are then sorted ascending with their columns swapped, but the sort
		      // happens only on this path and not after nrot sweeps run out.
		      if((onorm/dnorm) <= small) {
		        for(j=0; j<3; j++) {
		        	k = j;
		        	double dtemp = d[k];
		            for(i=j+1; i<=3; i++) {
		                if(d[i] < dtemp) {
		                    k = i;
		                    dtemp = d[k];
		                }
		            }
		            if(k > j) {
		                d[k] = d[j];
		                d[j] = dtemp;
		                for(i=0; i<4; i++) {
		                    dtemp = v[i][k];
		                    v[i][k] = v[i][j];
		                    v[i][j] = dtemp;
		                }
		            }
		        }
		        return;
		      }
		      for(j=1; j<4; j++) {
		          for(i=0; i<j; i++) {
		              double b = a[i][j];
		              if(Math.abs(b) > f0) {
		            	  double dma = d[j] - d[i];
		            	  double t;
		                // When adding |b| leaves |dma| unchanged, b is negligible and t = b/dma
		                // avoids forming the large ratio q; otherwise t is the smaller root, the
		                // tangent of the rotation angle.
		                if(Math.abs(dma)+Math.abs(b) <= Math.abs(dma)) {
		                    t = b / dma;
		                } else {
		                	double q = p5*dma/b;
		                    t = f1/(Math.abs(q)+Math.sqrt(f1+q*q));
		                    if(q < f0) {
		                        t = -t;
		                    }
		                }
		                double c = f1/Math.sqrt(t*t+f1);
		                double s = t*c;
		                // The three k loops cover k before i, between i and j, and after j,
		                // touching only upper-triangle entries, which is why qtrfit fills only
		                // that triangle.
		                a[i][j] = f0;
		                for(k=0; k<i; k++) {
		                    double atemp = c*a[k][i] - s*a[k][j];
		                    a[k][j] = s*a[k][i] + c*a[k][j];
		                    a[k][i] = atemp;
		                }
		                for(k=i+1; k<j; k++) {
		                    double atemp = c*a[i][k] - s*a[k][j];
		                    a[k][j] = s*a[i][k] + c*a[k][j];
		                    a[i][k] = atemp;
		                }
		                for(k=j+1; k<4; k++) {
		                    double atemp = c*a[i][k] - s*a[j][k];
		                    a[j][k] = s*a[i][k] + c*a[j][k];
		                    a[i][k] = atemp;
		                }
		                // Accumulates each rotation into the eigenvector columns.
		                for(k=0; k<4; k++) {
		                    double vtemp = c*v[k][i] - s*v[k][j];
		                    v[k][j] = s*v[k][i] + c*v[k][j];
		                    v[k][i] = vtemp;
		                }
		                // New diagonal values after annihilating a[i][j].
		                double dtemp = c*c*d[i] + s*s*d[j] - 2*c*s*b;
		                d[j] = s*s*d[i] + c*c*d[j] + 2*c*s*b;
		                d[i] = dtemp;
		              }
		          }
		      }
		  }
	}	
	
	/**
	 * q[0] is the scalar part; u is orthonormal when q has unit length, as the eigenvector columns
	 * built by jacobi's rotations do.
	 */
	private static void q2mat(double[] q, double[][] u) {		
	    double f2 = 2.0;
	    u[0][0] = q[0]*q[0] + q[1]*q[1] - q[2]*q[2] - q[3]*q[3];
	    u[0][1] = f2*(q[1]*q[2] - q[0]*q[3]);
	    u[0][2] = f2*(q[1]*q[3] + q[0]*q[2]);
	    u[1][0] = f2*(q[2]*q[1] + q[0]*q[3]);
	    u[1][1] = q[0]*q[0] - q[1]*q[1] + q[2]*q[2] - q[3]*q[3];
	    u[1][2] = f2*(q[2]*q[3] - q[0]*q[1]);
	    u[2][0] = f2*(q[3]*q[1] - q[0]*q[2]);
	    u[2][1] = f2*(q[3]*q[2] + q[0]*q[1]);
	    u[2][2] = q[0]*q[0] - q[1]*q[1] - q[2]*q[2] + q[3]*q[3];
	}	
	
	/**
	 * The sums use only the second mapped pair with weight 1; with the first atoms at the origin,
	 * these are the first-to-second vectors of each molecule.
	 */
	private void qtrfit() {
	    double xxyx = 0.0, xxyy = 0.0, xxyz = 0.0, xyyx = 0.0, xyyy = 0.0, xyyz = 0.0, xzyx = 0.0, xzyy = 0.0, xzyz = 0.0;

		double[] x = crdRotate[pairs.get(1).fragment];
		double[] y = crdFixed[pairs.get(1).fixed];
		double w = 1;
		 
		xxyx += x[0] * y[0] * w; xxyy += x[0] * y[1] * w; 
		xxyz += x[0] * y[2] * w; xyyx += x[1] * y[0] * w;
		xyyy += x[1] * y[1] * w; xyyz += x[1] * y[2] * w; 
		xzyx += x[2] * y[0] * w; xzyy += x[2] * y[1] * w;
		xzyz += x[2] * y[2] * w;
	    
	    /* set up the characteristic equation */
		for(int i = 0; i < 4; i++)
			for(int j = 0; j < 4; j++)
				cQ[i][j] = 0;
		// cQ is cleared first because the field is reused and jacobi overwrote it; only the upper
		// triangle is filled, since jacobi reads no other entries.
		cQ[0][0] = xxyx + xyyy + xzyz;
	    cQ[0][1] = xzyy - xyyz;
	    cQ[1][1] = xxyx - xyyy - xzyz;
	    cQ[0][2] = xxyz - xzyx;
	    cQ[1][2] = xxyy + xyyx;
	    cQ[2][2] = xyyy - xzyz - xxyx;
	    cQ[0][3] = xyyx - xxyy;
	    cQ[1][3] = xzyx + xxyz;
	    cQ[2][3] = xyyz + xzyy;
	    cQ[3][3] = xzyz - xxyx - xyyy;
	    
	    /* solve the eigenproblem */
	    jacobi(cQ, dQ, vQ, max_sweeps);
	    
	    /* find the largest eigenvalue */
	    int pos = 3;
	    // After jacobi's ascending sort, column 3 holds the eigenvector of the largest eigenvalue.
	    q[0] = vQ[0][pos]; q[1] = vQ[1][pos]; q[2] = vQ[2][pos]; q[3] = vQ[3][pos];
	    
	    /* build up the rotation matrix */
	    q2mat(q, u);
	}
	
	/**
	 * Changes the fragment's atom coordinates and returns the third-pair distance when three pairs
	 * are given, otherwise the second-pair distance; an unknown atom or a pair count other than 2
	 * or 3 throws IllegalArgumentException.
	 */
	public static double align(MoleculeGraph fixed, MoleculeGraph fragment, Vector<AtomPair> v) {
		DirectedMerge d = new DirectedMerge(fixed, fragment);
		d.createPairs(v);
		d.run();
		d.rotateFragment();
		if(d.getOriginalDistanceBetweenThirdPair() != -1)
			return d.getOriginalDistanceBetweenThirdPair();
		return d.getOriginalDistanceBetweenSecondPair();
	}
	

	


}
