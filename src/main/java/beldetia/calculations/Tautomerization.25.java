package beldetia.calculations;
import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.util.StringTokenizer;

public final class Tautomerization { 

	Molecule mol;
	Molecule oMol;
	int[][] cHtab;
	int dCount;
	int aCount;
	protected int[][] tAtoms;
	protected int[][] tPath;
	int atomCount;
	int tautomerCount;
	int[][] di;
	int[] delocAble;
	int[][] tCharge;
	int[][] tHCount;
	int[][] tExpHCount;
	int[][] tECount;
	int[][] tLPCount;
	int[][] implicitRCount;
	String[] tSmiles;
	int[] tExist;
	int[] initCharge;
	int[] initHCount;
	int[] protonC;
	int[][][] tBtab;
	boolean methylDonor;
	boolean postFilterStep;
	int ActDonorType;
	int ActAcceptorType;
	boolean getResStructures = false;
	int parentT1;
	int parentT2;
	int tautomerType;
	int tCount;
	int degCount = 0;
	protected boolean protectExpH = true;
	boolean genericCalc;
	int[] CAtIndx;
	int[] indxShift;
	int[] newOldIndexMap;
	int[][] tauCouples;
	int[] initExpHCount;
	boolean oMolNeutralized;
	boolean ringChainTau = true;
	int[] TdegCount;

	/**
	 * Atom properties are cleared on the passed molecule itself before export. Only the first
	 * whitespace-separated token is returned, which is the SMILES without the CXSMILES extension.
	 * Returns null if export fails.
	 */
	private String getSmiles(Molecule mol){
		try{			
			clearAtomProperties(mol);
			String cxsmiles = MolExporter.exportToFormat(mol,"cxsmiles");
			StringTokenizer st = new StringTokenizer(cxsmiles);
			return st.nextToken();
		}catch(IllegalArgumentException|IOException e) {
			return null;
		}
	}
	
	private static void clearAtomProperties(Molecule mol) {
		MolAtom[] atoms = mol.getAtomArray();
		for (MolAtom atom : atoms) {
			atom.clearProperties();
		}
	}
	
	/**
	 * Collapses duplicate tautomers by SMILES. Explicit hydrogen protection is switched off and
	 * postFilterStep is set for the whole run, and both are restored at the end. postFilterStep
	 * also stops createTMolecule from adding ring-chain tautomers.
	 */
	private void postFiltering(){
	  degCount = 0;
	  boolean pexpH = protectExpH;
	  protectExpH = false;
	  postFilterStep = true;
	  tSmiles = new String[tautomerCount+1];
	  tExist  = new int[tautomerCount+1];
	  TdegCount = new int[tautomerCount+1];
	  for (int i=0; i<=tautomerCount; i++) tExist[i] = i;
	  Molecule m = oMol.cloneMoleculeWithDocument();  
	  setWigglyBond(m);
	  m.aromatize(2);
	  String s = getSmiles(m);	  
	  // If the input cannot be exported the count is set to 0, so the loop below does nothing and
	  // no tautomers remain.
	  if (s == null) {
		  tautomerCount =0;
		  postFilterStep = false;
		  protectExpH = pexpH;
	  }
	  tCount = 1;
	  for (int i=0; i<tautomerCount; i++){
		   m = createTMolecule(i,true);
		   m.aromatize(2);
		   tSmiles[i] = getSmiles(m);
		   // A repeat of an earlier tautomer is marked in tauCouples as {-1, first index} and
		   // counted against that first one in TdegCount.
		   int indx = isExistYet(tSmiles[i],i);
		   if (indx == -1){
			   // A new SMILES is kept only if it differs from the input. tExist[k] then holds the
			   // original index of the k-th kept tautomer.
			   if (! s.equals(tSmiles[i])) {
				   tExist[tCount-1] = i;
				   tCount++;
			   }
		   }else{
			   tauCouples[i][0] = -1;
			   tauCouples[i][1] = indx;
			   degCount++;
			   TdegCount[indx]++;
		   }	   
	  }
	  // tCount started at 1, so this is the number of kept tautomers.
	  tautomerCount = tCount-1;
	  postFilterStep = false;
	  protectExpH = pexpH;
  }
	
  /**
   * Returns the first earlier index with the same SMILES, or -1. Only indexes below actInd are
   * compared.
   */
  private int isExistYet(String smiles,int actInd){
	  for (int i=0; i<actInd; i++){
		  if (tSmiles[i].equals(smiles)) return i;
	  }
	  return -1;
  }

   /**
      creates the ith tautomer molecule
      @param ti  the index of actual tautomer
      @param p whether to build it on a clone of the original molecule
    */
   private Molecule createTMolecule(int ti, boolean p){      
      // With p false the changes are made directly on oMol.
      Molecule m = null;   
       if (p) m = oMol.cloneMoleculeWithDocument();
      else m = oMol;
      for (int i=0; i<atomCount; i++){  
        if (tBtab[ti][i]!=null){
         for (int j=0; j<tBtab[ti][i].length; j++){
            int bt = tBtab[ti][i][j];
            int nb = getTCtabAtomIndex(i,j,ti);
            MolBond actBond = getBond(m,nb,i);
            int btt = actBond.getType();
            if (btt == 9 && bt == 9) {   
             actBond.setFlags(bt);   
             actBond.swap();             
            } else {
              if (bt == 9 && ! isDirChange(m,nb)){
                 actBond.setFlags(bt);
              }
              actBond.setFlags(bt);         
            }
         }
        }
      }     
      // Charges, radicals and hydrogen counts are set after all bonds are changed and before
      // explicit hydrogens are added, because isChargeMissing reads the bond and implicit hydrogen
      // counts.
      setTauCharge(m,ti);
      setTauRadical(m,ti);
      setTauH(m,ti);

  	  if (!postFilterStep) {
  		  if (ringChainTau && getRingTauFlag()) createRingChainTautomers(m, ti);
  	  } 
      
      if (protectExpH) setExplicitHydrogens(m,ti);
      setWigglyBond(m);
      return m;   
   }

   private boolean isDirChange(Molecule m, int a1){
      MolAtom ma = m.getAtom(a1);
      if (CriticalErrorCalculation.isMetal(ma.getAtno(),ma) && isAtomHasCoordinateBond(m,a1)) return true;
      return false;
   }

  private void setTauCharge(Molecule m, int ti) {
    int size = dCount + aCount;
    for (int i = 0; i < size; i++) {
      int ai = getDonAccAtom(i);
      MolAtom a = m.getAtom(ai);
      int actualCharge = a.getCharge();
      int tc = getResonantCharge(ai, ti);
      if (actualCharge != tc)  a.setCharge(tc);
    }
  }

  private void setTauRadical(Molecule m, int ti){
    int size = dCount + aCount;
    for (int i=0; i<size; i++){
      int ai = getDonAccAtom(i);
      MolAtom a = m.getAtom(ai);
      int rc = getResonantRCount(ai,ti) + implicitRCount[ti][i];
      // rc sums the resonant and implicit radical counts. For 4 and 5 the value set depends on the
      // sign of the resonant charge, and any value above 5 falls to the default.
      switch (rc){
        case 0: a.setRadical(0); break;
        case 1: a.setRadical(1); break;
        case 2: a.setRadical(6); break;
        case 3: if (tLPCount[ti][i] != 0) {
                  a.setRadical(1);
                } else {
                  a.setRadical(3);
                }
                break;
        case 4: int rchg = getResonantCharge(ai,ti);
                if (rchg == 0 || rchg < 0) {
                  a.setRadical(0);
                  break;
                } else {
                  if (rchg > 0) {
                    a.setRadical(6);
                  }
                  break;
                }
        case 5: rchg = getResonantCharge(ai,ti);
                if (rchg == 0 || rchg < 0) {
                  a.setRadical(1);
                  break;
                } else {
                  if (rchg > 0) {
                    a.setRadical(6);
                  }
                  break;
                }
        default: a.setRadical(3); break;
      }
    }
  }

  private void setTauH(Molecule m, int ti){
    int size = dCount + aCount;
    for (int i=0; i<size; i++){
      int ai = getDonAccAtom(i);
      MolAtom a = m.getAtom(ai);
      int actualHCount = a.getImplicitHcount();
      int hc;
      // In resonance mode every tautomer keeps the input hydrogen count.
      if (getResStructures) hc = initHCount[ai];
      else hc = tHCount[ti][i];
      if (actualHCount != hc) a.setImplicitHcount(hc);
 
      if (!getResStructures && hc != 0 && protonC[ai] != 6 && protonC[ai] != 7 && protonC[ai] != 8) {
        // Sets the computed valence and then -1, which asks for recalculation. This is skipped
        // when protonC of the atom is 6, 7 or 8.
        int vc = getBEC(ti, ai);
        a.setValenceProp(vc);
        a.setValenceProp(-1); //recalculate
      }
    }
  }

   private boolean isNbAtoms(Molecule m, int a1, int a2){
      if (a1 == -1 || a2 == -1) return false;
      MolAtom a = m.getAtom(a1);
      MolAtom aa = m.getAtom(a2);
      for (int i=0; i<a.getBondCount(); i++){
         MolBond b = a.getBond(i);
         if (b.getOtherAtom(a) == aa) return true;
      }
      return false;
   }

  /**
   * a is an atom index here, and tECount is indexed by it, while tHCount uses the donor/acceptor
   * index. Neighbours at or beyond atomCount are skipped. With a nonzero tECount, only bonds to
   * atoms whose delocAble is -1 are added.
   */
  private int getBEC(int ti, int a) {
    int be = 0;
    int ai = getDonAccIndex(a);
    if (tECount[ti][a] == 0) {
      be += tHCount[ti][ai];
      for (int i = 0; i < cHtab[a].length; i++) {
        int nb = cHtab[a][i];
        if (nb < atomCount) {
          be += getBond(a, nb).getType();
        }
      }
    } else {
      be = tECount[ti][a];
      be += tHCount[ti][ai];
      for (int i = 0; i < cHtab[a].length; i++) {
        int nb = cHtab[a][i];
        if (nb < atomCount && delocAble[nb] == -1) {
          be += getBond(a, nb).getType();
        }
      }
    }
    return be;
  }

  private int[] getExplicitHydrogenType(int idx) {
    int oidx = getExpAtomIdx(idx);
    MolAtom a = mol.getAtom(oidx);
    //0:T 1:D 2:H0 3:H1 4:H2 5:H3 6:H4 7:H5 8:H6 9:OTHER
    int[] htype = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int bc = a.getBondCount();
    int j = 0;
    while (j < bc) {
      MolBond b = a.getBond(j);
      MolAtom aa = b.getOtherAtom(a);
      // Hydrogens that cannot be made implicit count as type 9 before any isotope check. Mass
      // numbers above 6 are not counted.
      if (aa.getAtno() == 1 && isUnImplicitableH(aa)) {
        htype[9]++;
      } else {
        if (aa.getSymbol().equals("H")) {
          int m = aa.getMassno();
          switch (m) {
            case 0:
              htype[2]++;
              break;
            case 1:
              htype[3]++;
              break;
            case 2:
              htype[4]++;
              break;
            case 3:
              htype[5]++;
              break;
            case 4:
              htype[6]++;
              break;
            case 5:
              htype[7]++;
              break;
            case 6:
              htype[8]++;
              break;
          }
        } else if (aa.getSymbol().equals("D")) {
          htype[1]++;
        } else if (aa.getSymbol().equals("T")) {
          htype[0]++;
        }
      }
      j++;
    }
    return htype;
  }

  /**
   * Adds the explicit hydrogens of the given tautomer to the molecule.
   */
  public void setExplicitHydrogens(Molecule m, int ti) {
    addExplicitHydrogens(m, ti);
  }

  private int getExpAtomIdx(int ai) {
    return ai - indxShift[ai];
  }

  private int getInputLocalParity(int ai) {
    return mol.getLocalParity(getExpAtomIdx(ai));
  }

   /**
    * Uses the counts of tautomer ti, or the input counts when ti is -1 or the atom is not a
    * donor/acceptor. ac is read before any atom is added, so the new hydrogens are never visited
    * themselves and each one lands at index ac + addedHcount.
    */
   private void addExplicitHydrogens(MoleculeGraph m, int ti){
      int ac = m.getAtomCount();
      int y = 0;
      int[] htype = new int[10];
      int addedHcount = 0;

      for (int i=0; i<ac; i++){
         int removedH = 0;
         
         // The active ring-chain lone-pair atom gets one hydrogen fewer.
         if (ringChainTau && getRingTauFlag() && getActRingLpAtom() == i) removedH= -1;
         if (ti != -1){
            int indx = getDonAccIndex(i);
            if (indx != -1){
               y = getExpHDTCount(tExpHCount[ti][indx]) + removedH;
               htype = getExpHDTCountTypes(tExpHCount[ti][indx]);
            }else{  
               y = getExpHDTCount(initExpHCount[i]) + removedH;
               htype = getExpHDTCountTypes(initExpHCount[i]);
            }
         }else{
            y = getExpHDTCount(initExpHCount[i]) + removedH;
            htype = getExpHDTCountTypes(initExpHCount[i]);
         }


        int t = 0;
        MolAtom g = m.getAtom(i);
        for (int j=0; j<y; j++){

         MolAtom a = new MolAtom(1);
         m.add(a);
         MolBond b = new MolBond(a,g);
         m.add(b);
         
         try{
            a = m.getAtom(addedHcount+ac);   
         }catch(ArrayIndexOutOfBoundsException e){
            continue;
         }

         resetOldNewMapArrays(getExpHindex(newOldIndexMap[i],j),addedHcount+ac);
         addedHcount++;     

         boolean find = false;
         String ht = "H";
         // t is not reset between hydrogens of the same atom, so types are handed out in index
         // order: all T first, then D, H0, H1 and so on, each taking one from its count.
         while (!find && t <10){  
           if (htype[t] != 0){
             if (t == 2){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(0);
             }else if (t == 3){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(1);
             } else if (t == 1){
                ht = "D";
                a.setSpecIsotopeSymbolPreferred(true);
                a.setMassno(2);
             } else if (t == 0){
                ht = "T";
                a.setSpecIsotopeSymbolPreferred(true);
                a.setMassno(3);
             } else if (t == 4){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(2);
             } else if (t == 5){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(3);
             } else if (t == 6){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(4);
             } else if (t == 7){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(5);
             } else if (t == 8){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(6);
             }
             htype[t]--;
             find = true;
           }else t++;
        }
        // Runs after the new bond is added, so the bond count checked in isChargeMissing already
        // includes this hydrogen.
        if (find && isChargeMissing(g)) g.setCharge(1);
    }
  }
  // Map arrays and fixed-atom indexes are refreshed once all hydrogens are in place.
  resetNewOldMapArray();

  setCAtIndx(m,m.getAtomCount());
}

  /**
   * Applies only after the input was neutralized. A neutral nitrogen is reported as missing its +1
   * when bonds plus implicit hydrogens make four, or when it has one of the listed patterns, for
   * example one double bond and two single bonds.
   */
  private boolean isChargeMissing(MolAtom a){
    if (oMolNeutralized) {
      int pc = a.getAtno();
      if (pc == 7 && a.getCharge() == 0) {
        int bc = a.getBondCount();
        int impHc = a.getImplicitHcount();
        if (bc + impHc == 4) return true;
        int sc = 0;
        int dc = 0;
        int tc = 0;
        for (int i = 0; i < bc; i++) {
          MolBond mb = a.getBond(i);
          int bt = mb.getType();
          if (bt == 1) sc++;
          else if (bt == 2) dc++;
          else if (bt == 3) tc++;
        }
        if (dc == 1 && sc == 2) return true;
        if (dc == 1 && impHc == 2) return true;
        if (dc == 1 && sc == 1 && impHc == 1) return true;
        if (tc == 1 && sc == 1) return true;
        if (tc == 1 && impHc == 1) return true;
      }
    }
    return false;
  }

  /**
   * Decodes a packed count. The decimal digit at 10^i holds the number of hydrogens of type i, in
   * the order of getExplicitHydrogenType. Each count must stay below 10, and the 10^9 digit at
   * most 2 to fit an int. Example: 1000000012 gives T=2, D=1 and other=1, so the sum is 3.
   */
  private int getExpHDTCount(int hType) {
    if (hType == 0) return 0;
    int[] y = new int[10];
    int m = 1000000000;
    int s = 0;
    int sum = 0;
    for (int i = 9; i >= 0; i--) {
      y[i] = (hType - s) / m;
      s += y[i] * m;
      m = m/10;
      sum +=y[i];
    }
    // In generic mode plain hydrogens (types 2 and 3) are not counted. Type 9 is never counted.
    if (genericCalc) {
      sum = sum - y[2] - y[3];
    }
    sum -= y[9];
    return sum;
  }

  /**
   * Same digit decoding as getExpHDTCount, returning the ten counts. Zero gives all zeros.
   */
  private int[] getExpHTypes(int hType){
     int[] y = new int[10];
     if (hType == 0) return y;    
     int m = 1000000000;
     int s = 0;
     for (int i=9; i>=0; i--){
       y[i] = (hType - s)/ m;
       s+= y[i]*m;
       m = m/10;
     }
     return y;
  }

  /**
   * Returns the atom indexes to be kept fixed during partial clean.
   */
  public int[] getFixedAtomIndexesForPartialClean() {
    return CAtIndx;
  }

  private int getChildCharge(int a, int tnew){
    int aind = getDonAccIndex(a);
    // Atoms outside the donor/acceptor set keep their input charge.
    if (aind == -1) return initCharge[a];
    if (ActDonorType == 1 || ActDonorType == 6) {
      return getParentCharge(a);
    } else {
      if (tautomerType == 1) {
        //a vizsgált chain:
        int don = tPath[tnew][tPath[tnew].length - 1];
        int acc = tPath[tnew][0];
        if (isHSender(don)) return getParentCharge(a);
        if (initCharge[don] < 0 || initCharge[acc] > 0) {
          int dchg = initCharge[don] + 1;
          int achg = initCharge[acc] - 1;
          if (a == don) return dchg;
          if (a == acc) return achg;
        }
        if (getResStructures) {
          int dchg = initCharge[don] + 1;
          int achg = initCharge[acc] - 1;
          if (a == don) return dchg;
          if (a == acc) return achg;
        }
        return initCharge[a];
      } else if (tautomerType == 2) {
        // A combined tautomer takes the charge from the parent that has this atom in tAtoms, T1
        // first, and otherwise any nonzero parent charge.
        int a1 = tAtoms[parentT1][aind];
        int a2 = tAtoms[parentT2][aind];
        if (a1 != 0) return tCharge[parentT1][aind];
        if (a2 != 0) return tCharge[parentT2][aind];
        if (tCharge[parentT1][aind] != 0) return tCharge[parentT1][aind];
        if (tCharge[parentT2][aind] != 0) return tCharge[parentT2][aind];
      } else if (tautomerType == 3) {
        //a vizsgált helyettesítés
        int don = tPath[tnew][tPath[tnew].length - 1];
        int acc = tPath[tnew][0];
        if (isHSender(don)) return getParentCharge(a);

        int di = getDonAccIndex(don);
        int ai = getDonAccIndex(acc);

        if (tCharge[parentT1][di] < 0 || tCharge[parentT1][ai] > 0) {
          int dchg = tCharge[parentT1][di] + 1;
          int achg = tCharge[parentT1][ai] - 1;
          if (a == don) return dchg;
          if (a == acc) return achg;
        }
        if (getResStructures) {
          int dchg = tCharge[parentT1][di] + 1;
          int achg = tCharge[parentT1][ai] - 1;
          if (a == don) return dchg;
          if (a == acc) return achg;
        }
        return tCharge[parentT1][aind];
      }
    }
    return initCharge[a];
  }

  private void setBaseTauCharge(int ti){
    int size = dCount+aCount;
    tCharge[ti] = new int[size];
    for (int i=0; i<size; i++){
      tCharge[ti][i] = initCharge[getDonAccAtom(i)];
    }
    //a vizsgált helyettesítés
    boolean change = true;
    int don = tPath[ti][tPath[ti].length-1];
    int acc = tPath[ti][0];

    //felétel ellenorzés:
    if (ActDonorType == 1 || ActDonorType == 6 || ActDonorType == 7 || ActDonorType == 10) change = false;
    if (ActAcceptorType == 10) change = false;
    if (isHSender(don)) change = false;

    if (change) {
      if (getResStructures) {
        int di = getDonAccIndex(don);
        int ai = getDonAccIndex(acc);
        tCharge[ti][ai] = initCharge[acc] - 1;
        tCharge[ti][di] = initCharge[don] + 1;
      } else if (initCharge[don] < 0 || initCharge[acc] > 0) {
        int di = getDonAccIndex(don);
        int ai = getDonAccIndex(acc);
        tCharge[ti][ai] = initCharge[acc] - 1;
        tCharge[ti][di] = initCharge[don] + 1;
      }
    }
  }


  /**
   * Like setBaseTauCharge, but starts from tautomer texist instead of the input.
   */
  private void setLTauCharge(int texist, int tnew){
    int size = dCount+aCount;
    tCharge[tnew] = new int[size];
    for (int i=0; i<size; i++){
      tCharge[tnew][i] = tCharge[texist][i];
    }
    boolean change = true;
    int don = tPath[tnew][tPath[tnew].length-1];
    int acc = tPath[tnew][0];

    //felétel ellenorzés:
    if (ActDonorType == 1 || ActDonorType == 6 || ActDonorType == 7 || ActDonorType == 10) change = false;
    if (ActAcceptorType == 10) change = false;
    if (isHSender(don)) change = false;

    if (change) {
      int di = getDonAccIndex(don);
      int ai = getDonAccIndex(acc);
      if (getResStructures) {
        tCharge[tnew][di] = tCharge[texist][di] + 1;
        tCharge[tnew][ai] = tCharge[texist][ai] - 1;
      } else if (tCharge[texist][di] < 0 || tCharge[texist][ai] > 0) {
        tCharge[tnew][di] = tCharge[texist][di] + 1;
        tCharge[tnew][ai] = tCharge[texist][ai] - 1;
      }
    }
 }

  /**
   * Per atom, the charge from t1 wins if t1 has the atom in tAtoms, then t2. Otherwise the first
   * nonzero charge is used, and if none applies the entry stays 0.
   */
  private void addCharges(int t1, int t2, int tnew){
    int size = dCount +aCount;
    tCharge[tnew] = new int[size];
    for (int i=0; i<size; i++){
      int a1 = tAtoms[t1][i];
      int a2 = tAtoms[t2][i];
      if (a1 != 0) tCharge[tnew][i] = tCharge[t1][i];
      else if (a2 != 0) tCharge[tnew][i] = tCharge[t2][i];
      else if (tCharge[t1][i] != 0) tCharge[tnew][i] = tCharge[t1][i];
      else if (tCharge[t2][i] != 0) tCharge[tnew][i] = tCharge[t2][i];
    }
  }


   private void setBaseHCount(int ti){
    int size = dCount +aCount;
    tHCount[ti]    = new int[size];
    tExpHCount[ti] = new int[size];
    for (int i=0; i<size; i++){
      int indx = getDonAccAtom(i);
      tHCount[ti][i] = initHCount[indx];
      tExpHCount[ti][i] = initExpHCount[indx];
    }

  boolean Change = true;
  int don = tPath[ti][tPath[ti].length-1];
  int acc = tPath[ti][0];

  //feltétel ellenörzés:
  if (ActDonorType == 1 || ActDonorType == 2 || ActDonorType == 6 || ActDonorType == 8 || ActDonorType == 7 || ActDonorType == 10) Change = false;
  if (getResStructures) Change = false;
  if (!isHSender(don)) Change = false;

  // One hydrogen moves from donor to acceptor, so the total is unchanged: donor 2 and acceptor 0
  // become 1 and 1. This happens only outside resonance mode for a hydrogen-sending donor, when
  // both atoms are neutral, or with methylDonor when the donor is neutral and the acceptor
  // charged. Explicit counts shift only if the donor has explicit hydrogens.
  if (Change) {          
      int di = getDonAccIndex(don);
      int ai = getDonAccIndex(acc);

	  if (initCharge[don]==0 && initCharge[acc]==0)
	  {
	    tHCount[ti][ai] = initHCount[acc] + 1;
	    tHCount[ti][di] = initHCount[don] - 1;
	    if (initExpHCount[don]!=0)
	    {
	      tExpHCount[ti][di] = setExpHDTCount(initExpHCount[don], initExpHCount[acc],-1);
	      tExpHCount[ti][ai] = setExpHDTCount(initExpHCount[don], initExpHCount[acc],1);
	    }
	  }else if (initCharge[don] == 0 && initCharge[acc] != 0 && methylDonor){	    
	    tHCount[ti][ai] = initHCount[acc]+1;
	    tHCount[ti][di] = initHCount[don]-1;
	    if (initExpHCount[don]!=0) {
	      tExpHCount[ti][di] = setExpHDTCount(initExpHCount[don], initExpHCount[acc],-1);
	      tExpHCount[ti][ai] = setExpHDTCount(initExpHCount[don], initExpHCount[acc],1);
	    }
	  }
    }
   }
}
