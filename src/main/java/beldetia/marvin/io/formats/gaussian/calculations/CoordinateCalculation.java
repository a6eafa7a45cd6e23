package beldetia.marvin.io.formats.gaussian.calculations;

import beldetia.struc.Molecule;

public class CoordinateCalculation {
	
	/**
	 * crd must already hold at least getAtomCount() rows of length three; it is filled in place
	 * and returned.
	 */
	public static double[][] getCoordniates(Molecule m, double[][] crd) {
		for (int i = 0; i < m.getAtomCount(); i++) {
			crd[i][0] = m.getAtom(i).getX();
			crd[i][1] = m.getAtom(i).getY();
			crd[i][2] = m.getAtom(i).getZ();
		}
		return crd;
	}
    public static double getDistSq(double[] crd1, double[] crd2) {
    	double x = crd1[0] - crd2[0];
    	double y = crd1[1] - crd2[1];
    	double z = crd1[2] - crd2[2];
    	return x*x + y*y + z*z;
    }
    
    /**
     * Example: (1,0,0) x (0,1,0) gives (0,0,1).
     */
    public static void getVector3D(double[] d1, double[] d2, double[] result) {
    	//cross product d1 x d2, stored in result
    	result[0] = d1[1]*d2[2] - d1[2]*d2[1];
    	result[1] = d1[2]*d2[0] - d1[0]*d2[2];
    	result[2] = d1[0]*d2[1] - d1[1]*d2[0];
    }
		
	public static double[] minusVec(double[] a, double[] b, double[] toStore) {
		toStore[0] = a[0] - b[0];
		toStore[1] = a[1] - b[1];
		toStore[2] = a[2] - b[2];
		return toStore;
	}
    
	public static void cpVec(double[] from, double[] to) {
		System.arraycopy(from, 0, to, 0, from.length);
	} 
    
	public static void mul(double[] v, double s) {
		for (int i = 0; i < v.length; i++)
			v[i] = v[i] * s;		
	}
	
	public static double getLength(double[] v) {
		// sqrt(u.u) = length
		return Math.sqrt(dot(v));
	}
	
	public static double getLength(double[] crd1, double[] crd2) {
		return Math.sqrt(getDistSq(crd1, crd2));
	}
	
	/**
	 * Modifies and returns from itself; no new array is made.
	 */
	public static double[] substr(double[] from, double[] what) {
		for (int i = 0; i < from.length; i++) {
			from[i] = from[i] - what[i];
		}
		return from;
	}
    
    
    /**
     * @param r
     * @return true if between -1.0E-10 and 1.0E-10 
     */
    public static boolean ifzero(double r){
    	final double tol = 1e-10;
    	// Both bounds are exclusive, so exactly ±1e-10 counts as nonzero.
    	if (-tol < r  && tol > r)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Decides whether the angle with the given cosine is linear.
     */
    public static boolean ifLinear(double cosAngle){
    	// True when the cosine is within 1e-10 of +1 or -1, meaning an angle of 0 or 180 degrees.
    	if (ifzero(1 - Math.abs(cosAngle)))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Returns the dihedral angle of the 1-2-3-4 coordinates.
     * Throws IllegalArgumentException if wishtest is set and a bond angle is linear.
     */
    public static double getDihedral(int i, int j, int k, int l, double[][] crd, boolean wishtest) throws IllegalArgumentException{
    	double delta;
    	double[] u = new double[3]; //0-1
    	double[] v = new double[3]; //2-3
    	double[] w = new double[3]; //1-2
    	double[] uw = new double[3];
    	double[] vw = new double[3];
    	//e1 = u, e2=w, e3 = v
    	cpVec(crd[j], u);
    	cpVec(crd[k], w);
    	cpVec(crd[l], v);
    	substr(u, crd[i]);
    	substr(w, crd[j]);
    	substr(v, crd[k]);
    	if (wishtest){
	    	mul(u, 1./getLength(u));
	    	mul(w, 1./getLength(w));
	    	mul(v, 1./getLength(v));//unit vectors
    	}
    	delta = getDihedByVec(u, w, v, uw, vw, wishtest);
    	return delta;
    }

	/**
     * Returns the dihedral angle based on the given bond vectors.
     * If wishtest is set, throws IllegalArgumentException when a bond angle is linear.
     * @param u v w bond vectors
     * @param uw wv helper vectors
     * @param wishtest
     * @return the dihedral angle in radians
     */
    public static double getDihedByVec(double[] u, double[] w, double[] v, double[] uw, double[] wv, boolean wishtest) throws IllegalArgumentException{
       double x,y, delta;
	   if (wishtest){
		   double a1 = dot(u, w);
		   double a2 = dot(w, v);
		   if (ifLinear(a1))
			   throw new IllegalArgumentException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.");
		   if (ifLinear(a2))
			   throw new IllegalArgumentException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.");

	   }
	   getVector3D(w, v, wv);
	   getVector3D(u, w, uw);
	   // atan2(|w| u.(w x v), (u x w).(w x v)) gives a signed angle in (-pi, pi].
	   y = getLength(w)*dot(u, wv);
	   x = dot(uw, wv);
       delta=Math.atan2(y, x);
       return delta;
    }
	
	public static double getAngle(int a1, int a2, int a3, double[][] crd) {
		double [] v1 = new double[3];
		double [] v2 = new double[3];
		return getAngle(a1, a2, a3, crd, v1, v2);		
	}
	
	public static double getAngle(int a1, int a2, int a3, double[][] crd, double[] v1, double[] v2) {
		//angle between three atoms, a2 in the middle
		minusVec(crd[a1], crd[a2], v1);
		minusVec(crd[a3], crd[a2], v2);
		mul(v1, 1./getLength(v1));
		mul(v2, 1./getLength(v2));//unit vectors
		// Coincident atoms give zero length and NaN; a dot product drifting just past ±1 also
		// gives NaN from acos.
		return Math.acos(dot(v1, v2));
	}
	
    private static double dot(double[] a) {
    	double dot = 0;
    	for (int i = 0; i < a.length; i++) {
    		dot += a[i] * a[i];
    	}
    	return dot;
    }
    
    private static double dot(double[] a, double[] b) {
    	int l1 = a.length;
    	int l2 = b.length;
    	double dot = 0;
    	// uses the length of the shorter vector
    	l1 = l1 < l2 ? l1 : l2;
    	for (int i = 0; i < l1; i++) {
    		dot += a[i] * b[i];
    	}
    	return dot;
    }

}
