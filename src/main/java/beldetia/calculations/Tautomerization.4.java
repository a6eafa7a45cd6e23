package beldetia.calculations;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.pka.Ionizer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

public final class Tautomerization {
	


	private Molecule inputMol;
	Molecule oMol;       
	MolAtom atomArray[];

	
    private Charge charge;
	private PolarGroups polarGroups;
	private boolean criticalError;
	private RingAnalyzer rings;
	private  Ionizer ionizer;
    int[][] cHtab;    
    int[] Acceptors;             
    int[] Donors;                  
    int dCount;              
    int aCount;           
    int atomCount;             
    int[] sAtom;             
    int[] initCharge;             
    int[] initRCount;          
    int[] protonC;                
    int[] notSpontanDonor;           
    int[] biasedDonor;           
    int[] notSpontanAcceptor;
    boolean impHFlag=true; 
    boolean[] forcedA;
    boolean genericCalc;
    int[] CAtIndx;   
    int[] indxShift;   
    int[] newOldIndexMap;   
    int[] oldNewIndexMap;     
    int[] aA;         
    int expHCount;          
    int actAtomIndx;       
    int actForcedA;       
    int[] exADCouples;       
     
    private boolean isPhenolLikeNbExist(MolAtom a){
    	int L=a.getBondCount();
    	for(int ii=0;ii<L;ii++){
    		MolBond b=a.getBond(ii);
    		MolAtom aa=b.getOtherAtom(a);
    		if(isOHLike(aa)) return true;
    	}
        return false;
    }
    
    private boolean isCrossAra(int a,Molecule m){
    	MolAtom at=m.getAtom(a);
    	if(!at.hasAromaticBond()) return false;
    	if(at.getBondCount()<3) return false;
    	int L=at.getBondCount();
    	int c=0;
    	for(int i=0;i<L;i++){
    		if(at.getBond(i).getType()==MolBond.AROMATIC)
    			c++;
    	}
    	// True only for exactly three aromatic bonds.
    	if(c==3) return true;
    	return false;
    }

    private boolean isIonizable(int ai){
    	for(int i=0;i<exADCouples.length;i++){
    		if(exADCouples[i]==ai) return true;
    	}
    	return false;
    }
    
     private void delNotIonizableDASites(){
    	int[] td=new int[dCount];
    	int j=0;
     	for(int i=0;i<dCount;i++){
     	  int a=Donors[i];
  	 	  // Donors must be in exADCouples and have a negative initial charge. Acceptors only need
  	 	  // to be in exADCouples.
  	 	  if(isIonizable(a) && initCharge[a]<0){
  	 		  td[j]=a;j++;
  	 	  }
     	}
     	// Donors is rebuilt at exact length, and dCount is updated with it so the two stay in
     	// step.
     	dCount=j;
     	Donors=new int[dCount];
     	for(int i=0;i<dCount;i++){
     	    Donors[i]=td[i];
     	}
     	int[] ta=new int[aCount];
    	j=0;
     	for(int i=0;i<aCount;i++){
     	  int a=Acceptors[i];
  	 	  if(isIonizable(a)){
  	 		  ta[j]=a;j++;
  	 	  }
     	}
     	aCount=j;
     	Acceptors=new int[aCount];
     	for(int i=0;i<aCount;i++){
     	    Acceptors[i]=ta[i];
     	}
   	 }  

     private int getNewIndex(int oldIndex){
    	 return oldNewIndexMap[oldIndex];
    }
  
     private int getOldIndex(int newIndex){
    	 return newOldIndexMap[newIndex];
    }
  
     private int getImpIndex(int expIndex){
    	 if(expHCount==0) return expIndex;
    	 for(int i=0;i<indxShift.length;i++){
    		// indxShift holds minus the count of removed hydrogens that precede each kept atom, so
    		// i - indxShift[i] gives back the old index. For example, if only old atom 2 is
    		// removed, new atom 4 has shift -1 and 4 - (-1) = 5. Returns -1 when no kept atom maps
    		// to expIndex.
    		if(i-indxShift[i]==expIndex) return i ;
    	 }
    	 return -1;
    }  
    
    private boolean isAtomToBeCleaned(int newIndex){
        int oldIndex=getOldIndex(newIndex);
        int ac=aA.length;
        // The last expHCount new positions, and every atom with a base-atom entry in aA, are
        // cleaned.
        if(newIndex>=ac-expHCount) return true;
        if(aA[oldIndex]!=-1)        return true;
    	return false;
    }
     
    private void initCatIndex(int ac){
    	CAtIndx=new int[ac];
    	for(int i=0;i<ac;i++){
    		CAtIndx[i]=i;
    	}
    }

    private void setInputCatIndex(){
    	CAtIndx=new int[inputMol.getAtomCount()];
    	for(int i=0;i<inputMol.getAtomCount();i++){
    		CAtIndx[i]=i;
    	}
    }
    
    private void setCAtIndx(MoleculeGraph m,int ac){
    	initCatIndex(ac);
    	boolean[] c=new boolean[ac];
    	for(int i=0;i<ac;i++) c[i]=false;
    	int k=0;
    	for(int i=0;i<ac;i++){
    		if(!isAtomToBeCleaned(i)){
    			  c[i]=true;k++;
    		   }else c[i]=false;
    	}
    	// If every atom is cleaned, CAtIndx keeps the identity map set by initCatIndex instead of
    	// becoming empty.
    	if(k!=0){
    		CAtIndx=new int[k];k=0;
    		for(int i=0;i<ac;i++){
    		   if(c[i]){
    			   CAtIndx[k]=i;k++;
    		   }
    	     }
    	 }
    }
  
    private void printCAtIndex(){
        for(int i=0;i<CAtIndx.length;i++){
        	System.err.println("CATTTT  "+CAtIndx[i]);
        }
        System.err.println();
     } 

    
    private void setBasicInfo(){
 		setLPCount();
 		cHtab = MoleculeGraphUtil.createCHTable(oMol);
 		atomArray=oMol.getAtomArray();
 		// sAtom uses the atomCount field, which must already be set.
 		sAtom=new int[atomCount];  		
    }
   
    private void printExpHMapIndex(){
        System.err.println("New ===> Old map");
        for(int i=0;i<newOldIndexMap.length;i++){
            System.err.println("New atom id = "+i+ "  Old atom id= "+newOldIndexMap[i]);
        }   
        System.err.println("Old ===> new map");
        for(int i=0;i<oldNewIndexMap.length;i++){
            System.err.println("Old atom id = "+i+ "  New atom id= "+oldNewIndexMap[i]);
        }   
       
    }

     private void resetOldNewMapArrays(int oldExpHIndex,int newExpHIndex){
        oldNewIndexMap[oldExpHIndex]=newExpHIndex;
    }

    private void resetNewOldMapArray(){
    	if(expHCount==0) return;
    	if(oldNewIndexMap==null) return;
        int L=oldNewIndexMap.length;
        int s=L;
        int c=0;
        for(int i=0;i<L;i++){
        	if(oldNewIndexMap[i]==-1) c++;
        }
    	// With genericCalc the array holds only the mapped atoms. Otherwise it keeps the full old
    	// length, and slots no old atom maps to stay 0.
    	if(genericCalc) s=L-c;
        newOldIndexMap=new int[s];
        for(int i=0;i<L;i++){
        	if(oldNewIndexMap[i]!=-1)
        		newOldIndexMap[oldNewIndexMap[i]]=i;
        }
    }

    private void initExpHandMapping(){
        int ac=oMol.getAtomCount();
        aA=new int[ac];
        // eH is filled once per atom with atno 1, so expHCount must equal the number of such atoms
        // in oMol, or the writes into eH overrun.
        int eH[]=new int[expHCount];
        int y=0;
        if(expHCount!=0){
           int q=0;
           for(int h=0;h<ac;h++){
               MolAtom a=(MolAtom) oMol.getAtom(h);
               int pc=a.getAtno();
               aA[h]=-1;
               if(pc==1){
            	   eH[q]=h;
            	   aA[h]=getExpHBaseAtomIndex(a);
            	   if(isUnImplicitableH(a)) {
            		   // out-of-range index: this H stays explicit
            		   eH[q]=100000;
            		   y++;
            	   }
            	   q++;
               }
            }
        }
       // Kept atoms are the heavy atoms plus the y hydrogens that stay explicit. For example, 10
       // atoms with 3 explicit H, of which 1 stays, gives 8.
       indxShift = new int[ac-expHCount+y];
       newOldIndexMap=new int[ac-expHCount+y];
       oldNewIndexMap =new int[ac];
       setIndexShift(eH);
    }

    private void setIndexShift(int[] eH){
       int ac=oMol.getAtomCount();
       int k=0;
       for(int i=0;i<ac;i++){
            MolAtom a=(MolAtom) oMol.getAtom(i);
            // Removed hydrogens map to -1 in oldNewIndexMap and get no new index. Every other atom
            // gets the next new index k.
            if(a.getAtno()==1 &&  isImplicitableH(eH,i)) oldNewIndexMap[i]=-1;
            else{
                int shift=0;
                for(int j=0;j<expHCount;j++){
                    if(eH[j] < i) shift++;
                }
                indxShift[k]=-shift;
                newOldIndexMap[k]=i;
                oldNewIndexMap[i]=k;
                k++;
            }
       }
    }
    
    /**
     * A hydrogen stays explicit if it is charged +1 or -1, has radical 1, has its own explicit H
     * count, or has more than one bond.
     */
    private boolean isUnImplicitableH(MolAtom a) {
    	if(a.getCharge()==1) return true;
    	else if(a.getCharge()==-1) return true;
		else if (a.getRadical()==1) {
    		return true;
    	} else if (a.getExplicitHcount() != 0) {
    		return true;
    	} else if (a.getBondCount() > 1) {
			return true;
		}	
		return false;
	}

    private boolean isImplicitableH(int[] eH, int ai){
       for(int i=0;i<expHCount;i++){
          if(eH[i]==ai) return true;
       }
       return false;
    }

    protected void  setImplicitizeFlag(boolean impHf){
    	impHFlag=impHf;
    }

    private void implicitize(Molecule m) { 
    	  boolean success=false;
    	  success = Hydrogenize.convertExplicitHToImplicit(m, 48127);
    	  if (!success) {
   			   criticalError = true;   		
    	  }
    	  // criticalError is only ever set here, never cleared. Leftover explicit hydrogens count
    	  // as failure even when the conversion reports success.
    	  if (m.getExplicitHcount() > 0) {
   	           criticalError = true;   		
    	  }
     }  

    private void resetArrays(){
    	// Rebuilds the connection table and atom array from the current oMol before the per-atom
    	// data is recomputed.
    	setLPCount();
        cHtab = MoleculeGraphUtil.createCHTable(oMol);
        atomArray=oMol.getAtomArray();
        setInitHCount();
        setNbCount();
        setInitCharge();
        setDelocAbleAtoms();
        setInitECount();
        setInitBonds();
    }

    private void setDominanceConditions(){
        // Works on a clone, so the dearomatize and aromatize calls and the pKa run leave oMol
        // unchanged.
        Molecule ooMol=oMol.cloneMoleculeWithDocument();
        int atomCount=ooMol.getAtomCount();
        notSpontanDonor=new int[atomCount];
        biasedDonor= new int[atomCount];
        notSpontanAcceptor= new int[atomCount];
        ionizer=new Ionizer();
        ionizer.setpKaPrefixType(1);
        ooMol.dearomatize();
        ooMol.aromatize(1);
        ionizer.setMolecule(ooMol);
        ionizer.setLargeModelFlag(true);
        ionizer.setTautomerCalculationFlag(true);
        ionizer.micropKaCalc = true;
		ionizer.calculatepKa(0);
        // The large-model and tautomer flags are on only for this one pKa calculation.
        ionizer.setLargeModelFlag(false);
        ionizer.setTautomerCalculationFlag(false);
        charge.setCriticalErrorFlag(ionizer.getCriticalErrorFlag());
        criticalError=ionizer.getCriticalErrorFlag();
        // On error the three arrays are returned all zero, so no site is excluded.
        if(criticalError){
        	return;
        }
         // pKa based exclusion of donor and acceptor sites
         for(int i=0;i<atomCount;i++){
        	if(!isDonor(i) && !isAcceptor(i)){
        		notSpontanDonor[i]=-1;
        		notSpontanAcceptor[i]=-1;
        		biasedDonor[i]=-1;
        	} else { 
        		int[] pkaBasicType=ionizer.getBasicPKaType(i);
                int type=polarGroups.carboxy[i];
                int prop=polarGroups.groupProperty[i];
                int gType=polarGroups.groupType[i];
                int gi=polarGroups.groupIndex[i];
                double apKa=ionizer.getpKa(i, -1);
                int bType= pkaBasicType[0];
                int sbType =pkaBasicType[1];
                int semiAraType =pkaBasicType[7];
                // Empty branches keep the default 0 for the site, meaning it is not excluded.
                if (type==1600 || prop==9700){
                } else 	if (type==1800) {
                       notSpontanAcceptor[i]=-1;
                       notSpontanDonor[i]=-1;
                }
	 		    else 	if (type==800 || gType==850) 
	       	 	{
	 		    	if( !isGuanidineNbExist(i,gi)) {
                        notSpontanAcceptor[i]=-1;
                        notSpontanDonor[i]=-1;
	 		    	}
	 		    }	else 	if (type==200 && prop==409 && gType==13)
                {
                        notSpontanAcceptor[i]=-1;
                        notSpontanDonor[i]=-1;
                } else 	if (bType==1000) {
 	 			  	if(sbType==20 || sbType==25 || sbType==250) {
 	 			 	 	if(semiAraType==-1) {
 	 			 	 		int aza=getAza(i);
 		 			  		if(aza!=-1){ 
 		 			            notSpontanAcceptor[i]=-1;
 		 			           notSpontanDonor[i]=-1; 			  		
 		 		 			  	} else if(rings.isInRing()[i] && apKa<25) {
 		 		 			} else if(apKa<22){
 		 		 			} else {
 		 		 	            notSpontanAcceptor[i]=-1;
 		 		 	           notSpontanDonor[i]=-1;
 		 		 			}
 		 		 		}else {
 		 		 			if(apKa<25) {
 		 		 			} else {
 		 		 	            notSpontanAcceptor[i]=-1;
 		 		 	           notSpontanDonor[i]=-1; 			  		
 		 		 			}
 		 		 		}				  		
 	 			 	}	
		 		} else if(Double.isNaN(apKa)) {
		 			if(protonC[i]==6) {
		 				 if (cHtab[i].length==4) {
		 					biasedDonor[i]=1;
		 				}else {
		  			     	if (initRCount[i]==0) {
		  			   		    if(isCX(type)) {
		 				 			notSpontanAcceptor[i]=-1;
		 				 		}
		 				 		notSpontanDonor[i]=-1;
		 				 	}
		 				 }
		 			} else {
		 					notSpontanDonor[i]=-1;
		 			}						 
		 		} else 	if (apKa>17){					  
		 			notSpontanDonor[i]=-1;
		 		} else if (type==300){
		 			if(prop==600 || prop==800){						  					
		 			} else  {
	 				 	notSpontanDonor[i]=-1;
		 			}
	 		    } else if (type==200 || type==800 || type==500 || type==600 || type==700 ){
		 	 	    if(!isArA(i)){
		 			  if(apKa>7) {
			 			  if(rings.isInRing()[i]){	
			 		        int ri=rings.getLargestRingIndex(i);
			 		        int ra=charge.isSemiAromaticRing(ri);
			 			    if(ra==200 || ra==100) {     			 			    	
			 		        }  else if(apKa<10){ 			 			    
			 		        }  else {
				 	 			 notSpontanDonor[i]=-1;
			 			   	}
			 		     } else if(apKa<10){
			 		     } else if(type==200 || type==500) {
			 		            notSpontanAcceptor[i]=-1;
			 		            notSpontanDonor[i]=-1; 			  		 
			 		     } else {
			 		    	 notSpontanDonor[i]=-1;
			 		     }
			 		  }					 
		 	 	   }					 
		 	 	} 						 
                if (type==400) {
                	notSpontanAcceptor[i]=-1;
                } else if (type==2) {
                	int s=getNb(i);
                	if(s!=-1) {
                		// A NaN pKa fails the < 7 test, so the acceptor is excluded as well.
                		if(!(ionizer.getpKa(s, -1)<7)) notSpontanAcceptor[i]=-1;
                	} else {
                		notSpontanAcceptor[i]=-1;
                	}
                } else if (type==300 && gType!=870) {
                	notSpontanAcceptor[i]=-1;
                }
        	}
         } 
         // Any site still allowed as acceptor whose protonC is not 6 gets its donor flag reset to
         // 0, which overrides the donor exclusions made above.
         for(int i=0;i<atomCount;i++){
             if(notSpontanAcceptor[i]!=-1){
            	 if(protonC[i]!=6)  notSpontanDonor[i]=0;
             }
            }
     }

    private boolean isCX(int CarbonType) {
    	if (CarbonType==1600) return true;
    	if (CarbonType==1500) return true;
    	if (CarbonType==1) return true;
    	return false;
    }

    private int getNb(int ai){
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
            int nb=cHtab[ai][i];
            // Table entries at or above the atom count are not atoms of oMol and are skipped.
            if(nb<ac){
            	int L=cHtab[nb].length;	
            	if (L==3){
            		for(int j=0;j<cHtab[nb].length;j++){
            			int nnb=cHtab[nb][j];
            			if(nnb<ac){
            				// The type 2 caller passes an atom whose carboxy is 2, so ai itself is
            				// never returned. Only neighbours with exactly three table entries are
            				// searched through.
            				if (polarGroups.carboxy[nnb]!=2) 
            					return nnb;
            			}
            		}
            	}
            }
        }
        return -1;
    }

    private int getNb(int ai, int f1, int f2){
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
            int nb=cHtab[ai][i];
            if(nb<ac) {
            	if(nb!=f1 && nb!=f2)
            		return nb;
            }
        }
        return -1;
    }

    private int getNb(int ai, int f1){
        int nb=-1;
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
        	nb=cHtab[ai][i];
            if(nb<ac) {
            	if(nb!=f1)
            		return nb;
            }
        }
        return -1;
    }

    private int getAliNb(int ai, int f1){
        int nb=-1;
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
        	nb=cHtab[ai][i];
            if(nb<ac && nb!=f1 && !isArA(nb))
        		return nb;
        }
        return -1;
    }

    private int getAliNb(int ai, int f1, int f2){
        int nb=-1;
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
        	nb=cHtab[ai][i];
            if(nb<ac && !isArA(nb) )
            	if(nb!=f1 && nb!=f2)
            		return nb;
        }
        return -1;
    }

  	private boolean isDiazoLike(int c) {
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[c].length;i++){
        	int nb=cHtab[c][i];
            if(nb<ac && polarGroups.groupProperty[nb]==3650){
                return true;
            }
        }
  		
  		return false;
  	}

   private void excludeCarbonAraAceptors()   {
        // Sized by atom count, not aCount, because ring atoms that were not in Acceptors can be
        // added here.
        int[] ta=new int[oMol.getAtomCount()];
   	    int j=0;	
   	    int[] used=new int[oMol.getAtomCount()];	
      	for(int i=0;i<aCount;i++){
       	    int    a=Acceptors[i];
       	    if(isArA(a)){
       	    	// Each all-carbon ring is handled once. Its atoms are marked used, so later
       	    	// acceptors in it are skipped.
       	    	if(used[a]==1) continue;
	       		int ri=charge.getLargestRing(a);
	       		if(isCarbonAraRing(ri)){
	       			for(int k=0;k<charge.aAtoms[ri].length;k++){
	       				// In an all-carbon aromatic ring, only ring atoms with a neighbour of
	       				// group property 3650 become acceptors. The triggering acceptor is dropped
	       				// unless it is one of them.
	       				if(isDiazoLike(charge.aAtoms[ri][k])){
	      	   			  ta[j]=charge.aAtoms[ri][k];j++;
	       				}
	      	   			  used[charge.aAtoms[ri][k]]=1;
	       			}	       			
       			} else {
         	      ta[j]=a;j++;
       	   	      }
       	    } else {
           	      ta[j]=a;j++;
       	    }
       	}
         aCount=j;
     	 Acceptors=new int[aCount];
        for(int i=0;i<aCount;i++){
    	    Acceptors[i]=ta[i];
       	}
  }
   
  private void reducePyracationAcceptor(){
       int[] ta=new int[aCount];
       int j=0;
       for(int i=0;i<aCount;i++){
    	   int a=Acceptors[i];
    	   if(isArA(a)){
    		   if(protonC[a]==7){
    			   int z=isResAblePyrrCation(a);
    			   // Aromatic acceptors whose protonC is 7 are kept only when isResAblePyrrCation
    			   // gives 0 or 1.
    			   if(z==1 || z==0){
    	         	     ta[j]=a;j++;
     			   }
    		   } else {
         	        ta[j]=a;j++;
    		   }
    	   } else {
     	            ta[j]=a;j++;
           }
    	        	
       }
      aCount=j;
	  Acceptors=new int[aCount];
		for(int i=0;i<aCount;i++){
			Acceptors[i]=ta[i];
       }
  }
  
  private void reduceDonAccCount()   {
		int[] td=new int[dCount];
		int j=0;
		for(int i=0;i<dCount;i++){
			int    a=Donors[i];
			if(isArA(a)){
				if(protonC[a]==7){
					if(!isNMePyrroleType(a)){
						td[j]=a;j++;
					}
				} else if(protonC[a]!=6){
					td[j]=a;j++;
				} else if(initCharge[a]!=0){
					td[j]=a;j++;
				}
			} else {
		        td[j]=a;j++;
		    }
		}
		dCount=j;
		Donors=new int[dCount];
		for(int i=0;i<dCount;i++){
			Donors[i]=td[i];
		}
		int[] ta=new int[aCount];
		j=0;
		for(int i=0;i<aCount;i++){
		    int    a=Acceptors[i];
		    if(isArA(a)){
			    if(protonC[a]==7){
				    if(!isNMePyrroleType(a)){
		        	     ta[j]=a;j++;
				    }
			    } else if(protonC[a]!=6){
					ta[j]=a;j++;
				} else if(initCharge[a]!=0){
					ta[j]=a;j++;
				}
		    } else {
		      	     ta[j]=a;j++;
		    }
	    }
		aCount=j;
		Acceptors=new int[aCount];
		for(int i=0;i<aCount;i++){
			Acceptors[i]=ta[i];
	    }
		        	
 }
  
  	private boolean isCarbonAraRing(int ri){
  		// Returns false if ri is outside aAtoms or aAtoms is null. A ring with no atoms returns
  		// true.
  		if(charge.aAtoms!=null &&  charge.aAtoms.length>ri){
  			for(int i=0;i<charge.aAtoms[ri].length;i++){
  				int ra=charge.aAtoms[ri][i];
  				if(!charge.getSymbol(ra).equals("C")) return false;
  			}
  		} else  return false;
  		return true;
  		
  	}

   
private void excludeEtenBond() {
      int[] ta=new int[aCount];
      int j=0;
      for(int i=0;i<aCount;i++){
   	     int    a=Acceptors[i];
         boolean find=false;      	
   	     if(!isArA(a)){
   	    	if(protonC[a]==6 && isDBonded(a)){
   			   // The partner atom is read through getActAtomIndex only after isDBonded(a) has
   			   // passed, so these two calls must stay in this order.
   			   int aa=getActAtomIndex();
   			   if(protonC[aa]==6 && !isArA(aa)){
   			       if(isIsolatedCCBond(a,aa)) find=true;
   			   } 
   		    } 
      	    if(!find)  {
       	       ta[j]=a;j++;
       	    }
   	     }else   {
   	    	ta[j]=a;j++;
   	    }	
    }
     aCount=j;
 	 Acceptors=new int[aCount];
    for(int i=0;i<aCount;i++){
	    Acceptors[i]=ta[i];
   	}
}

private void excludeFixXH(){
	int[] td=new int[dCount];
	int j=0;
	for(int i=0;i<dCount;i++){
		int    don=Donors[i];
		boolean find=false;
	    if(!isArA(don)){
		   if(isRCH2(don) ) {
			   if( isRXHNbExist(don) && !isCH2InDelocRing(don)) {
				  find=true;
			   }
		   } else if(isRXH(don) && isRCH2NbExist(don) ) {
			   if(!isAccNbExist(actAtomIndx) && !isCH2InDelocRing(don)) {
			           find=true;
			   }
		   }
		   if(!find) {
		      td[j]=don;j++;
		   }
		} else {
			td[j]=don;j++;		    	
		}
	}
  dCount=j;
  Donors=new int[dCount];
  for(int i=0;i<dCount;i++){
	Donors[i]=td[i];
 }
}

private boolean isAccNbExist(int ai){
	for(int i=0;i< cHtab[ai].length;i++){
	    int nb=cHtab[ai][i];
	    if(nb<atomCount){
	    	if(isAcceptor(nb)) return true;
	    }
	}
	return false;
}

private boolean isForcedAliAccNbExist(int ai, int ref){
  // actForcedA is reset on every call, including ai == -1, so after a false return it is -1.
  actForcedA=-1;      
  if(ai==-1) return false;
  for(int i=0;i< cHtab[ai].length;i++){
	    int nb=cHtab[ai][i];
	    if(nb<atomCount ){
	    	if(isAcceptor(nb) && nb!=ref){
	    		if(forcedA[nb] && !isArA(nb)) {
	    			actForcedA=nb;
	    			return true;
	    		}
	    	}
	    }
      }
      return false;
}

private boolean isForcedAccNbExist(int ai, int ref){
 	  actForcedA=-1;      
  	  if(ai==-1) return false;
	  for(int i=0;i< cHtab[ai].length;i++){
	        int nb=cHtab[ai][i];
            if(nb<atomCount ){
            	if(isAcceptor(nb) && nb!=ref){
            		if(forcedA[nb]) {
            			actForcedA=nb;
            			return true;
            		}
            	}
            }
	    }
	    return false;
	}

  }
