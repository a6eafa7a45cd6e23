/*
 * Rotates 3D points by a quaternion given as an axis and an angle, with u, v, w as the vector part
 * and s as the scalar. setAxisAndAngle stores the quaternion and rebuilds the 3x3 matrix and the
 * reciprocal squared norm; rotate multiplies a point by that matrix and then by n, in place. A new
 * instance is the identity.
 */
package beldetia.marvin.modelling.edit;

/**
 * Nonstandard rotor.
 */
class DirectedMergeUtil {
	double u;
	double v;
	double w = 0;
	double s = 1;
	double n;	
	Matrix3x3 r = new Matrix3x3();
		
	public DirectedMergeUtil() {
		updateNorm();
		updateRotationMatrix();
	}
	
	void setParams(double u, double v, double w, double s) {
		this.u = u;
		this.v = v;
		this.w = w;
		this.s = s;
	}	
	
	/**
	 * The axis need not be unit length, because the half-angle sine is divided by it; axis (0,0,2)
	 * with angle π/2 gives w = s ≈ 0.7071 and turns (1,0,0) into (0,1,0).
	 */
	public void setAxisAndAngle(double axisX, double axisY, double axisZ, double angle) {
	    double l = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
	    if (l < 1e-4)
	        throw new UnsupportedOperationException("Axis length approaches zero");

	    double cos = cos(angle / 2);
	    double sin = sin(angle / 2) / l;
	    setParams(sin * axisX, sin * axisY, sin * axisZ, cos);
	    updateRotationMatrix();
	    updateNorm();
	}
	
	/**
	 * Clamped to [-1, 1].
	 */
	private static double cos(double a) {
		return Math.max(-1, Math.min(1, Math.cos(a)));
	}
	
	private static double sin(double a) {
		return Math.max(-1, Math.min(1, Math.sin(a)));
	}	
	void updateRotationMatrix() {
		r.setParams(s * s + u * u - v * v - w * w, 2 * (u * v - s * w), 2 * (u * w + s * v),
		          2 * (u * v + s * w), s * s - u * u + v * v - w * w, 2 * (v * w - s * u),
		          2 * (u * w - s * v), 2 * (v * w + s * u), s * s - u * u - v * v + w * w);		
	}    
	

	
	/**
	 * The matrix from a non-unit quaternion is a rotation scaled by its squared norm, and rotate
	 * multiplies by n to undo that; a squared norm below 1e-5 throws.
	 */
	void updateNorm() {
		double d = u * u + v * v + w * w + s * s;
		if (d < 1e-5)
			throw new UnsupportedOperationException(" Axis length approaches zero: " + d);
		n = 1 / d;
	}	
	
	/**
	 * Overwrites and returns the same array.
	 */
	public double[] rotate(double[] x) {
		r.mul(x);
		x[0] *= n;
		x[1] *= n;
		x[2] *= n;		
		return x;
	}
		
	private static class Matrix3x3 {
		
		double v11, v12, v13;
		double v21, v22, v23;
		double v31, v32, v33;
		

		public Matrix3x3() {
		}

		public void setParams(double v11, double v12, double v13, double v21,
				double v22, double v23, double v31, double v32, double v33) {
			this.v11 = v11;
			this.v12 = v12;
			this.v13 = v13;
			this.v21 = v21;
			this.v22 = v22;
			this.v23 = v23;
			this.v31 = v31;
			this.v32 = v32;
			this.v33 = v33;
		}	
		
		/**
		 * All three components are computed before any is written, so the input is not read
		 * half-updated.
		 */
		public void mul(double[] v) {
		    double x=v11*v[0]+v12*v[1]+v13*v[2];
		    double y=v21*v[0]+v22*v[1]+v23*v[2];
		    double z=v31*v[0]+v32*v[1]+v33*v[2];
		    v[0]=x;
		    v[1]=y;
		    v[2]=z;
		    
		}
		
	}
	
	
	
}
