package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Per-atom increments are summed in cyanoInc. Many methods read sphere, dist and sphereSize from
 * the last getAtomDistances() call, so each call must come right before its readers and replaces
 * what earlier ones saw.
 */
class IntrinsicIonization {

    
    /**
     * Atoms of the sphere around the reference atom of the last getAtomDistances() call.
     */
    protected int[] sphere;
	
    /**
     * Defines the type of the acidic ionizable center.
     * first index (1.): the atom index
     * second index (2.):
     * pkaAcidType[x][0] - ionizable group type
     */
    protected int[][] pkaAcidType = null;

	/**
     * Defines the type of the basic ionizable center.
     * first index (1.): the atom index
     * second index (2.):
     * pkaBasicType[x][0] - ionizable group type
     */
    protected int[][] pkaBasicType = null;
   
    protected double[] mpk0 = null;

    /*
     * this array will contain the distances relative to a reference atom
     * after the getAtomDistances() method was called 
     * the bond neighbouring atom has the distance of 1, etc.
     */
    protected int[] dist = null;

    /*
     * number of valid entries in the sphere array
     */
    protected int sphereSize;
    private int aliAminCount;
    Charge charge;
    Molecule mol;
    int[][] cHtab;
    private MolAtom[] atomArray;
    private PolarGroups pg;
    int[] sAra;
    int[][] nonAring;
    /**
     * Per-atom increment sum; nearly every method adds to its entry.
     */
    public double[] cyanoInc;
    int actAtom;
    /**
     * Ring index set by getSemiAraInc and read by isAmineKetoResonance and isRingKetoNbExist.
     */
    int actRind;
    private void nhAcidCheck(int atom) {
        // Only the first matching branch runs, so the carboxy-500 test wins over every type except
        // 1 and 2.
        if (pkaAcidType[atom][0] == 1) {
            setOrthoMeta(atom);
        } else if (pkaAcidType[atom][0] == 2 && 
                (pkaAcidType[atom][7] == 100 || pkaAcidType[atom][7] == 101)) {

                setOrthoMeta(atom);
        } else if (pkaAcidType[atom][0] == 2) {
            setOrthoMeta(atom);
        } else if (pg.getCarboxy()[atom]==500) {
            if (!isArA(atom))
                setCarboAmidHBond(atom);

        } else if (pkaAcidType[atom][0] == 0) {
            getAtomDistances(atom, 3);
            setAraNHNO2Inc(atom);
            setArANHInc(atom);
            setAraNInc(atom);
        } else if (pkaAcidType[atom][0] == 17) {
            // ketogroup in 17
            int ketoRootAtom = getKetoRoot(atom);
            // Distances for type 17 are measured from the keto root, not from atom.
            getAtomDistances(ketoRootAtom,10);
            setCONHHaloCorrection(atom,1);
        } else if (pkaAcidType[atom][0] == 15) {
            int crossA=pkaAcidType[atom][3];
            setImidlikeEffect(crossA,atom);
        } else if (pkaAcidType[atom][0] == 16) {
            getAtomDistances(atom,10);
            setCONHHaloCorrection(atom,0);
            setHeteroSemiAraCorrection(atom);
        } else if (pkaAcidType[atom][0] == 29) {
            if(pg.getCarboxy()[atom]==1600)
               cyanoInc[atom]+=1.5;
            int rInd = pkaAcidType[atom][8];
            setSideChainEffect(atom,rInd);
        } else if (pkaAcidType[atom][0] == 9) {
            int rInd = pkaAcidType[atom][8];
            setHaloInc(rInd,atom);
        } else if (pkaAcidType[atom][0] == 11) {
            int rInd = pkaAcidType[atom][8];
            addHeteroRingInc(rInd,atom);
        } else if (pkaAcidType[atom][0] == 27) {
            // Type 27 only refreshes sphere and dist for atom; no increment is added here.
            getAtomDistances(atom,3);
        } else if (pkaAcidType[atom][0] == 33) {
            if(pkaBasicType[atom][0]==3) {
               setGuaAmidine(atom);
               setSemiAraInc(atom);
            } else if(pkaBasicType[atom][0]==5){
               int sbt=pkaBasicType[atom][1];
               // Subtypes 50 and 51 set the flag passed to setHeteroAraCorr.
               boolean vp=false;
               if(sbt==50 || sbt==51)
                   vp=true; 
               setHeteroAraCorr(atom,vp);
               setBetaIonCorr(atom);
            }
        } else if (pkaAcidType[atom][0] == 7) {
            int bAroma=pkaAcidType[atom][2];
            setCorrOfSO2NHCOR(bAroma,atom);
        } else if (pkaAcidType[atom][0] == 5) {
            setArNHArOrthoCorr(atom);
        }
    }
	
    private void setRingClosingIncrement(int beta,int oh) {
        if (beta == -1 ) return;
        int ac=mol.getAtomCount();
        double sum=0.0; int c=0;
        for (int i = 0; i < cHtab[beta].length; i++) {
            int nb = cHtab[beta][i];
            // Entries of cHtab at or above the atom count are skipped here and in the other
            // neighbour loops.
            if(nb < ac && getBondType(nb,beta) == 1) {
                if(isArA(nb))
                   sum+=-0.95;
                else if(isDBondedExactly(nb)) {
                    // actAtom is passed as the hetero atom, so this relies on isDBondedExactly(nb)
                    // having set it.
                    sum+=getRingFormIncrement(actAtom,nb,beta);
                    c++;
                    if(isAraNBexist(nb)) sum+=-0.3;
                }
            }
        }
        
        // With more than one double-bonded neighbour the whole sum, aromatic terms included, is
        // scaled: two neutral O partners give 2.0 + 2.0 = 4.0, added as 6.0.
        if(c>1)
          cyanoInc[oh]+=1.5*sum;
        else
          cyanoInc[oh]+=sum;

        setInductiveStrength(oh);          
    }
 
    /**
     * Only the charge and element of hetero matter: neutral O or S give 2.0, neutral N or element
     * above 16 give 1.0, charged or other atoms give 0.0.
     */
    private double getRingFormIncrement(int hetero,int root,int beta) {
        int pc=atomArray[hetero].getAtno();
        if(atomArray[hetero].getCharge()==0 ) {
            if(pc== 8|| pc== 16) return 2.0;
            else
            if(pc==7|| pc> 16) return 1.0;
        }
        
        return 0.0;
    }

    private void setPyridinType(int atom) {
       getAtomDistances(atom, 5);
       if(pkaBasicType[atom][0] == 500) {
           setHBond3(atom);
       }
       setHaloAndPyrazineInc(atom); 
       setCyanoCorrection(atom);
       setDecreasedHyperConj(atom);
    }
    
    private void setSideChainEffect(int a,int ri) {
        int ac=mol.getAtomCount();
        if(ri==-1) return;
        int ra,nb,t;    int c=0;
        for(int i=0;i<nonAring[ri].length;i++) {
            ra=nonAring[ri][i];
            for(int j=0;j<cHtab[ra].length;j++) {
                nb=cHtab[ra][j];                
                // Neighbours in the same ring, and a itself, are skipped; each remaining neighbour
                // adds once per ring atom it touches.
                if(nb<ac && nb!=a && !isTheSameRing(ri,nb)) {
                    t=pg.getCarboxy()[nb];
                    if(t==2000 || t==2100 || t==400 || t==100)
                        cyanoInc[a]+=-1.35;
                    else if(t==1){
                        // Carboxy type 1 counts only when not double-bonded to the ring atom.
                        if(getBondType(ra,nb)!=2) cyanoInc[a]+=-1.35;
                    } else if(t==800 || t==2 || t==1200)
                        cyanoInc[a]+=-0.85;
                    else if(t==1400) cyanoInc[a]+=-0.35;
                } 
            }
            
        }                      
    }
    
    private void setArNHArOrthoCorr(int atom) {
        int ac=mol.getAtomCount();
        for(int i=0;i<cHtab[atom].length;i++) {
            int nb=cHtab[atom][i];
            if(nb<ac && isArA(nb)) {
                for(int j=0;j<cHtab[nb].length;j++) {
                    int nnb=cHtab[nb][j];                    
                    if(isArA(nnb)) {
                        for(int k=0;k<cHtab[nnb].length;k++) {
                            int x=cHtab[nnb][k];                    
                            if(x<ac) {
                                // Each path atom, aromatic neighbour, aromatic neighbour, x adds
                                // 0.5, so a group reached by two paths adds 1.0.
                                if(pg.getCarboxy()[x]==1400) cyanoInc[atom]+=0.5;
                                else if(pg.getCarboxy()[x]==2000   ||  
                                       pg.getCarboxy()[x]==2100) cyanoInc[atom]+=0.5;
                            }
                        }
                    } 
                }                
            }
        }
    }
    
    private void setCorrOfSO2NHCOR(int ai,int nh) {
        int rindx=charge.getRings().getLargestAraRingIndex(ai);
        // Distances are taken from the aromatic atom ai, not from nh; cHtab[a][0] is taken as the
        // group's attachment atom.
        getAtomDistances(ai, 5);
        for(int i=0;i<sphereSize;i++) {
            int a=sphere[i],d=dist[a];
            if(pg.getCarboxy()[a]==1400){
                int nb0=cHtab[a][0];
                if(isArA(nb0) && isTheSameAraRing(rindx,nb0)) cyanoInc[nh]+=-0.5;                                                       
            } else if(pg.getCarboxy()[a]==2000) {
                int nb0=cHtab[a][0];
                if(isArA(nb0) && isTheSameAraRing(rindx,nb0) ) {
                    // Distance 2 or 4 from ai gives -1.5 for type 2000 and -1.0 for type 2100;
                    // other distances -0.5.
                    if(d==2 || d==4)
                     cyanoInc[nh]+=-1.5;
                    else
                     cyanoInc[nh]+=-0.5;
                }
            } else if(pg.getCarboxy()[a]==2100) {
                int nb0=cHtab[a][0];
                if(isArA(nb0) && isTheSameAraRing(rindx,nb0) ) {
                    if(d==2 || d==4)
                     cyanoInc[nh]+=-1.0;
                    else
                     cyanoInc[nh]+=-0.5;
                }
            }                   
        }
    }
    
    private void setGuaAmidine(int atom) {
       int y=pkaBasicType[atom][1];
       if(y==1 || y==2) {
          setCHAcidCorrection(atom);
          if(y==1) {
             getAtomDistances(atom, 5);
             setAminCN(atom);
          } else if(y==2) {
             int commonAtom=pkaBasicType[atom][2];
             // setOREffect needs the radius-3 sphere around the common atom.
             getAtomDistances(commonAtom, 3);
             setOREffect(atom);
          }   
       } else {
           if(y==120 || y==121 || y==122) {
                setOrthoAmidinInc(atom);
                if(sAra[atom]==1) {
                   getAtomDistances(atom, 4);
                   setCyanoCorrection(atom);
                }
           }
           else if(sAra[atom]==1) {
              getAtomDistances(atom, 4);
              setCyanoCorrection(atom);
           } else if(y==55) {
              setGuaBaseSupport(atom);              
           }
      }
      // Needs the radius-2 sphere around atom before isAlphaAmineAcid.
      if(mpk0[atom]>4.0) {
         getAtomDistances(atom, 2);
         if(!isAlphaAmineAcid())
             aliAminCount++;
      }
   }

    private void setSemiAraInc(int atom) {
       double sum=0.0;
       if(sAra[atom]==1)
          sum=getSemiAraInc(atom);
       else {
          if(isAraIminBranch(atom)) 
             sum=getSemiAraInc(pkaBasicType[atom][2]);
       }
       cyanoInc[atom]+=sum;
    }

    private double getSemiAraInc(int atom) {
       int rind,ra,nb;  double inc=0.0;
       rind=charge.getRings().getSmallestRingIndex(atom);
       // actRind is stored before the -1 check; isAmineKetoResonance later reads it, so it must
       // match this ring.
       actRind=rind;
       if(rind==-1) return 0.0;
       boolean t;
       // getDistasnceInc reads sphere and dist from this call, so it must come before the loop.
       getAtomDistances(atom, 5);
       for(int i=0;i<nonAring[rind].length;i++) {
          ra=nonAring[rind][i];
          for(int j=0;j<cHtab[ra].length;j++) {
             nb=cHtab[ra][j];
             if(nb < mol.getAtomCount() && !isInThisRing(rind,nb)) {
                int pc=atomArray[nb].getAtno();
                if(pc== 6) { 
                   // A carbon with four cHtab entries gets a distance-based increment; others
                   // count 0.8 only if aromatic with bond type 4 or semiaromatic.
                   if(cHtab[nb].length==4) {
                       t=isResonanceDir(atom,ra);
                       inc+=getDistasnceInc(nb,pc,t);                    
                   } else {
                      if(isArA(nb)) {
                         if(getBondType(ra,nb)==4)
                             inc+=0.8;
                      } else if(sAra[nb]==1)  
                          inc+=0.8;                      
                   }
                } else if(pc== 8) {            
                       int y=pg.getCarboxy()[nb];
                       if(y==1000 || y==1100){
                           t=isResonanceDir(atom,ra);
                           inc+=getDistasnceInc(nb,pc,t);
                           
                       } 
                } else if(pc== 16) {   
                      int y=pg.getCarboxy()[nb];
                      if(y==1000 || y==1100 || y==2){
                           t=isResonanceDir(atom,ra);
                           inc+=getDistasnceInc(nb,pc,t);
                      } 
                } else if(pc== 7) {   
                     int y=pg.getCarboxy()[nb];
                     if(cHtab[nb].length==3) {
                        if(y==950 || y==1600){
                           t=isResonanceDir(atom,ra);
                           inc+=getDistasnceInc(nb,pc,t);
                        } 
                     }                    
                }                
            }
          }
       }
       return inc;
    }

    private boolean isAraIminBranch(int ai) {
       // True only for basic type 3 subtype 2 whose common atom is semiaromatic.
       if(pkaBasicType[ai][0]==3 && pkaBasicType[ai][1]== 2) {
          int c=pkaBasicType[ai][2];
          if(sAra[c]==1) return true;
       }
       return false;
    }
    
    private boolean isInThisRing(int rind,int nb) {
        int ra;
        for(int i=0;i<nonAring[rind].length;i++) {
          ra=nonAring[rind][i];
          if(nb==ra) return true;
        }
       return false;  
    }
        
    /**
     * True only when ra is bonded directly to natom (distance 1) by a double bond.
     */
    private boolean isResonanceDir(int natom,int ra) {
        int d=dist[ra];
        if(d==1){
           if(getBondType(ra,natom)==2)
              return true;
        }
        return false;
    }
    
    /**
     * Returns the increment for the first sphere entry equal to ai; an atom outside the sphere, or
     * a case with no rule (O at distance 2 without resonance), gives 0.0. S depends only on res.
     */
    private double getDistasnceInc(int ai,int pc,boolean res) {
        int a,d;
        for(int i=0;i<sphereSize;i++) {
            a=sphere[i]; 
            d=dist[a];
            
            if(a==ai) {
                if(pc== 6) { 
                   if(d==2 && res)
                      return 0.8;
                   else
                      return 0.2;                   
                } else if(pc== 8) { 
                   if(d==3 || d==5) 
                       return 0.3;
                   else if(d==2) {
                      if(res)  return 1.0;
                   } else if(d==4)  
                      return 0.5;
                }else if(pc== 16) { 
                   if(res)  
                       return -1.1;
                   else
                       return -2.2;
                }
                else if(pc== 7) { 
                   if(d==2) {
                      if(res)
                         return 1.5;
                      else {
                         if(isAmineKetoResonance(ai))
                           return -3.0;    
                         else 
                           return -1.0;    
                      }
                   } else if(d==3 || d==5) 
                       return 0.5;
                }                
            }
        }  
        return 0.0;
    }
    
    private boolean isAmineKetoResonance(int ai) {
        int alpha;    boolean find=false; int ac=mol.getAtomCount();
        for(int i=0;i<cHtab[ai].length && !find;i++) {
          alpha=cHtab[ai][i];
          if(alpha<ac && isInThisRing(actRind,alpha) && isDBondedExactly(alpha)) {
             if(isRingKetoNbExist(actAtom)) find=true;   
          }
        }
        return find;
    }    

    private boolean isRingKetoNbExist(int ai) {
        int nb,prevActAtom=actAtom; boolean find=false; int ac=mol.getAtomCount();
        for(int i=0;i<cHtab[ai].length && !find;i++) {
          nb=cHtab[ai][i];
          if(nb<ac && isDBondedExactly(nb) &&  actAtom!=ai && isInThisRing(actRind,nb)) {
              find=true;               
          }
        }
        // actAtom is put back on exit, so any change made while testing neighbours does not reach
        // the caller.
        actAtom=prevActAtom; 
        return find;
    }
    
    private boolean isExoAlphaKetoExist(int ai,int rind) {
        int nb,prevActAtom=actAtom; boolean find=false; int ac=mol.getAtomCount();
        for(int i=0;i<cHtab[ai].length && !find;i++) {
          nb=cHtab[ai][i];
          if(nb<ac && isDBondedExactly(nb) &&  actAtom!=ai && isInThisRing(rind,nb)) {
              int pc = atomArray[actAtom].getAtno();
              if(pc!=6&& isTerminal(actAtom))           
              find=true;               
          }
        }
        // actAtom is put back on exit; inside the loop it is read right after
        // isDBondedExactly(nb).
        actAtom=prevActAtom; 
        return find;
    }
    
    private boolean isTerminal(int ai) {
        int bc=atomArray[ai].getBondCount();
        if(bc==1) return true;        
        return false;
    }
    

    
    private void setGuaBaseSupport(int N) {
       int commonAtom=pkaBasicType[N][2]; int nb,ac=mol.getAtomCount();
       for(int i=0;i<cHtab[commonAtom].length;i++) {
          nb=cHtab[commonAtom][i];
          // Adds 2.1 per neighbour of the common atom, other than N, carrying a strongly acidic
          // group; two give 4.2.
          if(nb!=N && nb<ac && isStrongAcidicNbExist(nb)) cyanoInc[N]+=2.1;
       }
    } 
    
    private boolean isStrongAcidicNbExist(int atom) {
       int gInd=pg.getGroupIndex()[atom]; int w=0;
       // An atom in no polar group has no acidic partner.
       if(gInd==-1) return false;
       for(;w< pg.getGroups()[gInd].length;w++) {
          int a=pg.getGroups()[gInd][w];
          if(pkaAcidType[a][5]== 2) {
           
             switch(pkaAcidType[a][0]) {
                case 7 :  
                case 8 : 
                case 13 : 
                case 14 : return true;
             }                
          } else if(pkaAcidType[a][5]== 1 ||  pkaAcidType[a][5]== 3) {
              switch(pkaAcidType[a][0]) {
                case 8 : 
                case 9 :
                case 10 :
                case 11 :
                case 12 : 
                case 15 : return true;
              }
          } else if(pg.getChargeState()[a]==1000){
              if(pg.getCarboxy()[a]==200 && pg.getGroupProperty()[a]==410 && 
                 pg.getGroupType()[a]==850) {
                 return true;
              } else if(pg.getCarboxy()[a]==300 && pg.getGroupType()[a]==17) {
                 return true;
              }
          }
       }
       return false;        
    }
        
    private void setOREffect(int atom) {
        double sum=0.0;
        
        for(int i=0;i<sphereSize;i++) {
            int a=sphere[i]; 
            int w=pg.getCarboxy()[a];
            // Only distance-2 oxygens add: one type-2 O and one type-1000 O give 0.9 + 1.6 = 2.5.
            if(dist[a]==2 && w!=-1){
                if(w==2)  {
                   if(getAtno(a)==8) 
                      sum+=0.9;
                   else
                      sum+=0.0;
                } else if(w==1000 || w==900) {
                    if(getAtno(a)==8)       
                      sum+=1.6;
                }
            }
        }
        if(sum!=0.0) cyanoInc[atom]+=sum;    
    }
    
    
    private void setHeterAraCorr(int ri,int ai) {
        if(ri==-1) return;
        int ra;    int c=0;
        for(int i=0;i<nonAring[ri].length;i++) {
            ra=nonAring[ri][i];
            if(atomArray[ra].getAtno()!= 6) c++;                
        }
        // Assigns rather than adds, so this replaces any earlier cyanoInc[ai]; two non-carbon ring
        // atoms give -1.5.
        cyanoInc[ai]=-c*0.75;      
    }    
    
    private void setCHAcidPhenylInc(int atom) {
        int rIndex = pkaAcidType[atom][8];
        if (rIndex == -1) return;
        double c=0; int a;        
        for(int i=0;i<sphereSize;i++) {
            a=sphere[i];
            if(isArA(a) || sAra[a]==1) {
                // One aromatic or semiaromatic atom at distance 1 ends the method with nothing
                // added, even if distance-2 or -3 atoms were already counted.
                if(dist[a]==1) return;
                // One atom at distance 2 and one at 3 give 2.35 + 0.5 = 2.85.
                if(dist[a]==2) c+=2.35;
                if(dist[a]==3) c+=0.5;
            }
        }
        cyanoInc[atom]+=c;
    }
    
    private void setTauCHCorrection(int atom) {
        double sum=0.0,inc=0.0;
        int keto4=0,keto6=0; boolean af4=false,af6=false,af1=false,af2=false;
        int[]  used={-1,-1,-1,-1,-1,-1};
        int v=0,a,y,pc,ketoRoot;
        for(int i=0;i<sphereSize;i++) {
            a=sphere[i]; 
            y=pg.getCarboxy()[a];
            pc = atomArray[a].getAtno();
            if(isArA(a) || sAra[a]==1) {
                if(dist[a] < 4)
                    af4=true;
                else if(dist[a] < 6)
                    af6=true;
                                    
                if(dist[a] == 1) 
                   af1=true;
                if(dist[a] == 2) 
                   af2=true;
            }
            if((dist[a]==4 || dist[a]==6) && y!=-1) {
                if(pc!= 6 && isDBonded(a)) {
                    // Relies on isDBonded(a) having just set actAtom to the atom's double-bond
                    // partner; that partner is taken as the keto root and checked as a direct
                    // neighbour of atom.
                    ketoRoot=actAtom;                
                    if(y==2 ||y== 1 || y==200 || y==800)
                       if(isAlternateDBond(a,ketoRoot) && isInPath(atom,actAtom)) {
                          used[v]=actAtom;       
                          // isDbKetoLike counts the entry just stored, so it is true only for a
                          // root already recorded; -7.0 is added once per distinct keto root. used
                          // has room for six roots.
                          if(!isDbKetoLike(actAtom,used)) sum+=-7.0; 
                          v++;
                          if(y==1) {
                             if(dist[a]==4)
                                keto4++;
                             else if(dist[a] == 6) {
                                    keto6++;                                  
                             }
                          }                                       
                       }
                }                                      
            } else if(dist[a]==3 && y!=-1) {
                if(pc!= 6 && isDBonded(a)) {
                    ketoRoot=actAtom;
                    if( y==2) {
                       if(isAlternateDBond(a,ketoRoot) && isInPath(atom,actAtom)) 
                              inc+=8.5;                        
                    }
                    
                }  
            }
        }
        // The keto sum counts in full only with no aromatic or semiaromatic atom within distance 3
        // and keto4 >= 2, or none within 5 and keto4 + keto6 >= 2. With no such atom and fewer
        // ketos it is dropped. Otherwise it is damped: sum -14.0 gives -14.0*0.1122-1.58 = -3.15.
        if(sum!=0.0) {
            if(!af4) {
               if(keto4>=2)
                  cyanoInc[atom]+=sum;   
               else {
                  if(!af6) {
                     if((keto4+keto6)>=2)
                         cyanoInc[atom]+=sum;                
                  } else
                     cyanoInc[atom]+=sum*0.1122-1.58;                  
               } 
            } else
               cyanoInc[atom]+=sum*0.1122-1.58;                                                   
        }
        // The distance-3 term is added whatever the keto result, +8.5 per match.
        cyanoInc[atom]+=inc;
    }
        
    private boolean isDbKetoLike(int ai,int[] u) {
        int c=0;
        for(int i=0;i<u.length;i++)
            if(u[i]==ai) c++;
        if(c>1) return true;
        return false;
    }
    
    /**
     * True when aa has a double-bonded neighbour other than a.
     */
    private boolean isAlternateDBond(int a,int aa) {
        int nb,ac=mol.getAtomCount();
        for(int i=0;i<cHtab[aa].length;i++) {
           nb=cHtab[aa][i];
           if(nb<ac && nb!=a) {
             if(isDBonded(nb)) return true; 
           }
        }
        return false;
    }
    
    /**
     * True only when isnb is a direct neighbour of a.
     */
    private boolean isInPath(int a,int isnb) {
        int nb,ac=mol.getAtomCount();
        for(int i=0;i<cHtab[a].length;i++) {
           nb=cHtab[a][i];
           if(nb<ac && nb==isnb) {
             return true; 
           }
        }
        return false;
    }
}
