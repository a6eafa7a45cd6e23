package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

// Computes intrinsic acid and base charge terms from the molecule's charge data.
class IntrinsicIonization {

    private AcidicPKa acidicPKa;

    private BasicPKa basicPKa;

    protected static final int SH_Chg_ACID = 6;

    Charge charge;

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

    private boolean ARACH = false;

    private boolean ARAO = false;

    private boolean ARASH = false;

    int[][] cHtab;

    protected int[][] pkaAcidType = null;

    protected int[][] pkaBasicType = null;

    protected int[][] vinilPath = null;

    private int[][] nVinilInfo = null;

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

    protected int[] dist = null;

    protected int sphereSize;

    private int acidicCarbon;

    private PolarGroups pg;
    
    private MolAtom[] atomArray;

    private int[] hconj;

    private int[] sigmaAtomType;

    private int[] aza;

    int[][] aAtoms;

    int[] sAra;

    int[] sAraRIndx;

    int[] delocAble;

    boolean[] isInRing;

    private int maxDelocLength;

    int[][] nonAring;
    
    double[] Qsum;

    protected int atomCount;

    private int[] hbondType = null;

    private int[] hbondCounterAtom = null;

    boolean onlyCarbon;

    boolean tautomerCalc = false;

    public boolean deprotonation = false;

    public boolean protonation = false;

    final int large = 1;

    final int small = 0;

    protected boolean radicalBase;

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

    int actAtom;

    int gAmineCount;

    int actRind;

    int[] actAraIndx;

    double temp = 298.0;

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
}
