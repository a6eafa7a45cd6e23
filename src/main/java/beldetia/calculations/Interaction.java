/*
 * Counts hydrogen-bond donor and acceptor sites of a molecule in three ways: for the structure as
 * given, averaged over its pH-dependent microspecies, or for tautomer structures. setMolecule must
 * be called first. The first two entry points copy the working molecule into oMol and make its
 * explicit hydrogens implicit. They then run the donor and acceptor passes over the stripped
 * atoms, map the per-atom results back to the original atom order through atomIndexMap, and point
 * mol back at oMol. The passes share cHtab, atomArray, MOLATOMS, fGroups and the lone-pair counts,
 * so these are rebuilt whenever mol changes. Donors are hydrogens on heteroatoms; acceptor totals
 * are lone pairs, while each per-atom acceptor entry is one per accepting atom.
 */
package beldetia.calculations;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.pka.Ionizer;
import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

public class Interaction {

    /** Working molecule. Initialized in setMolecule().
     */
    private Molecule mol;

    private Ionizer ionizer;
    /**
     * Atom count of mol as last prepared; connection-table indices at or above it stand for
     * hydrogens, see getSymbol.
     */
    private int MOLATOMS;
    /**
     * Neighbour table built by MoleculeGraphUtil, one row of neighbour indices per atom of mol.
     */
    private int[][] cHtab;
    /**
     * Per-atom donor hydrogen counts; after remapping, indexed in original atom order, and after a
     * pH run they hold weighted fractions.
     */
    private double[] atomDC = null;
    /**
     * Per-atom acceptor marks, one for an accepting atom and zero once a rejection rule takes the
     * mark back.
     */
    private double[] atomAC = null;
    /**
     * Integer copies of the per-atom results, filled only by calcAcceptorDonorCount().
     */
    private int[] asc = null;
    private int[] dsc = null;
    private MolAtom[] atomArray;
    /**
     * Atoms of mol taken before hydrogens are made implicit; its length sizes the per-atom arrays.
     */
    private MolAtom[] oAtoms;
    /**
     * Per-atom group codes from Charge in initGroups or from the ionizer in calcMacropKa; the
     * rejection rules test specific codes.
     */
    private int[] fGroups = null;
    /**
     * Maps each original atom index to that atom's index in the stripped mol; negative entries are
     * skipped when remapping.
     */
    private int[] atomIndexMap;
    /**
     * Donor total, either of one structure or, after a pH run, the weighted average over
     * microspecies.
     */
    private double DonorSiteCount = 0;
    private double AcceptorSiteCount = 0;
    /**
     * Copy of mol with its explicit hydrogens, restored into mol at the end of each run.
     */
    private Molecule oMol;
    private int aromType = -1;

    /**
     * Expected number of acceptor atoms: each atom marked in a microspecies adds that species'
     * weight.
     */
    private double aSiteHolderNumber = 0.0;
    private double dSiteHolderNumber = 0.0;

    private boolean hValenceError;

    /* 
     * true: calculate with resonance 
     */
    private boolean ResonanceFlag;

    /**
     * Set by isPositiveCharge and read by isDBondedAcceptor for the same atom, so the two must run
     * in that order.
     */
    private boolean metalComplex;

    private boolean criticalError;

    /**
     * Read only by the acceptor pass.
     */
    private boolean excludeSulfur = true;
    private boolean excludeHalogens = true;

    /**
     * Lone-pair counts indexed like the atoms of mol.
     */
    int[] initLPCount;

    LonePairCounter LPc;

    Charge pCharge;

    public void setMolecule(Molecule m) {
        // Works on a copy so hydrogen stripping never touches the caller's molecule; the new copy
        // also differs from oMol, so the next pH call reruns the pKa calculation.
        mol = m.cloneMoleculeWithDocument();
        hValenceError = false;
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    public Molecule getMolecule() {
    	return mol;
    }

    protected void setAromatizationType(int t) {
        // Passed on to Charge and Ionizer; -1 until set.
        aromType = t;
    }

    
    private void implicitize(Molecule m) {
        // Makes m's explicit hydrogens implicit in place with the given option flags; initHBond
        // looks atoms up again afterwards by identity.
        Hydrogenize.convertExplicitHToImplicit(m, 49151);
    }

    public void setExcludeSulfur(boolean b) {
        excludeSulfur = b;
    }
    
    public void setExcludeHalogens(boolean b) {
        excludeHalogens = b;
    }

    private void calcMacropKa(Molecule m) {
        // The pKa run gets its own copy. The microspecies-by-pH setting is switched on for
        // calcAcceptorDonorCount(double), which then reads getMspH and getMspHMolecule. On a
        // critical error fGroups keeps whatever it held before.
        Molecule t = m.cloneMoleculeWithDocument();
        ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(t);
        ionizer.setMspHCalc(true);
        ionizer.setAromatizationType(aromType);
        ionizer.calculatepKa(0.0);
        if (ionizer.getHValenceError()) {
            hValenceError = true;
        }
        if (ionizer.getCriticalErrorFlag()) return;
        fGroups = ionizer.getSpecialGroups();
    }

    /** It calculate the donor and acceptor sites of microspecies. 
     */
    public void calcAcceptorDonorCount() {
    	// initHBond runs before initGroups so Charge sees the stripped molecule, making fGroups
    	// indices match the numbering used by the passes.
    	initHBond();
    	initGroups();
    	if (criticalError) {
    		// On a critical error the molecule is restored, asc and dsc are zero arrays of
    		// original length, and atomAC and atomDC stay the zero arrays from initHBond.
    		mol = oMol;
    		asc = new int[oAtoms.length];
    		dsc = new int[oAtoms.length];
    		return;
    	}

        if(CriticalErrorCalculation.hasHValenceError(mol)) {
            hValenceError = true;
        }        

    	calcDonorSiteCountOfMicrospecies();
    	calcAcceptorSiteCountOfMicrospecies();

    	setAcceptorDonorSiteCount(atomAC,atomDC);
    	// Restoring mol after remapping makes the getters walk oMol's atoms, which match the
    	// remapped array length.
    	mol = oMol;

    	int a = mol.getAtomCount();
        asc = new int[a];
        dsc = new int[a];

        for (int i=0; i<a; i++) {
            // The casts drop nothing, since donor entries are whole hydrogen counts and acceptor
            // entries whole marks.
            asc[i] = (int)atomAC[i]; 
            dsc[i] = (int)atomDC[i];  
        }
    }

    private void initGroups() {
    	// Replaces fGroups with Charge's carboxy table and overwrites criticalError on every call.
    	pCharge = new Charge();
    	pCharge.setMolecule(mol);
    	pCharge.setAromatizationType(aromType);
    	pCharge.initChargeCalc();
    	criticalError = pCharge.getCriticalErrorFlag();
    	fGroups = pCharge.getPolarGroups().getCarboxy();
    }

    public void calcAcceptorDonorCount(double pH) {       
        // pHDist is treated as percentages through the 0.01 factors. Example: two microspecies at
        // 70 and 30 with 2 and 1 donor hydrogens give (2*70 + 1*30) * 0.01 = 1.7. With no
        // ionizable atoms, counts come straight from the stripped molecule.
        double bruttoDonorSiteCount = 0.0;
        double bruttoAcceptorSiteCount = 0.0;

        // Accumulators are reset on every call, and a critical error from an earlier call is
        // cleared.
        aSiteHolderNumber = 0.0;
        dSiteHolderNumber = 0.0;
        criticalError = false;

        // oMol equals mol only when a previous call has already run initHBond and reset mol to
        // oMol, so the ionizer from that run is reused if there is one. On the first call oMol is
        // null, so the pKa calculation always runs.
        if (oMol != mol || ionizer == null) {
        	initHBond();
        	calcMacropKa(mol);
        	if (ionizer.getCriticalErrorFlag()) {
        		// Remaps the all-zero arrays so per-atom results read zero in original order.
        		setAcceptorDonorSiteCount();
        		criticalError = true;
        		mol = oMol;
        		return;
        	}
        }

        // Repeats the check for the path that reuses an earlier ionizer.
        if (ionizer.getCriticalErrorFlag()) {
        	setAcceptorDonorSiteCount();
        	criticalError = true;
        	mol = oMol;
        	return;
        } 

        int ionCount = ionizer.getIonizableAtomCount();
        if (ionCount != 0) {
            double[] pHDist = ionizer.getMspH(pH);
            double ac[] = new double[mol.getAtomCount()];
            double dc[] = new double[mol.getAtomCount()];
            for (int msIndex = 0; msIndex < ionizer.microSpecCount; msIndex++) {
                Molecule microSpecies = ionizer.getMspHMolecule(msIndex);
                // Each microspecies becomes the working molecule and gets a new cHtab and
                // atomArray. MOLATOMS, fGroups, oAtoms and atomIndexMap are kept from initHBond,
                // so the passes read every species through that numbering.
                mol = microSpecies;

                cHtab = MoleculeGraphUtil.createCHTable(mol);
                atomArray = mol.getAtomArray();
                // Fresh arrays per species are needed because the passes add with +=.
                atomDC = new double[oAtoms.length];
                atomAC = new double[oAtoms.length];

                calcDonorSiteCountOfMicrospecies();
                calcAcceptorSiteCountOfMicrospecies();                

                bruttoDonorSiteCount += DonorSiteCount * pHDist[msIndex];
                bruttoAcceptorSiteCount += AcceptorSiteCount * pHDist[msIndex];

                for (int i=0; i<MOLATOMS; i++) {
                    // An atom accepting only in a species weighted 40 ends with ac of 0.4 and adds
                    // 0.4 to aSiteHolderNumber.
                    ac[i] += 0.01*atomAC[i] * pHDist[msIndex];
                    dc[i] += 0.01*atomDC[i] * pHDist[msIndex];

                    if (atomAC[i] != 0.0) aSiteHolderNumber += 0.01 * pHDist[msIndex];
                    if (atomDC[i] != 0.0) dSiteHolderNumber += 0.01 * pHDist[msIndex];               
                }                                    
            }
            // Scaling once at the end turns percentage weights into fractions.
            bruttoDonorSiteCount *= 0.01;
            bruttoAcceptorSiteCount *= 0.01;
            setAcceptorDonorSiteCount(ac,dc);
        }
        else if (ionCount == 0) {
            // A reused ionizer leaves mol unstripped, so the stripped arrays are rebuilt first.
            if (mol == oMol) {
                initHBond();
            }
            calcDonorSiteCountOfMicrospecies();
            calcAcceptorSiteCountOfMicrospecies();

            // A single structure needs no weighting, so its arrays are just remapped to original
            // order.
            setAcceptorDonorSiteCount();

            bruttoDonorSiteCount = DonorSiteCount;
            bruttoAcceptorSiteCount = AcceptorSiteCount;
            for (int i=0; i<atomAC.length; i++) {
                // Here each marked atom counts as a whole atom.
                if (atomAC[i] != 0.0) aSiteHolderNumber += 1.0;
                if (atomDC[i] != 0.0) dSiteHolderNumber += 1.0;
            }
        }
        mol = oMol;

        // Stored so the macro-state getters return the weighted totals.
        DonorSiteCount = bruttoDonorSiteCount;
        AcceptorSiteCount = bruttoAcceptorSiteCount;
    }

    private void setAcceptorDonorSiteCount(double[] ac, double[] dc) {
        // Builds new arrays in original atom order, copying entry atomIndexMap[i] for each
        // original atom i; entries with a negative map value stay zero. The new arrays are
        // assigned before reading, so passing atomAC and atomDC themselves works, since ac and dc
        // still reference the old arrays.
        int newIndex = 0;
        atomDC = new double[oAtoms.length];
        atomAC = new double[oAtoms.length];
        for (int i=0; i<oAtoms.length; i++) {
            newIndex = atomIndexMap[i];
            if (newIndex >= 0) {
            	atomAC[i] = ac[newIndex];
                atomDC[i] = dc[newIndex];          
            }
        }        
    }

    /**
     * Remaps the atomAC and atomDC fields from the hydrogen-stripped numbering to the original
     * atom order.
     */
    private void setAcceptorDonorSiteCount() {
        setAcceptorDonorSiteCount(atomAC, atomDC);
    }    

    void initHBond() {
    	// The clone must come before implicitize so oMol keeps explicit hydrogens; oAtoms is also
    	// taken first, and holds the same atom objects still in mol, so indexOf finds each
    	// surviving atom's new position.
    	oMol = mol.cloneMoleculeWithDocument();
    	oAtoms = mol.getAtomArray();
    	implicitize(mol);
        atomIndexMap = new int[oAtoms.length];
        for(int i=0; i<oAtoms.length; i++)
        	atomIndexMap[i] = mol.indexOf(oAtoms[i]);
        MOLATOMS = mol.getAtomCount();
        cHtab = MoleculeGraphUtil.createCHTable(mol);
        atomArray = mol.getAtomArray();
        atomDC = new double[oAtoms.length];
        atomAC = new double[oAtoms.length];
    }


    /** For microspecies only
     */
    public int[] getDonorAtomListOfMicrospecies() {   	
    	// Uses a count pass and then a fill pass over mol's atoms, collecting indices with nonzero
    	// atomDC; returns null if no donor array exists yet.
    	int daList[] = null;
    	if (atomDC != null) {
    		int a = mol.getAtomCount();
    		int dnum = 0;
    		for (int i=0; i<a; i++){
    			if (atomDC[i] != 0)
    				dnum++;
    		}
    		daList = new int[dnum];
    		int j = 0;
    		for (int i=0; i<a; i++){
    			if (atomDC[i] != 0){
    				daList[j] = i;
    				j++;
    			}
    		}
    	}
    	return daList;
    }

    /** For microspecies only
     */
    public int[] getDonorSiteCountListOfMicrospecies() {
    	// Null until calcAcceptorDonorCount() has run.
    	return dsc;
    }

    /** For microspecies only
     */
    public int[] getAcceptorAtomListOfMicrospecies() {
    	int aaList[] = null;
    	if (atomAC != null) {
    		int a = mol.getAtomCount();
    		int anum = 0;
    		for (int i=0; i<a; i++){
    			if (atomAC[i] != 0)
    				anum++;
    		}
    		aaList = new int[anum];
    		int j = 0;
    		for (int i=0; i<a; i++){
    			if (atomAC[i] != 0){
    				aaList[j] = i;
    				j++;
    			}
    		}
    	}
    	return aaList;
    }

    /** For microspecies only
     */
    public int[] getAcceptorSiteCountListOfMicrospecies() {
    	return asc;
    }   
    
    /** For microspecies only
     */
    public int getDonorAtomCountOfMicrospecies() {  
    	// Counts atoms with a nonzero donor entry, or returns 0 when there is no array.
    	int dnum = 0;
    	if (atomDC != null) {
            int a = mol.getAtomCount();
    		for (int i=0; i<a; i++){
    			if (atomDC[i] != 0)
    				dnum++;
    		}
    	}
    	return dnum;
    }

    /** For microspecies only
     */
    public int getAcceptorAtomCountOfMicrospecies() {
    	int anum = 0;
    	if (atomAC != null) {
    		int a = mol.getAtomCount();
    		for (int i=0; i<a; i++){
    			if (atomAC[i] != 0)
    				anum++;
    		}
        }
    	return anum;
    }

    /** For microspecies only
     */
    public int getAcceptorSiteCountOfMicrospecies() {
        // The cast truncates, so after a pH run only the whole part of the average is returned.
        return (int)AcceptorSiteCount;
    }
    
    /** For microspecies only
     */
    public int getDonorSiteCountOfMicrospecies() {   
        return (int)DonorSiteCount;
    }    

    /** For pKa applied molecule only 
     */
    public double getAcceptorAtomNumberOfMacroState() {
        return aSiteHolderNumber;
    }
    
    /** For pKa applied molecule only 
     */
    public double getDonorAtomNumberOfMacroState() {   
        return dSiteHolderNumber;
    }

    /** For pKa applied molecule only 
     */
    public double getAcceptorSiteCountOfMacroState() {
    	return AcceptorSiteCount;
    }

    /** For pKa applied molecule only 
     */
    public double getDonorSiteCountOfMacroState() {
    	return DonorSiteCount;
    }

    /** For pKa applied molecule only
     */
    public double[] getAcceptorSiteCountListOfMacroState() {
    	// After a pH run each entry is the weighted fraction of microspecies in which that
    	// original atom accepts.
    	return atomAC;
    }
    
    /** For pKa applied molecule only
     */
    public double[] getDonorSiteCountListOfMacroState() {
    	return atomDC;
    }

    private void calcDonorSiteCountOfMicrospecies() {
        // For each O, N, S, Se or Te atom, adds its hydrogen neighbours to the total and to
        // atomDC; a hydroxyl O adds 1. Sulfur is counted here whatever excludeSulfur says.
        DonorSiteCount = 0;
    	int d = 0;	
        for (int atom = 0; atom < MOLATOMS; atom++) {
            String symb = getSymbol(atom);
            if (symb.equals("O") || symb.equals("N") || symb.equals("S") 
            		|| symb.equals("Se") || symb.equals("Te")) {          
            	d = getHCount(atom);
 	        	DonorSiteCount += d;
            	atomDC[atom] += d;           
            }     
        }
    }
    
    private void setLPCount(Molecule m) {
        // The allocated array is replaced by the counter's result.
        initLPCount = new int[m.getAtomCount()];
        LPc = new LonePairCounter();
    	initLPCount = LPc.getLonePairCount(m);
    }

    private void calcAcceptorSiteCountOfMicrospecies() {        
        // Every accepting atom adds its lone pairs to the total and 1 to atomAC. Each rejection
        // rule subtracts the same lone pairs and takes the 1 back, leaving a rejected atom at net
        // zero. O and N are always added first and only filtered afterwards by
        // calcFalseNAcceptorSite and calcFalseOAcceptorSite.
        setLPCount(mol);
        AcceptorSiteCount = 0;
        int falseNAcceptorSiteCount = 0;
        int falseSAcceptorCount = 0;
        int falseOAcceptorSiteCount = 0;
        MolAtom a;
        int pc ;
        int chg = 0;
         
        for (int atom = 0; atom < MOLATOMS; atom++) {
            a = mol.getAtom(atom);
            pc = a.getAtno();
            chg = a.getCharge();
 
            if (pc == 8) {
              	AcceptorSiteCount += initLPCount[atom];
            	atomAC[atom] += 1;
            }

            else if (pc == 7) {         
                AcceptorSiteCount += initLPCount[atom];
                atomAC[atom] += 1;
            }

            else if (pc == 34 || pc == 52) {
            	AcceptorSiteCount += initLPCount[atom];
            	atomAC[atom] += 1;
            }            

            else if ((pc == 16) && (!excludeSulfur)) {

            /* There are two special cases: the sulphoxides and the sulphon 
             * (incl. thioesthers with a double bond). The others are 
             * regular, so the formal charge on the S should be zero.
             */
                if (chg != 1) {
              	    // Sulfur with charge +1 never reaches here. The first matching rejection test
              	    // below wins, so at most one subtraction is made per atom.
              	    AcceptorSiteCount += initLPCount[atom];
            	    atomAC[atom] += 1;

                    // Example: two double bonds and two single bonds give 2+2+1+1 = 6.
                    if (getValenceState(atom) == 6 ) {
                        falseSAcceptorCount += initLPCount[atom];
                        atomAC[atom] -= 1;
                    }
                    else if ((getValenceState(atom) == 4) & (cHtab[atom].length == 2)) {
                        falseSAcceptorCount += initLPCount[atom];
                        atomAC[atom] -= 1;
                    }
                    else if (fGroups[atom] == 1) {
                        falseSAcceptorCount += initLPCount[atom];
                        atomAC[atom] -= 1;
                    }	
                    else if ((fGroups[atom] == 1100) && (cHtab[atom].length == 2)) {
                        falseSAcceptorCount += initLPCount[atom];                    
                        atomAC[atom] -= 1;
                    }	
                    else if ((fGroups[atom] == 2) && (cHtab[atom].length == 2)) {
                        falseSAcceptorCount += initLPCount[atom];                    
                        atomAC[atom] -= 1;
                    }	
                }
            }

            else if (((pc == 9) || (pc == 17) || (pc == 35) || (pc == 53)) && (!excludeHalogens)) {
                AcceptorSiteCount += initLPCount[atom];           	
                atomAC[atom] += 1;
                }
        }

        // The N and O rejections adjust atomAC themselves and return only the lone pairs to
        // subtract.
        falseNAcceptorSiteCount = calcFalseNAcceptorSite();    
        falseOAcceptorSiteCount = calcFalseOAcceptorSite();
        AcceptorSiteCount = AcceptorSiteCount - falseNAcceptorSiteCount 
        					- falseSAcceptorCount - falseOAcceptorSiteCount;
    }

    
    private int getHCount(int atomIndex) {
    	int hcount = 0;
        // Hydrogen neighbours include implicit ones, whose indices lie at or above MOLATOMS.
        for (int i = 0; i < cHtab[atomIndex].length; i++)
            if (getSymbol(cHtab[atomIndex][i]).equals("H"))
                hcount++;
        return hcount;
    }


    private String getSymbol(int atomIndex) {
        // Indices at or above MOLATOMS are answered without touching atomArray.
        if (atomIndex >= MOLATOMS)
            return "H";
        return atomArray[atomIndex].getSymbol();
    }
    
    private boolean isNitroTypeNitrogen(int atom) {
        if (fGroups[atom] == 100 ||
            fGroups[atom] == 1200 ||
            fGroups[atom] == 1300)
            return true;
        else
            return false;
    }
    
    //methyl-pyrrole, methyl-indole
    private boolean isPyrroleTypeNitrogen(int nitrogen) {
        // Type-4 bonds add 4 each in getValenceState, so two of them plus one single bond give 9,
        // and three give 12.
        int vs = getValenceState(nitrogen);
        if ((vs != 9) && (vs != 12)){
            return false;
        }
        else  return true;
    }
    
    private int calcFalseNAcceptorSite() {
    	// Tests run in this order: +1 charge, nitro codes, -1 charge, pyrrole valence, amide
    	// codes. The first match decides, so a negatively charged N never reaches the pyrrole or
    	// amide tests.
    	int falseNAcceptor = 0;
 	    double charge = 0.0;
 	    for (int i=0; i<MOLATOMS; i++) {
 	        if (getSymbol(i).equals("N")) {
 	        	charge = atomArray[i].getCharge();
 	        	
 	        	// treat as Nitro
 	        	if (charge == 1) {
 	        		falseNAcceptor += initLPCount[i];
		 	        atomAC[i] -= 1;
 	        	}
 	        	// treat as Nitro
 	        	else if (isNitroTypeNitrogen(i))  {
 	        		falseNAcceptor += initLPCount[i];
		 	        atomAC[i] -= 1;
 	        	}
 	        	else if (charge == -1) {
 	        		continue;
 	        	}
 	        	// treat as Pyrrole (methyl-pirrole)
                else if (isPyrroleTypeNitrogen(i)) {
                    falseNAcceptor += initLPCount[i];
	 	            atomAC[i] -= 1;
                }
 	        	// treat as amide
 	        	else if (fGroups[i] == 200 || fGroups[i] == 500) {
 	        	    falseNAcceptor += initLPCount[i];
	 	            atomAC[i] -= 1;		 	        
 	        	}
 	        }
 	    }
 	    return falseNAcceptor;
    }


    private int calcFalseOAcceptorSite() {
        // Code 1100 always rejects; codes 2 and 600 reject only when the O has exactly two
        // neighbours.
        int falseOAcceptor = 0;
 	    for (int i=0; i<MOLATOMS; i++) {
 	        if (getSymbol(i).equals("O")) {
 				if (fGroups[i] == 1100) { 
 					falseOAcceptor += initLPCount[i];
		 			atomAC[i] -= 1;
 				}
 				else if (fGroups[i] == 2) {
				    if (cHtab[i].length == 2) {
 					    falseOAcceptor += initLPCount[i];
		 		        atomAC[i] -= 1;
				    }
 				}				
 	        	else if (fGroups[i] == 600 && cHtab[i].length == 2) {
 				    falseOAcceptor += initLPCount[i];
		 			atomAC[i] -= 1;		 	        
 	        	}
 			}
 	    }
 	    return falseOAcceptor;
    }

    int getValenceState(int atom1) {
        // Sums bond types to heavy neighbours and adds 1 per hydrogen neighbour; an O with one
        // double bond gives 2.
        int j = cHtab[atom1].length;
        int atom2;
        int valence = 0;

        for (int i=0; i<j; i++) {
            atom2 = cHtab[atom1][i];

            if (atom1 < MOLATOMS && atom2 < MOLATOMS) 
                valence += getBondType(atom2, atom1);
            else   
                valence += 1;
        }
        return valence;
    }

    public boolean getHValenceError() {
        return hValenceError;
    }

    private void initTautomerADCOunt() {
    	// Works on mol as given, with no stripping, no index map and no remapping; oMol is not
    	// touched, so results are in mol's own order.
    	MOLATOMS = mol.getAtomCount();
        cHtab = MoleculeGraphUtil.createCHTable(mol);
        atomArray = mol.getAtomArray();
        atomDC = new double[MOLATOMS];
        atomAC = new double[MOLATOMS];
    }

    /* 
     * Acceptor and Donor Count methods for tautomer structures,
     * without Hydrogen add or delete.
     */
    public void calcTautomerAcceptorDonorCount() {
        initTautomerADCOunt();
    	initGroups();
    	// On a critical error the per-atom arrays stay all zero.
    	if (criticalError) return;

        if(CriticalErrorCalculation.hasHValenceError(mol)) {
            hValenceError = true;
        }        

    	calcDonorSiteCountOfMicrospecies();
    	calcAcceptorSiteCountOfMicrospecies();
    }


    /* 
     * Acceptor and Donor Count methods for tautomer structures,
     * without Hydrogen add or delete.
     */
    public int[] getTautomerAbleAcceptorAtoms() {
    	// Mutates atomAC, so later calls see earlier marks. Nonzero entries survive only if
    	// isTautomerAbleAcceptor passes, which zeroes them otherwise. Zero entries become 1 at the
    	// first passing test among carbon, positive charge, nitro code and double bond. Both loops
    	// test for nonzero, so the count matches the fill.
    	int aaList[] = null;
    	if (atomAC != null) {
    		int a = mol.getAtomCount();
    		int anum = 0;
    		for (int i=0; i<a; i++) {
    			if (atomAC[i] != 0) {
    				if (!isTautomerAbleAcceptor(i)) continue;
    				anum++;
    			}
    	        else if (isAcceptorCarbon(i)) {
    	        	atomAC[i] = 1;
    				anum++;
    	        }
    			else if (isPositiveCharge(i)) {
    	        	atomAC[i] = 1;
    				anum++;
    			}
    			else if (isAcceptorNO2(i)) {
    	        	atomAC[i] = 1;
    				anum++;
    			}

    			else if (isDBondedAcceptor(i)) {
    	        	atomAC[i] = 1;
    				anum++;
    			}
    		}
    		aaList = new int[anum];
    		int j = 0;
    		for (int i=0; i<a; i++){
    			if (atomAC[i] != 0) {
    				aaList[j] = i;
    				j++;
    			}
    		}
    	}
    	return aaList;
    }
    
    private boolean isPositiveCharge(int a) {
    	// Requires a tautomer-able acceptor with positive charge. A positive O with more than two
    	// neighbours, or with two and no implicit hydrogen, returns false and sets metalComplex
    	// when ResonanceFlag is off; any other positive atom returns true.
    	metalComplex = false;        
    	if (isTautomerAbleAcceptor(a)) {    		
    		if (atomArray[a].getCharge() > 0) {
    			int pc = atomArray[a].getAtno();
    			int impHc = atomArray[a].getImplicitHcount();
    			
    			if (pc == 8) {
    				if (cHtab[a].length > 2) {
        				if (!ResonanceFlag) {
        					metalComplex = true;
        					return false;
        				}
        				else return true;
    				}
    				else if (cHtab[a].length == 2 && impHc == 0) {
        				if (!ResonanceFlag) {
        					metalComplex = true;
        					return false;
        				}
        				else return true;
    				}            				
    				
    			}
    			return true;
    		}
    	}
    	return false;
    }

    public void setResonanceFlag(boolean flag) {
    	ResonanceFlag = flag;
    }


    /* 
     * Acceptor and Donor Count methods for tautomer structures,
     * without Hydrogen add or delete.
     */
    public int[] getTautomerAbleDonorAtoms() {
    	int daList[] = null;
    	if (atomDC != null) {
    		int a = mol.getAtomCount();
    		int dnum = 0;
    		for (int i=0; i<a; i++){
    			if (atomDC[i] != 0) {
    				if (isSingleBondedDonor(i))
    					dnum++;
    			}
    			else {
    				if (isTautomerAbleDonor(i)) {
    	        		atomDC[i] = 1;
    					dnum++;
    				}
    			}
    		}
    		daList = new int[dnum];
    		int j = 0;
    		for (int i=0; i<a; i++){
    			if (atomDC[i] != 0){
    				daList[j] = i;
    				j++;
    			}
    		}
    	}
    	return daList;
    }
    
    private boolean isTautomerAbleAcceptor(int a) {
    	int nb;
    	// b starts at 0 and changes only for heavy neighbours, so a hydrogen listed before any
    	// heavy neighbour leaves b at 0 and returns true. Otherwise any non-single bond or the
    	// ylide pattern passes, and a failing atom has its acceptor mark cleared.
    	int b = 0;
    	for (int i=0; i<cHtab[a].length; i++){
    		nb = cHtab[a][i];
    		if (nb < MOLATOMS)
    			b = getBondType(a, nb);
    		if (b != 1)
    			return true;
    		// ylide pattern: positively charged N, P or S bonded to a negatively charged atom
    		if (isYlideHeteroAtom(a))
    			return true;
    			
        }
    	atomAC[a] = 0;
    	return false;
    }


    private boolean isYlideHeteroAtom(int a) {
    	int nb;
    	int b;
        // ylide pattern: positively charged N, P or S bonded to a negatively charged atom
        if (atomArray[a].getCharge() > 0) {
            int pc = atomArray[a].getAtno();
            if (pc == 7 || pc == 15 || pc == 16) {
            	// Only heavy neighbours are checked, and only through single bonds.
            	for (int i=0; i<cHtab[a].length; i++){
            		nb = cHtab[a][i];
            	    if (nb < MOLATOMS) {
            	    	b = getBondType(a, nb);
            	    	if (b == 1) {
            	    		if (atomArray[nb].getCharge() < 0)
            	    			return true;
            	    	}
            	    }
            	}
            }
        }
    	return false;
    }
    
    private boolean isDBondedAcceptor(int a) {
    	int nb;
    	int b = 0;
    	// Returns false immediately when isPositiveCharge flagged this atom. Otherwise any double
    	// bond to a heavy neighbour passes, and a failure clears the mark.
    	if (metalComplex) return false;

    	for (int i=0; i<cHtab[a].length; i++){
    		nb = cHtab[a][i];
        	if (nb < MOLATOMS)
        		b = getBondType(a, nb);

        	if (b == 2)
        		return true;
        }
    	atomAC[a] = 0;
    	return false;
    }


    private boolean isSingleBondedDonor(int a) {
    	int nb;
    	// Rejects, clearing the donor entry, on a heavy bond of any type other than 1 or 4, or on
    	// positive charge. b starts at 0, so a hydrogen listed before any heavy neighbour also
    	// rejects.
    	int b = 0;
    	for (int i=0; i<cHtab[a].length; i++){
    		nb = cHtab[a][i];
            if (nb < MOLATOMS)
    			b = getBondType(a, nb);
    		if (b != 1 && b != 4) {
        		atomDC[a] = 0;
    			return false;
    		}
    	}
    	if (atomArray[a].getCharge() > 0) {
    		atomDC[a] = 0;
    		return false;
    	}

    	return true;
    }
    
    private boolean isAcceptorNO2(int a) {
    	// Only N atoms with codes 100 or 1300 qualify.
    	int pc = atomArray[a].getAtno();
    	if (pc == 7) {
    		if (fGroups[a] == 100)
    			return true;
    	    else if (fGroups[a] == 1300)
    	    	return true;
    	}    		
    	return false;
    }
    
    private boolean isAcceptorCarbon(int a) {
    	// A carbon with three neighbours, hydrogens included, and charge zero or more qualifies.
    	int pc = atomArray[a].getAtno();
    	if (pc == 6) {
    		if (cHtab[a].length != 4) {              
    		    int chg = atomArray[a].getCharge();
    		    if (chg >= 0)
                   return true;
  	        }
    	}    		
    	return false;
    }


    /* 
     * Acceptor and Donor Count methods for tautomer structures,
     * without Hydrogen add or delete.
     */
    private boolean isTautomerAbleDonor(int a) {
    	// Non-carbons pass on listed group codes when ResonanceFlag is on, and negative atoms pass
    	// with resonance or a multiple bond one step further out. A four-neighbour carbon passes
    	// with a hydrogen plus a keto-coded neighbour or a double-bonded neighbour. P, I, Se and
    	// Te pass on any hydrogen neighbour.
    	boolean keto = false;
    	boolean h = false;
    	
    	int pc = atomArray[a].getAtno();
        if (fGroups[a] != -1 && ResonanceFlag && pc != 6) {
            if (fGroups[a] == 1100)
                return true;
            if (fGroups[a] == 1000)
            	return true;
            if (fGroups[a] == 3)
            	return true;
            if ((fGroups[a] == 2) && (cHtab[a].length == 2))
                return true;
        }

        // Add partial negative charged atoms

        int ch = atomArray[a].getCharge();
        if (ch < 0) {
            if (ResonanceFlag) return true;
            if (isDBNbExist(a,true))
            	return true;
        }        

        if (pc == 6) {
    		// h is set by any hydrogen neighbour and keto by a heavy neighbour with code 1 or 100;
    		// pc is reused for the neighbour's element.
    		if (cHtab[a].length == 4) {
    			for (int i=0; i<cHtab[a].length; i++){
                    int nb = cHtab[a][i];
                    if (nb < MOLATOMS) {
                    	int t = fGroups[nb];
                        if (t == 1 || t == 100) 
                        	keto = true;
                        else {
                            pc = atomArray[nb].getAtno();
                            if (pc == 1)
                        	    h = true;
                        }
                    }
                    else 
                    	h = true;                         
                }
            }
    	}	    		
    	else if (pc == 15) {    		
            if (cHtab[a].length == 5) {
    	        for (int i=0; i<cHtab[a].length; i++){
                    int nb = cHtab[a][i];
                    if (nb >= MOLATOMS) return true;
                    pc = atomArray[nb].getAtno();
                    if (pc == 1) return true;
    	        }
            }
        }    		
    	else if (pc == 53) {    		
            if (cHtab[a].length == 3) {
    	        for (int i=0; i<cHtab[a].length; i++){
                    int nb = cHtab[a][i];
                    if (nb >= MOLATOMS) return true;
                    pc = atomArray[nb].getAtno();
                    if (pc == 1) return true;
    	        }
            }
        }   
    	else if (pc == 34 || pc == 52) {    		
            if (cHtab[a].length == 2) {
    	        for (int i=0; i<cHtab[a].length; i++){
                    int nb = cHtab[a][i];
                    if (nb >= MOLATOMS) return true;
                    pc = atomArray[nb].getAtno();
                    if (pc == 1)  return true;
    	        }
            }
        }


        // h is set only in the carbon branch, so these tests apply only to carbons, and passing
        // false ignores type-4 bonds.
        if (h && keto)
        	return true;
        else if (h && isDBNbExist(a,false))
        	return true;

        return false;
    }

    private boolean isDBNbExist(int a, boolean araAllowed) {

    	// Looks two bonds out: for each heavy neighbour, checks that neighbour's other heavy
    	// bonds, skipping the bond back to a.
    	int bt = 0;
    	
    	for (int i=0; i<cHtab[a].length; i++){
            int nb = cHtab[a][i];
            if (nb < MOLATOMS) {
            	for (int j=0; j<cHtab[nb].length; j++) {
            		int nnb = cHtab[nb][j];
            		if (nnb == a) continue;
            		if (nnb < MOLATOMS) {
            			bt = getBondType(nnb,nb);
            		    if (bt == 2 || bt == 3) return true;
            		    if (bt == 4 && araAllowed) return true;
            		}
            	}
            }
        }
    	return false;
    }


    private int getBondType(int atom1, int atom2) {
        // Callers pass only pairs of heavy atoms taken from cHtab rows.
        return mol.getAtom(atom1).getBondTo(mol.getAtom(atom2)).getType();
    }
}
