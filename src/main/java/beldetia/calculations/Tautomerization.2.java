package beldetia.calculations;
import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * This class is a Programming Interface of Tautomer Structure Generator
 */
public final class Tautomerization {
    private Molecule inputMol;
    private MProgressMonitor progressMonitor = null;
    Molecule mol;
    Molecule oMol;
    int[] atomIndexMap;

    Interaction HBDA; // H-bond Acceptor Donor (calc)
    private RingAnalyzer rings;
    
    
    
    int dCount; // donor counter
    int aCount; // Acceptor counter
    int atomCount;
    int tautomerCount; // tautomer number except input
  
    boolean resChgCalc;
    boolean chargeResonance = true;
    boolean allowSymmetryFiltering = true;
    boolean getResStructures = false; // default non capability
    boolean getMajorRestructures = true;
    boolean storeAtomIndex = false; // default non capability
    boolean dominantTautomerization = false; // default non capability
  
    boolean CanonicalParentConserved = true;
    boolean canTaur;
    boolean canReso;
    boolean majorTautomericFormAvailable;
    boolean pHTauDistAvailable;
    boolean dominantTauDistCalc = false;
    boolean applyPathLengthCriteria = true;
    protected boolean protectExpH = true;
    boolean protectAromacity = true;
    
    
    
    boolean tauError;
    boolean canonicParentProtected = true;
    boolean canonicType = false;
    boolean protectCisTransinfo = false;
    boolean excludeChiralCenters = false;
    boolean nGeneric = false;
    boolean stdCalc;
    boolean excludeStrictChiralCenters = false;
    boolean exAD;
    private boolean isProtein = false;

    boolean ratTau = false;
    boolean majorTauSearching = false;
    boolean resonanceRecomended;
    boolean ketenAllowed = true;
    boolean partialNeutralization = false;
    boolean showWigglyBond = true;
    boolean ringChainTau = true;
    int tRingCount;
    int actTindex;
    
    int pL = 4;
    double pH = Double.NaN;
    int Tmax = 5000;
    int sMax = 200;
    int combMax = 200;
    int latMax = 200;
    
    int[] Acceptors;
    int[] Donors;
    int[] tExist; // tautomer exists index
    int degCount = 0; // degenerated counter
    int[] shortTauIndex;
    int[] aA;
    boolean[] araID;
    
    private boolean criticalError;
    private Charge charge;
    private PolarGroups polarGroups;    
    boolean protectAmideGroups = false;
    boolean protectEsterGroups = true;
    boolean protectStableGroups = false;
    boolean protectAraDiaza = false;
  
    boolean protectCOOH = false;
  
    boolean protectSulfuracidGroups = false;
  
    boolean protectGlyoxim = false;
  
    boolean protectNitroso = false;
  
    boolean excludeAntiAromaticity = true;
    public void setRingChainTautomerizationAllowed(boolean rct) {
        this.ringChainTau = rct;
    }
  
    public void setKetenFormationAllowed(boolean allowKF) {
        this.ketenAllowed = allowKF;
    }
  
    public void setRationalTautomerGeneration(boolean rt) {
        this.ratTau = rt;
    }
  
    public void setTakeNormalGenericTautomer(boolean ng) {
        // When rational generation is on, ng is ignored and nGeneric is forced true, so call
        // setRationalTautomerGeneration first; changing ratTau later does not revisit nGeneric.
        if (this.ratTau)
            this.nGeneric = true;
        else 
            this.nGeneric = ng;
    }
  
    public void setProtectStableGroups(boolean fixSG) {
        this.protectStableGroups = fixSG;
    }
  
    public void setProtectEsterGroups(boolean fixEG) {
        this.protectEsterGroups = fixEG;
    }
  
    public void setProtectAmideGroups(boolean fixAG) {
        this.protectAmideGroups = fixAG;
    }
  
    public void setProtectAraDiaza(boolean fixAD) {
        this.protectAraDiaza = fixAD;
    }
  
    public void setProtectSulfurAcidGroups(boolean fixSAG) {
        this.protectSulfuracidGroups = fixSAG;
    }
  
    public void setStdCanonicFlag(boolean stdCan) {
        this.stdCanonic = stdCan;
    }
  
    public void setStdCalcFlag(boolean s) {
        this.stdCalc = s;
    }
  
    public void setProtectCOOHGroups(boolean fixCOOH) {
        this.protectCOOH = fixCOOH;
    }
  
    public void setProtectGlyoximGroups(boolean fixGlyox) {
        this.protectGlyoxim = fixGlyox;
    }
  
    public void setProtectNitrosoGroups(boolean fixNitroso) {
        this.protectNitroso = fixNitroso;
    }
    
    public void setProtectAllTetrahedralStereoCenters(boolean ecc) {
        this.excludeChiralCenters = ecc;
    }
  
    public void setProtectLabeledTetrahedralStereoCenters(boolean escc) {
        this.excludeStrictChiralCenters = escc;
    }
  
    public void setProtectDoubleBondStereo(boolean dct) {
        this.protectCisTransinfo = dct;
    }
  
    public void setParentOfCanonicalStructureConserved(boolean pcsc) {
        this.canonicParentProtected = pcsc;
    }
  
    public void setCanonicTautomerType(boolean Ctype) {
        this.canonicType = Ctype;
    }
  
    public void setTautomerPathLengthCriteria(int p) {
        this.pL = p;
    }

    public void setWigglyBondVisibility(boolean sWb) {
        showWigglyBond = sWb;
    }

    public boolean isParentOfCanonicalStructureConserved() {
        return this.CanonicalParentConserved;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        this.progressMonitor = pmon;
    }

    public void setMolecule(Molecule m) {
        // The reference is kept, not copied. The input copy is taken only on the first call; later
        // molecules leave inputMol unchanged unless setRowInputMolecule replaces it.
        this.mol = m;
        if (this.inputMol == null)
            this.inputMol = mol.cloneMoleculeWithDocument();
        // Recomputed on every call, overriding an earlier setProteinFlag; call setProteinFlag
        // after setMolecule to force the flag.
        this.isProtein = isProtein(mol);
    }
    
    public static final boolean isProtein(Molecule molecule) {
        // Protein handling applies only to PDB input with more than 500 atoms and coordinates
        // beyond 2D. A null input format fails the first test without an exception.
        return "pdb".equalsIgnoreCase(molecule.getInputFormat())
                && molecule.getAtomCount() > 500
                && molecule.getDim() > 2;
    }

    public boolean getProteinFlag() {
        return this.isProtein;
    }

    public void setProteinFlag(boolean p) {
        this.isProtein = p;
    }
   
    public void setRowInputMolecule(Molecule m) {
        this.inputMol = m.cloneMoleculeWithDocument();
    }

    /**
     * Counts the input as one species on top of tautomerCount, and adds tRingCount ring-chain
     * forms when ring-chain tautomerization is on. The pH-dominant mode subtracts one. Example:
     * tautomerCount 7, tRingCount 2, ring-chain on and pH mode active gives 7 + 1 - 1 + 2 = 9. A
     * protein always reports 1.
     */
    public int getTCount() {
        
        if (isProtein)
            return 1;
        
        int a = 0;
        int rc = 0;
        
        if (ringChainTau)
            rc = this.tRingCount;
        
        if (dominantTautomerization && !Double.isNaN(pH) && pHTauDistAvailable)
            a = -1;
        
        if (this.tautomerCount >= 1) {
            // Clamping writes back to tautomerCount, so after this call getTMolecule treats index
            // Tmax as the input form. Example: Tmax 4999 from setMaxSpeciesCount(5000) with 6000
            // found gives 5000 + a + rc.
            if (this.tautomerCount > this.Tmax) {
                tautomerCount = Tmax;
                return Tmax + 1 + a + rc;
            }
            return this.tautomerCount + 1 + a + rc;
        }
        // With no tautomer the pH adjustment is not applied; only the input and the ring-chain
        // forms are counted.
        return 1 + rc;
    }
  
    public int getDegenerateTCount() {
        return degCount;
    }

    public void setApplyPathLengthCriteria(boolean b) {
        this.applyPathLengthCriteria = b;
    }
    
    public void protectExplicitHydrogens(boolean protectH) {
        this.protectExpH = protectH;
    }
  
    /**
     * @return true if explicit hydrogens are protected (default is true)
     */
    public boolean getExplicitHFlag() {
        return this.protectExpH;
    }

    public void protectAromaticity(boolean pa) {
        this.protectAromacity = pa;
    }
    
    boolean protectCharge = false;
    public void protectCharge(boolean pc) {
        this.protectCharge = pc;
    }
  
    boolean protectRadicalCount = true;
    protected void protectRadicalCount(boolean pr) {
        this.protectRadicalCount = pr;
    }
  
    public void excludeAntiAroma(boolean aa) {
        this.excludeAntiAromaticity = aa;
    }
  
    protected void setMaxAllowedTauTypeCount(int s, int c, int l) {
        this.sMax = s;
        this.combMax = c;
        this.latMax = l;
    }

    public void setSymmetryFiltering(boolean filtering) {
        this.allowSymmetryFiltering = filtering;
    }

    public void setResonantCalc(boolean resStruc) {
        this.getResStructures = resStruc;
    }

    protected void setResChargeCalc(boolean rchg) {
        this.resChgCalc = rchg;
    }

    public void setMajorResonantCalc(boolean majorResStruc) {
        this.getMajorRestructures = majorResStruc;
    }

    public void setTakeDominantTautomers(boolean dominantTau) {
        this.dominantTautomerization = dominantTau;
        // Enabling dominant tautomers also turns on rational generation; disabling leaves ratTau
        // as it was.
        if (this.dominantTautomerization)
            this.ratTau = true;
    }

    public void setTakeMajorTautomer(boolean major) {
        this.majorTauSearching = major;
    }

    public void setStoreAtomIndex(boolean sAimp) {
        this.storeAtomIndex = sAimp;
    }

    public int[] getAtomIndexMap() {
        return this.atomIndexMap;
    }

    public void setpH(double pH) {
        this.pH = pH;
    }

    public void setMaxSpeciesCount(int maxCount) {
        // Tmax excludes the input species, so setMaxSpeciesCount(10) allows 9 tautomers and
        // getTCount reports at most 10 before the ring-chain and pH adjustments.
        this.Tmax = maxCount - 1; // except the original
    }

    public boolean getCriticalErrorFlag() {
        // Once donor and acceptor sites have been built, tauError no longer counts toward the
        // critical error.
        if (HBDA != null)
            return criticalError;
        else
            return tauError || criticalError;

    }

    public void setCriticalErrorFlag(boolean cr) {
        criticalError = cr;
    }

    protected void setCanTaur(boolean cT) {
        canTaur = cT;
    }

    protected void setCanReso(boolean cR) {
        canReso = cR;
    }

    /**
     * Returns the tautomer structure with the given index,
     * or null if a critical error occurred.
     */
    public Molecule getTMolecule(int tIndex) {
        
        // A protein has only index 0, returned as a fresh clone; any other index gives null.
        if (isProtein)
            return tIndex == 0 ? mol.cloneMoleculeWithDocument() : null;
        
        //check inbuild safety
        if (getCriticalErrorFlag())
            return null;
        // The incoming index is remapped to a parent tautomer index before any other mapping, and
        // the result is kept in actTindex.
        if (ringChainTau) {
            tIndex = calcParentTauIndex(tIndex);
            actTindex = tIndex;
        }
        // In pH mode the index goes through shortTauIndex and the result is returned directly,
        // bypassing symmetry filtering. If the pH distribution is missing or no tautomer exists,
        // control falls through to the generic path below.
        if (dominantTautomerization && !Double.isNaN(pH)) {
            if (pHTauDistAvailable && tautomerCount > 0) {
                int shortInd = shortTauIndex[tIndex];
                Molecule m = getpHTauMolecule(shortInd);
                setWigglyBond(m);
                return m;
            }
        } else if (this.dominantTautomerization && majorTautomericFormAvailable) {
            if (tautomerCount > 0) {
                int shortInd = shortTauIndex[tIndex];
                tIndex = shortInd;
            } else if (tautomerCount == 0) {
                // Returns the stored input object, not a copy, so the caller shares it with later
                // calls.
                if (isRxnMolecule()){
                    setInputCatIndex();    
                    return this.inputMol;
                } else {
                    Molecule m = this.oMol.cloneMoleculeWithDocument();
                    if (protectExpH)
                        setExplicitHydrogens(m, -1);
                    setWigglyBond(m);
                    return m;
                }
            }
        }

        if (tautomerCount == 0) {
            if (!ringChainTau) {
                // Same stored input object as above, shared with the caller.
                setInputCatIndex();
                return this.inputMol;
            } else if (this.getRingTauFlag()) {
                Molecule m = this.oMol.cloneMoleculeWithDocument();
                createRingChainTautomers(m, -1);
                if (protectExpH)
                    setExplicitHydrogens(m, -1);
                setWigglyBond(m);
                return m;
            }
        }
        // Each call adds 25 divided by the tautomer count, so fetching every index adds about 25
        // in total; for example, 50 tautomers add 0.5 per call.
        incProgressValue(25 / (double)tautomerCount);
        
        if (allowSymmetryFiltering) {
            // Index tautomerCount is the last one and stands for the input form, rebuilt from oMol
            // rather than looked up in tExist.
            if (tIndex == tautomerCount) {
                Molecule m = this.oMol.cloneMoleculeWithDocument();
                if (getRingTauFlag())
                    createRingChainTautomers(m, -1);
                if (protectExpH)
                    setExplicitHydrogens(m, -1);
                setWigglyBond(m);
                return m;
            }
            // Other indexes pass through tExist, which maps filtered positions to generated
            // tautomer indexes.
            Molecule m = createTMolecule(tExist[tIndex], true);
            return m;
        }

        if (tIndex == tautomerCount) {
            Molecule m = this.oMol.cloneMoleculeWithDocument();
            if (getRingTauFlag())
                createRingChainTautomers(m, -1);
            if (protectExpH)
                setExplicitHydrogens(m, -1);
            return setWigglyBond(m);
        } else {
            return createTMolecule(tIndex, true);
        }

    }

    /**
     * Leaves the index unchanged when no filter table exists or ti falls outside it.
     */
    public int getSymmetriFillteredIndex(int ti) {
        int indx = ti;
        if (tExist == null)
            return ti;
        try {
            indx = tExist[ti];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return indx;
    }

    private int getConvertedTauIndex(int tIndex) {
        if (this.dominantTautomerization && !Double.isNaN(pH)) {
            if (pHTauDistAvailable && tautomerCount > 0) {
                // This pH-mode result skips the tExist mapping applied below.
                int shortInd = shortTauIndex[tIndex];
                return shortInd;
            }
        } else if (this.dominantTautomerization && majorTautomericFormAvailable) {
            if (tautomerCount > 0) {
                int shortInd = shortTauIndex[tIndex];
                tIndex = shortInd;
            }
        }
        if (allowSymmetryFiltering) {
            // -1 marks the input form, matching the last index used by getTMolecule.
            if (tIndex == tautomerCount)
                return -1;
            return this.tExist[tIndex];
        } else {
            if (tIndex == tautomerCount)
                return -1;
            return tIndex;
        }
    }
    
    public void setChargeResonanceFlag(boolean chrFlag) {
        this.chargeResonance = chrFlag;
    }
       
    /**
     * Order matters: Charge needs the polar groups, and the polar groups then take rings and
     * aromatic atoms back from Charge. Aromatization type 2 is used here, in the ring analyzer and
     * in setCommonForm.
     */
    private void calcDonorAcceptorSites() {
        HBDA = new Interaction();
        HBDA.setMolecule(this.oMol);
        HBDA.setExcludeSulfur(false);
        HBDA.setAromatizationType(2);
        HBDA.calcTautomerAcceptorDonorCount();
        HBDA.setResonanceFlag(this.getResStructures);
        polarGroups = new PolarGroups(this.oMol);
        polarGroups.setGroups();
        charge = new Charge(this.oMol, polarGroups);
        charge.setAromatizationType(2);
        charge.initChargeCalc();
        polarGroups.setRings(charge.getRings());
        polarGroups.setsAraAtoms(charge.sAra);
        rings = new RingAnalyzer(this.oMol, 2);

        // Critical tests
        criticalError = CriticalErrorCalculation.calculate(this.oMol);
        // On a critical error the donor and acceptor arrays and counts keep their previous values,
        // so check the flag before using them.
        if (criticalError)
            return;

        Acceptors = HBDA.getTautomerAbleAcceptorAtoms();
        Donors = HBDA.getTautomerAbleDonorAtoms();
        dCount = Donors.length;
        aCount = Acceptors.length;
        atomCount = this.oMol.getAtomCount();
    }
 
    int exADCouples[];
    
    public void setExternalADFlag(boolean ad) {
        this.exAD = ad;
    }
  
    public void setExternalADCouples(int[] adc) {
        this.exADCouples = adc;
    }
   
    public int getImplicitizedAtomCount() {
        return atomCount;
    }

    private void printDonAcc() {   
        System.err.println("DONOR");
         for (int i = 0; i < dCount; i++) {
     System.err.println(Donors[i]);
       }
     System.err.println("ACCEPTOR");
         for (int i = 0; i < aCount; i++) {
     System.err.println(Acceptors[i]);
       }
    }
  
    boolean oMolNeutralized;
    /**
     * Neutralizes each charged atom with fewer than six bonds by adjusting implicit hydrogens. It
     * leaves the atom charged when a charged neighbor forms a pair not covered by the exceptions,
     * and then marks resonance as recommended. Needs araID from setCanonicResonant and atomCount
     * taken from oMol.
     */
    private void setNeutralState() {
        resonanceRecomended = false;
        oMolNeutralized = false;
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = this.oMol.getAtom(i);
            int charge = a.getCharge();
            if (charge != 0) {
                int pc = a.getAtno();
                int bc = a.getBondCount();
                if (bc < 6) {
                    boolean bukta = false;
                    for (int j = 0; j < bc; j++) {
                        MolBond actBond = a.getBond(j);
                        MolAtom aa = actBond.getOtherAtom(a);
                        int chg = aa.getCharge();
                        if (aa.getCharge() != 0) {
                        // The aromatic-nitrogen and aliphatic-carbon exceptions test the centre
                        // atom i; the nitronic test checks the neighbor.
                        if (!isChgAraN(i) && !isChgAliC(i) && !isNitronicAnion(aa, chg)) {
                                    bukta = true;
                                    resonanceRecomended = true;
                        }
                        }
                    }
                    if (!bukta) {
                        // Only O, N, S, P and a carbanion are neutralized; other charged elements
                        // just recommend resonance.
                        if (pc == 8 || pc == 7 || pc == 16 || pc == 15 || (pc == 6 && charge == -1)) {
                            int implicitHCount = a.getImplicitHcount();
                            // Example: an O with charge -1 and no implicit hydrogen becomes
                            // neutral with one implicit hydrogen.
                            if (charge < 0) {
                                int absChg = -1 * charge;
                                a.setImplicitHcount(implicitHCount + absChg);
                                a.setCharge(0);
                                oMolNeutralized = true;
                            } else if (implicitHCount > 0) {
                         // Example: an N with charge +1 and three implicit hydrogens keeps two.
                         // Skipped when the charge exceeds the hydrogen count or the atom carries
                         // an explicit hydrogen in mol.
                         if (charge <= implicitHCount && !isExpHCharged(i)) {
                              a.setImplicitHcount(implicitHCount - charge);
                                    a.setCharge(0);
                                    oMolNeutralized = true;
                                }
                            } else {
                                resonanceRecomended = true;
                            }
                } else {
                            resonanceRecomended = true;
                        }
                    }
                }
            }
        }
    }
 
    private boolean isChgAraN(int ai) {
        if (!araID[ai])
          return false;
        MolAtom a = oMol.getAtom(ai);
        if (a.getAtno() == 7 && a.getCharge() == -1)
            return true;
        return false;
    }
 
    private boolean isChgAliC(int ai) {
        if (araID[ai])
            return false;
        MolAtom a = oMol.getAtom(ai);
        if (a.getAtno() == 6 && a.getCharge() == -1)
            return true;
        return false;
    }
 
    /**
     * Maps the oMol index back to mol, because explicit hydrogens are only present there.
     */
    private boolean isExpHCharged(int ai) {
        int oidx = getExpAtomIdx(ai);
        MolAtom a = this.mol.getAtom(oidx);
        int bc = a.getBondCount();
        for (int j = 0; j < bc; j++) {
            MolBond b = a.getBond(j);
            MolAtom aa = b.getOtherAtom(a);
            if (aa.getAtno() == 1)
                return true;
        }
        return false;
    }
  
    /**
     * True only for an N+ with three connections in total, at least one double bond, and exactly
     * two single-bonded non-carbon neighbors with charge -1.
     */
    private boolean isNitronicAnion(MolAtom a, int chg) {
        int pc = a.getAtno();
        boolean db = false;
        boolean ac = false;
        
        if (pc == 7 && chg == 1) {
            int bc = a.getBondCount(); 
            int v = bc + a.getImplicitHcount();
            if (v == 3) {
                if (isDBExist(a, bc))
                    db = true;               
                if (countNbXAnion(a, bc) == 2)
                    ac = true;   
            }
        }
               if (db && ac)
                return true;
   
        return false;
    }
 
    private boolean isDBExist(MolAtom a, int bc) {
        for (int i = 0; i < bc; i++) {
            MolBond mb = a.getBond(i);
            if (mb.getType() == 2)
                return true;
        }
        return false;
    }
 
    private int countNbXAnion(MolAtom a, int bc) {
        int chgc = 0;
        for (int i = 0; i < bc; i++) {
            MolBond mb = a.getBond(i);
            if (mb.getType() == 1) {
                MolAtom aa = mb.getOtherAtom(a);
                int pc = aa.getAtno();
                if (pc != 6 && aa.getCharge() == -1)
                    ++chgc;
            }
        }
        return chgc;
    }
    
    Molecule neutraloMol;
    protected Molecule getNeutraloMol() {
        return this.neutraloMol;
    }
    boolean noResonant;
    boolean stdCanonic = false;
    /**
     * The parameter shadows the mol field, which is not changed here. A critical error from the
     * resonance step sets the flag, but a clean run never clears it.
     */
    public Molecule setCanonicResonant(Molecule mol) { 
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(mol);
        cr.setParentOfCanonicalStructureConserved(true);
        if (canTaur)
            cr.setWigglyBondVisibility(false);
      
        cr.protectSulfurAcidGroups(protectSulfuracidGroups);
        cr.protectAmideGoups(protectAmideGroups);
        cr.protectAraDiaza(protectAraDiaza);
        cr.protectCOOHGroups(protectCOOH);
        cr.protectGlyoximGroups(protectGlyoxim);
        cr.protectNitrosoGroups(protectNitroso);
        cr.setCalcAbleType(canTaur || this.dominantTauDistCalc);
        cr.calcCanonicalResonant();
        
        // araID must be set here before setNeutralState, which indexes it by oMol atom.
        araID = cr.getResAraAtomIndex();
        mol = cr.getCanonicResonant();
        noResonant = cr.isThesame();

        if (cr.getCriticalErrorFlag())
            this.criticalError = true;
      
        setSaltFlag(cr.getSaltFlag());
        return mol;
    }
   
  
    boolean saltFlag;
    public boolean getSaltFlag() {
        return this.saltFlag;
    }

    private void setSaltFlag(boolean s) {
        this.saltFlag = s;
    }
  
    private void setCommonForm() {
    // Runs only when a dominant distribution or a tautomer calculation is requested; otherwise
    // oMol keeps its form and neutraloMol stays unset.
    if (dominantTauDistCalc || canTaur) {
            oMol = setCanonicResonant(oMol);
            if (criticalError)
                return;
      
        if (dominantTauDistCalc || this.partialNeutralization
                    || canTaur) {
            if (!isStandardization()) {
                    // The canonical resonant form can change the atom count, so atomCount is
                    // reread before neutralizing.
                    atomCount = oMol.getAtomCount();
                    if (!this.protectCharge && !saltFlag) {
                        setNeutralState();
                }
            } else {
                atomCount = oMol.getAtomCount();
                if (!this.protectCharge && !saltFlag) {
                setNeutralState();
            }
          
            }
        }
      
        // neutraloMol refers to the same object as oMol, so the aromatization below also applies
        // to it.
        neutraloMol = oMol;     
        oMol.aromatize(2);
        }
    }
  
  
  
    private int getExpHBaseAtomIndex(MolAtom hi) {
        MolAtom ba = null;
        try {
            MolBond b = hi.getBond(0);
            ba = b.getOtherAtom(hi);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
        // The index is taken in oMol; an H without bonds gives -1 through the caught exception.
        return this.oMol.indexOf(ba);
    }
  
     /**
      * Returns the position in aA of the item-th (0-based) entry equal to ba. Example: aA {3, 5,
      * 3}, ba 3, item 1 gives 2. No match gives 0, the same as a real hit at position 0.
      */
     private int getExpHindex(int ba, int item) {
        int c = 0;
        for (int i = 0; i < aA.length; i++) {
            if (aA[i] == ba) {
                if (c == item)
                    return i;
                else
                    c++;
            }  
        }
        return 0;
    }
  
  int IslandIndex[];
  /**
   * Skipped for the normal generic tautomer. IslandIndex is read by atom index of g and must cover
   * every atom.
   */
  private void runSpecificDearomatization(Molecule g) {
    if (nGeneric)
       return;
    int ac = g.getAtomCount();
    
    for (int i = 0; i < ac; i++) {
      if (isArA(i) && isKetoAra(i)) {
    MolAtom a = g.getAtom(i);
        
    
        for (int j = 0; j < a.getBondCount(); j++) {
      MolBond b = a.getBond(j);
      if (b.getType() == MolBond.AROMATIC) { 
              // An aromatic bond becomes single when either end has a nonzero island index.
              if (IslandIndex[i] != 0) {
                b.setType(MolBond.SINGLE);
              } else {  
          if (IslandIndex[g.indexOf(b.getOtherAtom(a))] != 0)
                b.setType(MolBond.SINGLE);
              }
            }
          }
        }
      }
  }
  
    /**
     * Am and Km must list atoms in the same order. Each aromatic bond of Am takes the type of the
     * Kekule bond to the same neighbor index, and stays aromatic when none is found.
     */
    private void setKekuleBondPattern(Molecule Am, Molecule Km) {
    for (int i = 0; i < Am.getAtomCount(); i++) {
        if (isArA(i)) {
        MolAtom a = Am.getAtom(i);
        MolAtom ka = Km.getAtom(i); // Kekule form
        
          for (int j = 0; j < a.getBondCount(); j++) {
            MolBond AactBond = a.getBond(j);
            
            if (AactBond.getType() == MolBond.AROMATIC) {
              MolAtom aa = AactBond.getOtherAtom(a);
              int ai = Am.indexOf(aa);

              // look for the bond to the same neighbour in the Kekule molecule
          boolean find = false;
              for (int k = 0; !find && k < ka.getBondCount(); k++) {
                
                MolBond KactBond = ka.getBond(k);
                aa = KactBond.getOtherAtom(ka); 
                int ki = Km.indexOf(aa);
          
                if (ki == ai) {
                  int bt = KactBond.getType();
                  AactBond.setType(bt);
                  find = true;
            }
          }
        }
      }
    }
  }
  }
}
