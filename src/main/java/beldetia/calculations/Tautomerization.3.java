package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

/**
 * Tautomer and resonance structure calculation.
 */
public final class Tautomerization {

    private Molecule inputMol;
    /**
     * The actual input structure.
     */
    Molecule mol;
    /**
     * Working copy of the input structure.
     */
    Molecule oMol;
    /**
     * The fix molecule structure copy.
     */
    Molecule fMol;
    /**
     * @var MolAtom[] oAtoms Variable only used if mapping to tautomers is required. Contains all the atoms refered by the atom matrix
     * of the original molecule.
     */
    MolAtom[] oAtoms;
    /**
     * @var int[] atomIndexMap Mapping of atom indices taking account the added hydrogen atoms.
     *               (i.e. in a tautomer if x is a migrating group supposed to be bonded originally to the atom 0,
     *                atomIndexMap[x]=-1, and if x is bonded originally to the atom 2 atomIndexMap[x]=2)
     */
    int[] atomIndexMap;

    private Charge charge;

    /**
     * This boolean is switched on if an error occurs durring the computation which prevents the calculation to be finished.
     */
    private boolean criticalError;

    private RingAnalyzer rings;
    /**
     *@var Array[][int] cHtab Atom connection array describing the atom connection table.
     */
    int[][] cHtab;
    /**
     * 2-dimension array to describe the original molecule containing all the hydrogens.
     */
    int[][] ocHtab;
    /**
     * @var indices of the hydrogen acceptor atoms.
     */
    int[] Acceptors;
    int aCount;
    /**
     * @var Number of heavy atoms in the atom array of the actual input.
     */
    int atomCount;
    /**
     * @var volume variable at calculation of shortest topological pathes
     */
    int sphereSize;
    /**
     * @var di Distance Table 2-dimensioned array for storing the length to every atom during the shortest path calculation.
     *            (*1 bond exist)
     */
    int[][] di;
    int[] delocAble;
    /**
     * sAtom array - operation parameter
     * sphereSize variable - operation parameter
     */
    int[] sAtom;

    /**
     * Array containing the number of protons (atomic number) of each atom.
     */
    int[] protonC;

    /**
     * @value Double value containing the given pH value in the actual calculation.
     *        The default value is NaN.
     */
    double pH = Double.NaN;
    boolean tauStop;
    boolean latentTauStop;
    boolean chargeFlag;

    boolean radicalExist;
    boolean postFilterStep;
   
    boolean getResStructures = false;
    boolean storeAtomIndex = false;
    boolean dominantTautomerization = false;
    int[] IslandIndex;

    boolean canTaur;
    boolean canReso;
    boolean majorTautomericFormAvailable;
    boolean pHTauDistAvailable;
    boolean molSymmetry;
    /**
     * @var Maximal path length of the proton migration.
     */
    int pL = 4;
    /**
     * Flag if the explicit hydrogens of the input are to be kept.
     */
    protected boolean protectExpH = true;
    /**
     * Flag if the option ArA atoms are protected is used.
     */
    boolean protectAromacity = true;

    boolean oneCR4Allowed = false;

    boolean protectCharge = false;

    boolean excludeAntiAromaticity = true;

    boolean impHFlag = true;

    boolean tauError;
   
    boolean sTStop;
    boolean cTStop;
    boolean lTStop;
    int araCount;
    int islandCount;
    boolean genericCalc;

    boolean ketenAllowed = true;

    boolean protectStableGroups = false;
    boolean protectEsterGroups = true;
    boolean protectAmideGroups = false;
    boolean protectSulfuracidGroups = false;
    boolean protectCOOH = false;
    boolean protectAraDiaza = false;
    boolean protectGlyoxim = false;
    boolean protectNitroso = false;

    /**
     * After the tautomerization canonize the structures.
     */
    boolean stdCanonic = false;
    int expHCount;
    boolean showWigglyBond = true;
    boolean ringChainTau = true;

    /*operation arrays and paramteres for calculations */

    int actAtomIndx;
    int actDon;
    /**
     * Logical array flagging the atoms of the unprotected 5-membered aromatic rings
     * that have a phenol-like neighbour.
     */
    boolean[] upari;

    /**
     * this flag is switch on if the engine is expected to route the tautomerization operation only on
     * setting up the pathlength resulting the lowest number of possible tautomers.
     */
    boolean ratTau = false;

    boolean[] osetting;
    int opL;
    boolean exAD;
    boolean allTau = true;
    private boolean canResCanTaur = false;

    /**
     * Saves (init) or restores the settings that are overridden in rational tautomerization mode.
     */
    private void setRatTauConditions(boolean init) {
        // This runs on every call, whether or not ratTau is set. With no calculation type chosen
        // it turns dominantTautomerization on and sets allTau, so the restore call can change that
        // flag too.
        if (!getResStructures && !dominantTautomerization && !canTaur && !canReso && !genericCalc) {
            allTau = true;
            dominantTautomerization = true;
        } else {
            allTau = false;
        }
        if (!ratTau) {
            return;
        }
        if (init) {
            // Slots 0 to 12 of osetting must match between the save and restore branches; a new
            // flag needs the same index in both. pL is kept separately in opL.
            osetting = new boolean[15];
            opL = pL;
            osetting[0] = showWigglyBond;
            osetting[1] = ketenAllowed;
            osetting[2] = protectAmideGroups;
            osetting[3] = protectAraDiaza;
            osetting[4] = protectSulfuracidGroups;
            osetting[5] = protectCOOH;
            osetting[6] = protectAromacity;
            osetting[7] = protectCharge;
            osetting[8] = excludeAntiAromaticity;
            osetting[9] = protectEsterGroups;
            osetting[10] = stdCanonic;
            osetting[11] = protectGlyoxim;
            osetting[12] = protectNitroso;

            // protectCharge is saved and restored but not overridden here.
            pL = 4;
            showWigglyBond = true;
            ketenAllowed = false;
            protectAmideGroups = true;
            protectAraDiaza = true;
            protectSulfuracidGroups = true;
            protectCOOH = true;
            protectAromacity = true;
            excludeAntiAromaticity = true;
            protectEsterGroups = true;
            stdCanonic = true;
            protectGlyoxim = true;
            protectNitroso = true;
        } else {
            // osetting is allocated only by an init call, so a restore must follow an init in
            // rational mode.
            pL = opL;
            showWigglyBond = osetting[0];
            ketenAllowed = osetting[1];
            protectAmideGroups = osetting[2];
            protectAraDiaza = osetting[3];
            protectSulfuracidGroups = osetting[4];
            protectCOOH = osetting[5];
            protectAromacity = osetting[6];
            protectCharge = osetting[7];
            excludeAntiAromaticity = osetting[8];
            protectEsterGroups = osetting[9];
            stdCanonic = osetting[10];
            protectGlyoxim = osetting[11];
            protectNitroso = osetting[12];
        }
    }

    /**
     * Sets the calculation type flags.
     * @param dF dominant tautomerization
     * @param gF generic calculation
     * @param ctF canonical tautomer
     * @param crF canonical resonance
     * @param rsF resonance structures
     */
    public void resetTauTypeFlags(boolean dF, boolean gF, boolean ctF, boolean crF, boolean rsF) {
        dominantTautomerization = dF;
        genericCalc = gF;
        canTaur = ctF;
        canReso = crF;
        getResStructures = rsF;
    }

    /**
     * Builds a fresh engine with default settings on each call.
     */
    public static boolean isTautomerAble(Molecule m) {
        Tautomerization t = new Tautomerization();
        t.setMolecule(m);
        return t.isTauAbleMolecule();
    }

    /**
     * Reads mol, so ai must be an index into the input structure, not oMol.
     */
    private boolean isLigandBondExist(int ai) {
        MolAtom a = mol.getAtom(ai);
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == 9) {
                return true;
            }
        }
        return false;
    }

    private boolean isAcceptorLigandType(int acc) {
        if (isLigandBondExist(acc) ) {
            return true;
        }
        return false;
    }

    /**
     * Without a Charge object no metal check is possible and the result is false. Neighbour
     * indices at or above atomCount are not heavy atoms and are skipped.
     */
    private boolean isMetalNbExist(int ai) {
        if (charge == null) {
            return false;
        }

        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && charge.isAnyMetal(protonC[nb], mol.getAtom(nb))) {
                return true;
            }
        }
        return false;
    }

    /**
     * actAtomIndx ends as the index of the last neighbour examined, which on success is the metal.
     */
    private boolean isMetalNbExist(Molecule m, int ai) {
        MolAtom a = m.getAtom(ai);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond mb = a.getBond(i);
            MolAtom aa = mb.getOtherAtom(a);
            actAtomIndx = m.indexOf(aa);
            if (CriticalErrorCalculation.isMetal(aa.getAtno(), aa)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAtomHasCoordinateBond(Molecule m, int ai) {
        MolAtom a = m.getAtom(ai);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond mb = a.getBond(i);
            if (mb.getType() == 9) {
                return true;
            }
        }
        return false;
    }

    private void initCalc() {

        // Any explicit calculation type switches ring-chain tautomerism off.
        if (getResStructures || dominantTautomerization || canTaur || canReso || genericCalc) {
            ringChainTau = false;
        }

        oMol = mol.cloneMoleculeWithDocument();
        int ac = oMol.getAtomCount();
        expHCount = oMol.getExplicitHcount();
        // When every atom is an explicit hydrogen, the count is zeroed so nothing is implicitized
        // and protectExpH ends up false.
        if (ac == expHCount) {
            expHCount = 0;
        }
        boolean imp = false;
        // Called while oMol still holds the explicit hydrogens counted above.
        initExpHandMapping();
        if (expHCount != 0 && impHFlag == true) {
            protectExpH = true;
        } else {
            protectExpH = false;
        }
        // With a pH set, hydrogens are implicitized here, and imp keeps the step below from
        // running again.
        if (!Double.isNaN(pH)) {
            implicitize(oMol);
            imp = true;
        }
        majorTautomericFormAvailable = false;
        pHTauDistAvailable = false;
        molSymmetry = false;

        ac = 0;
        int impH = 0;

        // Taken before the remaining implicitization and setCommonForm, so that indexOf afterwards
        // shows which original atoms survived.
        if (storeAtomIndex) {
            oAtoms = oMol.getAtomArray();
            ocHtab = MoleculeGraphUtil.createCHTable(oMol);
            ac = mol.getAtomCount();
            impH = mol.getImplicitHcount();

        }
        // In resonance mode explicit hydrogens are implicitized only when impHFlag is set.
        if (imp == false && (expHCount != 0)) {
            if (getResStructures) {
                if (impHFlag) {
                    implicitize(oMol);
                }
            } else {
                implicitize(oMol);
            }
        }

        // Stops before setCommonForm and marks the run as a tautomer error.
        if (criticalError) {
            tauError = true;
            return;
        }
        setCommonForm();

        // storeAtomIndex is cleared so the mapping is built once per request.
        if (storeAtomIndex) {
            storeAtomIndex = false;
            cHtab = MoleculeGraphUtil.createCHTable(oMol);
            // Slots number the atoms of mol plus its implicit hydrogens; 5 atoms and 3 implicit H
            // give 8 slots. -2 marks a slot not yet mapped.
            atomIndexMap = new int[ac + impH];
            boolean[] used = new boolean[ac + impH];
            for (int i = 0; i < ac + impH; i++) {
                atomIndexMap[i] = -2;
            }
            for (int i = 0; i < ac + impH; i++) {
                used[i] = false;
            }
            int acc = oMol.getAtomCount();
            // An original atom still present in oMol maps to its new index; one removed by
            // implicitization gets -1.
            for (int i = 0; i < oAtoms.length; i++) {
                int newIndex = oMol.indexOf(oAtoms[i]);
                atomIndexMap[i] = newIndex;
            }
            // A removed atom takes the first unused neighbour index of its first original
            // neighbour's new position, among indices at or above the oMol atom count. The used
            // array keeps two removed atoms off the same index. This relies on that first
            // neighbour having been mapped.
            for (int i = 0; i < oAtoms.length; i++) {
                int newIndex = oMol.indexOf(oAtoms[i]);
                if (newIndex == -1) {
                    int nb = ocHtab[i][0];
                    int newai = atomIndexMap[nb];

                    boolean find = false;
                    for (int k = 0; k < cHtab[newai].length && find == false; k++) {
                        int nnb = cHtab[newai][k];
                        if (nnb >= acc) {
                            if (!used[nnb]) {
                                atomIndexMap[i] = nnb;
                                used[nnb] = true;
                                find = true;
                            }
                        }
                    }
                }
            }
            // Slots never written by the passes above get a new index by the same rule.
            for (int i = 0; i < ac + impH; i++) {
                if (atomIndexMap[i] == -2) {
                    int nb = ocHtab[i][0];
                    int newai = atomIndexMap[nb];
                    boolean find = false;
                    for (int k = 0; k < cHtab[newai].length && find == false; k++) {
                        int nnb = cHtab[newai][k];
                        if (nnb >= acc) {
                            if (!used[nnb]) {
                                atomIndexMap[i] = nnb;
                                used[nnb] = true;
                                find = true;
                            }
                        }
                    }
                }
            }
        }
        // calcDonorAcceptorSites may set criticalError; the run stops before fMol is built.
        calcDonorAcceptorSites();

        if (criticalError) {
            return;
        }

        if (genericCalc) {
            setJumperCarbon();
            setSemiIonizedGenericAraAsDonor();
        }
        setArAtoms();

        // Cloned after setArAtoms and before dearomatize, so fMol keeps the aromatic form.
        fMol = oMol.cloneMoleculeWithDocument();

        sTStop = false;
        cTStop = false;
        lTStop = false;
        tauStop = false;
        latentTauStop = false;
        postFilterStep = false;

        if (getResStructures) {
            setTakeDominantTautomers(false);
        }

        if (araCount != 0) {
            dearomatize(oMol, inputMol);
        }

        setBasicInfo();

        setProtonCount();
        setMassNumber();
        setRCount();
        setInitHCount();
        setNbCount();
        setInitCharge();
        setGroupNumber();
        setUnProtectetedHuckelRings(charge, fMol);
        if (radicalExist) {
            extendDonAccCount();
        }
        if (getResStructures) {
            extendLPDonors();
        }

        if (!getResStructures && araCount != 0) {
            addHyperConjugateCarbon();
        }
        if (getResStructures) {
            reduceHDonors();
        }
        setDelocAbleAtoms();

        if (!getResStructures) {
            reduceAraAcc();
        }
        setInitECount();
        setInitBonds();
        extendAccCount();
        setChargeFlag();

        if (chargeFlag) {
            excludeDualAccDonAtoms();
        }
        extendHeteroAcceptors();

        // Donor and acceptor reduction depends on charges and radicals; in the charged or radical
        // case only canonical tautomer mode still reduces.
        if (!chargeFlag && !radicalExist) {
            reduceDonAccCount();
        } else if (canTaur) {
            reduceDonAccCount();
        } else if (canResCanTaur || canReso) {
            reducePyracationAcceptor();
        }

        if (canTaur && ratTau) {
            excludeEtenBond();
        }
        if (getResStructures == false) {
            if (protectStableGroups) {
                fixStableGroupsWithoutpKa();
            } else {
                if (protectEsterGroups || ratTau == true) {
                    fixEsterGroupsWithoutpKa();
                }
            }
        }
        // Reallocated each run; in resonance mode no islands are computed, so every entry stays 0.
        IslandIndex = new int[oMol.getAtomCount()];
        islandCount = 0;
        if (!getResStructures) {
            setDonAccIslands();
        }

        if (!getResStructures && protectAromacity) {
            excludeCarbonAraAceptors();
        }

        if (dominantTautomerization) {
            setDominanceConditions();
            excludeNonSpontanDonAcc();
        }

        if (canTaur && ratTau) {
            excludeFixXH();
        }

        if (canTaur && !dominantTautomerization) {
            resetArrays();
        } else if (canTaur) {
            resetArrays();
        }
        excludeRNO();
        if (exAD) {
            delNotIonizableDASites();
        }
        setDonAccArray();
        addCTinfo();

        setInitHDTCount(expHCount);

        if (canTaur || dominantTautomerization) {
            oneCR4Allowed = false;
        }

        setStandardPathLength();

        initCatIndex(atomCount);
    }

    /**
     * Keeps only acceptors with delocAble 1, in their original order; the array is replaced by one
     * of exact length, which may be empty.
     */
    private void reduceAraAcc() {
        int[] ta = new int[aCount];
        int j = 0;
        for (int i = 0; i < aCount; i++) {
            int a = Acceptors[i];
            if (delocAble[a] == 1) {
                ta[j] = a;
                j++;
            }
        }
        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    /**
     * Relies on isDBonded leaving the double-bond partner for getActAtomIndex.
     */
    private boolean isLimitedDBond(int acc) {
        if (rings.isInRing()[acc] && protonC[acc] == 6) {
            if (isDBonded(acc)) {
                int adb = getActAtomIndex();
                if (protonC[adb] == 6 && !isArA(adb)) {
                    if (isTerminalDB(acc, adb)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when adb has at least one heavy neighbour besides acc and every such neighbour is
     * a carbon with no hydrogen and exactly four connection entries.
     */
    private boolean isTerminalDB(int acc, int adb) {
        int L = cHtab[adb].length;
        boolean cond = false;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[adb][i];
            if (nb < atomCount && nb != acc) {
                if (isHExist(nb)) {
                    return false;
                }
                if (protonC[nb] != 6) {
                    return false;
                }
                if (cHtab[nb].length != 4) {
                    return false;
                }
                cond = true;
            }
        }
        if (cond) {
            return true;
        }
        return false;
    }

    /**
     * actDon holds the last jumper carbon tested, even when the result is false.
     */
    private boolean isJumperNbExist(int ai, int ref) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != ref) {
                if (isJumperCarbon(nb)) {
                    actDon = nb;
                    if (isNGenAble(actDon)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isJumperNbExist(int ai, int f1, int f2) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != f1 && nb != f2) {
                if (isJumperCarbon(nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAraDonorNbExist(int ai, int ref) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != ref) {
                if (isHExist(nb)) {
                    if (isArA(nb) && isDonor(nb)) {
                        actDon = nb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * actDon is overwritten before the isNGenAble test, so on false it may hold a rejected donor.
     */
    private boolean isDonorNbExist(int ai, int ref) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != ref) {
                if (isHExist(nb)) {
                    if (isDonor(nb)) {
                        actDon = nb;
                        if (isNGenAble(actDon)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike the two-argument version, actDon is written only on success.
     */
    private boolean isDonorNbExist(int ai) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isHExist(nb)) {
                    if (isDonor(nb)) {
                        if (isNGenAble(nb)) {
                            actDon = nb;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * With hetero set, carbon donors are ignored; actDon is not touched.
     */
    private boolean isDonorNbExist(int ai, boolean hetero) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isHExist(nb)) {
                    if (hetero) {
                        if (isDonor(nb) && protonC[nb] != 6) {
                            return true;
                        }
                    } else {
                        if (isDonor(nb)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * First hydrogen-bearing donor neighbour, or -1 when there is none.
     */
    private int getDonorNb(int ai) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isHExist(nb)) {
                    if (isDonor(nb)) {
                        return nb;
                    }
                }
            }
        }
        return -1;
    }

    private boolean isEitherDorA(int a) {
        if (!isDonor(a) && !isAcceptor(a)) {
            return false;
        }
        return true;
    }

    private boolean isSingleAraNbExist(int ai) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    if (!isEitherDorA(nb)) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The result has the ring's length. Slots after the last collected atom hold 0, and the caller
     * gets no count.
     */
    private int[] collectAorDNbJoiningAring(int riIndx) {
        int[] ad = new int[charge.aAtoms[riIndx].length];
        int j = 0;

        for (int i = 0; i < charge.aAtoms[riIndx].length; i++) {
            int ra = charge.aAtoms[riIndx][i];
            if (delocAble[ra] == 1) {
                if (isAorDNbExist(riIndx, ra)) {
                    ad[j] = getActAtomIndex();
                    j++;
                } else {
                    if (protonC[ra] != 6 && isDonor(ra)) {
                        ad[j] = ra;
                        j++;
                    } else if (genericCalc) {
                        if (isForcedAraAtom(ra)) {
                            ad[j] = ra;
                            j++;
                        }
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Filters Acceptors, keeping their order. Non-nitrogen acceptors and non-aromatic nitrogens
     * always stay. An aromatic nitrogen outside any aromatic ring stays unless it is also a donor.
     * An aromatic nitrogen in a ring stays only if a delocalisation path from it reaches a donor.
     */
    private void checkHeteroAraAcceptor() {

        int j = 0;
        int[] ta = new int[atomCount];
        int ri;
        int[] usedAra = new int[atomCount];
        int[] ca = new int[atomCount];

        // These markers are only compared for equality in ca; -1 means the atom was never judged.
        int accepted = 100;
        int unAccepted = 1;

        for (int i = 0; i < atomCount; i++) {
            usedAra[i] = -1;
            ca[i] = -1;
        }

        for (int i = 0; i < aCount; i++) {
            int a = Acceptors[i];
            if (protonC[a] != 7) {
                ta[j] = a;
                j++;
                usedAra[a] = 1;
            } else {
                if (isArA(a)) {
                    if (usedAra[a] == -1) {
                        ri = charge.getLargestAraRingIndex(a);
                        if (ri == -1) {
                            if (usedAra[a] == -1) {
                                if (isDonor(a)) {
                                } else {
                                    ta[j] = a;
                                    j++;
                                }
                                usedAra[a] = 1;
                            }
                            continue;
                        }
                        // When the ring has no joining acceptor or donor neighbour, every ring
                        // atom is marked used. Every aromatic nitrogen of that ring, including
                        // ones later in the list, is then dropped.
                        if (!isAorDNbJoining(ri)) {
                            for (int h = 0; h < charge.aAtoms[ri].length; h++) {
                                int ra = charge.aAtoms[ri][h];
                                usedAra[ra] = 1;
                            }
                        } else {
                            int[] ad = new int[charge.aAtoms[ri].length];
                            ad = collectAorDNbJoiningAring(ri);
                            calcDelocPathInAraRing(a, ri, ad);
                            if (isAraAccPathToDonExist(ad, ri)) {
                                ta[j] = a;
                                j++;
                                ca[a] = accepted;
                            } else {
                                ca[a] = unAccepted;
                            }
                            usedAra[a] = 1;
                        }
                    }
                } else {
                    ta[j] = a;
                    j++;
                    usedAra[a] = 1;
                }
            }
        }

        // rejected aromatic acceptors next to an accepted one are accepted too
        for (int i = 0; i < atomCount; i++) {
            // A second pass restores a rejected aromatic nitrogen if a direct neighbour was
            // accepted in the first pass.
            if (ca[i] == unAccepted) {
                if (isAccNbExist(i, ca, accepted)) {
                    ta[j] = i;
                    j++;
                }
            }
        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    private boolean isAccNbExist(int ai, int[] af, int accepted) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (af[nb] == accepted) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the sphere left by calcDelocPathInAraRing for the same acceptor. It succeeds when an
     * atom at an even distance of at most pL is a donor or an acceptor carrying hydrogen. With pL
     * = 4 only distances 2 and 4 count.
     */
    private boolean isAraAccPathToDonExist(int[] ADatoms, int rindx) {
        for (int j = 0; j < sphereSize; j++) {
            int sa = sAtom[j];
            if (di[sa][1] <= pL && !isOddNumber(di[sa][1])) {
                if (isArA(sa) && isDonor(sa)) {
                    return true;
                }
                if (isDonor(sa)) {
                    return true;
                }

                if (isAcceptor(sa) && isHExist(sa)) {
                    return true;
                }

            }
        }
        return false;
    }

    private boolean isRingSubstituent(int ai, int[] ADatoms) {
        for (int i = 0; i < ADatoms.length; i++) {
            if (ai == ADatoms[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first walk from acc over atoms of aromatic ring rindx and atoms listed in ADs,
     * entering only atoms with delocAble 1. di[x][0] marks a visit, di[x][1] holds the distance
     * from acc and di[x][2] the atom it was reached from. sAtom is the queue and must be allocated
     * with at least atomCount slots before the call.
     */
    public void calcDelocPathInAraRing(int acc, int rindx, int[] ADs) {
        int actAtom = acc;
        sphereSize = 0;

        di = new int[atomCount][3];

        for (int i = 0; i < atomCount; i++) {
            sAtom[i] = -1;
        }

        int distance = 1;
        boolean sChange = true;
        int i = 0;
        int y = atomCount + 1;
        boolean direction = false;
        while (distance < y & sChange) {

            sChange = false;
            int length = cHtab[actAtom].length;
            for (int j = 0; j < length; j++) {
                int pa = cHtab[actAtom][j];

                if (pa >= atomCount) {
                    continue;
                }
                if (isArA(pa) || isRingSubstituent(pa, ADs)) {
                    if (isTheSameAraRing(rindx, pa) || isRingSubstituent(pa, ADs)) {
                        // the bond order at the starting acceptor decides whether the path is followed
                        if (actAtom == acc) {

                            // The direction flag is set only while acc itself is being expanded,
                            // one neighbour at a time. Later atoms reuse whatever value it held
                            // after acc's last qualifying neighbour, so a walk goes on only if
                            // that neighbour is joined to acc by bond type 2.
                            int bo = getBond(acc, pa).getType();
                            if (bo == 2) {
                                direction = true;
                            } else {
                                direction = false;
                            }
                        }
                        if (direction) {
                            if (di[pa][0] != 1) {
                                if (pa != acc) {
                                    if (delocAble[pa] == 1) {

                                        di[pa][0] = 1;
                                        di[pa][1] = distance;
                                        di[pa][2] = actAtom;

                                        sAtom[sphereSize] = pa;
                                        sphereSize++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An empty queue slot (-1) or i reaching atomCount ends the walk. The next distance is
            // always one more than that of the atom being expanded.
            if (sAtom[i] != -1) {
                actAtom = sAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;

            if (i == atomCount) {
                sChange = false;
            }

        }
        // acc is marked with distance 0 only when some atom was reached, so an isolated acceptor
        // leaves di all zero.
        if (sphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;
        }
    }

    private void initUpari(Molecule m) {
        int ac = m.getAtomCount();
        upari = new boolean[ac];
        for (int i = 0; i < ac; i++) {
            upari[i] = false;
        }
    }

    /**
     * upari is resized to the atom count of m and cleared; with no aromatic rings everything stays
     * false. charge must not be null.
     */
    public void setUnProtectetedHuckelRings(Charge charge, Molecule m) {
        int ac = m.getAtomCount();
        upari = new boolean[ac];
        for (int i = 0; i < ac; i++) {
            upari[i] = false;
        }
        if (charge.aAtoms == null) {
            return;
        }
        int c = charge.aAtoms.length;
        for (int i = 0; i < c; i++) {
            int j = 0;
            boolean find = false;

            // Only five-membered aromatic rings are considered, and only when some ring atom has a
            // phenol-like neighbour.
            if (charge.aAtoms[i].length == 5) {
                for (; j < charge.aAtoms[i].length && find == false; j++) {
                    int ra = charge.aAtoms[i][j];
                    MolAtom a = m.getAtom(ra);
                    if (isPhenolLikeNbExist(a)) {
                        find = true;
                    }
                }
                if (find) {
                    for (j = 0; j < charge.aAtoms[i].length; j++) {
                        int ra = charge.aAtoms[i][j];
                        // Ring atoms shared with another aromatic ring, as isCrossAra reports, are
                        // left unflagged.
                        if (!isCrossAra(ra, m)) {
                            upari[ra] = true;
                        }
                    }
                }
            }
        }
    }

}
