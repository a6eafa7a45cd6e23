package beldetia.calculations;
import beldetia.calculations.pka.Ionizer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public final class Tautomerization {

	Molecule oMol;
	MolAtom[] atomArray;

	int[][] cHtab; // connection table

	protected int[][] tPath; // stores the tautomer paths

	int atomCount; // atomCount in the original molecule (including    explicit H's)
	int tautomerCount; // number of tautomer molecules including original (or f-tautomer)
	int[] initCharge; // initial charge status of oMol

	int[] nbCount; // neighbour count -> explicit | implicit
	int[] protonC; // atomic numbers of the atoms


	int[][][] tBtab; // cached bond types of the tautomers

	// dynamic information
	double pH = Double.NaN; // pH value
	/**
	 * Caps the total number of microspecies collected over all dominant tautomers.
	 */
	int Tmax = 5000; // the maximum number of microspecies
	boolean falseTautomer;
	boolean radicalExist; // molecule contains radical center
	int tautomerType; // the actual tautomerization setup
	double[] tauDist;
	boolean pHTauDistAvailable;
	/**
	 * Microspecies below this distribution value are dropped, except the one at index 0.
	 */
	double tauMinValue = 0.00001; // minimal MSp value
	// state variables
	double pHLower = 0.0;
	double pHUpper = 14.0;
	double pHStepSize = 1.0;
	double[] pHPoints = null;
	int pHStepCount;
	double[][][] pHTauDistVal; // distribution values of the microspecies
	// per dominant tautomer
	Molecule[][] pHTauDistMol;
	/**
	 * For each dominant tautomer: the first and last flat microspecies index (both inclusive) and
	 * the offset of the reference microspecies used for scaling.
	 */
	int[][] pHTauDistInfo; // lower bound, upper bound, reference index
	int[]shortTauIndex;
	int sumMspCount; // sum of microSpecies
	int domTauCount; // dominant tautomer count;
	boolean molSymmetry; // molecular symmetry (off/on), default is off
	protected boolean protectExpH = true; // protection of the explicitH's,
	// default is on

	private Charge charge; // instance of a charge calculation
	private RingAnalyzer rings; // instance of a ring analyzer

	int AraOx; // last found exocyclic double bonded neighbour
	int actRInd; // index of the current non aromatic ring
	int[]lAra; // latent aromatic
	int[]indxShift; // stores the number of hidden H's at current atom index
	int actAraCount; // aromatic atom count of the parent latent molecule
	int actCCount; // count of the saturated neutral carbons found
	private int[] aza;
	Molecule actLatent;

	private Ionizer ionizer;

	private void calTaupHDistribution() // calculates the Tau distribution for
	// different pHvalues
	{
		int i, j;
		// domTauCount ends equal to this count.
		int tauCount = getTCount();

		domTauCount = 0;
		sumMspCount = 0;

		for (i = 0; i < tauCount; i++) {

			domTauCount++;
		}

		// pHPoints is built before the per-tautomer work.
		setpH();

		pHTauDistVal = new double[domTauCount][][];
		pHTauDistMol = new Molecule[domTauCount][];
		pHTauDistInfo = new int[domTauCount][3];

		int actDomy = 0; // needed to store the current domTau Index
		int k = 0;


		// No new dominant tautomer is started once Tmax microspecies are collected. A tautomer
		// already started is still added whole, so sumMspCount can end above Tmax.
		for (actDomy = 0; actDomy < domTauCount && sumMspCount < Tmax; actDomy++) {

			Molecule m = getTauDistMolecule(actDomy);
            calcpKa(m,false,true, 200, -100);
		    setSymmetryInfo();
		    int ionCount = ionizer.getIonizableAtomCount();

		    if (ionCount != 0) {
		    	ionizer.calcMsDistribution(pHLower);
		    	m.dearomatize();
		    	// k equals actDomy here, because both advance once per pass.
		    	setMolpHVaule(k, m, ionizer);
		    	k++;
		    } else {
		    	m.dearomatize();
		    	setSingleMolpHValue(k, m);
		    	k++;
		    }
		}

		if (tautomerCount != 0) {
			double sum = 0.0;

			// Must run before tauDist is replaced below, because here tauDist still holds one
			// share per dominant tautomer. actDomy is the number of tautomers actually processed,
			// which can be less than domTauCount once Tmax is reached.
			for (i = 0; i < actDomy; i++) {
				double f = tauDist[i];
				int g = pHTauDistInfo[i][2];
				double d = pHTauDistVal[i][g][0];
				// The scale factor maps this tautomer's microspecies onto its tautomer share, so
				// the reference microspecies (offset g) becomes tauDist[i]. For example,
				// tauDist[i] = 0.6 and a reference value of 50 give c = 0.012, so values 50 and 30
				// become 0.6 and 0.36.
				double c = f / d;
				int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];

				for (j = 0; j <= N; j++) {

					pHTauDistVal[i][j][0] = c * pHTauDistVal[i][j][0];
					sum = sum + pHTauDistVal[i][j][0];
				}
			}

			for (i = 0; i < actDomy; i++) {
				int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];

				for (j = 0; j <= N; j++) {

					// Turns the scaled values into percentages of the total over all kept
					// microspecies, so the values sum to 100.
					pHTauDistVal[i][j][0] = (100.0 * pHTauDistVal[i][j][0]) / sum;
				}
			}

		}
		// With no microspecies, the tautomer count becomes 0 and the distribution is still marked
		// available.
		if (sumMspCount == 0) {
			tautomerCount = sumMspCount;
			pHTauDistAvailable = true;
			return;
		}

		// From here tauDist holds one entry per microspecies instead of one per dominant tautomer,
		// filled in the order of the pHTauDistInfo ranges.
		tauDist = new double[sumMspCount];
		int z = 0;

		for (i = 0; i < actDomy; i++) {
			int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];
			for (j = 0; j <= N; j++) {
				tauDist[z] = pHTauDistVal[i][j][0];
				z++;
			}
		}

		tautomerCount = sumMspCount;
		setShortIndex(tautomerCount);// sorts the tautomer indices by distribution
		pHTauDistAvailable = true;
	}

	private void setSingleMolpHValue(int domTauInd, Molecule dTau)
	{

		int maxDomMspCount = 1;
		pHTauDistVal[domTauInd] = new double[maxDomMspCount][3];
	    pHTauDistMol[domTauInd] = new Molecule[maxDomMspCount];

	    pHTauDistInfo[domTauInd][0] = sumMspCount;
	    // One microspecies at 100 percent, so the range is [sumMspCount, sumMspCount] and its
	    // reference offset is 0.
	    pHTauDistInfo[domTauInd][1] = sumMspCount + maxDomMspCount - 1;

	    pHTauDistMol[domTauInd][0] = dTau;
	    pHTauDistVal[domTauInd][0][0] = 100.0;
	    pHTauDistInfo[domTauInd][2] = 0;



	    sumMspCount = sumMspCount + maxDomMspCount;
	}


	private void setMolpHVaule(int domTauInd, Molecule dTau, Ionizer io) {
   		int i;
   		int msCount = ionizer.getMicroSpeciesCount ();
   		int maxDomMspCount = 0;
   		// The first pass marks each kept microspecies with its own index and the rest with -1, so
   		// the arrays below can be sized exactly.
   		int []mspInd = new int[msCount];
   		for (i = 0; i < msCount; i++)
   		{
           mspInd[i] = -1;
           if (getMspDegIndex(i) != 0)	{
               if (!isDeletAbleMsp(i, io, dTau)) {
	        	   mspInd[i] = i;
	        	   maxDomMspCount++;
   			   }
   		   }
   		}

   		//  Choose the dominant MSp

   	    pHTauDistVal[domTauInd] = new double[maxDomMspCount][3];
   	    pHTauDistMol[domTauInd] = new Molecule[maxDomMspCount];

   	    int k = 0;

   	    pHTauDistInfo[domTauInd][0] = sumMspCount;
   	    pHTauDistInfo[domTauInd][1] = sumMspCount + maxDomMspCount - 1;
   	    pHTauDistInfo[domTauInd][2] = 0;

   	    for (i = 0; i < msCount; i++) {
   	      if (mspInd[i] != -1)	{
   	        double d = ionizer.getMsDist (i);
   	        int deg = getMspDegIndex(i);
   	        if (deg != 0) {
   	          Molecule m = ionizer.getMicroSpecies (i);
   	          m.dearomatize ();
   	          pHTauDistMol[domTauInd][k] = m;
   	          // Weighted by the degeneracy index, which is 1 when symmetry is off.
   	          pHTauDistVal[domTauInd][k][0] = d * deg;
   	          k++;
   	        }
   	      }
   	    }

   	     sumMspCount = sumMspCount + maxDomMspCount;
   	 }

	private boolean isDeletAbleMsp (int mspInd, Ionizer io, Molecule dTau) {

		//    determines structures to be deleted based on MSDistribution and
		// structure

      if (mspInd == 0)         // no deletion of T0 allowed
        return false;

      double d = ionizer.getMsDist (mspInd);

      // At or above tauMinValue a microspecies is kept unless it is an unstable resonance form.
      // Below it, the microspecies is always deleted.
      if (d >= tauMinValue) {
        if (!isStableResForm(io, mspInd, dTau))	{
          return true;
        }
        return false;
      } else
        return true;
    }

	private boolean isStableResForm (Ionizer io, int mspInd, Molecule parent) {
		int i;
        int pc;
        boolean stable = true;

        // r[0] lists ionized atom indices, with -1 for an empty slot. r[1][i] == -1 is read as a
        // negative charge on that atom.
        int[][] r = io.getSpeciesIonizedAtoms (mspInd);
        int L = r[0].length;

        for (i = 0; i < L; i++) {

          int ai = r[0][i];
          if (ai != -1) {
              int type = io.getCarboxy (ai);
              int group = io.getPolarGroupType(ai);
              // A carbanion in these groups always makes the form unstable. Elsewhere, only a ring
              // carbanion that isMinorCarbAnionForm accepts does.
              if ((type == 1200) || (group == 580)) {
                if (r[1][i] == -1) { // deleatble if C-
                  pc = protonC[ai];
                  if (pc == 6) {
                     stable = false;
                  }
                }
              } else {
                if (r[1][i] == -1) { //C- deleatble !!!
                  pc = protonC[ai];
                  if (pc == 6) {
                    if (io.isInRing (ai)) {
                    	int y = io.getSmallestRingIndex(ai);
                    	if (isMinorCarbAnionForm(ai, y, io, parent)) {
                    		stable = false;
                    	}
                    }
                  }
                }
              }
          }
        }
        return stable;
    }

	private boolean isNbExoRingAtom (int ra, int rind, Ionizer io, Molecule parent) {
        int i, nb;
        int L = cHtab[ra].length;

        for (i = 0; i < L; i++) {
            nb = cHtab[ra][i];
            // Neighbour indices at or above atomCount are skipped.
            if (nb < atomCount)
                if (io.getCarboxy(nb) == 1)
                    return true;
        }
        return false;
    }

	private boolean isMinorCarbAnionForm (int ra,  int rind, Ionizer io, Molecule parent) {

        int i;

        if (isNbExoRingAtom(ra, rind, io, parent)) {
            return true;
        }

        int []r = io.getAliRing(rind);
        int kc = 0;
        int dc = 0;

        for (i = 0; i < r.length; i++) {
            int ri = r[i];
            if (io.delocable(ri) == 1) {
            	dc++;
            }

            if (io.getCarboxy(ri) == 1) {
            	kc++;
            }
        }

        // The form is minor only when every ring atom is delocable and at least one has carboxy
        // type 1.
        if (dc == r.length) {
            if (kc != 0) {
               return true;
            }
        }

        return false;
    }

	private void setpH () {

        double dpH = pHUpper - pHLower;
        // A step larger than the range, or a zero step, leaves the single point pHLower. Otherwise
        // 0 to 14 with step 1 gives 14 steps and 15 points, while step 3 gives round(4.67) = 5
        // steps and points 0 to 15.
        if (pHStepSize > dpH || pHStepSize == 0)
          pHStepCount = 0;
        else
          pHStepCount = (int)Math.round (dpH / pHStepSize);

        pHPoints = new double[pHStepCount + 1];

        for (int i = 0; i <= pHStepCount; i++)
          pHPoints[i] = pHLower + i * pHStepSize;
    }

    private Molecule getpHTauMolecule (int ti) {

      // Returns the microspecies structure for the given index of all the
      // microSpieces
      // if pH is set it returns (pH depending MSp. structure)

      int p = getMainMspSet(ti);
      // The flat index ti becomes dominant set p and an offset within it. For example, range [4,
      // 7] maps ti = 6 to offset 2.
      int ind = getMspIndex (p, ti);

      if (protectExpH) {
        // Explicit hydrogens are set only when no pH is given.
        if (Double.isNaN (pH)) {
            setExplicitHydrogens(pHTauDistMol[p][ind], ti);
        }
      }

      return pHTauDistMol[p][ind];
    }

	private int getMainMspSet (int ind) {
        int i;

        for (i = 0; i < domTauCount; i++) {
        	int begin = pHTauDistInfo[i][0];
        	int end = pHTauDistInfo[i][1];

          // Ranges are inclusive at both ends.
          if (ind <= end && ind >= begin) {
        	  return i;
          } else {
        	  continue;
          }
        }

        // -1 when ind lies in no range.
        return -1;
    }

	private int getMspIndex (int dTauInd, int ind) {
        return ind - pHTauDistInfo[dTauInd][0];
    }


	private void setShortIndex (int t) {
        shortTauIndex = new int [t];

          for (int i = 0; i < t; i++) {
        	  shortTauIndex[i] = i;
          }

         // Sorts a copy so tauDist keeps its order. shortTauIndex ends with the indices in
         // descending distribution order.
         double[] x = new double[t];


        for (int i = 0; i < t; i++) {
          x[i] = tauDist[i];
        }

        boolean changed = true;

        // Passes repeat until one makes no swap.
        while (changed) {
          changed = false;
          for (int i = 0; i < t; i++) {
        	  for (int j = i + 1; j < t; j++) {
              if (x[j] > x[i]) {
                int tmpIndex = shortTauIndex[i];
                shortTauIndex[i] = shortTauIndex[j];
                shortTauIndex[j] = tmpIndex;
                double tmpValue = x[i];
                x[i] = x[j];
                x[j] = tmpValue;
                changed = true;
              }
        	  }
          }
        }

      }

	private void setSymmetryInfo() {
        if (molSymmetry) {
           ionizer.setDegIndex();
        }

      }

	private int getMspDegIndex (int mspInd) {

        if (molSymmetry) {
           return ionizer.getDegIndex(mspInd);
		}


        // With symmetry off, every microspecies counts once and none is dropped for a zero
        // degeneracy.
        return 1;
      }


	private void isRadicalCountChanged (int ti) {
        if (!radicalExist) {
        	return;
        }

        int i, ai;
        int cr = 0; // sum of neutral radicals
        int pr = 0; // in parent forM

        // Only tautomer types 1 and 3 are checked. A mismatch sets the flag, which is never
        // cleared here.
        if (tautomerType == 1 || tautomerType == 3) {
          for (i = 0; i < tPath[ti].length; i++) {
        	ai = tPath[ti][i];
            cr += getResonantRCount(ai, ti);
            pr += getParentRCount(ai);
          }

          if (cr != pr)
            falseTautomer = true;
        }
    }


	private int getAraNbCount (int ai) {

        int nb, i, c = 0;

        for (i = 0; i < cHtab[ai].length; i++) {
        	nb = cHtab[ai][i];
          if (isArA(nb)) {
        	int bt = getInputBondType(ai, nb);
            // Counts aromatic neighbours joined by input bond type 4.
            if (bt == 4)
            	c++;
          }
        }

        return c;
    }

	private boolean isRadical (int ai)	{

        if (atomArray[ai].getRadical() != 0)
          return true;

       return false;
    }


	private void isAntiAromatic (int ti) {

    	int i, k, y;

    	int c = 0; // pi-electron count
    	int p = 0; // pi-electron count (paren)
    	int pp = 0; // pi-electron count (paren, general)

    	int ac = tPath[ti].length;

    	int []w = new int[ac];

    	for (i = 0; i < ac; i++) {
    		w[i] = -1;
    	}

    	int chg, L;

    	if (tautomerType == 1 || tautomerType == 3) {
    		for (i = 0; i < ac; i++) {

    			int ai = tPath[ti][i];

    			if (!isArA(ai) && rings.isInRing()[ai]) {

    				actRInd = charge.getNonARingIndex(ai);
    				boolean stop = false;
    				// w records the non-aromatic rings already summed, so such a ring is not
    				// summed again for this tautomer.
    				for (k = 0; k < ac; k++) {
    					if (w[k] == actRInd)
    						stop = true;
    				}

    				if (!stop) {

    					c = 0;
    					p = 0;

    					// Resonant form
    					chg = getResonantCharge(ai, ti);
    	            	L = nbCount[ai] + getResonantHCount(ai, ti); // all atom (explicit) bond count
    	                c = getNonAraPieCount(ai, chg, L, ti,0, protonC[ai]);


    	                // -1 means the atom has no listed pi count, so this ring check is skipped.
    	                if (c != -1) {


    	                	// Parent form
    	                	chg = getParentCharge(ai);
    	                    L = nbCount[ai] + getParentHCount(ai);
    	                    p = getNonAraPieCount(ai, chg, L, ti, 1, protonC[ai]);

    	                    if (c != p) {

    	                    	y = 0;
    	                    	pp = 0;
    	                    	stop = false;
    	                    	int LL = charge.nonAring[actRInd].length;

    	                    	for (int j = 0; j < LL && !stop; j++) {

    	                    		int ri = charge.nonAring[actRInd][j];

    	                    		// Resonant form
    	                    		chg = getResonantCharge(ri, ti);
    	                    		L = nbCount[ri] + getResonantHCount(ri, ti); // all atom (explicit) bond count
    	                            int z = getNonAraPieCount(ri, chg, L, ti, 0, protonC[ri]);

    	                            // Parent
    	                            L = nbCount[ri] + getParentHCount(ri);
    	                            chg = getParentCharge(ri);
    	                            pp += getNonAraPieCount(ri, chg, L, ti, 1, protonC[ri]);
    	                       	    // Any ring atom without a listed pi count stops the sum and
    	                       	    // skips the test for this ring.
    	                       	    if (z == -1) {
    	                       	    	stop = true;
    	                       	    }
    	                            y += z;
    	                    	}

    	                    	// w[i] is set only when the atom pi counts differed, so a ring
    	                    	// whose atom counts matched may be examined again from another
    	                    	// atom.
    	                    	w[i] = actRInd;

    	                    	if (!stop) {
    	                    	  // The flag is set only when the resonant ring count is a
    	                    	  // multiple of 4 and differs from the parent ring count.
    	                    	  if (isAntic (y)) {
    	                    	    if (y != pp) {
    	                    	      falseTautomer = true;
    	                    	      return;
                            	    }
    	                    	   }
    	                    	}
    	                    }
    	                }
    				}
    			}
    		}
    	}
    }


	private boolean isAntic (int y) {

    	int d;

    	// True for multiples of 4 from 4 upward: 4 and 8 give true, 0 and 6 give false.
    	if (y < 4) {
    		return false;
    	}
     d = y/4;

     int c = y - 4 * d;

     if (c == 0) {
    	 return true;
     }

     return false;

    }

	/**
	 * Returns the pi electrons atom ai adds to its ring, given charge chg and total bond count L
	 * including hydrogens, or -1 for any case not listed. type selects resonant (0) or parent (1)
	 * bonds. Atomic numbers 6 and 14 share rules.
	 */
	private int getNonAraPieCount (int ai, int chg, int L, int ti, int type, int pc) {

        int piEcount;

       switch (pc) {
           case 6 :
           case 14:
               if (chg == -1) {
                   if (L == 3) {
                       piEcount = 2;
                       return piEcount;
                   }
              
                   else if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
         
               else if (chg == 1) {
                   if (L == 3) {
                       piEcount = 0;
                       return piEcount;
                   }
               
                   else if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
         
               else if (chg == 0) {
            	   if (L == 4) {
                       piEcount = -1;
                       // Side effect: each saturated neutral carbon found raises actCCount.
                       actCCount++;
                       return piEcount;
            	   }
         
                   else if (L == 3) {
                       // An exocyclic double bond to a non-carbon partner (AraOx, set by
                       // isExocyclic) contributes no pi electron.
                       if (isExocyclic(ai, ti, type)) {
                           if (getPc(AraOx) != 6) {
                               piEcount = 0;               
                               return piEcount;
                           }
                       }
               
                       piEcount = 1;
                       return piEcount;
                   }
               
                   else if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
               break;
           
           case 7:
               if (chg == 0) {
            	   if (L == 3) {
                       piEcount = 2;
                       return piEcount;
            	   }
               
                   else if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
         
               else if (chg == 1) {
            	   if (L == 3) {
                       piEcount = 1;
                       return piEcount;
            	   }
               
                   else if (L == 4) {
                       piEcount = -1;
                       return piEcount;
                   }
               }
         
               else if (chg == -1) {
                   if (L == 2) {
                       piEcount = 2;
                       return piEcount;
                   }
               }
               break;
           case 8:
               if (chg == 0) {
            	   if (L == 2) {
                       piEcount = 2;
                       return piEcount;
            	   }
               }
         
               else if (chg == 1) {
            	   if (L == 2) {
                       piEcount = 1;
                       return piEcount;
            	   }
               
                   else if (L == 3) {
                       piEcount = 2;
                       return piEcount;
                   }
               }
               break;
         }
       
       switch (pc) {
           case 16:
               if (chg == 0) {
                   if (L == 2) {
                       piEcount = 2;
                       return piEcount;
                   } else if (L == 3) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
               else if (chg == 1) {
                   if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   } else if (L == 3) {
                       piEcount = 0;
                       return piEcount;
                   }
               }
               break;
       }
       
       return -1;
   }

	private int getPc (int ai) {
        MolAtom a = oMol.getAtom(ai);
        return a.getAtno();
    }

	/**
	 * type 0 checks tautomer bonds, 1 parent bonds and -1 input bonds, and AraOx is set to the
	 * partner found. For types 0 and 1, a carbon partner, or a non-carbon partner outside any
	 * ring, counts as exocyclic; a non-carbon ring partner does not.
	 */
	private boolean isExocyclic (int ai, int ti, int type) {

          if (type == 0) {  // resonant form
            if (isNonAraChildExocylic(ai, ti)) {
                  if (protonC[AraOx] != 6) {
                    if (rings.isInRing()[AraOx]) {
                      return false;
                    } else {
                      return true;
                    }
                  } else {
                    return true;
                  }
            }
          } else {
            if (type == 1) {
              if (isNonAraParentExocylic(ai)) {
                if (protonC[AraOx] != 6) {
                  if (rings.isInRing()[AraOx]) {
                    return false;
                  } else {
                    return true;
                  }
                } else {
                  return true;
                }
              }
            }
          }

          if (type == -1) {
            return isExoDBonded(ai);
          }

        return false;
    }

	private boolean isNonAraChildExocylic (int a, int tChild) {
        int i;
        int nb;

        for (i = 0; i < cHtab[a].length; i++) {
          nb = cHtab[a][i];
          if (nb < atomCount && !isArA(nb)) {      //non aromatic nb

            if (!rings.isInRing()[nb]) {
          	  int bt = getResonantBondType(a, nb, tChild);
              if (bt == 2) {
          	    AraOx = nb;
          	    return true;
              }
            } else if (rings.isInRing()[nb]) {
          	  int ri = charge.getNonARingIndex(nb);
          	  // Depends on actRInd being the ring under test. A double-bonded neighbour in another
          	  // non-aromatic ring counts as exocyclic.
          	  if (ri != actRInd) {
            	  int bt = getResonantBondType(a, nb, tChild);
            	  if (bt == 2) {
            		AraOx = nb;
            		return true;
            	  }
          	  }
            }
          }
        }
        return false;
    }

	private boolean isExoDBonded (int a) {
        int i;

        MolAtom a1 = oMol.getAtom(a);
        int bc = a1.getBondCount();

        for (i = 0; i < bc; i++) {
        	MolBond b = a1.getBond(i);
            MolAtom a2 = b.getOtherAtom(a1);
            int nb = oMol.indexOf(a2);
          if (nb < atomCount && !a2.hasAromaticBond()) {     // non aromatic
            if (!rings.isInRing()[nb]) {
          	  int bt = getInitBondType(a, nb);
          	  if (bt == 2) {
          		AraOx = nb;
          		return true;
          	  }
            } else if (rings.isInRing()[nb]) {
          	  int ri = charge.getNonARingIndex(nb);
          	  if (ri != actRInd) {
            	  int bt = getInitBondType(a, nb);
            	  if (bt == 2) {
            		AraOx = nb;
            		return true;
            	  }
          	  }
            }
          }
        }
        return false;
    }

   private int getInitBondType (int a, int aa) {
       int i;

     MolAtom a1 = oMol.getAtom(a);
     int bc = a1.getBondCount();

     for (i = 0; i < bc; i++) {
    	 MolBond b = a1.getBond(i);
       MolAtom a2 = b.getOtherAtom(a1);
       int nb = oMol.indexOf(a2);
       if (nb == aa) {
         return b.getType();
       }
     }

     // -1 when the two atoms are not bonded in oMol.
     return -1;
   }

	private boolean isNonAraParentExocylic (int a) {
        int i;
        int nb;

        for (i = 0; i < cHtab[a].length; i++) {
          nb = cHtab[a][i];
          if (nb < atomCount && !isArA(nb)) {      //non aromatic nb

            if (!rings.isInRing()[nb]) {
          	  int bt = getParentBType(nb, a);
          	  if (bt == 2) {
          		AraOx = nb;
          		return true;
          	  }
            } else if (rings.isInRing()[nb]) {
          	  int ri = charge.getNonARingIndex(nb);
          	  if (ri != actRInd) {
            	  int bt = getParentBType(nb, a);
            	  if (bt == 2) {
            		AraOx = nb;
            		return true;
            	  }
          	  }
            }
          }
        }
        return false;
   }

	private void setLatentAromaticAtom (int parent) {
        int i;

         actLatent = getLatentTMolecule(parent);
         actLatent.aromatize(2);
         // lAra entries are only ever set to 1 here. actAraCount counts the aromatic atoms among
         // the first atomCount.
         actAraCount = 0; // reset actAra count

        for (i = 0; i < atomCount; i++) {
    	  MolAtom a = actLatent.getAtom(i);
          if (a.hasAromaticBond()) {
        	  lAra[i] = 1;
        	  actAraCount++;
          }
        }

    }

	private int getAromaticAtomCount (int ti) {
        int i;

        Molecule m = getLatentTMolecule(ti);
         m.aromatize(2);
         int c = 0;

        for (i = 0; i < atomCount; i++) {
    	  MolAtom a = m.getAtom(i);
          if (a.hasAromaticBond())
        	  c++;
        }

        return c;
    }

	private int getLatentChildAromaticAtomCount (int ti, int pAraCount) {

        Molecule m = getLatentTMolecule(ti);
         m.aromatize(2);
         int c = 0;
         int x = 0;

        for (int i = 0; i < atomCount; i++) {
    	 MolAtom a = m.getAtom(i);
          if (a.hasAromaticBond()) {
        	  c++;
        	  if (lAra[i] == 1)
        		  x++;
          }
        }

        // The count is returned only when exactly pAraCount of the child's aromatic atoms were
        // marked in lAra, otherwise -1.
        if (x == pAraCount)
          return c;

        return -1;
    }

	private Molecule getLatentTMolecule (int ti) {

        Molecule m = null;
        // Works on a clone so oMol keeps its bonds. Cached bond types from tBtab[ti] are applied
        // first, then charges, radicals and hydrogens.
        m = (Molecule)oMol.cloneMoleculeWithDocument();

      for (int i = 0; i < atomCount; i++) {
        // Atoms without cached bond types keep their bonds from oMol.
        if (tBtab[ti][i] == null) continue;

        for (int j = 0;j < tBtab[ti][i].length; j++) {
        	int bt = tBtab[ti][i][j];
            int nb = getTCtabAtomIndex(i, j, ti);
            MolBond actBond = getBond(m, nb, i);
            actBond.setFlags(bt);
        }
      }
      setTauCharge(m, ti);
   	  setTauRadical(m, ti);
   	  setTauH(m, ti);

	  return m;
    }

	private int getAza(int index) {
		// Computed once from the charge molecule and reused for later calls.
		if (aza == null) {
			aza = Aza.calculate(charge.getMolecule());
		}
		// Out-of-range indices give -1.
		if (index >= 0 && index < aza.length) {
			return aza[index];
		}
		return -1;
	}

	private int getBondType (MolBond b) {

         if (b != null) return b.getType();
            return -1;
    }

    private MolBond getBond (int atom1, int atom2) { // uses real indexing -> oMol
    	return getBond(oMol, atom1, atom2);
    }

	private MolBond getBond (Molecule m, int atom1, int atom2, boolean expHCheck) {

        int ni1 = atom1, ni2 = atom2;

        if (expHCheck) {
          // Maps indices past hidden hydrogens, so atom 10 with indxShift 2 becomes 8.
          ni1 = ni1 - indxShift[ni1];
          ni2 = ni2 - indxShift[ni2];
        }

        return getBond(m, ni1, ni2);
    }

	private MolBond getBond (Molecule molecule, int atom1, int atom2) {

        int ac = molecule.getAtomCount();
        MolBond mb = null;

        // null when either index is at or beyond this molecule's atom count.
        if ((atom1 < ac) && (atom2 < ac)) {

           MolAtom a1 = molecule.getAtom(atom1);
           MolAtom a2 = molecule.getAtom(atom2);
           mb = a1.getBondTo(a2);
        }

        return mb;
    }

	private int getCharge (int ai) {
	    // The initial charge in oMol, not the charge in a tautomer.
	    return initCharge[ai];
	}

}
