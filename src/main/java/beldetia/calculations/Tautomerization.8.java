package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public final class Tautomerization {

    Molecule mol;
    Molecule oMol;

    private Charge charge;

    private RingAnalyzer rings;

    // neighbour table
    int[][] cHtab;

    // final table
    int[] Acceptors;
    int[] Donors;
    int dCount;
    int aCount;

    int atomCount;
    // delta refining
    int[][] di;

    /**
     * a: sp3 nonaromatic atom's D, A property V.=-1 if nbcount >atm donors or atm accp V.=1 if atm is
     * unsaturated and contains acidic hydrogen atom.
     */
    int[] delocAble;

    // neigbourcount
    int[] nbCount;

    // protonsCount
    int[] protonC;

    /**
     * delocability of a root atom flag
     */
    boolean restrict;

    // it is equal zero if the atom isn't member of the aromatic island
    // otherwise each kind of aromatic island has an own IslandIndex
    int[] IslandIndex;

    // num.of excluded aromatic atoms
    int exclAra;

    // it contains the excluded aromatic atoms
    int[] exAra;

    // equals to -1 ( if it is not donor ) or 7 or 8 ( which is the number of 
    // protons to be put on it )
    int[] heteroD;

    // equals to -1 ( if it is not an Ij accp ) or 7 or 8 ( which is the number of 
    // protons to be put on it )
    int[] heteroA;

    /**
     * forced Acceptors: it is equal to true if it loses its proton and true any rules
     */
    boolean[] forcedA;

    int islandCount;

    /**
     * generic calc flag
     */
    boolean genericCalc;

    // for step #3 search
     int actAtomIndx;

    /**
     * Aromatic non-carbon neighbour marked by isAcorDonNbExist, -1 if none
     */
    int actInertAraX;

    

    // if an atom is donor or not ?
    int actDon;

    // normal off-electron bonding atoms
    int[] vv;


    //--  electron bookkeeping parameters --

    // ulin C (-)
    int araCpCount;

    // ara non-c with charge (-)
    // equals to sp3 & sp2 focalpoint
    int araXCount;

    // terminal non-carbons (X)
    int araTXCount;

    // exocyclos bond types
    int araExoDbCount;

    // ara atom cros join
    int araCrCount;

    // ara exocyclos bond types
    int araExoSgCount;

    // ara jumper line center atom
    int araJCCount;



    //--------------------------
    //BOOKKEEPING functions for KEKKUL formula
    //-------------------------



    private int getBondingElectronCount(int rIndex){
        
        int sing=0;
        int doub=0;
        int trip=0;
        int bt;
        int kInc=0;

        int islandAraCount;
        // This call must come before the kInc formula, since it fills the X, C+, cross, terminal
        // and jumper counters that the formula reads.
        islandAraCount=getIslandAraCount(rIndex);

        // These are reset here because isElectronCountContributor increments them while the loop
        // below runs.
        araExoDbCount=0;
        araExoSgCount=0;

        for (int aind = 0; aind < atomCount; aind++) {
            if (IslandIndex[aind] == rIndex) {
                for (int kk = 0; kk < cHtab[aind].length; kk++) {
                    int nb = cHtab[aind][kk];
                    if (nb < atomCount) {
                        if (IslandIndex[nb] == rIndex) {
                            bt = getBond(nb, aind).getType();
                            // This call counts exocyclic single and double bonds as a side effect,
                            // besides filtering the bond.
                            if (isElectronCountContributor(nb, aind,rIndex)) {
                                switch (bt) {
                                    case 1:
                                        sing++;
                                        break;
                                    case 2:
                                        doub++;
                                        break;
                                    case 3:
                                        trip++;
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // bookkeeping using Kekkul formula:
        // +3*ar#
        // -X (aromatic non-C and aromatic C with negative charge)
        // -C_lin+ (linear aromatic C with positive charge)
        // +C_crossJ (cross junction atoms)
        // +2*exocyclic double bonds
        // +exocyclic single bonds
        // -terminal non-C
        // -jumper carbons

        kInc=0;
                kInc = 3 * islandAraCount;
                kInc = kInc
                        - getIslandAraXCount()
                        - getIslandAraCplusCount()
                        + getIslandAraCrossCount()
                        + 2 * getIslandAraExoDbCount()
                        + getIslandAraExoSgCount()
                        - getIslandAraTXCount()
                        - getIslandAraJumperCarbonCount();

                int sumE=kInc+sing+2*doub+3*trip;
                // Bonds inside the island are met once from each end, so sing, doub and trip each
                // count every bond twice. An odd total is rounded down to the next even number,
                // e.g. 13 becomes 12.
                if (isOddNumber(sumE)){
                   sumE=sumE-1;
                }


        return sumE;
    }


    private int getIslandAraCount(int rIndex){
        int c=0;
        int i,y,t;
        int ac=oMol.getAtomCount();
        int chg,pc;
        int araX=0;
        int araCp=0;
        int araCr=0;
        int araTX=0;
        int araJC=0;
        for (i=0;i<ac;i++){
            if (isArA(i))
                if (IslandIndex[i]==rIndex){
                    c++;
                    // Atoms with exactly one double bond are sorted only by island neighbour
                    // count: 3 makes a cross junction and 1 makes a terminal atom. Other atoms are
                    // sorted by element and charge.
                    if (!isDBondedExactly(i)){
                        chg=oMol.getAtom(i).getCharge();
                        pc=oMol.getAtom(i).getAtno();
                        if ((pc!=6))
                            {
                                araX++;
                                if (isTerminalAraX(i,rIndex)) araTX++;
                            }
                        else
                        if ((pc==6)&&(chg==-1))
                            {
                                araX++;
                                t=getIslandNbCount(i,rIndex);
                                if (t==3) araCr++;
                                if (t==1) araJC++;
                            }
                        else
                        if ((pc==6)&&(chg==1))
                            araCp++;
                    }
                    else{
                        y=getIslandNbCount(i,rIndex);
                        if (y==3) araCr++;
                        else
                        if (y==1) araTX++;
                            }
                 }
        }

        setIslandAraXCount(araX);
        setIslandAraTXCount(araTX);
        setIslandAraCplusCount(araCp);
        setIslandAraCrossCount(araCr);
        setIslandAraJumperCarbonCount(araJC);

        return c;

    }


    private boolean isTerminalAraX(int ai, int rIndex){
        int t;
        t=getIslandNbCount(ai,rIndex);
        if (t==1) return true;
        return false;
    }


    private int getIslandNbCount(int ai, int rIndex){
        int v=0;
        int nb,i,ac;
        ac=oMol.getAtomCount();
            for (i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            // Table entries at or above the atom count are skipped. With rIndex 0 this counts
            // neighbours outside every island.
            if (nb<ac){
                if (IslandIndex[nb]==rIndex){v++;}
            }
        }
            return v;
    }

    private void printKekkuleBookkeeping(int iac, int sing, int doub, int trip){
        // P R I N T : just displaying kekule electron bookkeeping

        System.err.println("ARA Count = "+ iac);
        // This only writes to standard error and changes no field.
        int kInc = 3*iac;
        System.err.println("3times ara count = "+kInc );

        System.err.println("SINGLE BOND INC. (R-R)=" + sing);
        System.err.println("DOUBLE BOND INC. (R=R) ="+2*doub);
        System.err.println("TRIPLE BOND INC. (RR) ="+3*trip);

        System.err.println("ARAX (-LP)= -"+araXCount);
        System.err.println("ARATX INC.= -"+araTXCount);
        System.err.println("ARACP= -"+ araCpCount);

        System.err.println("EXO.DB.COUNT (ARA=R) INC.= "+ araExoDbCount);
        System.err.println("ARA4= "+ araCrCount);
        System.err.println("EXO.SG.COUNT (ARA - R) INC.= "+ araExoSgCount/2);
        System.err.println("ARA JUMPER COUNT INC.= "+ araJCCount);
    }


    private void setIslandAraCrossCount(int araCr){
        araCrCount=araCr;
    }

    private void setIslandAraXCount(int araX){
        araXCount=araX;
    }

    private void setIslandAraTXCount(int araTX){
        araTXCount=araTX;
    }



    private void setIslandAraJumperCarbonCount(int araJC){
        araJCCount=araJC;
    }

    private int getIslandAraJumperCarbonCount(){
        return araJCCount;
    }

    private int getIslandAraXCount(){
        return araXCount;
    }

    private void setIslandAraCplusCount(int araCp){
        araCpCount=araCp;
    }

    private int getIslandAraCplusCount(){
        return araCpCount;
    }

    private int getIslandAraCrossCount(){
        return araCrCount;
    }

    private int getIslandAraExoDbCount(){
        // Each exocyclic bond is seen from both of its atoms in getBondingElectronCount, so
        // halving gives one count per bond. Ten directed sightings give 5.
        return araExoDbCount/2;
    }

    private int getIslandAraExoSgCount(){
        return araExoSgCount/2;
    }

    private int getIslandAraTXCount(){
        return araTXCount;
    }



    private boolean isElectronCountContributor(int a1, int a2, int rIndex){
        int x;
        // The bond type is taken from mol rather than from oMol. Type 4 (aromatic) never
        // contributes.
        x=getBondType(getBond(mol, a1,a2, true));
        if (x==4)return false;

        if (x==2){
            // joining: a1 and a2

            // both of them is Ar ?
            if( (isArA(a1)) && (isArA(a2)) ) {
                    return false;
            }else if ( (isArA(a1)) || (isArA(a2)) ) {araExoDbCount++;return false;}
        }
        else
        if (x==1){
            // both of them are joining exocyclos: no contribution here
            if( (isArA(a1)) && (isArA(a2)) ) {
                    return false;
            }else if ( (isArA(a1)) || (isArA(a2)) ) {araExoSgCount++;return false;}

        }

            return true;
    }

    private MolAtom[] getIslandMolAtoms(int indx){
        int i,c,k;
        MolAtom[] y;
            c=0;
            for (i=0;i<atomCount;i++){
                if (IslandIndex[i]==indx) c++;
            }
        // Two passes are made, one to size the array and one to fill it in atom order. An island
        // with no atoms gives an empty array.
        y=new MolAtom[c];   
        k=0;
            for (i=0;i<atomCount;i++){
                if (IslandIndex[i]==indx) {y[k]=oMol.getAtom(i);k++;}
            }
        return y;
    }


    boolean aromatizalj=true;



    private void setAnyBondType(){
    
        MolAtom a;
        MolAtom aa;
        int  i, indx,j,aindx;
        MolBond actBond;

        // Aromatization runs before any bond type is rewritten below. runSpecificDearomatization
        // then acts on the result.
        if (aromatizalj)
            oMol.aromatize(2);


        // clear any bond in any island 
        for (indx=0;indx<islandCount;indx++){

            // is dearomatizing
            for (i=0;i<atomCount;i++){
                // Islands are numbered from 1, and 0 means no island, so island indx is stored as
                // indx+1. Bonds with both ends in the island become type 0 (any).
                if (IslandIndex[i]==indx+1){
                    a=oMol.getAtom(i);

                    for (j=0;j<a.getBondCount();j++){
                        actBond=a.getBond(j);
                        aa=actBond.getOtherAtom(a);
                        aindx=oMol.indexOf(aa);

                        if (IslandIndex[aindx]==indx+1)
                            actBond.setType(0);
                    }
                }

                else


                // any parent atom ?
                if (isArA(i)){
                // protonC holds atomic numbers, so 6 is carbon. Aromatic atoms outside the current
                // island are revisited on every island pass.
                if (protonC[i]!=6){
                    if (isParDearaAtom(i)){
                        a=oMol.getAtom(i);
                        for (j=0;j<a.getBondCount();j++){
                            actBond=a.getBond(j);
                            aa=actBond.getOtherAtom(a);
                            aindx=oMol.indexOf(aa);
                            if (isArA(aindx)) {
                                actBond.setType(1);
                                if (getBond(mol, i,aindx, true).getType()==4) ;
                            }
                        }

                    }
                }
                else{
                    setFalseAraJumperCarbon(i);
                }
                }
 
            }
       
        }



        runSpecificDearomatization(oMol);

        
        return ;
    }


    private boolean isAnyBonded(int ai){
        MolAtom a;
        int j;
        MolBond b;
        a=oMol.getAtom(ai);
        for (j=0;j<a.getBondCount();j++){
            b=a.getBond(j);
            // Type 0 is the "any" bond set by setAnyBondType.
            if (b.getType()==0) return true;
        }

        return false;
    }


    private boolean isParDearaAtom(int i){
        boolean c=false;
        // Only N, O or S atoms marked non-delocable qualify, and only when some neighbour lies in
        // an island.
        if (protonC[i]==7){
                if (delocAble[i]==-1) c=true;}
        else if (((protonC[i]==8))||((protonC[i]==16))){
            if (delocAble[i]==-1) {c=true;}
        }

        if (c){
            if (isNbIslandMember(i))
                return true;
        }
        return false;
    }

    private boolean isNbIslandMember(int ai){
        int i;
        int nb,ac;
        ac=oMol.getAtomCount();
        for (i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            if (nb<ac){
                if (IslandIndex[nb]!=0) return true;
            }
        }
        return false;
    }


    private void excludeSaturatedAliCarbonDonors(){
        int i,a,j;
        int[] td=null;
        // Sized by atomCount because the filtered list can never be longer than that.
        td=new int[atomCount];
        j=0;
        for (i=0;i<dCount;i++){
            a=Donors[i];
            if (!isArA(a)){
                if (protonC[a]==6){
                    // A non-aromatic carbon with four table neighbours is saturated. It is dropped
                    // and marked non-delocable, while every other donor keeps its order.
                    if (cHtab[a].length!=4){
                        td[j]=a;
                        j++;
                    }
                    else{
                        // important setting
                        // this can't be donated up: saturated aliphatic carbon donor
                        delocAble[a]=-1;
                    }
                }
                else{td[j]=a;j++;}
            }
            else{td[j]=a; j++;}
        }
            dCount=j;
            Donors=null;
            Donors=new int[dCount];
            for (i=0;i<dCount;i++) Donors[i]=td[i];
        
    }

    private void createSaturatedAliCarbonDonors(){
            int i,t,j,v;
            int[] td=null;
            int[] z=new int[4];
            boolean find;

            td=new int[atomCount];
            j=0;

            // Donors is rebuilt from scratch over all atoms, not filtered from the previous list.
            for (i=0;i<atomCount;i++){
                // just select normal donors for chemical core
               if (isDonor(i)){
                   td[j]=i;
                   j++;
               }
               else
                // C of CH, CH2,CH3 joining to Hetero Acceptor or exoD atom
                // is excluded from donor list if it has not Hetero acceptor
                // as 2nd neighbour
                if ((protonC[i]==6)&&(cHtab[i].length==4)&&(isHExist(i))){
                    // The plain path search runs unrestricted. Only the isomer retry for ring
                    // atoms sets restrict.
                    restrict=false;
                    calcDelocPath(i,-1,-1);

                    t=getUnsaturatedBondCount(i);
                    if (isHeteroAcceptorExist(t,i)){
                        td[j]=i;
                        delocAble[i]=1;
                        j++;
                        continue;
                    }

                    // try isomers for CH and CH2 atoms
                    if (rings.isInRing()[i]){
                        // search again on isomer forms
                        restrict=true;
                        z=getNbSphereAtoms(nbCount[i]);
                            find=false;
                            // The search stops at the first ring neighbour that yields a hetero
                            // acceptor, so an atom is added to Donors at most once.
                            for (v=0;(v<4)&&(!find);v++)
                            {
                            // Unused slots of z hold -1.
                            if (z[v]!=-1){
                            if (rings.isInRing()[z[v]]){
                                calcDelocPath(i, z[v],i);

                                t=getUnsaturatedBondCount(i);
                                    if (isHeteroAcceptorExist(t,i)){
                                        td[j]=i;
                                        delocAble[i]=1;
                                        j++;
                                        find=true;
                                    }
                            }
                            }
                        }
                    }
                }
            }

            // the new donors should build alone
            dCount=j;
            Donors=null;
            Donors=new int[dCount];
            for (i=0;i<dCount;i++) Donors[i]=td[i];
            
    }

    /**
     * Returns true if the bond between acc and its parent atom
     * in the delocalization path is higher than single.
     */

    private boolean isDBDirectionRight(int acc){
        int parent;
        // di[acc][2] holds acc's parent on the delocalization path.
        parent=di[acc][2];
        if (getBond(parent,acc).getType()>1) return true;
        return false;
    }


    //
    // This method deletes those Hetero Donor atoms
    // which cannot be used as hetero acceptor feedback base in any delocalization form
    // Call method after heteroD table
     private void excludeFalseHeteroDonor(){
         int a,j,i;
         int[] td=null;

           td=new int[atomCount];
           j=0;
           for (i=0;i<dCount;i++){
               a=Donors[i];
               // heteroD is read at the donor's position i in Donors, not at the atom index a.
               // heteroD must therefore be filled in the same order as the current Donors list.
               if (heteroD[i]!=-1)
                  {td[j]=a;j++;}
           }
           dCount=j;
           Donors=null;
           Donors=new int[dCount];
           for (i=0;i<dCount;i++) Donors[i]=td[i];


    }

    private void excludeFalseAli_ArAAcceptor(){
         int a,j,i;
          int[] ta=null;
         // drop excluded aromatic and aliphatic acceptors
       ta=new int[atomCount];
       j=0;
       for (i=0;i<aCount;i++){
            a=Acceptors[i];   
           if (isArA(a)){
               if (!isExclAra(a)){ta[j]=a;j++;}
           }
           else{
               if (!isExclAli(a)) {ta[j]=a;j++;}
           }
       }
       aCount=j;
       Acceptors=null;
       Acceptors=new int[aCount];
       for (i=0;i<aCount;i++) Acceptors[i]=ta[i];

    }

    // spec handle for donor ara atoms: mark exclarA
        // this method could use and add ara donors into the exclarA tab list
    private void excludeFalseHeteroAraAcceptor(){
         int a,j,i,k,h,ra,ri;
          int[] ta=null;
          int[] ea;
          int[] exa=null;
          boolean yy;
         // delete single bonded hetero of ARA
       ta=new int[atomCount];
       j=0;


       k=0;
       exa=new int[atomCount];
       // usedAra Refiner (flag table)
       int[] usedAra=new int[atomCount];
       // usedAra ensures each aromatic atom is decided once. A whole ring is marked as soon as any
       // member is handled, so its other members are skipped later.
       for (i=0;i<atomCount;i++) usedAra[i]=-1;

       for (i=0;i<aCount;i++){
            a=Acceptors[i];
            yy=false;

            if (isArA(a))
                yy=true;
            
            // heteroA is read at the acceptor's position i in Acceptors, not at the atom index.
            if ((yy)&&(heteroA[i]==-1)){
                
                // check across used ara value
                if (usedAra[a]==-1){
                    exa[k]=a;
                    k++;
                    usedAra[a]=1;
                }
            }else
            if (yy){
                // not single bonded ara hetero: if too need to check create points
                // two neigbour A and bidentate AA
                // check across used ara value
                if (usedAra[a]==-1){

                    // set the largest ara ring index (mark is done here)
                    ri=charge.getLargestAraRingIndex(a);


                    if (ri!=-1){
                        // if there is an acc or don feedback point for the ring
                        if (isAorDNbJoining(ri)){
                            for (h=0;h<charge.aAtoms[ri].length;h++){
                                ra=charge.aAtoms[ri][h];
                                // exclude single bonded
                                if (!singleBondedHeteroAra(ra)){
                                    if (usedAra[ra]==-1){
                                        if ((delocAble[ra]==1)&&(!isDonor(ra))&&(isAcceptor(ra))){
                                            ta[j]=ra;
                                            j++;
                                        }
                                    }
                                }
                                usedAra[ra]=1;
                            }
                        }else{
                            for (h=0;h<charge.aAtoms[ri].length;h++){
                                ra=charge.aAtoms[ri][h];
                                if (usedAra[ra]==-1){
                                    exa[k]=ra;
                                    k++;
                                }
                                usedAra[ra]=1;
                            }

                        }
                    }else{
                        // some aromatic donor or acceptor atom
                        if (usedAra[a]==-1){
                            if (( (!isDonor(a) ) ) && (isAcceptor(a)) ){
                                    ta[j]=a;
                                    j++;
                            }
                            usedAra[a]=1;
                        }
                    }


                }
            }
            else{
                // Non-aromatic acceptors are always kept here.
                ta[j]=a;j++;
                usedAra[a]=1;
            }
       }

       // When no atom was added to exa, both exAra and Acceptors stay unchanged. The old exAra
       // entries keep their places and the new ones follow, e.g. exclAra 2 and k 3 give a length
       // of 5 with new atoms at 2..4.
       if (k!=0){
            ea=new int[exclAra];
            for (i=0;i<exclAra;i++) ea[i]=exAra[i];
            exAra=null;
            exAra=new int[exclAra+k];
            for (i=0;i<exclAra;i++) exAra[i]=ea[i];
            for (i=exclAra;i<(exclAra+k);i++) exAra[i]=exa[i-exclAra];
            exclAra+=k;


           aCount=j;
           Acceptors=null;
           Acceptors=new int[aCount];
           for (i=0;i<aCount;i++) Acceptors[i]=ta[i];
        
         }
    }

    private boolean isNbAraRingExist(int ri, int[] u){
        int h,ra;
        for (h=0;h<charge.aAtoms[ri].length;h++){
            ra=charge.aAtoms[ri][h];
            if (u[ra]==1) return true;
        }
        return false;
    }

    private boolean singleBondedHeteroAra(int ra){
        int i,nb,ac,bt;
            // Only non-carbons qualify, and only if every bond to them is single. A carbon always
            // gives false.
            if (protonC[ra]!=6){
            ac=oMol.getAtomCount();
            for (i=0;i<cHtab[ra].length;i++){
            nb=cHtab[ra][i];
            if (nb<ac){
            bt=getBond(ra,nb).getType();
            if (bt!=1){ return false;}
            }}
            return true;
            }
    return false;
    }


         private boolean isAorDNbJoining(int riIndx){
        int i,ra;
        boolean cond;

        cond=false;
        for (i=0;i<charge.aAtoms[riIndx].length;i++){
            ra=charge.aAtoms[riIndx][i];
            // not in the same ring: it's an OK feedback point
            if (isAorDNbExist(riIndx,ra)) cond=true;else

            if ((protonC[ra])!=6){
                if (isDonor(ra)) cond=true;else
                if ((isAcceptor(ra))&&(forcedA[ra])) cond=true;
            }
            else{
                    // Carbon ring atoms can serve as feedback points only in a generic
                    // calculation.
                    if (genericCalc){
                        if (isForcedAraAtom(ra)) cond=true;else
                        if ((forcedA[ra])) cond=true;else
                        {
                            if ((protonC[ra])==6) if (isAcceptor(ra)) cond=true;

                        }
                    }

                }

            }
        return cond;
    }


    private boolean isForcedAraAtom(int ra){
        int i;
        for (i=0;i<vv.length;i++)
            if (vv[i]==ra) return true ;    
        return false;
    }


    // checks the neighbours of ai outside the ring for an acceptor or donor
    private boolean isAorDNbExist(int rIndex, int ai){
        int i,nb;

        for (i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            if (nb<atomCount){
                if (!isArA(nb))
                {
                    // A successful check records the neighbour through setActAtomIndex. Callers
                    // read it back from actAtomIndx.
                    if ( (isAcceptor(nb))||(isDonor(nb))  ) {setActAtomIndex(nb); return true;}
                }
                else

                    if (!isTheSameAraRing(rIndex,nb))
                    {
                        if ( (isAcceptor(nb))||(isDonor(nb))  ) {setActAtomIndex(nb); return true;}}


            }
        }
        return false;
    }



    /**
     * Returns true if a neighbour of ai other than ref is an acceptor or donor.
     * An aromatic non-carbon neighbour met on the way is stored in actInertAraX.
     */
    private boolean isAcorDonNbExist(int ai, int ref){
       int nb,i;

        // This is reset on each call. Only an aromatic non-carbon seen before any acceptor or
        // donor neighbour stays recorded, and the last such one wins.
        actInertAraX=-1;
        
        for (i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            if (nb<atomCount)
            if (nb!=ref)
            {
                if ((isAcceptor(nb))||(isDonor(nb))) return true;else

                    // let thru exa inert X
                 if (isArA(nb))
                     if (protonC[nb]!=6)
                         actInertAraX=nb;
            }
        }

        return false;
    }



    // focusing on exocyclo keto
    private boolean isExocyclicKeto(int a, int b){
        int bt;
        // non ring, non ara atom b doubly bonded to a
        if (!isArA(b)){
            if (!rings.isInRing()[b]){
                bt=getBond(a,b).getType();
                if (bt==2) return true;
            }
        }
        return false;
    }
    private boolean isTheSameAraRing(int ri, int ai){
        int i;
        // -1 means no ring, which never matches.
        if (ri==-1) return false;
        for (i=0;i<charge.aAtoms[ri].length;i++)
            if (charge.aAtoms[ri][i]==ai) return true;
        return false;
    }

    private boolean isDiBetaAliAraAccExist(int a){
        int Y;

        // it's disabled only if its araatom was joining exocyclic db bond
        // this is an exception 
        if (isArA(a))
            if (isDBondedExactly(a)   ) {
                    // This relies on actAtomIndx already holding the atom found by an earlier
                    // search call.
                    Y=actAtomIndx;
                    if (!forcedA[Y]) return false;
            }

        if  ( (isDonorAbleBetaAraAccExist(a))  )
             {
            if   (isBetaAliXAccExist(a)) return true;
         }
            else return false;
        return false;
    }

    // aromatic a with an alpha N donor and two alpha aromatic acceptors in a chain
    private boolean isDonAccAccExist(int a){
        int actAcc1,actDon;
        if (!isArA(a)) return false;

        if  ( (isAlphaAraDonExist(a))  ) {
            // Each search call overwrites actAtomIndx, so its value is copied out at once. The
            // chain is a with an N donor and an acceptor acc1, and acc1 with a second acceptor.
            actDon=actAtomIndx;
            if (protonC[actDon]==7)
            if  ( (isAlphaAraAccExist(a,true))  ) {
            actAcc1=actAtomIndx;
            if  ( (isAlphaAraAccExist(actAcc1,true))  )
                return true;
            }
            }
        
        else return false;
        return false;
    }

    // aromatic a with an aliphatic neighbour having an alpha X acceptor
    // and an aromatic neighbour having an alpha aliphatic donor
    private boolean isDiBetaAliAliDonAccExist(int a){
        int i,nb;
        boolean cond1,cond2;
        if (!isArA(a)) return false;

        cond1=false;
        cond2=false;
        for (i=0;i<cHtab[a].length;i++){
            nb=cHtab[a][i];
            if (nb<atomCount){
                if (!isArA(nb)){
                if (isAlphaAliXAccExist(nb,a)) cond1=true;
                }
                else{
                    if (isAlphaAliDonExist(nb,a)) cond2=true;
                }
            }
        }
        // The two conditions must hold through different kinds of neighbour, one aliphatic and one
        // aromatic.
        if ((cond1) && (cond2)) return true;
        return false;
    }

}
