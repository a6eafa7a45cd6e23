package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

/**				
 * Calculates polarizability tensor based on Thole's model.
 *	
 */
public class TholePolarizability {
	Molecule mol ;
	int MOLATOMS;
	
    double atomPol;				// polarizability of atom i: a_i
    double aveMolPol;			// average polarizability of molecule

    int size;					// number of atoms times 3
    MolAtom[] atomArray;		// atoms of molecule
    double[] pq = null;			// vector pointing from atom p to atom q
    int[] indx = null; 			// vector of indices for LU decomposition					
    double[] b = null;			// vector of vector for LU decomposition	
    double[] ap = null; 		// vector of atom polarizabilities
    double[][] tpq = null;		// dipole field tensor
    double[][] xyz = null;		// array of coordinates (nx3)
    double[][] R = null;		// matrix of to be solved {TpqMatrix} . [Alpha_Matrix] = 1
    double[][] y = null;		// n x n matrix
	double[][] pT = null;		// calculated polarizabilities in matrix form
	double[] d;					// calculated eigenvalues
	double[] e;
    final double damping = 1.7278;
    
    boolean hValenceError;
    public boolean criticalError;
    


    /** 
     * Sets the molecule.
     *
     * @param		m  the molecule
     */
    public void setMolecule(Molecule m) {
    	mol = m;
		setCriticalErrorFlag();
		hValenceError = false;
    }


    /** Returns the moleculre.
      * @return			molecule
      */
    public Molecule getMolecule() {
    	return mol;
    }
    
    
    /**
	 * Returns a flag if any uncorrectible error occured during calculation.
	 * 
	 * @return			true if uncorrecteble error occured.
	 */
    public boolean getCriticalErrorFlag() {
    	return criticalError;
    }

    /**
     * Only atoms already flagged by hasValenceError are examined, and the first one over the limit
     * ends the scan. An atom with a valence error under its limit leaves the flag false.
     */
    protected void setCriticalErrorFlag() {
    	criticalError = false;
		int n = mol.getAtomCount();
		for (int i = 0; i < n; ++i) {
			MolAtom a = mol.getAtom(i);
			if (a.hasValenceError()) {
				int vc = a.getValence();
				int pc = a.getAtno();
				// Valence limits: 1 for hydrogen, 4 up to neon, 8 for heavier atoms
				if (pc == 1 && vc > 1) {
					criticalError = true;
					return;
				}
				if (pc <= 10 && vc > 4) {
					criticalError = true;
					return;
					}
				if (pc > 10 && vc > 8) {
					criticalError = true;
					return;
				}
			}
		}
	}
    
   
    /** calculates the polarizability tensor.
     */		
    public void calcPolTensor () {
    	// This must run first: it sets MOLATOMS and atomArray, which every later step sizes its
    	// arrays from.
    	calc3DCoordinates();
    	
    	// A failed 3D clean or a hydrogen with more than one neighbour stops the calculation
    	// before any matrix is built, so d stays from any earlier run or null.
    	if (hValenceError) {
    		criticalError = true;
    		return;
    	}
    	
    	size = 3 * MOLATOMS;    	
    	pq = new double[3];
    	tpq = new double[3][3];
    	ap = new double[MOLATOMS];
    	// R holds one 3x3 block per atom pair. For 10 atoms it is 30x30, so memory grows with the
    	// square of the atom count.
    	R = new double[size][size];
    	
    	setAtomPol();
    	calculateRelayMatrix();
    	invertR();
    	setPolTensor();
        calcPrincComps();
        // Average polarizability is the mean of the three eigenvalues, i.e. one third of the
        // tensor's trace.
        aveMolPol = 1.0/3.0*(d[0]+d[1]+d[2]);
    }
    
    
    // Prints the approximate surface area, the volume and their ratio for the principal components
    void print_A_V() {
    	final double PI = Math.PI;
        double V = 4.0/3.0*PI*d[0]*d[1]*d[2];
        double r1 = d[0]*d[1];
        double r2 = d[0]*d[2];
        double r3 = d[1]*d[2];
        
        // Mean of the three pairwise products raised to 1.6, then to the power 0.625 (= 1/1.6),
        // gives the Knud Thomsen approximation for an ellipsoid whose semi-axes are the principal
        // components.
        double N = Math.pow(r1,1.6) + Math.pow(r2,1.6) + Math.pow(r3,1.6);
        
        N/=3.0;
        N = Math.pow(N,0.625);
        
        double A = 4.0*PI*N;
        System.err.println(A+"\t"+V+"\t"+A/V);
    }
    
    
    void printPolTensorComponents() {
    	for (int i = 0; i < 3; i++) {
    		for (int j = 0; j < 3; j++) {
    			System.err.print(pT[i][j]+"\t");
    		}
    		System.err.println();
    	}
    	System.err.println();
    }

	
	/** Returns the principal components of the polarizability tensor.
	  *	@return			the principal components of polarizability
	  */
	public double[] getPrincipalPolComp() {
		// The live array is returned, so a caller that changes it also changes what later reads
		// see. It is null until calcPolTensor has completed.
		return d;
	}


	/** Returns the average polarizatability.
	  * @return			the average polarizatability
	  */
	public double getAveragePolComp() {
		return aveMolPol;
	}


    // Setting coodinates
	private void calc3DCoordinates() {
		// Work on a clone so that adding hydrogens and cleaning never touch the caller's molecule.
		Molecule cmol = mol.cloneMoleculeWithDocument();
		int dim = cmol.getDim();
		Object[] args = new Object[2];
		args[0] = cmol;
		args[1] = "S3";
		
		boolean do3DAgain = false;
		
		if (cmol.hasImplicitH()) {	// Adding hydrogens for 3D calculations
			Hydrogenize.addHAtoms(cmol);
			MOLATOMS = cmol.getAtomCount();
			args[0] = cmol;
			// Coordinates of 3D input are regenerated after hydrogens are added, because the new
			// hydrogens have no proper 3D positions.
			if (dim == 3) {
    			do3DAgain = true;
			}
		}
		else {
	    	MOLATOMS = cmol.getAtomCount();
	    	if (dim == 3) {
				// Input that is already 3D with explicit hydrogens keeps its own coordinates and
				// is not cleaned.
				atomArray = cmol.getAtomArray();
			}
		}

		if (dim <= 2 || do3DAgain) {
		// Generating 3D coordinates
 			if (!Cleaner.clean((Molecule)args[0],3,(String)args[1])) {
 				hValenceError = true;
			}
			atomArray = cmol.getAtomArray();
		}


		// Setting co-ordinates array (MOLATOMSx3)
		xyz = new double[MOLATOMS][3];
		// The table is built from the clone after hydrogens are added, so its row i matches
		// atomArray[i].
		int[][] cHtab = MoleculeGraphUtil.createCHTable(cmol);
		
		for (int i = 0; i < MOLATOMS; i++) {
			xyz[i][0] = atomArray[i].getX();
			xyz[i][1] = atomArray[i].getY();
			xyz[i][2] = atomArray[i].getZ();
			
			if (atomArray[i].getAtno() == 1 && cHtab[i].length > 1) {
				hValenceError = true;
			}
		}
	}

	
    // Calculation of Relay Matrix
	private void calculateRelayMatrix() {
	    // Only the upper triangle (i < j) computes a tensor. The lower blocks copy the transpose,
	    // which is already filled because rows run in increasing order.
	    for (int i = 0; i < MOLATOMS; i++) {
	    	for (int j = 0; j < MOLATOMS; j++) {
	    		if (i == j) {
	    			atomPol = getAtomPol(i);
    				addAPtoR(i,j);
				}
	    		else if (i < j) {
	    			setDipoleFieldTensor(i,j);
					addDFTtoR(i,j);
				}
	    		else {
	    			// Block (i,j) is the transpose of block (j,i) because tpq is symmetric; the
	    			// element copy R[Gi+i][Gj+j] = R[Gj+j][Gi+i] mirrors the whole matrix.
	    			setSymmetricElement(i,j);
				}
			}
		}					
	}

 
	private void setSymmetricElement(int Gi, int Gj) {
		Gi = 3*Gi;
		Gj = 3*Gj;
		for (int i = 0; i < 3 ; i++) {
			for (int j = 0; j < 3; j++) {
				R[Gi+i][Gj+j] = R[Gj+j][Gi+i];
			}
		}
	}

	
	private void addAPtoR(int Gi, int Gj) {
		Gi = 3*Gi;
		Gj = 3*Gj;
		for (int i = 0; i < 3 ; i++) {
			for (int j = 0; j < 3; j++) {
				if (i == j) {
					// Each diagonal block is (1/a_i)·I. It relies on atomPol having been set for
					// this atom just before the call.
					R[Gi+i][Gj+j] = (1/atomPol);
				} 
				else  {
					R[Gi+i][Gj+j] = 0;
				}
			}
		}
	}

	
	// Copies the dipole field tensor into block (Gi, Gj) of R
	private void addDFTtoR(int Gi, int Gj) {
		Gi = 3*Gi;
		Gj = 3*Gj;
		for (int i = 0; i < 3 ; i++) {
			for (int j = 0; j < 3; j++) {
				R[Gi+i][Gj+j] = tpq[i][j];
			}
		}
	}
	
	
	// Returns normalized atom polarizability from table
	private double getAtomPol(int atom) {
		return ap[atom];
	}

	
	// Set normalized polarizability for atoms from table
	private void setAtomPol() {
		for (int i = 0; i < MOLATOMS; i++) {
			int protonCount = atomArray[i].getAtno();		
			switch (protonCount) {
				case 1: 	// Hydrogen
					// Any element not listed falls to the default value below. The table must be
					// filled before calculateRelayMatrix reads ap.
					ap[i] = 0.5189963999999999;
					break;
				case 6:	// Carbon
					ap[i] = 1.5080239199999999;
					break;
				case 7:	// Nitrogen
					ap[i] = 1.12703136;
					break;
				case 8:  // Oxygen
					ap[i] =  0.9475908;
					break;
				case 9: //  Fluorine
					ap[i] = 0.43590066;
					break;
				case 16:  //  Sulfur
					ap[i] = 2.92579404;
					break;
				case 17:  //  Chlorine
					ap[i] = 2.3881688999999997;
					break;
				case 35:  //  Bromine
					ap[i] = 3.35926422;
					break;                   
				case 53:  //  Iodine
					ap[i] = 5.07487188;
					break;
				default:
					ap[i] = 1.7784;
				}
			}
		}
	
	
	// Function for calculate and set tensor 
		// components of dipole-field tensor
	private void setDipoleFieldTensor(int p, int q) {
		setPQVector(p,q);
		double dist = getDistance(p,q);
		// This initial value is always overwritten by getDamping.
		double[] c = new double[] {1.0,1.0};
		c = getDamping(p,q,dist);		

		// Two atoms at the same position give dist 0 and infinite entries.
		double r_2 = 1/Math.pow(dist,2); //	inverse of squared distance
		double r_3 = 1/Math.pow(dist,3); // inverse of cubed distance

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (i == j) {
					// Diagonal: r^-3 (c0 − 3·c1·x_i²/r²). Off-diagonal keeps only the −3·c1 term.
					// With no damping (c0 = c1 = 1) this is the point-dipole tensor.
					tpq[i][j] = 	r_3 * (c[0]*1 - 
									c[1]*r_2*3*pq[i]*pq[j]);
				}
				else {
					tpq[i][j] =		r_3 * (
							-c[1]*r_2*3*pq[i]*pq[j]);
				}
			}
		}
	}

	
	/*  Equation for calculatind damping
	 *  fn  Polarized induced poles given anisotropic damping
	 *     
	 *	fn= 1-(a*u^4+b*u^3+c*u^2+d*u+e)*exp(-alpha*u)
	 * a=-alpha^3/6; b=alpha^2/2; c=-alpha; d=1; e=0; 
	 * alpha=1; fn=4*u^3 - 3*u^4;
	 * ee=(a*alpha_ij^(-4)+b*alpha_ij^(-3)+c*alpha_ij^(-2)+d*alpha_ij^(-1)+e);
	 * a1=a/ee; b1=b/ee; c1=c/ee; d1=d/ee; e1=e/ee; gamma=1; fn= 1-(a*u^3+b*u^2+c*u+d)*exp(-gamma*u); fn=-2*u^3+3*u^2 ;
	 */
	private double[] getDamping(int p,int q, double dist) {
		double v = 0.0;
		double alpha = 0.0;

		double f = getAtomPol(p) * getAtomPol(q);		
		// Thole screening length s = 1.7278·(a_p·a_q)^(1/6). For two carbons (a = 1.508) this is
		// about 1.7278·1.147 ≈ 1.98.
		double s = damping * (Math.pow(f,1.0/6.0));

		// Beyond s, v = 1 makes c = {1,1}, so there is no damping. Within s, v = dist/s < 1
		// reduces both terms.
		if (dist < s) {
			v = dist/s;
		}
		else {
			v = 1.0;
		}	
		alpha = v;

		double[] c = new double[2];
		// c0 = 4v³ − 3v⁴ and c1 = v⁴. At v = 0.5, c0 = 0.3125 and c1 = 0.0625.
		c[0] = (4*(Math.pow(alpha,3)) - 3*(Math.pow(alpha,4)));
		c[1] = (Math.pow(alpha,4));
		return c;
	}

	
	// Function for calculating distance between atoms with numbers p and q 
	private double getDistance(int p, int q) {
		double d1 = xyz[p][0]-xyz[q][0];
		double d2 = xyz[p][1]-xyz[q][1];
		double d3 = xyz[p][2]-xyz[q][2];
		double sum = d1*d1+d2*d2+d3*d3;
		return Math.sqrt(sum);
	}
	
	
	private void setPQVector(int p, int q) {
		pq[0] = xyz[p][0] - xyz[q][0];
		pq[1] = xyz[p][1] - xyz[q][1];
		pq[2] = xyz[p][2] - xyz[q][2];
	}

	
	// Calculcate Matrix inverse of R through LU decomposition
	private void invertR() {
		int i, j;
		int n = size;		
		// y starts as the identity. After each column is solved it becomes R⁻¹, column by column.
		y = new double[n][n];
		double[] b = new double[n];

		for (i = 0; i < n; i++) {
			for (j = 0; j < n; j++) {
				if (i == j) {
					y[i][j] = 1;
				}
			}
		}

		// R is overwritten by its LU factors, so it cannot be reused as the relay matrix
		// afterwards.
		calcLUDecomp();
							
		for (i = 0; i < n; i++) {
			for (j = 0; j < n; j++) {
				b[j] = y[j][i];
			}
			solveLinEqu(b);
			for (j = 0; j < n; j++) {
				y[j][i] = b[j];
			}
		}
	}

	
    /* Replaces the size x size matrix R with the LU decomposition of 
       a row-wise permutation of itself. indx is an output vector 
       that records the row permutation effected by the partial pivoting. 
       This routine is used in combination with solveLinEqu() to solve linear equations 
       or invert a matrix. */
	private void calcLUDecomp() {
		int d = 1;
		int imax = -1;
		int n = size;
		
		double[] vv = new double[n];
		indx = new int[n];
		
		// Loop over rows to get the implicit scaling information
		double aamax = 0.0;
		for(int i = 0; i < n; i++) {
			aamax = 0.0;
			for(int j = 0; j < n; j++) {
				if( Math.abs(R[i][j]) > aamax ) {
					aamax = Math.abs(R[i][j]);
				}
			}
		// Save implicit scaling
			vv[i] = 1.0/aamax;
		}
	
	// Loop over columns of Crout's method
		for(int j = 0; j < n; j++) {
			for(int i = 0; i <= (j-1); i++) {
				double sum = R[i][j];
				for(int k = 0; k <= (i-1); k++) {
					sum -= R[i][k]*R[k][j];
				}
				R[i][j] = sum;
			}
		
		// Search for largest pivot element
		aamax = 0.0;
		for(int i = j; i < n; i++) {
			double sum = R[i][j];
			for(int k = 0; k <= (j-1); k++) {
				sum -=R[i][k]*R[k][j];
			}
			R[i][j] = sum;
		
		// Figure of merit for the pivot
		double dum = vv[i] * Math.abs(sum);
			// With >= the last equal candidate is chosen, so imax is always set on the first
			// column.
			if(dum >= aamax ) { 
			// Is figure of merit for the pivot better than the best so far?
				imax = i;
				aamax = dum;	
			}				
		}
	
	// Interchaning rows and the scale factor
		if( j != imax) {
			for(int k = 0; k < n; k++) {
				double dum = R[imax][k] ;
				R[imax][k] = R[j][k];
				R[j][k] = dum;
			}
			d =- d;
			vv[imax] = vv[j];
		}
	
	indx[j] = imax;
	// A zero pivot is left as zero, and the division below then gives infinite values.
	if(R[j][j] == 0.0) {
		R[j][j] = 0.0;
	}

	//divide by pivot element	
	if (j != (n-1)) {
		double dum = 1.0/(R[j][j]);
		for (int i=j+1; i < n; i++) {
				R[i][j] = R[i][j] * dum;
			}
		}
	}
}	


    /* Solves the set of linear equations R.X=B. 
     * R and indx are input as the permuted LU decomposition of R.
     * @param b[n] is INPUT as the  right-hand vector B, and OUTPUT as the solution vector X. 
     * indx is not modified by this function.
     * */

    /* This modified routine take advantage of the possibility that the 
     * right-hand side vector b may begin with a lot of zeros, so there is no need 
     * to do forward substitution on those zeros.
     */
	private void solveLinEqu(double[] b) {
        int i, ii = -1;
        int n = size;        
        for (i = 0; i < n; i++) {
            int ll = indx[i];
            // Rows are permuted in the same order as indx was recorded. Leading zeros of b are
            // skipped until the first nonzero (ii).
            double sum = b[ll];
            b[ll] = b[i];
            
            if (ii != -1) {
           		for (int j = ii; j <= (i-1); j++) {
            		sum-=R[i][j]*b[j];
            	}
			}
            else if (sum != 0.0) {
            	ii = i;
			}
			b[i] = sum;
		}
		
		// Backsubstitution
		for (i = (n-1); i >= 0; i--) {
			double sum = b[i];
			for (int j = (i+1); j < n; j++) {
				sum -= (R[i][j]*b[j]);
			}
			b[i] = (sum/(R[i][i]));
		}
	}	
	
	// Creating polarization tensor from array y, the inverse of R
	private void setPolTensor() {
		pT = new double[3][3];
		// Summing all 3x3 blocks of R⁻¹ over every atom pair gives the molecular polarizability
		// tensor.
		for (int i = 0; i < MOLATOMS; i++) {
			for (int j = 0; j < MOLATOMS; j++) {
				addUnitBlocks(i,j);
			}
		}
	}

		
	private void addUnitBlocks(int Gi, int Gj) {
		Gi = 3*Gi;
		Gj = 3*Gj;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				pT[i][j] += y[Gi+i][Gj+j];
            }
        }
    } 
  
	
	/** Calculates the three principal components of polarizability tensor.
	 */           
    private void calcPrincComps() {
        // Householder tridiagonalization followed by implicit QL. d then holds the three
        // eigenvalues in no guaranteed order, and pT is overwritten with eigenvectors.
        triagonalize(3);
        calcEigenParameters(3);
    }
        
	/** Converts pT (input as a symmetric n x n matrix) to  
	 * tridiagonal form. On output, pT will contain the orthogonal matrix 
	 * used in the decomposition. The diagonal elements are stored in d 
	 * and the subdiagonal elements in e.
	 */               
    private void triagonalize(int n) {
        int l, k, j, i;
        double scale, hh, h, g, f;
    
        d = new double[n];
        e = new double[n];

        for (i = (n-1); i > 0; i--) {
            l = i-1;
            h = scale = 0.0;
            
            if (l > 0) {
                for (k = 0; k <= l; k++) {
                    scale += Math.abs(pT[i][k]);
                }
                
                if (scale == 0.0) {
                    e[i] = pT[i][l];
			    }
                
                else {
					for (k = 0; k <= l; k++) {
						pT[i][k] =(pT[i][k]/scale);		//full pT used as storage
			//		for the partial pT vector
						h = h + pT[i][k]*pT[i][k];
					}
					
					f = pT[i][l];
					g = f >= 0.0 ? -Math.sqrt(h) : Math.sqrt(h);
					e[i] = scale * g;
					h = h - f * g;
					pT[i][l] = f - g;
					f = 0.0;
					
					for (j = 0; j <= l; j++) {
						pT[j][i] = pT[i][j] / h;
						g = 0.0;
					
        // form element of A -u
           for (k = 0; k <= j; k++) {
           	g = g + pT[j][k]*pT[i][k];
           }
           
           for (k = j + 1; k <= l; k++)
           	g = g + pT[k][j]*pT[i][k];
           	e[j] = g / h;
					f = f + e[j] * pT[i][j];
				}
				
				hh = f / (h + h); 		
        // form K
        for (j = 0; j <= l; j++) { 
            f = pT[i][j];
            e[j] = g = e[j] - hh * f;
            
        for (k = 0; k <= j; k++) {	// reduce a
        	pT[j][k] -= (f * e[k] + g * pT[i][k]);
                }
        		}
			}
        }

        else {	// if |l| > 0
        	e[i] = pT[i][l];
        	}
        
        	d[i] = h;
		}
		
		// The loop above stops at i = 1, so index 0 is set explicitly.
		d[0] = 0.0;
		e[0] = 0.0;
		
		/* Contents of this loop can be omitted if eigenvectors not 
		   		wanted except for statement d[i]=a[ii][ii];	 */
 		for (i = 0; i < n; i++) {
 			l = i - 1;
			
			if (d[i] != 0.0) {
				for (j = 0; j <= l; j++) {
					g = 0.0;
				for (k = 0; k <= l; k++) 		// use of a and d to accumulate 
        // transformal matrices
        	g = g + pT[i][k]*pT[k][j];
					for (k = 0; k <= l; k++)
						pT[k][j] -= g * pT[k][i];
					}
			}		
				d[i] = pT[i][i];
				pT[i][i] = 1.0;
				for (j = 0; j <= l; j++) {
					pT[j][i] = 0.0;
					pT[i][j] = 0.0;
					}
		}                                                                                                                                                
    }
        
	private void calcEigenParameters(int n) {
        int m, l, iter, i, k;
        double s, r, p, g, f, dd, c, b;
		
		for (i = 1; i < n; i++) {
			 // Subdiagonal elements are shifted down by one so that e[i] couples d[i] and d[i+1].
			 e[i-1] = e[i];
			 }
		e[n-1] = 0.0;
	
        for (l = 0; l < n; l++) {
            iter = 0;
            do {
                for (m = l; m <= n - 2; m++) {
                    dd = Math.abs(d[m])+Math.abs(d[m+1]);
                    // An off-diagonal element too small to change the sum in floating point counts
                    // as zero, which splits the matrix there.
                    if (Math.abs(e[m])+dd == dd)
                    break;
                	}
                
                if (m != l) {
                    // After 31 iterations without converging, the loop gives up and leaves d as it
                    // is.
                    if (iter++ > 30) break;
                    g = (d[l+1]-d[l]) / (2.0*e[l]);
                    r = Math.sqrt((g*g)+1.0);
                    g = d[m] - d[l] + e[l] / (g + sign(r, g));
                    s = c = 1.0;
                    p = 0.0;
           for (i=m-1;i>=l;i--) {
            f = s*e[i];
            b = c*e[i];
            	if (Math.abs(f) >= Math.abs(g)) {
                	c = g/f;
                	r = Math.sqrt((c*c)+1.0);
                	e[i+1] = f*r;
                	c *= (s=1.0/r);
                } 
                else {
                	s = f/g;
                	r = Math.sqrt((s*s)+1.0);
                	e[i+1] = g*r;
                	s *= (c=1.0/r);
                	}
                    g = d[i+1]-p;
                    r = (d[i]-g)*s+2.0*c*b;
                    d[i+1] = g+(p=s*r);
                    g = c*r-b;
 
           for (k=0;k<n;k++) {
            f = pT[k][i+1];
                    pT[k][i+1] = s*pT[k][i]+c*f;
                    pT[k][i] = c*pT[k][i]-s*f;
                 	}
            	}
				d[l] = d[l]-p;
                e[l] = g;
                e[m] = 0.0;  
            	}
               } while (m != l);
        	}
	}       

	private double sign(double a, double b) {
		// Returns |a| carrying the sign of b. Zero counts as positive.
		if(b < 0.0) {
			a = -1*Math.abs(a);
		}
		else {	
			a = 1*Math.abs(a);
		}
	return a;
	}
  

    /**
     * Returns if a hydrogen valence error occured during calculation
     */
     
     public boolean getHValenceError() {
     	return hValenceError;
     }
	
}
