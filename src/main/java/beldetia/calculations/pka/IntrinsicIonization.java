package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.calculations.Aza;

// Computes intrinsic acid and base charge terms from the molecule's charge data.
/**
 * Classifies each ionizable site and writes its acid type, subtypes and key atom indices into the
 * row of pkaAcidType for that atom.
 * Holds per-atom acid and base type tables; setCHAcidDelocState fills the CH-acid part of
 * pkaAcidType. In the class, cHtab entries at or above the atom count are always skipped.
 * Assigns intrinsic acid type codes per atom: column 0 holds the type, 5 is set to 4 when a site
 * is marked, 7 holds the subtype, and 8 holds the ring index.
 * Classifies NH acid groups per atom into pkaAcidType from neighbour tables, ring data and polar
 * group codes.
 * Per-atom pKa increment state. Arrays such as cHtab, pkaAcidType, pkaBasicType, isInRing, sAra
 * and delocAble are indexed by atom. A cHtab entry at or above mol.getAtomCount() is an implicit
 * hydrogen, so heavy-atom lookups skip it before indexing per-atom arrays.
 * Per-atom increments are summed in cyanoInc. Many methods read sphere, dist and sphereSize from
 * the last getAtomDistances() call, so each call must come right before its readers and replaces
 * what earlier ones saw.
 * Each method adds its pKa shift into cyanoInc at the index of the atom being corrected, so
 * results from several methods pile up on that atom.
 * Accumulates per-atom pKa increments in cyanoInc. Its correction methods share the sphere and
 * dist arrays, so any getAtomDistances call changes what later code in the same method reads.
 * Holds per-molecule arrays indexed by atom index.
 * Builds per-atom classification rows in pkaBasicType, whose columns are listed below, using ring,
 * charge and polar-group data held in its fields.
 * Helper routines that classify nitrogen and aromatic environments, walk vinyl paths
 * through neighbouring atoms and look up vinyl breaker increments.
 * Assigns group types for pKa work, with one pkaBasicType row per atom.
 */
/*
 * Helpers that adjust the intrinsic ionization increments for ring, bond and
 * substituent effects around an ionizable atom.
 */
class IntrinsicIonization {

    /**
     * Referencia az AcidicPKa osztály példányára
     */
    private AcidicPKa acidicPKa;

    /**
     * Referencia a BasicPKa osztály példányára
     */
    private BasicPKa basicPKa;

    protected static final int SH_Chg_ACID = 6;

    /**
     * Supplies the ring data used for the amine's smallest ring index.
     */
    Charge charge;

    /**
     * Molecule to compute intrinsic acid pKa microstates of.
     */
    Molecule mol;

    int aromatizationType = -1;

    public static final int OHACID = 1;

    public static final int NHACID = 2;

    public static final int SHACID = 3;

    public static final int CHACID = 4;

    public static final int HALOACID = 5;

    public static final int HEXAAQUA = 8;

    private final int UNKNOWN = -1;

    private final int NOTDELOC = -2;

    public final int AnilN_KetoX = 100;

    public final int Phenol_Phenol = 200;

    public final int Phenol_PhCooh = 210;

    public final int Phenol_PhSo3h = 220;

    public final int ortho_BiPhenol = 230;

    public final int Phenol_BenzylPhenol = 240;

    public final int RCooh_RCooh = 500;

    public final int RNH3_RCooh = 600;

    public final int PhCooh_PhCooh = 300;

    public final int ArN_ArCooh = 700;

    public final int Phenol_diNN = 800;

    static final int H2O = 0;

    static final int DMSO = 1;

    private final int cis = 1;

    private final int trans = 2;

    private final int CorT = 3;

    // set when a CH-acid site is delocalised by a ring or an aromatic neighbour
    private boolean ARACH = false;

    private boolean ARAO = false;

    private boolean ARASH = false;

    /**
     * Bonds.
     * csatoltsági tábla
     */
    int[][] cHtab;

    /**
     * acid type values and place atom index values
     * index 0: acid type
     * index 1: aromatic alpha atom
     * index 2: aromatic beta atom
     * index 3: alpha atom
     * index 4: beta atom
     * index 5: type passed in for the active atom
     * index 6: nitro oxygen
     * index 7: subtypes
     * index 8: alphaXH atom index
     * index 9: n atom count
     * index 10: ring index (delocalized and smallest active )
     * index 11: largest Ring Index
     * One row per atom. Column 0 is the acid type code (-2 means unclassified), 1 the aromatic
     * alpha atom, 2 the aromatic beta atom, 3 the atom with two multiply bonded O/S, 4 the keto
     * carbon, 5 the caller's type, 6 a further multiply bonded neighbour, 7 a modifier code, and 8
     * and 9 ring indexes.
     * Defines the type of the acidic ionizable center.
     * first index (1.): the atom index
     * second index (2.):
     * pkaAcidType[x][0] - ionizable group type
     */
    /* acid type per atom
       0.th index: acid type, for example 120: ring CH-acid, 520: CH-acid, 522: ylide CH-acid
       7.th index: delocalisation subtype
       8.th index: reactive ring index */
    protected int[][] pkaAcidType = null;

    /* basic type per atom
       0.th index: basic type, 1.th index: basic subtype (415: hydrogen bonded to keto anion),
       2.th index: connected atom to reactive site */
    /**
     * Defines the type of the basic ionizable center.
     * first index (1.): the atom index
     * second index (2.):
     * pkaBasicType[x][0] - ionizable group type
     * Column 0 is tested against 3 (amidin), 5, 1000 and 2000, and column 1 against 20, 25 and
     * 155. Column 3 holds the hybridisation codes 1 SP1, 2 SP3, 3 SP2.
     */
    // 0-0 basic type {overall, first level of classification}
    // 0-1 basic type {overall, exact second level of classification}
    // 0-2 common atom in conjugated systems
    // 0-3 aliphatic N type
    // 0-4 neighbour atom or ring index
    // 0-5 additional param
    // 0-7 ring index
    // 0-8 additional ring index
    // 0-9 condensed ring amine flag
    // 0-10 guanidine / amidine amine marker
    // 0-11 amine nitrogen of amidines
    protected int[][] pkaBasicType = null;

    ///// Vinyl path storage, analysis functions	/////
    // delocalizable IDs
    protected int[][] vinilPath = null;

    private int[][] nVinilInfo = null;

    // atom indices of the pKa active atoms
    protected int[] pkaActiveAtoms = null;

    protected int[] pkaAtomIndex = null;

    protected int[] aMultiplicity = null;

    protected double[] mpk0 = null;

    protected int[] pKaType = null;

    int[] nAtIndex = null;

    protected int[] hbtAIndex = null;

    private int[] hCount;

    private int macropKaCount;

    protected int pkaAtomCount;

    /*
     * this array will contain the distances relative to a reference atom
     * after the getAtomDistances() method was called
     * the bond neighbouring atom has the distance of 1, etc.
     */
    /**
     * Integer array with size of the actual molecule
     * Indexed by atom. setAminCN reads it as the distance of each sphere atom from the amine.
     * az aktualis atomtol topologiai tavolsaga
     */
    protected int[] dist = null;

    /*
     * number of valid entries in the sphere array
     */
    // Sphere size for acid and base sites
    /** gombben talalhato atomok szama */
    protected int sphereSize;

    private int acidicCarbon;

    /**
     * PolarGroups matrix.
     * PolarGroups object for neighbourhood of polar groups.
     */
    private PolarGroups pg;
    
    /**
     * MolAtom array.
     * Array of the atoms
     */
    private MolAtom[] atomArray;

    private int[] hconj;

    /**
     * A value of 3 sends an atom to the amide branch, and 2 to the ring-alkene check at distance
     * 3.
     */
    private int[] sigmaAtomType;

    private int[] aza;

    // aromatic annels' atoms
    /**
     * Indices of aromatic ring atoms.
     * Atoms of the rings
     */
    int[][] aAtoms;

    // number of neighbor aromatic atoms
    /**
     * A value of 1 sends an atom to the aryl branch and spares a distance-5 group the -0.3.
     */
    int[] sAra;

    int[] sAraRIndx;

    //depth of delocation
    int[] delocAble;

    /**
     * The i'th atom will be true if the atom belongs to a ring
     */
    boolean[] isInRing;

    private int maxDelocLength;

    /**
     * Indices of atoms of semiaromatic rings.
     */
    int[][] nonAring;
    
    /** parciális töltések összege */
    double[] Qsum;

    protected int atomCount;

    /**
     * Hydrogen bond types found in the structure
     */
    private int[] hbondType = null;

    private int[] hbondCounterAtom = null;

    boolean onlyCarbon;

    boolean tautomerCalc = false;

    public boolean deprotonation = false;

    public boolean protonation = false;

    final int large = 1;

    final int small = 0;

    protected boolean radicalBase;

    /**
     * Atoms of the sphere around the reference atom of the last getAtomDistances() call.
     * gombben talalhato atomok indexe
     */
    // Intrinsic enviroment of all traced atoms: sphere
    protected int[] sphere;

    int modelType;

    private int logPHBondCounter = 0;

    protected int[] acidAtomType = null;

    private boolean baseTypesAvailable = false;

    private int aliAminCount;

    private boolean vinilPathBreaked = false;

    int actHeteroCount;

    int actIndx;

    int actAtType;

    int actAraNb;

    int hAraCount;

    double heteroInc;

    double apol_C;

    double sp2Inc;

    int actRLIndex;

    /**
     * Index of the active atom.
     */
    int actAtom;

    int gAmineCount;

    /**
     * Ring index set by getSemiAraInc and read by isAmineKetoResonance and isRingKetoNbExist.
     */
    int actRind;

    int[] actAraIndx;

    double temp = 298.0;

    /**
     * Per-atom increment sum; nearly every method adds to its entry.
     * Per-atom increments. Every method here only adds to or subtracts from an entry and never
     * resets it.
     * Indexed by atom. Every method here adds to it with +=, and none resets it, so entries keep
     * whatever value they held before.
     * substituent effektusok halmaza
     * Per-atom increment indexed by atom. The methods add to it and never reset it.
     */
    // size: number of atoms in the molecule
    public double[] cyanoInc;

    public IntrinsicIonization(Molecule m) {
        this(m, true);
    }


    IntrinsicIonization(Charge charge) {
        mol = charge.getMolecule();
        this.charge = charge;
        this.charge.setChargeCalcType(true);
        
        // On a critical error, setDelegatedValues and initValues are skipped. Qsum stays null, so
        // getAcidicpKa and getBasicpKa return NaN.
        if (charge.getCriticalErrorFlag()) {
            return;
        }

        setDelegatedValues(charge);

        initValues();
    }


    /**
     * @param m
     *            The Molecule
     */
    public IntrinsicIonization(Molecule m, boolean calcCharges) {
        mol = m;
        // Here Qsum is already filled even on a critical error, but initValues is skipped, so
        // pkaAcidType, pkaBasicType and nAtIndex stay null.
        if (!initCharge(mol, calcCharges)) {
            return;
        }

        initValues();
    }


    private MolBond getBond(int atom1, int atom2) {
        return getBond(mol, atom1, atom2);
    }


    private MolBond getBond(Molecule molecule, int atom1, int atom2) {
        int ac = molecule.getAtomCount();
        MolBond mb = null;
        // Hydrogen slots beyond the atom count have no MolAtom, so no bond is looked up for them
        // and getBondType reports -1.
        if (atom1 < ac && atom2 < ac) {
            MolAtom a1 = molecule.getAtom(atom1);
            MolAtom a2 = molecule.getAtom(atom2);
            mb = a1.getBondTo(a2);
        }
        return mb;
    }


    protected int getBondType(int atom1, int atom2) {
        int t = -1;
        MolBond mb = getBond(atom1, atom2);
        if (mb != null) {
            t = mb.getType();
        }
        return t;
    }


    private void initValues() {
        baseTypesAvailable = false;
        int an = mol.getAtomCount();

        // Each atom gets 12 type slots, all set to -1 for unset. Slot 0 being -1 is what
        // getBondCharge8 and getAcidAtom test.
        pkaAcidType = new int[an][12];
        pkaBasicType = new int[an][12];
        pkaAtomIndex = new int[an];

        hCount = new int[an];

        hbondType = new int[an];
        hbondCounterAtom = new int[an];

        for (int j = 0; j < an; j++) {
            pkaAtomIndex[j] = -1;

            hbondType[j] = -1;
            hbondCounterAtom[j] = 0;

            for (int i = 0; i < 12; i++) {
                pkaAcidType[j][i] = -1;
                pkaBasicType[j][i] = -1;
            }
        }

        // vCount counts nitrogens and carbanion carbons and sizes vinilPath and nVinilInfo.
        // nAtIndex is filled only with nitrogen indices.
        int vCount = 0;
        for (int i = 0; i < an; i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 7) {
                vCount++;
                continue;
            }
            if (a.getCharge() == -1 && a.getAtno() == 6) {
                vCount++;
                continue;
            }
        }

        int j = 0;
        nAtIndex = new int[vCount];
        for (int i = 0; i < an; i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 7) {
                nAtIndex[j] = i;
                j++;
                continue;
            }
        }

        // With no nitrogen the table becomes null, and getNind then answers -1 for every atom.
        if (j == 0) {
            nAtIndex = null;
        }

       vinilPath = new int[vCount][12];
        for (int i = 0; i < vCount; i++) {
            for (j = 0; j < 12; j++) {
                vinilPath[i][j] = -1;
            }
        }

        nVinilInfo = new int[vCount][6];
        for (int i = 0; i < vCount; i++) {
            for (int k = 0; k < 6; k++) {
                nVinilInfo[i][k] = -1;
            }
        }
        cyanoInc = new double[an];

    }


    private boolean initCharge(Molecule mol, boolean calcCharges) {
        charge = new Charge();
        charge.setChargeCalcType(true);
        charge.setMolecule(mol);
        // When called from the constructor, aromatizationType still holds its initializer -1.
        charge.setAromatizationType(aromatizationType);

        // If Charge already flagged a critical error, or charges were not requested, only
        // initChargeCalc runs.
        if (!charge.getCriticalErrorFlag() && calcCharges) {
            charge.calcCharges();
        } else {
            charge.initChargeCalc();
        }
        setDelegatedValues(charge);
        return !charge.getCriticalErrorFlag();
    }


    private void setDelegatedValues(Charge charge) {
        cHtab = charge.cHtab;
        atomArray = charge.atomArray;
        aAtoms = charge.getRings().getAromaticRings();
        sAra = charge.getSemiAromaticAtomIndexes();
        sAraRIndx = charge.getSemiAromaticAtomRIndexes();
        delocAble = charge.delocAble;
        isInRing = charge.isInRing();
        maxDelocLength = charge.maxDelocLength;
        nonAring = charge.getRings().getNonAromaticRings();
        hconj = charge.hconj;
        sigmaAtomType = charge.getSigmaAtomType();
        pg = charge.getPolarGroups();

        // Qsum has one slot per heavy atom plus one per implicit hydrogen. Indices at or above
        // getAtomCount() are hydrogens, which is why several sums skip neighbours beyond the atom
        // count.
        Qsum = new double[mol.getAtomCount() + mol.getImplicitHcount()];
        for (int i = 0; i < Qsum.length; i++) {
            Qsum[i] = charge.getTotalCharge(i);
        }
    }


    protected void setpKaModelType(int mt) {
        modelType = mt;
    }


    /**
     * True if any of the three ring-loss flags is set.
     */
    protected boolean isAraRingCanDisappear() {
        if (ARACH || ARAO || ARASH) {
            return true;
        }
        return false;
    }


    protected void setARACHFlag(boolean b) {
        ARACH = b;
    }


    /**
     * @param atom
     *            The atom index
     * @return The acidic pKa value of the given atom, NaN, if there are errors<br>
     *         while calculate
     */
    public double getAcidicpKa(int atom) {
        if (Qsum == null) {
            return Double.NaN;
        }
            return getApKa(atom);
    }


    /**
     * @param atom
     *            The atom index
     * @return The basic pKa value of the given atom, NaN, if there are errors<br>
     *         while calculate
     */
    public double getBasicpKa(int atom) {
        if (Qsum == null) {
            return Double.NaN;
        }
        return getBpKa(atom);
    }


    protected int getNind(int ai) {
        if (nAtIndex == null) {
            return -1;
        }
        for (int i = 0; i < nAtIndex.length; i++) {
            if (nAtIndex[i] == ai) {
                return i;
            }
        }
        return -1;
    }


    /**
     * mpk0 is indexed by atom. hbtAIndex hands out compact slots: first to atoms with a non-zero
     * value, in aIndex order, then to aza atoms whose value is zero. Example: aIndex {4, 2},
     * microK {3.1, 0}, aza atom 7 gives atom 4 slot 0 and atom 7 slot 1.
     */
    protected void storemicropk0(double[] microK, int[] aIndex) {
        mpk0 = new double[mol.getAtomCount()];
        int k = 0;
        hbtAIndex = new int[mol.getAtomCount()];
        for (int i = 0; i < aIndex.length; i++) {
            mpk0[aIndex[i]] = microK[i];
            if (mpk0[aIndex[i]] != 0.0d) {
                hbtAIndex[aIndex[i]] = k;
                k++;
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (getAza(i) != -1 && mpk0[i] == 0) {
                hbtAIndex[i] = k;
                k++;
            }
        }
    }


    /**
     * This needs mpk0 allocated beforehand by storemicropk0 or initGeneralHBondTable. microK must
     * hold one value per atom.
     */
    public void storepk0(double[] microK) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mpk0[i] = microK[i];
            if (mpk0[i] == 0 && getAza(i) != -1) {
            }
        }
    }


    /**
     * Slots are assigned in atom order to atoms with a non-zero value or an aza entry. mpk0 is
     * allocated here but left all zero.
     */
    public void initGeneralHBondTable(double[] microK) {
        int k = 0;
        mpk0 = new double[mol.getAtomCount()];
        hbtAIndex = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (microK[i] != 0.0d || getAza(i) != -1) {
                hbtAIndex[i] = k;
                k++;
            }
        }
    }


    protected double getBondCharge(int atom) {
        double sum = 0.0d;
        sum = Qsum[atom];
        for (int j = 0; j < cHtab[atom].length; j++) {
            int atno2;
            atno2 = getAtno(cHtab[atom][j]);
            if (atno2 != 1) {
                sum = sum + Qsum[cHtab[atom][j]];
            }
        }
        return sum;
    }


    private boolean isNitrogen(int aIndex) {
        return getNind(aIndex) != -1;
    }


    /* Prediction of average charge */
    protected double getBondCharge2(int atom) {
        // Only carbon neighbours count. A carbanion neighbour adds a fixed 0.25 instead of its
        // charge. Example: -0.3 with neighbours C 0.1 and C- gives 0.05.
        double sum = Qsum[atom];
        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];
            if (nb < mol.getAtomCount()) {
                MolAtom neighbour = atomArray[nb];
                if (neighbour.getAtno() == 6) {
                    sum += ((neighbour.getCharge() == -1) ? 0.25 : Qsum[nb]);
                }
            }
        }
        return sum;
    }


    /**
     * The atom's own charge is excluded. Carbons two bonds away are added once per path, so one
     * reached through two neighbours counts twice. Terminal neighbours are left out.
     */
    protected double getBondCharge3(int atom) {
        double sum = 0.0d;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            for (int j = 0; j < cHtab[nb].length; j++) {
                int nnb = cHtab[nb][j];
                if (nnb != atom && getAtno(nnb) == 6) {
                    sum = sum + Qsum[nnb];
                }
            }
            if (cHtab[nb].length != 1) {
                sum = sum + Qsum[nb];
            }
        }
        return sum;
    }


    protected double getBondCharge6(int atom) {
        double sum = Qsum[atom];
        for (int j = 0; j < cHtab[atom].length; j++) {
            if (isArA(cHtab[atom][j])) {
                sum = sum + Qsum[cHtab[atom][j]];
            }
        }
        return sum;
    }


    protected boolean isArA(int i) {
        return charge.getRings().isAra(i);
    }


    /**
     * The neighbour terms are combined in a fixed way. Each carbon neighbour adds its
     * neighbourhood charge s and removes Qsum[atom] once, and the final step replaces the sum of
     * those carbon terms by their mean. Example: Qsum[atom] = -0.4 with two carbons giving s = 0.1
     * and 0.3 yields -0.4 + ((0.5 + 0.7) / 2) = 0.2. Types 67 to 71, both bounds exclusive, switch
     * carbons to getBondCharge17 and flip the sign of halogen terms.
     */
    protected double getBondCharge8(int atom, int type) {
        double sum = Qsum[atom];
        double s = 0;
        int y = 0;
        int yy = 0;
        double yc = 0;

        boolean isSpecialType = type > 66 && type < 72;

        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < mol.getAtomCount()) {

                int atno = getAtno(nb);
                // A carboxy code of 2 adds half of this atom's own charge, not the neighbour's.
                if (pg.getCarboxy()[nb] == 2) {
                    sum += .5 * Qsum[atom];
                } else if (atno == 6) { // is neighbour carbon

                    if (y == 0) {
                        s = isSpecialType ? getBondCharge17(nb) : getBondCharge2(nb);

                        yy++;
                        yc += s - Qsum[atom];
                        sum += s;
                    }
                    sum = sum - Qsum[atom];
                } else if (atno == 9) { // fluorine
                    sum += isSpecialType ? (-.3*Qsum[nb]): (1.3 * Qsum[nb]);
                } else if (atno == 17 || atno == 35 || atno == 53) {
                    sum += isSpecialType ? (-Qsum[nb]): (0.3 * Qsum[nb]);
                } else if (pg.getCarboxy()[nb] != 100) {
                    // A neighbour with a basic type but no acid type counts as a fixed -0.25 when
                    // cationic, otherwise half its charge. Other heteroatoms count 0.75, or 0.3
                    // when anionic, and type 67 skips them.
                    if (pkaBasicType[nb][0] != -1 && pkaAcidType[nb][0] < 0) {

                        sum += atomArray[nb].getCharge() == 1 ? -0.25 : .5 * Qsum[nb];
                    } else
                        if (type != 67) {
                        sum += atomArray[nb].getCharge() != -1 ? .75 * Qsum[nb] : .3 * Qsum[nb];
                    }
                }
            }
        }
        // Since y is never changed, every carbon neighbour enters the averaging branch.
        if (yy != 0) {
            sum -= yc;
            sum += yc / yy;
        }
        return sum;
    }


    /**
     * Sulfur counts only with carboxy code 1000 or 1100. Any other heteroatom with formal charge
     * +1 or -1 adds 0.25 whatever the sign.
     */
    protected double getBondCharge12(int atom) {
        double sum = Qsum[atom];
        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];
            if (nb < mol.getAtomCount()) {
                if (getAtno(nb) == 6) {
                    sum += (atomArray[nb].getCharge() == -1) ? 0.25 : Qsum[nb];
                } else {
                    if (getAtno(nb) == 16) {
                        if (pg.getCarboxy()[nb] == 1000 || pg.getCarboxy()[nb] == 1100) {
                            sum += Qsum[nb];
                        }
                    } else {
                        if (atomArray[nb].getCharge() == -1) {
                            sum += 0.25;
                        } else {
                            if (atomArray[nb].getCharge() == 1) {
                                sum += 0.25;
                            }
                        }
                    }
                }
            }
        }
        return sum;
    }


    /**
     * Second neighbours add differently by element. Carbon adds its charge, lowered by 0.1 for a
     * neutral carbon with carboxy code 300. Oxygen adds 0.14, and any other element adds 0.1.
     */
    protected double getBondCharge15(int atom) {
        double sum = 0.0d;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            for (int j = 0; j < cHtab[nb].length; j++) {
                int nnb = cHtab[nb][j];
                if (nnb != atom) {
                    if (getAtno(nnb) == 6) {
                        sum = sum + Qsum[nnb];
                        if (pg.getCarboxy()[nnb] == 300 && atomArray[nnb].getCharge() == 0) {
                            sum += -0.1d;
                        }
                    } else {
                        if (getAtno(nnb) == 8) {
                            sum += 0.14d;
                        } else {
                            sum += 0.1d;
                        }
                    }
                }
            }
            if (cHtab[nb].length != 1) {
                sum += Qsum[nb];
            }
        }

        return sum;
    }


    /**
     * A carbanion neighbour contributes only a fifth of its charge.
     */
    private double getBondCharge17(int atom) {
        double sum = Qsum[atom];
        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];
            if (getAtno(nb) == 6) { // is neighbour carbon
                if (atomArray[nb].getCharge() != -1) {
                    sum += Qsum[nb];
                } else {
                    sum += Qsum[nb] / 5.0;
                }
            }
        }
        return sum;
    }


    /**
     * The atom's own charge is not included. Instead it is subtracted once for every aromatic
     * neighbour.
     */
    protected double getBondCharge22(int ch) {
        double s = 0.0;
        for (int i = 0; i < cHtab[ch].length; i++) {
            int nb = cHtab[ch][i];
            if (nb < mol.getAtomCount() && isArA(nb)) {
                s += getBondCharge2(nb) - Qsum[ch];
            }
        }
        return s;
    }


    protected double getBondCharge23(int atom) {
        double sum = Qsum[atom];
        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];
            if (nb < mol.getAtomCount()) {
                if (getAtno(nb) == 6) {
                    sum += (atomArray[nb].getCharge() == -1) ? 0.25 : Qsum[nb];
                    continue;
                } else {
                    if (atomArray[nb].getCharge() == 1) {
                        int pc = getAtno(nb);
                        switch (pc) {
                            case 15:
                            case 33:
                            case 16:
                            case 8:
                                sum += Qsum[nb];
                                break;
                            case 7:
                                if (isArA(nb)) {
                                    sum += Qsum[nb];
                                } else {
                                    sum += getBondCharge2(nb);
                                }
                        }
                    }
                }
            }
        }
        return sum;
    }


    /**
     * Carbanion neighbours are dropped. Every neighbour, of any element, for which isAraNBexist
     * holds adds 0.007.
     */
    protected double getBondCharge2_0(int atom) {
        double sum = Qsum[atom];
        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];
            if (getAtno(nb) == 6) { // is neighbour carbon
                if (atomArray[nb].getCharge() != -1) {
                    sum += Qsum[nb];
                }
            }
            if (isAraNBexist(nb)) {
                sum += 0.007;
            }
        }
        return sum;
    }


    /**
     * Neighbours with carboxy codes 1, 100, 200, 400 or 800 count as one electron-withdrawing
     * group, and code 14 as half.
     */
    protected double getNbEWDCount(int atom) {
        double c = 0.0d;

        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < mol.getAtomCount()) {
                int t = pg.getCarboxy()[nb];
                if (t == 100 || t == 800 || t == 1 || t == 200 || t == 400) {
                    c++;
                } else if (t == 14) {
                    c += 0.5;
                }

            }

        }
        return c;
    }


    /**
     * When an aromatic ring may vanish on ionization, the largest ring holding the atom replaces
     * rind. With -1 the average is 0.
     */
    protected double getAvarageAromaticRingCharge(int rind, int atom) {
        double sum = 0.0d;
        int[] a = null;

        if (isAraRingCanDisappear()) {
            rind = charge.getRings().getLargestAraRingIndex(atom);
        }
        if (rind == -1) {
            return sum;
        }
        a = aAtoms[rind];
        for (int i = 0; i < a.length; i++) {
            int ra = a[i];
            if (getAtno(ra) == 6) {
                sum += Qsum[ra];
            } else {
                // Heteroatoms are weighted 0.35, but the divisor stays the full ring size.
                // Example: ring N at -0.3 and five carbons at 0 give -0.105 / 6 = -0.0175.
                sum += 0.35 * Qsum[ra];
            }
        }

        return sum / a.length;
    }


    /**
     * This sums accumulated charges rather than Qsum, with a fixed 0.25 for a carbanion neighbour.
     */
    protected double getAccumulatedBondCharge2(int atom) {
        double sum = charge.getAccumulatedCharge(atom);

        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];
            if (getAtno(nb) == 6) { // is neighbour carbon
                if (atomArray[nb].getCharge() != -1) {
                    sum += charge.getAccumulatedCharge(nb);
                } else {
                    sum += 0.25d;
                }
            }
        }
        return sum;
    }


    /**
     * Returns 0 when no acid category applies. Radicals never get one.
     */
    private int getAcidAtom(int atom) {
        if (atomArray[atom].getRadical() != 0) {
            return 0;
        }

        // This local double shadows the Charge field inside this method. isAnyMetal still reaches
        // the field because it is a separate method.
        double charge = atomArray[atom].getCharge();
        int acidAtom = 0;

        if (charge == 0) {
            int atno = -1;
            // For a neutral atom, the element is only looked at when cHtab lists a hydrogen
            // neighbour, so an atom with no listed H gets no category.
            for (int i = 0; i < cHtab[atom].length; i++) {
                if (getAtno(cHtab[atom][i]) == 1) {
                    atno = getAtno(atom);
                    break;
                }
            }

            // charge = 0 and atom = O
            if (atno == 8) {
                if (pg.getGroupType()[atom] == 7000 || pg.getGroupProperty()[atom] == 7500 || pg.getGroupProperty()[atom] == 7200) {
                    return acidAtom;
                }
                acidAtom = IntrinsicIonization.OHACID;
                return acidAtom;
            }

            // charge = 0 and atom = N
            if (atno == 7) {
                // This depends on pkaBasicType having been filled. initValues leaves every slot at
                // -1.
                if (cHtab[atom].length > 2 || pkaBasicType[atom][0] == 5 || pkaBasicType[atom][0] == 3 || (pg.getGroupProperty()[atom] == 6000) || (pg.getGroupProperty()[atom] == 6500)) {
                    acidAtom = IntrinsicIonization.NHACID;
                    return acidAtom;
                }
                return acidAtom;
            }

            if (atno == 16 || atno == 34) { // S, Se
                acidAtom = IntrinsicIonization.SHACID;
                return acidAtom;
            }

            // charge = 0 and atom = C
            if (atno == 6) {
                acidAtom = IntrinsicIonization.CHACID;
                return acidAtom;
            }

            // halogens
            if (atno == 9 || atno == 17 || atno == 35 || atno == 53) {
                acidAtom = IntrinsicIonization.HALOACID;
                return acidAtom;
            }
        } else if (charge < 0) {
            if (isHExist(atom)) {
                if (getAtno(atom) == 16 || getAtno(atom) == 34) {
                    acidAtom = IntrinsicIonization.SH_Chg_ACID;
                } else if (getAtno(atom) == 6) {
                    // Negatively charged carbon with H gets code 7. It has no named constant, so
                    // codes 6 to 8 must stay distinct from 1 to 5.
                    acidAtom = 7;
                }
            }
        } else if (charge > 0) {
            if (isAnyMetal(atom)) {
                acidAtom = IntrinsicIonization.HEXAAQUA;
                return acidAtom;
            }
        }

        return acidAtom;
    }


    /**
     * Checks if the given atom is a metal atom or not.
     *
     * @param atomId the atom id to be checked
     * @return true if the given atom is a metal atom
     *         false otherwise
     */
    private boolean isAnyMetal(final int atomId) {
        MolAtom a = mol.getAtom(atomId);
        int pc = a.getAtno();
        return charge.isAnyMetal(pc, a);
    }

	protected double getTautomerIncrement(int atom, int alpha){
		double tInc = 0.0f;
		// Only an alpha atom with exactly three neighbour entries, hydrogen entries included,
		// contributes.
		if (cHtab[alpha].length != 3) return 0.0f;

		for (int i = 0; i < 3; i++) {
			int nnb = cHtab[alpha][i];
			if (isNitrogen(nnb)){
				if (pkaAcidType[nnb][0] != 0 && pg.getCarboxy()[nnb] != 1200) {
					if(cHtab[nnb].length == 2 || atomArray[nnb].getCharge() == 1){
						// Each qualifying nitrogen adds 4, so two of them give +8, while each N
						// with charge -1 takes off 2.
						tInc += 4.0f;
					}
				}
				else if (atomArray[nnb].getCharge() == -1){
					tInc += -2.0f;
				}
			}
		}
		
		// in tautomer calculation a non-negative increment is replaced by the X count based correction
		if (tautomerCalc && tInc >= 0.0)
		{
			int xCount = pkaAcidType[atom][9];
			return -xCount * 0.65;
		}
		return tInc;
	}

	public void setTautomerCalcFlag(boolean tauCalc) {
		tautomerCalc = tauCalc;
	}

	public void setAcidTypes(){
		this.acidAtomType = new int[mol.getAtomCount()];
        
		// Only the first atom of acid type 4 that still has type -1 gets the CH delocalisation
		// state; the loop stops there.
		for (int i = 0; i < mol.getAtomCount(); i++) {
			if (getAcidAtom(i) == 4 && pkaAcidType[i][0] == -1) {
				setCHAcidDelocState(i);
				break;
			}
		}
		for (int i = 0; i < mol.getAtomCount(); i++) {
			this.acidAtomType[i] = getAcidAtom(i);
			switch (this.acidAtomType[i]) {
                case 1: 
                case 3: 
                case 6:
                    getOHAcidDelocState(i, this.acidAtomType[i]); break; 
            	case 2: 
                    // Type 1000 with subtype 100, 200 or 300 is always handled as aromatic NH;
                    // otherwise sAra decides between aromatic and aliphatic NH.
                    if (pkaBasicType[i][0] == 1000) {
                        if (pkaBasicType[i][7] == 100 
                                || pkaBasicType[i][7] == 200 
                                || pkaBasicType[i][7] == 300) {
                            getNHAcidDelocState(i, 2);
                        } else {
                            if (pkaBasicType[i][0] == 1000) {
                                if (sAra[i] == 1) {
                                    getNHAcidDelocState(i, 2);
                                } else {
                                    getAliNHAcidDelocState(i, 2);
                                }
                            }
                        }
                    } else {
                        if (pkaBasicType[i][0] == 5 
                                || pkaBasicType[i][0] == 3) {
                            getAliNHAcidDelocState(i, 2);
                        } else {
                            getNHAcidDelocState(i, 2);
                        }
                    }
                    break;
	            case 5: 
	                getHaloAcidDelocState(i, 5);
	                break;
	            case 8: 
	                getHexAquaAcidDelocState(i, 8);
	                break;
	            default: 
	                break;
			}
		}
	}

    /**
     * Aciditic constant of the atom
     * @param atom
     * @return 
     */ 
    private double getApKa(int atom) {
        // Basic types are set first because setAcidTypes reads pkaBasicType, and setAcidBaseCount
        // needs the acidAtomType array that setAcidTypes fills.
        if (!baseTypesAvailable) {
            setBasicAtoms();
            baseTypesAvailable = true;
        }
        if (acidAtomType == null) {
            setAcidTypes();
            setAcidBaseCount();
        }
        if (acidAtomType[atom] == 0) return Double.NaN;

        // The calculator is rebuilt whenever this object now holds a different molecule than the
        // one it was built for.
        if (acidicPKa == null || acidicPKa.mol != mol) {
            acidicPKa = new AcidicPKa(this);
        } 
        return acidicPKa.calculate(atom);
    }

    /**
     * Query the number of the basic and acidic constants 
     */
	private void setAcidBaseCount(){
		macropKaCount = 0;
		pkaAtomCount = 0; 
		for (int atom = 0; atom < mol.getAtomCount(); atom++) {
			int acidicHCount = 0;
			int charge = atomArray[atom].getCharge();
			if (pkaAcidType[atom][0] != -1) {
				if (pkaAcidType[atom][0] == -2) {
					switch (acidAtomType[atom]) {
                    case 1: 
                         acidicHCount = 1; macropKaCount += acidicHCount; break; 
                    case 3: 
                        acidicHCount = getHCount(atom); macropKaCount += acidicHCount; break; 
                    default:
                        break; 
					}
				}
				else {
					switch (acidAtomType[atom]) {
                        case 3: 
                            acidicHCount = getHCount(atom); macropKaCount += acidicHCount; break; 
                        case 6:
                            // The charge is negated, so charge -1 adds 2 and charge 0 adds 1.
                            acidicHCount = 1; macropKaCount += acidicHCount + (-1) * charge; break;
                        case 8:
                            // Example: charge +2 gives 3 sites, charge 0 gives 1.
                            acidicHCount = charge + 1; macropKaCount += acidicHCount; break;
	                    default:
	                    	acidicHCount = 1;
	                        macropKaCount += acidicHCount; 
	                        break; 
					}
				}
			}
			else {
				if (charge < 0) {
					// For a charged atom with no acid type, the magnitude of the charge is added
					// on top of the one site, e.g. charge -1 counts 2.
					acidicHCount = 1; macropKaCount += acidicHCount + (-1) * charge;
				}
				else if (charge > 0 && atomArray[atom].getImplicitHcount() != 0) {
					acidicHCount = 1; macropKaCount += acidicHCount + charge;
				}
			}
			
			// A basic atom that got no acidic slot above still gets one, so it takes part in the
			// macro pKa count.
			if (pkaBasicType[atom][0] != -1 && pkaBasicType[atom][0] != - 2){
				if (acidicHCount == 0){
					acidicHCount = 1;
					macropKaCount += acidicHCount;
				}
			}
			
			if (acidicHCount != 0) pkaAtomIndex[atom] = acidicHCount;
			pkaAtomCount += acidicHCount;
		}
		
		// each active atom is listed as many times as its multiplicity
		pkaActiveAtoms = new int[pkaAtomCount];
		aMultiplicity = new int[pkaAtomCount];
		pKaType = new int[pkaAtomCount];
		int ind = 0;
		int ac = mol.getAtomCount();
		for (int i=0; i < ac; i++){
			int c = pkaAtomIndex[i];
			// pkaAtomIndex must hold -1 for atoms without sites before this method runs, because
			// only non-zero counts are written into it; any other leftover value would be
			// overwritten with a slot index.
			if (c != -1)
			{
				pkaAtomIndex[i] = ind;
				for (int j=0; j < c; j++){
					pkaActiveAtoms[ind] = i;
					aMultiplicity[ind] = c;
					ind++;
				}
			}
		}
	}

	/**
	 * Neighbour entries indexed at or beyond the atom count are skipped as non-atoms by every
	 * other loop; here they are counted as hydrogens.
	 */
	private int getHCount(int atom){
		int c = 0;
		for (int i=0; i < cHtab[atom].length; i++){
			if (cHtab[atom][i] >= mol.getAtomCount()) c++;
		}
		return c;
	}

	protected int getMaxpKaCount(){
		return macropKaCount;
	}

	/**
	 * True if any atom of the sphere lies at distance 2, 4 or 6.
	 */
	protected boolean isEvenDist() {
		for (int i = 0; i < sphereSize; i++) {
			int a = sphere[i];
			if (dist[a] == 2 || dist[a] == 4 || dist[a] == 6) return true;
		}
		return false;
	}

	protected boolean isDBViniliLike(int atom) {
		int c = 0;
		for (int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if (nb < mol.getAtomCount() && this.delocAble[nb] == 1 && isDBonded(nb)) c++;
		}
		if (c >= 2) return true;
		return false;
	}

	private int isCCDBonded(int atom) {
		// Returns -1 for a non-carbon atom or as soon as any multiple bond leads to a non-carbon.
		// Otherwise actAtom is left on the last multiple-bonded carbon neighbour.
		if (getAtno(atom) != 6) return -1;
		int exist = -1;
		int ac = mol.getAtomCount();
		for (int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if (nb < ac && getBondType(atom, nb) >= 2) {
				if (getAtno(nb) != 6) return -1; // multiple bond to a non-carbon atom
				exist = 1;
				this.actAtom = nb;
			}
		}
		return exist;
	}

	private boolean isCarbonIsoster(int cb, int ca){
		for(int i = 0 ; i < cHtab[cb].length; i++){
			int nb = cHtab[cb][i];
			if(nb < mol.getAtomCount() && nb != ca){
				int y = pg.getCarboxy()[nb];
				if(y != -1 && isDBonded(nb)){
					if(y == 2 || y == 1 || y == 200 || y == 800){
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isNHIsoster(int ca){
		for(int i = 0; i < cHtab[ca].length; i++){
			int cb = cHtab[ca][i];
			if(cb < mol.getAtomCount() && isArA(cb)) {
				isCarbonIsoster(cb, ca);
				return true;
			}
		}
		return false;
	}

	private boolean isDBExistBetweenAtoms(int a1, int a2){
		// -1 stands for no atom, so it never counts as a multiple bond.
		if(a1 == -1 || a2 == -1)
			return false;
		int b = getBondType(a1, a2);
		if(b != 2 && b != 3)
			return false;
		else
			return true;
	}

	/**
	 * Unlike isDBonded, triple bonds do not count here.
	 */
	private boolean isDBondedExactly(int atom){
		int ac = mol.getAtomCount();
		for (int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if (nb < ac && getBondType(atom, nb) == 2) {
				this.actAtom = nb;
				return true;
			}
		}
		return false;
	}

	/**
	 * Has a side effect: actAtom is set to the first neighbour joined by a double or triple bond,
	 * and callers may read it afterwards.
	 */
	public boolean isDBonded(int atom){
		for (int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if (nb < mol.getAtomCount() && getBondType(atom, nb) >= 2) {
				this.actAtom = nb;
				return true;
			}
		}
		return false;
	}

	/** Sums the increments of the polar groups in the sphere of the acidic atom. */
	protected double getDL(int atom){
		double dl = 0.0f;
		int type = this.pkaAcidType[atom][0];
		int sType = this.pkaAcidType[atom][7];
		for (int i = 0; i < sphereSize; i++) {
			int a = sphere[i];
			switch(pg.getCarboxy()[a]){
				case 1:
					if (type == 100){
						if(isNbNegative(a))
							dl += -0.5f;
						else
							dl += 1.0f;
					}
					else dl += 1.0f;
					// A positive charge on the group adds 2 on top of the value chosen above.
					if (atomArray[a].getCharge() == 1) dl += 2.0f;
                break;
				case 2:
					if (type == 11){
						if(isOxigenConnected(atom))
							dl += -1.5f;
						else
						dl += -0.5f;
					}
					else if (type == 100) {
						if (sType == 50){
							dl -= 1.0f;
                        }
						else if (sType == 30){
							dl += 0.4;
						}
						else if (sType == 55){
							dl += 0.4;
						}
						else if (sType == 36){
							dl += 0.5f;
						}
					}
					else if (type == 3 && sType == 111){
						dl += 0.5f;
					}
					else dl += 0.0f;
                break;
					case 3:
						dl += 0.0f;
                break;
					case 100:
						dl += 1.0f;
                break;
					case 200:
						if (pg.getGroupType()[a] == 10 || pg.getGroupType()[a] == 12)
							dl -= 0.7;
						else{
							if(isNHCOConnect(atom, a))
								dl += -0.5f;
							else
								dl += 1.0f;
						}
                break;
					case 300:
						dl += 0.0f;
                break;
					case 400:
						dl += 1.0f;
						if (atomArray[a].getCharge() == 1) dl += 8.0f;
                break;
					case 500:
						if (type == 100) dl += 1.0f;
                break;
					case 600:
					case 700:
						if (getAtno(a) == 15 || getAtno(a) == 6 || getAtno(a) == 16)
							dl += 2.6;
                break;
					case 800:
						dl += 0.4;
                break;
					case 1000:
						if (getAtno(a) == 16 || getAtno(a) == 34 || getAtno(a) == 52)
							dl += 2.0f;
						else if (getAtno(a) == 8)
							dl += -1.2;
                break;
					case 1300:
						dl += 1.0f;
                break;
					default:
                    // For type 120 the case ends at the break below, so the type 2 aromatic
                    // hetero-atom term is never reached for it.
                    if(type == 120){
                        if (atomArray[a].getCharge() == 1){
							if(sType == 2)
                        dl += 1.2;
							else
                        dl += 6.0f;
                    }
						else if (getAtno(a) != 6 && isInRing[a])
						{
							if (!isSingleBonded(a))
							{
								if (sType == 2)
								{
									dl += 0.7;
								}
								else
								{
									dl += 6.0f;
								}
							}
							else if(getAtno(a) != 7)
							{
								if (sType == 2)
								{
									dl += 1.5f;
								}
								else
								{
									dl += 3.0f;
								}
							}
						}
						break;
                    }
                    
                    if (type == 2 && this.isArA(a) && getAtno(a) != 6) {
                        if (atomArray[a].getCharge() == 1) {
                            dl += -6.0f;
                        } else {
                            dl += -3.0f;
                        }
                    }
                break;
            }
		}
		return dl;
	}

	/** Checks whether a neighbour of the atom has a negative charge. */
	private boolean isNbNegative(int ketoAtom){
		for(int i = 0; i < cHtab[ketoAtom].length; i++){
			int nb = cHtab[ketoAtom][i];
			if(nb < mol.getAtomCount() && atomArray[nb].getCharge() == -1) return true;
		}
		return false;
	}

	/**Megnezi, hogy csatlakozik-e az amidhoz az oxigen
	 */
	private boolean isOxigenConnected(int carbon){
		for(int i = 0; i < cHtab[carbon].length; i ++){
			int nb = cHtab[carbon][i];
			if(nb < mol.getAtomCount() && getAtno(nb) == 8) return true;
		}
		return false;
	}

	/** Checks whether a neighbour in the same polar group as atom a is a nitrogen; true also if no neighbour belongs to that group. */
	private boolean isNHCOConnect(int carbon, int a){
		int gi = pg.getGroupIndex()[a];
		boolean cond = false;
			for(int i = 0; i < cHtab[carbon].length; i ++){
				int nb =  cHtab[carbon][i];
				if(nb < mol.getAtomCount() && pg.getGroupIndex()[nb] == gi){
					cond = true;
					if(isNitrogen(nb)) return true;
			}
		}
		if(!cond) return true;
		else return false;
	}

	protected boolean isAraNB(int ai){
//megnezi adott atomra csatlakozo atomok kozott volt-e aromas
		for(int i = 0; i < cHtab[ai].length; i++){
			if(isArA(cHtab[ai][i])) return true;
		}
		return false;
	}

	protected double addBetaCorr(int atom) {
		int ac = mol.getAtomCount();
		int alpha = pkaAcidType[atom][8];
		int beta = pkaAcidType[atom][4];

		// triple bond between alpha and beta
		if (getBondType(alpha, beta) == 3) return -6.0f;

		double sum = 0.0f;
		
		if (beta != -1) {
			for (int i = 0; i < cHtab[beta].length; i++) {
				int nb = cHtab[beta][i];
				if (nb < ac && nb != alpha && pkaAcidType[nb][0] == 13 && atomArray[nb].getCharge() == -1) {
					sum += 1.0f;
            }
        }
    }

		for (int i = 0; i < cHtab[alpha].length; i++) {
			int nb = cHtab[alpha][i];
			if (nb < ac && nb != atom) {
				if (pkaBasicType[nb][0] == 1000) {
					if(atomArray[nb].getCharge() == 0) sum += 0.0f;
					else sum += 1.5f;
				} else if (pkaAcidType[nb][0] == 13) {
					if(atomArray[nb].getCharge() == 0) sum += -4.5f;
					else  sum += -1.0f;
				}
			}
		}
		if (getAtno(beta) != 6)		sum += -1.2;

		return sum;
	}

	/**
	 * Set temperature.
	 */
	public void setTemperature(double t) {
		this.temp = t;
	}

	public double getTemperature() {
		return this.temp;
	}

	protected void setProtonationState() {
		protonation = false;
		// Scans only the active atoms, so setAcidBaseCount must have filled pkaActiveAtoms first;
		// it stops at the first basic atom with charge +1.
		for (int i = 0; !protonation && i < pkaAtomCount; i++) {
			int atom = pkaActiveAtoms[i];
			if (atomArray[atom].getCharge() == 1 && pkaBasicType[atom][0] != -1 ) protonation = true;
		}
	}

    private double getBpKa(int atom) {
        // Basic types are recomputed when the existing BasicPKa reports itself invalid, not only
        // on first use.
        if (!baseTypesAvailable || (basicPKa != null && !basicPKa.isValid())) {
            setBasicAtoms();
            baseTypesAvailable = true;
        }
        if (acidAtomType == null) {
            setAcidTypes();
            setAcidBaseCount();
        }
       
        if (basicPKa == null || !basicPKa.isValid()) {            
            basicPKa = new BasicPKa(this);
        } 
        double pka = basicPKa.calculate(atom);
        return pka;
    }

    private int getBondType(int bondIndex){
    	// A negative bond index yields -1 instead of a bond lookup.
    	if (bondIndex < 0) return -1;
		return mol.getBond(bondIndex).getType();
    }

    private void getHaloAcidDelocState(int atom, int aType){
        this.pkaAcidType[atom][5] = aType;
        int atno = this.getAtno(atom);
        // Fluorine to iodine map to 1 to 4; any other element keeps its previous type.
        if(atno == 9)
            this.pkaAcidType[atom][0] = 1;
        else if(atno == 17)
            this.pkaAcidType[atom][0] = 2;
        else if(atno == 35)
            this.pkaAcidType[atom][0] = 3;
        else if(atno == 53)
            this.pkaAcidType[atom][0] = 4;
    }

    private void getHexAquaAcidDelocState(int atom, int aType){
        this.pkaAcidType[atom][5] = aType;
        // Only a positively charged atom with no neighbour entries at all gets type 0.
        if(atomArray[atom].getCharge() > 0 && cHtab[atom].length == 0)
            this.pkaAcidType[atom][0] = 0;
    }

    /**
     * Counts non-carbon atoms up to distance 4 that are aromatic or flagged in sAra.
     */
    private int getHeteroAtomCount(){
        int c = 0;
		for (int i = 0; i < sphereSize; i++) {
			int a = sphere[i];
			int d = dist[a];
			if (d <= 4) {
				if (isArA(a)){
					if (getAtno(a) != 6)
						c++;
				} else {
					if (sAra[a] == 1 && getAtno(a) != 6) c++;
				}
			}
		}
		return c;
    }

    private boolean isHBondedArOH(int atom){
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            if(d == 4 && pg.getCarboxy()[a] == 1 && getAtno(a) != 6){
                return true;
            }
        }
        return false;
    }

	/**
	 * Fills pkaAcidType[atom] and returns true once a type is set. If no rule matches, it sets
	 * type -2 and returns false. Index 5 is always overwritten with aType first.
	 */
	private boolean getOHAcidDelocState(int atom, int aType) {
		pkaAcidType[atom][5] = aType;
		int i = 0, j = 0, alphaAtom = -1, betaAtom = -1, nnb;
		int nit = -1;
		int vinbeta = -1, bAroma = -1;

		int size = cHtab[atom].length;
		int sizenb;
		boolean betaAromRoot = false;

		// ARASH is only ever set here, never cleared.
		if (aType == 3 && isDBonded(atom) && isInRing[atom]) {
			ARASH = true;
		}

		// The scan stops after the neighbor whose own neighbor is aromatic; alphaAtom then stays
		// that neighbor.
		for (; (i < size) & !betaAromRoot; i++) {
			int nb = cHtab[atom][i];
			sizenb = cHtab[nb].length;
			// A neighbor listed with one entry is not expanded (sizenb becomes 0). It becomes
			// alpha only if no alpha is set yet, while a branched neighbor always replaces alpha.
			if (sizenb == 1) {
				// Indices above the atom count stand for electron pairs, not atoms.
				if (nb > mol.getAtomCount()) {
					sizenb = 0;   //electron pair
				} else if (getAtno(nb) == 1) {
					sizenb = 0;   //is H
				} else {
					if (alphaAtom == -1) {
						alphaAtom = nb;
					}
					sizenb = 0;
				}
			} else {
				alphaAtom = nb;
			}

			// A directly aromatic neighbor ends the analysis at once. The type is 37 for a +1
			// heteroatom, 38 for another heteroatom and 0 for carbon.
			if (isArA(nb)) {
				int aAroma = nb;
				if (getAtno(nb) != 6) {     //hetroatom
					if (atomArray[nb].getCharge() == 1) {
						pkaAcidType[atom][0] = 37;
					} else {
						pkaAcidType[atom][0] = 38;
					}
				} else {
					pkaAcidType[atom][0] = 0;
				}
				pkaAcidType[atom][1] = aAroma;

				int[] rInfo = charge.findLargestRing(aAroma);
				pkaAcidType[atom][10] = rInfo[0];
				int c = 0;

				int ri = charge.getRings().getLargestRingIndex(aAroma);
				if (ri != -1) {
					pkaAcidType[atom][11] = ri;
				}

				if (rInfo[1] == 1) {
					pkaAcidType[atom][7] = 10;
					getAtomDistances(atom, 6);
					c = getHeteroAtomCount();
					pkaAcidType[atom][9] = c;

				} else {
					getAtomDistances(atom, 4);
					if (isHBondedArOH(atom)) {
						pkaAcidType[atom][7] = 105;
					}
				}
				return true;
			}

			else {
				for (j = 0; (j < sizenb) & !betaAromRoot; j++) {
					nnb = cHtab[nb][j];
					if (isArA(nnb)) {
						alphaAtom = nb;
						betaAromRoot = true;
						bAroma = cHtab[nb][j];
						pkaAcidType[atom][2] = bAroma;
					}
				}
			}
		}   //for neighbours


		String alphaAtomSymb;

		// With no heavy neighbor, the symbol "H" marks the case and alphaAtom is set to 0 so the
		// cHtab lookups below stay in range.
		if (alphaAtom == -1) {
			alphaAtomSymb = "H";
			alphaAtom = 0;
		} else {
			alphaAtomSymb = atomArray[alphaAtom].getSymbol();
		}

		pkaAcidType[atom][8] = alphaAtom;     // alpha atm from neigh
		sizenb = cHtab[alphaAtom].length;

		int bondOrder = 0;

		int sCount = 0, oCount = 0;    // electronegative
		int nCount = 0, ketoCount = 0; //keto covalent
		int ohCount = 0, shCount = 0;  //electrdonor

		boolean vinil = false;
		int betaAtom2 = -1;

		// Only bond orders 2 and 3 count as multiple bonds. Multiply bonded S or O add to
		// ketoCount, and any other multiply bonded atom sets vinil, with the last one kept as
		// vinbeta.
		for (i = 0; i < sizenb; i++) {     //analyse neighbors of the alpha atom
			nnb = cHtab[alphaAtom][i];
			// The acid atom itself and indices at or above the atom count are skipped.
			if ((nnb != atom) & (nnb < mol.getAtomCount())) {
				bondOrder = getBondType(nnb, alphaAtom);
				if (bondOrder > 1 && bondOrder < 4) {
					int atno = getAtno(nnb);
					if (pg.getChargeState()[nnb] == 900) {
						pkaAcidType[atom][6] = nnb;
					}
					if (atno == 16) { // isS
						sCount++;
						ketoCount++;
					} else if (atno == 8) { //isO(nnb)
						oCount++;
						ketoCount++;
					} else {
						if (atno == 7) { //isN
							nCount++;
						}
						vinil = true;
						vinbeta = nnb;
					}
				} else if (bondOrder == 1) {
					int atno = getAtno(nnb);
					// isMESH
					if (atno == 16) {
						shCount++;
					}
					// isOHH
					if (atno == 8) {
						ohCount++;
					}
					// A neighbor with carboxy code 2 becomes beta only while no beta is chosen;
					// any later neighbor with another code replaces it.
					if (pg.getCarboxy()[nnb] != 2) {
						betaAtom = nnb;
					} else if (betaAtom == -1) {
						betaAtom = nnb;
					}
					if (!alphaAtomSymb.equals("C") && atno == 6) { //isC
						betaAtom2 = nnb;
					}
				}
			}
		}
		// For a non-carbon alpha, a single-bonded carbon wins as beta over the choice above.
		if (betaAtom2 != -1) {
			betaAtom = betaAtom2;
		}

		int crossAtom = alphaAtom;

		pkaAcidType[atom][3] = crossAtom;

		if (betaAromRoot) {
			if (ketoCount == 1) {
				if (oCount == 1) {
					if (alphaAtomSymb.equals("C")) { //phenol or enol
						pkaAcidType[atom][0] = 1;
						int[] rInfo = charge.findLargestAraRingInfo(bAroma);
						if (rInfo[0] != -1) {
							// Index 10 takes the smallest aromatic ring of bAroma, but only when a
							// largest ring was found.
							pkaAcidType[atom][10] = charge.getRings().findSmallestAraRing(bAroma);
						}

						// Subtypes refine stepwise: 10, then 20 when rInfo[2] > 0, then 30 when
						// the carboxy code of rInfo[3] is 1200.
						if (rInfo[1] == 1) {
							pkaAcidType[atom][7] = 10;
							if (rInfo[2] > 0) {
								pkaAcidType[atom][7] = 20;
								if (pg.getCarboxy()[rInfo[3]] == 1200) {
									pkaAcidType[atom][7] = 30;
								}
							}
						}

						return true;
					} else if (alphaAtomSymb.equals("S")) {
						if (vinil) {
							pkaAcidType[atom][0] = 29;
							return true;
						} else {
							pkaAcidType[atom][0] = 2;
							return true;
						}
					}  //alphaAtomSymb.equals("S")
					else if (alphaAtomSymb.equals("N")) {
						pkaAcidType[atom][0] = 32;
						return true;
					} else if (alphaAtomSymb.equals("P")) {
						pkaAcidType[atom][0] = 3;
						return true;
					}     //alphaAtomSymb.equals("P")
					else if (isHalogen(alphaAtomSymb)) {
						pkaAcidType[atom][0] = 30;

						int[] rInfo = charge.findLargestRing(bAroma);
						if (rInfo[1] == 1) {
							pkaAcidType[atom][7] = 10;
							if (rInfo[2] > 0) {
								pkaAcidType[atom][7] = 20;
								if (pg.getCarboxy()[rInfo[3]] == 1200) {
									pkaAcidType[atom][7] = 30;
								}
							}
						}
						return true;
					}
				}
				if (sCount == 1) {
					if (alphaAtomSymb.equals("C")) {
						pkaAcidType[atom][0] = 33;
						return true;
					} else if (alphaAtomSymb.equals("N")) {
						pkaAcidType[atom][0] = 3;
						return true;
					}
				}
			}

			if (ketoCount == 2 && oCount == 2) {
				if (alphaAtomSymb.equals("S")) {
					pkaAcidType[atom][0] = 5;
					return true;
				}
			}

			if (vinil) {
				// unsaturated alpha atom bound to an aromatic atom
				if (isAraNBexist(vinbeta) && betaAromRoot) {
					pkaAcidType[atom][0] = 13;
					pkaAcidType[atom][4] = vinbeta;
					pkaAcidType[atom][8] = alphaAtom;
					if (isInRing[alphaAtom]) {
						int ri = charge.getRings().getSmallestRingIndex(alphaAtom);
						pkaAcidType[atom][10] = ri;
					}
					if (pg.getGroupProperty()[atom] == 8000) {
						pkaAcidType[atom][7] = 70;
					}
				} else {
					setArCSHX(atom, nCount);
				}
				return true;
			}
			if (alphaAtomSymb.equals("O")) {
				pkaAcidType[atom][0] = 7;
				return true;
			} else if (alphaAtomSymb.equals("As")) {
				if (ohCount != 0) {
					pkaAcidType[atom][0] = 16;
				} else {
					pkaAcidType[atom][0] = 18;
				}
				return true;
			} else if (alphaAtomSymb.equals("N")) {
				nit = pg.getCarboxy()[alphaAtom];
				if ((nit == 700) || (nit == 500)) {
					// Any other N in this branch falls through to type -2.
					pkaAcidType[atom][0] = 23;
					return true;
				}
			} else if (alphaAtomSymb.equals("B")) {
				pkaAcidType[atom][8] = alphaAtom;
				pkaAcidType[atom][0] = 27;
				return true;
			}
		}
		if (!betaAromRoot) {
			if (ketoCount == 1) {
				if (oCount == 1) {
					if (alphaAtomSymb.equals("C")) {
						if (ohCount == 0 && shCount == 0) {  //not an acid
							charge.calcExtendedDelocPath(alphaAtom, 2);
							delocAble = charge.delocAble;
							maxDelocLength = charge.maxDelocLength;

							// For example, maxDelocLength 3 gives type 8 and 4 gives 15. The call
							// also refreshes delocAble and maxDelocLength from charge.
							pkaAcidType[atom][0] = maxDelocLength < 4 ? 8 : 15;
							pkaAcidType[atom][4] = betaAtom;
							return true;
						}      //it is acid protonomer
						else {
							pkaAcidType[atom][0] = 26;
							return true;
						}
					} else if (alphaAtomSymb.equals("S")) {
						pkaAcidType[atom][0] = 9;
						pkaAcidType[atom][4] = betaAtom;
						pkaAcidType[atom][9] = oCount;  //O ket

						return true;
					} else if (alphaAtomSymb.equals("P")) {
						pkaAcidType[atom][0] = 10;
						pkaAcidType[atom][4] = betaAtom;
						int sType = getEsterCount(alphaAtom);
						pkaAcidType[atom][7] = sType;
						if (isNbCarboxylExist(atom, alphaAtom)) {
							pkaAcidType[atom][7] = 11;
						}
						return true;
					} else if (alphaAtomSymb.equals("N")) {
						pkaAcidType[atom][0] = 21;
						pkaAcidType[atom][4] = betaAtom;
						// A +1 charge on the nitrogen overrides type 21 with 34, and a nitronic
						// acid overrides it with 35.
						if (atomArray[alphaAtom].getCharge() == 1) {
							pkaAcidType[atom][0] = 34;
						} else if (isNitronicAcid(alphaAtom)) {
							pkaAcidType[atom][0] = 35;
						}
						return true;
					} else if (isHalogen(alphaAtomSymb)) {
						pkaAcidType[atom][0] = 31;
						pkaAcidType[atom][4] = betaAtom;
						return true;
					}
				}  //if oCount==1
				// Either symbol gives type 11.
				if (sCount == 1) {
					if (alphaAtomSymb.equals("C")) {
						pkaAcidType[atom][0] = 11;
						return true;
					} else if (!alphaAtomSymb.equals("C")) {
						pkaAcidType[atom][0] = 11;
						return true;
					}  //alpha# is not a Carbon
				}   //if sCount==1
			}     //if KetoCount==1

			if (ketoCount == 2 && oCount == 2) {
				if (alphaAtomSymb.equals("S")) {
					pkaAcidType[atom][0] = 12;
					return true;
				} else if (alphaAtomSymb.equals("N")) {
					pkaAcidType[atom][0] = 20;
					return true;
				}
			}

			if (vinil) {
				if (alphaAtomSymb.equals("N")) {
					pkaAcidType[atom][0] = 24;
					pkaAcidType[atom][4] = vinbeta;

					// a is index 3, which equals alphaAtom.
					int a = pkaAcidType[atom][3],
							chg = mol.getAtom(a).getCharge();

					if (isPreNO2(chg, a)) {
						pkaAcidType[atom][7] = 25;
						if (isInRing[vinbeta]) {
							int ri = charge.getRings().getSmallestRingIndex(vinbeta);
							pkaAcidType[atom][10] = ri;
						}
					} else {

						if (isAraNBexist(vinbeta)) {
							pkaAcidType[atom][7] = 10;
							int ri = charge.getRings().findSmallestAraRing(actAraNb);
							if (ri != -1) {
								if (isHeteroAraRing(ri)) {
									pkaAcidType[atom][7] = 11;
									pkaAcidType[atom][10] = ri;
									pkaAcidType[atom][2] = actAraNb;
								} else if (isInRing[vinbeta]) {
									pkaAcidType[atom][10] = charge.getRings().getSmallestRingIndex(vinbeta);
								}
							} else {
								if (isInRing[vinbeta]) {
									ri = charge.getRings().getSmallestRingIndex(vinbeta);
									if (ri != -1) {
										pkaAcidType[atom][10] = ri;
									}
								}
							}
						} else {
							if (isInRing[vinbeta]) {
								int ri = charge.getRings().getSmallestRingIndex(vinbeta);
								if (ri != -1) {
									pkaAcidType[atom][10] = ri;
									// Subtype 15 becomes 20 when every atom of the ring is
									// delocalizable.
									pkaAcidType[atom][7] = 15;
									if (isAllAtomDelocAble(ri)) {
										pkaAcidType[atom][7] = 20;
									}
								}
							}
						}   //isAraNBexist(vinbeta)
					}   //isPreNo2( chg , a)
					return true;
				}
				pkaAcidType[atom][0] = 13;
				pkaAcidType[atom][4] = vinbeta;
				pkaAcidType[atom][8] = alphaAtom;     //alpha#= boundedAtom

				// When sAra[alphaAtom] is 1, y stays all zero, so the tests below take the ring or
				// pyruvate branches and may overwrite subtype 5.
				int y[] = new int[6];
				if (sAra[alphaAtom] == 1) {
					int ri = charge.getRings().getLargestRingIndex(alphaAtom);
					pkaAcidType[atom][10] = ri;
					pkaAcidType[atom][7] = 5;
				} else {
					y = isKetoNbExist(atom, vinbeta);
				}

				if (y[0] != 0) {       // isKetoNbExist
					if (y[0] == 1) {
						pkaAcidType[atom][7] = 3;
					} else if (y[0] == 2) {
						pkaAcidType[atom][7] = 4;
					}
					if (isInRing[alphaAtom]) {
						int ri = charge.getRings().getSmallestRingIndex(alphaAtom);
						pkaAcidType[atom][10] = ri;
						if (ri != -1) {
							// A ring larger than 5 gives 303, otherwise 313. It becomes 304 when
							// neither y[1] nor y[2] lies in that ring.
							if (nonAring[ri].length > 5) {
								pkaAcidType[atom][7] = 303;
							} else {
								pkaAcidType[atom][7] = 313;
							}
							if (!(isTheSameRing(ri, y[1]) | isTheSameRing(ri, y[2]))) {
								pkaAcidType[atom][7] = 304;
							}
						}
					}
				} else if (!isInRing[alphaAtom] && isInRing[vinbeta]) {
					int ri = charge.getRings().getSmallestRingIndex(vinbeta);
					if (isAllAtomDelocAble(ri)) {
						pkaAcidType[atom][7] = 1;
					} else {
						pkaAcidType[atom][7] = 2;
					}
				} else {
					// Only result 2 sets a subtype; results 0 and 1 leave index 7 unchanged.
					int t = isPrePyruvate(vinbeta, betaAtom);
					if (t != 1) {
						if (t == 2) {
							pkaAcidType[atom][7] = 33;
						}
					}
				}
				return true;
			}  // if(vinil)

			if (alphaAtomSymb.equals("O")) {
				pkaAcidType[atom][0] = 14;
				pkaAcidType[atom][4] = betaAtom;
				return true;
			} else if (alphaAtomSymb.equals("H")) {
				pkaAcidType[atom][0] = 25;
				return true;
			} else if (alphaAtomSymb.equals("As")) {
				if (ohCount != 0) {
					pkaAcidType[atom][0] = 17;
				} else {
					pkaAcidType[atom][0] = 19;
				}
				return true;

			} else if (alphaAtomSymb.equals("N")) {
				nit = pg.getCarboxy()[alphaAtom];
				if (
						(nit == 200) ||
						(nit == 600) ||
						(nit == 700) ||
						(nit == 500)
						) {
					if (sAra[alphaAtom] == 1) {
						pkaAcidType[atom][7] = 10;
					}
					pkaAcidType[atom][0] = 22;

					if (pg.getGroupProperty()[betaAtom] == 409 &&
						isAraNbExist(betaAtom)) {

						pkaAcidType[atom][7] = 15;
						int ri = charge.getRings().findSmallestAraRing(actAraNb);
						pkaAcidType[atom][10] = ri;
						pkaAcidType[atom][2] = actAraNb;
					}
					return true;
				}
			} else if (alphaAtomSymb.equals("B")) {
				// For boron, two OH give 28, while zero or one OH give 41, or 42 in a
				// delocalizable ring. Other OH counts return true with index 0 unchanged.
				if (ohCount == 2) {
					pkaAcidType[atom][0] = 28;
					pkaAcidType[atom][8] = alphaAtom;
					return true;
				} else if (ohCount == 1 || ohCount == 0) {
					if (isInRing[alphaAtom]) {
						int ri = charge.getRings().getSmallestRingIndex(alphaAtom);
						if (ri != -1) {
							pkaAcidType[atom][10] = ri;
							if (isDelocAbleRing(ri)) {
								pkaAcidType[atom][0] = 42;
								pkaAcidType[atom][8] = alphaAtom;
								return true;
							}
						}
					}
					pkaAcidType[atom][0] = 41;
					pkaAcidType[atom][8] = alphaAtom;
					return true;
				} else {
					return true;
				}
			} else if (alphaAtomSymb.equals("P") && cHtab[alphaAtom].length == 5) {
				pkaAcidType[atom][0] = 36;
				pkaAcidType[atom][8] = alphaAtom;
				return true;
			} else if (alphaAtomSymb.equals("Cl") || alphaAtomSymb.equals("I") || alphaAtomSymb.equals("Br")) {
				// The subtype maps ketoCount 3, 2, 1 and 0 to 10, 20, 30 and 40.
				if (ketoCount == 3) {
					pkaAcidType[atom][0] = 39;
					pkaAcidType[atom][8] = alphaAtom;
					pkaAcidType[atom][7] = 10;
					return true;
				}
				if (ketoCount == 2) {
					pkaAcidType[atom][0] = 39;
					pkaAcidType[atom][8] = alphaAtom;
					pkaAcidType[atom][7] = 20;
					return true;
				}
				if (ketoCount == 1) {
					pkaAcidType[atom][0] = 39;
					pkaAcidType[atom][8] = alphaAtom;
					pkaAcidType[atom][7] = 30;
					return true;
				}
				if (ketoCount == 0) {
					pkaAcidType[atom][0] = 39;
					pkaAcidType[atom][8] = alphaAtom;
					pkaAcidType[atom][7] = 40;
					return true;
				}
			}
			// This is the fallback for any remaining multiply bonded O, with the count stored at
			// index 9.
			if (oCount != 0) {
				pkaAcidType[atom][0] = 40;
				pkaAcidType[atom][8] = alphaAtom;
				pkaAcidType[atom][9] = oCount;
				return true;
			}
		}
		pkaAcidType[atom][0] = -2;    //delocAble aliphat
		return false;
	}               //getOHAcidDelocState

	/**
	 * Group property 8000 takes precedence; otherwise any nitrogen count gives subtype 1.
	 */
	private void setArCSHX(int atom, int nCount) {
		/* AR_C_SH_X OR ARCO_X_HC2OH*/
		pkaAcidType[atom][0] = 6;
		if (pg.getGroupProperty()[atom] == 8000) {
			pkaAcidType[atom][7] = 70;
		} else if (nCount != 0) {
			pkaAcidType[atom][7] = 1;
		}
	}

	/**
	 * Stores the first aromatic neighbor of beta in actAraNb as a side effect. It returns false
	 * for -1 and ignores indices at or above the atom count.
	 */
	private boolean isAraNbExist(int beta) {
		if (beta == -1) {
			return false;
		}
		for (int i = 0; i < cHtab[beta].length; i++) {
			int nb = cHtab[beta][i];
			if ((nb < mol.getAtomCount()) && isArA(nb)) { //isARA (nb)
				actAraNb = nb;
				return true;
			}
		}
		return false;
	}

	/**
	 * True for a +1 atom with three neighbor entries and a double bond.
	 */
	private boolean isPreNO2(int chg, int a) {
		if ((chg == 1) && (cHtab[a].length == 3) && isDBonded(a)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 without beta or with a beta carboxy code other than 1, 2, 200 or 1830. It returns
	 * 1 for such a beta, and 2 if vinbeta also has a neighbor with carboxy code 900.
	 */
	private int isPrePyruvate(int vinbeta, int betaAtom) {
		if (betaAtom == -1) {
			return 0;
		}
		boolean sitOnIsoSterCOOH = false, prePyruvate = false;
		if (pg.getCarboxy()[betaAtom] == 1 ||
				pg.getCarboxy()[betaAtom] == 200 ||
				pg.getCarboxy()[betaAtom] == 2 ||
				pg.getCarboxy()[betaAtom] == 1830
				) {
			prePyruvate = true;
			if (isXHNbExist(vinbeta)) {
				sitOnIsoSterCOOH = true;
			}
		}
		if (prePyruvate) {
			if (sitOnIsoSterCOOH) {
				return 2;
			} else {
				return 1;
			}
		}
		return 0;
	}

	private boolean isXHNbExist(int vinbeta) {
		for (int i = 0; i < cHtab[vinbeta].length; i++) {
			int nb = cHtab[vinbeta][i];
			if ((nb < mol.getAtomCount()) && pg.getCarboxy()[nb] == 900) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any atom of aromatic ring ri is not carbon.
	 */
	private boolean isHeteroAraRing(int ri) {
		int ra;
		for (int i = 0; i < aAtoms[ri].length; i++) {
			ra = aAtoms[ri][i];
			if (getAtno(ra) != 6) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the nitrogen atoms of aromatic ring ri, so a ring with two N gives a length-2 array.
	 * Only the first 20 are kept.
	 */
	private int[] getHeteroAraNCount(int ri) {
		int ra, c = 0, nmax = 20;
		int na[] = new int[nmax];
		for (int i = 0; i < aAtoms[ri].length; i++) {
			ra = aAtoms[ri][i];
			if ((getAtno(ra) == 7) && c < nmax) {   //isN
				na[c] = ra;
				c++;
			}
		}
		int naa[] = new int[c];
		for (int i = 0; i < c; i++) {
			naa[i] = na[i];
		}
		return naa;
	}

    /** collects the double bonded keto-like neighbours of beta, 0.th element holds their count */
    private int[] isKetoNbExist(int atom, int beta) {
        int c = 0;
        // Column 8 of the acid row is read as an atom index here, and that atom is excluded from
        // the search.
        int alpha = pkaAcidType[atom][8];
        // Index 0 gets the count and matches go to indices 1 to 5, so at most five matches fit; a
        // sixth would throw ArrayIndexOutOfBoundsException.
        int[] y = {-1, -1, -1, -1, -1, -1};
        for (int i = 0; i < cHtab[beta].length; i++) {
            int nb = cHtab[beta][i];
            if (nb < mol.getAtomCount() && nb != alpha && (pg.getCarboxy()[nb] == 1 || pg.getCarboxy()[nb] == 200 || pg.getCarboxy()[nb] == 2 || pg.getCarboxy()[nb] == 1830) && isDBonded(nb) && sAra[nb] != 1) {
                c++;
                y[c] = nb;
                if (pg.getCarboxy()[nb] == 1) {
                    // Side effect: this query also rewrites base subtypes next to type 1 keto
                    // neighbours, so calling it changes later isHBondedKeto results.
                    resetOBaseSubType(nb);
                }
            }
        }
        y[0] = c;
        return y;
    }

    /** for keto anion: sets the basic subtype of the neighbouring 4300 type atoms to 415 */
    private void resetOBaseSubType(int alpha) {
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb < mol.getAtomCount() && pkaBasicType[nb][0] == 4300) {
                pkaBasicType[nb][1] = 415;
            }
        }
    }

    /* checks if a neighbour has the basic subtype 415 */
    private boolean isHBondedKeto(int alpha) {
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb < mol.getAtomCount() && pkaBasicType[nb][1] == 415) {
                return true;
            }
        }
        return false;
    }

    /* Check if there is other neighbouring carboxyl group */
    private boolean isNbCarboxylExist(int atom, int alpha) {
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb < mol.getAtomCount() && nb != atom) {
                int beta = nb;
                int pc = mol.getAtom(beta).getAtno();
                // Only a non-carbon bridge atom with more than one cHtab entry is followed, to
                // look for a type 300 atom on its far side.
                if (pc != 6 && cHtab[beta].length > 1) {
                    for (int j = 0; j < cHtab[beta].length; j++) {
                        int nnb = cHtab[beta][j];
                        if (nnb < mol.getAtomCount() && nnb != alpha && pg.getCarboxy()[nnb] == 300) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** returns the number of neighbours with carboxy type 2 */
    private int getEsterCount(int a) {
        int c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount() && pg.getCarboxy()[nb] == 2) {
                c++;
            }
        }
        return c;
    }

    /* checks for a pentavalent atom with at least one neighbour */
    private boolean isNitronicAcid(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            // The test reads the valence of ai, not of nb, so the result only needs one in-range
            // neighbour and ai being pentavalent.
            if (nb < mol.getAtomCount() && charge.getValenceState(ai) == 5) {
                return true;
            }
        }
        return false;
    }

    /* check if the symbol is a halogen */
    private boolean isHalogen(String symb) {
        // Exact, case-sensitive match; a null symbol throws NullPointerException.
        if (!symb.equals("F") && !symb.equals("Cl") && !symb.equals("Br") && !symb.equals("I")) {
            return false;
        }
        return true;
    }

    /* check if there is other ring which the Atom is a member of    */
    private int getOtherRing(int ref1, int ai) {
        int L = cHtab[ai].length;
        int ac = mol.getAtomCount();
        int ref2 = -1;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac) {
                // ref2 remembers only the last ring tested, so the same ring is not retested for
                // neighbours met one after another.
                if (isInRing[nb] && !isArA(nb) && !isTheSameRing(ref1, nb)
                        && !isTheSameRing(ref2, nb)) {
                    int ri = charge.getRings().getSmallestRingIndex(nb);
                    if (isTheSameRing(ri, ai)) {
                        boolean ChdelocRing = isCHAcidDelocAbleRing(ri, ai);
                        if (ChdelocRing) {
                            return ri;
                        }
                    }
                    // A ring that shares ai but is not delocalisable is remembered here and
                    // skipped from then on; -1 means no ring qualified.
                    ref2 = ri;
                }
            }
        }
        return -1;
    }

    /* set the CH-acid delocalisation state of the carbon atoms */
    private void setCHAcidDelocState(int atom) {
        // -2 marks a carbon as not yet classified. Both carbon passes below only act on carbons
        // still at -2, so a type set by an earlier pass is kept.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (getAtno(i) == 6) {
                pkaAcidType[i][0] = -2;
            }
        }

        /* hetero atoms first */
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (isNitrogen(i)) {
                if (pg.getCarboxy()[i] == 100
                        || pg.getCarboxy()[i] == 400
                        || pg.getCarboxy()[i] == 1200)
                {
                    setNO2orCNAcid(i);
                } else if (pkaBasicType[i][0] == 5 || pkaBasicType[i][0] == 3 || pkaBasicType[i][0] == 1) {
                    // Column 2 of the base row is the atom connected to the reactive site.
                    int a = pkaBasicType[i][2];
                    if (isDBExistBetweenAtoms(i, a) && isCHNbExist(pkaBasicType[i][2])
                            && !isHeteroCHAcidDelocAbleRing(i, actAtom)) {
                        setKetoAcid(i);
                    }
                }
            }
            // oxygen, sulfur and selenium
            if (getAtno(i) == 8 || getAtno(i) == 16 || getAtno(i) == 34) {
                // A terminal O, S or Se qualifies by its carboxy type alone. With two entries it
                // also needs charge state 900.
                if (cHtab[i].length == 1) {
                    if (pg.getCarboxy()[i] == 1
                            || pg.getCarboxy()[i] == 2
                            || pg.getCarboxy()[i] == 200
                            || pg.getCarboxy()[i] == 500) {
                        setKetoAcid(i);
                    }
                } else if (cHtab[i].length == 2) {
                    if (pg.getChargeState()[i] == 900
                            && (pg.getCarboxy()[i] == 1
                            || pg.getCarboxy()[i] == 2
                            || pg.getCarboxy()[i] == 200
                            || pg.getCarboxy()[i] == 500)) {
                        setKetoAcid(i);
                    }
                }
            }
        }

        /* ring CH-acids */
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (getAtno(i) == 6) {
                // sp3 CH carbon in a non-aromatic ring, not yet set by the hetero atoms
                if (isInRing[i] && !isArA(i) && isRCH(i) && cHtab[i].length == 4 && pkaAcidType[i][0] == -2) {
                    int ri = -1;
                    boolean ChdelocRing = false;
                    boolean LargeCdr = false;
                    int riLarge = -1;
                    /* first the smallest ring, then another ring of the atom, then the largest ring */
                    ri = charge.getRings().getSmallestRingIndex(i);
                    ChdelocRing = isCHAcidDelocAbleRing(ri, i);
                    if (!ChdelocRing) {
                        // ri becomes -1 when no other ring qualifies; the largest ring is then
                        // tried instead.
                        ri = getOtherRing(ri, i);
                        if (ri != -1) {
                            ChdelocRing = true;
                        }
                    }
                    if (!ChdelocRing) {
                        //then also test for largest ring
                        ri = charge.getLargestRingIndex(i);
                        ChdelocRing = isCHAcidDelocAbleRing(ri, i);
                    } else {
                        // check for large ring anyways, if delocable,
                        riLarge = charge.getLargestRingIndex(i);
                        LargeCdr = isCHAcidDelocAbleRing(riLarge, i);
                    }
                    // set as a CH-acid if ChdelocRing properties are given, else go further if still carbon atom is flagged
                    if (ChdelocRing) {
                        int ra = charge.isSemiAromaticRing(ri);
                        // The chosen ring is kept with subtype 1 when its isSemiAromaticRing code
                        // is 4, 8, 12, 16 or 20. Otherwise the delocalisable largest ring takes
                        // over only if its code is one of those.
                        if (ra != 4 && ra != 8 && ra != 12 && ra != 16 && ra != 20) {
                            if (LargeCdr) {
                                ra = charge.isSemiAromaticRing(riLarge);
                                if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                    pkaAcidType[i][7] = 1;
                                    ri = riLarge;
                                }
                            }
                        } else {
                            pkaAcidType[i][7] = 1;
                        }
                        // reactive ring index
                        pkaAcidType[i][8] = ri;
                        pkaAcidType[i][5] = 4;
                        // Setting 120 here means the remaining-carbon block below skips this atom,
                        // since it tests for -2.
                        pkaAcidType[i][0] = 120;
                        ARACH = true;
                        if (pkaAcidType[i][7] == 1) {
                            /* 2: the ring has hetero atoms, 3: the ring has at least two aromatic atoms */
                            int c = 0;
                            for (int j = 0; j < nonAring[ri].length; j++) {
                                // ra is reused here as a ring atom index. A hetero atom in the
                                // ring gives 2 and beats 3; for example, a ring holding one
                                // nitrogen and three aromatic atoms ends as 2.
                                ra = nonAring[ri][j];
                                if (isArA(ra)) {
                                    c++;
                                }
                                if (getAtno(ra) != 6) {
                                    pkaAcidType[i][7] = 2;
                                }
                            }
                            if (pkaAcidType[i][7] != 2 && c >= 2) {
                                pkaAcidType[i][7] = 3;
                            }
                        }
                    }
                }

                /* remaining carbon atoms that are still flagged */
                int c;
                int d;
                if (pkaAcidType[i][0] == -2) {
                    c = 0;
                    d = 0;
                    int aNb = 0;
                    int dBond = 0;
                    int chg = mol.getAtom(i).getCharge();
                    boolean heteroDB = false;
                    int alpha = 0;
                    // CH carbon or carbanion
                    if (isRCH(i) || chg == -1) {
                        pkaAcidType[i][0] = 520;
                        // isYlide also stores the cationic neighbour in actIndx and actAtType; the
                        // ylide branch below reads them.
                        if (isYlide(i)) {
                            pkaAcidType[i][0] = 522;
                        }
                        pkaAcidType[i][5] = 4;
                        // carbon next to a protonated nitro group
                        if (isProtonatedNitro(i)) {
                            pkaAcidType[i][0] = 15;
                            pkaAcidType[i][7] = 90;
                            // This leaves the whole method, so carbons after index i keep -2.
                            return;
                        }
                        if (!isArA(i)) {
                            // ylid -> 0.th index value = 522
                            if (pkaAcidType[i][0] == 522) {
                                // For a cation that is not a charged neighbour (the P or As double
                                // bond path in isYlide), actIndx and actAtType still hold values
                                // from an earlier call.
                                if (actAtType == 7) {
                                    if (isArA(actIndx)) {
                                        pkaAcidType[i][3] = 15;
                                        pkaAcidType[i][8] = charge.getRings().getLargestAraRingIndex(actIndx);
                                    } else {
                                        pkaAcidType[i][3] = 10;
                                    }
                                } else if (actAtType == 8) {
                                    pkaAcidType[i][3] = 25;
                                } else if (actAtType == 16) {
                                    if (isOxoCation(i)) {
                                        pkaAcidType[i][3] = 35;
                                    } else {
                                        pkaAcidType[i][3] = 30;
                                    }
                                } else if (actAtType == 15) {
                                    pkaAcidType[i][3] = 40;
                                } else if (actAtType == 33) {
                                    pkaAcidType[i][3] = 45;
                                }
                                // number of aromatic neighbours of the ylide cation
                                int cc = 0;
                                // An aromatic cation counts as having no aromatic neighbours.
                                if (isArA(actIndx)) {
                                    cc = 0;
                                } else {
                                    cc = isWittingType(actIndx);
                                }
                                if (isAraNBexist(i)) {
                                    // Codes 20 to 23 apply with an aromatic neighbour on the
                                    // carbon and 24 to 27 without one, falling as cc rises. For
                                    // example, cc = 2 without one gives 25. When cc is above 3,
                                    // column 7 is left unchanged.
                                    if (cc == 3) {
                                        pkaAcidType[i][7] = 20;
                                    } else if (cc == 2) {
                                        pkaAcidType[i][7] = 21;
                                    } else if (cc == 1) {
                                        pkaAcidType[i][7] = 22;
                                    } else if (cc == 0) {
                                        pkaAcidType[i][7] = 23;
                                    }
                                } else {
                                    if (cc == 3) {
                                        pkaAcidType[i][7] = 24;
                                    } else if (cc == 2) {
                                        pkaAcidType[i][7] = 25;
                                    } else if (cc == 1) {
                                        pkaAcidType[i][7] = 26;
                                    } else if (cc == 0) {
                                        pkaAcidType[i][7] = 27;
                                    }
                                }
                            }
                            else {
                                for (int j = 0; j < cHtab[i].length; j++) {
                                    int nb = cHtab[i][j];
                                    if (nb < mol.getAtomCount()) {
                                        // Aromatic neighbours are counted first. A non-aromatic
                                        // neighbour counts as delocalising only when delocAble is
                                        // not -1 and hconj is 0.
                                        if (isArA(nb)) {
                                            c++;
                                            aNb = nb;
                                        } else if (delocAble[nb] != -1 && hconj[nb] == 0) {
                                            d++;
                                            if (isCCDBonded(nb) == 1) {
                                                dBond++;
                                                alpha = nb;
                                            } else {
                                                heteroDB = true;
                                            }
                                        }
                                    }
                                }
                                // Aromatic delocalisation wins over other delocalising neighbours.
                                // For example, two aromatic neighbours plus one C=C neighbour give
                                // 10 with count 2. aNb is the last aromatic neighbour found.
                                if (c >= 1) {
                                    ARACH = true;
                                    pkaAcidType[i][7] = 10;
                                    pkaAcidType[i][3] = c;
                                    pkaAcidType[i][8] = charge.getRings().getLargestAraRingIndex(aNb);
                                } else if (d >= 1) {
                                    pkaAcidType[i][7] = 20;
                                    pkaAcidType[i][3] = d;
                                    pkaAcidType[i][8] = charge.getRings().getSmallestRingIndex(i);
                                    /* only C=C double bonded delocalising neighbours */
                                    if (dBond != 0 && !heteroDB) {
                                        pkaAcidType[i][7] = 40;
                                        if (isCarbonIsoster(actAtom, alpha)) {
                                            pkaAcidType[i][7] = 42;
                                        }
                                    }
                                } else if (d == 0) {
                                    pkaAcidType[i][7] = 30;
                                    pkaAcidType[i][8] = charge.getRings().getSmallestRingIndex(i);
                                }
                            }
                        }
                        else {
                            // aromatic carbon
                            ARACH = true;
                            pkaAcidType[i][7] = 5;
                            pkaAcidType[i][8] = charge.getRings().getLargestAraRingIndex(i);
                        }
                    }
                }
            }
        }
    }

    /** checks if a neighbour belongs to a protonated nitro group (group type 7000) */
    private boolean isProtonatedNitro(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount() && pg.getGroupType()[nb] == 7000) {
                return true;
            }
        }
        return false;
    }

    /** checks for a double bonded non-carbon neighbour */
    private boolean isOxoCation(int ai) {
        int ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac) {
                if (getBondType(nb, ai) == 2 && atomArray[nb].getAtno() != 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /** counts the aromatic neighbours of the ylide cation */
    private int isWittingType(int phos) {
        int c = 0;
        int ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[phos].length; i++) {
            int nb = cHtab[phos][i];
            if (nb < ac && isArA(nb)) {
                c++;
            }
        }
        return c;
    }

    /* checks for an ylide: carbon bonded to P or As, to a cationic S or to a cationic N with four neighbours;
    sets actIndx and actAtType to the cationic neighbour */
    private boolean isYlide(int ai) {
        if (isArA(ai)) {
            return false;
        }
        int ac = mol.getAtomCount();
        int pc;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac) {
                // The first matching neighbour decides. An aromatic carbon is never an ylide.
                pc = atomArray[nb].getAtno();
                if (pc != 15 && pc != 33) {
                    if ((pc == 7 || pc == 16) && mol.getAtom(nb).getCharge() == 1) {
                        if (pc != 7) {
                            actIndx = nb;
                            actAtType = pc;
                            return true;
                        } else {
                            // A cationic nitrogen counts only with four cHtab entries; a cationic
                            // sulfur needs no such check.
                            if (cHtab[nb].length == 4) {
                                actIndx = nb;
                                actAtType = pc;
                                return true;
                            }
                        }
                    }
                } else {
                    if (mol.getAtom(nb).getCharge() == 1) {
                        actIndx = nb;
                        actAtType = pc;
                        return true;
                    }
                    // This path returns true without setting actIndx or actAtType.
                    if (getBondType(nb, ai) == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /* six membered all-carbon ring where the number of sp3 CH carbons equals the number of keto carbons */
    private boolean isInstableKetoTautomer(int ri) {
        int b = 0;
        int a = 0;
        // Only six-membered, all-carbon rings qualify.
        if (nonAring[ri].length != 6) {
            return false;
        }
        for (int i = 0; i < nonAring[ri].length; i++) {
            int ra = nonAring[ri][i];
            if (getAtno(ra) != 6) {
                return false;
            }
            // A three-entry atom counts as keto only with carboxy type 1. Atoms with other entry
            // counts are ignored.
            if (cHtab[ra].length == 3) {
                if (pg.getCarboxy()[ra] == 1) {
                    b++;
                } else if (pg.getCarboxy()[ra] == -1) {
                }
            } else if (cHtab[ra].length == 4) {
                // A four-entry atom that fails isRCH rejects the ring.
                if (!isRCH(ra)) {
                    return false;
                } else {
                    a++;
                }
            }
        }
        // For example, two keto carbons and two sp3 CH carbons give true. No sp3 CH carbon gives
        // false, whatever the keto count.
        if (a == 0 || a != b) {
            return false;
        }
        return true;
    }

    /**
     * Finds sp3 CH carbons bonded to the alpha atom of ketoAtom and writes their CH acid
     * classification into pkaAcidType. Column 0 holds the type code, 5 is set to 4, 7 holds the
     * sub-type and 8 the ring index.
     */
    private void setKetoAcid(final int ketoAtom) {
        int alphaC, ketoRoot, okc, oec, amideCount, ketoCount, esterCount, PhamideCount, bgKeto;
        int[] xy;
        int ac, ra, ri, nba, ria, alphaK, alphaRIndex, ct, nbc, i, j;
        boolean chdcR, delocLikeNb, araRing, ChdelocRing, semiAromatic, nketo, aldehyde, sulphoxide, xoxide, halfPhenacyl, kt, sKeto, seKeto;
        nketo = false;
        alphaRIndex = -1;
        kt = false;
        ac = mol.getAtomCount();
        if (getAtno(ketoAtom) == 7) {
            nketo = true;
            // For a nitrogen keto atom the alpha atom is read from column 2 of pkaBasicType, so
            // that column must already be filled for ketoAtom. For other atoms the first cHtab
            // entry is taken as the alpha atom.
            alphaC = pkaBasicType[ketoAtom][2];
        } else {
            alphaC = cHtab[ketoAtom][0];
            if (isInRing[alphaC]) {
                alphaRIndex = charge.getRings().getSmallestRingIndex(alphaC);
                // kt is only set for a ring alpha atom. It later replaces column 1 with 50 for
                // plain ketones.
                if (isInstableKetoTautomer(alphaRIndex)) {
                    kt = true;
                }
            }
        }

        ketoRoot = alphaC;
        ketoCount = 0;
        amideCount = 0;
        PhamideCount = 0;
        esterCount = 0;
        alphaK = -1;
        aldehyde = false;
        sKeto = false;
        seKeto = false;
        sulphoxide = false;
        xoxide = false;
        halfPhenacyl = false;
        // Atomic numbers 16 and 34 mark sulfur and selenium keto atoms.
        if (getAtno(ketoAtom) == 16) {
            sKeto = true;
        } else if (getAtno(ketoAtom) == 34) {
            seKeto = true;
        }

        // A sulfur alpha atom is a sulphoxide; any other non-carbon alpha atom falls under xoxide.
        if (getAtno(alphaC) == 16) {
            sulphoxide = true;
        } else if (getAtno(alphaC) != 6) {
            xoxide = true;
        }
        // aldehyde is set by a non-atom entry, a hydrogen neighbour, or a -1 charge on alphaC. The
        // charge test does not depend on i, so a charged alphaC takes that branch for every heavy
        // neighbour. It then never reaches isArA, and halfPhenacyl is not set in this loop.
        for (i = 0; i < cHtab[alphaC].length; i++) {
            if (cHtab[alphaC][i] >= ac) {
                aldehyde = true;
            }
            else if (getAtno(cHtab[alphaC][i]) == 1) {
                aldehyde = true;
            }
            else if (mol.getAtom(alphaC).getCharge() == -1) {
                aldehyde = true;
            } else if (isArA(cHtab[alphaC][i])) {
                halfPhenacyl = true;
                alphaK = cHtab[alphaC][i];
            }
        }

        ri = 0;
        okc = 0;
        oec = 0;
        ra = 0;
        ChdelocRing = false;
        araRing = false;
        semiAromatic = false;
        delocLikeNb = false;

        // Classifies the keto atom by its carboxy type: 200 or 500 counts an amide (500 also a Ph
        // amide) and 2 an ester. Anything else counts as a ketone. okc and oec keep this baseline
        // for resetting per candidate.
        if ((pg.getCarboxy()[ketoAtom] == 200) || (pg.getCarboxy()[ketoAtom] == 500)) {
            amideCount = 1;
            if (pg.getCarboxy()[ketoAtom] == 500) {
                PhamideCount = 1;
            }
        } else if (pg.getCarboxy()[ketoAtom] == 2) {
            esterCount = 1;
            oec = 1;
        } else {
            ketoCount = 1;
            okc = 1;
        }

        for (i = 0; i < cHtab[alphaC].length; i++) {
            nbc = cHtab[alphaC][i];
            if (getAtno(nbc) == 6) {
                if (!isArA(nbc)) {
                    if (isRCH(nbc)) {
                        acidicCarbon = nbc;
                        // Restores the keto and ester counts to the keto atom's own contribution,
                        // so a previous candidate carbon adds nothing to them.
                        ketoCount = okc;
                        esterCount = oec;
                        
                        // Column 9 records the heteroatom variant. Later assignments overwrite
                        // earlier ones: an S alpha atom replaces an S keto atom's 1 with 3, and a
                        // non-carbon alpha atom with a nitrogen keto atom ends as 4, not 5.
                        if (!isYlide(acidicCarbon)) {
                            if (sKeto) {
                                pkaAcidType[acidicCarbon][9] = 1;
                            }
                            if (seKeto) {
                                pkaAcidType[acidicCarbon][9] = 2;
                            }
                            if (sulphoxide) {
                                pkaAcidType[acidicCarbon][9] = 3;
                            }
                            if (nketo) {
                                pkaAcidType[acidicCarbon][9] = 5;
                            }
                            if (xoxide) {
                                pkaAcidType[acidicCarbon][9] = 4;
                            }
                            araRing = false;
                            ria = -1;
                            nba = -1;
                            bgKeto = -1;
                            chdcR = false;
                            // Scans the other carbon neighbours of the acidic carbon. A carboxy
                            // type of 1 or 2 adds a second keto or ester and forces code 100.
                            // Types 200 and 500 add an amide only while the code is not yet 100,
                            // so the result depends on neighbour order. If the amide neighbour is
                            // visited first, the amide count stays raised even after a later keto
                            // neighbour overwrites 101 with 100.
                            for (j = 0; j < cHtab[acidicCarbon].length; j++) {
                                nba = cHtab[acidicCarbon][j];
                                if ((getAtno(nba) == 6) && (nba != alphaC)) {
                                    ct = pg.getCarboxy()[nba];
                                    if (isDBBonded(nba)) {
                                        bgKeto = nba;
                                        // Up to two sp3 CH carbons reached across a multiple bond
                                        // from this neighbour get acid type 706, 707 or 705
                                        // (vinyl-like, ester or otherwise) in column 0. The second
                                        // slot is handled only when the first was found.
                                        xy = isGammaKeto(nba, acidicCarbon);
                                        if (xy[0] != -1) {
                                            pkaAcidType[xy[0]][5] = 4;
                                            if (isDBViniliLike(xy[0])) {
                                                pkaAcidType[xy[0]][0] = 706;
                                            } else if (esterCount > 0) {
                                                pkaAcidType[xy[0]][0] = 707;
                                            } else {
                                                pkaAcidType[xy[0]][0] = 705;
                                            }

                                            if (isTheSameRing(alphaRIndex, xy[0])) {
                                                chdcR = isCHAcidDelocAbleRing(alphaRIndex, xy[0]);
                                                if (chdcR) {
                                                    ra = charge.isSemiAromaticRing(alphaRIndex);
                                                    // Only the isSemiAromaticRing results 4, 8, 12, 16
                                                    // and 20 count as semi-aromatic here and below. Each
                                                    // hit also sets ARACH, which setKetoAcid never
                                                    // clears.
                                                    if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                                        pkaAcidType[xy[0]][7] = 16;
                                                        ARACH = true;
                                                    }
                                                }
                                            }

                                            if (xy[1] != -1) {
                                                pkaAcidType[xy[1]][5] = 4;
                                                if (isDBViniliLike(xy[1])) {
                                                    pkaAcidType[xy[1]][0] = 706;
                                                } else if (esterCount > 0) {
                                                    pkaAcidType[xy[1]][0] = 707;
                                                } else {
                                                    pkaAcidType[xy[1]][0] = 705;
                                                }

                                                if (isTheSameRing(alphaRIndex, xy[1])) {
                                                    chdcR = isCHAcidDelocAbleRing(alphaRIndex, xy[1]);
                                                    if (chdcR) {
                                                        ra = charge.isSemiAromaticRing(alphaRIndex);
                                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                                            pkaAcidType[xy[1]][7] = 16;
                                                            ARACH = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (isArA(nba)) {
                                        araRing = true;
                                        ria = nba;
                                    }
                                    if ((ct == 1) || (ct == 2)) {
                                        delocLikeNb = true;
                                        pkaAcidType[acidicCarbon][5] = 4;
                                        pkaAcidType[acidicCarbon][0] = 100;
                                        if (ct == 2) {
                                            esterCount++;
                                        } else {
                                            ketoCount++;
                                        }
                                    } else if ((ct == 200) || (ct == 500)) {
                                        delocLikeNb = true;

                                        if (pkaAcidType[acidicCarbon][0] != 100) {
                                            pkaAcidType[acidicCarbon][5] = 4;
                                            pkaAcidType[acidicCarbon][0] = 101;
                                            amideCount++;
                                            if (ct == 500) {
                                                PhamideCount++;
                                            }
                                        }
                                    } else if (ct == 400) {
                                        delocLikeNb = true;
                                    }
                                }
                            }
                            // Prefers the alpha atom's ring. Otherwise it takes the acidic
                            // carbon's smallest ring, which may be -1 for an acyclic carbon, and
                            // this index is stored in column 8.
                            if (alphaRIndex != -1) {
                                ri = alphaRIndex;
                            } else {
                                ri = charge.getRings().getSmallestRingIndex(acidicCarbon);
                            }

                            pkaAcidType[acidicCarbon][8] = ri;
                            ChdelocRing = isCHAcidDelocAbleRing(ri, acidicCarbon);

                            // The first matching count combination wins. Keto plus amide is tested
                            // before two amides, and ester plus keto before ester plus amide, so
                            // reordering these branches changes the assigned column 7 code.
                            if ((ketoCount >= 1) && (amideCount >= 1)) {
                                pkaAcidType[acidicCarbon][7] = 10;
                                if ((ri != -1) && ChdelocRing) {
                                    ra = charge.isSemiAromaticRing(ri);
                                    if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                        pkaAcidType[acidicCarbon][7] = 16;
                                        ARACH = true;
                                    } else {
                                        pkaAcidType[acidicCarbon][7] = 15;
                                    }
                                }
                            } else if (amideCount >= 2) {
                                if (ChdelocRing) {
                                    ra = charge.isSemiAromaticRing(ri);
                                    semiAromatic = false;
                                    if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                        semiAromatic = true;
                                        ARACH = true;
                                    }
                                    if (PhamideCount == 1) {
                                        if (semiAromatic) {
                                            pkaAcidType[acidicCarbon][7] = 211;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 21;
                                        }
                                    } else if (PhamideCount == 2) {
                                        if (semiAromatic) {
                                            pkaAcidType[acidicCarbon][7] = 222;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 22;
                                        }
                                    } else if (semiAromatic) {
                                        pkaAcidType[acidicCarbon][7] = 233;
                                    } else {
                                        pkaAcidType[acidicCarbon][7] = 23;
                                    }
                                } else {
                                    pkaAcidType[acidicCarbon][7] = 20;
                                }
                            } else if ((esterCount >= 1) && (ketoCount >= 1)) {
                                if (ri != -1) {
                                    if (ChdelocRing) {
                                        pkaAcidType[acidicCarbon][7] = 55;
                                    } else {
                                        pkaAcidType[acidicCarbon][7] = 30;
                                    }
                                } else {
                                    pkaAcidType[acidicCarbon][7] = 30;
                                }
                            } else if ((esterCount >= 1) && (amideCount >= 1)) {
                                pkaAcidType[acidicCarbon][7] = 40;
                            } else if (ketoCount >= 2) {
                                ra = charge.isSemiAromaticRing(ri);
                                semiAromatic = false;
                                if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                    semiAromatic = true;
                                    ARACH = true;
                                }
                                if (semiAromatic) {
                                    pkaAcidType[acidicCarbon][7] = 501;
                                } else {
                                    if (ri != -1) {
                                        pkaAcidType[acidicCarbon][7] = 50;
                                    }
                                }
                            } else if (esterCount >= 2) {
                                if (ChdelocRing) {
                                    pkaAcidType[acidicCarbon][7] = 36;
                                } else {
                                    pkaAcidType[acidicCarbon][7] = 35;
                                }
                            } else if (pkaAcidType[acidicCarbon][0] == -2) {
                                if ((esterCount == 1) && (araRing)) {
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    pkaAcidType[acidicCarbon][0] = 68;
                                } else if (esterCount == 1) {
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    pkaAcidType[acidicCarbon][0] = 69;
                                    if (delocLikeNb) {
                                        pkaAcidType[acidicCarbon][7] = 32;
                                    } else if (cHtab[acidicCarbon].length < 4) {
                                        pkaAcidType[acidicCarbon][7] = 22;
                                    }
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                } else if ((ketoCount == 1) && (araRing)) {
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[acidicCarbon][0] = 71;
                                    } else {
                                        pkaAcidType[acidicCarbon][0] = 65;
                                        // The first aryl neighbour goes to columns 1 and 10, a
                                        // second one to columns 2 and 11. A column 1 value of -1
                                        // marks the first slot as free.
                                        if (pkaAcidType[acidicCarbon][1] == -1) {
                                            pkaAcidType[acidicCarbon][1] = ria;
                                            pkaAcidType[acidicCarbon][10] = charge.getRings().findSmallestAraRing(ria);
                                        } else {
                                            pkaAcidType[acidicCarbon][2] = ria;
                                            pkaAcidType[acidicCarbon][11] = charge.getRings().findSmallestAraRing(ria);
                                        }
                                        pkaAcidType[acidicCarbon][3] = alphaC;
                                        if (halfPhenacyl) {
                                            pkaAcidType[acidicCarbon][4] = charge.getRings().findSmallestAraRing(alphaK);
                                            pkaAcidType[acidicCarbon][7] = 90;
                                        } else {
                                            if (!ChdelocRing) {
                                                pkaAcidType[acidicCarbon][7] = 80;
                                            }
                                        }
                                    }
                                } else if ((ketoCount == 1) && (halfPhenacyl)) {
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[acidicCarbon][0] = 71;
                                    } else {
                                        pkaAcidType[acidicCarbon][0] = 650;
                                    }
                                } else if ((ketoCount == 1) && (!isDBBonded(acidicCarbon))) {
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[acidicCarbon][0] = 70;
                                        pkaAcidType[acidicCarbon][3] = ketoRoot;
                                        if (bgKeto != -1) {
                                            pkaAcidType[acidicCarbon][1] = 10;
                                        }
                                    } else {
                                        pkaAcidType[acidicCarbon][0] = 67;
                                        if (bgKeto != -1) {
                                            pkaAcidType[acidicCarbon][1] = 10;
                                        }
                                        // kt overrides the value 10 set just above, so an unstable
                                        // keto tautomer ring wins over a multiply bonded
                                        // neighbour.
                                        if (kt) {
                                            pkaAcidType[acidicCarbon][1] = 50;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // An aromatic carbon next to alphaC is never treated as an acidic carbon. It
                    // only marks halfPhenacyl, which affects later candidates in this loop.
                    halfPhenacyl = true;
                }
            }
        }

    }

    // Collects up to two sp3 CH carbons next to nba when nba is multiply bonded to the ring atom acCarb.
    private int[] isGammaKeto(final int nba, final int acCarb) {
        int r;
        int ac;
        int[] zz = {-1, -1};
        
        // Returns {-1, -1} when acCarb is acyclic or the bond to nba is single.
        if (!isInRing[acCarb]) {
            return zz;
        }
        ac = mol.getAtomCount();
        if (getBondType(nba, acCarb) > 1) {
            r = 0;
            for (int i = 0; i < cHtab[nba].length; i++) {
                int nb = cHtab[nba][i];
                // Entries at or above the atom count are not atom indices and are skipped before
                // any atom lookup.
                if (nb < ac) {
                    if (nb != acCarb) {
                        if ((cHtab[nb].length == 4) && (getAtno(nb) == 6)) {
                            if (isRCH(nb)) {
                                zz[r] = nb;
                                // Stops after the second hit so the index stays within the
                                // two-element array.
                                if (++r > 1) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return zz;
    }

    /**
     * True when at least three real-atom neighbours are ring atoms, for example a bridgehead with
     * three ring neighbours. The rings need not be the same.
     */
    private boolean isCrossRingBond(final int ai) {
        int c, nb, ac;
        c = 0;
        ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < ac) {
                if (isInRing[nb]) {
                    c++;
                }
            }
        }
        
        if (c >= 3) {
            return true;
        }
        return false;
    }

    private boolean isDBBonded(final int nba) {
        int nb, ac;
        ac = mol.getAtomCount();
        // Returns false for -1 or a non-atom index. Otherwise it is true as soon as one bond to a
        // real atom has order above 1.
        if ((nba != -1) && (nba < ac)) {
            for (int i = 0; i < cHtab[nba].length; i++) {
                nb = cHtab[nba][i];
                if (nb < ac) {
                    if (getBondType(nb, nba) > 1) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * True only when every atom listed in nonAring for this ring counts as delocalizable and is
     * not marked in hconj. An empty list gives 0 == 0 and so returns true.
     */
    private boolean isAllAtomDelocAble(final int rIndex) {
        int i, r;
        if (rIndex == -1)
        {
            return false;
        }
        
        r = 0;

        for (i = 0; i < nonAring[rIndex].length; i++) {
            if (hconj[nonAring[rIndex][i]] != 1) {
                if (delocAble[nonAring[rIndex][i]] == 1) {
                    r++;
                }
            }
        }
        if (r == nonAring[rIndex].length) {
            return true;
        }
        return false;
    }

    protected boolean isCHAcidDelocAbleRing(final int rIndex, final int acidC) {
        int i, r;
        if (rIndex == -1) {
            return false;
        }
        // If the acid carbon itself counts as delocalizable and is not marked in hconj, the ring
        // is rejected at once.
        if (hconj[acidC] != 1) {
            if (delocAble[acidC] == 1) {
                return false;
            }
        }

        r = 0;

        for (i = 0; i < nonAring[rIndex].length; i++) {
            if (hconj[nonAring[rIndex][i]] != 1) {
                if (delocAble[nonAring[rIndex][i]] == 1) {
                    r++;
                }
            }
        }
        // True only when every ring member but one qualifies. For example, a six-membered ring
        // with five qualifying atoms returns true, while six or four return false. The code does
        // not check which member is the one left out.
        if (r == (nonAring[rIndex].length - 1))
        {
            return true;
        }
        return false;
    }

    /**
     * Uses the smallest ring of hetero. A ring index of -1 makes the callee return false.
     */
    private boolean isHeteroCHAcidDelocAbleRing(final int hetero, final int acidC) {
        int ri;
        boolean ChdelocRing;
        ri = charge.getRings().getSmallestRingIndex(hetero);

        ChdelocRing = isCHAcidDelocAbleRing(ri, acidC);
        if (ChdelocRing) {
            return true;
        }

        return false;
    }

    private void setNO2orCNAcid(int atom) {
        // Collects up to two single-bonded neighbours for the ylide case; a third one overwrites
        // the second.
        int[] z = {-1, -1};
        int ac = this.mol.getAtomCount();
        int f;
        //NO2
        if ((pg.getGroupProperty()[atom] == 3600) &&
                (atomArray[atom].getCharge() == 1)) {
            f = getNbChCarbon(atom);
            // A charged nitro-like group marks only the first CH carbon with 510 and returns,
            // skipping the generic scan below.
            if (f != -1) {
                acidicCarbon = f;
                pkaAcidType[acidicCarbon][0] = 510;
                pkaAcidType[acidicCarbon][5] = 4;
                return;
            }

        }
        if (!isArA(atom)) {
            // number of double bonded oxygens
            int c1 = 0;
            boolean c2 = false;
            int v = -1;
            for (int i = 0; i < cHtab[atom].length; i++) {
                int nb = cHtab[atom][i];
                if (nb < ac) {
                    int bondOrder = getBondType(atom, nb);
                    if (bondOrder == 2 && getAtno(nb) == 8) {
                        c1++;
                    }
                    if (bondOrder == 3 && getAtno(nb) == 6) {
                        c2 = true;
                        v = nb;
                    }
                    if (bondOrder == 1) {
                        // acidicCarbon ends up as the last single-bonded neighbour met in the
                        // loop, which the NO2 and N-oxide branches then test.
                        acidicCarbon = nb;
                        if (z[0] == -1) {
                            z[0] = acidicCarbon;
                        } else {
                            z[1] = acidicCarbon;
                        }
                    }
                }
            }
            //NO2
            if (c1 == 2) {
                if (!isArA(acidicCarbon) && (isRCH(acidicCarbon) & cHtab[acidicCarbon].length == 4)) {
                    int chType;
                    // A carbon already marked by another group gets 11 instead of 1, so doubly
                    // activated CH sites are told apart.
                    if (pkaAcidType[acidicCarbon][5] == 4) {
                        chType = 11;
                    } else {
                        pkaAcidType[acidicCarbon][5] = 4;
                        chType = 1;
                    }
                    for (int i = 0; i < cHtab[acidicCarbon].length; i++) {
                        int nb = cHtab[acidicCarbon][i];
                        // An aromatic neighbour overrides both 1 and 11.
                        if (isArA(nb)) {
                            chType = 2;
                        }
                    }
                    pkaAcidType[acidicCarbon][0] = chType;
                }
            //CN
            } else if (c2) {
                //RCH exist
                if (setCNAcidicCarbon(v)) {

                    int chType = 3;
                    int subType = -1;
                    int dd = isDoubleDeloc(acidicCarbon);
                    if (dd == 99) {
                        subType = 111;
                    } else if (dd == 2) {
                        subType = 1;
                    } else if (dd == 3) {
                        subType = 2;
                    } else if (dd == 5) {
                        subType = 5;
                    }
                    // A charged neighbour outranks the delocalisation subtype; 2 and 1 are
                    // exclusive, so at most one of these applies.
                    int holep = isChgNb(acidicCarbon);
                    if (holep == 2) {
                        subType = 3;
                    }
                    if (holep == 1) {
                        subType = 4;
                    }
                    pkaAcidType[acidicCarbon][5] = 4;
                    int ri = this.charge.getRings().getSmallestRingIndex(acidicCarbon);
                    pkaAcidType[acidicCarbon][8] = ri;
                    if (isCHAcidDelocAbleRing(ri, acidicCarbon)) {
                        chType = 31;
                        if (isDoubleArA(acidicCarbon)) {
                            subType = 2;
                        }
                    } else {
                        for (int i = 0; i < cHtab[acidicCarbon].length; i++) {
                            int nb = cHtab[acidicCarbon][i];
                            if (isArA(nb)) {
                                chType = 4;
                            }
                        }
                    }
                    // The type and subtype are written only while the type is still -2, so an
                    // earlier classification wins; columns 5 and 8 are written regardless.
                    if (pkaAcidType[acidicCarbon][0] == -2) {
                        pkaAcidType[acidicCarbon][0] = chType;
                        pkaAcidType[acidicCarbon][7] = subType;
                    }
                }
                //HCN
                else if (this.mol.getAtomCount() == 2) {
                    int chType = 7;
                    pkaAcidType[v][5] = 4;
                    pkaAcidType[v][0] = chType;
                }
            //N-oxide
            } else if (c1 == 1) {
                //Ylide
                if (atomArray[atom].getCharge() == 1) {
                    if (z[0] != -1) {
                        setRNOCHAcid(z[0], atom);
                        if (z[1] != -1) {
                            setRNOCHAcid(z[1], atom);
                        }
                    }
                //NO
                } else if (pg.getCarboxy()[atom] == 1200) {
                    //RCH
                    if (isRCH(acidicCarbon) && (cHtab[acidicCarbon].length == 4)) {
                        pkaAcidType[acidicCarbon][5] = 4;
                        pkaAcidType[acidicCarbon][0] = 11;
                        pkaAcidType[acidicCarbon][7] = 10;
                    }

                }
            }
        }
    }

    /**
     * Returns the first carbon neighbour that bears H and has exactly four entries in its bond
     * list, or -1.
     */
    private int getNbChCarbon(int atom) {
        int ac = this.mol.getAtomCount();
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if ((nb < ac) && (getAtno(nb) == 6) && isRCH(nb)
                    && (cHtab[nb].length == 4)) {
                return nb;
            }
        }
        return -1;
    }

    private void setRNOCHAcid(int ai, int n) {
        if (isRCH(ai) && (cHtab[ai].length == 4) && !(isArA(ai))) {
            int chType;
            if (pkaAcidType[ai][5] == 4) {
                chType = 11;
            } else {
                pkaAcidType[ai][5] = 4;
                chType = 1;
            }
            for (int i = 0; i < cHtab[ai].length; i++) {
                int nb = cHtab[ai][i];
                if (isArA(nb)) {
                    chType = 2;
                }
            }
            pkaAcidType[ai][0] = chType;
            if (!isYlideNO2(n)) {
                // Subtype 10 is kept off when the nitrogen matches the NO2 ylide pattern.
                pkaAcidType[ai][7] = 10;
            }
        }
    }

    private boolean isYlideNO2(int ai) {
        if (pg.getGroupProperty()[ai] == 1880) {
            if (pg.getCarboxy()[ai] == 100) {
                return true;
            }
            if (pg.getCarboxy()[ai] == 1300) {
                return true;
            }
        }
        return false;
    }

    private boolean isYlideTMAO(int ai) {
        if (pg.getGroupProperty()[ai] == 1900) {
            if (pg.getCarboxy()[ai] == 1880) {
                return true;
            }
        }
        return false;
    }

    private boolean isYlidePYRRNO(int ai) {
        if (pg.getGroupProperty()[ai] == 4000) {
            if (pg.getCarboxy()[ai] == 1880) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts aromatic neighbours plus unsaturated polar-group neighbours, e.g. one aromatic and
     * one polar gives 2, two polar gives 99, and two counted with an extra single-bonded polar
     * group gives 5.
     */
    private int isDoubleDeloc(int acidicC) {
        int c = 0;
        boolean sda = false;
        int z = 0;
        int ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[acidicC].length; i++) {
            int nb = cHtab[acidicC][i];
            if (nb < ac) {
                if (isArA(nb)) {
                    c++;
                } else if (pg.getCarboxy()[nb] != -1) {
                    if (!isSingleBonded(nb)) {
                        c++;
                        z++;
                    } else {
                        sda = true;
                    }
                }
            }
        }
        //(R)(N+)(R)(C(H3)(CN)2
        if ((sda == true) && (c == 2)) {
            return 5;
        }
        // z never exceeds c, so 99 needs at least two counted neighbours.
        if (c >= 2) {
            if (z == 2) {
                return 99;
            }
            return c;
        } else {
            return c;
        }
    }

    /**
     * Exactly two aromatic neighbours are needed; three give false.
     */
    private boolean isDoubleArA(int acidicC) {
        int c = 0;
        int ac = this.mol.getAtomCount();
        for (int i = 0; i < cHtab[acidicC].length; i++) {
            int nb = cHtab[acidicC][i];
            if ((nb < ac) && isArA(nb)) {
                c++;
            }
        }
        if (c == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 2 if any positive neighbour heavier than neon has a valence state below 5, otherwise
     * 1 for any positive neighbour, and -1 if none.
     */
    private int isChgNb(int acidicC) {
        boolean holePos = false;
        boolean pos = false;
        int ac = this.mol.getAtomCount();
        for (int i = 0; i < cHtab[acidicC].length; i++) {
            int nb = cHtab[acidicC][i];
            if ((nb < ac) && (atomArray[nb].getCharge() > 0)) {
                if (atomArray[nb].getAtno() > 10) {
                    int valence=charge.getValenceState(nb);
                     if((valence)<5){
                         holePos=true;
                     }else{
                        pos=true;
                     }
                } else {
                    pos = true;
                }
            }
        }
        if (holePos) {
            return 2;
        } else if (pos) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Side effect: stores the found CH carbon in actAtom.
     */
    private boolean isCHNbExist(int ai) {
        if (ai == -1) {
            return false;
        }
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if ((nb < mol.getAtomCount()) && (getAtno(nb) == 6) && (cHtab[nb].length == 4)) {
                if (isRCH(nb)) {
                    actAtom = nb;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRCH(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb >= this.mol.getAtomCount()) {
                // An index at or past the atom count stands for a hydrogen, so it counts as an H
                // at once; otherwise the first explicit hydrogen decides, and a radical centre is
                // never reported as bearing H.
                return true;
            }
            if (getAtno(nb) == 1) {
                if (atomArray[atom].getRadical() == 0) {
                    return true;
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Picks the first non-aromatic carbon with an H next to the nitrile carbon; acidicCarbon is
     * untouched when false is returned.
     */
    private boolean setCNAcidicCarbon(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (getAtno(nb) == 6) {
                if (!isArA(nb) && isRCH(nb)) {
                    acidicCarbon = nb;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests are ordered, so the first matching basic type decides; when false is returned, no acid
     * type is written.
     */
    private boolean getAliNHAcidDelocState(int atom, int aType) {
        if (pkaBasicType[atom][0] == 5) {
            pkaAcidType[atom][0] = 33;
            pkaAcidType[atom][5] = aType;
            pkaAcidType[atom][7] = 1;
            if (pg.getGroupProperty()[atom] == 6000) {
                pkaAcidType[atom][7] = 3;
            }
            return true;
        }
        if (pkaBasicType[atom][0] == 3) {
            pkaAcidType[atom][0] = 33;
            pkaAcidType[atom][5] = aType;
            pkaAcidType[atom][7] = 2;
            return true;
        }
        // A subtype is set only for codes 20 and 25; for other codes, column 7 keeps its earlier
        // value.
        if ((pkaBasicType[atom][3] == 1) || (pkaBasicType[atom][3] == 2) || (pkaBasicType[atom][3] == 3)) {
            pkaAcidType[atom][0] = 30;
            pkaAcidType[atom][5] = aType;
            if (pkaBasicType[atom][1] == 20) {
                if (pg.getGroupProperty()[atom] == 6500) {
                    pkaAcidType[atom][7] = 11;
                } else {
                    pkaAcidType[atom][7] = 20;
                }
            } else if (pkaBasicType[atom][1] == 25) {
                if (pg.getGroupProperty()[atom] == 6500) {
                    pkaAcidType[atom][7] = 11;
                } else {
                    pkaAcidType[atom][7] = 25;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True if any non-aromatic carbon next to a ring atom already has an acid type other than 520;
     * a ring index of -1 always gives false.
     */
    private boolean isCHAcidNbType(int a, int rIndx, boolean semiAra) {
        if (rIndx == -1) {
            return false;
        }
        int L = 0;
        if (!semiAra) {
            L = aAtoms[rIndx].length;
        } else {
            L = nonAring[rIndx].length;
        }
        for (int i = 0; i < L; i++) {
            int ra;
            if (!semiAra) {
                ra = aAtoms[rIndx][i];
            } else {
                ra = nonAring[rIndx][i];
            }
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                if ((nb < this.mol.getAtomCount()) && !isArA(nb) && ((getAtno(nb)) == 6)) {
                    if ((pkaAcidType[nb][0] >= 0) && (pkaAcidType[nb][0] != 520)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Fills the row of atom and returns true once a type is assigned. The first matching rule
     * wins, so branch order decides the type.
     */
    private boolean getNHAcidDelocState(int atom, int aType) {
        int i, j, size;
        int alphaAtom, sizenb;
        int aAroma = -1, bAroma = -1, ac = 0, typeHydroxamic = 0;
        int ri, rInd;
        int[] rInfo;
        int bondType, cc;

        boolean anyVinil = false;
        boolean hydrazo = false;

        // The type passed in is stored in column 5 before any branch, so every visited atom keeps
        // it, even one that ends up unclassified.
        pkaAcidType[atom][5] = aType;

        // the group itself is aromatic
        if (isArA(atom)) {
            // An aromatic NH itself gets type 0 with its smallest aromatic ring in column 8. A
            // CH-acid neighbour adds modifier 10.
            pkaAcidType[atom][0] = 0;
            ri = charge.getRings().findSmallestAraRing(atom);
            pkaAcidType[atom][8] = ri;

            if ((isCHAcidNbType(atom, ri, false))) {
                pkaAcidType[atom][7] = 10;
            }
            return true;
        }

        size = cHtab[atom].length;
        boolean alphaAromRoot = false; // a neighbour of the atom is aromatic
        boolean betaAromRoot = false;
        double actChg = 0;

        // find aromatic neighbour
        for (i = 0; i < size; i++) {
            //if an aromatic was found
            if (isArA(cHtab[atom][i])) {
                // if this was the first aromatic atom
                if (ac == 0) {
                    alphaAromRoot = true;
                    aAroma = cHtab[atom][i];
                    pkaAcidType[atom][1] = aAroma;
                    ac = 1;
                    actChg = Qsum[aAroma];
                } else { // found more than 1 aromatic atom
                    ac++;
                    // With several aromatic neighbours, the one with the highest Qsum becomes the
                    // alpha atom. On a tie the first one found is kept.
                    if (Qsum[cHtab[atom][i]] > actChg) {
                        aAroma = cHtab[atom][i];
                        pkaAcidType[atom][1] = aAroma;
                        actChg = Qsum[aAroma];
                    }
                }
            }
        }

        // investigate aromatic neighbour
        if (alphaAromRoot) {
            int ketoCount = 0;
            boolean betaAromAtom = false;

            for (i = 0; i < size; i++) {
                int nb = cHtab[atom][i];

                if (isArA(nb)) {
                    // Aromatic neighbours are not scanned for keto or vinyl partners. Only
                    // non-aromatic neighbours can supply them.
                    sizenb = 0;
                } else {
                    sizenb = cHtab[nb].length;
                }
                ketoCount = 0;
                for (j = 0; j < sizenb; j++) {
                    int nnb = cHtab[nb][j];

                    // Neighbour indexes at or beyond mol.getAtomCount() are not molecule atoms, so
                    // only real atoms reach getBondType and getAtno.
                    if ((nnb < mol.getAtomCount()) & (nnb != atom)) {
                        bondType = getBondType(nb, nnb);
                        if (isArA(nnb)) {
                            pkaAcidType[atom][2] = nnb;
                            betaAromAtom = true;
                        }
                        // Bond types 2 and 3 are double and triple bonds. Two of them to O or S on
                        // one neighbour counts as a sulfonyl-like cross atom, and one counts as a
                        // keto.
                        if ((bondType > 1) & (bondType < 4)) { // alfa atom has a
                            // multiple bond

                            if ((getAtno(nnb) == 16) || (getAtno(nnb) == 8)) {
                                ketoCount++;
                            } else {
                                nVinilInfo[getNind(atom)][0] = nb;
                                nVinilInfo[getNind(atom)][1] = nnb;
                                if (getAtno(nb) == 7) {
                                    hydrazo = true;
                                }
                                anyVinil = true;
                            }

                        }
                    }
                }

                if (ketoCount > 1) {
                    int crossAtom = nb;
                    pkaAcidType[atom][3] = crossAtom;
                    rInfo = charge.findLargestRing(aAroma);
                    if (rInfo[1] == 1) {
                        pkaAcidType[atom][7] = 10;
                    }
                    // betaAromAtom is not reset per neighbour, so an aromatic atom two bonds away
                    // through an earlier neighbour still selects this branch.
                    if (betaAromAtom) {
                        //aromatic atom is next to NH too
                        pkaAcidType[atom][0] = 1;
                        return true;
                    }

                    pkaAcidType[atom][0] = 2;

                    if (charge.isInRing()[atom]) {
                        rInd = charge.getRings().getSmallestRingIndex(atom);
                        pkaAcidType[atom][8] = rInd;
                        if (isDelocAbleRing(rInd)) {
                            pkaAcidType[atom][7] = 100;
                            if (isNHIsoster(pkaAcidType[atom][1])) {
                                pkaAcidType[atom][7] = 101;
                            }
                        }
                    }

                    return true;
                }
                if (ketoCount == 1) {
                    int ketoCarbon = nb;
                    pkaAcidType[atom][4] = ketoCarbon;

                    if (betaAromAtom) {
                        if (isThion(ketoCarbon)) {
                            pkaAcidType[atom][0] = 23;
                            return true;
                        } else {
                            pkaAcidType[atom][0] = 3;
                        }
                    } else {
                        // Thio and oxo keto keep types 22 and 4 either way. A delocalizable ring
                        // only adds modifier 100.
                        if (isThion(ketoCarbon)) {
                            if (isDelocAbleRing(charge.getRings().
                                    getSmallestRingIndex(atom))) {
                                pkaAcidType[atom][7] = 100;
                                pkaAcidType[atom][0] = 22;
                            } else {
                                pkaAcidType[atom][0] = 22;
                            }
                        } else {
                            if (isDelocAbleRing(charge.getRings().
                                    getSmallestRingIndex(atom))) {
                                pkaAcidType[atom][7] = 100;
                                pkaAcidType[atom][0] = 4;
                            } else {
                                pkaAcidType[atom][0] = 4;
                            }
                        }
                        return true;
                    }
                    return true;
                }
            }
            // if no further keto was found
            if (ketoCount == 0) {
                // Exactly two aromatic neighbours give type 5. Three or more skip both branches
                // and fall through to the bridge search.
                if (ac == 2) {   // connected to 2 aromatics
                    pkaAcidType[atom][0] = 5;
                    return true;
                }
                if (ac == 1) { // connected to 1 aromatic

                    rInfo = charge.findLargestRing(aAroma);
                    // findLargestRing returns a ring index at position 0 and a flag at position 1.
                    // A flag of 1 adds modifier 10.
                    pkaAcidType[atom][8] = rInfo[0];
                    if (rInfo[1] == 1) {
                        pkaAcidType[atom][7] = 10;
                    }

                    // isAraPyridone returns -1 when no pyridone is found. A result of 1 or 2 picks
                    // modifier 10 or 20, and any other value leaves column 7 as it is.
                    int u = isAraPyridone(atom);

                    if (u != -1) {
                        pkaAcidType[atom][0] = 28;
                        pkaAcidType[atom][9] = charge.getRings().
                                getSmallestRingIndex(atom);
                        if (u
                                == 1) {
                            pkaAcidType[atom][7] = 10;
                        } else if (u
                                == 2) {
                            pkaAcidType[atom][7] = 20;
                        }
                    } else {
                        pkaAcidType[atom][0] = 6;
                        // anyVinil and hydrazo come from the keto scan above. A vinyl partner on a
                        // nitrogen neighbour gives 200 instead of 20.
                        if (anyVinil) {
                            if (hydrazo) {
                                pkaAcidType[atom][7] = 200;
                            } else {
                                pkaAcidType[atom][7] = 20;
                            }

                        }
                    }
                    return true;
                }
            }
        }

        // investigate bridge neighbour
        i = 0;
        j = 0;
        alphaAtom = 0;
        int alphaAtom_ = -1;
        int bAroma_ = -1;
        // The search stops at the first bridge carbon with carboxy code 200 or 500. Otherwise the
        // last aromatic-bearing neighbour found stays as alphaAtom.
        for (; (i < size) & (bAroma_ == -1); i++) {
            int nb = cHtab[atom][i];
            sizenb = cHtab[nb].length;

            for (j = 0; (j < sizenb) & (bAroma_ == -1); j++) {
                if (isArA(cHtab[nb][j])) {
                    alphaAtom = nb;
                    betaAromRoot = true;
                    bAroma = cHtab[nb][j];
                    pkaAcidType[atom][2] = bAroma;
                    int t = pg.getCarboxy()[nb];
                    if ((t == 200) || (t == 500)) {
                        alphaAtom_ = nb; //this is the carbon
                        bAroma_ = cHtab[nb][j]; // this is the aromatic atom
                    }
                }
            }
        }

        // overwrite alfa, beta atom
        if (bAroma_ != -1) {
            alphaAtom = alphaAtom_;
            bAroma = bAroma_;
            pkaAcidType[atom][2] = bAroma_;
        }

        // '&' evaluates both operands, so delocAble[alphaAtom] is read even when no bridge was
        // found. alphaAtom starts at 0 so that index stays in range.
        if ((betaAromRoot) & (delocAble[alphaAtom] == 1)) {
            boolean alphaSO2 = false;
            boolean sideSO2 = false;
            boolean alphaKeto = false;
            boolean sideKeto = false;

            int ketoCarbon = -1;
            for (i = 0; i < size; i++) {
                int nb = cHtab[atom][i];
                sizenb = cHtab[nb].length;
                int ketoCount = 0;
                for (j = 0; j < sizenb; j++) {
                    int nnb = cHtab[nb][j];

                    if ((nnb < mol.getAtomCount()) & (nnb != atom)) {
                        bondType = getBondType(nb, nnb);
                        if ((bondType > 1) & (bondType < 4)) {
                            cc = getAtno(nnb);
                            if ((cc == 16) || (cc == 8)) {
                                ketoCount++;
                            }
                        }
                    }
                }
                if (ketoCount > 1) {
                    int crossAtom = nb;
                    pkaAcidType[atom][3] = crossAtom;

                    if (nb == alphaAtom) {// the S(=O)=O is on the alfa atom
                        alphaSO2 = true;
                    } else {
                        sideSO2 = true;
                    }
                }
                if (ketoCount
                        == 1) { // where the acyl group is placed in relation
                    // with the alfa atom
                    if (nb == alphaAtom) {

                        alphaKeto = true;
                        ketoCarbon = nb;
                        pkaAcidType[atom][4] = ketoCarbon;
                    } else { // this is NOT the alfa atom
                        sideKeto = true;
                    }
                }
            }
            // A sulfonyl on the bridge atom is checked before an acyl on it, so alphaSO2 takes
            // precedence when both flags are set.
            if (alphaSO2) {
                if (isDelocAbleRing(charge.getRings().getSmallestRingIndex(atom))) {
                    pkaAcidType[atom][7] = 100;
                }
                if (bAroma != -1) {
                    pkaAcidType[atom][8]
                            = charge.getRings().findSmallestAraRing(bAroma);
                }

                if (sideKeto) {
                    pkaAcidType[atom][0] = 7;
                    rInfo = charge.findLargestRing(bAroma);
                    if (rInfo[1] == 1) {
                        // A delocalizable ring found above (modifier 100) is turned into 20.
                        // Otherwise the ring flag gives 10.
                        if (pkaAcidType[atom][7]
                                == 100) {
                            pkaAcidType[atom][7] = 20;
                        } else {
                            pkaAcidType[atom][7] = 10;
                        }
                    }

                } else if (sideSO2) {
                    pkaAcidType[atom][0] = 8;

                } else {
                    pkaAcidType[atom][0] = 9;
                }
                return true;
            }

            if (alphaKeto) {
                rInd = charge.getRings().getSmallestRingIndex(atom);
                if (isDelocAbleRing(rInd)) {
                    pkaAcidType[atom][7] = 100;
                }
                if (sideSO2) {
                    pkaAcidType[atom][0] = 10;

                } else if (sideKeto) {
                    pkaAcidType[atom][0] = 11;
                    if (sAra[atom] == 1) {
                        // number of atoms in the non-aromatic ring
                        if (nonAring[rInd].length != 5 && nonAring[rInd].length != 7) {
                            pkaAcidType[atom][7] = 80;
                        } else {
                            pkaAcidType[atom][7] = 70;
                        }
                        pkaAcidType[atom][8]
                                = findNonAring(rInd, bAroma, atom);
                    }

                } else {
                    if (isThion(pkaAcidType[atom][4])) {
                        pkaAcidType[atom][7] = 200;
                    }
                    pkaAcidType[atom][0] = 12;
                    if (getAza(atom) != -1) {
                        pkaAcidType[atom][7] = 112;
                    }

                }
                return true;
            }

        }

        //not bridge non-aromatic NH-connection
        boolean RSO2 = false;
        boolean RCO = false;
        boolean doubleRSO2 = false;
        boolean doubleRCO = false;
        boolean RCX = false;
        boolean RCN = false;

        int nnb;
        int ketoCount = 0;
        int ketoS = 0;
        int ketoCarbon = -1;

        for (i = 0; i < size; i++) {
            int nb = cHtab[atom][i];
            sizenb = cHtab[nb].length;
            ketoCount = 0;
            for (j = 0; j < sizenb; j++) {
                nnb = cHtab[nb][j];
                if ((nnb < mol.getAtomCount()) & (nnb != atom)) {
                    bondType = getBondType(nb, nnb);

                    if ((bondType > 1) & (bondType < 4)) {
                        cc = getAtno(nnb);
                        // S, Se and Te also count into ketoS. ketoS is never reset per neighbour,
                        // so at the RCX branch any thio-like keto anywhere on the NH selects
                        // modifier 125.
                        if ((cc == 16) || (cc == 34) || (cc == 52)) {
                            ketoCount++;
                            ketoS++;
                        } else if (cc == 8) {
                            ketoCount++;
                        } else if (cc == 6) {
                            // Column 6 keeps the last C= or N= bearing neighbour. A second acyl
                            // neighbour also writes column 6, so the last writer wins.
                            RCX = true;
                            pkaAcidType[atom][6] = nb;
                        }
                        else if(cc==7){
                            RCN=true;
                            pkaAcidType[atom][6] = nb;
                        }
                    }
                }
            }
            if (ketoCount > 1) {
                int crossAtom = nb;
                pkaAcidType[atom][3] = crossAtom;
                // The first sulfonyl neighbour sets RSO2 and a second sets doubleRSO2. Column 3
                // ends up holding the last one.
                if (!RSO2) {
                    RSO2 = true;
                } else {
                    doubleRSO2 = true;
                }
            } else {
                if (ketoCount
                        == 1) {
                    if (!RCO) {
                        RCO = true;
                        ketoCarbon = nb;
                        pkaAcidType[atom][4] = ketoCarbon;
                    } else {
                        doubleRCO = true;
                        pkaAcidType[atom][6] = nb;
                    }
                }
            }
        }

        // Sulfonyl together with acyl (13) is tested before disulfonyl (14), so an NH with both
        // kinds stays 13.
        if (RSO2) {
            if (RCO) {
                pkaAcidType[atom][0] = 13;
                return true;
            } else if (doubleRSO2) {
                pkaAcidType[atom][0] = 14;
                return true;
            } else {
                pkaAcidType[atom][0] = 15;
                int aa = isSemiAraNb(atom, pkaAcidType[atom][3]);
                if (aa != -1) {
                    //semi-aromatic neighbour
                    pkaAcidType[atom][2] = aa;
                    pkaAcidType[atom][0] = 99;
                }
                return true;
            }
        } else if (RCO) {
            // Inside the acyl case the precedence is: a second acyl, then C=, then N=, then
            // hydroxamic, thio, aryl carbamoyl, and finally the ring-based type 17.
            if (doubleRCO) {

                int barbType = getBarbital(atom);

                // getBarbital returns 1 for a barbital, which returns at once. Codes 2 and 3 only
                // adjust the modifier further down.
                if (barbType == 1) { //we have barbital
                    pkaAcidType[atom][0] = 20;
                    return true;
                }

                if (isThion(pkaAcidType[atom][4])
                        || isThion(pkaAcidType[atom][6])) {

                    ri = charge.getRings().getSmallestRingIndex(atom);
                    if (isDelocAbleRing(ri)) {
                        pkaAcidType[atom][7] = 100;
                        pkaAcidType[atom][0] = 25;
                    } else {
                        if (barbType == 2) {
                            pkaAcidType[atom][7] = 200;
                        }
                        pkaAcidType[atom][0] = 25;
                    }
                    return true;
                }

                ri = charge.getRings().getSmallestRingIndex(atom);

                // For the dual-acyl case, a delocalizable ring is tested before barbType 2 and 3
                // and before the acyclic check, so it overrides them.
                if (isDelocAbleRing(ri)) {
                    pkaAcidType[atom][8] = ri;
                    if (isPolRing(ri)) {
                        pkaAcidType[atom][7] = 100;
                    } else {
                        pkaAcidType[atom][7] = 600;
                    }
                    pkaAcidType[atom][0] = 16;
                    return true;
                }

                if (barbType == 2) {
                    pkaAcidType[atom][7] = 200;
                    pkaAcidType[atom][0] = 16;
                    pkaAcidType[atom][8] = ri;
                    return true;

                } else if (barbType == 3) {
                    pkaAcidType[atom][7] = 300;
                    pkaAcidType[atom][0] = 16;
                    pkaAcidType[atom][8] = ri;
                    return true;
                }
                else if(ri ==-1){
                    //acyclic case
                    pkaAcidType[atom][7] = 400;
                    pkaAcidType[atom][0] = 16;
                    return true;
                }

                //normal case
                pkaAcidType[atom][0] = 16;
                return true;

            }
            else if (RCX) {
                rInd = charge.getRings().getSmallestRingIndex(atom);
                if (isDelocAbleRing(rInd)) {
                    pkaAcidType[atom][8] = rInd;

                    if (isCondensed(atom, rInd)) {
                        pkaAcidType[atom][7] = 200;
                        pkaAcidType[atom][0] = 26;
                        return true;
                    } else if (sAra[atom] == 1) {
                        if (ketoS != 0) { //this is thioketo
                            pkaAcidType[atom][7] = 125;
                        } else {
                            pkaAcidType[atom][7] = 120;
                        }
                    } else if (isPolRing(rInd)) {
                        pkaAcidType[atom][7] = 100;
                    } else {
                        pkaAcidType[atom][7] = 600;
                    }
                    pkaAcidType[atom][0] = 26;
                    return true;
                } else { // non-aromatic species
                    if ((pg.getGroupType()[atom] == 11)
                            || (pg.getGroupType()[atom]
                            == 12)) {
                        pkaAcidType[atom][7] = 300;
                    }
                    pkaAcidType[atom][0] = 26;
                    return true;
                }
            } else if (RCN) {
                rInd = charge.getRings().getSmallestRingIndex(atom);
                if (isDelocAbleRing(rInd)) {
                    pkaAcidType[atom][7] = 500;
                    // A semi-aromatic ring (info 100 or 200) refines modifier 500 to 505.
                    int info = charge.isSemiAromaticRing(rInd);
                    if ((info == 100) || (info == 200)) {
                        pkaAcidType[atom][7] = 505;
                    }
                    pkaAcidType[atom][0] = 16;
                    pkaAcidType[atom][8] = rInd;
                }
                pkaAcidType[atom][0] = 16;
                return true;
            }

            typeHydroxamic = isHydroxamic(atom);
            if (typeHydroxamic
                    == 1) {
                pkaAcidType[atom][0] = 18;
                return true;
            }
            if (typeHydroxamic
                    == 2) {
                pkaAcidType[atom][0] = 21;
                return true;
            }

            if (isThion(ketoCarbon)) {
                pkaAcidType[atom][0] = 19;
                return true;
            }

            // RCO guarantees ketoCarbon was set to a real neighbour, so getCarboxy is indexed with
            // a valid atom here.
            if (((pg.getCarboxy()[ketoCarbon] == 600)
                    || (pg.getCarboxy()[ketoCarbon]
                    == 500))
                    && (isAraXCarbamoyl(ketoCarbon))) {
                pkaAcidType[atom][0] = 24;
                return true;
            }

            rInd = charge.getRings().getSmallestRingIndex(atom);
            // Order matters: delocalizable ring first, then any other ring, then the acyclic case,
            // which has rInd -1.
            if (isDelocAbleRing(rInd)) {
                pkaAcidType[atom][7] = 100;
                pkaAcidType[atom][8] = rInd;
            } else if (rInd != -1) {
                int xx = isSemiAraJoined(atom, rInd);
                if (xx != -1) {
                    pkaAcidType[atom][7] = 220;
                    pkaAcidType[atom][8] = xx;
                } else {
                    pkaAcidType[atom][7] = 200;
                }
            } else if (rInd
                    == -1) { // group is NOT part of a ring
                if (isTerminalCONH2(atom)) {
                    pkaAcidType[atom][7] = 320;
                } else {
                    pkaAcidType[atom][7] = 300;
                    int aza = getAza(atom);
                    if (aza != -1) {
                        if (isNHAnyKeto(aza, atom)) {
                            pkaAcidType[atom][7] = 310;
                        }
                    }

                }
            }

            pkaAcidType[atom][0] = 17;
            return true;

        } else {
            int z = isAliPyridone(atom);
            if (z != -1) {//non-aromatic pyridone
                pkaAcidType[atom][0] = 27;
                if (z == 1) {
                    pkaAcidType[atom][7] = 10;
                } else if (z == 2) {
                    pkaAcidType[atom][7] = 20;
                }
                return true;
            }
            if (isInRing[atom]) {
                int rIdx;
                // Semi-aromatic atoms use their recorded semi-aromatic ring, and other ring atoms
                // use their largest ring.
                if (sAra[atom] == 1) {
                    rIdx = sAraRIndx[atom];
                } else {
                    rIdx = charge.getLargestRingIndex(atom);
                }
                int info = charge.isSemiAromaticRing(rIdx);
                if ((info == 100) || (info
                        == 200)) {
                    pkaAcidType[atom][0] = 29;
                    pkaAcidType[atom][8] = rIdx;
                    if (isCHAcidNbType(atom, rIdx, true)) {
                        pkaAcidType[atom][7] = 21;
                    }

                    boolean stronger= isDelocAbleSideExist(rIdx,atom);
                    
                    // An aza neighbour takes precedence over carboxy code 1500. A delocalizable
                    // side (stronger) then lifts 115 to 116, 15 to 16, or 10 to 11.
                    if(getAza(atom)!=-1){
                        pkaAcidType[atom][7] = 10;
                        if(pg.getCarboxy()[getAza(atom)]==500){
                            pkaAcidType[atom][7] = 115;
                            if(stronger){
                                pkaAcidType[atom][7] = 116;
                        }}
                    else if(pg.getCarboxy()[atom]==1500){
                            pkaAcidType[atom][7] = 15;
                            if(stronger){
                                pkaAcidType[atom][7] = 16;
                        }
                    }
                    else if(stronger){
                        pkaAcidType[atom][7] = 11;
                    }
                    
                    }

                    return true;
                }

            }

            int uu = isSemiAraNHR(atom);
            if (uu != -1) {
                aAroma = uu;
                pkaAcidType[atom][0] = 6;
                pkaAcidType[atom][1] = aAroma;
                pkaAcidType[atom][7] = 10;
                return true;
            }
            // Property 6500 is checked before 6000. Both give type 33 but with modifiers 11 and 3.
            if (pg.getGroupProperty()[atom] == 6500) {
                pkaAcidType[atom][0] = 33;
                pkaAcidType[atom][7]=11;
                return true;
            }
            if (pg.getGroupProperty()[atom] == 6000) {
                pkaAcidType[atom][0] = 33;
                pkaAcidType[atom][7]=3; 
                return true;
            }

            // This is the only path that returns false, and it leaves type -2 in column 0.
            pkaAcidType[atom][0] = -2;
            return false;
        }

    }

    private boolean isNHAnyKeto(int nh1, int nh2){
    // getAza reports "none" as -1, so that value is rejected before cHtab is indexed.
    if(nh1==-1)return false;
    for(int i=0;i<cHtab[nh1].length;i++){
        int nb=cHtab[nh1][i];
        if(nb<mol.getAtomCount()){
            if((nb!=nh2)){
                if(isDBonded(nb)){
                    if(mol.getAtom(actAtom).getAtno()!=6){  
                        return true;
                    }
                    }
                }
            }
        }
    return false;
    }

    /**
     * Returns the first neighbour of crossA, other than atom, that is a semi-aromatic ring atom,
     * or -1 if there is none. A hit turns sulfonamide type 15 into 99.
     */
    private int isSemiAraNb(int atom, int crossA) {
    for(int i=0;i<cHtab[crossA].length;i++){
        int nb=cHtab[crossA][i];
        if(nb<mol.getAtomCount()){
            if((nb!=atom)&&isInRing[nb]){
            if(sAra[nb]==1) return nb;
            }
    }
    }return -1;
    }

  private boolean isDelocAbleSideExist(int ri, int nh)
  {
    for (int i = 0; i < this.nonAring[ri].length; i++)
    {
      int ra = this.nonAring[ri][i];
      for (int j = 0; j < this.cHtab[ra].length; j++)
      {
        int nb = this.cHtab[ra][j];
        if (!isTheSameRing(ri, nb)) {
          if (getAtno(nb) == 6) {
            if ((this.pg.getCarboxy()[nb] == 1) && 
              (!isNbAtoms(nh, ra))) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  private boolean isNbAtoms(int nh, int ra)
  {
    int c = 0;
    for (int i = 0; i < this.cHtab[ra].length; i++)
    {
      int nb = this.cHtab[ra][i];
      if ((nb < this.mol.getAtomCount()) && 
        (nb == nh)) {
        c++;
      }
    }
    if (c != 0) {
      return true;
    }
    return false;
  }

  private int isSemiAraJoined(int ai, int rInd)
  {
    int gi = this.pg.getGroupIndex()[ai];
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && 
        (this.pg.getGroupIndex()[nb] == gi))
      {
        int uu = isSemiAraNbExist(nb, gi, rInd);
        if (uu != -1) {
          return uu;
        }
      }
    }
    return -1;
  }

  private int isSemiAraNbExist(int ai, int gi, int rIndx)
  {
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && 
        (this.isInRing[nb]) && 
        (this.pg.getGroupIndex()[nb] != gi))
      {
        int ind = this.charge.getRings().getSmallestExclusiveRingIndex(nb, rIndx);
        // Only semi-aromatic codes 100 and 200 qualify. The exclusive ring index is returned so
        // callers can skip rIndx.
        int hh = this.charge.isSemiAromaticRing(ind);
        if ((hh == 100) || (hh == 200)) {
          return ind;
        }
      }
    }
    return -1;
  }

  /**
   * True unless more than one heavy neighbour carries carboxy code 200.
   */
  private boolean isTerminalCONH2(int ai)
  {
    int c = 0;
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && 
        (this.pg.getCarboxy()[nb] == 200)) {
        c++;
      }
    }
    if (c > 1) {
      return false;
    }
    return true;
  }

  private int findNonAring(int rIdx, int bAroma, int aIndx)
  {
    int raIdx = this.charge.getRings().findSmallestAraRing(bAroma);
    // The two rings share a bond, so the fused ring has both sizes minus the two shared atoms,
    // e.g. 6 + 5 - 2 = 9. The first ring of that size holding both bAroma and aIndx is returned.
    int rSize = this.aAtoms[raIdx].length + this.nonAring[rIdx].length - 2;
    for (int i = 0; i < this.nonAring.length; i++)
    {
      int c = 0;
      if (this.nonAring[i].length == rSize)
      {
        for (int j = 0; j < this.nonAring[i].length; j++)
        {
          int ra = this.nonAring[i][j];
          if (ra == bAroma) {
            c++;
          } else if (ra == aIndx) {
            c++;
          }
        }
        if (c == 2) {
          return i;
        }
      }
    }
    return -1;
  }

  private int isSemiAraNHR(int ai)
  {
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && 
        (this.sAra[nb] == 1)) {
        return nb;
      }
    }
    return -1;
  }

  private int isAliPyridone(int atom)
  {
    if ((this.pkaBasicType[atom][0] == 1000) && (this.pkaBasicType[atom][1] == 25) && (this.isInRing[atom]))
    {
      int ri = this.charge.getRings().getSmallestRingIndex(atom);
      int a = isKetoRing(ri);
      if (a == 1) {
        return 1;
      }
      if (a == 2) {
        return 2;
      }
    }
    return -1;
  }

  private int isAraPyridone(int atom)
  {
    if ((this.pkaBasicType[atom][0] == 1) && (this.isInRing[atom]))
    {
      int ri = this.charge.getRings().getSmallestRingIndex(atom);
      int a = isKetoRing(ri);
      if (a == 1) {
        return 1;
      }
      if (a == 2) {
        return 2;
      }
    }
    return -1;
  }

  /**
   * Needs at least two ring atoms with carboxy code -1.
   */
  private boolean isPolRing(int rIndex)
  {
    int polCount = 0;
    for (int i = 0; i < this.nonAring[rIndex].length; i++)
    {
      int ra = this.nonAring[rIndex][i];
      if (this.pg.getCarboxy()[ra] == -1) {
        polCount++;
      }
    }
    if (polCount >= 2) {
      return true;
    }
    return false;
  }

  /**
   * pkaAcidType[atom][6] holds the carbon whose other heavy neighbours are tested. A neighbour's
   * smallest ring must differ from rInd and be fully delocalisable.
   */
  private boolean isCondensed(int atom, int rInd)
  {
    int carbon = this.pkaAcidType[atom][6];
    for (int i = 0; i < this.cHtab[carbon].length; i++)
    {
      int nb = this.cHtab[carbon][i];
      if ((nb < this.mol.getAtomCount()) && (nb != atom))
      {
        int ri = this.charge.getRings().getSmallestRingIndex(nb);
        if ((ri != rInd) && 
          (isDelocAbleRing(ri))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * -1 means no ring. The ring counts only when every atom is marked delocAble.
   */
  protected boolean isDelocAbleRing(int rIndex)
  {
    if (rIndex == -1) {
      return false;
    }
    int r = 0;
    for (int i = 0; i < this.nonAring[rIndex].length; i++) {
      if (this.delocAble[this.nonAring[rIndex][i]] == 1) {
        r++;
      }
    }
    if (r == this.nonAring[rIndex].length) {
      return true;
    }
    return false;
  }

  private boolean isPolarizedRing(int rIndex)
  {
    if (isDelocAbleRing(rIndex)) {
      for (int i = 0; i < this.nonAring[rIndex].length; i++)
      {
        int tt = this.pg.getCarboxy()[this.nonAring[rIndex][i]];
        int a = this.nonAring[rIndex][i];
        if ((tt == 1) || (tt == 1200)) {
          return true;
        }
        if (((tt == 200) || (tt == 800)) && (
          (getAtno(a) == 6) || (getAtno(a) == 16))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The first matching atom in ring order decides: 1 for carboxy code 1, 2 for code 1700.
   */
  private int isKetoRing(int rIndex)
  {
    for (int i = 0; i < this.nonAring[rIndex].length; i++) {
      if (this.pg.getCarboxy()[this.nonAring[rIndex][i]] == 1) {
        return 1;
      }
      if (this.pg.getCarboxy()[this.nonAring[rIndex][i]] == 1700) {
        return 2;
      }
    }
    return -1;
  }

  private boolean isAraXCarbamoyl(int ketoCarbon)
  {
    for (int i = 0; i < this.cHtab[ketoCarbon].length; i++)
    {
      int nb = this.cHtab[ketoCarbon][i];
      for (int j = 0; j < this.cHtab[nb].length; j++) {
        if (isArA(this.cHtab[nb][j])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns 1 when a six-ring has five atoms coded 200/500 plus a CH2 coded -1, with carbons
   * exceeding nitrogens by one (e.g. 3 C, 2 N). Returns 2 for other such six-rings and 3 for rings
   * smaller than six. Returns 0 when there is no ring or the ring is larger than six.
   */
  private int getBarbital(int NH)
  {
    int rInd = this.charge.getRings().getSmallestRingIndex(NH);
    int ac = 0;
    int ch2 = 0;
    int size = 0;
    int n = 0;
    int c = 0;
    boolean any = false;
    if (rInd != -1)
    {
      size = this.nonAring[rInd].length;
      if (size <= 6) {
        for (int i = 0; i < size; i++)
        {
          int nb = this.nonAring[rInd][i];
          if ((this.pg.getCarboxy()[nb] == 200) || (this.pg.getCarboxy()[nb] == 500))
          {
            ac++;
            if (isNitrogen(nb))
            {
              n++;
            }
            else if (getAtno(nb) == 6) {
              c++;
            }
          }
          else if (this.pg.getCarboxy()[nb] == -1)
          {
            any = true;
            // Only the last ring atom coded -1 is kept for the CH2 test.
            ch2 = nb;
          }
        }
      }
      if ((ac == 5) && (size == 6)) {
        if (any)
        {
          if ((isCH2(ch2)) && (c - n == 1)) {
            return 1;
          }
          return 2;
        }
        return 2;
      }
      if ((ac <= 5) && (size < 6)) {
        return 3;
      }
    }
    return 0;
  }

  private boolean isCH2(int atom)
  {
    int hCount = 0;
    for (int i = 0; i < this.cHtab[atom].length; i++)
    {
      int nb = this.cHtab[atom][i];
      if (getAtno(nb) == 1) {
        hCount++;
      }
    }
    if (hCount == 2) {
      return true;
    }
    return false;
  }

  private boolean isThion(int ketoCarbon)
  {
    int bondOrder = 0;
    for (int i = 0; i < this.cHtab[ketoCarbon].length; i++)
    {
      int nb = this.cHtab[ketoCarbon][i];
      if (getAtno(nb) == 16)
      {
        bondOrder = getBondType(ketoCarbon, nb);
        if (bondOrder == 2) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only the first two cHtab entries are inspected, so the atom must have at least two. nb1 is
   * checked before nb2. Returns 1 for code 900, 2 for code 1000, otherwise 0.
   */
  private int isHydroxamic(int atom)
  {
    int nb1 = this.cHtab[atom][0];
    int nb2 = this.cHtab[atom][1];
    
    int ind = 0;
    if (nb1 < this.mol.getAtomCount())
    {
      if (this.pg.getCarboxy()[nb1] == 900)
      {
        ind = 1;
        return ind;
      }
      if (this.pg.getCarboxy()[nb1] == 1000)
      {
        ind = 2;
        return ind;
      }
    }
    if (nb2 < this.mol.getAtomCount())
    {
      if (this.pg.getCarboxy()[nb2] == 900)
      {
        ind = 1;
        return ind;
      }
      if (this.pg.getCarboxy()[nb2] == 1000)
      {
        ind = 2;
        return ind;
      }
    }
    return ind;
  }

  public double setAtomSphere(int atom, int shellCount, double dFact)
  {
    AtomPolarizabilityPKa atomPol = new AtomPolarizabilityPKa(this.charge);
    int MAXSPHERE = shellCount;
    int actAtom = atom;
    this.sphereSize = 0;
    int hCount = 0;
    int[] sAtom = new int[this.mol.getAtomCount()];
    this.sphere = new int[this.mol.getAtomCount()];
    for (int i = 0; i < this.mol.getAtomCount(); i++) {
      this.sphere[i] = -1;
    }
    int distance = 1;
    boolean sChange = true;
    double hInc = 0.0D;
    int i = 0;
    double sum11 = 0.0D;
    this.onlyCarbon = true;
    boolean aromaticNH = false;
    // breadth-first walk over the neighbour shells, implicit hydrogens only add to hInc
    while ((distance < MAXSPHERE + 1) & sChange)
    {
      sChange = false;
      if (actAtom != -1)
      {
        int length = this.cHtab[actAtom].length;
        for (int j = 0; j < length; j++)
        {
          int sphereAtom = this.cHtab[actAtom][j];
          if (sphereAtom < this.mol.getAtomCount())
          {
            // sAtom == 0 means unvisited. Distances start at 1, and the start atom is excluded so
            // it never enters the sphere.
            if ((sAtom[sphereAtom] == 0) & (sphereAtom != atom))
            {
              sAtom[sphereAtom] = distance;
              this.sphere[this.sphereSize] = sphereAtom;
              this.sphereSize += 1;
            }
          }
          else
          {
            hCount++;
            // A hydrogen on an atom at shell d counts at distance d + 1. Those on the start atom
            // weigh 0.314. With dFact = 0.75 and distance = 3, one adds 0.314 * 0.5625 = 0.1766.
            hInc += 0.314D * Math.pow(dFact, distance - 1);
          }
        }
      }
      if (this.sphere[i] != -1)
      {
        actAtom = this.sphere[i];
        distance = sAtom[actAtom] + 1;
        sChange = true;
      }
      else
      {
        sChange = false;
      }
      i++;
      if (i == this.mol.getAtomCount()) {
        sChange = false;
      }
    }
    double sum1 = 0.0D;
    double sum2 = 0.0D;
    double[] res = { 0.0D, 0.0D, 0.0D };
    double apol = 0.0D;
    this.atomCount = 0;
    this.hAraCount = 0;
    this.heteroInc = 0.0D;
    this.sp2Inc = 0.0D;
    for (i = 0; i < this.sphereSize; i++)
    {
      int a = this.sphere[i];
      distance = sAtom[a];
      res = atomPol.getPolarizabilityParameter(a);
      if (isArA(a))
      {
        if (getAtno(a) == 8)
        {
          this.hAraCount += 1;
          if (distance >= 4) {
            // This is assigned rather than accumulated, so the last aromatic O at distance 4 or
            // more wins. Nearer heteroatoms still raise hAraCount.
            this.heteroInc = 0.65D;
          }
        }
        else if (getAtno(a) == 16)
        {
          this.hAraCount += 1;
          if (distance >= 4) {
            this.heteroInc = 0.55D;
          }
        }
        else if ((getAtno(a) == 7) && (isHExist(a)))
        {
          aromaticNH = true;
        }
      }
      else if (isCH4likeCarbon(a)) {
        // This is the share that apol_C leaves out. Half of each CH4-like carbon's weighted
        // polarizability term is removed.
        sum11 += 0.5D * Math.pow(dFact, distance - 1) * res[0];
      } else if (isSp2likeCarbon(a)) {
        // The weight decays with distance: at d = 1 it is 0.667 * e^-0.807 = 0.2976.
        this.sp2Inc += 0.667D * Math.pow(2.718281828459D, -0.807D * distance);
      }
      // An aromatic N-H does not clear onlyCarbon. aromaticNH is reset at the end of every pass so
      // the exemption applies only to that atom.
      if ((distance <= 5) && 
        (getAtno(a) != 6) && (!aromaticNH)) {
        this.onlyCarbon = false;
      }
      sum1 += Math.pow(dFact, distance - 1) * res[0];
      this.atomCount += 1;
      sum2 += res[1];
      aromaticNH = false;
    }
    // Each implicit hydrogen adds 1 to the denominator.
    sum2 += hCount;
    double sum_1 = Math.pow(sum1 + hInc - sum11, 2.0D);
    this.apol_C = (4.0D * sum_1 / sum2);
    
    sum1 = Math.pow(sum1 + hInc, 2.0D);
    // Worked example: sum1 = 6, hInc = 1, sum2 = 14 gives 4 * 49 / 14 = 14.0. apol_C uses the same
    // formula with sum11 subtracted before squaring.
    apol = 4.0D * sum1 / sum2;
    return apol;
  }

  protected boolean isOnlyCarbon()
  {
    return this.onlyCarbon;
  }

  private boolean isCH4likeCarbon(int ai)
  {
    return (getAtno(ai) == 6) && (this.cHtab[ai].length == 4) && (this.pg.getCarboxy()[ai] == -1) && 
      (isOnlyCHNbExist(ai));
  }

  private boolean isSp2likeCarbon(int ai)
  {
    return (getAtno(ai) == 6) && (this.cHtab[ai].length != 4) && (this.pg.getCarboxy()[ai] == -1);
  }

  /**
   * True only when every heavy neighbour has exactly four cHtab entries. The element of that
   * neighbour does not change the result.
   */
  private boolean isOnlyCHNbExist(int ai)
  {
    for (int i = 0; i < this.cHtab[ai].length; i++)
    {
      int nb = this.cHtab[ai][i];
      if ((nb < this.mol.getAtomCount()) && (this.cHtab[nb].length != 4)) {
        if (getAtno(nb) != 6) {
          return false;
        }
        return false;
      }
    }
    return true;
  }

  private int getpKaMacroType(int ai)
  {
    int y = getpKaActiveAtomIndex(ai);
    if (y != -1)
    {
      if (this.pKaType[y] == 1) {
        return 1;
      }
      if (this.pKaType[y] == -1) {
        return -1;
      }
    }
    return 0;
  }

  public void setHBondTable()
  {
    // Branch order matters. The acid class pkaAcidType[atom][5] == 1 is tested first, so such
    // atoms never reach the basic branches. Class 2 is checked only after basic types 1000, 2000,
    // 200, 500/600 and 1 have failed, and class 4 only after basic types 3 and 5.
    boolean start = true;
    for (int i = 0; i < this.pkaAtomCount; i++)
    {
      int atom = this.pkaActiveAtoms[i];
      int acidType1 = this.pkaAcidType[atom][0];
      getpKaMacroType(atom);
      if (this.pkaAcidType[atom][5] == 1)
      {
        if ((acidType1 == 0) || (acidType1 == 1))
        {
          int abAtom = acidType1 == 0 ? this.pkaAcidType[atom][1] : this.pkaAcidType[atom][2];
          sethBond1(atom, abAtom, acidType1);
          if (acidType1 == 0)
          {
            setSimplePhenol(abAtom, atom);
            setEsterHbond(atom, abAtom);
            setArOHDelocalization(atom, abAtom);
            setParaMetaCorr(atom, abAtom);
            setArOHBond(atom, abAtom);
            setOrthoCorr(atom, abAtom);
            if (this.pkaAcidType[atom][7] != 10) {
              setAzaOHBond(atom);
            } else {
              setSulfurIncrement(atom);
            }
          }
          if (acidType1 == 1)
          {
            setOrthoEffect(atom, abAtom);
            setParaMeataEffect(atom, abAtom);
          }
        }
        else if (acidType1 == 15)
        {
          setCarboxylCN(atom);
        }
        if ((acidType1 == 8) || (acidType1 == 15))
        {
          getAtomDistances(atom, 10);
          setAlphaAminInc(atom);
          setHaloCorrection(atom);
        }
        else if (acidType1 == 10)
        {
          getAtomDistances(this.pkaAcidType[atom][3], 4);
          setEWDeffect(atom);
        }
        else if (acidType1 == 6)
        {
          getAtomDistances(atom, 4);
          setSO2Corr(atom);
        }
        else if (acidType1 == 24)
        {
          if (this.pkaAcidType[atom][7] == 10)
          {
            int b = this.pkaAcidType[atom][4];
            for (int g = 0; g < this.cHtab[b].length; g++)
            {
              int p = this.cHtab[b][g];
              if (p < this.mol.getAtomCount()) {
                if (isArA(p)) {
                  setPMOEffect(atom, p);
                }
              }
            }
          }
          int betaAtom = this.pkaAcidType[atom][4];
          getAtomDistances(betaAtom, 4);
          setRingClosingIncrement(betaAtom, atom);
        }
        else if (acidType1 == 13)
        {
          int alpha = this.pkaAcidType[atom][8];
          setVinilOHModifier(alpha, atom);
        }
      }
      else if ((this.pkaBasicType[atom][0] == 1000) && (this.pKaType[i] == 1))
      {
        getAtomDistances(atom, 10);
        if (this.pkaBasicType[atom][3] == 3) {
          setStericHidrance(atom);
        }
        if ((this.isInRing[atom]) && (!isHeteroNbExist(atom))) {
          setPyrrolidineInc(atom, this.pkaBasicType[atom][3]);
        }
        setAminCN(atom);
        int gac = getGammaAmineCount();
        if (gac != 0) {
          this.pkaBasicType[atom][4] = gac;
        }
        // Only amines with mpk0 above 4 that are not in an alpha-amino-acid setting are counted.
        if ((this.mpk0[atom] > 4.0D) && (!isAlphaAmineAcid())) {
          this.aliAminCount += 1;
        }
      }
      else if (this.pkaBasicType[atom][0] == 2000)
      {
        getAtomDistances(atom, 10);
        setAminCN(atom);
      }
      else if (this.pkaBasicType[atom][0] == 200)
      {
        getAtomDistances(atom, 3);
        if (twoCNbExist(atom))
        {
          int ri = this.charge.getRings().findSmallestAraRing(atom);
          setAzaInc(atom, ri);
          setSemiAraInc(atom, ri);
        }
        setOrthoAnilin(atom);
      }
      else if ((this.pkaBasicType[atom][0] == 500) || (this.pkaBasicType[atom][0] == 600))
      {
        setPyridinType(atom);
      }
      else if (this.pkaBasicType[atom][0] == 1)
      {
        setAminHCount(atom);
        for (int j = 0; j < this.cHtab[atom].length; j++) {
          if (isArA(this.cHtab[atom][j]))
          {
            int abAtom = this.cHtab[atom][j];
            setAnilinOrthoEffect(atom, abAtom);
            setAnilinParaEffect(atom, abAtom, this.pkaBasicType[atom][3]);
          }
        }
      }
      else if (this.pkaAcidType[atom][5] == 2)
      {
        nhAcidCheck(atom);
      }
      else if (this.pkaBasicType[atom][0] == 3)
      {
        setGuaAmidine(atom);
        setSemiAraInc(atom);
      }
      else if (this.pkaBasicType[atom][0] == 5)
      {
        int sbt = this.pkaBasicType[atom][1];
        boolean vp = false;
        if ((sbt == 50) || (sbt == 51)) {
          vp = true;
        }
        setHeteroAraCorr(atom, vp);
        setBetaIonCorr(atom);
      }
      else if (this.pkaAcidType[atom][5] == 4)
      {
        int rr = this.pkaAcidType[atom][0];
        if (rr == 67)
        {
          getAtomDistances(atom, 5);
          setCHAcidCorr(atom);
        }
        else if (rr == 3)
        {
          getAtomDistances(atom, 5);
          setCHAcidCorrection2(atom);
        }
        else if (rr == 1)
        {
          getAtomDistances(atom, 2);
          setCHAcidCorrection2(atom);
        }
        else if (rr == 69)
        {
          getAtomDistances(atom, 5);
          setCHAcidCorrection2(atom);
        }
        else if (rr == 520)
        {
          // The tautomeric CH correction needs an sp3 centre (four cHtab entries) with subtype 42
          // or 40.
          if ((this.cHtab[atom].length == 4) && (
            (this.pkaAcidType[atom][7] == 42) || (this.pkaAcidType[atom][7] == 40)))
          {
            getDelIsland(atom, 6);
            setTauCHCorrection(atom);
            setCHAcidPhenylInc(atom);
          }
        }
        else if ((rr == 650) && 
          (this.cHtab[atom].length == 4) && 
          (isDBViniliLike(atom))) {
          this.cyanoInc[atom] -= 1.5D;
        }
      }
      else if ((this.pkaBasicType[atom][0] == 4300) && (this.pkaBasicType[atom][1] == 250))
      {
        setArOHDelocalization(atom, this.pkaBasicType[atom][2]);
        setHeterAraCorr(this.pkaBasicType[atom][7], atom);
      }
    }
  }

  private void setBetaIonCorr(int atom)
  {
    int alpha = this.pkaBasicType[atom][2];
    int ac = this.mol.getAtomCount();
    // -1 means there is no alpha atom.
    if (alpha == -1) {
      return;
    }
    for (int i = 0; i < this.cHtab[alpha].length; i++)
    {
      int nb = this.cHtab[alpha][i];
      // Only single-bonded heavy neighbours in CH-acid class 4 contribute.
      if ((nb < ac) && 
        (getBondType(nb, alpha) == 1) && 
        (this.pkaAcidType[nb][5] == 4)) {
        this.cyanoInc[atom] += setTauInc(nb);
      }
    }
  }

  /**
   * Returns -3.5 for type 67 with subtype 50, or for type 100 with [7] == 501, and 0 otherwise.
   */
  private double setTauInc(int ch)
  {
    if (this.pkaAcidType[ch][0] == 67)
    {
      if (this.pkaAcidType[ch][1] == 50) {
        return -3.5D;
      }
    }
    else if ((this.pkaAcidType[ch][0] == 100) && (this.pkaAcidType[ch][7] == 501)) {
      return -3.5D;
    }
    return 0.0D;
  }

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

    // corrections by the groups next to the aromatic neighbour of the atom
    private void setOrthoMeta(int ai){
        int alpha = -1;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            // Indices at or past getAtomCount() are skipped everywhere, because cHtab may list
            // neighbours that are not atoms of mol. If ai has several aromatic neighbours, the
            // last one listed becomes alpha.
            if(nb<mol.getAtomCount() && isArA(nb))
                 alpha = nb;
        }
        //if ortho is N of Ar
        if( getAtno(alpha) == 7 )
            cyanoInc[ai] += -0.9;
        if( alpha!=-1 ){
            for (int i = 0; i < cHtab[alpha].length; i++) {
                int nb = cHtab[alpha][i];
                if (nb < mol.getAtomCount() && isArA(nb)) {
                    // Each aromatic neighbour of alpha is classified on its own, so two matching
                    // neighbours add two shifts.
                    int type = getNbType(nb);
                    if (type == 1400)
                        cyanoInc[ai] += 1.7; else
                        if (type == 200)
                            cyanoInc[ai] += -2.3; else
                            if (type == 400)
                                cyanoInc[ai] += -1.2; else
                                if (getAtno(nb) != 6 && type == 5)
                                    cyanoInc[ai] += 1.5;
                }
            }
        }
    }

    /**
     * Returns the code of the first neighbour that matches, so the order of these tests decides
     * the result. 5 is returned only when no neighbour gives a direct match.
     */
    private int getNbType(int ra){
        boolean cond5 = false;
        for (int i = 0; i < cHtab[ra].length; i++) {
            int nb = cHtab[ra][i];
            if(nb<mol.getAtomCount()) {
                if (pg.getCarboxy()[nb] == 1400) return 1400;
                if (pg.getCarboxy()[nb] == 200 && pg.isDBExist(nb))
                    return 200; else
                if (pg.getCarboxy()[nb] == 400)
                    return 400; else
                if (isArA(nb) && getAtno(nb) != 6 && pkaBasicType[nb][0] != 500) {
                    int rindx = charge.getRings().findSmallestAraRing(nb);
                    int hCount = heteroCount(rindx);
                    if (hCount == 2) {
                        // A five-membered ring with two hetero atoms ends the scan at once with
                        // -1, even if a later neighbour would have matched.
                        if (aAtoms[rindx].length == 5)
                            return -1;
                        else cond5= true;
                    }
                }
            }
        }
        if(cond5) return 5;
        return -1;
    }

    /**
     * Unlike the other neighbour loops, this one does not skip indices at or past getAtomCount().
     */
    private boolean isHetNbExist(int ai){
        for (int i = 0; i <cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if(isArA(nb) && getAtno(nb) != 6)
               return true;
        }
        return false;
    }

    private int heteroCount(int rind){
        int c = 0;
        // A ring index of -1 counts as no hetero atoms.
        if(rind==-1) return 0;
        for (int i = 0; i < aAtoms[rind].length; i++) {
            int ra = aAtoms[rind][i];
            if(getAtno(ra) != 6)
                c++;
        }
        return c;
    }

    private void setCHAcidCorrection2(int ai){
       int type = pkaAcidType[ai][0];
       // Reads sphere, sphereSize and dist as they stand, so they must already have been filled
       // around ai.
       for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            if (d > 2) {
                if(isDBonded(a) ) {
                    if (pg.getCarboxy()[a] == 2)
                        cyanoInc[ai] += -0.5;
                    else if(pg.getCarboxy()[a] == 400)
                        cyanoInc[ai] += -1.25;
                }
            }else if (d == 2 && type == 69) {
                if (pg.getCarboxy()[a] == 400)
                     cyanoInc[ai] -= 4.84;
            }else if (d == 2 && type == 1) {
                if (pg.getCarboxy()[a] == 900)
                    cyanoInc[ai] += 1.0;
                else if (pg.getCarboxy()[a] == 2 && isDBonded(a))
                    cyanoInc[ai] += 1.0;
            }
       }

    }

    private void addHeteroRingInc(int rInd, int ai){
        if(rInd == -1) return;
        for (int i = 0; i < nonAring[rInd].length; i++) {
                 int ra = nonAring[rInd][i];
                 for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if(nb < mol.getAtomCount() && isArA(nb) && isArA(ra)){
                        int indx = charge.getRings().findSmallestAraRing(nb);
                        if (isPyrroleNHExist(indx)) {
                                cyanoInc[ai] += 1.0;
                                // Returns on the first hit, so this adds at most +1.0 however many
                                // rings qualify.
                                return;
                        }
                    }
                 }
          }
    }

    private boolean isPyrroleNHExist(int indx){
        if(indx == -1) return false;
        for (int i = 0; i < aAtoms[indx].length; i++) {
             int ra = aAtoms[indx][i];
             if(pkaAcidType[ra][5] == 2)
                        return true;
        }
        return false;
    }

    private void setHaloInc(int rindx, int ai) {
        // Rebuilds sphere and dist around ai up to distance 6, replacing whatever the caller had
        // there.
        getAtomDistances(ai, 6);
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            // The first entry of cHtab[a] is taken as the atom that group a is attached to.
            if(pg.getCarboxy()[a] == 1400 && isArA(cHtab[a][0])) {
                int nb0 = cHtab[a][0];
                // only when in the same aromatic ring
                if (isTheSameAraRing(rindx, nb0)) {
                    if (getAtno(nb0) == 9)
                        cyanoInc[ai] += -0.5 + (2.1 - 0.325 * d);
                    else
                        cyanoInc[ai] -= 0.5;
                }
            }else if(pg.getCarboxy()[a] == 1400){
                if (d == 2)
                    cyanoInc[ai] -= 0.75;
                else if (d == 3)
                    cyanoInc[ai] -= 0.5;
                else if (d == 4 || d == 5)
                    cyanoInc[ai] -= 0.2;
            }
        }
    }

    private void setImidlikeEffect(int crossA, int ai) {
        for (int i = 0; i <cHtab[crossA].length; i++) {
            int nb = cHtab[crossA][i];
            if(nb<mol.getAtomCount()) {
                if (pg.getCarboxy()[nb] == 1700)
                    cyanoInc[ai] += -1.0;
                else if (pg.getCarboxy()[nb] == 1600 || pg.getCarboxy()[nb] == 1500)
                    cyanoInc[ai] += -1.5;
            }
        }
    }

    private void setAraNInc(int nh) {
        int rIndx = charge.getRings().findSmallestAraRing(nh);
        int c = 0;
        for (int i = 0; i < cHtab[nh].length; i++) {
            int nb = cHtab[nh][i];
            if (nb < mol.getAtomCount() && getAtno(nb) == 6)
                c++;
        }
        // Applies only when nh has exactly two carbon neighbours.
        if (c != 2) return;
        // count hetero atoms of the smallest aromatic ring
        c = 0;
        for (int i = 0; i < aAtoms[rIndx].length; i++) {
            int ra = aAtoms[rIndx][i];
            if(getAtno(ra) != 6) c++;
        }
        if (c == 3)
            cyanoInc[nh] += 2.0;
        if(aAtoms[rIndx].length> 5 && pg.getCarboxy()[nh] == -1){
              rIndx = charge.getRings().getLargestAraRingIndex(nh);
              c = 0;
              for (int i = 0; i < aAtoms[rIndx].length; i++) {
                  int ra = aAtoms[rIndx][i];
                  if(getAtno(ra) != 6) c++;
              }
              // Each hetero atom of the larger ring costs 1.27, e.g. two give -2.54.
              cyanoInc[nh] += -1.27*c;
        }
    }

   //checking if there are two carbon neighbours
    private boolean twoCNbExist(int ai){
            int c = 0, f = 0;
            for(int i=0; i<cHtab[ai].length; i++){
                int nb = cHtab[ai][i];
                if(nb<mol.getAtomCount()) {
                    if (getAtno(nb) == 6)
                        c++;
                    else if (getAtno(nb) == 7 && cHtab[nb].length == 3 && isArA(nb))
                        f++;
                }
            }
            //if near aromatic N with three neighbours
            if(f != 0)
                cyanoInc[ai] += -0.2;
             if(c == 2)
                return true;
            return false;
    }

    private boolean isHExist(int ai){
        for(int i=0; i<cHtab[ai].length; i++){
               int nb = cHtab[ai][i];
               // A neighbour index at or past getAtomCount() counts as a hydrogen, the same as an
               // atom with atomic number 1.
               if(nb>= mol.getAtomCount() || getAtno(nb) == 1)
                   return true;
        }
        return false;
    }

    /**
     * Gives the same values as the alpha loop in setVinilOHModifier, but returns them instead of
     * adding them to cyanoInc.
     */
    private double getVinilOHModifier(int alpha, int nb){
        double d = 0.0;
        if (pg.getCarboxy()[nb] == 200) {
                if (getAtno(nb) != 6) {
                      d += -2.0;
                } else {
                    d += 0.9;
                }
        } else if (pg.getCarboxy()[nb] == 2) {
                // If the bond from alpha to nb has type 2, nothing is added, even if nb is
                // double-bonded.
                if (getBondType(alpha, nb) == 2)
                    ;
                else if (isDBonded(nb)) {
                    d += 4.0;
                }
                else if (getAtno(nb) != 6) {
                    d += -2.0;
                }
        } else if (pg.getCarboxy()[nb] == 1) {
                d += 2.9;
        }

        return d;
    }

    private void setVinilOHModifier(int alpha, int atom){
            // A value of -1 here means there is no beta atom, and its loop is skipped.
            int betaAtom = pkaAcidType[atom][4];
            // beta atom modifier
            if(betaAtom != -1) {
                for (int i = 0; i < cHtab[betaAtom].length; i++) {
                    int nb = cHtab[betaAtom][i];
                    if(nb<mol.getAtomCount()) {
                        if (pg.getCarboxy()[nb] == 200) {
                           if (getAtno(nb) == 6) {
                              cyanoInc[atom] += 1.4;
                           }else
                              cyanoInc[atom] += 0.0;
                        }
                        else if (pg.getCarboxy()[nb] == 700 || pg.getCarboxy()[nb] == 600) {
                            if (getAtno(nb) == 6)
                                cyanoInc[atom] += 1.4;
                            else if (getAtno(nb) != 7)
                                cyanoInc[atom] += 2.0;
                        }
                    }
                }
            }
            // alpha modifier
            for (int i = 0; i <cHtab[alpha].length; i++) {
                int nb = cHtab[alpha][i];
                if(nb<mol.getAtomCount()) {
                     if (pg.getCarboxy()[nb] == 200) {
                        if (getAtno(nb) != 6) {
                              cyanoInc[atom] += -2.0;
                        } else {
                            cyanoInc[atom] += 0.9;
                        }
                    } else if (pg.getCarboxy()[nb] == 2) {
                        if (getBondType(alpha, nb) == 2);
                        else if (isDBonded(nb)) {
                            //double bonded
                            cyanoInc[atom] += 4.0;
                        }
                        else{
                           if (getAtno(nb) != 6) {
                                cyanoInc[atom] += -2.0;
                           }

                        }
                    } else if (pg.getCarboxy()[nb] == 1) {
                        cyanoInc[atom] += 2.9;
                    }
                }
            }

    }

    // effect of groups at distance 3 and 4
    private void setEWDeffect(int atom){
        for(int i=0; i<sphereSize; i++){
            int a = sphere[i];
            if( dist[a] == 3 ){
                if (pg.getCarboxy()[a] == 900)
                    cyanoInc[atom] += 0.25;
                else if (pg.getCarboxy()[a] == 3 || pg.getCarboxy()[a] == 1000)
                    cyanoInc[atom] += 0.25;
            }else if( dist[a] == 4 ){
                if (pg.getCarboxy()[a] == 900)
                    cyanoInc[atom] += 0.15;
                else if (pg.getCarboxy()[a] == 3 || pg.getCarboxy()[a] == 1000)
                    cyanoInc[atom] -= 0.1;
            }
        }
    }

    private boolean isHeteroNbExist(int atom){
        for(int i=0; i<cHtab[atom].length; i++){
            int nb = cHtab[atom][i];
            if(nb<mol.getAtomCount() && getAtno(nb)!=6)
                return true;
        }

        return false;
    }

    private void setPyrrolidineInc(int atom, int type){
        int ri = charge.getRings().getSmallestRingIndex(atom);
        if(ri == -1) return;
        // Size is taken from nonAring for the smallest ring, so aromatic rings count here too.
        int size = nonAring[ri].length;
        // four- and five-membered rings only
        if(size == 5 || size == 4) {
            if (type == 2) {
                cyanoInc[atom] += 1.23;
            }
            else if (type == 3) {
                if (isCrossRingBond(atom) && charge.getRings().getMultiRingCount() > 1)
                    cyanoInc[atom] += 1.5;
                else
                    cyanoInc[atom] += 0.6;
            }
        }
    }

    private void setHaloAndPyrazineInc(int atom){
        int ri = charge.getRings().findSmallestAraRing(atom);
        int rindx = charge.getRings().getLargestAraRingIndex(atom);
        int rSize = aAtoms[ri].length;
        int nCount = 0;
        boolean pyrazine = false, pyrimidine = false;
        for(int i=0; i<rSize; i++)
            if(getAtno(aAtoms[ri][i]) == 7)
                nCount ++;

        if(nCount == 1 && rSize == 6){
            for (int i = 0; i < sphereSize; i++) {
                int a = sphere[i];
                if (pg.getCarboxy()[a] == 1400){
                    int nb0 = cHtab[a][0];
                     if(isArA(nb0)){
                        if (isTheSameAraRing(ri, nb0)){
                                cyanoInc[atom] -= 0.8;
                        }
                     }
                }
            }
        }

        if (nCount == 2) {
            for (int i = 0; i < rSize; i++) {
                int ra = aAtoms[ri][i];
                if(ra != atom && getAtno(ra) == 7) {
                    // dist must be measured from atom. A second ring nitrogen at distance 3 sits
                    // opposite it in a six-membered ring.
                    if (dist[ra] == 3)
                        pyrazine = true;
                    else if (dist[ra] == 2 && pg.getCarboxy()[ra] == 2150)
                        pyrimidine = true;
                }
            }
            if (pyrazine) {
                int riL = charge.getRings().getLargestAraRingIndex(atom);
                if (aAtoms[riL].length == 6)
                    cyanoInc[atom] -= 2.4;
                else cyanoInc[atom] -= 1.2;
            }
        }
        else if(nCount == 3 && rSize == 6){
            for (int i = 0; i < rSize; i++) {
                int ra = aAtoms[ri][i];
                for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if(nb<mol.getAtomCount() && getAtno(nb) == 7 ){
                        // Each ring atom's link to a qualifying nitrogen adds 0.6, so a nitrogen
                        // reached from two ring atoms counts twice.
                        if(pkaBasicType[nb][0] == 1 && pkaBasicType[nb][1] == 11){
                            cyanoInc[atom] += 0.6;
                        }
                    }
                }
            }
         }
        // if large ring is different from smallest ring
        if( ri!=rindx ) {
            for (int i = 0; i < sphereSize; i++) {
                int a = sphere[i];
                if (pg.getCarboxy()[a] == 1400){
                    int nb0 = cHtab[a][0];
                    if(isArA(nb0)) {
                        //but not same ring
                        if (!isTheSameAraRing(ri, nb0)) {
                            int d = dist[nb0];
                            if (d == 4)
                                cyanoInc[atom] -= 0.8;
                            else
                                cyanoInc[atom] -= 0.2;
                        }
                    }
                }
            }
        }
        else if(pyrimidine){
            for (int i = 0; i < sphereSize; i++) {
                int a = sphere[i];
                if (pg.getCarboxy()[a] == 1400){
                    int nb0 = cHtab[a][0];
                    if(isArA(nb0)) {
                        //same ring
                        if (isTheSameAraRing(ri,nb0)) {
                            int d = dist[nb0];
                            if (d == 2)
                                cyanoInc[atom] -= 0.8;
                        }
                    }
                }
            }
        }
    }

    // effect of neutral basic atoms and positively charged atoms in the sphere
    private void setCHAcidCorr(int cH) {
        double sum = 0;
        for (int os = 0; os < sphereSize; os++) {
            int o = sphere[os];
            int d = dist[o];
            int chg = atomArray[o].getCharge();
            if (pkaBasicType[o][0] != -1 && chg == 0) {
                if (isBasicType(o) == 1) {
                    if (mpk0[o] < 0) {
						// Worked values: a neutral basic atom with mpk0=-2 at d=2 adds 2/20 =
						// +0.1; with mpk0=4 at d=2 it adds -4/10 = -0.4.
						sum += -mpk0[o] / (d * 10);
					}else {
						sum -= (mpk0[o]) / (d * 5);
                    }
                }
            } else if (atomArray[o].getCharge() > 0) {
				// A positively charged atom at d=2 gives -10/8 = -1.25. The 4.0 makes this
				// floating-point division.
				sum += -10 / (d * 4.0);
            }
        }

        int subType;
        subType = pkaAcidType[cH][7];
        //sulphur ring
        if (subType == 16) {
            int rIndex = pkaAcidType[cH][8];
            // Returning here also drops the sphere sum built above, so cyanoInc[cH] is left
            // unchanged.
            if (rIndex == -1) return;
            for (int i = 0; i < nonAring[rIndex].length; i++) {
                int aa = nonAring[rIndex][i];
                int pc = atomArray[aa].getAtno();
                // Any ring atom with atomic number 16 or more adds -3.3, and oxygen adds -2.3, one
                // term per atom.
                if (pc == 16 || pc > 16) sum += -3.3; else if (pc == 8) sum += -2.3;
            }
        }
        cyanoInc[cH] += sum;
    }

    private int getpKaActiveAtomIndex(int atom) {
        for(int i=0; i<pkaActiveAtoms.length; i++)
            if(pkaActiveAtoms[i] == atom) return i;
        return -1;
    }

    /**
     * Returns 1 for an active atom whose pKaType is 1, -1 for any other active atom, and 0 if the
     * atom is not in pkaActiveAtoms.
     */
    private int isBasicType(int ai) {
        int y = getpKaActiveAtomIndex(ai);
        if (y != -1)
			if (pKaType[y] == 1) return 1; else return -1;
        return 0;
    }

    //in case of at least 3 aromatic atoms in the smallest ring
    private void setHeteroAraCorr(int nitrogen, boolean vinilPath){
       int c = 0, a;
       // On the vinyl path the ring count is skipped, and only the sphere scan below applies.
       if(isInRing[nitrogen] && !vinilPath){
          int rind = charge.getRings().getSmallestRingIndex(nitrogen);
          for(int i=0; i<nonAring[rind].length; i++){
             a = nonAring[rind][i];
             if(sAra[a] == 1) c++;
          }
          if(c>=3)
            cyanoInc[nitrogen] -= 2.5;
       }
       // Rebuilds sphere and dist around nitrogen up to distance 4, replacing the caller's sphere.
       getAtomDistances(nitrogen, 4);

       for(int i=0; i<sphereSize; i++){
           a = sphere[i];
           int chg = atomArray[a].getCharge();
           if(pkaBasicType[a][0] == 200 && chg == 0 ) {
              if(dist[a] == 4)
                cyanoInc[nitrogen] += 0.5;
              else if(dist[a] == 3)
                cyanoInc[nitrogen] += 1;
           }
       }
    }

    private void setSO2Corr(int oh){
        int d;
        for(int i=0; i<sphereSize; i++){
            int a = sphere[i];
            if (pg.getCarboxy()[a] == 800 && getAtno(a) == 16) {
                d = dist[a];
                if (d == 4)
                    cyanoInc[oh] += -1.3;
                else if (d == 3)
                    cyanoInc[oh] += -2.0;
            }
        }
    }

    private void setArANHInc(int araNH){
        int c = 0;
        int y, nnb;
        // Element 0 of the result is used as a ring index, and element 4 is read below as y.
        int[] ringInfo = charge.findLargestRing(araNH);
        for (int i = 0; i <cHtab[araNH].length; i++) {
            int nb = cHtab[araNH][i];
            //if has aromatic nb
            if(nb<mol.getAtomCount() && isArA(nb)) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    nnb = cHtab[nb][j];
                    if (nnb < mol.getAtomCount() && !isArA(nnb) && getAtno(nnb) == 8) {
                        int chg = atomArray[nnb].getCharge();
                        if (pkaAcidType[nnb][0] == 0 && chg == 0) {
                            cyanoInc[araNH] += 2.2;
                            // Moves 2.2 from the oxygen to araNH, so the two changes cancel in
                            // total. An oxygen reached through two aromatic neighbours is shifted
                            // twice.
                            cyanoInc[nnb] += -2.2;
                        }
                    }
                }
                //if another N in the same aromatic ring
                if (nb != araNH && getAtno(nb) == 7 && isTheSameAraRing(ringInfo[0],nb))
                           c++;
            }
        }
        y = ringInfo[4];
        if (y >= 4)
            cyanoInc[araNH] += -0.75;
        // Fires only when exactly two aromatic nitrogen neighbours lie in the ring given by
        // ringInfo[0]. When y >= 4 the total change is -0.75-2.45 = -3.2.
        if(c==2){
            if(y >= 4) cyanoInc[araNH] += -2.45; else if(y==3) cyanoInc[araNH] += 0.25;
        }
    }

/**
     * Setting Ar-NH-NO2 type basicity
     */
    private void setAraNHNO2Inc(int nh) {
        int a;
        int ind1, ind2, ind, chg;
        int y;
        boolean cond1 = false;
        boolean cond2 = false;
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            if (getAtno(a) == 7) {
                if (pg.getCarboxy()[a] == 1820) {
                    if (dist[a] == 3) {
                        cyanoInc[nh] += -0.9;
                    } else if (dist[a] == 2) {
                        cyanoInc[nh] += -0.9;
                    }
                } else if (pg.getCarboxy()[a] == 1300) {
                    if (dist[a] == 3) {
                        cyanoInc[nh] += 1.5;
                    }
                } else if (isArA(a)) {
                    if (dist[a] == 2) {
                        ind1 = charge.getRings().findSmallestAraRing(a);
                        ind2 = charge.getRings().findSmallestAraRing(nh);
                        // An aromatic nitrogen at distance 2 in a different smallest aromatic ring
                        // adds 2.5 directly; in the same ring it only sets cond2 and may
                        // contribute through the combined +0.9.
                        if (ind1 != ind2) {
                            cyanoInc[nh] += 2.5;
                        } else {
                            cond2 = true;
                        }
                    } else if (dist[a] == 1) {
                        ind1 = charge.getRings().findSmallestAraRing(a);
                        ind2 = charge.getRings().findSmallestAraRing(nh);
                        // is123triazol is true when a has an aromatic nitrogen neighbour other
                        // than nh.
                        if (ind1 == ind2 && !is123triazol(a, nh)) {
                            cond1 = true;
                        }
                    }
                } else if (sAra[a] == 1) {
                    //saraN
                    if (dist[a] == 2 && isDBonded(a)) {
                        cyanoInc[nh] += 3.0;
                    }
                } else {//aliphatic nitrogen
                    if (dist[a] == 2) {
                        chg = atomArray[a].getCharge();
                        // Only uncharged nitrogens with basic subtype 901 to 905 inclusive add
                        // +2.2.
                        if (pkaBasicType[a][1] >= 901 &&
                            pkaBasicType[a][1] <= 905 &&
                            chg == 0) {
                            cyanoInc[nh] += 2.2;
                        }
                    }
                }
            } else if (getAtno(a) == 16) {
                if (pg.getCarboxy()[a] == 800) {
                    if (dist[a] == 3) {
                        //dist3SthioRingOSO2segiti
                        cyanoInc[nh] += 2.0;
                    }
                }
            } else if (getAtno(a) == 6) {
                if (pg.getCarboxy()[a] == 1 || pg.getCarboxy()[a] == 2) {
                    //sp
                    if (dist[a] == 3) {
                        if (pg.getGroupType()[a] == 18) {
                            //pg3CN_NO2
                            cyanoInc[nh] += -2.5;
                        } else if (pg.getGroupType()[a] == 22) {
                            //pg2CN_NO2dist3group 22
                            cyanoInc[nh] += -2.0;
                        }
                    }
                } else if (pg.getCarboxy()[a] == 200) {
                    if (dist[a] == 3) {
                        if (pg.getGroupType()[a] == 11 ||
                            pg.getGroupType()[a] == 12) {
                            //pg3ketoCarbonyl2
                            cyanoInc[nh] += -2.5;
                        } else {
                            if (isAcidCONH2(a)) {
                                cyanoInc[nh] += -1.0;
                            }
                        }
                        // This ring-type term is added on top of the group-type term above. For
                        // example, an aliphatic keto carbon of group type 11 gives -2.5 + 0.75 =
                        // -1.75.
                        if (sAra[a] == 1) {
                            // sar3ketoC
                            cyanoInc[nh] += 0.7;
                        } else {
                            //ali3ketoC
                            cyanoInc[nh] += 0.75;
                        }
                    } else if (dist[a] == 2) {
                        if (sAra[a] == 1) {
                            //sar2ketoC
                            if (pg.getGroupProperty()[a] == 410) {
                                //sar2ketoCortho
                                cyanoInc[nh] += -0.8;
                            } else {
                                cyanoInc[nh] += 0.2;
                            }
                        } else {
                            //ali2ketoC
                            cyanoInc[nh] += 1.85;
                        }
                    }
                } else if (!isArA(a) && isInRing[a]) {
                    ind = charge.getRings().getSmallestRingIndex(a);
                    y = charge.isSemiAromaticRing(ind);
                    // Only semi-aromatic ring codes 100 and 200 lower the value.
                    if (y == 100 || y == 200) {
                        cyanoInc[nh] -= 0.8;
                    }
                } else if (dist[a] == 1) {
                    if (isCX3Exist(a)) {
                        cyanoInc[nh] += 0.7;
                    }
                }
            }
        }
        // The +0.9 is added once, and only when the sphere held both a same-ring aromatic nitrogen
        // at distance 1 that does not form a 1,2,3-triazole (cond1) and a same-ring aromatic
        // nitrogen at distance 2 (cond2).
        if (cond1 && cond2) {
            cyanoInc[nh] += 0.9;
        }
    }

    /**
     * checks whether the argument atom has a neighbour of polar group type 2000
     */
    private boolean isCX3Exist(int a) {
        int nb, ac;

        ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            // Neighbour entries at or above the atom count are skipped, as is the atom itself.
            if (nb < ac && nb != a) {
                if (pg.getCarboxy()[nb] == 2000) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean is123triazol(int n, int nh) {
        int ac, nb;

        ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[n].length; i++) {
            nb = cHtab[n][i];
            if (nb < ac && nb != nh) {
                if (isArA(nb) && mol.getAtom(nb).getAtno() == 7) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAcidCONH2(int ketoCarbon) {
        int nb;

        for (int i = 0; i < cHtab[ketoCarbon].length; i++) {
            nb = cHtab[ketoCarbon][i];
            if (nb < mol.getAtomCount()) {
                // True when any neighbour of the keto carbon has acid type entry 5 equal to 2.
                if (pkaAcidType[nb][5] == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ortho amidine increment of the basic atom
     */
    private void setOrthoAmidinInc(int atom) {
        int a, alpha;
        int common;
        // getAtomDistances refills the shared sphere and dist arrays around the alpha atom, so any
        // sphere built earlier is lost after this call.
        getAtomDistances(alpha = pkaBasicType[atom][4], 2);
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            if (dist[a] == 2) {
                if (pg.getCarboxy()[a] == 1000 ||
                    pg.getCarboxy()[a] == 1100) {
                    // Added once per matching atom, so two such atoms at distance 2 give +2.7.
                    cyanoInc[atom] += 1.35;
                }
            }
        }
        common = pkaBasicType[atom][2];
        for (int i = 0; i < cHtab[common].length; i++) {
            a = cHtab[common][i];
            if (a < mol.getAtomCount() &&
                (pg.getCarboxy()[a] == 1000 || pg.getCarboxy()[a] == 1100) &&
                 getAtno(a) == 16) {
                // Subtracted once for each sulfur neighbour of the common atom that carries type
                // 1000 or 1100.
                cyanoInc[atom] -= 2.0;
            }
        }
    }

    /**
     * checks for a carboxyl group two bonds away in the current sphere
     */
    protected boolean isAlphaAmineAcid() {
        int a;

        // Uses the sphere and dist arrays exactly as the caller last filled them.
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            if (dist[a] == 2) {
                if (pg.getCarboxy()[a] == 300) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
     * aromatic delocalization for -OH neighbored ring
     */
    private void setArOHDelocalization(int ai, int abAtom) {
        int a;
        int y;
        double sum;
        int chg;

        // Refills the shared sphere and dist arrays out to distance 11. Atoms at distances 1 and 2
        // fall to the default case and contribute nothing.
        getDelIsland(ai, 11);
        sum = 0.0;
        chg = 0;
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            y = dist[a];
            chg = atomArray[a].getCharge();
            switch (y) {
            //delocalization positive charge, withdrawing
            case 3:
                if (isNitrogen(a)) {
                    if (pg.getCarboxy()[a] == 1300) {
                        sum += -0.15;
                    } else if (pg.getCarboxy()[a] == 1200) {
                        sum += 0.6;
                    } else if (pg.getCarboxy()[a] == 1870) {
                        if (isTheSameMesomerRing(abAtom, a)) {
                            sum += -1.6;
                        }
                    }
                } else if (getAtno(a) == 8) {
                    if (pkaBasicType[a][0] == 4300 &&
                        pkaBasicType[a][1] == 250) {
                        sum += -0.85;
                    }
                }
                break;
            //dist1minusN
            case 5:
            case 7:
            case 9:
            case 11:
                if (isNitrogen(a)) {
                    if (pg.getCarboxy()[a] == 1300) {
                        // Weaker with distance: d=5 gives -1.0, d=7 gives -0.75, d=9 gives -0.5,
                        // d=11 gives -0.25.
                        sum += 0.125 * dist[a] - 1.625;
                    } else if (pg.getCarboxy()[a] == 100) {
                        sum += 0.125 * dist[a] - 1.625;
                    } else if (chg == 0) {
                        //pkaBasicType[a][1]==901 --> pyridine like
                        if (pkaBasicType[a][0] == 1 &&
                            pkaBasicType[a][1] == 901) {
                            sum += -0.5;
                        }
                    } else if (pg.getCarboxy()[a] == 1870) {
                        if (isTheSameMesomerRing(abAtom, a)) {
                            sum += -1.4;
                        }
                    }
                } else if (getAtno(a) == 6) {
                    if (pg.getCarboxy()[a] == 400) {
                        // d=5 gives -1.15, d=7 gives -0.85, d=9 gives -0.55, d=11 gives -0.25.
                        sum += 0.15 * dist[a] - 1.9;
                    } else if (pg.getCarboxy()[a] == 1) {
                        sum += -0.4;
                    }
                } else if (getAtno(a) == 8) {
                    if (pkaBasicType[a][0] == 4300 &&
                        pkaBasicType[a][1] == 250) {
                        sum += -0.35;
                    }
                }
                break;
            //dist1plusN
            case 4:
            case 6:
            case 8:
            case 10:
                if (getAtno(a) == 6) {
                    if (pg.getCarboxy()[a] == 400) {
                        // d=4 gives about -0.5, d=6 about -0.39, d=8 about -0.28, d=10 about
                        // -0.17.
                        sum += 0.05556 * dist[a] - 0.7222;
                    }
                } else if (getAtno(a) == 8) {
                    if (pkaBasicType[a][0] == 4300 &&
                        pkaBasicType[a][1] == 250) {
                        if (isTheSameRing(pkaBasicType[a][7], abAtom)) {
                            sum += -1.15;
                        }
                    }
                } else if (getAtno(a) == 7) {
                    if (pg.getCarboxy()[a] == 100 ||
                        pg.getCarboxy()[a] == 1300) {
                        // The test is on ai's own basic type, not on a, so each matching nitrogen
                        // adds -0.6 only when ai itself has type 4300/250.
                        if (pkaBasicType[ai][0] == 4300 &&
                            pkaBasicType[ai][1] == 250) {
                        sum += -0.6;
                    }
                    } else if (pg.getCarboxy()[a] == 1870) {
                        if (isTheSameMesomerRing(abAtom, a)) {
                            sum += -1.9;
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
        // All sphere contributions are summed first and added to the acidic atom once.
        cyanoInc[ai] += sum;
    }

    /**
     * increment for the substituents on the carbon double bonded to the
     * carbon next to the acid OH, and H-bond pairing of cis carboxyl groups
     */
    private void setCarboxylCN(int oh) {
        int nb, ct;
        int beta, alpha1;
        int alpha2;
        int carboxylType2 = -1;
        int bb = -1;
        boolean find, hb1, hb2;
        int oh2;
        int b;                 // carboxylCarbon

        b = pkaAcidType[oh][4];
        alpha1 = pkaAcidType[oh][3];
        find = false;
        // Stops at the first neighbour of the carboxyl carbon, other than alpha1, bonded with
        // order 2 or more. That partner becomes bb.
        for (int i = 0; i < cHtab[b].length && !find; i++) {
            nb = cHtab[b][i];
            if (nb < mol.getAtomCount() && nb != alpha1 &&
                getBondType(b, nb) >= 2) {
                find = true;
                bb = nb;
            }
        }
        if (find) {
            hb1 = false;
            if (setArKetoHBond(b, oh)) {
                hb1 = true;
            }
            for (int k = 0; k < cHtab[bb].length; k++) {
                alpha2 = cHtab[bb][k];
                if (alpha2 < mol.getAtomCount() && alpha2 != b) {
                    if (isInRing[alpha2]) {
                        // Ring atoms get code 2 without a stereo lookup, so they always take the
                        // cis increments.
                        ct = 2; //in-ring atoms are treated as cis(between-the-same ring
                    } else {
                        ct = isCisorTrans(alpha1, b, bb, alpha2);
                    }
                    if (pg.getCarboxy()[alpha2] != -1) {
                        switch (pg.getCarboxy()[alpha2]) {
                        //------------------- acid-like
                        case 1:     //sp
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.7;
                            } else {
                                cyanoInc[oh] += -1.1;
                            }
                            break;
                        case 2:     //sp2
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.75;
                            } else {
                                cyanoInc[oh] += -1.15;
                            }
                            break;
                        case 100:   //sali1groupCN
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.75;
                            } else {
                                cyanoInc[oh] += -1.0;
                            }
                            break;
                        case 400:   //sali3carbon
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.7;
                            } else {
                                cyanoInc[oh] += -0.95;
                            }
                            break;
                        case 200:   //katoCarbonyl
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.6;
                            } else {
                                cyanoInc[oh] += -0.85;
                            }
                            break;
                        case 300:   //carboxyl
                            // Carboxyl partners are paired only when trans to each other.
                            if (ct == 1) {
                                oh2 = getCarboxylOH(alpha2);
                                carboxylType2 = pkaAcidType[oh2][0];
                                if (atomArray[oh2].getCharge() == 0) {
                                    switch (carboxylType2) {
                                    case 15: //ar-carboxyl
                                        beta = pkaAcidType[oh2][4];
                                        hb2 = false;
                                        if (setArKetoHBond(beta, oh2)) {
                                            hb2 = true;
                                        }
                                        // Both OHs are marked as mutual H-bond partners of type
                                        // 500 only when neither is already H-bonded to a keto
                                        // group. The partner OH must also be uncharged and of type
                                        // 15.
                                        if (!hb1 && !hb2 && ct == 1) {
                                            hbondType[oh] = 500;
                                            hbondType[oh2] = 500;
                                            hbondCounterAtom[oh] = oh2;
                                            hbondCounterAtom[oh2] = oh;
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        case 500:   //small ring katocarbon
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.7;
                            } else {
                                cyanoInc[oh] += -0.95;
                            }
                            break;
                        case 600:   //sthc3carbon, sthio
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.4;
                            } else {
                                cyanoInc[oh] += -0.6;
                            }
                            break;
                        case 700:   //sali2carbon
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.7;
                            } else {
                                cyanoInc[oh] += -0.9;
                            }
                            break;
                        // Only a trans arrangement contributes for this type.
                        case 1400:
                            if (ct == 1) {
                                cyanoInc[oh] += -0.3;
                            }
                            break;
                        //------------------- basic-like
                        case 1100:  //sp2nitrogenInc:metamine,ureetc
                            // These basic-like groups raise the value, and only when cis or same.
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += 0.4;
                            }
                            break;
                        case 1000:  //sp2metamine
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += 0.4;
                            }
                            break;
                        default:
                            break;
                        }
                    } else if (isArA(alpha2)) {
                        //alpha2 Ar
                        if (ct == 1) {
                            cyanoInc[oh] += -0.7;
                        } else if (ct == 2 || ct == 3) {
                            cyanoInc[oh] += -0.2;
                        }
                    }
                }
            }
        }
    }

    /**
     * returns the OH atom index of the carboxyl group C, or 0 if none is found
     */
    private int getCarboxylOH(int alpha) {
        int ac;

        ac = mol.getAtomCount();
        for (int i = 0; i < ac; i++) {
            if (pkaAcidType[i][3] == alpha) {
                return i;
            }
        }
        // A miss returns 0, the same value as atom index 0. On a hit, the lowest-indexed atom
        // whose type entry 3 equals alpha is returned.
        return 0;
    }

    // stereo code of the a1-a2=a3-a4 arrangement
    private int isCisorTrans(int a1, int a2, int a3, int a4) {
        int z;
        z = mol.getStereo2(a1, a2, a3, a4);
        // Stereo codes: 128 is trans, 64 is cis, and 192 (both bits set) is mapped to 3. Any other
        // value gives 0.
        if (z == 128) {
            return 1;   //trans
        } else if (z == 64) {
            return 2;   //cis
        } else if (z == 192) {
            return 3;   //same(cis)
        }
        return 0;
    }

    private void setCyanoCorrection(int nitrogen) {
        int ri = charge.getRings().findSmallestAraRing(nitrogen);
        int riL = charge.getRings().getLargestAraRingIndex(nitrogen);

        boolean semiArAN = false;
        // semiArAN is fixed once per call and used by both the distance-3 and the distance-2
        // nitrogen corrections.
        if (pkaBasicType[nitrogen][0] == 3 && sAra[nitrogen] == 1) {
            semiArAN = true;
        }

        // This loop reads sphere and dist as the caller left them and never refills them, so they
        // must already describe the neighbourhood of nitrogen up to distance 5.
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            int t = pg.getCarboxy()[a];

            if (d == 5) {
                if (pkaBasicType[a][0] == 1000 &&
                        pkaBasicType[a][3] != 3) {
                    cyanoInc[nitrogen] -= 0.8;
                }

            } else if (d == 3 || d == 4) {
                t = pg.getCarboxy()[a];

                boolean commonRing = false;
                boolean commonLRing = false;

                if (pkaAcidType[a][5] == 2 && d == 3 && pkaAcidType[a][0] == 6
                        && !isTheSameAraRing(ri, pkaAcidType[a][4])) {
                    double g = getBondCharge2(a);
                    // Scales with the bond charge g; for g = 0.1 this adds -0.56 - 0.78 = -1.34.
                    cyanoInc[nitrogen] += (-5.6 * g - 0.78);
                }
                if (t == 400 || t == 1300 || (t == 2
                        && d == 4)) {
                    // The loop stops at the first neighbour found in ring ri, so commonLRing can
                    // stay false once commonRing is set. This has no effect below, because every
                    // commonRing test comes before the commonLRing one.
                    for (int m = 0;
                         !commonRing && m < cHtab[a].length;
                         m++) {
                        if (isArA(cHtab[a][m])) {
                            if (isTheSameAraRing(ri, cHtab[a][m])) {
                                commonRing = true;
                            }
                            if (isTheSameAraRing(riL, cHtab[a][m])) {
                                commonLRing = true;
                            }
                        }
                    }
                    if (t == 400 && commonRing) {
                        cyanoInc[nitrogen] += -2.;

                    } else if (t == 1300 && commonRing) {
                        if (dist[a] == 3) {
                            cyanoInc[nitrogen] += -1.3;
                        }

                    } else if (t == 2 && commonRing) {
                        cyanoInc[nitrogen] += 1.;

                    } else if (t == 2 && commonLRing) {
                        cyanoInc[nitrogen] += 1.;

                    }
                }
                if (getAtno(a) == 8) {
                    if (pkaAcidType[a][0] == 0 && (dist[a] == 3 || dist[a] == 4)) {
                        int chg = atomArray[a].getCharge();

                        if (isTheSameAraRing(ri, pkaAcidType[a][1])) {
                            commonRing = true;
                        }

                        if (chg == 0) {
                            if (pkaBasicType[nitrogen][0] == 500) {
                                if (dist[a] == 3) {
                                    cyanoInc[nitrogen] += 1.;
                                    if (!commonRing) {
                                        cyanoInc[nitrogen] += 0.9;
                                    }
                                }

                                if (pkaBasicType[nitrogen][1] == 122) {
                                    if (dist[a] == 3) {
                                        // From here on these increments go to cyanoInc[a], the
                                        // oxygen, not to the nitrogen.
                                        cyanoInc[a] += 0.7;
                                    } else {
                                        cyanoInc[a] -= 0.7;
                                    }
                                } else {
                                    if (dist[a] == 3) {
                                        cyanoInc[a] += 0.4;
                                    } else {
                                        cyanoInc[a] += -0.7;
                                    }
                                }
                            } else if (pkaBasicType[nitrogen][0] == 600) {
                                if (dist[a] == 3) {
                                    cyanoInc[nitrogen] += 0.4;
                                    cyanoInc[a] += 1.5;
                                } else {
                                    cyanoInc[a] += -0.7;
                                }
                            }
                        }
                    } else if ((t == 1000 || t == 1100) && dist[a] == 3) {
                        commonRing = false;
                        for (int m = 0;
                             !commonRing && m < cHtab[a].length;
                             m++) {
                            if (isArA(cHtab[a][m])) {
                                if (isTheSameAraRing(ri, cHtab[a][m])) {
                                    commonRing = true;
                                }
                            }
                        }
                        if (commonRing) {
                            cyanoInc[nitrogen] += 0.6;
                        }

                    }
                } else if (getAtno(a) == 6) {
                    // A carbon with any acid type (>= 0) gets only the mpk0 term; carbons without
                    // one fall through to the neighbour tests.
                    if (pkaAcidType[a][0] >= 0) {
                        int chg = atomArray[a].getCharge();

                        if (chg == 0 && mpk0[a] != 0 && mpk0[a] < 11 && dist[a] == 4) {
                            // Linear in mpk0 and applied only when mpk0 is nonzero and below 11.
                            // For example, mpk0 = 10 gives -(-2.26 + 3.44) = -1.18, while mpk0 = 5
                            // gives -2.31, so a lower mpk0 pulls the value down further.
                            cyanoInc[nitrogen] += -(-0.226 * mpk0[a] + 3.44);
                        }
                    } else if (cHtab[a].length == 2) {
                        if (d == 4) {
                            if (isArA(cHtab[a][0]) || isArA(cHtab[a][1])) {
                                cyanoInc[nitrogen] += -1.1;
                            }
                        } else if (d == 3) {
                            if (isArA(cHtab[a][0]) || isArA(cHtab[a][1])) {
                                cyanoInc[nitrogen] += -0.4;
                            }
                        }
                    } else if (isArA(a) && d == 3) {
                        if (!isTheSameAraRing(ri, a)) {
                            if (isBridgeExist(a)) {
                                cyanoInc[nitrogen] += -0.25;
                            }
                        } else if (isPhAmideNbExist(a)) {
                            // isPhAmideNbExist must be evaluated first in this chain, because it
                            // stores the matching neighbour in actAraNb, which isHExist then
                            // reads.
                            if (!isHExist(actAraNb)) {
                                cyanoInc[nitrogen] += -0.5;
                            } else if (pkaBasicType[nitrogen][0] == 500) {
                                cyanoInc[nitrogen] += 0.4;
                            }
                        }
                    }
                } else if (getAtno(a) == 7) {
                    if (isArA(a) && d == 3) {
                        if (pkaBasicType[a][0] == 200) {
                            int chg = atomArray[a].getCharge();

                            if (chg == 0) {
                                if (semiArAN) {
                                    cyanoInc[nitrogen] += -3.;
                                } else {
                                    cyanoInc[nitrogen] += -1.5;

                                    if (ri != -1) {
                                        if (isTheSameAraRing(ri, a)) cyanoInc[nitrogen] += -2.5;
                                    }
                                }
                            }
                        }
                    } else if (pkaBasicType[nitrogen][0] == 500
                            && pkaBasicType[a][0] == 1000
                            && d == 3) {
                        if (pkaBasicType[a][3] == 1
                                || pkaBasicType[a][3] == 2) {
                            cyanoInc[nitrogen] += 0.;
                        } else if (pkaBasicType[a][3] == 3) {
                            cyanoInc[nitrogen] += 0.75;
                        }
                    }
                } else if (getAtno(a) == 16) {
                    if (pg.getCarboxy()[a] == 1) {
                        if (dist[a] == 3) {
                            cyanoInc[nitrogen] += -2.0;

                        } else if (dist[a] == 4) {
                            cyanoInc[nitrogen] += -1.0;
                        }
                    } else if (pg.getCarboxy()[a] == 800 && dist[a] == 3) {
                        cyanoInc[nitrogen] += -1.5;
                    }

                }
            } else if (dist[a] == 2) {
                if (getAtno(a) == 6) {
                    if (pg.getCarboxy()[a] == 1) {
                        if (pg.getGroupProperty()[a] == 421) {
                            cyanoInc[nitrogen] += 2.1;
                        } else {
                            cyanoInc[nitrogen] += 1.5;
                        }
                    }
                } else if (getAtno(a) == 7) {
                    if (semiArAN && isArA(a)) {
                        int chg = atomArray[a].getCharge();
                        if (chg == 0 && (pkaBasicType[a][0] == 200 || pkaBasicType[a][0] == 500
                                || pkaBasicType[a][0] == 600)) {
                            cyanoInc[nitrogen] += -2.0;
                        }
                    }
                } else if (getAtno(a) == 16 && isArA(a)) {
                    cyanoInc[nitrogen] += 1.0;
                }
            }
        }


    }

    /**
     * True if any aromatic neighbour of ai lies in ring ri or riL; the scan stops once ri is
     * matched.
     */
    private boolean isAraRingSubstituent(int ai, int ri, int riL) {
        boolean commonRing = false;
        boolean commonLRing = false;

        for (int m = 0;
             !commonRing && m < cHtab[ai].length;
             m++) {
            int nb = cHtab[ai][m];
            if (isArA(nb)) {
                if (isTheSameAraRing(ri, nb)) {
                    commonRing = true;
                }
                if (isTheSameAraRing(riL, nb)) {
                    commonLRing = true;
                }
            }
        }
        return commonRing || commonLRing;
    }

    private boolean isPhAmideNbExist(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            // Indices past the atom count are skipped. The first neighbour with carboxy type 500
            // is stored in actAraNb.
            if (nb < mol.getAtomCount()) {
                if (pg.getCarboxy()[nb] == 500) {
                    actAraNb = nb;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBridgeExist(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount()) {
                // True when any neighbour below the atom count is not aromatic.
                if (!isArA(nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int isCarbonAldehyde(int atom) {
        // Only carbons with exactly three neighbours can qualify; everything else returns 0.
        if (getAtno(atom) != 6) return 0;
        if (cHtab[atom].length != 3) return 0;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            // The first neighbour that matches decides the result. An index past the atom count or
            // a hydrogen returns 1, and a four-neighbour carbon with carboxy type -1 returns 2, so
            // the outcome depends on neighbour order.
            if (nb >= mol.getAtomCount()) return 1;
            if (getAtno(nb) == 1) {
                return 1;
            }
            if (getAtno(nb) == 6) {
                if (cHtab[nb].length == 4) {
                    if (pg.getCarboxy()[nb] == -1) {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    private void setArOHBond(int OH, int alpha) {
        boolean find = false;
        // An OH that is already paired with type 240 is left unchanged.
        if (hbondType[OH] == 240) {
            find = true;
            return;
        }
        int ri = charge.getRings().findSmallestAraRing(alpha);

        int j = 0;
        int c = 0;
        // Scanning stops as soon as a pair is made, and c restarts at zero for each center. Only
        // non-ring atoms with hconj 1 and exactly two aromatic neighbours, or with carboxy type
        // 1100, act as centers.
        for (int i = 0; !find && i < mol.getAtomCount(); i++) {
            if ((hconj[i] == 1 || pg.getCarboxy()[i] == 1100)
                    && (isTwoFoldHyperConj(i) || pg.getCarboxy()[i] == 1100)
                    && !isInRing[i]) {
                // Overwrites sphere and dist with the radius-3 neighbourhood of center i.
                getAtomDistances(i, 3);
                // pair OH with the second hydroxyl found three bonds away from this non-ring center
                for (j = 0, c = 0;
                     !find && j < sphereSize;
                     j++) {
                    int a = sphere[j];
                    if (dist[a] == 3) {
                        int chg = atomArray[a].getCharge();
                        if (pkaAcidType[a][0] == 0 && a != OH && chg == 0) {
                            // A hydroxyl counts only when the smallest aromatic ring of its alpha
                            // atom differs from that of OH's alpha. OH itself, reached through the
                            // else branch, also counts.
                            int alpha2 = pkaAcidType[a][1];
                            int ri2 = charge.getRings().findSmallestAraRing(alpha2);

                            if (ri != ri2) {
                                // Both atoms must still hold -1, so hbondType must be allocated
                                // and filled with -1 beforehand. The pairing is recorded on both
                                // atoms.
                                if (++c == 2 && hbondType[OH] == -1 && hbondType[a] == -1) {
                                    find = true;
                                    hbondType[OH] = 240;
                                    hbondType[a] = 240;
                                    hbondCounterAtom[OH] = a;
                                    hbondCounterAtom[a] = OH;
                                }
                            }
                        } else {
                            if (a == OH) {
                                if (++c == 2 && hbondType[OH] == -1 && hbondType[a] == -1) {
                                    find = true;
                                    hbondType[OH] = 240;
                                    hbondType[a] = 240;
                                    hbondCounterAtom[OH] = a;
                                    hbondCounterAtom[a] = OH;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isTwoFoldHyperConj(int Carbon) {
        int c = 0;
        for (int i = 0; i < cHtab[Carbon].length; i++) {
            int nb = cHtab[Carbon][i];
            if (nb < mol.getAtomCount()) {
                if (isArA(nb)) {
                    c++;
                }
            }
        }
        // True only for exactly two aromatic neighbours; three return false.
        if (c == 2)
            return true;

        return false;
    }

    private void setAnilinParaEffect(int aniline, int alpha, int aat) {
        // hc is 3 minus aat, so aat = 1 gives hc = 2; an hc outside 0..2 adds no type-1300 term.
        int hc = 3 - aat;
        int ri = charge.getRings().findSmallestAraRing(alpha);

        double sum = 0.0;
        int oNO2Count = 0;
        // Refills sphere and dist around the aniline up to radius 5; all distance tests below
        // refer to this call.
        getAtomDistances(aniline, 5);
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            int chg;
            if (d == 3 || d == 5 || d == 4) {
                boolean commonRing = false;
                int t = pg.getCarboxy()[a];

                if (t == 1300 || t == 400 || t == 900 || t == 1000 || t == 1100) {
                    for (int m = 0;
                         !commonRing && m < cHtab[a].length;
                         m++) {
                        if (isArA(cHtab[a][m]) && isTheSameAraRing(ri, cHtab[a][m])) {
                            commonRing = true;
                        }
                    }
                }

                if (t == 1300 && commonRing) {
                    // correction depends on the number of hydrogens on the aniline nitrogen
                    if (hc == 2) {
                        if (dist[a] == 5) {
                            sum += -0.7;
                        } else if (dist[a] == 3) {
                            ++oNO2Count;
                            // The first and second ortho groups of type 1300 in the shared ring
                            // get different increments, so oNO2Count runs across the whole sphere.
                            // With hc == 2, two ortho groups plus one at distance 5 give -0.7 -
                            // 2.2 - 0.7 = -3.6.
                            sum += (oNO2Count == 1 ? -0.7 : -2.2);

                        }
                    } else if (hc == 1) {
                        if (dist[a] == 5) {
                            sum += -2.2;
                        } else if (dist[a] == 3) {
                            oNO2Count++;
                            sum += (oNO2Count == 1 ? -1.8 : 2.0);
                        }
                    } else if (hc == 0) {
                        if (dist[a] == 5) {
                            sum += -1.5;
                        } else if (dist[a] == 3) {
                            oNO2Count++;
                            sum += (oNO2Count == 1 ? 2.0 : 2.0);
                        }
                    }
                } else if (t == 400 && commonRing) {
                    if (dist[a] == 5) {
                        sum += -1.5;
                    } else if (dist[a] == 4) {
                        sum += -0.5;
                    }
                } else if (t == 900 && commonRing) {
                    if (dist[a] == 5) {
                        sum += 0.75;
                    }
                } else if (t == 1000 && commonRing) {
                    if (dist[a] == 5) {
                        sum += 0.45;
                    }
                } else if (t == 1100 && commonRing) {
                    if (dist[a] == 5) {
                        sum += 0.15;
                    }
                } else {
                    if (dist[a] == 4) {
                        if (isNitrogen(a)) {
                            chg = atomArray[a].getCharge();
                            if ((pkaBasicType[a][0] == 1000
                                    || pkaBasicType[a][0] == 5)
                                    && chg == 0) {
                                sum += -0.5;
                            }
                        }
                    } else if (dist[a] == 5) {
                        chg = atomArray[a].getCharge();
                        if (pkaAcidType[a][0] == 1
                                && pkaAcidType[a][5] == 1
                                && chg == 0) {
                            int alphaAtom = pkaAcidType[a][2];
                            commonRing = false;
                            if (isArA(alphaAtom) && isTheSameAraRing(ri, alphaAtom)) {
                                commonRing = true;
                            }
                            if (commonRing) {
                                sum += 0.5;
                            }
                        }
                    }
                }
            } else if (d == 1 && isDBondedExactly(a) && isInRing[actAtom] && isRingKetoNbExist(actAtom)) {
                hbondType[aniline] = 100;
            }
        }
        // The terms are summed locally and added to cyanoInc[aniline] once, after the whole sphere
        // has been walked.
        cyanoInc[aniline] += sum;
    }

    /**
     * Get H Bond type of the actual atom, or -1 if no types are set.
     */
    public int getHbondType(int ai) {
        // -1 here means the array was never allocated; an allocated entry can also hold -1 for an
        // unpaired atom.
        if (hbondType == null) {
            return -1;
        }
        return hbondType[ai];
    }

    /**
     * Returns the atom which has hydrogen bond with the actual
     * atom, or -1 if none are set.
     */
    public int getHbondCounterAtom(int ai) {
        if (hbondCounterAtom == null) {
            return -1;
        }
        return hbondCounterAtom[ai];
    }

    private void setDecreasedHyperConj(int nitrogen) {
        int[] ringInfo = charge.findLargestRing(nitrogen);
        int an = 0;
        int metaN = 0;
        int Quinoline = 122;
        int Acridine = 600;

        if (ringInfo[2] >= 2) {

            int ri = ringInfo[0];

            for (int i = 0; i < aAtoms[ri].length; i++) {
                int ra = aAtoms[ri][i];
                for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if (nb < mol.getAtomCount()) {

                        int chg = atomArray[nb].getCharge();
                        if (hconj[nb] == 1) {
                            if (ringInfo[2] <= 2) {
                                // With ringInfo[2] equal to 2, each hyperconjugating neighbour of
                                // a ring atom adds -0.4; above 2 these neighbours add nothing.
                                cyanoInc[nitrogen] += -0.4;
                            }

                        } else {
                            if (chg == 0 && pkaBasicType[nb][0] == 1 && isOrthoNH2(ra, nb)) an++;
                        }
                    }

                }
            }

            // Needs at least three counted amino neighbours, and only when ringInfo[2] is exactly
            // 2.
            if (an > 2 && ringInfo[2] == 2) {
                cyanoInc[nitrogen] += -2.2;
            }

        } else if (ringInfo[2] == 1) {
            int ri = ringInfo[0];

            for (int i = 0; i < aAtoms[ri].length; i++) {
                int ra = aAtoms[ri][i];
                for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if (nb < mol.getAtomCount() && hconj[nb] == 1) {

                        // Reads dist without refilling it, so these values come from the
                        // neighbourhood computed before this method was called. The
                        // getAtomDistances call further down overwrites it.
                        if (dist[nb] == 2 || dist[nb] == 4) {
                            cyanoInc[nitrogen] += -0.32;
                        } else if (dist[nb] == 3) {
                            cyanoInc[nitrogen] += 0.21;

                        }
                    }
                }
            }
        }
        // count amino groups three bonds away that sit on another ring
        if (((pkaBasicType[nitrogen][1] == Quinoline) || (pkaBasicType[nitrogen][0] == Acridine)) && ringInfo[2] >= 1) {
            int ri = ringInfo[0];
            // Overwrites sphere and dist with the radius-3 neighbourhood of nitrogen. ri is taken
            // before ringInfo is reassigned in the inner loop, so the ring index used by the outer
            // loops stays fixed.
            getAtomDistances(nitrogen, 3);
            for (int i = 0; i < aAtoms[ri].length; i++) {
                int ra = aAtoms[ri][i];
                for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if (nb < mol.getAtomCount() && dist[nb] == 3) {

                        for (int k = 0; k < mol.getAtomCount(); k++) {
                            int chg = atomArray[k].getCharge();
                            if (chg == 0 && pkaBasicType[k][0] == 1 && pkaBasicType[k][4] == nb) {

                                ringInfo = charge.findLargestRing(nb);
                                int ri2 = ringInfo[0];

                                if (ri2 != ri) metaN++;
                            }
                        }
                    }
                }
            }
        }

        // Only a single -1.4 is applied, however many amino groups were counted.
        if (metaN != 0) {
            cyanoInc[nitrogen] += -1.4;
        }

    }

    private boolean isOrthoNH2(int ringArA, int nh2) {
        for (int i = 0; i < cHtab[ringArA].length; i++) {

            int nb = cHtab[ringArA][i];
            if (nb < mol.getAtomCount() && isNitrogen(nb)) {

                // True when the ring atom has any nitrogen neighbour other than nh2.
                if (nb != nh2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each neutral neighbour with pkaAcidType[nb][5] == 4 adds its own increment, so two type-11
     * neighbours give -9.0. Types other than 11, 101, 100 and 1 add nothing.
     */
    private void setCHAcidCorrection(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < mol.getAtomCount()) {

                if (pkaAcidType[nb][5] == 4) {
                    if (atomArray[nb].getCharge() == 0) {
                        int CHType = pkaAcidType[nb][0];
                        switch (CHType) {
                            case 11:
                            case 101:
                                cyanoInc[atom] += -4.5;
                                break;
                            case 100:
                            case 1:
                                cyanoInc[atom] += -3.5;
                                break;
                        }
                    }
                }
            }
        }
    }

    private void setCarboAmidHBond(int nh) {
        // A value of -1 means there is no such atom, and nothing is changed.
        int abAtom = pkaAcidType[nh][1];
        int rindx = -1;
        if (abAtom != -1) {
            // rindx indexes aAtoms directly, so abAtom must lie in an aromatic ring; a -1 index
            // would throw ArrayIndexOutOfBoundsException.
            rindx = charge.getRings().findSmallestAraRing(abAtom);
            double c = 0.0;
            boolean cond1 = false, cond2 = false;

            // count the heteroatoms of the aromatic ring
            for (int i = 0; i < aAtoms[rindx].length; i++) {

                int ra = aAtoms[rindx][i];
                int pc = atomArray[ra].getAtno();

                if (pc != 6) {
                    c++;
                    if (pc == 8) {
                        cond1 = true;
                    } else if (pc >= 16) {
                        cond2 = true;
                    }
                }
            }

            // c counts the non-carbon ring atoms, and atno 16 or higher takes precedence over
            // oxygen. A ring with O and N gives -2.2, and one with S and N gives -2.8. Fewer than
            // two heteroatoms add nothing.
            if (c >= 2) {
                if (cond2) {
                    cyanoInc[nh] += -1.4 * c;
                } else if (cond1) {
                    cyanoInc[nh] += -1.1 * c;
                } else {
                    cyanoInc[nh] += -0.5 * c;
                }
            }
            for (int i = 0; i < cHtab[abAtom].length; i++) {
                int nb1 = cHtab[abAtom][i];
                // Walks the atoms two bonds from abAtom, skipping nh and the bond back to abAtom.
                if (nb1 != nh) {

                    for (int j = 0; j < cHtab[nb1].length; j++) {
                        int nb2 = cHtab[nb1][j];
                        if (nb2 < mol.getAtomCount()) {
                            if (nb2 != abAtom) {
                                if (isArA(nb2) && getAtno(nb2) == 7) {
                                    if (isTheSameAraRing(rindx, nb2)) {
                                        cyanoInc[nh] += 0.75;
                                    }
                                }
                                if (pg.getCarboxy()[nb2] == 200
                                        || pg.getCarboxy()[nb2] == 300
                                        || pg.getCarboxy()[nb2] == 1
                                        || pg.getCarboxy()[nb2] == 2) {
                                    // Types 200, 300, 1 and 2 all increase logPHBondCounter, but
                                    // type 300 adds no increment.
                                    logPHBondCounter++;
                                    if (pg.getCarboxy()[nb2] != 300) {
                                        cyanoInc[nh] += 0.4;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

  /**
    * Calculating inductive and field effects for amines.
    */
   private void setAminCN(int amine) {
       // Accumulates the contribution of every sphere atom around amine and adds it to
       // cyanoInc[amine] at the end. cyanoInc is only added to here, never reset.
       double sum = 0;
       int[] minDist = new int[3];
       boolean minArADist3 = false;
       boolean minArADist4 = false;
       boolean minArADist2 = false;
       int FCount = 0;
       int ClCount = 0;
       // Indexed by pg.getGroupIndex(), so every group index met in the sphere must be below
       // getGCount().
       boolean[] usedGroup = new boolean[pg.getGCount()];
       int ri = -1, y;
       int ara2 = -1;
       int ara3 = -1;
       int ara4 = -1;
       int gammaAmine = 0;
       int amac = 0;
       for (int i = 0; i < pg.getGCount(); i++)
           usedGroup[i] = false;

       if (isInRing[amine]) {
           // ri stays -1 for an amine outside rings. The isTheSameRing calls below are guarded by
           // ri != -1 or by isInRing[amine].
           ri = charge.getRings().getSmallestRingIndex(amine);
       }

       // Only the first sphereSize entries of sphere are read. dist and the other arrays are
       // indexed by atom index, not sphere position.
       for (int i = 0; i < sphereSize; i++) {
           int a = sphere[i];
           // Code 400 counts only when the atom is carbon. A directly bonded one (distance 1)
           // gives the large -10.
           if (pg.getCarboxy()[a] == 400) { // COOH group
               int atno = getAtno(a);
               if (atno == 6) {
                   if (dist[a] == 1)
                       sum += -10;
                   else if (dist[a] == 2) {
                       // At distance 2, amines that are neither amidine nor SP2 get nothing from
                       // this group.
                       if (pkaBasicType[amine][0] == 3) // amidin
                           sum += -3;
                       else if (pkaBasicType[amine][3] == 3)
                           sum += 1;
                   } else if (dist[a] == 3) {
                       if (pkaBasicType[amine][0] == 3)
                           sum += -4;
                       else
                           sum += -1.55;
                   } else if (dist[a] == 4) {
                       if (pkaBasicType[amine][0] == 3)
                           sum += -2;
                       else
                           sum += -.7;
                   } else if (dist[a] > 4) {
                       if (pkaBasicType[amine][0] == 3)
                           sum += -5. / dist[a];
                   }
               }
           } else if (pg.getCarboxy()[a] == 2 || pg.getCarboxy()[a] == 600
                   || pg.getCarboxy()[a] == 700) {
               // usedGroup lets each polar group contribute at most once, even though several of
               // its atoms lie in the sphere. A group is marked only when a branch below matches.
               // Otherwise it stays open, and its next atom in the sphere is evaluated again.
               if (!usedGroup[pg.getGroupIndex()[a]]) {
                   // The result array replaces the one allocated above. Index 0 is compared with
                   // the same distances as dist, index 1 with the codes 12 and 14, and index 2
                   // holds an atom index or -1.
                   minDist = findClosestGroupDist(a);
                   // Group type 20 is consumed only for amine types 1 to 3. Other amines leave the
                   // group open for its next atom.
                   if (pg.getGroupType()[a] == 20) {
                       int tt = pkaBasicType[amine][3];
                       if (tt == 1 || tt == 2 || tt == 3) {
                           if (minDist[0] == 3) {
                               sum += .75;
                           } else if (minDist[0] == 2) {
                               sum += 1.5;
                           }
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       }
                   } else if (minDist[0] == 2) {
                       // A distance-2 group with code 12 or 14 is consumed for every amine, but
                       // only SP2 amines gain the +1.2.
                       if (minDist[1] == 12 || minDist[1] == 14) {
                           if (pkaBasicType[amine][3] == 3) // SP2
                               sum += 1.2;
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       }
                   } else if (minDist[0] == 4) {
                       if (minDist[1] == 12) {
                           if ((pkaBasicType[amine][3] == 3 || pkaBasicType[amine][3] == 2) && isREster(a))
                               sum += -.7;
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       } else if (minDist[1] == 14) {
                           sum += -.3;
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       }
                   } else if (minDist[0] == 3) {
                       if (minDist[1] == 12) {
                           if (pkaBasicType[amine][3] == 1) { // SP1
                               sum += -.7;
                           } else if (pkaBasicType[amine][3] == 2) { // SP3
                               if (pkaBasicType[amine][1] == 25)
                                   sum += 2.5;
                               else if (pkaBasicType[amine][1] == 20)
                                   sum += 1.5;
                               else if (isInRing[amine])
                                   sum += -.6;
                               else
                                   sum += -.3;
                           } else if (pkaBasicType[amine][3] == 3) { // SP2
                               if (pkaBasicType[amine][1] == 25)
                                   sum += 1.2;
                               else if (pkaBasicType[amine][1] == 20)
                                   sum += .5;
                               else if (isInRing[amine])
                                   sum += -.3;
                           }
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       } else if (minDist[1] == 14) {
                           double dd;
                           if (pkaBasicType[amine][3] == 3)
                               dd = -.3;
                           else
                               dd = -.5;
                           usedGroup[pg.getGroupIndex()[a]] = true;
                           y = minDist[2];
                           // amine in the same ring as the closest group atom
                           if (ri != -1 && y != -1 && isInRing[y] && isTheSameRing(ri, y)
                                   && pkaBasicType[amine][3] == 2)
                               dd = -1;
                           sum += dd;
                       }
                   }
               }
           } else if (pg.getCarboxy()[a] == 200 || pg.getCarboxy()[a] == 500) { // OH group
               if (!usedGroup[pg.getGroupIndex()[a]]) {
                   minDist = findClosestGroupDist(a);
                   if (minDist[0] >= 2 && minDist[0] <= 4) {
                       if (minDist[1] == 12) {
                           if (pkaBasicType[amine][3] == 3) { // SP2
                               if (minDist[0] == 3) {
                                   // This adds nothing but still marks the group used, so no later
                                   // atom of the same group can contribute.
                                   sum += 0.0;
                               } else if (minDist[0] == 2) {
                                   if (pg.getCarboxy()[a] == 500)
                                       sum += 1.2;
                                   else
                                       sum += 1.3;
                               } else {// dist = 4
                                   sum += -0.2;
                               }
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           } else if (pkaBasicType[amine][3] == 2) { // SP3
                               if (minDist[0] == 3) {
                                   sum += -0.4;
                               } else if (minDist[0] == 2) {
                                   sum += 1.64;
                               } else // dist = 4
                                   sum += -0.2;
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           } else if (pkaBasicType[amine][3] == 1) { // SP1
                               if (pg.getGroupProperty()[a] == 410) {// NH2C(O)R
                                   if (minDist[0] == 2) {
                                       sum += -1.2;
                                   } else if (minDist[0] == 3) {
                                       sum += -0.5;
                                   } else { // dist = 4
                                       sum += -0.1;
                                   }
                                   usedGroup[pg.getGroupIndex()[a]] = true;
                               } else if (pg.getGroupProperty()[a] == 409) {// NH2C(S)NH2
                                   if (minDist[0] == 3) {
                                       sum += -0.9;
                                   } else if (minDist[0] == 2) {
                                       sum += 0.5;
                                   } else { // dist = 4
                                       sum += -0.2;
                                   }
                                   usedGroup[pg.getGroupIndex()[a]] = true;
                               }
                           }
                       } else if (minDist[1] == 14) { // aromatic rings
                           if (pkaBasicType[amine][3] == 3) { // SP2
                               if (minDist[0] == 3) {
                                   sum += -0.7;
                               } else if (minDist[0] == 2) {
                                   sum += 0.3;
                               } else if (minDist[0] == 4) {
                                   sum += -.4;
                               } else {
                                   sum += -0.2;
                               }
                               if (pg.getGroupProperty()[a] == 420) {// OH
                                   if (minDist[0] == 4) {
                                       sum += -0.6;
                                   } else if (minDist[0] == 5) {
                                       sum += -0.3;
                                   } else if (minDist[0] > 5) {
                                       sum += -0.2;
                                   }
                               }
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           } else if (pkaBasicType[amine][3] == 2) { // SP3
                               if (minDist[0] == 3) {
                                   sum += -0.4;
                               } else if (minDist[0] == 2) {
                                   sum += 0.95;
                               } else
                                   sum += -0.2;

                               if (pg.getGroupProperty()[a] == 420) {// OH
                                   if (minDist[0] == 4) {
                                       sum += -0.3;
                                   } else if (minDist[0] == 5) {
                                       sum += -0.25;
                                   } else if (minDist[0] > 5) {
                                       sum += -0.2;
                                   }
                               }
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           } else if (pkaBasicType[amine][3] == 1) { // SP1
                               if (minDist[0] == 3) {
                                   sum += -0.6;
                               } else if (minDist[0] == 4) {
                                   sum += -.4;
                               } else if (minDist[0] == 5) {
                                   sum += -.25;
                               } else if (minDist[0] > 5) {
                                   sum += -.2;
                               }
                               if (pg.getGroupProperty()[a] == 420) { // OH
                                   if (minDist[0] == 3) {
                                       sum += -0.25;
                                   } else if (minDist[0] == 4) {
                                       sum += -0.4;
                                   } else if (minDist[0] == 5) {
                                       sum += -0.3;
                                   } else if (minDist[0] > 5) {
                                       sum += -0.2;
                                   }
                               }
                               usedGroup[pg.getGroupIndex()[a]] = true;
                           }
                       }
                   }
                   // Checked after the 2..4 block, so a group whose closest atom is five bonds
                   // away is consumed too. It adds -0.3 unless sAra of this atom is 1.
                   if (minDist[0] == 5) {
                       if (sAra[a] != 1)
                           sum += -.3;
                       usedGroup[pg.getGroupIndex()[a]] = true;
                   }
                   // The same-ring correction runs at most once per group, in the iteration that
                   // consumes it. It is skipped when ri or the closest atom is -1.
                   if (usedGroup[pg.getGroupIndex()[a]]) {
                       y = minDist[2];
                       if (ri != -1 && y != -1)
                           if (isInRing[y] && isTheSameRing(ri, y)) {
                               if (pkaBasicType[amine][3] == 2)
                                   sum += -1;
                               else
                                   sum += -.2;
                           }
                   }
               }
           } else if (pg.getCarboxy()[a] == 300) { // NH group
               if (dist[a] == 3) {
                   if (pkaBasicType[amine][3] == 3 || pkaBasicType[amine][3] == 2) {
                       sum += -.2;
                       amac++;
                   }
               }
           } else if (pg.getCarboxy()[a] == 1500 || pg.getCarboxy()[a] == 1600) {// SR, SH
               if (!usedGroup[pg.getGroupIndex()[a]]) {
                   minDist = findClosestGroupDist(a);
                   if (minDist[0] == 2) {
                       // This applies only when the amine atom itself has carboxy code -1.
                       // Otherwise a distance-2 sulfur group stays unmarked and is tried again
                       // with its next atom.
                       if (pg.getCarboxy()[amine] == -1) {
                           if (!isDBBondedAtom(minDist[2])) {
                               sum += -1;
                           } else {
                               if (pkaBasicType[amine][3] == 1) // SP1
                                   sum += .6;
                               else if (pkaBasicType[amine][3] == 3)
                                   sum += 1.6;
                               else if (pkaBasicType[amine][3] == 2)
                                   sum += 1.7;
                           }
                           usedGroup[pg.getGroupIndex()[a]] = true;
                       }
                   } else if (minDist[0] == 3) {
                       double dd = 0;
                       if (pkaBasicType[amine][3] == 1) // SP1
                           dd = -1.3;
                       else if (pkaBasicType[amine][3] == 3) // sp2
                           dd = -.6;
                       else if (pkaBasicType[amine][3] == 2) // sp3
                           dd = -.7;
                       // Amines in a ring get no sulfur shift at distances 3 to 5. The group is
                       // still consumed and still counted in gammaAmine.
                       if (!isInRing[amine])
                           sum += dd;
                       usedGroup[pg.getGroupIndex()[a]] = true;
                       gammaAmine++;
                   } else if (minDist[0] == 4) {
                       if (!isInRing[amine])
                           sum += -.6;
                       usedGroup[pg.getGroupIndex()[a]] = true;
                       gammaAmine++;
                   } else if (minDist[0] == 5) {
                       if (!isInRing[amine])
                           sum += -.3;
                       usedGroup[pg.getGroupIndex()[a]] = true;
                       gammaAmine++;
                   }
               }
           } else if (pg.getCarboxy()[a] == 900) { // RC(O)OR
               if (dist[a] == 2) {
                   if (getAtno(a) == 8)
                       if (pkaBasicType[amine][3] == 1) {
                           sum += 3;
                       } else if (pkaBasicType[amine][3] == 2) {
                           int t = pkaBasicType[amine][1];
                           if (t != 20 && t != 25) {
                               sum += 3.9;
                           } else
                               sum += 1.2;
                       } else if (pkaBasicType[amine][3] == 3) {
                           int t = pkaBasicType[amine][1];
                           if (t != 20 && t != 25) {
                               sum += 3.9;
                           } else
                               sum += 1.2;
                       }
               } else if (dist[a] == 3) {
                   if (getAtno(a) == 8)
                       if (pkaBasicType[amine][3] == 1) {
                           sum += .3;
                       } else if (pkaBasicType[amine][3] == 2) {
                           sum += .5;
                       } else if (pkaBasicType[amine][3] == 3) {
                           sum += .6;
                       }
               } else if (dist[a] == 4) {
                   if (getAtno(a) == 8)
                       sum += -.3;
               } else if (dist[a] == 5) {
                   if (getAtno(a) == 8)
                       sum += -.3;
               }
           } else if (pg.getCarboxy()[a] == 1000) { // R-O-R2
               if (dist[a] == 2) {
                   if (getAtno(a) == 8)
                       if (pkaBasicType[amine][3] == 1) {
                           sum += 2.5;
                       } else if (pkaBasicType[amine][3] == 2) {
                           sum += 3.5;
                       } else if (pkaBasicType[amine][3] == 3) {
                           if (isInRing[a]) // ring O
                               sum += 2.9;
                           else
                               sum += 3;
                       }

               } else if (dist[a] == 3) {
                   if (getAtno(a) == 8)
                       if (pkaBasicType[amine][3] == 1) {
                           sum += .05;
                       } else if (pkaBasicType[amine][3] == 2) {
                           if (pg.getGroupType()[a] == 23)
                               sum += .6;
                           else
                               sum += .4;
                       } else if (pkaBasicType[amine][3] == 3) {
                           if (isInRing[a]) {
                               if (pg.getGroupType()[a] == 23)
                                   sum += .4;
                               else
                                   sum += .2;
                           } else {
                               if (pg.getGroupType()[a] == 23)
                                   sum += .7;
                               else
                                   sum += .5;
                           }
                       }

               } else if (dist[a] == 4) {
                   if (getAtno(a) == 8) {
                       if (pg.getGroupType()[a] == 23)
                           sum += -.2;
                       if (pkaBasicType[amine][0] == 3) {
                           sum += 1;
                       }
                       if (pkaBasicType[amine][3] == 1) {
                           sum += -.05;
                       }
                   }
               }
           } else if (pg.getCarboxy()[a] == 1) {
               if (getAtno(a) == 8) {
                   if (dist[a] == 4) {
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           sum += -.7;
                       } else if (pkaBasicType[amine][3] == 1) { // SP1
                           sum += -.4;
                       } else if (pkaBasicType[amine][3] == 2) { // SP3
                           sum += -.3;
                       }
                   } else if (dist[a] == 3) {
                       if (pkaBasicType[amine][3] == 1) {
                           sum += -.3;
                       } else if (pkaBasicType[amine][3] == 2) {
                           sum += .7;
                       } else if (pkaBasicType[amine][3] == 3) {
                           sum += .5;
                       }
                   } else if (dist[a] > 4) {
                       if (dist[a] == 5) {
                           if (pkaBasicType[amine][0] == 3) {
                               sum += -1.2;
                           } else if (pkaBasicType[amine][3] == 3) {
                               sum += -.8;
                           } else if (pkaBasicType[amine][3] == 1) {
                               sum += -.4;
                           } else if (pkaBasicType[amine][3] == 2) {
                               sum += -.3;
                           }
                       } else if (pkaBasicType[amine][3] == 3) {
                           // Beyond distance 5 the shift decays with distance. For an SP2 amine,
                           // distance 6 gives -0.7/5 = -0.14. The divisor is at least 5 here,
                           // never 0.
                           sum += -.7 / (dist[a] - 1);
                       } else if (pkaBasicType[amine][3] == 1) {
                           sum += -.2 / (dist[a] - 1);
                       } else if (pkaBasicType[amine][3] == 2) {
                           sum += -.1 / (dist[a] - 1);
                       }
                   }
                   if (isInRing[amine]) {
                       // keto group in the ring of the amine
                       y = isRingKeto(a);
                       // isRingKeto gives a ring index or -1. The keto penalty applies only when
                       // that index equals the amine's smallest ring.
                       if (y != -1 && ri == y)
                           sum += -1.2;
                   }
               }
           } else if (pg.getCarboxy()[a] == 1400) {// FClBrI
               if (dist[a] == 3) {
                   if (pkaBasicType[amine][3] == 1) {
                       int atno = getAtno(a);
                       // Bromine and iodine go straight into cyanoInc, at -0.5 each for SP1 and
                       // -0.3 for SP2. Fluorine and chlorine are only counted here and applied
                       // after the loop. SP3 amines get no halogen term at distance 3.
                       if (atno == 35 || atno == 53)
                           cyanoInc[amine] += -.5;
                       else if (atno == 17)
                           ClCount++;
                       else if (atno == 9)
                           FCount++;
                   } else if (pkaBasicType[amine][3] == 3) {
                       int atno = getAtno(a);
                       if (atno == 35 || atno == 53)
                           cyanoInc[amine] += -.3;
                       else if (atno == 17)
                           ClCount++;
                       else if (atno == 9)
                           FCount++;

                   } else if (dist[a] == 4) {
                       if (pkaBasicType[amine][3] == 1) {
                           if (isArAConnectHalogen(a))
                               sum += .28;
                       } else if (pkaBasicType[amine][3] == 2) {
                           if (isArAConnectHalogen(a))
                               sum += .62;

                       } else if (pkaBasicType[amine][3] == 3) {
                           if (isArAConnectHalogen(a))
                               sum += 1.02;
                       }
                   }
               }
           } else if (isArA(a) || sAra[a] == 1) {// Ar or Har
               // ara2, ara3 and ara4 keep the last aryl atom seen at each distance, and later
               // atoms overwrite them. The flags stay set for the rest of the loop.
               if (dist[a] == 3) {
                   minArADist3 = true;
                   ara3 = a;
               } else if (dist[a] == 4) {
                   minArADist4 = true;
                   ara4 = a;
               } else if (dist[a] == 2) {
                   minArADist2 = true;
                   ara2 = a;
               }
               // The atomic number picks the term. Carbon counts only at distance 2, while oxygen
               // and sulfur, selenium or tellurium count only at distances 3 and 4.
               int protonCount = atomArray[a].getAtno();
               switch (protonCount) {
                   case 6:
                       // When dist[a] is 2, ara2 was just set to a, so the ring tests look at this
                       // atom itself.
                       if (dist[a] == 2 && minArADist2) {// found Ara
                           if (pkaBasicType[amine][3] == 3) { // SP2
                               if (isPyridineLikeNbExist(ara2)) {
                                   sum += .75;
                               } else if (isBenzeneRing(ara2)) {
                                   sum += .2;
                               }
                           } else if (pkaBasicType[amine][3] == 2) { // SP3
                               if (isPyridineLikeNbExist(ara2)) {
                                   sum += .4;
                               }
                               if (isPyrroleLikeNbExist(ara2)) {
                                   sum += .35;
                               }
                               if (isFuranLikeNbExist(ara2)) {
                                   sum += .35;
                               }
                           }
                       }
                       break;

                   case 8:
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           if (dist[a] == 3) {
                               sum += 1.5;
                           }
                           if (dist[a] == 4) {
                               sum += .5;
                           }
                       } else if (pkaBasicType[amine][3] == 2) { // SP3
                           if (dist[a] == 3) {
                               sum += .5;
                           }
                           if (dist[a] == 4) {
                               sum += .1;
                           }
                       }
                       break;
                   case 16:
                   case 34:
                   case 52:
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           if (dist[a] == 3) {
                               sum += 0.75;
                           }
                           if (dist[a] == 4) {
                               sum += .25;
                           }
                       } else if (pkaBasicType[amine][3] == 2) { // SP3
                           if (dist[a] == 3) {
                               sum += .3;
                           }
                           if (dist[a] == 4) {
                               sum += .1;
                           }
                       }
                       break;
               }
           } else if (sigmaAtomType[a] == 3) {
               if (pg.getCarboxy()[a] == 1840 && dist[a] == 2) { // C=O-NR2(NHR)
                   if (pkaBasicType[amine][3] == 3) { // SP2
                       sum += 2;
                   } else if (pkaBasicType[amine][3] == 2) { // SP3
                       sum += 1.7;
                   } else if (pkaBasicType[amine][3] == 1) { // SP
                       sum += 1.1;
                   }
               }
           } else if (dist[a] == 4) { // dist 4
               // Only uncharged atoms contribute at distance 4.
               int chg = atomArray[a].getCharge();
               if (chg == 0) {
                   // This tests the type row of the sphere atom a, not of the amine, so
                   // pkaBasicType must have a row for every atom index reached here.
                   if (pkaBasicType[a][0] == 1) { // SP1
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           sum += -.3;
                       } else if (pkaBasicType[amine][3] == 1) { //SP1
                           sum += -.35;
                       } else if (pkaBasicType[amine][3] == 2) { //SP3
                           sum += -.25;
                       }
                       if (pkaBasicType[a][1] == 155) {// CN
                           sum += -.2;
                       }
                   } else if (pkaBasicType[a][0] == 1000
                           // sp3 amine, amine oxide, sp2 protonated amine
                           || pkaBasicType[a][0] == 5
                           // sulfonium
                           || pkaBasicType[a][0] == 2000
                           // ylide
                   ) {
                       gammaAmine++;
                   }
               }
           } else if (dist[a] == 3) { // dist 3
               int chg = atomArray[a].getCharge();
               // An uncharged amine-like atom three bonds away either raises gammaAmine or shifts
               // its own cyanoInc. Which one depends on the hybridisation of both atoms and on
               // whether they share the amine's ring.
               if ((pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 2000)
                       && chg == 0) {
                   if (pkaBasicType[amine][3] == 3) { // SP2
                       gammaAmine++;
                   } else if (pkaBasicType[amine][3] == 2) { // SP3
                       if (pkaBasicType[a][3] == 3) { // SP2
                           if (isInRing[amine] && isInRing[a]) {
                               if (!isTheSameRing(ri, a)) {
                                   // This shift goes to the neighbour's own cyanoInc and never
                                   // enters sum. It is +0.5 when both share the amine's smallest
                                   // ring and -0.5 otherwise.
                                   cyanoInc[a] += -.5;
                               } else {
                                   cyanoInc[a] += .5;
                               }
                           } else {
                               cyanoInc[a] += -.5;
                           }
                       } else if (pkaBasicType[a][3] == 2) {
                           if (isInRing[a] && isInRing[amine]) {
                               if (!isTheSameRing(ri, a)) {
                                   gammaAmine++;
                               }
                           } else {
                               gammaAmine++;
                           }
                       }

                   } else if (pkaBasicType[amine][3] == 1) { // SP1
                       gammaAmine++;
                   }
               } else if (sigmaAtomType[a] == 2) {
                   if (isRingEten(a, ri)) {
                       if (pkaBasicType[amine][3] == 3) { // SP2
                           sum += -.7;
                       } else if (pkaBasicType[amine][3] == 2) {// SP3
                           sum += -.4;
                       }
                   }
               }
           } else if (dist[a] == 2) { // dist 2
               if (isALiRingEten(a, ri)) {
                   cyanoInc[amine] += .5;
               } else if (isTertButylGroup(a)) {
                   if (pkaBasicType[amine][3] == 3) { // SP2
                       sum += -.45;
                   } else if (pkaBasicType[amine][3] == 1) {// SP1
                       sum += -.35;
                   } else if (pkaBasicType[amine][3] == 2) {// SP3
                       sum += -.25;
                   }
               } else if ((pkaBasicType[amine][1] == 20
                       || pkaBasicType[amine][1] == 25)
                       && pkaBasicType[amine][0] == 1000
                       && pkaBasicType[a][0] == 1000)
                   sum += -2.4;
           }
       }

       // Fluorines change the value only from three on, and chlorines from two on. Three F give
       // -0.9 and two Cl give -0.8, while one Cl or up to two F give nothing. Only SP1 and SP2
       // amines feed these counts, and only from distance 3.
       if (FCount > 2)
           cyanoInc[amine] += -FCount * .3;
       if (ClCount >= 2)
           cyanoInc[amine] += -ClCount * .4;

       // Only one aryl term applies, chosen in priority order: the isAlphaAmineAcid case first,
       // then an aryl atom at distance 2, 3 or 4. An aryl atom at distance 2 that is not
       // pyrrole-like adds nothing, yet it still blocks the distance-3 and distance-4 terms.
       if (pkaBasicType[amine][0] == 1000 || pkaBasicType[amine][0] == 2000) {
           if (isAlphaAmineAcid()) {
               sum += .15;
               // Only NH groups beyond the second count. Four at distance 3 give 0.6*2 = 1.2 for
               // SP3 or 0.9*2 = 1.8 for SP2. amac grows only for SP2 and SP3 amines.
               if (amac > 2) {
                   if (pkaBasicType[amine][3] == 2) {
                       sum += .6 * (amac - 2);
                   } else if (pkaBasicType[amine][3] == 3) {
                       sum += .9 * (amac - 2);
                   }
               }
           } else if (minArADist2) {
               if (isPyrroleLike(ara2)) {
                   if (pkaBasicType[amine][3] == 3) { // SP2
                       sum += 2.3;
                   } else if (pkaBasicType[amine][3] == 2) {// SP3
                       sum += 1.9;
                   } else if (pkaBasicType[amine][3] == 1) {// SP1
                       sum += 1.2;
                   }
               } else
                   sum += 0.0;
           } else if (minArADist3) {
               if (pkaBasicType[amine][3] == 3) { // SP2
                   sum += -0.5;
               } else if (pkaBasicType[amine][3] == 2) {// SP3
                   sum += -0.35;
               } else if (pkaBasicType[amine][3] == 1) {// SP1
                   sum += -0.35;
               }
               if (isPyrroleLike(ara3))
                   sum += 0.5;
           } else if (minArADist4) {
               if (pkaBasicType[amine][3] == 1) { // SP1
                   sum += -0.15;
               } else if (pkaBasicType[amine][3] == 3) {// SP2
                   sum += -0.2;
               } else if (pkaBasicType[amine][3] == 2) {// SP3
                   sum += -0.3;
               }
               if (isPyrroleLike(ara4))
                   sum += 0.3;
           }
       }
       // gammaAmine collects sulfur groups at distances 3 to 5 and uncharged amine-like atoms at
       // distance 3 or 4. It is passed on even when zero, before the final sum is stored.
       setGammaAmineCount(gammaAmine);
       // Only sum is added here. Bromine, iodine, ring-alkene and fluorine/chlorine terms were
       // already written straight into cyanoInc[amine]. The distance-3 neighbour terms went into
       // cyanoInc of that neighbour atom, not of the amine.
       cyanoInc[amine] += sum;
   }

    private void setGammaAmineCount (int y) {
        gAmineCount = y;
    }

    private int getGammaAmineCount () {
        return gAmineCount;
    }

    protected boolean isPyrroleLike (int ai) {
        // Type 250 is accepted at once. Otherwise the atom must be aromatic, have three bonds and
        // not be carbon.
        if (pkaBasicType[ai][0] == 250) {return true;}
        if (sAra[ai] != 1 && !isArA(ai)) {return false;}

        if (mol.getAtom(ai).getBondCount() != 3) {return false;}
        if (getAtno(ai) == 6) {return false;}

        return true;
    }

    protected boolean isPyrroleLikeNExist (int ai) {
        if (!isArA(ai)) {return false;}
        if (mol.getAtom(ai).getBondCount() == 3 && getAtno(ai) == 7) {return true;}

        return false;
        
    }

    private boolean isPyridineLikeNbExist (int ara) {
        int c = 0;
        for (int i = 0; i < cHtab[ara].length; i++) {
            int nb = cHtab[ara][i];
            // Neighbour indices at or above MOLATOMS are skipped before pkaBasicType is indexed.
            if (nb < charge.MOLATOMS && pkaBasicType[nb][0] == 500) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also returns true when the atom lies in no aromatic ring.
     */
    private boolean isBenzeneRing (int ara) {
        int rIndex = charge.getRings().findSmallestAraRing(ara);
        if (rIndex != -1) {
            int[] ra = charge.getRings().getAraRing(rIndex);
            for (int i = 0; i < ra.length; i++) {
                int a = ra[i];
                int pc = atomArray[a].getAtno();
                if (pc != 6) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts the non-carbon atoms of the smallest aromatic ring holding ara; for example, a
     * pyridine ring gives 1. Returns 0 when there is no such ring.
     */
    private int getHeteroCount (int ara) {
        int rIndex = charge.getRings().findSmallestAraRing(ara);
        int c = 0;
        if (rIndex != -1) {
            int[] ra = charge.getRings().getAraRing(rIndex);
            for (int i = 0; i < ra.length; i++) {
                int a = ra[i];
                int pc = atomArray[a].getAtno();
                if (pc != 6) {
                    c++;
                }
            }
        }
        return c;
    }

    protected boolean isPyrroleLikeNbExist (int ara) {
        int c = 0;
        for (int i = 0; i < cHtab[ara].length; i++) {
            int nb = cHtab[ara][i];
            if (nb < charge.MOLATOMS && pkaBasicType[nb][0] == 250) {
                return true;
            }
        }
        return false;
    }

    protected boolean isFuranLikeNbExist (int ara) {
        int c = 0;
        for (int i = 0; i < cHtab[ara].length; i++) {
            int nb = cHtab[ara][i];
            if (nb < charge.MOLATOMS && isArA(nb)) {
                if (getAtno(nb) == 8 || getAtno(nb) == 16) {
                    return true;
                }
            }
        }
        return false;
    }

    //simple bond conjugation
    protected boolean isRingEten (int a, int ri) {
        if (ri == -1) {return false;}
        if (isArA(a)) {return false;}
        if (pg.getCarboxy()[a] != -1) {return false;}
        if (isInRing[a] && isTheSameRing(ri, a)) {
            for (int i = 0; i < cHtab[a].length; i++) {
                int nb = cHtab[a][i];
                if (nb < mol.getAtomCount() && getBondType(a, nb) == 2 && !isTheSameRing(ri, nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires a double bond inside ring ri with carboxy code -1 on both ends.
     */
    private boolean isALiRingEten (int a, int ri) {
        if (ri == -1) {return false;}
        if (isArA(a)) {return false;}
        if (!isInRing[a]) {return false;}
        if (!isTheSameRing(ri, a)) {return false;}
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount() && isTheSameRing(ri, nb) && getBondType(a, nb) == 2) {
                if (pg.getCarboxy()[a] == -1 && pg.getCarboxy()[nb] == -1) {
                    return true;
                }
            }

        }

        return false;
    }

    protected boolean isDBBondedAtom (int n) {
        if (n == -1) return false;
        for (int i = 0; i < cHtab[n].length; i++) {
            int nb = cHtab[n][i];
            if (nb < mol.getAtomCount() && getBondType(n, nb) == 2) {
                return true;
            }
        }
        return false;
    }

    protected boolean isTheSameRing (int ri, int ai) {
        if (ri == -1) return false;

        for (int i = 0; i < nonAring[ri].length; i++) {
            if (nonAring[ri][i] == ai) {
                return true;
            }
        }
        return false;
    }

    protected boolean isTheSameAraRing (int ri, int ai) {
        if (ri == -1) return false;

        for (int i = 0; i < aAtoms[ri].length; i++) {
            if (aAtoms[ri][i] == ai) {
                return true;
            }
        }
        return false;
    }

    private boolean isTheSameMesomerRing (int ra, int ax) {
        int[] ri = charge.findLargestAraRingInfo(ax);
        if (isTheSameAraRing(ri[0], ra)) {
            return true;
        }
        return false;
    }

    private boolean isCommonAraAtomExist (int ri1, int ri2) {
        for (int i = 0; i < aAtoms[ri1].length; i++) {
            int ai = aAtoms[ri1][i];
            int j = 0;
            while (j < aAtoms[ri2].length) {
                if (aAtoms[ri2][j] == ai) {
                    return true;
                }
                j++;
            }

        }
        return false;
    }

    /**
     * Returns the smallest-ring index of the first in-ring neighbour, or -1 if there is none.
     */
    protected int isRingKeto (int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount() && isInRing[nb]) {
                return charge.getRings().getSmallestRingIndex(nb);
            }
        }
        return -1;
    }

    /**
     * The centre and all four neighbours must be carbons with carboxy code -1. Any neighbour index
     * at or above the atom count rejects the group.
     */
    protected boolean isTertButylGroup (int a) {
        if (pg.getCarboxy()[a] == -1 && getAtno(a) == 6 && cHtab[a].length == 4) {
            for (int i = 0; i < cHtab[a].length; i++) {
                int nb = cHtab[a][i];
                if (nb >= mol.getAtomCount()) {return false;}
                if (getAtno(nb) != 6) {return false;}
                if (pg.getCarboxy()[nb] != -1) {return false;}
            }
            return true;
        }

        return false;
    }

    protected boolean isArAConnectHalogen (int atom) {
        // Only the first neighbour is checked, which covers a singly bonded atom.
        if (isArA(cHtab[atom][0])) {return true;}
        return false;
    }

    //smallest distance among the atom and the non-oxygen members of its polar group: {distance, 12 for C / 14 for N, closest atom}
    protected int[] findClosestGroupDist (int atom) {
        int[] info = new int[]{0,0,-1};
        info[0] = dist[atom];
        if (getAtno(atom) == 6) {
            info[1] = 12;
        }
        else if (isNitrogen(atom)) {
            info[1] = 14;
        }
        if (isInRing[atom]) {
            info[2] = atom;
        }

        int gInd = pg.getGroupIndex()[atom];
        for (int w = 0; w < pg.getGroups()[gInd].length; w++) {
            int a = pg.getGroups()[gInd][w];
            int atno = getAtno(a);

            if (atno == 8) {continue;}
            if (a == atom) {continue;}
            if (dist[a] == 0) {continue;}
            if (dist[a] < info[0]) {
                info[0] = dist[a];
                if (atno == 6) {
                    info[1] = 12;
                }
                else if (atno == 7) {
                    info[1] = 14;
                }
                info[2] = a;
            }
        }
        return info;
    }

    /**
     * Returns false as soon as a neighbour has two connections, carboxy code 2 and distance 3;
     * otherwise it returns true.
     */
    protected boolean isREster (int carbon) {
        for (int i = 0; i < cHtab[carbon].length; i++) {
            int nb = cHtab[carbon][i];
            if (nb < mol.getAtomCount() && cHtab[nb].length == 2 && pg.getCarboxy()[nb] == 2 && dist[nb] == 3){
                return false;
            }
        }
        return true;
    }

    private void setAnilinOrthoEffect (int anil, int alphaAtom) {
        int z = 0;
        for (int i = 0; i < cHtab[alphaAtom].length; i++) {
            int nb1 = cHtab[alphaAtom][i];
            if (nb1 != anil) {
                for (int j = 0; j < cHtab[nb1].length; j++) {
                    int nb2 = cHtab[nb1][j];
                    if (nb2 >= mol.getAtomCount()) {continue;}
                    if (nb2 == alphaAtom) {continue;}

                    int chg = atomArray[nb2].getCharge();
                    if (pkaBasicType[nb2][0] == 1 && chg == 0) {
                        // A neutral base of type 1 lowers both the aniline and that neighbour by
                        // 0.6.
                        cyanoInc[anil] += -0.6;
                        cyanoInc[nb2] += -0.6;
                    }
                    else if (pkaAcidType[nb2][0] == 0 && chg == 0) {
                        cyanoInc[anil] += 0.85;
                    }
                    else if (pg.getCarboxy()[nb2] == 1000 || pg.getCarboxy()[nb2] ==  900) {
                        if (getAtno(nb2) != 16) {
                            cyanoInc[anil] += 0.8;
                        }
                    }
                    else if (pg.getCarboxy()[nb2] == 1400 && getAtno(nb2) == 9) {
                        cyanoInc[anil] += 0.55;
                    }
                    // This check is independent of the else-if chain above, so one second
                    // neighbour can contribute two increments.
                    if (!isArA(nb2)) {
                        if (getAtno(nb2) == 6) {
                            if (cHtab[nb2].length == 4){
                                cyanoInc[anil] += -0.5;
                            }
                            else {
                                if (isHinderedAnilin(anil)) {
                                    int t = pg.getCarboxy()[nb2];
                                    if (t == 200 || t == 2 || t == 500 || t == 1) { 
                                        // z counts hits over all second neighbours of the alpha
                                        // atom: the first qualifying group adds 1.7 and each later
                                        // one adds 0.595.
                                        if (z == 0) {
                                            cyanoInc[anil] += 1.7;
                                            z++;
                                        }
                                        else {
                                            cyanoInc[anil] += .595; 
                                        }
                                    }
                                }
                            }
                        }
                        collectlogPHBond(nb2, anil);
                    }
                }
            }
        }
    }

    private boolean isHinderedAnilin (int anil) {
        int subBaseType = pkaBasicType[anil][1];
        int baseType = pkaBasicType[anil][0];
        int aat = pkaBasicType[anil][3];
        // Hindered means column 3 is 3, base type is 1 and the subtype is -1.
        if (aat == 3 && baseType == 1 && subBaseType == -1) {
            return true;
        }
        return false;
    }

    /**
     * Adds to the existing hCount, which is not reset here, so it should be called once per amine.
     */
    private void setAminHCount (int amin){
        for (int j = 0; j < cHtab[amin].length; j++) {
            int nb = cHtab[amin][j];
            if (getAtno(nb) == 1) {
                hCount[amin]++;
            }
        }
    }

    private void setHBond3 (int ArN) {
        boolean pyrazineType = false;
        boolean pyrimidin = false;
        boolean etherInteraction = false;
        boolean tautomerN = false;
        boolean orthoTautomer = false;
        boolean SHtautomer = false;
        boolean SHInc = false;

        int esterCount = 0;
        int paraOH = -1;
        int ror = 0;
        int riN = charge.getRings().findSmallestAraRing(ArN);

        boolean qr = false;
        int Quinoline = 122;
        int Acridine = 600;
        // qr is set by either the quinoline subtype in column 1 or the acridine type in column 0.
        if (pkaBasicType[ArN][1] == Quinoline || pkaBasicType[ArN][0] == Acridine){
                qr = true;

        }

        // increments by topological distance from the aromatic nitrogen
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            double chg = atomArray[a].getCharge();
            if (dist[a] == 5) {
                int baseType = pkaBasicType[a][0];
                if (pg.getCarboxy()[a] == 1820) {
                    cyanoInc[ArN] += -0.6;
                }
                if (baseType == 1000) {
                    cyanoInc[ArN] += -0.75;
                }
                else if (baseType == 3) {
                    cyanoInc[ArN] += -0.75;
                }
                else if (baseType == 6) {
                    cyanoInc[ArN] += -0.75;
                }
            }
            else if (dist[a] == 4) {
                int acidType = pkaAcidType[a][5];
                int baseType = pkaBasicType[a][0];
                if (pg.getCarboxy()[a] == 1820) {
                    // For quinoline or acridine types, the 1820 group gives the full -3.0 only
                    // when one of its aromatic neighbours lies in the nitrogen's ring. Otherwise
                    // it gives -0.6, while every other ring nitrogen always gets -3.0.
                    if (qr) {
                        if (isParaPos(a, riN)) {
                            cyanoInc[ArN] += -3.0;
                        }
                        else {
                            cyanoInc[ArN] += -0.6;
                        }
                    }
                    else {
                        cyanoInc[ArN] += -3.0;
                    }

                }
                if (acidType == 1 || acidType == 3) {
                    if (pkaAcidType[a][0] == 0) {
                        int riOH = charge.getRings().findSmallestAraRing(pkaAcidType[a][1]);
                        // Only an OH or SH whose attached atom sits in the same smallest aromatic
                        // ring as the nitrogen counts. Its index is kept in paraOH for the
                        // tautomer corrections after the loop.
                        if (riOH == riN) {
                            paraOH = a;
                            if (acidType == 3) {
                                cyanoInc[ArN] += -1.0;
                                SHInc = true;
                                SHtautomer = true;
                            }
                            else {
                                tautomerN = true;
                            }
                        }
                    }
                }
                else if (baseType == 1000) {
                    cyanoInc[ArN] += -1.0;
                }
                else if (baseType == 3) {
                    cyanoInc[ArN] += -1.0;
                }
                else if (baseType == 6) {
                    cyanoInc[ArN] += -0.7;
                }
                else if (baseType == 1 && isDiAra(a, true) && isDiHAra(a)) {
                    cyanoInc[ArN] += -1.5;
                }
            }

            else if (dist[a] == 3) {
                if (pkaAcidType[a][5] == 1) {
                    if (pkaAcidType[a][0] == 1 && chg == 0) {
                        hbondType[ArN] = 700;
                        hbondCounterAtom[ArN] = a;
                    }
                    else if (pkaAcidType[a][0] == 5) {
                        // This group adds 3.85 only when the nitrogen's base value is below -2.5.
                        if (mpk0[ArN] < -2.5) {
                            cyanoInc[ArN] += 3.85;
                        }
                    }
                    else if (pkaAcidType[a][0] == -2) {
                        cyanoInc[ArN] += .9;
                    }
                }
                if (pkaAcidType[a][5] == 3 && pkaAcidType[a][0] == -2) {
                    cyanoInc[ArN] += 0.65;
                }
                if (pkaAcidType[a][5] == 2 && (pkaAcidType[a][0] == 1 || pkaAcidType[a][0] == 2)) {
                    int alpha = pkaAcidType[a][1];
                    if (isTheSameAraRing(riN, alpha)) {
                        cyanoInc[ArN] += -1.7;
                    }
                }
            }
            else if (dist[a] == 2) {
                int baseType = pkaBasicType[a][0];
                if (pg.getCarboxy()[a] == 1820) {
                    cyanoInc[ArN] += -0.6;
                }
                if (pkaAcidType[a][5] == 2) {
                    if (pkaAcidType[a][0] == 4) {
                        double inc = getArNInc(a);
                        // A zero from getArNInc means no matching neighbour was found, so the
                        // default 1.3 is used instead.
                        if (inc == 0) {
                            cyanoInc[ArN] += 1.3;
                        }
                        else {
                            cyanoInc[ArN] += inc;
                        }
                    }
                    else if (pkaAcidType[a][0] == 2 || pkaAcidType[a][0] == 6) {
                        cyanoInc[ArN] += getArNInc(a);
                    }
                    else if (pkaAcidType[a][0] == 0) {
                        cyanoInc[ArN] += -0.9;
                    }
                }
                if ((pkaAcidType[a][5] == 1 || pkaAcidType[a][5] == 3) && pkaAcidType[a][0] == 0) {
                    // The ortho tautomer is considered only when the nitrogen's base value exceeds
                    // 3.0.
                    if (mpk0[ArN] > 3.0) {
                        tautomerN = true;
                        orthoTautomer = true;
                        if (pkaAcidType[a][5] == 3) {
                            SHtautomer = true;
                        }
                    }
                }

                if (pg.getCarboxy()[a] == 2) {
                    // The first ester at distance 2 adds 2.4 and every later one adds 4.0, so two
                    // esters add 6.4 in total.
                    cyanoInc[ArN] += esterCount == 0 ? 2.4 : 4.0;
                    esterCount++;
                }
                else if (pg.getCarboxy()[a] == 1000 || pg.getCarboxy()[a] ==  1100) {
                    // The first ether-type group adds 0.2 for sulfur or 0.7 otherwise and sets
                    // etherInteraction. Each later one adds 1.5 and clears the flag, so the
                    // pyrimidine bonus below applies only with exactly one such group.
                    if (ror == 0) {
                        if (isSOR(a)) {
                            cyanoInc[ArN] += 0.2;
                        }
                        else {
                            cyanoInc[ArN] += 0.7;
                        }
                        etherInteraction = true;
                    }
                    else {
                        cyanoInc[ArN] += 1.5;
                        etherInteraction = false;
                    }

                    ror++;
                }
                if (isNitrogen(a)) {
                    if (isArA(a)) {
                        if (cHtab[a].length == 2) {
                            pyrimidin = true;
                        }
                        else if (cHtab[a].length == 3) {
                            cyanoInc[ArN] += -0.9;
                        }
                    }
                    else if (baseType == 1 && isDiAra(a, true)) {
                        // The increment is piecewise linear in r. For r = -0.2 it is 0.1086 + 0.65
                        // = 0.7586, and for r = 0.05 it is -0.4705 + 0.51 = 0.0395. The two pieces
                        // do not meet at zero (0.65 against 0.51).
                        double r = getBondCharge2(a) + Qsum[a];
                        if (r < 0) {
                            cyanoInc[ArN] += -0.543 * (r) + 0.65;
                        }
                        else {
                            cyanoInc[ArN] += -9.41 * r + 0.51;
                        }
                    }
                    else {
                        double inc = getArNInc(a);
                        cyanoInc[ArN] += inc;
                    }
                }
                if (getAza(a) != -1 && !isArA(a) && pg.getCarboxy()[a] == -1) {
                    cyanoInc[ArN] += 2.0;
                }
                if (pg.getCarboxy()[a] == 200) {
                    cyanoInc[ArN] += 1.0;
                }
            }
            else if (dist[a] == 1) {
                // An aromatic atom at distance 1 with exactly two connections marks the ring as
                // pyrazine type. This suppresses the OH/SH corrections after the loop.
                if (isArA(a)) {
                    if (cHtab[a].length == 2) {
                        pyrazineType = true;
                    }
                }
            }
        }

        if (pyrimidin && etherInteraction) {
            cyanoInc[ArN] += 1.4;
        }
        // These corrections depend on flags gathered over the whole sphere, so they must run after
        // the loop and not inside it.
        if (tautomerN) {
            if (SHtautomer) {
                // The SH tautomer correction is linear in the ring nitrogen's charge sum; for
                // example, Qsum = -0.1 gives 43.21 * -0.1 + 7.35 = 3.029.
                cyanoInc[ArN] += 43.21 * Qsum[ArN] + 7.35;
                if (!orthoTautomer) {
                    cyanoInc[paraOH] += 3.1;
                }
                else {
                    if (paraOH != -1 && !pyrazineType) {
                        cyanoInc[paraOH] -= 1.0;
                    }
                }
            }
            else {
                // The OH tautomer uses a flatter line; for example, Qsum = -0.1 gives 30.769 *
                // -0.1 + 4.865 = 1.7881.
                cyanoInc[ArN] += 30.769 * Qsum[ArN] + 4.865;
                if (!orthoTautomer) {
                    cyanoInc[paraOH] += 2.1;
                }
                else {
                    if (paraOH != -1 && !pyrazineType) {
                        cyanoInc[paraOH] -= 1.5;
                    }
                }
            }
            
        }
        else {
            // Without a tautomer, a ring OH or SH found at distance 4 is lowered by 1.9, unless
            // the SH increment was already applied or a pyrazine-type neighbour was seen.
            if (paraOH != -1) {
                if (!SHInc && !pyrazineType) {
                    cyanoInc[paraOH] -= 1.9;
                }
            }
        }
    }

    private boolean isDiHAra (int a) {
        // Checks only the rings recorded in actAraIndx[0] and actAraIndx[1]. Both must contain a
        // heteroatom for this to return true.
        int y = actAraIndx[0];
        if (getHeteroCount(y) != 0) {
            y = actAraIndx[1];
            if (getHeteroCount(y) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isParaPos (int a, int riN) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb2 = cHtab[a][i];
            if (nb2 >= mol.getAtomCount()) {continue;}
            // a counts as para when one of its neighbours is aromatic and belongs to ring riN.
            if (isArA(nb2) && isTheSameAraRing(riN, nb2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the increment for the first neighbour, in cHtab order, whose group code matches. A
     * neighbour of base type 1000 lowers that neighbour's own increment by 1.0 and yields 0, so
     * each call repeats that side effect.
     */
    private double getArNInc (int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb >= mol.getAtomCount()) {continue;}
            if (pg.getCarboxy()[nb] == 100) {
                return -4.5;
            }
            else if (pg.getCarboxy()[nb] == 1200) {
                return -2.5;
            }
            else if (pg.getCarboxy()[nb] == 400) {
                return -3.5;
            }
            else if (pg.getCarboxy()[nb] == 800) {
                return -3.0;
            }
            else if (pkaBasicType[nb][0] == 1000) {
                cyanoInc[nb] += -1.0;
                return 0;
            }
        }
        return 0;
    }

    private boolean isSOR (int atom) {
        int protonCount = atomArray[atom].getAtno();
        if (protonCount == 16) {
            return true;

        }
        return false;
    }

    // lowers the increment for each semi-aromatic ring fused to the aromatic ring
    private void setSemiAraInc (int ai, int rIndx) {
        for (int i = 0; i < aAtoms[rIndx].length; i++) {
            int ra = aAtoms[rIndx][i];
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                if (nb >= mol.getAtomCount()) {continue;}
                if (isArA(nb)) {continue;}
                if (!isInRing[nb]) {continue;}
                int ind = charge.getRings().getSmallestRingIndex(nb);
                int y = charge.isSemiAromaticRing(ind);
                if (y == 100 || y == 200) {
                    if (!isTheSameRing(ind, ra) && pg.getCarboxy()[nb] != 200) {
                        cyanoInc[ai] -= 2.0;
                    }
                }
            }
        }
    }

    private void setOrthoAnilin (int n) {
        double inc = 0;
        int baseT = pkaBasicType[n][0];
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if (dist[a] == 2) {
                int baseType = pkaBasicType[a][0];
                if (baseType == 1 && isDiAra(a, true) && isRightN(n, a)) {
                    double r = getBondCharge2(a) + Qsum[a];
                    // inc stays 0 unless the nitrogen itself is type 200; otherwise the same
                    // piecewise formula as in setHBond3 is shifted up by 0.35.
                    if (baseT == 200) {
                        inc = .35;
                    }
                    if (r < 0) {
                        cyanoInc[n] += -0.543 * (r) + 0.65 + inc;
                    }
                    else {
                        cyanoInc[n] += -9.41 * r + 0.51 + inc;
                    }
                }
            }
        }
    }

	private void setAzaInc(int atom, int ri) {
		int chg;
		int sa;
		for(int i = 0; i < sphereSize; i++) {
			sa = sphere[i];
			// 2 kotes tavolsagu szubsztituensek
			if(dist[sa] == 2) {
				chg = atomArray[sa].getCharge();
				if(pg.getCarboxy()[sa] == 1) {
					if(getAtno(sa) != 6) {
						if(getAtno(sa) == 16) {
							cyanoInc[atom] -= 2.2;
						}
					}
				} else
					if(pg.getCarboxy()[sa] == 200 ||
						 pg.getCarboxy()[sa] == 500
						) {
						if(getAtno(sa) == 6) {
							cyanoInc[atom] -= 0.8;
						} else {
							cyanoInc[atom] -= 1.27;
						}
				} else
					if(pg.getCarboxy()[sa] == 1300 || pg.getCarboxy()[sa] == 400) {
						cyanoInc[atom] -= 2.2;
				} else
					if(pg.getCarboxy()[sa] == 1820) {
						cyanoInc[atom] -= 1.6;
				} else
					if(pkaBasicType[sa][3] == 1 && chg == 0) {
						if(getAtno(sa) == 7) {
							cyanoInc[atom] += 1.7;
					}
				} else if(pkaBasicType[sa][3] == 2 &&  chg == 0) {
						if(getAtno(sa) == 7 && !isArA(sa)) {
							cyanoInc[atom] += 0.7;
					}
				} else
					if(isNitrogen(sa) && isCrossArA(sa)) {
						cyanoInc[atom] += 1.67;
				}
			// 3 kotes tavolsagu szubsztituensek
			} else if(dist[sa] == 3) {
				chg = atomArray[sa].getCharge();
				if(pg.getCarboxy()[sa] == 1300 || pg.getCarboxy()[sa] == 400) {
					if(getAtno(sa) == 6 || isNitrogen(sa)) {
						cyanoInc[atom] -= 0.7;
					}
				} else
					if(getAtno(sa) == 7) {
						if(isArA(sa)) {
							if((pkaBasicType[sa][0] == 500 || pkaBasicType[sa][0] == 600) && chg == 0 ) {
								int ind = charge.getRings().findSmallestAraRing(atom);
								if(isTheSameAraRing(ind, sa)) {
									cyanoInc[atom] -= 2.7;
								} else
									if(isCommonAraAtomExist(ri, ind))
										cyanoInc[atom] -= 2.0;
									else
										cyanoInc[atom] -= 0.0;
							}
						} else if(sAra[sa] == 1 && pkaAcidType[sa][0] < 0 && chg == 0) {
							cyanoInc[atom] += 1.0;
						}
				}
			}
			if(getAtno(sa) == 6) {
				chg = atomArray[sa].getCharge();
				// This runs separately from the distance 2 and 3 chain above, so one carbon can
				// contribute twice. For mpk0 below 11 the subtracted term stays above 0.95; mpk0 =
				// 5 subtracts 3.44 - 1.13 = 2.31.
				if(!NbAtom(atom, sa) && pkaAcidType[sa][0] >= 0 && chg == 0 && mpk0[sa] != 0 && mpk0[sa] < 11 &&
						(dist[sa] == 3 || dist[sa] == 2)) {
					cyanoInc[atom] -= -0.226 * mpk0[sa] + 3.44;
				}
			}

		}
	}

	private boolean isRightN(int n, int anilN) {
		if(getAza(n) != -1) {
			return true;
		} else
			for(int i = 0; i < cHtab[n].length; i++) {
				int nb = cHtab[n][i];
				if( mol.getAtom(nb).getAtno() != 6) {
					return true;
				}
				if( nb < mol.getAtomCount() && isResN(nb, n, anilN)) {
					return true;
				}
			}
		return false;
	}

	private boolean isResN(int nb, int n, int anilN) {
		int an = 0;
		int ar = 0;

		for(int i = 0; i < cHtab[nb].length; i++) {
			int nnb = cHtab[nb][i];
			if(nnb < mol.getAtomCount() && nnb != n) {
				// This needs both an anilN neighbor and an aromatic non-carbon neighbor, with n
				// excluded.
				if(nnb == anilN) {
					an++;
				}
				if(isArA(nnb ) && mol.getAtom(nnb).getAtno() != 6) {
					ar++;
				}
			}
		}
		if(an != 0 && ar != 0) {
			return true;
		} else
			return false;
	}

	private boolean isDiAra(int a, boolean store) {
		int count = 0;
		// The array is replaced on every call, so earlier stored indices are lost even when store
		// is false. Two slots are enough because the loop returns at the second aromatic neighbor.
		actAraIndx = new int[2];

		for(int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			if(nb < mol.getAtomCount() && isArA(nb)) {
				if(store) {
					actAraIndx[count] = nb;
				}
				if(++count >= 2) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean NbAtom(int atom, int a) {
		for(int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			// Neighbor indices at or above the atom count are never treated as atoms of mol.
			if(nb < mol.getAtomCount() && a == nb) {
				return true;
			}
		}
		return false;
	}

/* Semleges aromas atom, amely harom aromas kotessel kapcsolodik */
	protected boolean isCrossArA(int ai) {
		if(!isArA(ai )) {
			return false;
		}
		int count = 0;
		for(int i = 0; i < cHtab[ai].length; i++) {
			int nb = cHtab[ai][i];
			if(nb < mol.getAtomCount() && isArA(nb) && getBondType(nb, ai) == 4) {
				count++;
			}
		}
		// This needs exactly three aromatic (type 4) bonds to aromatic neighbors and zero charge.
		if(count == 3 && atomArray[ai].getCharge() == 0) {
			return true;
		} else
			return false;
	}

	private void setHaloCorrection(int atom) {
		int haloCount = 0;
		int sa;
		for(int i = 0; i < sphereSize; i++) {
			sa = sphere[i];
			if(pg.getCarboxy()[sa] == 400) {
				int atno = getAtno(sa);
				if(atno == 6) {
					if(dist[sa] < 9) {
						// This is quadratic in distance: d = 2 gives about -0.16, d = 3 about
						// -0.76, and d = 5 about -1.27.
						cyanoInc[atom] += (0.1143 * dist[sa] * dist[sa] - 1.1714 * dist[sa] + 1.7286);
					} else {
						cyanoInc[atom] -= 0.1;
					}
				}
			}
			if(dist[sa] >= 3) {
				int atno = getAtno(sa);
				if(atno == 9 || atno == 17) {
					haloCount++;
				} else
					if(atno == 35 || atno == 53) {
						cyanoInc[atom] -= 1.0 / dist[sa];
					}
			}
		}
		// The count term levels off: 1, 2, 3 and 4 halogens add 0.4, 0.7, 0.9 and 1.0.
		cyanoInc[atom] += -0.05 * haloCount * haloCount + 0.45 * haloCount;
	}

	private void setCONHHaloCorrection(int atom, int shift) {
		int haloCount = 0;
		double sum = 0;
		int t = 0;
		boolean halo;
		double d = 0;
		for(int i = 0; i < sphereSize; i++) {
			int sa = sphere[i];
			halo = false;
			if(pg.getCarboxy()[sa] == 1400) {
				haloCount++;
				halo = true;
			}
			// shift moves every distance; atoms with d below 1 only enter through haloCount.
			d = dist[sa] + shift;
			if(d == 1) {
				if(halo) {
					sum -= 1.5;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 2.5;
					}
			} else if(d == 2) {
				if(halo) {
					sum -= 1.5 / d;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 1.5 / d;
					} else
						if(pg.getCarboxy()[sa] == 1000) {
							if(pg.getGroupProperty()[sa] == 3700) {
								sum -= 2.0;
							}
					} else
						if(pg.getCarboxy()[sa] == 2000) {
							sum -= 1.5;
					} else
						if(pg.getCarboxy()[sa] == 2100) {
							sum -= 1.0;
					}
			} else if(d == 3) {
				if(halo) {
					sum -= 1.1;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 1.2 / d;
					}
			} else if(d == 4) {
				if(halo) {
					sum -= 0.6;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 0.5 / d;
					}
			} else if(d > 4) {
				if(halo) {
					sum -= 0.25;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 0.1 / d;
				}
			}
		}
		// This is the same count term as in setHaloCorrection, and type-1400 atoms count here at
		// any distance.
		sum += -0.05 * haloCount * haloCount + 0.45 * haloCount;
		if(isHydrazideNHAcid(atom)) {
			// With a type-1820 neighbor only a third of the sum is applied.
			cyanoInc[atom] += sum / 3;
		} else {
			cyanoInc[atom] += sum;
		}
	}

	private void setHeteroSemiAraCorrection(int ai) {
		int ri = pkaAcidType[ai][8];
		// A value of -1 in slot 8 means no ring, and then no correction is applied.
		if(ri == -1) {
			return;
		}
		if(pg.getGroupProperty()[ai] == 309) {
			cyanoInc[ai] -= 3.8;
		}
		// a gyuru tobbi, nem pirrolszeru nitrogenje
		for(int i = 0; i < nonAring[ri].length; i++) {
			int ra = nonAring[ri][i];
			if(getAtno(ra) == 7 && ra != ai && !isPyrroleLike(ra)) {
				cyanoInc[ai] -= 1.0;
			}
		}
	}

	private boolean isHydrazideNHAcid(int ai) {
		for(int i = 0; i < cHtab[ai].length; i++) {
			int nb = cHtab[ai][i];
			if(nb < mol.getAtomCount() && pg.getCarboxy()[nb] == 1820) {
				return true;
			}
		}
		return false;
	}

	private int getKetoRoot(int nh) {
		int gi = pg.getGroupIndex()[nh];
		for(int i = 0; i < cHtab[nh].length; i++) {
			int nb = cHtab[nh][i];
			if(nb < mol.getAtomCount() && pg.getGroupIndex()[nb] == gi) {
				return nb;
			}
		}
		// A return of 0 on no match cannot be told apart from atom 0.
		return 0;
	}

	/** 3 kotes tavolsagu amin nitrogennel kepzett H-hid jelolese */
	private void setAlphaAminInc(int ai) {
		int sa;
		int chg;
		boolean is1, is2, is3;
		for(int i = 0; i < sphereSize; i++) {
			sa = sphere[i];
			if(dist[sa] == 3) {
				chg = atomArray[sa].getCharge();
				if(chg == 0) {
					is1 = pkaBasicType[sa][0] == 1000 || pkaBasicType[sa][0] == 1;
					is2 = pkaBasicType[sa][3] == 2;
					is3 = pkaBasicType[sa][3] == 3;
					if(is1 & is3) {
						hbondType[sa] = 600;
						// For the partner atom this slot is a counter; for ai it stores the
						// partner index, and the last matching sa in sphere order wins.
						hbondCounterAtom[sa]++;
						hbondType[ai] = 600;
						hbondCounterAtom[ai] = sa;
					} else if(is1 & is2) {
						hbondType[sa] = 600;
						hbondCounterAtom[sa]++;
						hbondType[ai] = 600;
						hbondCounterAtom[ai] = sa;
	
					} else
							if(pkaBasicType[sa][0] == 1000 && pkaBasicType[sa][3] == 1) {
							hbondType[sa] = 600;
							hbondCounterAtom[sa]++;
							hbondType[ai] = 600;
							hbondCounterAtom[ai] = sa;
					}
				} else if(chg == 1) {
					if(isHExist(sa)) {
						hbondType[ai] = 600;
						hbondCounterAtom[ai] = sa;
					}
				}
			}
		}
	}

	private boolean setArKetoHBond(int beta, int oh) {
		if(!isInRing[beta])
			return false;
		for(int i = 0; i < cHtab[beta].length; i++) {
			int nb = cHtab[beta][i];
			if(nb < mol.getAtomCount() && pg.getCarboxy()[nb] == 1 && isInRing[nb]) {
				for(int j = 0; j < cHtab[nb].length; j++) {
					int nnb = cHtab[nb][j];
					if(nnb < mol.getAtomCount() && isArA(nnb )) {
						// The 2.3 is added at most once, because the first match returns.
						cyanoInc[oh] += 2.3;
						return true;
					}
				}
			}
		}
		return false;
	}

	// orto szubsztituensek hatasa a savas csoportra
	private void setOrthoEffect(int cooh, int aAtom) {
		int no2Count = 0;
		int aminCount = 0;
		for(int i = 0; i < cHtab[aAtom].length; i++) {
			int nb1 = cHtab[aAtom][i];
			// Only neighbors of aAtom other than cooh are scanned, and then their neighbors except
			// aAtom.
			if(nb1 == cooh)
				continue;
			for(int j = 0; j < cHtab[nb1].length; j++) {
				int nb2 = cHtab[nb1][j];
				if(nb2 < mol.getAtomCount() & nb2 != aAtom) {
					if(getAtno(nb2) == 9) {
						cyanoInc[cooh] += 1;
					} else if(getAtno(nb2) == 8) {
						if(pg.getCarboxy()[nb2] == 1000 || pg.getCarboxy()[nb2] == 1100) {
							cyanoInc[cooh] += 0.85;
						} else if(pg.getCarboxy()[nb2] == 2) {
							cyanoInc[cooh] += 0.75;
						}
					} else if(getAtno(nb2) == 6) {
						if(pg.getCarboxy()[nb2] == 2) {
							cyanoInc[cooh] += 0.35;
						} else if(pg.getCarboxy()[nb2] == 200) {
							cyanoInc[cooh] += 0.7;
						} else if(pg.getCarboxy()[nb2] == 1) {
							if(isAraKeto(nb2)) {
								cyanoInc[cooh] += -8.6085 * Qsum[nb2] + 1.0257;
							} else {
								cyanoInc[cooh] += 1.0; 
							}
						} else if(hconj[nb2] == 1 && !isInRing[nb2]) {
							cyanoInc[cooh] += -0.2;
						}
					} else if(isNitrogen(nb2)) {
						if(pg.getCarboxy()[nb2] == 1300) {
							no2Count++;
							// The first match adds 0.5 and each later one adds 0.9.
							cyanoInc[cooh] += no2Count == 1 ? 0.5 : 0.9;
						} else if(pg.getCarboxy()[nb2] == 500) {
							cyanoInc[cooh] += 0.3;
						} else if(pkaBasicType[nb2][0] == 1 && atomArray[nb2].getCharge() == 0) {
							aminCount++;
							// The increment scales with charge: Qsum = -0.1 adds 0.556 on the
							// first amine and 0.39 on later ones.
							cyanoInc[cooh] += aminCount == 1 ? -5.5594 * Qsum[nb2] : -3.9 * Qsum[nb2];
						}
					}
				}
			}
		}
	}

	private void setPMOEffect(int atom, int abAtom) {
		
		int beta = pkaAcidType[atom][4];
		// The loop below reads dist and sphere as measured from beta within 5 bonds, not from the
		// caller's atom.
		getAtomDistances(beta, 5);
		int ri = charge.getRings().findSmallestAraRing(abAtom);
		int sa, t;
		int chg;
		boolean commonRing;
		for(int i = 0; i < sphereSize; i++) {
			sa = sphere[i];
			chg = atomArray[sa].getCharge();
			commonRing = false;
			t = pg.getCarboxy()[sa];
			// Type-1400 atoms count only when a neighbor lies in ring ri; all other atoms go to
			// the charged ring-nitrogen test.
			if(t == 1400) {
				for(int m = 0; !commonRing && m < cHtab[sa].length; m++) {
					if(isArA(cHtab[sa][m ]) && isTheSameAraRing(ri, cHtab[sa][m])) {
						commonRing = true;
					}
				}
				if(commonRing) {
					if(dist[sa] == 3) {
						if(getAtno(sa) == 9) {
							cyanoInc[atom] += 1.35;
						} else {
							cyanoInc[atom] += 0.85;
						}
					} else
						if(dist[sa] == 4) {
							cyanoInc[atom] += 0.75;
						}
				}
			} else
				if((dist[sa] == 4 || dist[sa] == 2 || dist[sa] == 3) && isArA(sa) && isTheSameAraRing(ri, sa) && getAtno(sa) == 7 && chg == 1 &&
					!isImphExist(sa)) {
					if(dist[sa] == 2) {
						cyanoInc[atom] += 2.5;
					} else
						if(dist[sa] == 3) {
							cyanoInc[atom] += 1;
					} else {
						cyanoInc[atom] += -1.1;
					}
			}
		}
	}

	private boolean isImphExist(int atom) {
		for(int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			// Any neighbor index at or past the atom count makes this true.
			if(nb >= mol.getAtomCount()) {
				return true;
			}
		}
		return false;
	}

	private void setParaMeataEffect(int atom, int abAtom) {
		// From here on, dist and sphere refer to abAtom within 4 bonds.
		getAtomDistances(abAtom, 4);
		int[]rInfo = charge.findLargestRing(abAtom);
		int type = 0;
		int ring1 = rInfo[0];
		boolean find = false;
		boolean find2 = false;
		int basicType;
		int sa;
		for(int i = 0; i <  sphereSize; i++) {
			sa = sphere[i];
			if(dist[sa] == 4) {
				type = pg.getCarboxy()[sa];
				if(type == 1300 || type == 400) {
					for(int j = 0; j < cHtab[sa].length; j++) {
						if(isArA(cHtab[sa][j])) {
							rInfo = charge.findLargestRing(cHtab[sa][j]);
							int ring2 = rInfo[0];
							if(ring2 == ring1) {
								find = true;
							}
						}
					}
				}
			} else
				if(dist[sa] == 3) {
					basicType = pkaBasicType[sa][0];
					if(basicType == 1 && atomArray[sa].getCharge() == 0) { 
						find2 = false;
						// Once find is true this loop does not run, so later distance-3 amines add
						// nothing.
						for(int k = 0; !find && k < cHtab[sa].length; k++) {
							if(isArA(cHtab[sa][k])) {
								rInfo = charge.findLargestRing(cHtab[sa][k]);
								int ring2 = rInfo[0];
								if(ring2 == ring1) {
									find2 = true;
								}
							}
						}
						if(find2) {
							cyanoInc[atom] += 0.75;
						}
					}
				} else
				if(dist[sa] == 2) {
					if((pkaBasicType[sa][0] == 500 || pkaBasicType[sa][0] == 600) &&
						atomArray[sa].getCharge() == 0) {
						cyanoInc[atom] += 0.2;
					}
				}
			}
		// Once any distance-4 match is seen, find stays true, while type holds the group code of
		// the last distance-4 atom visited.
		if(find) {
			if(type == 1300) {
				cyanoInc[atom] -= 0.15;
			} else if(type == 400) {
				cyanoInc[atom] -= 0.4;
			}
		}
	}

	private boolean isAraKeto(int atom) {
		int cc = 0;
		for(int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if(nb < mol.getAtomCount() && isArA(nb)) {
				cc++;
			}
		}
		// Only exactly two aromatic neighbors qualify; three or more also fail.
		if(cc == 2) {
			return true;
		} else
			return false;
	}

    private void setParaMetaCorr(final int oh, final int abAtom) {
        int a, chg, k, i, j;

        // This refills the shared sphere, sphereSize and dist for atoms up to five bonds from oh.
        // The loop below reads them, and a later getAtomDistances call overwrites them.
        getAtomDistances(oh, 5);
        // Only the first entry of the ring info is used. An increment applies only when the
        // substituent's aromatic neighbour lies in this same ring.
        final int[] rInfo = charge.findLargestRing(abAtom);
        int ring1 = -1;
        ring1 = rInfo[0];

        for (i = 0; i < sphereSize; i++) {
            a = sphere[i];
            chg = atomArray[a].getCharge();
            if (dist[a] == 5) {

                if ((pkaBasicType[a][0] == 1) &&
                        (pkaBasicType[a][1] == -1) && (chg == 0)) {  //los atomok OK
                    // Every neighbour in the ring is tested, so a substituent bonded to two atoms
                    // of the ring adds its increment twice.
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                cyanoInc[oh] += -0.5;
                            }
                        }
                    }
                } else if (pg.getCarboxy()[a] == 200) {
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                cyanoInc[oh] += -0.4;
                            }
                        }
                    }
                } else if ((pg.getCarboxy()[a] == 1)) {
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                if (pg.getGroupProperty()[a] == 421) {
                                    cyanoInc[oh] += -1.0;
                                } else {
                                    cyanoInc[oh] += -0.5;
                                }
                            }
                        }
                    }

                } else if ((pg.getCarboxy()[a] == 1400)) {
                    // Only the first neighbour is checked for group 1400, at both distance 5 and
                    // distance 4.
                    if (isArA(cHtab[a][0])) {
                        if (isTheSameAraRing(ring1, cHtab[a][0])) {
                            cyanoInc[oh] += -0.3;
                        }
                    }


                } else if ((pg.getCarboxy()[a] == 1600) || (pg.getCarboxy()[a] == 1500)) {
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                cyanoInc[oh] += -0.5;
                            }
                        }
                    }
                } else {
                    if (isDBonded(a)) {
                        // Cis (2) and trans (3) both give -0.5. The fallback value 1 gives
                        // nothing.
                        int z = isCisOrTansEffect(a);
                        if (z == 2) {
                            cyanoInc[oh] -= 0.5;
                        }else if (z == 3) {
                            cyanoInc[oh] -= 0.5;
                        }
                    }

                }
            } else if (dist[a] == 4) {

                if ((pkaAcidType[a][0] == 0) && (pkaAcidType[a][5] == 1)
                        && (chg == 0)) {   //fenol  HOMS
                    if (isTheSameAraRing(ring1, pkaAcidType[a][1])
                    ) {
                        cyanoInc[oh] += 0.35;
                    }

                } else if ((pg.getCarboxy()[a] == 2)) {
                    //alipatic cooh benzoic acid
                    boolean find = false;
                    // The find flag stops the loop after the first increment, so each carboxy
                    // group adds at most once.
                    for (k = 0; (k < cHtab[a].length) && (!find); k++) { //ring +
                        if (isArA(cHtab[a][k])) {
                            if (isTheSameAraRing(ring1, cHtab[a][k])) {
                                if (sAra[a] == 1) {
                                    cyanoInc[oh] += -1.2;
                                    find = true;
                                } else {
                                    if ((getAtno(a) == 6) && !(isInRing[a])) {
                                        cyanoInc[oh] += 0.5;
                                        find = true;
                                    }
                                }
                            }
                        }
                    }
                } else if ((pg.getGroupType()[a] == 23)) {
//nitro
                    boolean find = false;
                    for (k = 0; (k < cHtab[a].length) && (!find); k++) { //ring +
                        if (isArA(cHtab[a][k])) {
                            if (isTheSameAraRing(ring1, cHtab[a][k])) {
                                if (sAra[a] == 1) {
                                    cyanoInc[oh] += -1.0;
                                } else {
                                    cyanoInc[oh] += 0.3;
                                }
                                find = true;
                            }
                        }

                    }
                } else if ((pg.getCarboxy()[a] == 1400)) {   //amid javítás
                    if (isArA(cHtab[a][0])) {
                        if (isTheSameAraRing(ring1, cHtab[a][0])) {
                            cyanoInc[oh] += -0.3;
                        }
                    }

                }
            } else if (dist[a] == 3) {
                if (hconj[a] == 1) { //diaril sav
                    int cc = 0;
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                // The neighbour count decides the step: 4 neighbours add 0.45, 3
                                // add 0.25, and other counts add nothing.
                                cc = getCaseCount(a);
                                if (cc == 4) {
                                    cyanoInc[oh] += 0.45;
                                } else if (cc == 3) {
                                    cyanoInc[oh] += 0.25;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private int isCisOrTansEffect(final int a2) {              //dicarbonsav
        int j, z;
        int a1 = -1;
        int a3 = -1;
        int a4 = -1;

        // Each scan keeps the last matching neighbour. Indices at or beyond the atom count are
        // skipped.
        for (j = 0; j < cHtab[a2].length; j++) {
            int nb = cHtab[a2][j];
            if ((nb < mol.getAtomCount()) && (isArA(nb))) {
                a1 = nb;
            }
        }
        for (j = 0; j < cHtab[a2].length; j++) {
            int nb = cHtab[a2][j];
            if ((nb < mol.getAtomCount()) && (getBondType(nb, a2) == 2)) {
                a3 = nb;
            }
        }
        if (a3 != -1) {
            for (j = 0; j < cHtab[a3].length; j++) {
                int nb = cHtab[a3][j];
                if ((nb < mol.getAtomCount()) && (isArA(nb))) {
                    a4 = nb;
                }
            }
        }

        // Both an aromatic neighbour of a2 and an aromatic neighbour across the double bond are
        // needed before the geometry is tested.
        if ((a4 != -1) && (a1 != -1)) {
            z = isCisorTrans(a1, a2, a3, a4);
            if (z == 2) {
                return 2;
            } else if (z == 3) {
                return 3;
            }
        }

        return 1;
    }

    private void setOrthoCorr(final int oh, final int a) {
        int L, nnb, i, j, beta, z;
        for (i = 0; i < cHtab[a].length; i++) {
            beta = cHtab[a][i];
            if (isArA(beta)) {
                L = cHtab[beta].length;
                // This adds 1.5 once for each aromatic neighbour beta that has a pyrrole-like
                // nitrogen.
                if (isPyrroleLikeNExist(beta)) {
                    cyanoInc[oh] += 1.5;
                }
                for (j = 0; j < L; j++) {
                    nnb = cHtab[beta][j];
                    if ((nnb != a) && (nnb < mol.getAtomCount())) {    //beta
                        // This runs for every atom two bonds from a (other than a itself), before
                        // the biphenol and ring checks.
                        setBenzylXH(nnb, oh);
                        // isBetaPhenolExist sets actAtom as a side effect. It must run before
                        // actAtom is copied into hbondCounterAtom.
                        if (isorthoBiphenol(nnb, beta)) {
                            hbondType[oh] = 200;
                            hbondCounterAtom[oh] = actAtom;
                        }
                        if (pg.getGroupProperty()[nnb] == 422) {
                            cyanoInc[oh] += 0.7;
                        } else if (getBondType(nnb, beta) == 4 &&
                                (getAtno(nnb) != 6)) {
                            z = getAtno(beta);
                            // Keyed on the element of beta: carbon adds nothing, oxygen subtracts
                            // 0.8, and any other element subtracts 2.7.
                            switch (z) {
                                case 6:
                                    break;
                                case 8:
                                    cyanoInc[oh] -= 0.8;
                                    break;
                                default:
                                    cyanoInc[oh] -= 2.7;  //fenolftalein
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void setSulfurIncrement(final int ai) {
        // Slot 10 holds a ring index, with -1 meaning no ring. Each sulfur in that ring subtracts
        // 2.0, so two sulfurs give -4.0.
        final int ri = pkaAcidType[ai][10];
        int ra;
        if (ri != -1) {
            for (int i = 0; i < aAtoms[ri].length; i++) {
                ra = aAtoms[ri][i];
                if (getAtno(ra) == 16) {
                    cyanoInc[ai] += -2.0;
                }
            }
        }
    }

    private void setRingEWDStrength(final int riIndex, final boolean aromatic) {
        if (aromatic) {
            calcAraRingEWDStrength(riIndex, true);
        } else {
            calcAraRingEWDStrength(riIndex, false);
        }
    }

    /**
     * Reads sphere and dist as left by the latest getAtomDistances call, which is not made here. A
     * cationic non-aromatic sulfur three bonds away gives -0.65, and at four bonds it gives -0.45.
     */
    private void setInductiveStrength(final int ai) {
        double sum = 0.0;

        for (int i = 0; i < sphereSize; i++) {
            final int a = sphere[i];
            final int chg = atomArray[a].getCharge();
            if ((dist[a] == 3) && (!isArA(a)) && (getAtno(a) == 16)) {
                sum += -0.2;
                if (chg > 0) {
                    sum += -0.45;
                }

            }
            if ((dist[a] == 4) && (!isArA(a)) && (getAtno(a) == 16)) {
                sum += -0.2;
                if (chg > 0) {
                    sum += -0.25;
                }

            }
        }
        cyanoInc[ai] += sum;
    }

    private void setAllRingEWDStrength() {
        // Aromatic rings are indexed through aAtoms and non-aromatic rings through nonAring. Each
        // index space is passed with its own flag.
        for (int i = 0; i < aAtoms.length; i++) {
            calcAraRingEWDStrength(i, true);
        }
        for (int i = 0; i < nonAring.length; i++) {
            calcAraRingEWDStrength(i, false);
        }
    }

    /**
     * Mean partial charge of the ring's carbons is compared with a reference value z. Since z is
     * negative, v = (z - avgChg) / z: avgChg = 0 gives v = 1, avgChg = z gives v = 0, and avgChg =
     * 2z gives v = -1. Only carbons are counted, so a ring index of -1 returns at once.
     */
    private void calcAraRingEWDStrength(final int ri, final boolean HuckelFlag) {
        int k = 0, ra;
        double avgChg = 0.0, sumChg = 0.0;
        if (ri == -1) {
            return;
        }
        final String t1 = "ALI";
        final String t2 = "DELOC";
        String p = "I";
        boolean isPiring = false;
        if (HuckelFlag) {
            k = 0;
            for (int i = 0; i < aAtoms[ri].length; i++) {
                ra = aAtoms[ri][i];
                if (getAtno(ra) == 6) {
                    avgChg += Qsum[ra];
                    k++;
                }
            }
            sumChg = avgChg;
            avgChg /= k;
        } else {
            k = 0;
            isPiring = true;
            for (int i = 0; i < nonAring[ri].length; i++) {
                ra = nonAring[ri][i];
                if (getAtno(ra) == 6) {
                    avgChg += Qsum[ra];
                    k++;
                }
                // A non-aromatic ring counts as delocalized only if every one of its atoms has
                // delocAble equal to 1. That switches the label from ALI/I to DELOC/M.
                if (delocAble[ra] != 1) {
                    isPiring = false;
                }

            }
            avgChg /= k;
        }

        String h = t1;
        if (isPiring) {
            h = t2;
        }

        String ewd = "";
        String ewdSign = "";
        // reference charges of the aromatic and of the non-aromatic ring
        final double z = HuckelFlag ? -0.06221225260119296 :
                -0.05327860298043687;

        // A v that falls exactly on a band edge (for example 1.4 or 0.95) matches no branch and
        // leaves g empty.
        final double v = (z - avgChg) / z;
        String g = "", t = "";
        if (HuckelFlag) {
            if (v > 1.4) {
                g = "Very Strong +M ara ring";
                t = "+MVSA";
            } else if ((v < 1.4) && (v > 0.95)) {
                g = "Strong +M ara ring";
                t = "+MSA";
            } else if ((v < 0.95) && (v > 0.45)) {
                g = "Medium +M ara ring";
                t = "+MMA";
            } else if ((v < 0.45) && (v > 0.25)) {
                g = "Weak +M ara ring";
                t = "+MWA";
            } else if ((v < 0.25) && (v > 0.0)) {
                g = "Very Weak +M ara ring";
                t = "+MVWA";
            } else if ((v < 0.0) && (v > -0.2)) {
                g = "Weak -M ara ring";
                t = "-MWA";
            } else if ((v < -0.2) && (v > -0.4)) {
                g = "Medium -M ara ring";
                t = "-MMA";
            } else if (v < -0.4) {
                g = "Strong -M ara ring";
                t = "-MSA";
            }
        } else {
            p = "I";
            if (h == "DELOC") {
                p = "M";
            }
            if (v > 1.0) {
                g = "Very Strong +" + p + " " + h + " ring";
                t = "+" + p + "VS" + h;
            } else if ((v < 1.0) && (v > 0.5)) {
                g = "Strong +" + p + h + "   ring";
                t = "+" + p + "S" + h;
            } else if ((v < 1) && (v > 0.5)) {
                g = "Medium +" + p + h + "   ring";
                t = "+" + p + "M" + h;
            } else if ((v < 0.5) && (v > 0.0)) {
                g = "Weak +I " + h + "   ring";
                t = "+" + p + "W" + h;
            } else if ((v < 0.5) && (v > 0)) {
                g = "Very Weak +" + p + h + "   ring";
                t = "+" + p + "VW" + h;
            } else if ((v < 0) && (v > -0.5)) {
                g = "Weak -" + p + h + "   ring";
                t = "-" + p + "W" + h;
            } else if ((v < -0.5) && (v > -1.0)) {
                g = "Medium -" + p + h + "   ring";
                t = "-" + p + "M" + h;
            } else if (v < -1.0) {
                g = "Strong -" + p + h + "   ring";
                t = "-" + p + "S" + h;
            }
        }

        // Only the label g and sumChg reach standard error. sumChg is set only for aromatic rings
        // and stays 0.0 for non-aromatic ones.
        System.err.println(g + " " + sumChg);
    }

    private boolean isorthoBiphenol(final int ra,final int beta) {
        if (getBond(ra, beta).getType() == 1) {
            if (isArA(ra)) {
                if (isBetaPhenolExist(ra, beta)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns on the first atom with acid type 0 that is two bonds from ra by a path not starting
     * at beta. That atom is left in actAtom.
     */
    private boolean isBetaPhenolExist(final int ra ,final int beta) {
        int j, k, nb, nnb, ac = mol.getAtomCount();
        for (j = 0; j < cHtab[ra].length; j++) {
            nb = cHtab[ra][j];
            if ((nb < ac) && (nb != beta)) {
                for (k = 0; k < cHtab[nb].length; k++) {
                    nnb = cHtab[nb][k];
                    if ((nnb < ac) && (pkaAcidType[nnb][0] == 0)) {
                        actAtom = nnb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void setBenzylXH(final int g,final int oh) {
        int j, nb, ri;
        boolean hbondedKeto;

        // Aromatic atoms get no benzylic correction.
        if (isArA(g)) {
            return;
        }


        hbondedKeto = isHBondedKeto(g);
        // A hydrogen-bonded keto group skips only the carbonyl increment. The neighbour loop below
        // still runs.
        if (!hbondedKeto) {
            if (pg.getCarboxy()[g] == 1) {
                if (isInRing[g]) {
                    ri = charge.getRings().getSmallestRingIndex(g);
                    // Ring size 5 adds 0.5 and size 6 or more adds 0.7. Smaller rings add nothing.
                    if (nonAring[ri].length == 5) {
                        cyanoInc[oh] += 0.5;
                    } else if (nonAring[ri].length >= 6) {
                        cyanoInc[oh] += 0.7;
                    }
                } else {
                    int y = isCarbonAldehyde(g);
                    if (y == 1) {
                        cyanoInc[oh] += 0.2;
                    } else if (y == 2) {
                        cyanoInc[oh] += 2.0;
                    }
                }
            }
        }

        for (j = 0; j < cHtab[g].length; j++) {  // x-h ++    piridin-metanol
            nb = cHtab[g][j];
            if ((nb < mol.getAtomCount())) {
                // This raises the neighbouring atom's own increment by 1.1 and lowers oh's
                // increment by 0.5.
                if (pkaBasicType[nb][0] == 1000) {
                    cyanoInc[nb] += 1.1;
                    cyanoInc[oh] += -0.5;  //piridine felemelese
                } else if (pg.getCarboxy()[nb] == 900) { //piridinol  TOMER1800
                    cyanoInc[oh] += 0.8;
                }

            }
        }

    }

    private int getCaseCount(final int a) {
        int nb, c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < mol.getAtomCount()) {
                c++;
            }
        }
        return c;
    }

    private void setSimplePhenol(final int alpha,final int oh) {
        int nb, ra;
        final int[] rInfo = charge.findLargestRing(alpha);
        final int ri = rInfo[0];    //alpha az oh atomnak!!!!

        // Only six-membered aromatic rings qualify.
        if (aAtoms[ri].length != 6) {
            return;
        }   //biciklusos , neaktromatikus
        for (int i = 0; i < aAtoms[ri].length; i++) {
            ra = aAtoms[ri][i];
            if (ra != alpha) {

                for (int j = 0; j < cHtab[ra].length; j++) {
                    nb = cHtab[ra][j];
                    if (nb < mol.getAtomCount()) {
                        if (!isArA(nb)) {
                            // Any non-aromatic substituent that is not a carbon with hconj 1
                            // cancels the whole increment. This includes the OH-bearing
                            // substituent on alpha.
                            if ((getAtno(nb) != 6) || (hconj[nb] != 1)) {
                                return;
                            }
                        }
                    }
                }
            }
        }
        cyanoInc[oh] += 0.48; //simple fenol
    }

    private void setEsterHbond(final int oh,final int aAtom) {
        int rorc = 0;
        int nb1, nb2, i, j;
        int rInd, size;
        boolean start = true;

        for (i = 0; i < cHtab[aAtom].length; i++) {
            nb1 = cHtab[aAtom][i];
            if (nb1 != oh) {
                for (j = 0; j < cHtab[nb1].length; j++) {
                    nb2 = cHtab[nb1][j];

                    if ((nb2 < mol.getAtomCount()) & (nb2 != aAtom)) {
                        if (pg.getCarboxy()[nb2] == 2) {     //amin felé eső ester cooh hatás
                            // The start flag caps this 2.0 at once per call, however many carboxy
                            // groups are found.
                            if (start) {
                                start = false;
                                logPHBondCounter++;
                                cyanoInc[oh] += 2.0;  //ASPIRIN EFFECT
                            }

                        } else if (pg.getCarboxy()[nb2] == 1000) {
                            if (isSOR(nb2)) {
                                cyanoInc[oh] += 0.3;
                            } else {
                                // rorc caps this 1.2 at once per call. Each isSOR match adds 0.3
                                // without a cap.
                                if (rorc == 0) {
                                    cyanoInc[oh] += 1.2;
                                    rorc++;
                                }
                            }
                        } else if ((pg.getCarboxy()[nb2] == 200) || (pg.getCarboxy()[nb2] == 300) || (pg.getCarboxy()[nb2] == 1)) {
                            //ester hidr effect
                            logPHBondCounter++;
                            if (pg.getCarboxy()[nb2] == 1) {     //amin felé eső ester
                                rInd = charge.getRings().getSmallestRingIndex(nb2);
                                if (rInd != -1) {
                                    size = nonAring[rInd].length;
                                    // A ring of size 6 gives -0.1 and larger rings give 0.2.
                                    // Smaller rings give nothing.
                                    if (size == 6) {
                                        cyanoInc[oh] += -0.1;
                                    } else if (size > 6) {
                                        cyanoInc[oh] += 0.2;
                                    }
                                } else {
                                    if (pg.getGroupProperty()[nb2] != 421) {
                                        cyanoInc[oh] += -1.0;
                                    }
                                }
                            }
                        } else {
                            // Halogens by atomic number: bromine and chlorine give -0.5, fluorine
                            // gives 0.5, iodine gives -0.3.
                            if (getAtno(nb2) == 35) {
                                cyanoInc[oh] += -0.5;
                            } else {
                                if (getAtno(nb2) == 17) {
                                    cyanoInc[oh] += -0.5;
                                } else {
                                    if (getAtno(nb2) == 9) {
                                        cyanoInc[oh] += 0.5;
                                    } else {
                                        if (getAtno(nb2) == 53) {
                                            cyanoInc[oh] += -0.3;
                                        }
                                    }
                                }
                            }
                        }

                    }

                }
            }
        }
    }

    private void sethBond1(final int atom,final int abAtom,final int acidType1) {
        int alphaAtom, betaAtom;
        int a, acidType2, bondOrder, k;
        int hbType = 0, h = 0;
        // This refills sphere and dist around atom, which replaces any earlier sphere.
        getAtomDistances(atom, 5);
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            acidType2 = pkaAcidType[a][0];
            final int chg = atomArray[a].getCharge();
            if (((acidType2 == 0) || (acidType2 == 1)) && (chg == 0)) { //neutral atom
                alphaAtom = pkaAcidType[a][1];
                betaAtom = pkaAcidType[a][2];
                // The alpha atom is preferred. The beta atom is used only when alpha is negative.
                k = (alphaAtom >= 0) ? alphaAtom : betaAtom;
                if (k >= 0) {
                    bondOrder = getBondType(abAtom, k);
                    if (bondOrder == 4) {
                        // The code depends on the pair of acid types: (0,1) and (1,0) give 210,
                        // (0,0) gives 230, (1,1) gives 300. Later atoms in the sphere overwrite
                        // earlier ones.
                        if ((acidType1 == 0) & (acidType2 == 1)
                        ) {         //meg kell vizsgalni hogy aromas e??
                            hbondType[atom] = 210;
                            hbondCounterAtom[atom] = a;
                        } else if ((acidType1 == 0) & (acidType2 == 0)) {
                            hbondType[atom] = 230;
                            hbondCounterAtom[atom] = a;
                        } else if ((acidType1 == 1) & (acidType2 == 0)) {
                            hbondType[atom] = 210;
                            hbondCounterAtom[atom] = a;
                        } else if ((acidType1 == 1) & (acidType2 == 1)) {
                            hbondType[atom] = 300;
                            hbondCounterAtom[atom] = a;
                        }

                        h++;
                    }
                }
            } else if ((acidType1 == 0) && (chg == 0)) {
                // Only reached for a neutral atom whose acid type is neither 0 nor 1, and only
                // when atom itself has type 0.
                if ((pkaAcidType[a][0] == 5) && (pkaAcidType[a][5] == 1)) {
                    final int k1 = pkaAcidType[a][2];
                    if (isConnected(abAtom, k1)) {
                        hbondType[atom] = 220;
                        hbondCounterAtom[atom] = a;
                    }
                }
            }
        }
    }

    private boolean isConnected(final int atom1,final int atom2) {
        for (int i = 0; i < cHtab[atom1].length; i++) {
            if (cHtab[atom1][i] == atom2) {
                return true;
            }
        }
        return false;
    }

    public void setBasicAtoms() {

	// This local int hides the Charge field for the whole method.
	int charge = 0;
	radicalBase = false;
	for (int i = 0; i < mol.getAtomCount(); i++) {

	    charge = atomArray[i].getCharge();

	    int rc = atomArray[i].getRadical();

	    int atno = getAtno(i);
	    
	    // Radical atoms that would otherwise be basic get no basic type; they only set
	    // radicalBase.
	    if (isAtomHasCoordinativeBond(i)) {
		// atoms with a coordinative bond are not treated as basic
	    } else {

		if (charge == 0) {

		    if (atno == 7) {

			if (pg.getCarboxy()[i] == 100 ||
			    pg.getCarboxy()[i] == 400 ||
			    pg.getCarboxy()[i] == 1300 ||
			    pg.getCarboxy()[i] == 1200
			    ) {
				// non basic nitrogen
			    } else if (pg.getCarboxy()[i] == 200 ||
			    pg.getCarboxy()[i] == 500 ||
			    pg.getGroupProperty()[i] == 6000 ||
			    pg.getGroupProperty()[i] == 6500
			    ) {
				// non basic nitrogen
			    } else {

				if (rc == 0) {

				    getNitrogenBasicType(i, false);
				} else {

				    radicalBase = true;
				}

			    }

			} else if (atno == 15) {

			    if (rc == 0) {

				// Phosphorus is typed like nitrogen, and only with exactly three connections.
				if (cHtab[i].length == 3) {
				    getNitrogenBasicType(i, true);
				}

			    } else {
				radicalBase = true;
			    }

			} else if (atno == 8) {

			    if (cHtab[i].length == 1) {

				if (isNitrogen(cHtab[i][0])) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }
				} else if (pg.getCarboxy()[i] == 2) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }
				} else if (pg.getCarboxy()[i] == 1) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }
				} else if (pg.getCarboxy()[i] == 200 ||
				    pg.getCarboxy()[i] == 500) {
				    if (rc == 0) {

					getOxigenBasicType(i);
				    } else {
					radicalBase = true;
				    }

				} else if (pg.getCarboxy()[i] == 300) {
				    if (rc == 0) {

					getOxigenBasicType(i);
				    } else {
					radicalBase = true;
				    }

				}

			    } else if (cHtab[i].length == 2) {

				if (pg.getCarboxy()[i] == 900 ||
				    pg.getCarboxy()[i] == 1000 ||
				    pg.getCarboxy()[i] == 1100
				) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }
				} else if (pg.getGroupType()[i] == 7000) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }

				} else if (pg.getGroupProperty()[i] == 7500) {
				    if (rc == 0) {

					getOxigenBasicType(i);
				    } else {
					radicalBase = true;
				    }

				} else if (pg.getGroupProperty()[i] == 7200) {
				    if (rc == 0) {

					getOxigenBasicType(i);
				    } else {
					radicalBase = true;
				    }

				}

			    }

			}
		    } else if (charge == -1) {

			if (isYlideNO2(i)) {

			    if (rc == 0) {

				getOxigenBasicType(i);
			    } else {
				radicalBase = true;
			    }
			   
			} else if (isYlideTMAO(i)) {
			    if (rc == 0) {

				getOxigenBasicType(i);
			    } else {
				radicalBase = true;
			    }

			} else if (isYlidePYRRNO(i)) {
			    if (rc == 0) {

				getOxigenBasicType(i);
			    } else {
				radicalBase = true;
			    }

			}

		    }

		}

	    }

	}

    // bond type 9 is a coordinative bond
    private boolean isAtomHasCoordinativeBond(int ai) {
	MolAtom a = mol.getAtom(ai);
	for (int i = 0; i < a.getBondCount(); i++) {
	    MolBond mb = a.getBond(i);
	    if (mb.getType() == 9) {
		return true;
	    }
	}
	return false;
    }

    private void setAzaOHBond(int oh) {
	    getAtomDistances(oh, 3);

	    double npk = -100;
	    int azan = -1, azann = -1;
	    for (int i = 0; i < sphereSize; i++) {
		int a = sphere[i];
		int chg = atomArray[a].getCharge();
		// Picks the neutral type-901 atom exactly 3 bonds from the OH with the highest mpk0, and
		// keeps it only if its aza partner points back to it.
		if (dist[a] == 3 && pkaBasicType[a][1] == 901 && getAza(a) != -1 &&
		    chg == 0 &&
		    mpk0[a] > npk) {

		    npk = mpk0[a];
		    azann = a;
		    azan = getAza(a);
		    if (getAza(azan) != a) {
			azan = -1;
			azann = -1;
		    }
		}
	    }

	    if (azan != -1) {
		int c1 = atomArray[azan].getCharge();
		int c2 = atomArray[azann].getCharge();
		if (c1 != 1 && c2 != 1 &&
		    !isArA(azann)
		    && !isInRing[azan]
		    ) {
		    if (hbondType[azan] == -1) {
			hbondType[oh] = 800;
			hbondCounterAtom[oh] = azann;
			hbondType[azann] = 800;
			hbondCounterAtom[azann] = oh;

			hbondType[azan] = 800;
			hbondCounterAtom[azan] = oh;
		    } else if (hbondType[azan] != -1) {
			// The azan atom already has a bond; it moves to this OH only if this OH has the higher
			// mpk0, and the old OH's type is cleared.
			int x = hbondCounterAtom[azan];
			// the stronger OH takes over the existing bond
			if (mpk0[x] < mpk0[oh]) {
			    hbondType[x] = -1;

			    hbondType[oh] = 800;
			    hbondCounterAtom[oh] = azann;
			    hbondType[azann] = 800;
			    hbondCounterAtom[azann] = oh;

			    hbondType[azan] = 800;
			    hbondCounterAtom[azan] = oh;
			}
		    }
		}
	    }
    }

    private void collectlogPHBond(int atom, int amin) {
	int protonCount = atomArray[atom].getAtno();
	// Sulfur and phosphorus holders never count.
	if ( (protonCount != 16) && (protonCount != 15) ) {
	// Each counted bond uses up one H of the amine, so an amine never counts more bonds than it
	// has H.
	if (hCount[amin] != 0) {
	if (isKetoHolder(atom)) {
	    if (isArNHAr(amin)) {
		// An NH with two isArA neighbours counts twice.
		logPHBondCounter += 2;
	    } else {
		logPHBondCounter += 1;
	    }
	    hCount[amin]--;
	}
	}
	}
    }

    public int getlogPHBondCount() {
	return logPHBondCounter;
    }

    private boolean isArNHAr(int amine) {
	int c = 0;
	for (int i = 0; i < cHtab[amine].length; i++) {
	    int nb = cHtab[amine][i];
	    if (nb < mol.getAtomCount()) {
		if (isArA(nb)) {
		    c++;
		}
	    }
	}
	if (c == 2) {
	    return true;
	}
	return false;
    }

    private boolean isKetoHolder(int atom) {
	for (int i = 0; i < cHtab[atom].length; i++) {
	    int nb = cHtab[atom][i];
	    if (nb < mol.getAtomCount()) {
		// A terminal oxygen neighbour without a -1 charge, or carboxy code 1200, makes the atom a
		// keto holder.
		if ( (cHtab[nb].length == 1) &
		    (atomArray[nb].getCharge() != -1)) {
		    if (getAtno(nb) == 8) {
			return true;
		    }
		}
	    }
	}
	if (pg.getCarboxy()[atom] == 1200) {
	    return true;
	}
	return false;
    }

    protected void getAtomDistances(int atom, int MAXSPHERE) {
	int actAtom = atom;
	sphereSize = 0;

	dist = new int[mol.getAtomCount()];
	sphere = new int[mol.getAtomCount()];
	for (int i = 0; i < mol.getAtomCount(); i++) {
	    sphere[i] = -1;
	}
	int distance = 1;
	boolean sChange = true;
	int i = 0;
	// Breadth-first walk: sphere doubles as the queue and i is its read head. The start atom is
	// never queued, so at most n-1 slots fill, the last slot stays -1 and the scan stops. With
	// MAXSPHERE 3, only atoms 1, 2 and 3 bonds away get a dist.
	while ( (distance < MAXSPHERE + 1) & sChange) {
	    sChange = false;
	    if (actAtom != -1) {
		int length = cHtab[actAtom].length;
		for (int j = 0; j < length; j++) {
		    int sphereAtom = cHtab[actAtom][j];
		    if (sphereAtom < mol.getAtomCount()) {
			if ( (dist[sphereAtom] == 0) & (sphereAtom != atom)) {
			    dist[sphereAtom] = distance;
			    sphere[sphereSize] = sphereAtom;
			    sphereSize++;
			}
		    }
		}
	    }
	    if (sphere[i] != -1) {
		actAtom = sphere[i];
		distance = dist[actAtom] + 1;
		sChange = true;
	    } else {
		sChange = false;
	    }
	    i++;
	}

    }

    protected void getDelIsland(int atom, int deep) {
	int actAtom = atom;
	sphereSize = 0;

	dist = new int[mol.getAtomCount()];
	sphere = new int[mol.getAtomCount()];
	for (int i = 0; i < mol.getAtomCount(); i++) {
	    sphere[i] = -1;
	}
	int distance = 1;
	boolean sChange = true;
	int i = 0;

	if (delocAble[atom] == 1) {
	sphere[sphereSize] = atom;
	sphereSize++;}

	while ( (distance < deep + 1) & sChange) {
	    sChange = false;
	    if (actAtom != -1) {
		int length = cHtab[actAtom].length;
		for (int j = 0; j < length; j++) {
		    int sphereAtom = cHtab[actAtom][j];
		    if (sphereAtom < mol.getAtomCount()) {
			// Only delocalisable atoms join the island; the start atom's dist is reset to 0 after
			// the loop.
			if ( (dist[sphereAtom] == 0) & (sphereAtom != atom) &
			    (delocAble[sphereAtom] == 1)

			    ) {
			    dist[sphereAtom] = distance;
			    sphere[sphereSize] = sphereAtom;
			    sphereSize++;
			}
		    }
		}
	    }
	    if (sphere[i] != -1) {
		actAtom = sphere[i];
		distance = dist[actAtom] + 1;
		sChange = true;
	    } else {
		sChange = false;
	    }
	    i++;
	    // Here the start atom may also be queued, so all n slots can fill; this stops i before it
	    // runs past the array.
	    if (i == mol.getAtomCount()) sChange = false;
	}
	dist[atom] = 0;
    }

    private boolean setStericHidrance(int atom) {
	int rInd = charge.getRings().getSmallestRingIndex(atom);
	int rc = 0;
	if (rInd != -1) {
	// The ring sum is taken only when nonAring holds more than 3 rings; otherwise rc stays 0.
	if (nonAring.length > 3) {
	for (int j = 0; j < nonAring[rInd].length; j++) {
	    int rAtom = nonAring[rInd][j];
	    rc += charge.getAllNonAringIndex(rAtom);
	}}
	    // cyanoInc gets -1.2 at most once per call, since each branch returns right away. An atom
	    // in no ring gets nothing.
	    if (rc > 16) {
		cyanoInc[atom] += -1.2;
		return true;
	    }

	    rInd = charge.getLargestRingIndex(atom);
	    // This check needs a largest ring of more than 10 atoms with at least 8 isArA atoms.
	    if (rInd != -1 && nonAring[rInd].length > 10) {

		rc = getACount(rInd);
		if (rc >= 8) {

		    cyanoInc[atom] += -1.2;
		    return true;
		}

	    }

	}

	return false;
    }

    protected int getACount(int rInd) {
	int c = 0;
	for (int i = 0; i < nonAring[rInd].length; i++) {
	    int nb = nonAring[rInd][i];
	    if (isArA(nb)) {
		c++;
	    }
	}
	return c;

    }

    protected boolean isRingHidrance(int atom1, int[] keyAtoms) {
	int n1 = keyAtoms[0];
	int n2 = keyAtoms[1];
	int n3 = keyAtoms[2];
	// True when n1 has a neighbour other than n2 and n3 that is also a neighbour of atom1.
	// keyAtoms needs at least three entries.
	for (int i = 0; i < cHtab[n1].length; i++) {
	    if ( (cHtab[n1][i] != n2) & (cHtab[n1][i] != n3)) {
		for (int j = 0; j < cHtab[atom1].length; j++) {
		    if (cHtab[n1][i] == cHtab[atom1][j]) {
			return true;
		    }
		}
	    }
	}

	return false;
    }

    private boolean isCondensedSemiArARing(int arIndx) {
	// A null aAtoms or an out-of-range index gives false.
	if (aAtoms != null) {
	    if (aAtoms.length <= arIndx) {
		return false;
	    }
	} else {
	    return false;
	}
	for (int i = 0; i < aAtoms[arIndx].length; i++) {
	    int ra = aAtoms[arIndx][i];
	    if (sAra[ra] == 1) {

		return true;
	    }
	}
	return false;
    }

    /**
     * Fills pkaBasicType[atom] for one nitrogen, or phosphorus when isPhosphine is set, and may
     * write into rows of neighbouring atoms. The steps run in order and later ones overwrite
     * columns set earlier, so reordering changes results.
     */
    private void getNitrogenBasicType(int atom, boolean isPhosphine) {
        int baseType = -2; // imin, amin, vinilamine, guanidine alap besorolas   
        int commonAtom = -1; // az atomindex, ahol egyesulnek a sav es bazis osszetevok
        int cAtomArNVinil = -1;
        int subBaseType = -1; // lokalis delokalizaltsagra, konjugaltsagra stb. utalva
        boolean hasArNeighbour = false; // van-e aromas szomszedja az Nnek
        boolean hasArSecondNeighbour = false; // aromatic atom two bonds away
        boolean iminNitrogen = false;  // imin, vagy nem imin-amin vagy aliamin
        boolean atomIsImin = false;
        boolean guanidine = false;
        boolean amidine = false;
        boolean amide = false;
        boolean sAmide = false;
        boolean vinilAmine = false;
        boolean atomIsVinil = false;
        boolean thioamideFlag = false;
        boolean dRingFound = false;
        int ketoCarbon = -1;

        // Up to three neighbouring nitrogens each. -1 marks an empty slot, which the fixed loops
        // of three skip.
        int[] iminN = {-1, -1, -1};
        int[] aminN = {-1, -1, -1};

        int arAmineCount = 0;
        int iminAtom = 0;
        int aminAtom = 0;
        int aminCounter = 0;
        int araAtom = 0;
        int vinilCount = 0;
        boolean hX = false;
        boolean heteroRing = false;
        
        int cooh = 0;

        // Aromatic nitrogens are classified first.

        if (isArA(atom)) {
            // ringInfo[0] is the ring size and ringInfo[1] the ring index, stored in column 7.
            int[] ringInfo = charge.getRingInfo(atom);
            int ringSize = ringInfo[0];
            int ringIndex = ringInfo[1];
            pkaBasicType[atom][7] = ringIndex;
            // Five-membered rings are classified as 200 with two neighbours or 250 with three. Any
            // other neighbour count leaves columns 0 and 1 unset.
            if (ringSize == 5) {
                if (cHtab[atom].length == 2) { // unsubstituted ring nitrogen
                    // first => 0 is the BASICTYPE
                    // second => 1 is the same, but rather exact classification
                    // third => 2 is the atom index that shares the same
                    // characteristics
                    calcVinilPath(atom, 12);
                    if (maxDelocLength > 2) {
                        storeVinilPath(atom);
                        if (!vinilPathBreaked) {
                        }
                    }
                    pkaBasicType[atom][0] = 200;
                    if (isImidazoleRing(atom)) {
                        pkaBasicType[atom][1] = 10;
                    }
                    // A condensed semi-aromatic ring overrides the imidazole subtype.
                    if (isCondensedSemiArARing(ringIndex)) {
                        pkaBasicType[atom][1] = 20;
                    }
                } else if (cHtab[atom].length == 3) { // substituted ring nitrogen
                    pkaBasicType[atom][0] = 250;
                }
            } else if (cHtab[atom].length == 2) { // unsubstituted ring nitrogen
                calcVinilPath(atom, 12);
                if (maxDelocLength > 2) {
                    storeVinilPath(atom);
                    if (!vinilPathBreaked) {
                    }
                }
                
                
                // Covalent hydration is tested before the cross-aromatic codes and wins over them.
                if (isCovalentHydration(atom)) {
                    pkaBasicType[atom][0] = 500;
                    pkaBasicType[atom][1] = 125;
                } else {
                    int rType = isCrossArom(atom);
                    if (rType == 2) {
                        pkaBasicType[atom][0] = 600;
                    } else if (rType == 1) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 122;
                    } else if (rType == 8) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 222;
                    } else if (rType == 15) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 322;
                    } else if (rType == 25) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 422;
                    } else if (rType == 35) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 522;
                    } else if (rType == 55) {
                        // For codes 55 and 110, column 7 holds actRLIndex instead of the ring
                        // index from getRingInfo.
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 822;
                        pkaBasicType[atom][7] = actRLIndex;
                    } else if (rType == 110) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 622;
                        pkaBasicType[atom][7] = actRLIndex;
                    } else {
                        pkaBasicType[atom][0] = 500;
                        // Subtype 169 needs getBondCharge2 above -0.1. Otherwise column 1 is left
                        // as it was.
                        if (getBondCharge2(atom) > -0.1) {
                            pkaBasicType[atom][1] = 169;
                        }
                    }
                }
            }
        } else if (!isArA(atom)) {  // non-aromatic nitrogens
            for (int i = 0; i < cHtab[atom].length; i++) {
                int nb = cHtab[atom][i];
                if (isArA(nb)) {
                    hasArNeighbour = true;
                    araAtom = nb;
                    arAmineCount++;
                    // Column 4 keeps the last aromatic neighbour. An aryl amide replaces it with
                    // the keto carbon.
                    pkaBasicType[atom][4] = nb;
                    if (!heteroRing) {
                        // The ring lookup stops once one aromatic neighbour has shown a ring index
                        // other than -1.
                        int[] rinfo = charge.findLargestRing(araAtom);
                        if (rinfo[1] != -1) {
                            heteroRing = true;
                        };
                    }
                } else if (nb < mol.getAtomCount()) {
                    int atno = getAtno(nb);
                    // The last neighbour that is not C, N or P sets column 5: 10 for carboxy codes
                    // 900 and 1800 or charge state 1000, otherwise 20.
                    if (atno != 6 && atno != 7 && atno != 15) {
                        hX = true;
                        if (pg.getCarboxy()[nb] == 900 || pg.getCarboxy()[nb] == 1800) {
                            pkaBasicType[atom][5] = 10;
                            if (pg.getCarboxy()[nb] == 1800) {
                                subBaseType = 55;
                                pkaBasicType[atom][1] = subBaseType;
                            }
                        } else {
                            if (pg.getChargeState()[nb] == 1000) {
                                pkaBasicType[atom][5] = 10;
                            } else {
                                pkaBasicType[atom][5] = 20;
                            }
                        }
                    }
                    // iminNitrogen and aminCounter are reset for every neighbour, so the guanidine
                    // and amidine test below only counts nitrogens around this one nb. iminAtom,
                    // aminAtom and the iminN and aminN slots are not reset and build up across all
                    // neighbours.
                    if (getBondType(nb, atom) == 2) { // double-bonded to the neighbour: imine nitrogen
                        iminNitrogen = true;
                        aminCounter = 0;
                        atomIsImin = true;
                    } else if (isImin(atom)) {
                        iminNitrogen = true;
                        aminCounter = 0;
                        atomIsImin = true;
                    } else {
                        iminNitrogen = false;
                        aminCounter = 1;
                    }
                    for (int j = 0; j < cHtab[nb].length; j++) { // Itt vannak a szomszedok
                        int nnb = cHtab[nb][j];
                        if (nnb == atom || nnb >= mol.getAtomCount()) {
                            continue;
                        }
                        if (isArA(nnb)) {
                            hasArSecondNeighbour = true;
                        }
                        int bondOrder = getBondType(nb, nnb);
                        atno = getAtno(nnb);
                        // Only bond orders 2 and 3 count here.
                        if (bondOrder > 1 & bondOrder < 4) {
                            if (atno == 6) {
                                if (!isPhosphine) {
                                    // A row of nVinilInfo holds at most three pairs: nb in column
                                    // k and its multiply-bonded partner in column k + 3.
                                    if (vinilCount < 3) {
                                        nVinilInfo[getNind(atom)][vinilCount] = nb;
                                        nVinilInfo[getNind(atom)][vinilCount + 3] = nnb;
                                    }
                                }
                                vinilCount++;
                                vinilAmine = true;
                                atomIsVinil = true;
                            } else if (atno == 8) {
                                amide = true;
                                ketoCarbon = nb;
                            } else if (atno == 16 || atno == 34) {
                                sAmide = true;
                                amide = true;
                                ketoCarbon = nb;
                            } else if (atno == 7) {
                                if (iminAtom < 3) {
                                    iminN[iminAtom] = nnb;
                                    iminNitrogen = true;
                                    iminAtom++;
                                }
                                if (!isPhosphine) {
                                    nVinilInfo[getNind(atom)][vinilCount] = nb;
                                    nVinilInfo[getNind(atom)][vinilCount + 3] = nnb;
                                }
                                vinilCount++;
                                vinilAmine = true;
                                atomIsVinil = true;
                            }
                        } else if (bondOrder == 1) {
                            if (atno == 7) {
                                if (!isImin(nnb)) {
                                    if (aminAtom < 3) {
                                        aminN[aminAtom] = nnb;
                                        aminCounter += 1;
                                        aminAtom++;
                                    }
                                } else {
                                    if (iminAtom < 3) {
                                        iminN[iminAtom] = nnb;
                                        iminNitrogen = true;
                                        iminAtom++;
                                    }
                                    vinilAmine = true;
                                }
                            } else if (atno == 6) {
                                // The last single-bonded carbon seen here becomes commonAtom for
                                // aryl imines.
                                cAtomArNVinil = nb;
                                if (pg.getCarboxy()[nnb] == 300) {
                                    cooh++;
                                }
                            }
                        }
                    }

                    int bondOrder = getBondType(nb, atom);
                    if (bondOrder == 2) { // double bond to the neighbour: guanidine or amidine
                        // Worked example: for N=C(N)N the double bond to C sets aminCounter to 0,
                        // then the two single-bonded non-imine nitrogens on C raise it to 2,
                        // giving guanidine. For N=C(N)C it reaches 1, giving amidine. Both need
                        // the bond from atom to nb to be double.
                        if (aminCounter >= 2 && iminNitrogen) {
                            guanidine = true;
                        } else if (aminCounter == 1 && iminNitrogen) {
                            amidine = true;
                        }
                        commonAtom = nb;
                    }
                }
            }
            // An amide wins over guanidine and amidine unless the nitrogen is itself the imine
            // end.
            if (amide && !atomIsImin) {
                if (hasArNeighbour) {
                    baseType = 0;
                    pkaBasicType[atom][4] = ketoCarbon;
                } else if (hasArSecondNeighbour) {
                    baseType = 2;
                } else {
                    baseType = 2;
                }
                if (sAmide) {
                    subBaseType = 201;
                }
            } else if (guanidine) {
                baseType = 3;
                
                subBaseType = 1; // guanidine
                if (amide && atomIsImin) {
                    subBaseType = 111;
                }
                // This writes column 10 into the rows of other atoms, not of this one.
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        pkaBasicType[aminN[i]][10] = 31;  // mark the amine nitrogens of the guanidine
                    }
                }
                // count NH-acidic amine nitrogens
                int nh_acid_group_count = 0;
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        int carboxyType = pg.getCarboxy()[aminN[i]];
                        if (carboxyType == 200 || carboxyType == 600 || carboxyType == 800 || carboxyType == 500) {
                            nh_acid_group_count++;
                        }
                    }
                }
                // Later checks override earlier ones: one NH-acidic amine gives 17, two or more
                // give 18 where that branch allows.
                if (hasArNeighbour) {
                    subBaseType = 12; // aryl guanidine
                    if (isInRing[atom]) {
                        int rIdx = charge.getRings().getSmallestRingIndex(atom);
                        if (isPolarizedRing(rIdx)) {
                            subBaseType = 14;
                            if (nh_acid_group_count > 0) {
                                subBaseType = 17;
                            }
                        } else if (isDelocAbleRing(rIdx)) {
                            if (nh_acid_group_count > 0) {
                                subBaseType = 17;
                            }
                        } else if (nh_acid_group_count > 0) {
                            subBaseType = 17;
                            if (nh_acid_group_count > 1) {
                                subBaseType = 18;
                            }
                        }
                    } else if (nh_acid_group_count > 0) {
                        subBaseType = 17;
                        if (nh_acid_group_count > 1) {
                            subBaseType = 18;
                        }
                    }
                } else if (nh_acid_group_count != 0) {
                    if (isInRing[atom]) {
                        if (isPolarizedRing(charge.getRings().getSmallestRingIndex(atom))) {
                            subBaseType = 11;
                        } else {
                            subBaseType = 51;
                        }
                    } else {
                        subBaseType = 55;
                    }
                }
            } else if (amidine) {
                subBaseType = 2; // amidine
                baseType = 3;
                if (amide && atomIsImin) {
                    subBaseType = 112;
                }
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        pkaBasicType[aminN[i]][10] = 32;  // mark the amine nitrogens of the amidine
                        // Column 11 keeps only the last filled aminN slot.
                        pkaBasicType[atom][11] = aminN[i];   // for amidins
                    }
                }
                if (isInRing[atom]) {
                    dRingFound = false;
                    // The search stops at the first amine nitrogen that lies outside the smallest
                    // ring of this atom.
                    for (int idx = 0; idx < 3; idx++) {
                        if (!dRingFound) {
                            if (aminN[idx] != -1) {
                                if (isInRing[aminN[idx]]) {
                                    int ri = charge.getRings().getSmallestRingIndex(atom);
                                    if (!isTheSameRing(ri, aminN[idx])) {
                                        subBaseType = 130; // amine nitrogen in another ring
                                        dRingFound = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // count NH-acidic amine nitrogens
                int nh_acid_group_count = 0;
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        int carboxyType = pg.getCarboxy()[aminN[i]];
                        if (carboxyType == 200 || carboxyType == 600 || carboxyType == 800 || carboxyType == 500) {
                            nh_acid_group_count++;
                            if (pg.getGroupType()[aminN[i]] == 11) {
                                thioamideFlag = true;
                            }
                        }
                    }
                }
                if (hasArNeighbour) {
                    if (dRingFound) {
                        subBaseType = 136;
                    } else {
                        subBaseType = 120;
                    }
                    // A hetero ring replaces the ring-based subtype just chosen. An NH-acidic
                    // amine below replaces both.
                    if (heteroRing) {
                        subBaseType = 122;
                    } else if (isInRing[atom]) {
                        if (isDelocAbleRing(charge.getRings().getSmallestRingIndex(atom))) {
                            if (dRingFound) {
                                subBaseType = 135;
                            } else {
                                subBaseType = 121;
                            }
                        }
                    }
                    // Subtype 125 or 126 is used when a thioamide group is flagged, and 127 or 128
                    // otherwise. The higher value of each pair marks a hetero ring.
                    if (nh_acid_group_count > 0) {
                        if (thioamideFlag) {
                            if (heteroRing) {
                                subBaseType = 126;
                            } else {
                                subBaseType = 125;
                            }
                        } else if (heteroRing) {
                            subBaseType = 128;
                        } else {
                            subBaseType = 127;
                        }
                    }
                } else if (nh_acid_group_count > 0) {
                    subBaseType = 22;
                    if (isInRing[atom]) {
                        subBaseType = 72;
                        // This updates the actRind field as a side effect.
                        actRind = charge.getRings().getSmallestRingIndex(atom);
                        if (isDelocAbleRing(actRind)) {
                            subBaseType = 75;
                            if (isExoAlphaKetoExist(atom, actRind)) {
                                subBaseType = 76;
                            }
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        if (isHaloAmine(aminN[i])) {
                            pkaBasicType[atom][5] = 10;
                        }
                    }
                }
            } else if (hasArNeighbour) {
                baseType = 1;
                if (arAmineCount == 2 && isImin(atom)) {
                    subBaseType = 244;
                    commonAtom = atom;
                }
                if (arAmineCount == 3) {
                    subBaseType = 144;
                } else if (heteroRing) {
                    if (atomIsVinil) {
                        subBaseType = 15;
                    } else {
                        subBaseType = 11;
                    }
                } else if (atomIsVinil) {
                    subBaseType = 15;
                }
                if (atomIsImin) {
                    subBaseType = 90;
                    commonAtom = cAtomArNVinil;
                    boolean forbidden = false;
                    int groupType = 0;

                    // Any aromatic neighbour of commonAtom forces 901, whatever order the
                    // neighbours come in. The first delocalizable carbon fixes 902, 904 or 905
                    // through forbidden. 903 is used only while nothing has been fixed, and later
                    // neighbours can still replace it.
                    if (commonAtom != -1) {
                        for (int j = 0; j < cHtab[commonAtom].length; j++) {
                            int nb = cHtab[commonAtom][j];
                            if (nb >= mol.getAtomCount() || nb == atom) {
                                continue;
                            } else if (isArA(nb)) {
                                subBaseType = 901;
                                forbidden = true;
                            } else if (delocAble[nb] == 1) {
                                if (getAtno(nb) == 6 && !forbidden) {
                                    if (pg.getCarboxy()[nb] == 200 || pg.getCarboxy()[nb] == 500) {
                                        subBaseType = 904;
                                    } else {
                                        subBaseType = 902;
                                    }
                                    forbidden = true;
                                    groupType = pg.getGroupType()[nb];
                                    if (groupType == 18 || groupType == 11 || groupType == 12) {
                                        subBaseType = 905;
                                    }
                                }
                            } else {
                                if (!forbidden) {
                                    subBaseType = 903;
                                }
                            }
                        }
                    } else {
                        subBaseType = 903;
                    }
                }
            } else if (vinilAmine) {
                baseType = 3;
                // The base type stays 3 only if a subtype was already set by a neighbour with
                // carboxy code 1800. Otherwise it falls back to -2 and only the vinyl count
                // decides the subtype: 1 gives 20, more than 1 gives 25, and an isostere gives
                // 250.
                if (subBaseType == -1) {
                    baseType = -2;
                    if (vinilCount == 1) {
                        subBaseType = 20;
                    } else if (vinilCount > 1) {
                        subBaseType = 25;
                    }
                    if (isIsoSter(atom, vinilCount)) {
                        subBaseType = 250;
                    }
                    if (isAzaGuaAmin(atom)) {
                        pkaBasicType[atom][10] = 31;
                    }
                }
            }

            int aat = getAliphaticAminType(atom);

            if (aat == 3 && arAmineCount == 2) {
                subBaseType = 155;
            }

            pkaBasicType[atom][3] = aat;
            // Carboxy code 800 on the nitrogen itself wipes everything found so far, aat included,
            // so none of the later blocks keyed on aat or commonAtom run for this atom.
            if (pg.getCarboxy()[atom] == 800) {
                baseType = -2;
                commonAtom = -1;
                subBaseType = -1;
                aat = -1;
            }

            // Columns 0 to 2 are stored here. The blocks below write column 1 directly, and for
            // the sulfur amide case the stored value no longer matches the local subBaseType.
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][1] = subBaseType;
            pkaBasicType[atom][2] = commonAtom;
            
            // cooh counts single-bonded carbon neighbours of nb with carboxy code 300, across all
            // neighbours. For example, two such carbons give 1002. Counts of 0 or above 3 leave
            // the subtype at -1.
            if (aat == 3 && subBaseType == -1) {
                if (cooh == 1) {
                    subBaseType = 1001;
                    pkaBasicType[atom][1] = subBaseType;
                } else if (cooh == 2) {
                    subBaseType = 1002;
                    pkaBasicType[atom][1] = subBaseType;
                } else if (cooh == 3) {
                    subBaseType = 1003;
                    pkaBasicType[atom][1] = subBaseType;
                }
                pkaBasicType[atom][1] = subBaseType;
            }
            

            // Column 5 is a ring index here, not the 10 or 20 flag set above.
            if (pkaBasicType[atom][1] == 55) {
                if (isInRing[commonAtom]) {
                    pkaBasicType[atom][5] = charge.getRings().getSmallestRingIndex(commonAtom);
                } else if (isArA(atom)) {
                    pkaBasicType[atom][5] = charge.getRings().findSmallestAraRing(commonAtom);
                }
            } else if (commonAtom != -1) {
                // Column 4 of commonAtom's row, not this atom's, gets the ring index, and only for
                // semi-aromatic info 100 or 200.
                if (isInRing[commonAtom] && !isInRing[atom]) {
                    if (baseType == 3) {
                        if ((subBaseType == 22 || subBaseType == 2)) {
                            int ringIdx = charge.getRings().getSmallestRingIndex(commonAtom);
                            int semiAromInfo = charge.isSemiAromaticRing(ringIdx);
                            if (semiAromInfo == 100 || semiAromInfo == 200) {
                                pkaBasicType[commonAtom][4] = ringIdx;
                            }
                        }
                    }
                } else if (isInRing[commonAtom] && isInRing[atom]) {
                    if (baseType == 3) {
                        if (subBaseType == 1 || subBaseType == 2) {
                            int ringIdx = charge.getRings().getSmallestRingIndex(commonAtom);
                            int semiAromInfo = charge.isSemiAromaticRing(ringIdx);
                            if (semiAromInfo == 100 || semiAromInfo == 200) {
                                pkaBasicType[commonAtom][4] = ringIdx;
                            }
                        }
                    }
                }
            }
            // Entered only when aat is 4 and baseType is negative or exactly 2. Every other
            // non-negative base type skips this block.
            if (aat == 4 & !(baseType >= 0 && baseType != 2)) {
                if (baseType == 2) {
                    // An amide with aat 4 moves to base type 5. For a sulfur amide, column 1
                    // becomes 11.
                    baseType = 5;
                    pkaBasicType[atom][0] = baseType;
                    if (sAmide) {
                        pkaBasicType[atom][1] = 11;
                    }
                } else if (baseType < 0) {
                    baseType = 5;
                    pkaBasicType[atom][0] = baseType;
                    
                }
                if (baseType == 5) {
                    if (isInRing[atom]) {
                        pkaBasicType[atom][4] = charge.getRings().getSmallestRingIndex(atom);
                    } else if (commonAtom != -1) {
                        if (isInRing[commonAtom]) {
                            int ringIdx = charge.getRings().getSmallestRingIndex(commonAtom);
                            int semiAromInfo = charge.isSemiAromaticRing(ringIdx);
                            if (semiAromInfo == 100 || semiAromInfo == 200) {
                                pkaBasicType[atom][4] = ringIdx;
                            }
                        }
                    }
                }



                // The calcVinilPath call sets maxDelocLength and vinilPathBreaked. Paths are
                // stored, and the subtype replaced, only when longer than 2.
                calcVinilPath(atom, 12);
                if (maxDelocLength > 2) {
                    storeVinilPath(atom);
                    if (amide & guanidine) {
                        subBaseType = 60;
                    } else if (amide) {
                        subBaseType = 50;
                        if (sAmide) {
                            subBaseType = 51;
                        }
                    } else if (!vinilPathBreaked) {
                        subBaseType = 40;
                    } else if (hX) {
                        subBaseType = 40;
                    } else {
                        subBaseType = 402;
                    }
                    pkaBasicType[atom][1] = subBaseType;
                }
            }
            // This tests the local baseType, which the block above may have changed to 5.
            // Still-unclassified amines get 1000 and phosphines get 2000.
            if (baseType < 0 & aat > 0) {
                pkaBasicType[atom][0] = 1000;
                if (getAza(atom) != -1 && isAraNBexist(getAza(atom)) && !isPhosphine) {
                    subBaseType = 44;
                    if (pg.getCarboxy()[getAza(atom)] == 200 || pg.getCarboxy()[getAza(atom)] == 500) {
                        subBaseType = 444;
                    };
                    pkaBasicType[atom][1] = subBaseType;
                    pkaBasicType[atom][2] = getAza(atom);
                }
                if (isPhosphine) {
                    pkaBasicType[atom][0] = 2000;
                }
                // Phosphines skip the semi-aromatic ring test.
                int semiAType = isPhosphine?    
                    0:isSemiAromaticRingMember(atom);
                if (semiAType != 0) {
                    if (semiAType == 500) {
                        pkaBasicType[atom][7] = 100;
                    } else if (semiAType == -500) {
                        int ri = charge.getRings().getSmallestRingIndex(atom);
                        // Column 7 becomes 300 for a five-membered nonAring ring and 200 for any
                        // other size. In both cases the ring index goes into column 8.
                        if (nonAring[ri].length != 5) {            
                            pkaBasicType[atom][7] = 200;
                            pkaBasicType[atom][8] = ri;                    
                        } else if (nonAring[ri].length == 5) {
                            pkaBasicType[atom][7] = 300;
                            pkaBasicType[atom][8] = ri;
                        }

                    }
                } else if (aat == 3 && isInCondensedRing(atom)) {
                    pkaBasicType[atom][9] = 100;
                }
            }
            // This runs after every other classification and can replace column 1 with 16 or 17
            // for aat 2 or 3. It uses the largest ring, not the smallest. The call also updates
            // actAraNb.
            if (isAraNBexist(atom) && !isPhosphine & isInRing[atom]) {
                int info = charge.isSemiAromaticRing(charge.getLargestRingIndex(atom));
                if (info == 200) {
                    if (aat == 3 || aat == 2) {
                        subBaseType = 17;
                        pkaBasicType[atom][1] = subBaseType;
                    }
                } else if (info == 100) {
                    if (aat == 3 || aat == 2) {
                        subBaseType = 16;
                        pkaBasicType[atom][1] = subBaseType;
                    }
                }
            }
            // Only a value of 2 for aat combined with exactly two carboxy-flagged carbons gets
            // 1002 here. A single one leaves the subtype at -1.
            if (aat == 2 && subBaseType == -1 && cooh == 2) {
                subBaseType = 1002;
                pkaBasicType[atom][1] = subBaseType;
            }
        }
    }

    /**
     * Returns false for aromatic atoms. Otherwise it returns true at the first aromatic neighbour
     * and records it in actAraNb. actAraNb is left unchanged when the result is false.
     */
    boolean isAraNBexist(int ai) {
        if (isArA(ai) == true) {
            return false;
        }

        for (int i = 0; i < cHtab[ai].length; i++) {

            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount()) {
                if (isArA(nb)) {
                    actAraNb = nb;
                    return true;
                }
            }

        }
        return false;
    }

/**
 * Checks whether a vinyl neighbour of the atom bears one of the listed polar group types.
 *
 */
	private boolean isIsoSter(int atom, int vc) {		
		int nb;
		int nnb;
		int a;
		int wd;
		// Atomic number 15 is never treated as an isostere.
		if(getAtno(atom) == 15) {
			return false;
		}
		for(wd = 0; wd < vc; wd++) {	
			// Column wd holds the vinyl neighbour and column wd + 3 the atom whose other
			// neighbours are tested.
			nb = nVinilInfo[getNind(atom)][wd];
			nnb = nVinilInfo[getNind(atom)][wd + 3];				
			for(int j = 0; j < cHtab[nnb].length; j++) {
				a = cHtab[nnb][j];
				// Entries at or above the atom count are not atoms of mol and are skipped;
				// isH2OType counts exactly these.
				if(a < mol.getAtomCount()) {						
					if( a != nb) {
						if(pg.getCarboxy()[a] == 1 || pg.getCarboxy()[a] == 200 || pg.getCarboxy()[a] == 2 || pg.getCarboxy()[a] == 1830 ) {
							return true;
						} else if(pg.getCarboxy()[a] == 1700) {
							return true;
						} else if(pg.getCarboxy()[a] == 1500 || pg.getCarboxy()[a] == 1600) {
							return true;
						}
					}
				}						
			}
		}	
		return false;
	}

	private boolean isAzaGuaAmin(int nAtom) {
		int ai;
		for(int ii = 0; ii < cHtab[nAtom].length; ii++) {
			ai = cHtab[nAtom][ii];
			if(ai < mol.getAtomCount()) {
				if(pg.getCarboxy()[ai] == 1500 || pg.getCarboxy()[ai] == 1600) {
					return true;
				}
			}	
		}
		return false;			
	}

	private boolean isImidazoleRing(int atom) {
		int i = aAtoms.length - 1;
		int ringInfo = -1;
		int nCount = 0;
		boolean find = false;
		
		// The search runs from the last ring backwards, so the highest-index ring holding the atom
		// wins. The atom must be in some ring; otherwise ringInfo stays -1 and the next lookup
		// fails.
		for(; i > -1 && !find; i--) {
			for(int j = 0; j < aAtoms[i].length && !find; j++) {
				if(aAtoms[i][j] == atom) {
					ringInfo = i;
					find = true;
				}
			}
		}
		
		if(aAtoms[ringInfo].length == 5) {
			for(i = 0; i < 5; i++) {
				if(isNitrogen(aAtoms[ringInfo][i])) {
					nCount++;
				}
			}
		}	
		// Only a five-membered ring with exactly two nitrogens counts; any other ring size gives
		// false.
		return nCount == 2;
	}

	private boolean isCovalentHydration(int atom) {
		int i = 0;


		int riS = -1;
		int riL = -1;

		riS = charge.getRings().findSmallestAraRing(atom);

		int nCount = 0;

		if(riS > -1 && aAtoms[riS].length == 6) {
			for (i = 0; i < 6; i++) {
				if (isNitrogen(aAtoms[riS][i])) {
					if (getAza(aAtoms[riS][i]) == -1) {
						nCount++;
					}
				}
			}
		}

		// Only a six-membered smallest ring with two or three nitrogens for which getAza returns
		// -1 goes on.
		if(nCount == 2 || nCount == 3) {

			riL = charge.getRings().getLargestAraRingIndex(atom);
			int L = aAtoms[riL].length;
			if (L > 10) {
				return false;
			}

			if (L > 6) {
				if (L <= 10 && isLPAraExist(riL)) {
					return false;
				}

				int b = -1;
				int a;
				int c = 0;

				double s = -1;
				for (int k = 0; k < aAtoms[riL].length; k++) {
					a = aAtoms[riL][k];
					if (isTheSameAraRing(riL, a)) {

						if (getAtno(a) == 6) {
							// s starts at -1, so a carbon with Qsum of -1 or lower is never
							// chosen.
							if (Qsum[a] > s && isRCH(a)) {
								s = Qsum[a];
								b = a;
							}
						} else if(isNitrogen(a)) {
							c++;
						}
					}
				}
				// The larger ring must hold more nitrogens than were counted in the six-membered
				// ring.
				if(c > nCount) {
					if (b != -1) {
						riS = charge.getRings().findSmallestAraRing(b);

						if (!isTheSameAraRing(riS, atom)) {
							return false;
						}
						for (int k = 0; k < aAtoms[riS].length; k++) {
							a = aAtoms[riS][k];
							if (isNitrogen(a) && Qsum[a] < Qsum[atom]) {
								return false;
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isLPAraExist(int riL) {
		if(riL == -1) {
			return false;
		}
		for(int i = 0; i < aAtoms[riL].length; i++) {
			int ra = aAtoms[riL][i];
			if(isNitrogen(ra)) {
				if(cHtab[ra].length == 3 && atomArray[ra].getCharge() == 0) {
					// Records the first matching ring atom in the actAtom field as a side effect;
					// isCrossArom reads it right after this call.
					actAtom = ra;
					return true;
				}
			} else {
				if(atomArray[ra].getAtno() != 6 && atomArray[ra].getCharge() == 0) {
                    actAtom = ra;
					return true;
				}
			}
		}
		return false;
	}

	private boolean isHaloAmine(int amine) {
		int nb;

		for(int i = 0; i < cHtab[amine].length; i++) {
			nb = cHtab[amine][i];
			if(nb < mol.getAtomCount()) {
				if(pg.getCarboxy()[nb] == 1400 ) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isInCondensedRing(int amine) {
		int ri1;
		int ri2;
		int nb;

		if(isInRing[amine]) {
			ri1 = charge.getRings().getSmallestRingIndex(amine);
			// Column 8 is written first, so the test below treats any neighbour not labelled with
			// ri1 as lying outside this ring. Labels persist in pkaBasicType after the call.
			setBasicRindex(ri1);
			for (int i = 0; i < nonAring[ri1].length; i++) {
				int ra = nonAring[ri1][i];
				for (int j = 0; j < cHtab[ra].length; j++) {
					nb = cHtab[ra][j];
					if (nb < mol.getAtomCount()) {
						if (pkaBasicType[nb][8] != ri1 && isInRing[nb]) {
							ri2 = charge.getRings().getSmallestRingIndex(nb);
							if (isFused(ri2, ra)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	private boolean isFused(int rIndex, int atom) {
		for( int i = 0; i < nonAring[rIndex].length; i++) {
			if(nonAring[rIndex][i] == atom) {
				return true;
			}
		}
		return false;
	}

	private void setBasicRindex(int rInd) {
		for( int i = 0; i < nonAring[rInd].length; i++) {
			pkaBasicType[nonAring[rInd][i]][8] = rInd;
		}
	}

	private int isSemiAromaticRingMember(int atom) {
		int nb;
		int s = pkaBasicType[atom][1];
		int info = 0;

		if(s == 20 || s == 25) {
			int i = 0;
			if(!isInRing[atom]) {
				for (; i < 6; i++) {
					nb = nVinilInfo[getNind(atom)][i];
					if (nb != -1) {
						if (isInRing[nb]) {
							info = charge.isSemiAromaticRing(charge.getLargestRingIndex(nb));
							if (info == 100 || info == 200) {
								return 500;
							}
						}
					}
				}
			} else {

				int rInd = charge.getRings().getSmallestRingIndex(atom);
				info = charge.isSemiAromaticRing(rInd);
				if (info == 200) {
					// Adds to cyanoInc, so each repeated call with a type-200 ring lowers it by
					// another 1.3.
					cyanoInc[atom] += -1.3;
					return 500;
				} else if(info == 100) {
					return -500;
				}

				for (i = 0; i < 6; i++) {
					nb = nVinilInfo[getNind(atom)][i];
					if (nb != -1) {
						for (int k = 0; k < cHtab[nb].length; k++) {
							int nnb = cHtab[nb][k];
							if (nnb < mol.getAtomCount()) {
								if (isInRing[nnb]) {
									if (nnb != atom) {
										int ri = charge.getLargestRingIndex(nnb);
										if (ri != rInd) {
											info = charge.isSemiAromaticRing(ri);
											if (info == 100 || info == 200) {
												return 500;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return 0;
	}

	private int isCrossArom(int atom) {
		// Uses only the first two entries of cHtab[atom], so the atom needs at least two.
		int nb1 = cHtab[atom][0];
		int nb2 = cHtab[atom][1];
		int a = 0;
		int b = 0;
		int k;

		int[] aInd = {-1, -1};
		int[] bInd = {-1, -1};
		int rv = 0;

		k = 0;

		int rs = charge.getRings().findSmallestAraRing(atom);
		int rL = charge.getRings().getLargestAraRingIndex(atom);
		// Side effect: the largest aromatic ring index stays in actRLIndex after the call.
		actRLIndex = rL;

		boolean finda = false;
		boolean findb = false;

		for(int i = 0; i < cHtab[nb1].length; i++) {
			int nb = cHtab[nb1][i];

			if(nb != atom && isArA(nb)) {
				if(getBondType(nb, nb1) == 4) {
					a++;

					if (!isTheSameAraRing(rs, nb)) {
						if (k < 2) {
							aInd[k] = nb;
							k++;
						}
						finda = true;
					}
				}
			}
		}

		k = 0;

		for(int i = 0; i < cHtab[nb2].length; i++) {
			int nb = cHtab[nb2][i];

			if(nb != atom && isArA(nb)) {
				if(getBondType(nb, nb2) == 4) {
					b++;

					if (!isTheSameAraRing(rs, nb)) {
						if (k < 2) {
                            bInd[k] = nb;
                            k++;
                        }
                        findb = true;
                    }
                }
			}
		}

		// Codes: 2 when both neighbours have two aromatic bonds, 1 when only one does, and 8 when
		// that side also reaches an aromatic nitrogen outside the smallest ring.
		if(a == 2 && b == 2) {
			rv = 2;
		} else {
			if(a == 2) {
				rv = 1;
				if(finda && isBayType(aInd)) {
					rv = 8;
				}
			} else {
				if(b == 2) {
					rv = 1;
					if(findb && isBayType(bInd)) {
						rv = 8;
					}
				}
			}
		}


		int nc[] = getHeteroAraNCount(rL);


		// For ring systems over 10 atoms, the code is remapped by the number of nitrogens from
		// getHeteroAraNCount.
		if(aAtoms[rL].length > 10) {
			if (rv == 1 && nc.length > 1) {
				rv = 15;
			} else {
				if (rv == 8 && nc.length > 2) {
					rv = 25;
				} else if (rv == 2 && nc.length > 1) {
					rv = 35;
				}
			}
		} else {
			if( rs != rL && nc.length > 1 && isDistributedNitrogen(rs,nc, atom)) {
					if(isLPAraExist(rL)) {
						if (isHeteroNbExist(actAtom)) {
							rv = 110;
						} else {
							rv = 100;
						}
					} else {
						rv = 55;
					}
			}
		}

		return rv;
	}

	private boolean isDistributedNitrogen(int ri, int[] nc, int nAtom) {
		boolean find;
		int h = 0;

		for(int i = 0; i < aAtoms[ri].length; i++) {
			int ra = aAtoms[ri][i];
			if(getAtno(ra) == 7) {
				int j = 0;
				find =  false;
				h++;
				for(; j < nc.length && !find; j++) {
					if(nc[j] == ra) {
						find = true;
					}
				}
				if(!find) {
					return true;
				}
			}
		}

		// True also when the ring's nitrogen count differs from the length of nc.
		if(h != nc.length) {
			return true;
		}

		return false;
	}

	private boolean isBayType(int[] Ind) {
		int nb = Ind[0];
		int y;

		for(int i = 0; i < cHtab[nb].length; i++) {
			y = cHtab[nb][i];
			if(isArA(y)) {
				if(getBondType(nb, y) == 4) {
					if (isNitrogen(y)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isImin(int atom) {
		boolean v1;
		boolean v2;
		double charge;

		charge = atomArray[atom].getCharge();
		v1 = cHtab[atom].length == 2;
		v1 &= charge != -1;

		if(v1) {
			return true;
		}

		v2 = cHtab[atom].length == 3;
		v2 &= charge == 1;

		if(v2) {
			return true;
		}

		return false;
	}

	private int getAliphaticAminType(int atom) {
		int nb = cHtab[atom].length;
		int hCount = 0;
		int type = 0;

		for(int i = 0; i < nb; i++) {
			if(getAtno(cHtab[atom][i]) == 1) {
				hCount++;
			}
		}


		// Types: 1 for two or more hydrogens, 2 for one hydrogen with three entries, 3 for no
		// hydrogen with three entries, 4 for two entries, and 0 otherwise. The type is stored in
		// column 3.
		if(hCount >= 2) {
			type = 1;
		} else {
			if((hCount == 1)&(nb == 3)) {
				type = 2;
			} else {
				if((hCount == 0)&(nb == 3)) {
					type = 3;
				} else {
					if(nb == 2) {
						type = 4;
					}
				}
			}
		}
		pkaBasicType[atom][3] = type;


		return type;
	}

	private void storeVinilPath(int atom) {
		int ind;
		int j = 0;
		int i = 0;

		ind = getNind(atom);
		// At most 12 sphere atoms are copied into the row.
		for(; i < sphereSize && j < 12; j++, i++) {
			vinilPath[ind][j] = sphere[i];
		}
	}

	/**
	 * Collects the delocalizable atoms reachable from the atom through double or aromatic bonds
	 * within the given distance.
	 *
	 */
	private void calcVinilPath(int atom, int maxDistance) {
		// This local shadows the actAtom field, so the walk never changes the atom that
		// isLPAraExist records.
		int actAtom = atom;
		int length;
		int sphereAtom;
		int distance;
		int j;
		int i;
		int bondOrder;
		boolean sChange;
		boolean direction;

		sphereSize = 0;
		dist = new int[mol.getAtomCount()];
		sphere = new int[mol.getAtomCount()];

		for (i = 0; i < mol.getAtomCount(); i++) {
			sphere[i] = -1;
		}

		distance = 1;    // =atom - sp3atom distance
		sChange = true;
		direction = false;
		i = 0;
		bondOrder = 0;
		maxDelocLength = 0;
		vinilPathBreaked = false;

		// Breadth-first walk that uses sphere as its own queue: i is the read position and
		// sphereSize the write position. A dist of 0 marks an unvisited atom, so the start atom's
		// dist is set to 0 only after the loop. The walk ends when no queued atom is left or the
		// next distance would exceed maxDistance.
		while ((distance < maxDistance + 1) && sChange) {
			sChange = false;
			if (actAtom != -1) {
				length = cHtab[actAtom].length;
				for (j = 0; j < length; j++) {    // loop over actAtom neighbours
					sphereAtom = cHtab[actAtom][j];
					if (sphereAtom < mol.getAtomCount()) {

						// Bond order is checked only for the start atom's own neighbours: only
						// double (2) or aromatic (4) bonds open a branch. From any queued atom,
						// every bond is followed.
						if (actAtom == atom) {
							bondOrder = getBondType(atom, sphereAtom);
							if ((bondOrder == 2) || (bondOrder == 4)) {
								direction = true;
							} else {
								direction = false;
							}
						}
						if (direction) {					// not belong the sp3 atom
							if ((dist[sphereAtom] == 0) & (sphereAtom != atom)) {
								if (delocAble[sphereAtom] == 1) {
									// An atom with a nonzero breaker increment is never queued, so
									// the path cannot pass through it.
									if (getVinilBreakerInc(sphereAtom) == 0) {
										dist[sphereAtom] = distance;
										sphere[sphereSize] = sphereAtom;
										sphereSize++;
									}
								}
							}
						}
					}
				}
			}

			if (sphere[i] != -1) {
				actAtom = sphere[i];
				distance = dist[actAtom] + 1;
				sChange = true;
				direction = true;
			} else {
				sChange = false;
			}

			i++;
		}

		if (sphereSize != 0) {
			dist[atom] = 0;
			// Counts the start atom too: three atoms found gives a maxDelocLength of 4.
			maxDelocLength = sphereSize + 1;
		}
	}

	// auxiliaries for vinyl path

	// returns vinyl breaker inc
	protected double getVinilBreakerInc(int atom) {
		int t = pg.getCarboxy()[atom];
		double sum = 0.0;

		// An atom with sAra set never breaks a path; types not listed below also give 0.
		if(sAra[atom] == 1) {
			return sum;
		}

		switch(t) {
			case 2:
				sum = -1.5;
				break;
			case 300:
				sum = -1.0;
				break;
			case 100:
			case 500:
				sum = -2.2;
				break;
			case 200:
				sum = -2.5;
				break;
			case 400:
				sum = -2.5;
				break;
			case 600:
			case 700:
			case 800:
				sum = -2;
				break;
			case 1:
				sum = -2.5;
				break;
			case 1200:
			case 1300:
				sum = -2.5;
				break;
		}
		return sum;
	}

	private boolean isH2OType(int atom) {
		int count = 0;

		for(int i = 0; i < cHtab[atom].length; i++) {
			if(cHtab[atom][i] >= mol.getAtomCount()) {
				count++;
			}
		}

		if(count == 2) {
			return true;
		}
		return false;
	}

    // Classifies the acidic group of the given oxygen atom and fills its row of pkaBasicType.
    private void getOxigenBasicType(int atom) {
        final int UNKNOWN = -1;
        final int NOTDELOC = -2;
        int baseType;
        int aN = -1;
        // Only slots 0 to 10 are reset. Slot 11, which isVinilTypeKeto writes, keeps any earlier
        // value, so each row needs at least 12 entries. Slot 0 is the base type, 1 a correction
        // code, 2 and 3 neighbour atoms, 7 a ring index.
        for (int i = 0; i < 11; i++)
            pkaBasicType[atom][i] = UNKNOWN;
        if (pg.getCarboxy()[atom] == 900) {

            // Carboxy 900 reads two neighbour entries, so such an atom must have at least two.
            if (isArA(cHtab[atom][0]) || isArA(cHtab[atom][1])) {
                baseType = 2600;
                pkaBasicType[atom][0] = baseType;
            } else {
                baseType = 2500;
                pkaBasicType[atom][0] = baseType;
                if (isH2OType(atom))
                    pkaBasicType[atom][1] = 100;
            }
            return;
        } else if (pg.getCarboxy()[atom] == 1000) {
            baseType = 2700;
            pkaBasicType[atom][0] = baseType;
            return;
        } else if (pg.getCarboxy()[atom] == 1100) {
            baseType = 2800;
            pkaBasicType[atom][0] = baseType;
            // ARAO is set here, and nothing here clears it between atoms or molecules.
            ARAO = true;
            return;
        } else if (pg.getCarboxy()[atom] == 1880 && pg.getGroupProperty()[atom] == 4000) {
            baseType = 2100;
            aN = cHtab[atom][0];
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][3] = aN;
        } else if (pg.getCarboxy()[atom] == 1880 && pg.getGroupProperty()[atom] == 7200) {
            baseType = 2200;
            aN = cHtab[atom][0];
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][3] = aN;
        } else if (isArA(cHtab[atom][0]) && getAtno(cHtab[atom][0]) == 7) {
            baseType = 2000;
            aN = cHtab[atom][0];
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][3] = aN;
        } else if (pg.getCarboxy()[atom] == 1200) {
            baseType = 3000;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            // Any aromatic neighbour of aN turns the type into 4000 and, if aN has an aza value,
            // sets correction 100.
            for (int j = 0; j < cHtab[aN].length; j++) {
                if (isArA(cHtab[aN][j])) {
                    baseType = 4000;
                    if (getAza(aN) != -1)
                        pkaBasicType[atom][1] = 100;
                }
            }
            pkaBasicType[atom][0] = baseType;

        } else if (pg.getCarboxy()[atom] == 1880 &&
            pg.getGroupProperty()[atom] == 7500) {
            baseType = 3050;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            for (int j = 0; j < cHtab[aN].length; j++) {
                if (isArA(cHtab[aN][j])) {
                    baseType = 4000;
                    if (getAza(aN) != -1)
                        pkaBasicType[atom][1] = 100;
                }
            }
            pkaBasicType[atom][0] = baseType;

        } else if (pg.getCarboxy()[atom] == 1880 &&
            pg.getGroupProperty()[atom] == 1900) {
            baseType = 3060;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            for (int j = 0; j < cHtab[aN].length; j++) {
                if (isArA(cHtab[aN][j])) {
                    baseType = 4000;
                    if (getAza(aN) != -1)
                        pkaBasicType[atom][1] = 100;
                }
            }
            pkaBasicType[atom][0] = baseType;

        } else if (pg.getCarboxy()[atom] == 2 && cHtab[atom].length == 1) {
            baseType = 2900;
            pkaBasicType[atom][0] = baseType;

        } else if (pg.getCarboxy()[atom] == 100 ||
            pg.getGroupType()[atom] == 7000) {
            baseType = 4100;
            pkaBasicType[atom][0] = baseType;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            if (pg.getGroupProperty()[atom] == 1880) {
                pkaBasicType[atom][1] = 120;
            }

        } else if (pg.getCarboxy()[atom] == 1300 ||
            pg.getGroupType()[atom] == 7000) {
            baseType = 4200;
            pkaBasicType[atom][0] = baseType;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            // isAraNBexist sets actAraNb as a side effect, and slots 2 and 7 read it, so the call
            // must come first.
            isAraNBexist(aN);
            pkaBasicType[atom][2] = actAraNb;

            pkaBasicType[atom][7] = charge.getRings().getLargestAraRingIndex(actAraNb);
        } else if (pg.getCarboxy()[atom] == 1) {
            baseType = 4300;
            pkaBasicType[atom][0] = baseType;
            int an;
            if (cHtab[atom].length == 2) {
                // When the first entry is at or above the atom count, the second entry is used
                // without a check.
                if (cHtab[atom][0] < mol.getAtomCount()) {
                    an = cHtab[atom][0];
                } else {
                    an = cHtab[atom][1];
                }
            } else {
                an = cHtab[atom][0];
            }
            pkaBasicType[atom][2] = an;
            if (sAra[an] == 1) {
                pkaBasicType[atom][7] = charge.getRings().getLargestRingIndex(an);
                // getBaseResonance below reads sphere, sphereSize and dist, so this call with the
                // same atom has to come first.
                calcVinilPath(atom, 12);
                // Slot 7 holds the largest ring, but the hetero test uses the smallest ring. The
                // correction is 250, 550 or 300 for result 1, 2 or other, and it is set only when
                // that smallest ring is all carbon.
                int rType = getBaseResonance(pkaBasicType[atom][7]);
                if (rType == 1) {
                    int rindx = charge.getRings().getSmallestRingIndex(an);
                    boolean isHeteroR = isHeteroRing(rindx);
                    if (!isHeteroR)
                        pkaBasicType[atom][1] = 250;
                } else if (rType == 2) {
                    int rindx = charge.getRings().getSmallestRingIndex(an);
                    boolean isHeteroR = isHeteroRing(rindx);
                    if (!isHeteroR)
                        pkaBasicType[atom][1] = 550;
                } else {
                    int rindx = charge.getRings().getSmallestRingIndex(an);
                    boolean isHeteroR = isHeteroRing(rindx);
                    if (!isHeteroR)
                        pkaBasicType[atom][1] = 300;
                }

            } else if (isBetaAra(an)) {
                pkaBasicType[atom][1] = 200;
            } else if (isVinilTypeKeto(an, atom)) {
                pkaBasicType[atom][1] = 300;
            }

        } else if (pg.getCarboxy()[atom] == 300) {
            int an = -1;
            // Two neighbours require charge state 900, and one neighbour requires any state but
            // 1000. Otherwise the early return leaves the base type UNKNOWN rather than NOTDELOC.
            if (cHtab[atom].length == 2 && pg.getChargeState()[atom] == 900) {
                if (cHtab[atom][0] < mol.getAtomCount()) {
                    an = cHtab[atom][0];
                } else {
                    an = cHtab[atom][1];
                }
            } else {
                if (cHtab[atom].length == 1 && pg.getChargeState()[atom] != 1000) {
                    an = cHtab[atom][0];
                } else {
                    return;
                }
            }
            baseType = 4400;
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][2] = an;

            if (isBetaAra(an))
                pkaBasicType[atom][1] = 200;

        } else if (pg.getCarboxy()[atom] == 200 || pg.getCarboxy()[atom] == 500) {
            int an = -1;
            if (cHtab[atom].length == 2 && pg.getChargeState()[atom] == 900) {
                if (cHtab[atom][0] < mol.getAtomCount()) {
                    an = cHtab[atom][0];
                } else {
                    an = cHtab[atom][1];
                }
            } else if (cHtab[atom].length == 1) {
                an = cHtab[atom][0];
            }
            // With an == -1 the row stays all UNKNOWN, including the base type.
            if (an != -1) {
                int[] h = getNbAtom(an);
                // a quaternary amine neighbour stops the classification
                if (h == null) {
                    return;
                }
                // Property 9700 on the neighbour gives 207. Otherwise two nitrogens give 150
                // (group 500) or 100 (group 200), and one nitrogen gives 175 or 200. With no
                // nitrogen, slot 1 stays UNKNOWN.
                if (pg.getGroupProperty()[an] == 9700) {
                    int pc2 = 207;
                    pkaBasicType[atom][1] = pc2;
                } else if (h[0] != -1) {
                    pkaBasicType[atom][2] = h[0];
                    int pc2;
                    if (h[1] != -1) {
                        pkaBasicType[atom][3] = h[1];
                        if (pg.getCarboxy()[atom] == 500) {
                            pc2 = 150;
                        } else
                            pc2 = 100;
                    } else if (pg.getCarboxy()[atom] == 500) {
                        pc2 = 175;
                    } else {
                        pc2 = 200;
                    }
                    pkaBasicType[atom][1] = pc2;
                }
                baseType = 4350;
                pkaBasicType[atom][0] = baseType;
                if (isInRing[an]) {
                    int ri = charge.getRings().getSmallestRingIndex(an);
                    pkaBasicType[atom][7] = ri;
                    int w = charge.isSemiAromaticRing(ri);
                    if (w == 100 || w == 200) {
                        int i = 220;
                    }
                }
            }

        } else {
            // NOTDELOC (-2) marks unmatched groups and differs from the UNKNOWN (-1) left by early
            // returns.
            pkaBasicType[atom][0] = NOTDELOC;
        }
    }

    /**
     * True when any atom of the ring is not carbon.
     */
    private boolean isHeteroRing(int rindx) {
        for (int i = 0; i < nonAring[rindx].length; i++) {
            int ra = nonAring[rindx][i];
            int pc = atomArray[ra].getAtno();

            if (pc != 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at oxygens at distance 4, 6, 8 or 10 that are not aromatic, not double-bonded and
     * carry H or a -1 charge. Returns 1 as soon as one hangs directly on ring ri, 2 if such
     * oxygens exist only elsewhere, and -1 if there are none.
     */
    private int getBaseResonance(int ri) {
        int yes = -1;
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if (dist[a] == 4 || dist[a] == 6 || dist[a] == 8 || dist[a] == 10) {
                int pc = atomArray[a].getAtno();
                if (pc == 8 && sAra[a] != 1 &&
                    !isArA(a) && !isDBBonded(a) &&
                    (isHExist(a) || atomArray[a].getCharge() == -1)) {
                    if (isOnThisRingSubstituent(ri, a)) {
                        yes = 1;
                        return yes;
                    } else {
                        yes = 2;
                    }
                }

            }
        }
        return yes;
    }

    /**
     * True when sub is a direct neighbour of any atom of ring ri.
     */
    private boolean isOnThisRingSubstituent(int ri, int sub) {
        int ac = mol.getAtomCount();
        for (int i = 0; i < nonAring[ri].length; i++) {
            int ra = nonAring[ri][i];
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                if (nb < ac && nb == sub) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns up to eight nitrogen neighbours padded with -1, or null as soon as any nitrogen
     * neighbour is a quaternary amine. Entries at or above the atom count are skipped.
     */
    private int[] getNbAtom(int ai) {
        int j = 0;
        int[] k = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount()) {
                nb = cHtab[ai][i];
                if (getAtno(nb) == 7) {
                    if (isQuaternerAmine(nb))
                        return null;
                    k[j] = nb;
                    j++;
                }
            }
        }
        return k;
    }

    /**
     * True only for four connections, charge +1 and no implicit hydrogens.
     */
    public boolean isQuaternerAmine(int ai) {
        if ((cHtab[ai].length == 4) && (atomArray[ai].getCharge() == 1) &&
            (atomArray[ai].getImplicitHcount() == 0)) {
            return true;
        } else
            return false;
    }

    private boolean isVinilTypeKeto(int alpha, int keto) {
        int k = 0;
        boolean find = false;
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb != keto && nb < mol.getAtomCount()) {
                find = false;
                // find stops at the first double bond of each neighbour, so one neighbour adds at
                // most one pair.
                for (int j = 0; !find && j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb != alpha && nnb < mol.getAtomCount()) {
                        if (getBondType(nb, nnb) >= 2) {
                            if (k < 6) {
                                // Pairs fill from slot 11 downward: the first double-bonded pair
                                // goes to 11 and 10, the next to 9 and 8, the third to 7 and 6.
                                // Later pairs only raise k, and any k above zero makes the method
                                // return true.
                                pkaBasicType[keto][11 - k] = nnb;
                                k++;
                                pkaBasicType[keto][11 - k] = nb;
                            }
                            k++;
                            find = true;
                        }

                    }
                }
            }
        }
        if (k != 0)
            return true;
        else
            return false;

    }

    private boolean isBetaAra(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount()) {
                if (isArA(nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Charges are calculated before setDelegatedValues, so the delegated values come from the new
     * molecule.
     */
    public void setMolecule(Molecule m) {
        mol = m;
        charge.setMolecule(mol);
        charge.calcCharges();
        setDelegatedValues(charge);
    }

    protected double getAliAminCount() {
        return aliAminCount;
    }

    protected int[] getnVinilInfo(int atom) {
        return nVinilInfo[getNind(atom)];
    }

    protected int getBaseType(int atom) {
        return pkaBasicType[atom][0];
    }

    /**
     * Aza values are computed once and cached. setMolecule does not clear them, so they belong to
     * the molecule set at the first call. Out-of-range indices give -1.
     */
    private int getAza(int index) {

        if (aza == null) {
            aza = Aza.calculate(mol);
        }
        if (index >= 0 && index < aza.length)
            return aza[index];
        else
            return -1;
    }

    protected int[] getAza() {
        if (aza == null) {
            aza = Aza.calculate(mol);
        }
        return aza;
    }

    /**
     * Built once and cached, and setMolecule does not rebuild it.
     */
    protected PolarGroups getPolarGroups() {
        if (pg == null) {
            pg = new PolarGroups(mol);
            pg.setGroups();
        }
        return pg;
    }

    protected int getAtno(int index) {
        if (index < 0 || index >= mol.getAtomCount())
            return 1; // index outside the molecule's atoms
        return mol.getAtom(index).getAtno();
    }

    protected int getAtChg(int index) {
        if (index < 0 || index >= mol.getAtomCount())
            return 0; // index outside the molecule's atoms
        return mol.getAtom(index).getCharge();
    }

    protected boolean getCriticalErrorFlag() {
        if (charge == null)
            return false;
        else
            return charge.getCriticalErrorFlag();
    }

    protected Molecule getMolecule() {
        return mol;
    }

    /**
     * Sum of implicit hydrogens and bond types. A carbonyl carbon with one implicit H, one single
     * and one double bond gives 1 + 1 + 2 = 4.
     */
    protected int getValenceState(int atomIndex) {
        if (atomIndex < 0 || atomIndex >= mol.getAtomCount())
            return 0; // index outside the molecule's atoms
        MolAtom atom = mol.getAtom(atomIndex);
        int vs = atom.getImplicitHcount();
        for (int i = 0; i < atom.getBondCount(); ++i) {
            vs += atom.getBond(i).getType();
        }
        return vs;
    }

    private boolean isSingleBonded(int atomIndex) {
        if (atomIndex < 0 || atomIndex >= mol.getAtomCount())
            return false;
        MolAtom atom = mol.getAtom(atomIndex);
        for (int i = 0; i < atom.getBondCount(); ++i) {
            if (atom.getBond(i).getType() > 1)
                return false;
        }
        return true;
    }
}
