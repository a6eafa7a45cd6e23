package beldetia.calculations;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public final class Tautomerization {

Molecule oMol;
Molecule fMol;

int[][]cHtab;
int[] Acceptors;
int[] Donors;
int dCount;
int aCount;
int atomCount;
int[][] di;
int[] delocAble;
int[][] initBonds;
int[]initCharge;
int[] initHCount;
int[] initRCount;
int[] protonC;
int[] heteroD;
int[]heteroA;
boolean[] forcedA;
boolean genericCalc;

int actAtomIndx;
int actBType;
int actDon;
int actAcc;
int actCDonor;


/**
 * Requires any = di[XH][2] with di[any][2] == araC, and both bonds to any of type 4.
 */
private boolean isTauPathAllowed_3(int XH, int araC){

    int any = di[XH][2];
    if(!isArA(any)) return false;
    if(araC != di[any][2]) return false;
    if(getBond(fMol, araC, any, false).getType()!=4) return false;
    if(getBond(fMol, XH, any, false).getType()!=4) return false;
    if(isDBondedExactly(araC)){
       // Y is read from actAtomIndx straight after isDBondedExactly(araC). A call placed between
       // them could overwrite it. The same holds for Z1 below.
       int Y = actAtomIndx;
       if(!isArA(Y)){
          if(forcedA[any]){
             if(protonC[Y] == 6 && protonC[any] == 6) return false;
          }else{ // not forcedA
             if(isJumperCarbon(any)){
                if(protonC[Y] == 6) return false;
             }else{ // not jumper
                if(!isDBondedExactly(any))return false;
                int Z1 = actAtomIndx;
                if(!isDonorNbExist(Z1)) return false;
                if(protonC[Y] == 6 && protonC[actDon] == 6) return false;
             }
          }
       }
    }
    return true;

}

/**
 * First tries the path through di[araAcc][2]. Only if that fails, and araAcc is aromatic, does it
 * retry through a second neighbour. That neighbour must be on a type 4 bond with the same
 * di[..][1] value.
 */
private boolean isTauPathAllowed35_A(int araAcc, int araC){
int accNb1 = di[araAcc][2];
boolean r = isTauPathAllowed35(araAcc, araC, accNb1);
if(!r){
  if(isArA(araAcc)){
    int accNb2 = getNb(araAcc, accNb1);
    if(accNb2 != -1){
      if(getBond(fMol, accNb2, araAcc, false).getType() ==4){
        if(di[accNb2][1] == di[accNb1][1]){
           r = isTauPathAllowed35(araAcc, araC, accNb2);
        }
      }
    }
  }

}
return r;
}

private boolean isTauPathAllowed35(int araAcc, int araC, int ara1){
   // ara ara alpha ara (2,3) path
   int ara2 = di[ara1][2];
   int ara3 = di[ara2][2];
   if(isArA(ara1)){
      if(isArA(ara2)){
        if(isArA(ara3)){

           if(getBond(fMol, ara1, ara2, false).getType() != 4) return false;
           if(getBond(fMol, ara3, araC, false).getType() != 4) return false;
           int t = getBond(fMol, ara2, ara3, false).getType();
           // Only bond types 4 and 1 between ara2 and ara3 continue. A type 1 bond is rejected
           // only when the nested checks end in a mismatch.
           switch (t){
           case 4:
           break;
           case 1:
              if(!isJumperCarbon(ara2)){
              if(!isBetaAliDonOnAlphaAraExist(araAcc, ara1)){
              if(!isJumperNbExist(ara2, ara1, ara3)){
                 if(isAraDonorNbExist(araAcc, ara1)){
                    if(di[actDon][1] != di[araAcc][1]) return false;
                 }else{
                    if(!isDonor(ara1)) return false;
                    if(!isAraAccNbExist(araAcc, -1)) return false;
                    if(di[actAcc][1] != di[araAcc][1]) return false;
                 }
              }}}
           break;


           default: return false;
           }

           if(di[ara3][2] != araC) return false;
           if(isKetoAra(ara1)) return false;
           if(isKetoAra(ara2)) return false;
           if(isKetoAra(ara3)) return false;

           int tt = -1;
           // These checks apply only when araC is not forcedA. Otherwise the path is accepted once
           // the keto tests pass.
           if(!forcedA[araC]){
             if(isAcceptor(araAcc)){
                if(!forcedA[araAcc]) return false;
             }
             if(forcedA[araAcc]){
               if(!isBetaAliDonOnAlphaAraExist(araAcc, ara1)){
                 if(!isBetaAliAccOnAlphaAraExist(araAcc, ara1)){
                   if(isDBondedExactly(araC)){
                     // t now holds the partner found by isDBondedExactly(araC). The bond type
                     // stored in t by the switch above is no longer available below this line.
                     t = actAtomIndx;
                     if(t == ara3){
                       if(isDBondedExactly(ara2)){
                          tt = actAtomIndx;
                          if(tt != ara1) return false;
                          return true;
                       }else return false;
                     }
                     tt = getNb(ara1, ara2, araAcc);
                     if(tt == -1) return false;
                     if(isDBondedExactly(tt)){
                        MolBond b =  getBond(oMol, t, tt, false);
                        if(b!= null){
                          if(b.getType()==1) return true;
                       }
                       return false;
                     }

                     return false;
                   }
                   return false;
                 }
                 if(forcedA[actAcc]) return true;
                 return false;

               }


             }
           }
           return true;
         }
      }
   }
   return false;

}

private boolean isTauPathAllowed36(int araAcc, int araC){
   // ara ara alpha ara (2,3) path



   int ara1 = di[araAcc][2];
   // The atom two steps along di from araAcc must be a non-aromatic donor, joined by single bonds
   // to aromatic atoms on both sides.
   int DON = di[ara1][2];
   int ara3 = di[DON][2];
   if(!isDonor(DON))return false;
   if(isArA(ara1)){
      if(!isArA(DON)){
         if(isArA(ara3)){
           if(getBond(fMol, ara1, DON, false).getType() != 1) return false;
           if(getBond(fMol, DON, ara3, false).getType() != 1) return false;
           if(di[ara3][2] != araC) return false;
           if(isKetoAra(ara1)) return false;
           if(isKetoAra(DON)) return false;
           if(isKetoAra(ara3)) return false;
           return true;
         }
      }
   }
   return false;
}

/**
 * True when a non-aromatic neighbour is joined to ai by a type 2 bond. Neighbour indices at or
 * above the atom count are skipped.
 */
private boolean isKetoAra(int ai){
int ac = fMol.getAtomCount();
for(int i=0; i<cHtab[ai].length; i++){
 int z =cHtab[ai][i];
 if(z<ac){
 if(!isArA(z)){
  if(getBond(fMol, z, ai, false).getType()==2){
   return true;

  }
 }
 }
}
return false;
}



/**
 * Returns di[dNb][2] only when that atom's own entry at [2] is aNb; otherwise returns -1.
 */
private int getCommon(int dNb, int aNb){
int common = di[dNb][2];
if(di[common][2] == aNb) return common;
return -1;
}



private int getR(int araC){
int ac = fMol.getAtomCount();
for(int i=0; i<cHtab[araC].length; i++){
 int z =cHtab[araC][i];
 if(z<ac){
 if(!isAraBondExist(fMol, araC, z, false)){
   // not an aromatic (1.5) bond
   if(actBType == 1){
   return z;}
 }
 }
}
return -1;}

private int getAra(int AliC){
int ac = fMol.getAtomCount();
for(int i=0; i<cHtab[AliC].length; i++){
 int z =cHtab[AliC][i];
 if(z<ac){
 if(isArA(z)){
   return z;
 }
 }
}

return -1;
}

private int getAraOnDist(int AliC, int d){
int ac = fMol.getAtomCount();
for(int i=0; i<cHtab[AliC].length; i++){
 int z =cHtab[AliC][i];
 if(z<ac){
 if(isArA(z) && di[z][1] == d){
   return z;
 }
 }
}

return -1;
}


private boolean isFixedBond(int donNb, int don){
  // det. forced arc
  if(isDBonded(donNb)){
    if(isAraAccNbExist(donNb, actAtomIndx))return false;
    if(isAraDonNbExist(donNb, don))return false;

        // actAtomIndx is expected to still hold the partner found by isDBonded(donNb), so the two
        // calls above must leave it unchanged.
        if(isInertAraExist(actAtomIndx, donNb)) return true;
  }
  return false;
}


/**
 * True as soon as an aromatic neighbour other than donNb, on an aromatic bond, has delocAble not
 * equal to 1 or has a non-delocAble aromatic neighbour of its own.
 */
private boolean isInertAraExist(int ai, int donNb){
for(int i=0; i<cHtab[ai].length; i++){
 int nb = cHtab[ai][i];
 if(nb>=atomCount) continue;
 if(isArA(nb) && nb!= donNb){
   if(isAraBondExist(fMol, nb, ai, false)){
     if(delocAble[nb] !=1) return true;
     if(!isDelocAbleAraNbExist(nb,ai)) return true;
   }
 }
}
return false;
}

/**
 * Also true when ai has no aromatic neighbour on an aromatic bond besides ref.
 */
private boolean isDelocAbleAraNbExist(int ai, int ref){
for(int i=0; i<cHtab[ai].length; i++){
 int nb = cHtab[ai][i];
 if(nb>=atomCount) continue;
 if(isArA(nb) && nb!= ref){
   if(isAraBondExist(fMol, nb, ai, false)){
     if(delocAble[nb] !=1) return false;
   }
 }
}
return true;
}

private boolean isAraKeto(int ai){
 // isDBonded means: aromatic  atom is attached to sp2
 if(isDBonded(ai)&& !isArA(actAtomIndx)) return true;
 return false;
}

private boolean isAraKeto2(int ai){
 // isDBonded means: aromatic  atom is attached to sp2
 // the sp2 is also aromatic
 if(isDBonded(ai)&& isArA(actAtomIndx)) return true;
 return false;
}

private boolean isAliDonOpen(int araDA, int target){
 if(target==-1)return false;
 if(araDA ==-1) return false;

 // Only a donor at distance 2, or an acceptor at distance 2 or 4, can open a path. Any other case
 // gives false.
 if(isDonor(araDA)){
    if(di[araDA][1] == 2){
       if(isTauPathAllowed_88(araDA, target)) return true;
    }
 }else if(isAcceptor(araDA)){
    if(di[araDA][1] == 2){
       if(isTauPathAllowed_89(araDA, target)) return true;
    }else if(di[araDA][1] == 4){
       if(isTauPathAllowed63(araDA, target)) return true;
    }
    return false;
 }else{ // isn't donor or acceptor!
    return false;
 }


 return false;
}


private boolean isAraAccOpen(int acc, int target){

 // Without genericCalc every acceptor counts as open.
 if(!genericCalc){
    return true;
 }

 // With no target, the result depends on the path to actCDonor when one is set; otherwise the
 // acceptor is open.
 if(target ==-1) {
  if(actCDonor!=-1){
    if(isTauPathAllowed11(acc,actCDonor)) return true;
    return false;
  }
  return true;

 }




if(isAcceptor(acc)){

      if(isArA(acc)){
         if(di[acc][1]==4){

         if(isAcceptor(target)) return true;
           if(isTauPathAllowed35_A(acc, target)) return true;
           if(isTauPathAllowed36(acc, target)) return true;
           return false;
         }else{
         if(di[acc][1]==2){ //distance=2
          if(!isTauPathAllowed3(acc, target)) return false;
          if(!isTauPathAllowed53(acc, target, di[acc][1])) return false;
         }
         }
      }else{
        if(!isDBonded(acc)){
          return false;
        }else{
            // actAtomIndx is the double bonded partner found by isDBonded
            if(di[actAtomIndx][1] > di[acc][1]){
              if(forcedA[acc]){

               if(di[acc][1]==4){

                if(isTauPathAllowed85(acc, target)) return true;
                if(isTauPathAllowed86(acc, target)) return true;
                if(isTauPathAllowed_85(acc, target)) return true;
                if(isTauPathAllowed80(acc, target)) return true;
                if(isTauPathAllowed83(acc, target)) return true;
               }
              }else{
               if(di[acc][1]==4){
                if(isTauPathAllowed82(acc, target)) return true;
                if(isTauPathAllowed81(acc, target)) return true;

                if(!isTauPathAllowed80(acc, target)) return false;

               }
              }
              if(di[acc][1]==2){
               if(forcedA[acc]){
                if(isTauPathAllowed12(acc, target)) return true;
               if(isTauPathAllowed87(acc, target)) return true;
               if(isTauPathAllowed88(acc, target)) return true;
              }
              }
              return false;
            }else{
               if(forcedA[acc]){
                  if(di[acc][1]==4){ //no 1.3 path
                    if(isTauPathAllowed_51(acc, target)) return true;
                    if(isTauPathAllowed83(acc, target)) return true;

                    if(isTauPathAllowed84(acc, target)) return true;

                    if(acc == 11){
                       int i = 5;
                    }
                    if(isTauPathAllowed_99(acc, target)) return true;


                    if(!isTauPathAllowed(acc, target)) return false;
                    if(!isTauPathAllowed50(acc, target)) return false;
                    if(!isTauPathAllowed_99(acc,di[acc][2], target)) return false;
                    return false;

                  }else if(di[acc][1]==2){//ac-ara = 2
                    if(isTauPathAllowed40(acc, target)) return true;
                    if(isTauPathAllowed41(acc, target)) return true;
                    if(isTauPathAllowed_60(target, acc)) return true;

                      return false;
                  }
               }else{
                if(forcedA[acc]) return false;
                 // not forced acc
                 if(di[acc][1]==4){
                  // ac =4
                     if(!isTauPathAllowed55(acc, target)) return false;
                 }else return false;
               }
            }


        }
      }
}



// Anything not rejected above, including atoms that are not acceptors, counts as open.
return true;
}


private boolean isHDonDonExist(int ai, int ref){


 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isHeteroDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;

      if(isDonor(nnb) && nnb != ai) return true;
      if(forcedA[nnb] && nnb != ai) return true;
     }
  }
 }
 return false;
}

private boolean isHDonAccExist(int ai, int ref){
 // Both results are reset to -1 first. On a false result actDon may still hold the last hetero
 // donor scanned, while actAcc stays -1.
 actDon =-1;
 actAcc =-1;
 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isHeteroDonor(nb) && nb!=ref){
    actDon=nb;
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;
      if(isAcceptor(nnb) && nnb != ai) {
        actAcc = nnb;
        return true;}
     }
  }
 }
 return false;
}

private boolean isDonForcedAExist(int ai, int ref){
 // Clears actDon and actAcc even though this method sets neither, so callers read -1 after it.
 actDon =-1;
 actAcc =-1;
 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;
      if(forcedA[nnb] && nnb != ai) return true;
     }
  }
 }
 return false;
}


private boolean isDonDonOrDonForcedAExist(int ai, int ref){
 // As above, actDon and actAcc are only cleared here, never set.
 actDon =-1;
 actAcc =-1;
 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;

      if(forcedA[nnb] && nnb != ai) return true;
      if(isDonor(nnb) && nnb != ai) return true;
     }
  }
 }
 return false;
}

private boolean isDonDonExist(int ai, int ref){

 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;

      if(isDonor(nnb) && nnb != ai) return true;
     }
  }
 }
 return false;
}

private boolean isDonHDonExist(int ai, int ref){

 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;

      if(isDonor(nnb) && nnb != ai && protonC[nnb] != 6) return true;
     }
  }
 }
 return false;
}

/**
 * A donor counts as hetero only when its protonC value is not 6.
 */
private boolean isHeteroDonor(int y){

  if(protonC[y] != 6){
  if(isDonor(y)){
     return true;
  }
  }
 return false;
}

private boolean isInvertableAcc(int db_a){
   if(forcedA[db_a]) return true;
   return false;
}

private boolean isAraBondExist(Molecule m, int a1, int a2, boolean takeExpHShift){
 MolBond mb = getBond(m, a1, a2, takeExpHShift);

         if(mb == null) return false;
       int bt = mb.getType();
       if(bt==4){
       // actBType changes only when the bond exists and is not type 4. getR reads it right after a
       // false result, and a missing bond leaves the previous value in place.
       return true;}else{actBType = bt; return false;}

}


private boolean isBetaDonorOnAlphaAraExist(int target, int accNb){

for(int i=0; i<cHtab[target].length; i++){
 int nb = cHtab[target][i];
 if(nb>= atomCount) continue;
 if(isArA(nb)){
 if(isAraBondExist(fMol, nb, target, false)){
   int donNb = getDonorNb(nb, target);
   if(donNb != -1){
     if(!isFixedBond(donNb,-1)) return true;
   }
 }
 }
}
return false;


}

private boolean isBetaDonorOnAlphaAliExist(int ai, int ref){
for(int i=0; i<cHtab[ai].length; i++){
 int nb = cHtab[ai][i];
 if(nb>= atomCount) continue;
 if(!isArA(nb) && nb != ref){
     int donNb = getDonorNb(nb, ai);
     if(donNb != -1){
       if(!isFixedBond(donNb,-1)) return true;
     }
 }
}
return false;
}




/**
 * Returns the first neighbour in cHtab order, other than ref, that is a donor or a jumper carbon,
 * or -1 if there is none.
 */
private int getDonorNb(int ai, int ref){
   int L = cHtab[ai].length;
   for(int i=0; i<L;i++){
   int nb =cHtab[ai][i];
   if(nb >= atomCount) continue;
   if(nb != ref){
     if(isDonor(nb)) return nb;
     if(isJumperCarbon(nb)){
        return nb;
     }
   }}
   return -1;


}

/**
 * Returns the first acceptor neighbour other than ref1 and ref2, or -1 if there is none.
 */
private int getAcceptorNb(int ai, int ref1, int ref2){
   int L = cHtab[ai].length;
   for(int i=0; i<L;i++){
   int nb =cHtab[ai][i];
   if(nb >= atomCount) continue;
   if(nb != ref1)
   if(nb != ref2)
   if(isAcceptor(nb))return nb;
   }
   return -1;
}

private boolean isHeteroDCorrect(int ai){
 for(int i=0; i<heteroD.length;i++){
  if(heteroD[i] == ai) return true;
 }
 return false;
}

private boolean isHeteroACorrect(int ai) {
 for(int i=0; i<heteroA.length;i++){
  if(heteroA[i] == ai) return true;
 }
 return false;
}

/**
 * True only when every initial bond is 1 and the atom has a nonzero H count, R count or charge. An
 * atom with no initial bonds gives false.
 */
private boolean isSingleBondedAlphaAtom(int a){
 boolean c = false;
 for(int i=0; i<initBonds[a].length;i++){
   if(initBonds[a][i] != 1) return false;
 if(initHCount[a]!=0 || initRCount[a] !=0 || initCharge[a]!=0){
   c=true;
 }
 }
 if(c==true) return true;
return false;
}

private boolean isBetaAcceptor(int a){
 boolean cond1 = false;
 for(int i=0; i<cHtab[a].length;i++){
   int nb = cHtab[a][i];
   if(nb>=atomCount) continue;

   if(isDBonded(nb)){
     cond1 = true;
   }else{
     if(isDonor(nb) || isAcceptor(nb)){
       cond1= true;
     }
   }


   // cond1 is not reset per neighbour, so once one neighbour sets it, every later neighbour also
   // takes this branch.
   if(cond1){

     for(int j=0; j<cHtab[nb].length;j++){
      int nnb = cHtab[nb][j];
      if(nnb>=atomCount) continue;
      if(nnb == a)continue;
       if(isAcceptor(nnb)) return true;

       if(isArA(nb) && isArA(nnb)){
         if(getBond(nb, nnb).getType()==2){
           // ara ara doublebond is allowed here
           if(protonC[a]!=6) return true;
           if(protonC[nnb]!=6) return true;
         }
       }else if(isArA(nnb) && getBond(nb, nnb).getType()==2){
         return true;
       }
     }
   } else{
    // ara -R

     if(isArA(nb)){
        if(!isSingleBondedAlphaAtom(nb))return true;
     }
   }
 }
 return false;
}

private void excludeLoneDA(){
   int k=0;
   // t has atomCount slots and is reused for acceptors after the donors are copied out. So dCount
   // and aCount must each be at most atomCount.
   int t[] = new int[atomCount];
   for(int i=0; i<dCount; i++){
     int a = Donors[i];
     boolean find =false;
     for(int j=0; (j<cHtab[a].length) && !find; j++){
      int nb = cHtab[a][j];
      if(nb >= atomCount) continue;
      if(isDonor(nb) || isAcceptor(nb) || isExcludedAtom(nb)){
       find = true;
       t[k] = a;
       k++;
      }
     }
   }
   // The inner loop stops at the first qualifying neighbour, so each atom is copied to t at most
   // once, k never exceeds the old count, and order is kept. Example: Donors {3, 7, 9} where only
   // 7 has a donor, acceptor or excluded neighbour gives Donors {7} and dCount 1.
   dCount = k;
   Donors = new int[dCount];
   for(int i=0; i<dCount; i++){
     Donors[i] = t[i];
   }

   k=0;
   for(int i=0; i<aCount; i++){
     int a = Acceptors[i];
     boolean find =false;
     for(int j=0; (j<cHtab[a].length) && !find; j++){
      int nb = cHtab[a][j];
      if(nb >= atomCount) continue;
      if(isDonor(nb) || isAcceptor(nb) || isExcludedAtom(nb)){
       find = true;
       t[k] = a;
       k++;
      }
     }
   }
   aCount = k;
   Acceptors = new int[aCount];
   for(int i=0; i<aCount; i++){
     Acceptors[i] = t[i];
   }

}


}
