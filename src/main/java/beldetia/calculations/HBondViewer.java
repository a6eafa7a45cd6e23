/*
 * Finds intramolecular hydrogen bonds in the 3D conformers of one molecule and keeps one conformer
 * for each distinct bonding pattern. setMolecule clones the input and screens it for valence
 * errors. calcDACouples then re-aromatizes the copy, adds explicit hydrogens and counts lone
 * pairs. It builds conformers, marks acceptors and donors, and tests every acceptor/donor pair in
 * every conformer against distance and angle limits. Accepted bonds are grouped per conformer and
 * repeated patterns are pruned; the public getters read the surviving groups through index arrays,
 * so they depend on calcDACouples having completed.
 */
package beldetia.calculations;

import beldetia.calculations.clean.Clean3D;
import beldetia.core.calculations.LonePairCounter;
import beldetia.core.spi.HydrogenizeIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

public class HBondViewer
{
    /**
     * Lone pair count per atom of molCopy, as returned by LonePairCounter.
     */
    int [] LPCount;
    /**
     * Neighbour table per atom; getSymbol treats entries at or above atomCount as hydrogens, and
     * coordinate code skips them.
     */
    int [][] cHtab;
    /**
     * Bond distance from the atom last given to getAtomDistances; stays 0 for unreached atoms and
     * for that atom itself.
     */
    int [] dist ;
    /**
     * Atoms reached by getAtomDistances in discovery order; only the first sphereSize entries are
     * valid, the rest hold -1.
     */
    int [] sphere;

   
    int sphereSize;

    /**
     * Atomic number per atom.
     */
    int [] pCount;
    int atomCount ;

    /**
     * Working molecule; later steps dearomatize it, re-aromatize it and add hydrogens to it in
     * place.
     */
    Molecule molCopy;
    Molecule [] conformers;

    /**
     * One row per accepted bond: acceptor, donor, conformer index, bond count of that conformer
     * (set only on the conformer's first row), and hydrogen atom.
     */
    int [][] HBondCouples;
    /**
     * Parallel to HBondCouples; columns 0 to 2 hold the D-A distance, the H-A distance and the
     * cosine at the hydrogen.
     */
    double [][] HBondParameters;

 
    String [] aSymbol; 
    boolean criticalError;
    boolean [] isArom;
    /**
     * Coordinates of the conformer being scanned, overwritten for each conformer.
     */
    double [][] xyz;
     
    /**
     * Sentinel for rejected geometry and for cleared ADCouples entries; measured distances are
     * never negative, so they cannot collide with it.
     */
    final int UNKNOWN =-1; 
   
    /**
     * Per-atom markers: acc holds the lone pair count, don is 1 for a donor; 0 means neither.
     */
    int [] don, acc;
  

    int accCount;
    int donCount;
    int hBondCount;
    int conformerCount = 0;
    /**
     * Hydrogen picked by the latest getHAdistance call; storeHBond reads it, so no other geometry
     * call may run between the two.
     */
    int actH;
  
    /**
     * Distance cutoffs in the conformers' coordinate units: donor-acceptor and hydrogen-acceptor.
     */
    final double DA = 3.9; 
    final double HA = 2.6; 
    
    final double DHA= 90;  
    final double HA_AA = 90;    
    final double DH_AA = 90;    

    double DAdist;
    double HAdist;
    double DHAangle;
    double H_A_AA;
    double D_H_AA;

    /**
     * Maps a result index to a conformer index.
     */
    int [] ConformerIndex;
    /**
     * Maps a result index to a row of ADCouples.
     */
    int [] ADCoupleIndex;
    
    /**
     * One row per conformer that has bonds, holding flat (acceptor, hydrogen) pairs; pruned rows
     * are filled with UNKNOWN.
     */
    int [][] ADCouples;
    int [] AD;
    int confCount;
    boolean takeConformers = true;


    /**
     * Current row capacity of HBondCouples and HBondParameters.
     */
    int initHBCount;

    public HBondViewer(){}

    /**
     * Must precede calcDACouples, which works only on the stored copy.
     */
    public void setMolecule( Molecule mol)
    {
       molCopy =  mol.cloneMoleculeWithDocument();
       setCriticalErrorFlag();
    }

    public boolean getCriticalErrorFlag()
    {
       return criticalError;
    }

    /**
     * Read by calc3DConformers, so it only takes effect if set before calcDACouples.
     */
    public void setTakeConformers(boolean takeConf)
    {
       takeConformers = takeConf;
    }

    public Molecule getConformer(int cIndex)
    {
       // cIndex runs from 0 to confCount-1 and is mapped through ConformerIndex to the real
       // conformer.
       return conformers[ ConformerIndex[cIndex] ];
    }


    public int getConformerCount()
    {
       return confCount;
    }

    public Molecule getMaxHBondedConformer()
    {
			if(confCount == 0)
			{
			   return null;
			}
			return getConformer(getMaxHBCIndex());
    }

    public int getHBondCountOfConformer(int cIndex)
    { 
         // Each bond occupies two entries, so half the row length is the bond count.
         return ADCouples[ADCoupleIndex[cIndex]].length/2;
    }

    /**
     * Returns the same two-element array on every call, so the next call overwrites it; element 0
     * is the acceptor and element 1 the hydrogen, not the donor.
     */
    public int[] getADCoupleOfConformer(int confIndex, int bondIndex)
    {
       AD[0] = ADCouples[ADCoupleIndex[confIndex]][2*bondIndex];
       AD[1] = ADCouples[ADCoupleIndex[confIndex]][2*bondIndex+1];
       return AD;
    }
  

	/**
	 * Strict comparison keeps the earliest index among ties; with counts 2, 3, 3 it returns 1.
	 */
	private int getMaxHBCIndex()
    {
       int maxHBC = -1;
	   int maxIndex = 0;

       for(int i=0; i< confCount; i++)
       {
          int m = getHBondCountOfConformer(i);
	
          if(m > maxHBC)
          {
            maxHBC = m;
		    maxIndex = i;
		  }

	  }
	  return  maxIndex;
	 
    }


    

    /**
     * Runs the whole pipeline; does nothing when setMolecule flagged a critical error.
     */
    public void  calcDACouples()
    {
       if(criticalError)
       {
          return;
       }
       
       initHBondSketcher(); 
       setAcceptors();

       setDonors();

       // Initial capacity of three bonds per conformer; storeHBond grows it as needed.
       initHBCount = 3*conformerCount;
       HBondCouples = new int[initHBCount][5];
       HBondParameters = new double[initHBCount][5];
       AD = new int[2];
       int i,j,k;
       hBondCount = 0;

       for( k=0; k<conformerCount; k++)
       {
          setConformerCoordinates(k);

          for(i=0; i< atomCount; i++)
          {
             if(acc[i] != 0)
             {
                for(j=0; j< atomCount; j++)
    	        {
                   // An atom can be both acceptor and donor, so i != j keeps it from pairing with
                   // itself; isHBondCondOK fills actH and the parameter fields that storeHBond
                   // copies next.
                   if(don[j] != 0 && i != j && isHBondCondOK(i,j,k))
                   {
                     storeHBond(i, j, k);
			         
       	          } 

                } 
		    }
	     } 
       } 

       setBestHBondCouples();
   }

   
   /**
    * Appends one bond row unless it is a reverse duplicate or its hydrogen lies too few bonds from
    * the acceptor.
    */
   private void storeHBond(int acc, int don, int k)
   {
       int i,j;
       
       // Because acceptors are scanned in ascending order, the lower-indexed atom wins: with atoms
       // 2 and 5 both able to act as either, (acc 2, don 5) is stored and (acc 5, don 2) is
       // skipped.
       if(isADHBondedYet(acc, don, k))
       {  
          return;
       }
         
       // Rejects bonds whose hydrogen lies fewer than 5 bonds from the acceptor: in O-C-C-O-H the
       // H is 4 bonds from the first O and is rejected, while one more carbon gives 5 and the bond
       // is kept.
       if(isFiveMemRing(acc, actH))
       {
          return;
       }

	   // When full, the rows are copied out, capacity grows by 6 and the rows are copied back;
	   // with 3 conformers the 10th bond raises capacity from 9 to 15.
	   if(hBondCount >= initHBCount)
       {
         int [][] hbc = new int[initHBCount][5];
         double [][] hbp = new double[initHBCount][5];

		 for(i=0;i< initHBCount;i++)
         {
            for(j=0;j<5;j++)
            {
               hbc[i][j] = HBondCouples[i][j];
            }

            for(j=0;j<5;j++)
            {
               hbp[i][j] = HBondParameters[i][j];
            }
		         
         }

		 initHBCount += 6;
         HBondCouples = new int[initHBCount][5];
         HBondParameters = new double[initHBCount][5];
         
         for(i=0;i< initHBCount-6;i++)
         {
             for(j=0;j<5;j++)
             {
               HBondCouples[i][j] = hbc[i][j];
             }

             for(j=0;j<5;j++)
             {
               HBondParameters[i][j] = hbp[i][j];
             }
		         
         }
	   
         
       }

       // Column 3 is left at 0 here and filled later by setBestHBondCouples.
       HBondCouples[hBondCount][0] = acc;
       HBondCouples[hBondCount][1] = don;
       HBondCouples[hBondCount][2] = k;
       HBondCouples[hBondCount][4] = actH;

       HBondParameters[hBondCount][0] = DAdist;
       HBondParameters[hBondCount][1] = HAdist;
       HBondParameters[hBondCount][2] = DHAangle;
       HBondParameters[hBondCount][3] = H_A_AA;
       HBondParameters[hBondCount][4] = D_H_AA;

       hBondCount++;

   }
   

   /**
    * Matches the reversed pair only (stored donor equals this acceptor and vice versa) within the
    * same conformer.
    */
   private boolean isADHBondedYet(int acc, int don, int k)
   { 
       boolean check=false;

       for(int i=0; i< hBondCount; i++)
       {
          if(HBondCouples[i][1] == acc &&
 	     HBondCouples[i][0] == don &&
             HBondCouples[i][2] == k  ) 
          {
             check = true;
		     return check;
          }

       }
       return check;
    }

    
    private boolean isFiveMemRing(int acc, int don)
    {
    	int a, j;
		boolean find = false;
		int d;
        // Fills dist and sphere for the acceptor out to 6 bonds; if the hydrogen is not reached,
        // the bond is kept.
        getAtomDistances(acc,6);

		for(j=0; j < sphereSize && (!find);j++)
        {
		   a=sphere[j];
           if(a == don)
           {
		     d = dist[a];
             find = true;

		     if(d < 5)
		     {
               return true;
		     }
		   }
		}
		  
		return false;
    } 



    /**
     * Groups stored bonds by conformer, clears groups that repeat an earlier pattern, and builds
     * the result index maps.
     */
    private void setBestHBondCouples()
    {
       int  cIndex, multi;
	   int i,j,k, z, t;
       int coupleCount=0;

       int [] used = new int[conformerCount];
      
       for(i=0; i< hBondCount; i++)
       {
         multi = 0;
         cIndex = HBondCouples[i][2];

         // Only the first row of each conformer gets its bond count; rows from conformers 0, 0, 2
         // give row 0 a count of 2, row 2 a count of 1, and coupleCount 2.
         if(used[cIndex] != 1)
         {
                      
           for(j=0; j< hBondCount; j++)
           {
              if(HBondCouples[j][2] == cIndex)
      	      {
			      multi++;
              }

           }

           used[cIndex] = 1;
           HBondCouples[i][3] = multi;
           coupleCount++;
         }
       } 

                  
       
       ADCouples = new int[coupleCount][];
       int  [] confIndex = new int[coupleCount]; 

       int [][] hbIndex = new int[coupleCount][];
        k=0;
       for(i=0; i< hBondCount; i++)
       {
          multi = HBondCouples[i][3];
          
          // A nonzero count marks the first row of a conformer, so each conformer is grouped once,
          // in stored order.
          if(multi != 0)
          {
    	   
               ADCouples[k] = new int[2*multi];
			   hbIndex[k] = new int[multi];

			   cIndex =  HBondCouples[i][2];
               confIndex[k] = cIndex;
               z =0;
               t =0;

               for(j=0; j< hBondCount; j++)
               {
                  if(HBondCouples[j][2] == cIndex)
                  {
	                 hbIndex[k][t] = j;
                     ADCouples[k][z] = HBondCouples[j][0];
                     // Column 4 is the hydrogen, so groups hold (acceptor, hydrogen) pairs.
                     ADCouples[k][z+1] = HBondCouples[j][4];
                     z =z+2;
				     t++;
                  }
	     
               }
               
              k++;
		  }
       }
    
       
       // Two groups repeat when they have equal length and equal entries in the same order.
       for(i=0; i< coupleCount; i++)
       {
         int L = ADCouples[i].length;

           for(j=i+1; j< coupleCount;j++)
           {
              int w=0;

               if(ADCouples[j].length == L)
               {
   	             for(int y=0; y<L; y++)
                 {
   		            if(ADCouples[j][y] == ADCouples[i][y])
                       {
		                  w++;
                       }

                  }
               }
   			  
               if( w == L)
               {
                  int g = L/2;
				  double sum1 = 0;
                  double sum2 = 0;
                  int ind = 0;
                  int q;

				  int hbi;
				  // Sums the cosine at the hydrogen over each group; the larger sum is cleared and
				  // ties clear i, so with sums -1.8 and -1.6 the -1.6 group goes.
				  for(q=0;q<g;q++)
				  {
		             hbi = hbIndex[i][q];
           
		             sum1 = sum1 + HBondParameters[hbi][2];

		             hbi = hbIndex[j][q]; 

		             sum2 = sum2 + HBondParameters[hbi][2];
				  }
				  
				  if(sum2 > sum1)
				  {
				     ind = j;
				  }

                  else
                  {
                     ind = i;
			      }
 
				  // Clearing all entries stops the group from matching later real patterns; later
				  // passes test entry 0 only.
				  for(int y=0; y< ADCouples[ind].length; y++)
                  {
                     ADCouples[ind][y] = UNKNOWN;
                  }

               }

           }

       } 

	   // Counts the surviving groups and records their conformer and row, in ascending conformer
	   // order.
	   confCount = 0;
       for(i=0; i< coupleCount; i++)
       {
           if(ADCouples[i][0] != UNKNOWN)
           {
              confCount++;          
           }
       }

	   ConformerIndex = new int[confCount];
 	   ADCoupleIndex = new int[confCount];

	   k =0;
	   for(i=0; i< coupleCount; i++)
       {
          if(ADCouples[i][0] != UNKNOWN)
          {
             ConformerIndex[k] = confIndex[i];
		     ADCoupleIndex[k] = i;

             k++;
          }
       }  

      
    }


   
   /**
    * Resetting the fields first keeps values from an earlier pair out of storeHBond; the pair
    * passes only if D-A is within DA, a hydrogen on the donor is within HA, D-A exceeds H-A, and
    * the cosine is negative (angle at H above 90 degrees).
    */
   private boolean isHBondCondOK(int acc, int don, int k)
   {
       DAdist = UNKNOWN;
       HAdist = UNKNOWN;
       DHAangle = UNKNOWN;
       H_A_AA = UNKNOWN;
       D_H_AA = UNKNOWN;

       DAdist = getDAdistance( acc, don);
       
       if( DAdist != UNKNOWN)
       {
          HAdist = getHAdistance( acc, don);

   	     if(HAdist != UNKNOWN )
         {
          if(DAdist > HAdist )
          {
             DHAangle = getDHAangle( don, acc, actH);

             if(DHAangle < 0 )
             {
                 return true; 
             } 

          }

          } 

       }
       return false;
   }
  
   /**
    * Any axis difference above 10 gives UNKNOWN before the square root; otherwise the Euclidean
    * distance is returned only when it is within DA.
    */
   private double getDAdistance(int acc, int don)
   {
       double sum;
       double d1 = xyz[acc][0] - xyz[don][0];
       double absD1 = Math.abs(d1);
       
       double d2 = xyz[acc][1] - xyz[don][1];
       double absD2 = Math.abs(d2);
       
       double d3 = xyz[acc][2] - xyz[don][2];
       double absD3 = Math.abs(d3);
           
       if(absD1 > 10 || absD2 > 10 || absD3 > 10)
       {
          return UNKNOWN;
       }
        
       else
       {
          sum = d1*d1 + d2*d2 + d3*d3;
           
           sum = Math.sqrt(sum);

           if(sum <= DA)
           {
              return sum;
           }
           
           else
           {
              return UNKNOWN;
           }
        }

   }   

    
    /**
     * Scans the donor's neighbours in table order; the first hydrogen within HA of the acceptor
     * wins and is stored in actH.
     */
    private double getHAdistance(int acc, int don)
    {
       int nb;

       for(int i=0;i< cHtab[don].length;i++)
       {
          nb = cHtab[don][i];

          if(nb< atomCount && getSymbol(nb).equals("H"))
          {
             double sum;
             double d1 = xyz[acc][0] - xyz[nb][0];
             double absD1 = Math.abs(d1);
             
             double d2 = xyz[acc][1] - xyz[nb][1];
             double absD2 = Math.abs(d2);

             double d3 = xyz[acc][2] - xyz[nb][2];
             double absD3 = Math.abs(d3);
     
             if(absD1 > 10 || absD2 > 10 || absD3 > 10)
             {
                 continue;
             }

             else
             {
               sum = d1*d1 + d2*d2 + d3*d3;
                     
               sum = Math.sqrt(sum);
               
               if(sum <= HA)
               {
                  actH = nb;
                  return  sum;
                }
                 
               else
               {
                  continue;
                }

             }

          }

        }
        return UNKNOWN;
     }
     

    
    // cosine of the angle between the H->donor and H->acceptor vectors
    private double getDHAangle(int don, int acc, int h)
    {
 
        double [] a = new double[3];
        double [] b = new double[3];
        double cos=0;

       

        a[0] = xyz[h][0] - xyz[don][0];
        a[1] = xyz[h][1] - xyz[don][1];
        a[2] = xyz[h][2] - xyz[don][2];
       

        b[0] = xyz[h][0] - xyz[acc][0];
        b[1] = xyz[h][1] - xyz[acc][1];
        b[2] = xyz[h][2] - xyz[acc][2];
       
        
        double absA=a[0]*a[0] + a[1]*a[1] + a[2]*a[2];
        absA = Math.sqrt(absA);
		
        double absB=b[0]*b[0] + b[1]*b[1] + b[2]*b[2];
        absB = Math.sqrt(absB);

        double AB = a[0]*b[0]+a[1]*b[1]+a[2]*b[2];

        cos = AB/(absA*absB);
       
        return cos;
     }

    /**
     * Hydrogens are added before atomCount is read and before conformers are built, so the
     * per-atom arrays and conformer coordinates include them.
     */
    private void initHBondSketcher()
    {
        molCopy.dearomatize(); 

        molCopy.aromatize(2);

        hydrogenize();
        
        atomCount = molCopy.getAtomCount();
	    cHtab = MoleculeGraphUtil.createCHTable(molCopy);	

        pCount = new int[atomCount];
	    aSymbol = new String[atomCount];	
	    isArom = new boolean[atomCount];	

        MolAtom a;

        for (int i=0;i<atomCount;i++) 
        {
           a=molCopy.getAtom(i);
	       pCount[i]=a.getAtno();
           aSymbol[i] = a.getSymbol();
           isArom[i] = a.hasAromaticBond();
        }

        calcLP();
     
        calc3DConformers(); 

        xyz = new double[atomCount][3]; 

      

     }


     @Deprecated
     private void hydrogenize() {
		// The hydrogenation utility is loaded by class name at run time.
		HydrogenizeIface hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil", null);
		hydrogenize.addHAtoms(molCopy, null);
	 }

     /**
      * The allocated array is replaced by the counter's result.
      */
     private void calcLP()
     {
        LPCount = new int[atomCount];
		LonePairCounter LPc =new LonePairCounter();
	    LPCount = LPc.getLonePairCount(molCopy);
	 }

     /**
      * Any atom with at least one lone pair is an acceptor.
      */
     private void setAcceptors()
     {
	 
	    acc = new int[atomCount];
        accCount=0;

	    for(int i=0;i< atomCount;i++)
        {
           if(LPCount[i] != 0)
           {
              acc[i] = LPCount[i];
              accCount++;
           }
        }

     }


     /**
      * An atom is a donor when it carries implicit or explicit hydrogen and its electronegativity
      * value exceeds 25.
      */
     private void setDonors()
     {
        don = new int[atomCount];
	    MolAtom a;
        int impHc, en;

        for(int i=0;i< atomCount;i++)
        {
           a = molCopy.getAtom(i);
           impHc = a.getImplicitHcount();

           if(impHc != 0 || isExplicitHAdded(i) )
           {
		       en = MolAtom.electronegOf(pCount[i]);

			   if(en > 25)
               {
		          don[i]++;
			      donCount++;
               }

           }

        }

     }
    
    
     /**
      * True when a neighbour index below atomCount has the symbol H.
      */
     private boolean isExplicitHAdded(int ai)
     {
        for (int i=0;i< cHtab[ai].length;i++)
        {
          int nb = cHtab[ai][i];
			
          if(nb< atomCount && getSymbol(nb).equals("H"))
          {
             return true;
		  }
		}

        return false;
		
      }

      /**
       * Indices at or beyond atomCount are reported as hydrogen.
       */
      public String getSymbol(int i) 
      {
	    if (i>=atomCount) return "H";
	    return aSymbol[i];
      }

      protected boolean isArA(int atom) 
      {
	    if (atom>=atomCount) return false;
  		return isArom[atom];
      } 


    /**
     * Fails on the first atom with a valence error that is H above valence 1, atomic number 10 or
     * less above valence 4 (unless isRNO accepts it), or above 10 with valence over 8.
     */
    protected void setCriticalErrorFlag() //recognizes the atoms with valence error except: R2N-O(e.g: pyridine-N-oxide)
    {
       MolAtom a;
	   int vc, pc;
       criticalError = false;
       int n = molCopy.getAtomCount();
      
       for(int i=0; i<n; i++)
	   {
          a = molCopy.getAtom(i);

          if(a.hasValenceError())

          {
             vc = a.getValence();
             pc = a.getAtno();

             if(pc == 1 && vc > 1)
             {
               criticalError = true;
               return;
             }

             if(pc <= 10 && vc > 4)
             {
                if(isRNO(a))
                {
                   continue;
                }
               
              else
               {
                 criticalError = true;
                 return;
                }

             }

             if(pc > 10 && vc > 8 )
             {
               criticalError = true;
               return;
             }

          }

     }

  }


  /**
   * Accepts any nitrogen with at least one bond of type 2; the bonded partner is not checked.
   */
  private boolean isRNO(MolAtom a)
  {
     MolBond b;

     if(a.getSymbol().equals("N"))
	 {
	    int bc = a.getBondCount();

		for(int i=0; i< bc; i++)
	    {
           b = a.getBond(i);
           
           if(b.getType() == 2)
           {
              return true;
	       }

        }

	 }

	 return false;
  }


 
    /**
     * Breadth-first walk over cHtab: atoms are expanded in sphere order, and each neighbour gets
     * its parent's distance plus one; from A in A-B-C, B gets 1, then C gets 2.
     */
    private void getAtomDistances(int atom,int MAXSPHERE)
    {
         int i =0;
         int actAtom = atom;
         boolean sChange = true;
        
         sphereSize = 0;
         dist = new int[atomCount];
         sphere = new int[atomCount];
      
         for(int k=0; k<atomCount; k++)
                  sphere[k] = -1;

         for (int distance=1; distance < MAXSPHERE+1 & sChange;) 
         {
            sChange=false;

            if(actAtom != -1) 

            {
              int l = cHtab[actAtom].length;
            
              for (int j=0; j<l; j++) 
              {
                 int k=cHtab[actAtom][j];

   
                 // dist 0 marks an unvisited atom; the start is excluded explicitly because its
                 // own entry stays 0.
                 if(k<atomCount && (dist[k] ==0 & k!=atom)) 
                 {
                    dist[k]=distance;
                    sphere[sphereSize] = k;
                    sphereSize++;
                 } 

              }
            }

            if(sphere[i] != -1) 
            {
               actAtom = sphere[i];
               distance =dist[actAtom] +1;
               sChange=true;
            }

            else 
            {
               sChange = false;
            }

            i++;

        } 
      
     }

     /**
      * Assumes atom i of every conformer corresponds to atom i of molCopy.
      */
     private void setConformerCoordinates(int ci)
     {
        Molecule m = conformers[ci];
        MolAtom a;
        
        for( int i=0; i< atomCount; i++)
        {
		   a = m.getAtom(i);

           xyz[i][0] = a.getX();
		   xyz[i][1] = a.getY();
		   xyz[i][2] = a.getZ();
         }         

     }



     /**
      * If conformer generation yields null, the molecule is first cleaned in 3D and generation is
      * retried; without conformers only an already 3D molecule is used, otherwise conformerCount
      * stays 0 and no bonds are found.
      */
     private void calc3DConformers()
     {
        
        if(takeConformers)
        {
		  calcConformers(molCopy);
         
                  
          if(conformers == null)
		  {

            Clean3D clean3D = new Clean3D();
	        clean3D.optimization3D(molCopy, "S4", null);
	   	    calcConformers(molCopy); 
          }

        }

        else
        {
           int dim = molCopy.getDim();

	       if(dim == 3)
           {
              conformers = new Molecule[1];
              conformers[0] = molCopy;

           }


        }
        if(conformers != null)
        {
		  conformerCount =  conformers.length;
        }
      
     }

   
     private void calcConformers(Molecule m)
     {
        Clean3D conformers3D= new Clean3D();
		conformers = conformers3D.calcConformers(m);
	 }

  }
