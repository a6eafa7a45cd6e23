package beldetia.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/*
 * Routines that extend the donor and acceptor lists with carbon atoms that can take part in
 * aromatic delocalization, and helpers that count unsaturated bonds around an atom.
 */
public final class Tautomerization  {
	Molecule mol;
	private RingAnalyzer rings;

	int[][] cHtab;

	int[] Acceptors;
    int[] Donors;
	
	int dCount;
	int aCount;
	int atomCount;
	
	int sphereSize;
	
	int[][] di;
	int[] delocAble;
	
	int[] sAtom;
	int[] aAtom;

	int[][] initBonds;
	int[] nbCount;
	int[] protonC;
	
	boolean restrict;
	boolean pathCheck;
	
	int nGPACount;
	int nGenProtAra[];
	
   /********************************
    * add results            GENERIC
    *********************************
    */
    int exclAra;
    int araCount;
	int[] exAra;
	int[] oddAra;
	int[] heteroD;
	int[] heteroA;
	
	boolean genericCalc;
	boolean nGeneric = false;
    int actAtomIndx;
	int actAcc;
	int actCDonor;
	int actFalseCarbonAcceptor;
	int actExclAraCount;
	
	boolean[] upari;
	boolean oddDist;


	  /**
	   * Scans aromatic carbons that are neither donor nor acceptor. Each one either becomes a new
	   * acceptor (collected in ta), or becomes a candidate for exAra and oddAra. The lists are
	   * grown only after the scan, so the checks inside the loop still see the old lists.
	   */
	  private void addLatentCarbonAraAcceptors() {
		  int[] c  = new int[araCount];
		  int[] cc = new int[araCount];
		  for (int i = 0; i < araCount; i++) {
			  c[i] = -1;
			  cc[i] = -1;
		  }
		  int j = 0;
		  int[] ta = new int[atomCount];
		  for (int i = 0; i < atomCount; i++) {
			  ta[i] = -1;
		  }
		  int exclAraCount = 0;
		  int oddAraCount = 0;
		  int ngC = 0;
		  int ng[] = new int[araCount];
		  for (int i = 0; i < araCount; i++) {
			  ng[i] = -1;
		  }
		  for (int i = 0; i < atomCount; i++) {
			  if (aAtom[i] == 1 && protonC[i] == 6) {
				  boolean ff = false;
			   	  // Reset for every atom. The checks below may set it, and a value other than -1
			   	  // afterwards puts the atom in ng unless nGenProtAra already holds it.
			   	  actFalseCarbonAcceptor = -1;
				  if (!isDonor(i) && !isAcceptor(i)) {
					  restrict = true;
					  // Path checking is switched on only for the non-generic calculation. It is
					  // switched off again once the scan ends.
					  if (!genericCalc) {
						  pathCheck = true;
		              }
					  if (isAraDonorDefined(i,ta,cc)) {
						  restrict = false;
					  }
					  calcDelocPath(i,-1,-1);	
					  int t = getUnsaturatedBondCount(i);
					  // The acceptor tests are skipped when a hetero atom is found on the path, or
					  // when upari marks the atom outside generic mode. The atom is then taken as
					  // an acceptor directly.
					  if (!isHeteroExist(t,i) && (!upari[i] || genericCalc)) {
					    if (isDiBetaAliAraAccExist(i)) {
					    	ff = true;
					    	ta[j] = i;
					    	j++;
					    } else if (isDiBetaAliAliDonAccExist(i)) {
						    ff = true;
					    	ta[j] = i;
					    	j++;					    	
					    } else if (isDonAccAccExist(i)) {
					    	ff = true;
					    	ta[j] = i;
					    	j++;					    						    	
					    }
					  } else {
						  ff = true;
					      ta[j] = i;
				    	  j++;					    						    						  
					  }
					  // Only carbons that did not become acceptors are offered to exAra and
					  // oddAra.
					  if (!ff) {
						  if (!isExcludedAtom(i)) {
							  c[exclAraCount] = i;
							  exclAraCount++;
						  }
						  if (oddDist) {
							  if (!isOddAra(i)) {
								  cc[oddAraCount] = i;
								  oddAraCount++;
							  }
						  }
						  
					  }
					  if (actFalseCarbonAcceptor != -1) {
						  if (!isGProtAraC(i)) {
							  ng[ngC] = i;
							  ngC++;
						  }
					  }

				  }
			  }
		  }
		  pathCheck = false;
		  if (exclAraCount != 0) {
			  int L = exAra.length;
			  int[] ea = new int[L]; 
			  for (int i = 0; i < L; i++) {
				  ea[i] =  exAra[i];
			  }
			  exAra = new int[L + exclAraCount];
			  for (int i = 0; i < L; i++) {
				  exAra[i] = ea[i];
			  }
			  for (int i = L; i < L + exclAraCount; i++) {
				  exAra[i] = c[i-L];
			  }
			  // exclAra mirrors exAra.length after growth, for example 3 old entries plus 2 new
			  // ones gives 5.
			  exclAra = exclAraCount + L;
		  }
		  if (oddAraCount != 0) {
			  int L = oddAra.length;
			  int[] co = new int[L]; 
			  for (int i = 0; i < L; i++) {
				  co[i] =  oddAra[i];
			  }
			  oddAra = new int[oddAraCount+L];
			  for (int i = 0; i < L; i++) {
				  oddAra[i] = co[i];
			  }
			  for (int i = L; i < L + oddAraCount; i++) {
				  oddAra[i] = cc[i-L];
			  }

		  }
		  if (j != 0) {
			  int ac[] = new int[aCount];
			  for (int i = 0; i < aCount; i++) {
				  ac[i] = Acceptors[i];
			  }
			  // Acceptors and heteroA grow by the same j, so they stay index-aligned. aCount is
			  // raised only after both copy loops, because they read the old size.
			  Acceptors = new int[aCount+j];
			  for (int i = 0; i < aCount; i++) {
				  Acceptors[i] = ac[i];
			  }
			  for (int i = aCount; i < aCount+j; i++) {
				  Acceptors[i] = ta[i-aCount];
			  }
			  int[] ha = new int[aCount];
			  for (int i = 0; i < aCount; i++) {
				  ha[i] = heteroA[i];
			  }
			  heteroA = new int[aCount+j];
			  for (int i = 0; i < aCount; i++) {
				  heteroA[i] = ha[i];
			  }
			  for (int i = aCount; i < aCount + j; i++) {
				  heteroA[i] = ta[i-aCount];
			  }
			  aCount= aCount + j;
		  }
		  boolean find = false;
		  int k = 0;
		  // soa marks where this second pass starts writing in cc. Only the entries from soa
		  // onward are appended to oddAra below.
		  int soa = oddAraCount;
		  // Runs after Acceptors has been extended and before the second pass, which walks the
		  // pruned exAra.
		  resetExAra();
		  for (int i = 0;i < exAra.length; i++) {
			  int u = exAra[i];
			  if (!isOddAra(u)) {
				  // An aromatic carbon qualifies for oddAra only through the other two tests.
				  if (is2AraAccNbExist(u) && protonC[u] != 6) {
					  cc[oddAraCount] = u;
					  oddAraCount++;
					  find = true;
					  k++;
				  } else if (isAraAccAlidonNbExist(u)) {
					  cc[oddAraCount] = u;
					  oddAraCount++;
					  find = true;
					  k++;					  
				  } else if (isAraChgJumperCAraAccNbExist(u)) {
					  cc[oddAraCount] = u;
					  oddAraCount++;
					  find = true;
					  k++;		
				  }
			  }
		  }
		  if (find) {
			  int L = oddAra.length;
			  int[] co = new int[L]; 
			  for (int i = 0; i < L; i++) {
				  co[i] =  oddAra[i];
			  }
			  oddAra = new int[k + L];
			  for (int i = 0; i < L; i++) {
				  oddAra[i] = co[i];
			  }
			  for (int i = L; i < L + k ; i++) {
				  oddAra[i] = cc[soa + (i-L)];
			  }
		  }
		  if (ngC != 0) {
			  int L = nGenProtAra.length;
			  int[] co = new int[L]; 
			  for (int i = 0; i < L; i++) {
				  co[i] =  nGenProtAra[i];
			  }
              nGenProtAra = new int[ngC + L];
			  for (int i = 0; i < L; i++) {
				  nGenProtAra[i] = co[i];
			  }
			  for (int i = L; i < L + ngC ; i++) {
				  nGenProtAra[i] = ng[i-L];
			  }
			  nGPACount = L + ngC;
		  }
	  }
	  
	  private boolean isGProtAraC(int ai) {
		  // Always false outside nGeneric mode, whatever nGenProtAra holds.
		  if (!nGeneric) {
			  return false;
		  }
		  int L = nGenProtAra.length;
		  for (int i = 0; i < L; i++) {
			  if (nGenProtAra[i] == ai) {
				  return true;
			  }
		  }
		  return false;
	  }
	  
	  /**
	   * Removes from exAra the atoms that are now acceptors and pass isNGenAbleAra. -1 marks a
	   * removed slot during compaction, which relies on atom indices being non-negative. Example:
	   * exAra {4,9,12} with 9 removed becomes {4,12} and exclAra 2.
	   */
	  private void resetExAra() {
		  int rCount = 0;
		  for (int i = 0; i < exAra.length;i++) {
			  int u = exAra[i];
			  if (isAcceptor(u) && isNGenAbleAra(u)) {
				  exAra[i] = -1;
				  rCount++;
			  }
		  }
		  if (rCount != 0) {
			  int L = exAra.length;
		      int[] ea = new int[L-rCount]; 
		      int j = 0;
		      for (int i = 0; i < L; i++) {
			      if (exAra[i] != -1) {
		              ea[j] = exAra[i];
		              j++;
		          }
		      }
			  exAra = new int[L-rCount];
			  for (int i = 0; i < exAra.length;i++) {
				  exAra[i] = ea[i];
			  }
			  exclAra = exAra.length;
		  }
	  }

	  /**
	   * True only for exactly one aromatic acceptor neighbour and exactly one aromatic jumper
	   * carbon. A neighbour that is an acceptor is never counted as a jumper.
	   */
	  private boolean isAraChgJumperCAraAccNbExist(int ai) {
		  int c = 0;
		  int cc = 0;
		  // Entries of cHtab at or above atomCount are skipped here and in the other neighbour
		  // scans.
		  for (int h = 0; h < cHtab[ai].length; h++){
			  int nb = cHtab[ai][h];
			  if (nb < atomCount && isArA(nb)) {
				  if (isAcceptor(nb)) {
					  c++;
				  } else if (isJumperCarbon(nb)) {
					  cc++;
				  }
			  }
		  }
		  if (c == 1 && cc == 1) {
			  return true;
		  }
		  return false;
	  }
	  
	  private boolean isAraAccAlidonNbExist(int ai) {
		  int c = 0;
		  int cc = 0;
		  for (int h = 0; h < cHtab[ai].length; h++){
			  int nb = cHtab[ai][h];
			  if (nb < atomCount) {
				  if (isArA(nb)) {
					  if (isAcceptor(nb)) {
						  c++;
					  }
				  } else {
					  if (isDonor(nb)) {
						  cc++;
					  }
				  }
			  }
		  }
		  if (c == 1 && cc == 1) {
			  return true;
		  }
		  return false;
	  }
	  /**
	   * Counts aromatic acceptor neighbours and needs exactly two. An atom with just two
	   * neighbours also passes with one aromatic acceptor (the last one found, which must not be
	   * carbon) plus an aromatic non-acceptor joined by a type-4 bond.
	   */
	  private boolean is2AraAccNbExist(int u) {
		  int c = 0;
		  int q = - 1;
		  int known = -1;
		  int L = cHtab[u].length;
		  for (int h = 0; h < L; h++){
			  int nb = cHtab[u][h];
			  if (nb < atomCount && isArA(nb)){
				  if (isAcceptor(nb)) {
					  known = nb;
					  c++;
				  } else {
					  q = nb;
				  }
			  }
		  }
		  if (q != -1 && known != -1) {
			  if (protonC[known] != 6  && getBond(mol,q,u,true).getType() == 4 && L == 2) {
			    c++;
			  }
		  }
		  if (c == 2) {
			  return true;
		  }
		  return false;
	  }
	  
	  /**
	   * Side effect: leaves the first matching neighbour in actAcc.
	   */
	  private boolean isAraAccNbExist(int ai, int ref) {
		  int L = cHtab[ai].length;
		  for (int i = 0; i < L;i++){		 
		     int nb = cHtab[ai][i]; 
		     if (nb < atomCount && isArA(nb) && (nb != ref) && isAcceptor(nb)) {
		    	 actAcc = nb;
		    	 return true;
		     }
		  }
		  return false;		  
	  }

	  private boolean isAraDonNbExist(int ai, int ref) {
		  // Without a reference atom the answer is always false.
		  if (ref == -1) {
			  return false;
		  }
		  int L = cHtab[ai].length;
		  for (int i = 0; i < L;i++){		 
		     int nb = cHtab[ai][i]; 
		     if (nb < atomCount && isArA(nb) && (nb != ref) && isDonor(nb)) {
		    	 return true;
		     }
		  }
		  return false;
	  }
	  
	  private boolean isOneWayAraNitrogen(int ai){
		  if (protonC[ai] == 7 && getCharge(ai) == 1 && isDBondedExactly(ai) && isAliBondExist(ai)) { 
			  return true;
		  }
		  return false;
	  }

	  /**
	   * Side effect: leaves the first non-aromatic neighbour in actAtomIndx.
	   */
	  private boolean isAliBondExist(int ai) {
		  for (int i = 0; i < cHtab[ai].length;i++) {
			  int nb = cHtab[ai][i];
			  if (nb < atomCount && !isArA(nb)) {
				  actAtomIndx = nb;
				  return true;
			  }
		  }
		  return false;
	  }
	  
	  /**
	   * Follows type-4 bonds to delocAble neighbours and looks up to two bonds away, never
	   * stepping back to ai. True at the first donor, acceptor or odd aromatic atom found there.
	   * At the first step only a donor or an odd aromatic atom counts.
	   */
	  private boolean isAraDonorDefined(int ai, int[] ta, int[] cc) {
		  int i = 0;
		  boolean find = false;
	      while (i < cHtab[ai].length && !find)    {
		      int nb = cHtab[ai][i];
		      if (nb < atomCount) {
			     MolBond mb = getBond(mol,nb,ai,true);
			     if (getBondType(mb) == 4) {
			        if (delocAble[nb] != 1) {
				       i++;
				       continue;                                      
				    } 
				    int j = 0;    
                    if (isArA(nb)) {
                    	if (isDonor(nb)) {
                            return true;	
                    	}
                        if (isEvenDefinedOddAra(nb,cc)) {
    						return true;
    					}
                        while (j < cHtab[nb].length && !find) {
                    	    int nnb = cHtab[nb][j];
                    	    if (nnb < atomCount && nnb != ai) {
                        	   mb = getBond(mol,nnb,nb,true);
                    		   if (getBondType(mb) == 4) {
                    			 if (isArA(nnb)) {							 
									if (isEvenDefined(nnb,ta))  {
                    					return true;
                    				}
									if (isDonor(nnb)) {
										return true;
									}
                    				if (isEvenDefinedOddAra(nnb,cc)) {
                        				return true;
                        			}
                    			 }	
                    		   }
                    	    }
                    	    j++;
                        }
                    }
			     }
		      }
		      i++;
	      }
	      return false;
	  }
	  
	  private boolean isEvenDefined(int nnb, int[] ta) {
		  if (isAcceptor(nnb)){
			  return true;
		  }
		  return false;
	  }
	  
	  private boolean isEvenDefinedOddAra(int ai, int[] cc) {
		  if (isExistingOddAra(ai))  {
  			return true;
  		  }  
		  return false;
	  }

      private boolean isExistingOddAra(int ai) {
          if (isOddAra(ai)) {
          	return true;
          } 
          return false;
      }
	  
	  /**
	   * For each non-aromatic donor with a heteroD entry, tries the terminal carbons from
	   * getNewTerminalCarbonDonor (up to four, ended by -1). used keeps a carbon from being added
	   * twice.
	   */
	  private void addTerminalCarbonAliDonors() {
		  int[] td = new int[atomCount];
		  int[] used = new int[atomCount];
		  int j = 0;
		  int k = 0;
		  int[] y = new int[4];
		  int[] z = new int[4];
		  for (int i = 0; i < dCount; i++) {
			  int a = Donors[i];
  			  if (heteroD[i] != -1 && !isArA(a)) {
				  y = getNewTerminalCarbonDonor(a);
				  if (y != null) {
					  k = 0;
					  int c = 0;
					  while (y[k] != -1 && k < 4) {
						  restrict = false;
						  calcDelocPath(y[k],-1,-1);
						  c = getActiveUnsaturatedBondCount(y[k]);
						  if (used[y[k]] == 0) {
							  actCDonor = y[k];
							  if (isHeteroExist(c,-1)) {
								  td[j] = y[k];
								  used[y[k]] = 1;
								  j++;
							  } else if (rings.isInRing()[y[k]]) {
								  restrict = true;
								  z = getNbSphereAtoms(nbCount[y[k]]);
								  boolean find = false;
								  for (int v = 0; v < 4 && !find; v++) {
									  if (z[v] != -1 && rings.isInRing()[z[v]]) {
										  calcDelocPath(y[k],z[v],y[k]);
										  c = getActiveUnsaturatedBondCount(y[k]);
										  actCDonor = y[k];
										  if (isHeteroExist(c,-1)) {
											  td[j] = y[k];
								              used[y[k]] = 1;
											  j++;
											  find = true;
										  }
									  }
								  }			
							  }				
						  }
						  actCDonor = -1;
						  k++;
					  }
				  }
			  }
		  }	
		  if (j != 0) {
		      int[] d = new int[dCount];
			  for (int i = 0; i < dCount; i++) {
				  d[i] = Donors[i];
			  }
			  // Donors and heteroD grow together. The new carbons are marked delocAble so later
			  // scans treat them as delocalizable, and dCount is raised last because the copy
			  // loops read the old size.
			  Donors = new int[dCount+j];
			  for (int i = 0; i < dCount; i++) {
				  Donors[i] = d[i];
			  }
			  for (int i = dCount; i < dCount + j; i++) {
				  Donors[i] = td[i-dCount];
				  delocAble[td[i-dCount]] = 1;
			  }
			  int[] h = new int[dCount];
			  for (int i = 0; i < dCount; i++) {
				  h[i] = heteroD[i];
			  }
			  heteroD = new int[dCount+j];
			  for (int i = 0; i < dCount; i++) {
				  heteroD[i] = h[i];
			  }
			  for (int i = dCount; i < dCount + j; i++) {
				  heteroD[i] = td[i-dCount];
			  }
			  dCount = dCount + j;				  
		  }
	  }
	  
	  /**
	   * Adds at most one carbon: the first one with four neighbour entries, a hydrogen, an
	   * aromatic neighbour and isNGenAble that reaches a hetero donor. Only carbons still marked
	   * delocAble -1 are tried.
	   */
	  private void addLatentToluolCarbon3() {
		  int newd = -1;
		  int i = 0; 
		  boolean find = false;
		  int[] y = new int[4];
		  int v = 0;
		  while (i < atomCount && !find) {
			  if (!isDonor(i) && protonC[i] == 6  && delocAble[i] == -1) {
				  if (cHtab[i].length == 4) {
					  if (isHExist(i) && isAlphaAraExist(i) && isNGenAble(i)) {  
						  restrict = false;
						  calcDelocPath(i,-1,-1);
						  int c = getUnsaturatedBondCount(i);
						  actCDonor = i;
				          if (isHeteroDonorExist(c)) {
				        	  newd = i;
				        	  find = true;
				          } else if (rings.isInRing()[i]) {
				        	  restrict = true;
				        	  y = getNbSphereAtoms(nbCount[i]);
							  v = 0;
						      find = false;
							  for (; v < 4 && !find; v++) {
								  if (y[v] != -1 && rings.isInRing()[y[v]]) {
									 calcDelocPath(i,y[v],i);
									 c = getUnsaturatedBondCount(i);
									 actCDonor = i;
									 if (isHeteroDonorExist(c)) {
										 newd = i;
										 find = true;
									 }
								  } 
							  }			
				          }
				      }
				  }
			  }
			  actCDonor = -1;
			  i++;
		  }
		  if (find) {
			      int[] d = new int[dCount];
				  for (i = 0; i < dCount; i++) {
					  d[i] = Donors[i];
				  }
				  Donors = new int[dCount+1];
				  for (i = 0; i < dCount; i++) {
					  Donors[i] = d[i];
				  }
				  Donors[dCount] = newd;
				  delocAble[newd] = 1;
 			     int[] h = new int[dCount];
				  for (i = 0; i < dCount; i++) {
					  h[i] = heteroD[i];
				  }
				  heteroD = new int[dCount+1];
				  for (i = 0; i < dCount; i++) {
					  heteroD[i] = h[i];
				  }
				  heteroD[dCount] = newd;
				  dCount = dCount + 1;				  
			  }
	  }
	  
	  private boolean isAlphaAraExist(int ai) {
		  for (int i = 0; i < cHtab[ai].length; i++) {
			  int nb = cHtab[ai][i];
			  if (nb < atomCount && isArA(nb)) {
				  return true;
			  }
		  }
		  return false;
	  }
	  
	  /**
	   * Same search as the terminal donor routine, but it starts from non-aromatic acceptors. It
	   * also uses the plain unsaturated count and isHeteroDonorExist.
	   */
	  private void addLatentCarbonAliDonors() {
		  int[] td = new int[atomCount];
		  int[] used = new int[atomCount];
		  int j = 0;
		  int k = 0;
		  int[] y = new int[4];
		  int[] z = new int[4];
		  for (int i = 0; i < aCount; i++) {
			  int a = Acceptors[i];
  			  if (!isArA(a)) {
  				  y = getNewTerminalCarbonDonor(a);
				  if (y != null) {
					  k = 0;
					  int c = 0;
					  while (y[k] != -1 && k < 4) {
						  restrict = false;
						  calcDelocPath(y[k],-1,-1);
						  c = getUnsaturatedBondCount(y[k]);
						  if (used[y[k]] == 0) {
							  actCDonor = y[k];
							  if (isHeteroDonorExist(c)) {
								  td[j] = y[k];
								  used[y[k]] = 1;
								  j++;
							  } else if (rings.isInRing()[y[k]]) {
								  restrict = true;
								  z = getNbSphereAtoms(nbCount[y[k]]);
								  boolean find = false;
								  for (int v = 0; v < 4 && !find; v++) {
									  if (z[v] != -1 && rings.isInRing()[z[v]]) {
										  calcDelocPath(y[k],z[v],y[k]);
										  c = getUnsaturatedBondCount(y[k]);
										  actCDonor = y[k];
										  if (isHeteroDonorExist(c)) {
											  td[j] = y[k];
								              used[y[k]] = 1;
											  j++;
											  find = true;
										  }
									  }
								  }			
							  }				
						  }
						  actCDonor = -1;
						  k++;
					  }
				  }
			  }
		  }	
		  if (j != 0) {
		      int[] d = new int[dCount];
			  for (int i = 0; i < dCount; i++) {
				  d[i] = Donors[i];
			  }
			  Donors = new int[dCount+j];
			  for (int i = 0; i < dCount; i++) {
				  Donors[i] = d[i];
			  }
			  for (int i = dCount; i < dCount + j; i++) {
				  Donors[i] = td[i-dCount];
				  delocAble[td[i-dCount]] = 1;
			  }
			  int[] h = new int[dCount];
			  for (int i = 0; i < dCount; i++) {
				  h[i] = heteroD[i];
			  }
			  heteroD = new int[dCount+j];
			  for (int i = 0; i < dCount; i++) {
				  heteroD[i] = h[i];
			  }
			  for (int i = dCount; i < dCount + j; i++) {
				  heteroD[i] = td[i-dCount];
			  }
			  dCount = dCount + j;				  
		  }
	  }
	  
	  /**
	   * Returns up to L sphere atoms whose di entry [1] equals 1, padded with -1. Callers read
	   * only the first four slots.
	   */
	  private int[] getNbSphereAtoms(int L) {
		  int k = 0;
		  int[] z = new int[]{-1,-1,-1,-1,-1,-1};
		  for (int i = 0; i < sphereSize && k < L;i++) {
			  int sa = sAtom[i];
			  if (di[sa][1] == 1) {
				  z[k] = sa;
				  k++;
			  } 
		  }
		  return z;
	  }
	  /**
	   * Counts neighbours that are the key atom or sphere atoms. The result is negated when all of
	   * them are excluded or are protected aromatic carbons, and it is 0 when there are none.
	   */
	  private int getNbSphereAtomCount(int ai) {
		  int k = 0;
		  int L = cHtab[ai].length;
		  int kk = getKeyatom();
		  int ex = 0;
		  for (int i = 0; i < L;i++) {
			  int nb = cHtab[ai][i];
			  if (nb < atomCount) {
				   if (kk == nb) {
					  if (isExcludedAtom(nb)) {
						  ex++;
					  } else if (isGProtAraC(nb)) {
						  ex++;
					  }
					  k++;
				  } else if (isSphereAtom(nb))    {
					  if (isExcludedAtom(nb)) {
						  ex++;
					  } else if (isGProtAraC(nb)) {
						  ex++;
					  }
					  k++;
				  }
			  }
		  }
		  if (ex == k) {
			  return -k;
		  }
		  return k;
	  }
	  private boolean isSphereAtom(int ai) {
		  for (int i = 0; i < sphereSize;i++) {
			  int sa = sAtom[i];
			  if (sa == ai) {
				  return true;
			  }  
		  }
		  return false;
	  }
	  
	  private int getActiveUnsaturatedBondCount(int a) {
		  int z = 0;
		  if (!genericCalc) {
			  z = getUnsaturatedBondCount(a);
		  } else {
			  // Java evaluates the call before reading actExclAraCount, so the count is the fresh
			  // one. Example: 6 bonds and 3 excluded aromatic hits give 6 - 1 = 5, since 3/2
			  // truncates to 1.
			  z = getUnsaturatedBondCount(a) - actExclAraCount/2;
		  }
		  return z;
	  }
	  /**
	   * Adds 2 per type-3 entry and 1 per other entry except 1, over the sphere atoms and atom a.
	   * Each bond is seen from both ends, so the sum is halved. Example: one triple bond between
	   * two sphere atoms gives 2+2 = 4, which returns 2.
	   */
	  private int getUnsaturatedBondCount(int a) {
		  int c = 0;
		  int i = 0; 
		  // Reset here on every call. getActiveUnsaturatedBondCount depends on that reset.
		  actExclAraCount = 0;
		  while (i < sphereSize) {
			    int sa = sAtom[i];
				for (int j = 0; j < initBonds[sa].length;j++) {
					if (initBonds[sa][j] == 3) {
						c = c + 2;
					} else if (initBonds[sa][j] != 1) {
						c++;
						if (isArA(sa) && isExclAra(sa)) {
							actExclAraCount++;
						}
					}
				}
			i++;
		  }
		  for (int j = 0; j < initBonds[a].length;j++) {
					if (initBonds[a][j] == 3) {
						c = c + 2;
					} else if (initBonds[a][j] != 1) {
						c++;
					}
		  }
		  return (c/2);
	  }
}
