/*
 * Classifies the atoms of a Molecule into polar groups and records the result in parallel per-atom
 * arrays: a principal code (carboxy), a group number (groupIndex), two secondary codes (groupType,
 * groupProperty) and a charge marker (chargeState). setGroups drives the work. It builds the
 * neighbour table and walks the atoms once, passing each atom to pattern tests that often mark
 * atoms themselves and hand a partner atom back through the shared actAtom, actOxy, actPyrO and
 * actketo fields. It then corrects codes in resetFalseGroups and gathers each group's atoms in
 * setAtomicGroups. The hydrogen-bond entry points add lone-pair and ring-based donor and acceptor
 * screening.
 */
package beldetia.calculations;

import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

public class PolarGroups {
    /**
     * Sentinel compared against the amide nitrogen slots and actOxy; it equals the -1 that the
     * code writes into unfilled slots.
     */
    int UNKNOWN = -1;
    /**
     * Group number of each atom, taken from gCount when a group is opened; -1 means no group.
     * setAtomicGroups uses it as an index into groups, so every coded atom must hold a value from
     * 0 to gCount-1.
     */
    protected int[] groupIndex;
    /**
     * Secondary per-atom code, -1 when unset. Several branches copy it wholesale from one atom to
     * its group partners, and later passes test specific values such as 2500, 600, 870 or 23.
     */
    protected int[] groupType;
    /**
     * Second secondary code per atom, -1 when unset. Its values also serve as the state of shared
     * groups: isGroupAssignedYet reads it to decide whether a carbonyl-like terminal joins a group
     * opened by an earlier atom.
     */
    protected int[] groupProperty;
    // 900 marks a positively, 1000 a negatively charged atom
    protected int[] chargeState;
    /**
     * Atom lists per group number, rebuilt by setAtomicGroups at the end of setGroups and null
     * before that, so print, getThisGroup and getChargeStateOfGroup need setGroups to have run.
     */
    protected int[][] groups;
    /**
     * Principal code per atom; -1 marks an atom outside every group. Only atoms with a code other
     * than -1 are placed in groups, and most shape tests check for -1 so they do not relabel an
     * atom that an earlier branch already handled.
     */
    protected int[] carboxy;
    int atomCount;
    Molecule mol;
    /**
     * Neighbour table from MoleculeGraphUtil, indexed by atom. Entries at or above atomCount are
     * treated as hydrogens throughout: getSymbol returns "H" for them and isHexist looks for them.
     * That is why almost every lookup into the molecule first checks nb < atomCount.
     */
    int[][] cHtab;
    /**
     * Lazy aromaticity cache filled by isArA; init sets it back to null so a new molecule is read
     * afresh.
     */
    boolean[] isArom;
    /**
     * Optional per-atom flags supplied through setsAraAtoms; isSemiAra treats the value 1 as set
     * and a null array as all unset.
     */
    int[] sAra;
    /**
     * Next free group number. Branches that open a group stamp it into groupIndex and then
     * increment it. Some helpers read it as the number of the group that is still being built, so
     * increments must follow the writes.
     */
    protected int gCount;
    /**
     * Scratch output: many predicates store the partner atom they found here, and callers read it
     * right after the call. Any intervening call to a helper such as isDBExist, isKetene or
     * isOHExist overwrites it, so the order of calls matters.
     */
    int actAtom;
    /**
     * Oxygen found by the last successful isPyrRNOLike call, read right after it.
     */
    int actPyrO;
    /**
     * Charge of the terminal atom seen by the last isMaybeAlkohol call; setGuaOrAmidine reads it
     * to detect the anionic case.
     */
    int actChg;
    /**
     * Last multiply bonded oxygen found by getDBCount, or UNKNOWN; every getDBCount call resets
     * it.
     */
    int actOxy;
    /**
     * Atom with a code and its multiply bonded partner, recorded by isIsoSterVinil and read by
     * setAminVinil.
     */
    int actketoRoot;
    int actketo;
    /**
     * Result flags for callers, raised by the azide, aryl-ether and protonated-ylide branches.
     * setGroups clears the first and third of these at its start.
     */
    boolean azideExist;
    boolean araOxExist;
    boolean pYlideOExist;
    /**
     * Ring analysis. It is either supplied through setRings or built lazily by getRingAtoms and
     * isAtomInAnyRing for the current molecule, and calcDonorAndAcceptorAtoms rebuilds it when no
     * Charge is given.
     */
    private RingAnalyzer rings;
    int aromType;

    /**
     * Leaves the molecule null; setMolecule must be called before setGroups, whose init reads it.
     */
    public PolarGroups() {
        this.azideExist = false;
        this.araOxExist = false;
        this.pYlideOExist = false;
    }

    public PolarGroups(final Molecule m) {
        this.azideExist = false;
        this.araOxExist = false;
        this.pYlideOExist = false;
        this.mol = m;
    }

    /**
     * Only stores the reference; the arrays are rebuilt when setGroups next runs, so the getters
     * keep returning the previous results until then.
     */
    public void setMolecule(final Molecule m) {
        this.mol = m;
    }

    /**
     * Allocates every per-atom array at the molecule's current atom count, so setGroups must call
     * it before any marking. The new arrays start at zero, and setGroups then fills them with -1.
     */
    private void init() {
        this.atomCount = this.mol.getAtomCount();
        this.cHtab = MoleculeGraphUtil.createCHTable(this.mol);
        this.carboxy = new int[this.atomCount];
        this.groupIndex = new int[this.atomCount];
        this.groupType = new int[this.atomCount];
        this.groupProperty = new int[this.atomCount];
        this.chargeState = new int[this.atomCount];
        this.isArom = null;
    }

    public int[] getCarboxy() {
        return this.carboxy;
    }

    private MolAtom getAtom(final int ai) {
        final MolAtom a = this.mol.getAtom(ai);
        return a;
    }

    /**
     * Runs the whole classification. Atoms that isDbBonded accepts (a terminal atom with a
     * multiple bond, a terminal halogen, or a positive atom with one hydrogen entry and one
     * multiply bonded neighbour) are analysed around their single heavy partner rootC. Other atoms
     * with two, three or four neighbour entries get their own tests, but only while they are still
     * uncoded. Atoms are visited in index order and branches mark neighbours, so the outcome for
     * an atom can depend on what lower-numbered atoms wrote.
     */
    public void setGroups() {
        this.init();
        this.gCount = 0;
        // new int[] starts at zero, but every test in this class treats -1 as unassigned, so the
        // arrays are reset explicitly before any marking.
        for (int i = 0; i < this.atomCount; ++i) {
            this.carboxy[i] = -1;
            this.groupIndex[i] = -1;
            this.groupType[i] = -1;
            this.groupProperty[i] = -1;
            this.chargeState[i] = 0;
        }
        this.azideExist = false;
        this.pYlideOExist = false;
        boolean alphaAra = false;
        boolean alkoxy = false;
        boolean keto = false;
        boolean thioketo = false;
        boolean alkohol = false;
        boolean amide = false;
        boolean nitro = false;
        boolean cyano = false;
        boolean halo = false;
        boolean crossAtom = false;
        boolean nitroso = false;
        boolean vinil = false;
        // Per-atom scratch for the terminal analysis: OR, OH and RXO2 hold the last ether-like
        // chalcogen, hydroxyl-like chalcogen and second multiply bonded atom found around rootC.
        // All of them are cleared again for each atom.
        int OR = -1;
        int OH = -1;
        int RXO2 = -1;
        int rootC = -1;
        // Six slots each for amide nitrogens, their kind, and the ether-like and hydroxyl-like
        // chalcogens around rootC; aCount, orCount and ohCount are the fill levels.
        final int[] aN = {-1, -1, -1, -1, -1, -1};
        final int[] amideNType = {-1, -1, -1, -1, -1, -1};
        final int[] ORIndex = {-1, -1, -1, -1, -1, -1};
        final int[] OHIndex = {-1, -1, -1, -1, -1, -1};
        int t = 0;
        int q = 0;
        // Tags stored in amideNType: an amide nitrogen with an aromatic neighbour gets ARA,
        // otherwise ALI.
        final int ARA = 1;
        final int ALI = 2;
        for (int i = 0; i < this.atomCount; ++i) {
            // isDbBonded has side effects even when it returns false: it sets chargeState and may
            // open groups for the atom. It therefore runs for every atom before the shape tests
            // below.
            if (this.isDbBonded(i)) {
                final String symb = this.getSymbol(i);
                // The first neighbour entry becomes rootC. For a positive atom whose first entry
                // is a hydrogen, this index is at or above atomCount, and the guard below then
                // skips the analysis.
                final int nb = this.cHtab[i][0];
                rootC = nb;
                alphaAra = false;
                alkoxy = false;
                keto = false;
                alkohol = false;
                amide = false;
                nitro = false;
                nitroso = false;
                cyano = false;
                crossAtom = false;
                halo = false;
                vinil = false;
                thioketo = false;
                OR = -1;
                OH = -1;
                RXO2 = -1;
                int aCount = 0;
                int carbon = -1;
                int orCount = 0;
                int ohCount = 0;
                int vinilC = -1;
                int vinilN = -1;
                for (int j = 0; j < 6; ++j) {
                    amideNType[j] = -1;
                    aN[j] = -1;
                    ORIndex[j] = -1;
                    OHIndex[j] = -1;
                }
                // Chalcogen, nitrogen and halogen terminals are analysed only when both the atom
                // and its root are heavy atoms.
                if (!symb.equals("H") && rootC < this.atomCount) {
                    if (symb.equals("S")) {
                        thioketo = true;
                    }
                    // Terminal chalcogens: a nitrogen root raises nitro, and a sulfur root with
                    // two or more multiple bonds or a valence sum above four raises crossAtom.
                    // Every such terminal counts as keto. The root's other neighbours then decide
                    // which combination of flags applies below.
                    if (symb.equals("O") || thioketo || symb.equals("Se") || symb.equals("Te")) {
                        if (this.getSymbol(nb).equals("N")) {
                            nitro = true;
                        } else if (this.getSymbol(nb).equals("S") && this.isCrossAtom(nb)) {
                            crossAtom = true;
                            RXO2 = nb;
                        }
                        keto = true;
                        // Each of rootC's other heavy neighbours is sorted. Two-neighbour
                        // chalcogens go into the OH or OR lists through isAlkohol. Terminal
                        // chalcogens become a second multiply bonded partner or an anionic OH.
                        // Nitrogens go into amide or vinyl slots by neighbour count and charge,
                        // and carbons go to the vinyl test.
                        for (int j = 0; j < this.cHtab[nb].length; ++j) {
                            final int nnb = this.cHtab[nb][j];
                            if (nnb != i & nnb < this.atomCount) {
                                final String symb2 = this.getSymbol(nnb);
                                if (symb2.equals("O") || symb2.equals("S") || symb2.equals("Se") || symb2.equals("Te")) {
                                    // isAlkohol returns 900 when a hydrogen is among the two
                                    // neighbours and 1000 when both are heavy, so C-O-H lands in
                                    // the OH list and C-O-C in the OR list.
                                    if (this.cHtab[nnb].length == 2) {
                                        final int ind = this.isAlkohol(nnb);
                                        if (ind == 900) {
                                            OH = nnb;
                                            alkohol = true;
                                            OHIndex[ohCount] = OH;
                                            ++ohCount;
                                        } else if (ind == 1000) {
                                            OR = nnb;
                                            alkoxy = true;
                                            ORIndex[orCount] = OR;
                                            ++orCount;
                                        }
                                    } else if (this.cHtab[nnb].length == 1) {
                                        final int chg = this.getAtom(nnb).getCharge();
                                        if (chg == 0) {
                                            crossAtom = true;
                                            RXO2 = nnb;
                                        } else if (chg > 0) {
                                            crossAtom = true;
                                            RXO2 = nnb;
                                        } else if (chg < 0) {
                                            OH = nnb;
                                            alkohol = true;
                                            OHIndex[ohCount] = OH;
                                            ++ohCount;
                                        }
                                    }
                                } else if (symb2.equals("N")) {
                                    // A three-neighbour nitrogen counts as amide unless its charge
                                    // is +1; the four-neighbour case below needs exactly +1, and
                                    // the two-neighbour case needs a negative charge. In all three
                                    // cases the nitrogen is tagged ARA when any of its own
                                    // neighbours is aromatic, which also raises alphaAra.
                                    if (this.cHtab[nnb].length == 3) {
                                        if (this.getAtom(nnb).getCharge() != 1) {
                                            amide = true;
                                            aN[aCount] = nnb;
                                            amideNType[aCount] = ALI;
                                            for (int k = 0; k < this.cHtab[nnb].length; ++k) {
                                                if (this.isArA(this.cHtab[nnb][k])) {
                                                    alphaAra = true;
                                                    amideNType[aCount] = ARA;
                                                }
                                            }
                                            ++aCount;
                                        }
                                    } else if (this.cHtab[nnb].length == 4) {
                                        if (this.getAtom(nnb).getCharge() == 1) {
                                            amide = true;
                                            aN[aCount] = nnb;
                                            amideNType[aCount] = ALI;
                                            for (int k = 0; k < this.cHtab[nnb].length; ++k) {
                                                if (this.isArA(this.cHtab[nnb][k])) {
                                                    alphaAra = true;
                                                    amideNType[aCount] = ARA;
                                                }
                                            }
                                            ++aCount;
                                        }
                                    } else if (this.cHtab[nnb].length == 2) {
                                        final int chg = this.getAtom(nnb).getCharge();
                                        if (chg < 0) {
                                            amide = true;
                                            aN[aCount] = nnb;
                                            amideNType[aCount] = ALI;
                                            for (int k = 0; k < this.cHtab[nnb].length; ++k) {
                                                if (this.isArA(this.cHtab[nnb][k])) {
                                                    alphaAra = true;
                                                    amideNType[aCount] = ARA;
                                                }
                                            }
                                            ++aCount;
                                        } else {
                                            vinil = true;
                                            vinilN = nnb;
                                        }
                                    }
                                } else if (symb2.equals("C")) {
                                    carbon = nnb;
                                    if (this.isVinyl(nb, nnb)) {
                                        vinil = true;
                                        vinilC = carbon;
                                    }
                                }
                            }
                        }
                    } else if (symb.equals("N")) {
                        cyano = true;
                    } else if (symb.equals("F") || symb.equals("Cl") || symb.equals("Br") || symb.equals("I")) {
                        halo = true;
                    }
                }
                // isNitroso counts rootC's chalcogen neighbours that are terminals with a charge
                // other than -1, or two-neighbour atoms with chargeState 900 double-bonded to
                // rootC. Exactly one such atom makes the group nitroso.
                if (nitro) {
                    if (this.isNitroso(rootC)) {
                        nitroso = true;
                    } else {
                        nitroso = false;
                    }
                }
                // The branches below are exclusive and ordered: the first whose flag combination
                // matches decides the codes, so moving a branch changes results. isTrueNitro needs
                // exactly one terminal O or S with charge -1 on rootC. That atom is left in
                // actAtom and joins i and rootC in a three-atom group.
                if (this.isTrueNitro(nitro, rootC, i)) {
                    t = 100;
                    this.carboxy[i] = t;
                    this.carboxy[rootC] = t;
                    this.carboxy[this.actAtom] = t;
                    this.groupIndex[i] = this.gCount;
                    this.groupIndex[rootC] = this.gCount;
                    this.groupIndex[this.actAtom] = this.gCount;
                    this.groupProperty[i] = 1880;
                    this.groupProperty[rootC] = 1880;
                    this.groupProperty[this.actAtom] = 1880;
                    ++this.gCount;
                } else if (amide && crossAtom && vinil && vinilC != -1) {
                    this.carboxy[i] = 200;
                    this.carboxy[rootC] = 200;
                    final int amideN = aN[0];
                    this.carboxy[amideN] = 200;
                    this.groupIndex[i] = this.gCount;
                    this.groupIndex[rootC] = this.gCount;
                    this.groupIndex[amideN] = this.gCount;
                    this.groupType[i] = 13;
                    this.groupType[rootC] = 13;
                    this.groupType[amideN] = 13;
                    this.groupProperty[i] = 9700;
                    this.groupProperty[rootC] = 9700;
                    this.groupProperty[amideN] = 9700;
                    ++this.gCount;
                } else if (amide && crossAtom) {
                    this.carboxy[i] = 800;
                    this.carboxy[rootC] = 800;
                    this.carboxy[RXO2] = 800;
                    final int amideN = aN[0];
                    this.carboxy[amideN] = 200;
                    // The second amide nitrogen is optional; UNKNOWN means its slot stayed empty.
                    if (aN[1] != this.UNKNOWN) {
                        this.carboxy[aN[1]] = 200;
                    }
                    final int[] c = this.isGroupAssignedYet(i, aN, rootC);
                    if (c[0] == 410) {
                        this.groupIndex[i] = c[2];
                        this.groupIndex[rootC] = c[2];
                        this.groupIndex[RXO2] = c[2];
                        this.groupIndex[amideN] = c[2];
                        this.groupType[i] = 850;
                        this.groupType[rootC] = 850;
                        this.groupType[RXO2] = 850;
                        this.groupType[amideN] = 850;
                        this.groupProperty[i] = 410;
                        this.groupProperty[rootC] = 410;
                        this.groupProperty[RXO2] = 410;
                        this.groupProperty[amideN] = 410;
                        if (aN[1] != this.UNKNOWN) {
                            this.groupIndex[aN[1]] = c[2];
                            this.groupType[aN[1]] = 850;
                            this.groupProperty[aN[1]] = 410;
                        }
                    } else if (c[0] != 409 && c[0] != 411) {
                        this.groupIndex[i] = this.gCount;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupIndex[RXO2] = this.gCount;
                        this.groupIndex[amideN] = this.gCount;
                        this.groupType[i] = 850;
                        this.groupType[rootC] = 850;
                        this.groupType[RXO2] = 850;
                        this.groupType[amideN] = 850;
                        this.groupProperty[i] = 410;
                        this.groupProperty[rootC] = 410;
                        this.groupProperty[RXO2] = 410;
                        this.groupProperty[amideN] = 410;
                        if (aN[1] != this.UNKNOWN) {
                            this.groupIndex[aN[1]] = this.gCount;
                            this.groupType[aN[1]] = 850;
                            this.groupProperty[aN[1]] = 410;
                        }
                        ++this.gCount;
                    } else {
                        // Relabels every atom already in the found group, so both halves of the
                        // shared group end with the same property.
                        for (int k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupIndex[i] = c[2];
                        this.groupIndex[rootC] = c[2];
                        this.groupIndex[RXO2] = c[2];
                        this.groupIndex[amideN] = c[2];
                        this.groupType[i] = 850;
                        this.groupType[rootC] = 850;
                        this.groupType[RXO2] = 850;
                        this.groupType[amideN] = 850;
                        this.groupProperty[i] = 410;
                        this.groupProperty[rootC] = 410;
                        this.groupProperty[RXO2] = 410;
                        this.groupProperty[amideN] = 410;
                        if (aN[1] != this.UNKNOWN) {
                            this.groupIndex[aN[1]] = c[2];
                            this.groupType[aN[1]] = 850;
                            this.groupProperty[aN[1]] = 410;
                        }
                    }
                } else if (amide & (alkoxy || alkohol) & !alphaAra) {
                    this.carboxy[i] = 600;
                    int k;
                    for (k = 0; k < aCount; ++k) {
                        final int amideN = aN[k];
                        this.carboxy[amideN] = 200;
                    }
                    this.carboxy[rootC] = 600;
                    int OH_OR1 = -1;
                    int OH_OR2 = -1;
                    if (alkohol) {
                        this.carboxy[OH] = 300;
                        OH_OR2 = OH;
                    }
                    if (alkoxy) {
                        this.carboxy[OR] = 2;
                        OH_OR1 = OR;
                    }
                    // Example: a lower-numbered carbonyl may already have put the shared amide
                    // nitrogen into group 4 with property 409. Then c is {409, its type, 4}, all
                    // group-4 atoms switch to property 410, and this terminal's atoms join group 4
                    // without taking a new group number.
                    final int[] c = this.isGroupAssignedYet(i, aN, rootC);
                    if (c[0] == 409) {
                        for (k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupType[k] = c[1];
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupProperty[i] = 410;
                        this.groupProperty[rootC] = 410;
                        this.groupType[i] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupIndex[i] = c[2];
                        this.groupIndex[rootC] = c[2];
                        for (k = 0; k < aCount; ++k) {
                            final int amideN = aN[k];
                            this.groupIndex[amideN] = c[2];
                            this.groupProperty[amideN] = 410;
                            this.groupType[amideN] = c[1];
                        }
                        if (OH_OR1 != -1) {
                            this.groupProperty[OH_OR1] = 410;
                            this.groupType[OH_OR1] = c[1];
                            this.groupIndex[OH_OR1] = c[2];
                        }
                        if (OH_OR2 != -1) {
                            this.groupProperty[OH_OR2] = 410;
                            this.groupType[OH_OR2] = c[1];
                            this.groupIndex[OH_OR2] = c[2];
                        }
                    } else if (c[0] == 410) {
                        this.groupProperty[i] = c[0];
                        this.groupProperty[rootC] = c[0];
                        this.groupType[i] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupIndex[i] = c[2];
                        this.groupIndex[rootC] = c[2];
                        for (k = 0; k < aCount; ++k) {
                            final int amideN = aN[k];
                            this.groupIndex[amideN] = c[2];
                            this.groupProperty[amideN] = c[0];
                            this.groupType[amideN] = c[1];
                        }
                        if (OH_OR1 != -1) {
                            this.groupProperty[OH_OR1] = 410;
                            this.groupType[OH_OR1] = c[1];
                            this.groupIndex[OH_OR1] = c[2];
                        }
                        if (OH_OR2 != -1) {
                            this.groupProperty[OH_OR2] = 410;
                            this.groupType[OH_OR2] = c[1];
                            this.groupIndex[OH_OR2] = c[2];
                        }
                    } else if (c[0] == 411) {
                        for (k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupType[k] = c[1];
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupIndex[i] = c[2];
                        this.groupIndex[rootC] = c[2];
                        this.groupType[i] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupProperty[i] = 410;
                        this.groupProperty[rootC] = 410;
                        for (k = 0; k < aCount; ++k) {
                            final int amideN = aN[k];
                            this.groupIndex[amideN] = c[2];
                            this.groupProperty[amideN] = 410;
                            this.groupType[amideN] = c[1];
                        }
                        if (OH_OR1 != -1) {
                            this.groupProperty[OH_OR1] = 410;
                            this.groupType[OH_OR1] = c[1];
                            this.groupIndex[OH_OR1] = c[2];
                        }
                        if (OH_OR2 != -1) {
                            this.groupProperty[OH_OR2] = 410;
                            this.groupType[OH_OR2] = c[1];
                            this.groupIndex[OH_OR2] = c[2];
                        }
                    } else {
                        q = 409;
                        if (thioketo) {
                            q = 309;
                        }
                        this.groupIndex[i] = this.gCount;
                        this.groupType[i] = 16;
                        this.groupProperty[i] = q;
                        if (OH_OR1 != -1) {
                            this.groupIndex[OH_OR1] = this.gCount;
                            this.groupType[OH_OR1] = 16;
                            this.groupProperty[OH_OR1] = q;
                        }
                        if (OH_OR2 != -1) {
                            this.groupIndex[OH_OR2] = this.gCount;
                            this.groupType[OH_OR2] = 16;
                            this.groupProperty[OH_OR2] = q;
                        }
                        for (k = 0; k < aCount; ++k) {
                            final int amideN = aN[k];
                            this.groupIndex[amideN] = this.gCount;
                            this.groupType[amideN] = 16;
                            this.groupProperty[amideN] = q;
                        }
                        this.groupProperty[rootC] = q;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupType[rootC] = 16;
                        ++this.gCount;
                    }
                    // A sulfur root with five neighbour entries or two multiple bonds overrides
                    // the property with 3500 on i, rootC and the amide nitrogens. getDBCount also
                    // resets actOxy as a side effect of this test.
                    if (this.getSymbol(rootC).equals("S") && (this.cHtab[rootC].length == 5 || this.getDBCount(rootC) == 2)) {
                        this.groupProperty[i] = 3500;
                        this.groupProperty[rootC] = 3500;
                        for (k = 0; k < aCount; ++k) {
                            final int amideN = aN[k];
                            this.groupProperty[amideN] = 3500;
                        }
                    }
                } else if (amide && (alkoxy || alkohol) && alphaAra) {
                    this.carboxy[i] = 700;
                    this.groupIndex[i] = this.gCount;
                    this.groupType[i] = 15;
                    if (alkoxy) {
                        this.carboxy[OR] = 2;
                        this.groupIndex[OR] = this.gCount;
                        this.groupType[OR] = 15;
                    }
                    if (alkohol) {
                        this.carboxy[OH] = 300;
                        this.groupIndex[OH] = this.gCount;
                        this.groupType[OH] = 15;
                    }
                    final int amideN = aN[0];
                    this.carboxy[amideN] = 700;
                    this.groupIndex[amideN] = this.gCount;
                    this.groupType[amideN] = 15;
                    this.carboxy[rootC] = 700;
                    this.groupIndex[rootC] = this.gCount;
                    this.groupType[rootC] = 15;
                    if (this.getSymbol(rootC).equals("S") && (this.cHtab[rootC].length == 5 || this.getDBCount(rootC) == 2)) {
                        this.groupProperty[i] = 3500;
                        this.groupProperty[rootC] = 3500;
                        this.groupProperty[amideN] = 3500;
                    }
                    if (aN[1] != -1) {
                        this.carboxy[aN[1]] = 700;
                        this.groupIndex[aN[1]] = this.gCount;
                        this.groupType[aN[1]] = 15;
                        // The second amide nitrogen copies the first one's property, which stays
                        // -1 unless the sulfur rule has just set 3500.
                        this.groupProperty[aN[1]] = this.groupProperty[amideN];
                    }
                    ++this.gCount;
                } else if (amide && alphaAra && aCount == 1) {
                    q = (this.getSymbol(i).equals("O") ? 13 : 11);
                    this.carboxy[i] = 500;
                    this.carboxy[aN[0]] = 500;
                    this.carboxy[rootC] = 500;
                    final int[] c = this.isGroupAssignedYet(i, aN, rootC);
                    // In this case the atoms already in the group take type q, while this
                    // terminal's three atoms take the stored type c[1].
                    if (c[0] == 409) {
                        for (int k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupType[k] = q;
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupProperty[i] = 410;
                        this.groupProperty[aN[0]] = 410;
                        this.groupProperty[rootC] = 410;
                        this.groupType[i] = c[1];
                        this.groupType[aN[0]] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[rootC] = c[2];
                    } else if (c[0] == 410) {
                        this.groupProperty[i] = c[0];
                        this.groupProperty[aN[0]] = c[0];
                        this.groupProperty[rootC] = c[0];
                        this.groupType[i] = c[1];
                        this.groupType[aN[0]] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[rootC] = c[2];
                    } else if (c[0] == 411) {
                        for (int k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupType[k] = q;
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[rootC] = c[2];
                        this.groupType[i] = q;
                        this.groupType[aN[0]] = q;
                        this.groupType[rootC] = q;
                        this.groupProperty[i] = 410;
                        this.groupProperty[aN[0]] = 410;
                        this.groupProperty[rootC] = 410;
                    } else {
                        this.groupIndex[i] = this.gCount;
                        this.groupIndex[aN[0]] = this.gCount;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupType[i] = q;
                        this.groupType[aN[0]] = q;
                        this.groupType[rootC] = q;
                        this.groupProperty[i] = 409;
                        this.groupProperty[aN[0]] = 409;
                        this.groupProperty[rootC] = 409;
                        ++this.gCount;
                    }
                } else if (amide & alphaAra & aCount == 2) {
                    q = (this.getSymbol(i).equals("O") ? 10 : 12);
                    this.carboxy[i] = 500;
                    this.carboxy[rootC] = 500;
                    this.carboxy[aN[0]] = ((amideNType[0] == ARA) ? 500 : 200);
                    this.carboxy[aN[1]] = ((amideNType[1] == ARA) ? 500 : 200);
                    final int[] c = this.isGroupAssignedYet(i, aN, rootC);
                    if (c[0] != 410 && c[0] != 409) {
                        if (c[0] == 411) {
                            for (int k = 0; k < this.atomCount; ++k) {
                                if (this.groupIndex[k] == c[2]) {
                                    this.groupType[k] = q;
                                    this.groupProperty[k] = 409;
                                }
                            }
                            this.groupIndex[i] = c[2];
                            this.groupIndex[aN[0]] = c[2];
                            this.groupIndex[aN[1]] = c[2];
                            this.groupIndex[rootC] = c[2];
                            this.groupType[i] = q;
                            this.groupType[aN[0]] = q;
                            this.groupType[aN[1]] = q;
                            this.groupType[rootC] = q;
                            this.groupProperty[i] = 409;
                            this.groupProperty[aN[0]] = 409;
                            this.groupProperty[aN[1]] = 409;
                            this.groupProperty[rootC] = 409;
                        } else {
                            this.groupIndex[i] = this.gCount;
                            this.groupIndex[aN[0]] = this.gCount;
                            this.groupIndex[aN[1]] = this.gCount;
                            this.groupIndex[rootC] = this.gCount;
                            this.groupType[i] = q;
                            this.groupType[aN[0]] = q;
                            this.groupType[aN[1]] = q;
                            this.groupType[rootC] = q;
                            this.groupProperty[i] = 411;
                            this.groupProperty[aN[0]] = 411;
                            this.groupProperty[aN[1]] = 411;
                            this.groupProperty[rootC] = 411;
                            ++this.gCount;
                        }
                    } else {
                        if (c[0] == 409) {
                            for (int k = 0; k < this.atomCount; ++k) {
                                if (this.groupIndex[k] == c[2]) {
                                    this.groupType[k] = c[1];
                                    this.groupProperty[k] = 410;
                                }
                            }
                        }
                        this.groupProperty[i] = 410;
                        this.groupProperty[aN[0]] = 410;
                        this.groupProperty[aN[1]] = 410;
                        this.groupProperty[rootC] = 410;
                        this.groupType[i] = c[1];
                        this.groupType[aN[0]] = c[1];
                        this.groupType[aN[1]] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[aN[1]] = c[2];
                        this.groupIndex[rootC] = c[2];
                    }
                } else if (amide && keto && aCount == 1 && !nitro) {
                    q = (this.getSymbol(i).equals("O") ? 13 : 11);
                    this.carboxy[i] = 200;
                    this.carboxy[aN[0]] = 200;
                    this.carboxy[rootC] = 200;
                    final int[] c = this.isGroupAssignedYet(i, aN, rootC);
                    if (c[0] == 409 || c[0] == 3500) {
                        for (int k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupType[k] = q;
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupProperty[i] = 410;
                        this.groupProperty[aN[0]] = 410;
                        this.groupProperty[rootC] = 410;
                        this.groupType[i] = q;
                        this.groupType[aN[0]] = q;
                        this.groupType[rootC] = q;
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[rootC] = c[2];
                    } else if (c[0] == 410) {
                        this.groupProperty[i] = c[0];
                        this.groupProperty[aN[0]] = c[0];
                        this.groupProperty[rootC] = c[0];
                        this.groupType[i] = c[1];
                        this.groupType[aN[0]] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[rootC] = c[2];
                    } else if (c[0] == 411) {
                        for (int k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupType[k] = q;
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[rootC] = c[2];
                        this.groupType[i] = q;
                        this.groupType[aN[0]] = q;
                        this.groupType[rootC] = q;
                        this.groupProperty[i] = 410;
                        this.groupProperty[aN[0]] = 410;
                        this.groupProperty[rootC] = 410;
                    } else {
                        this.groupIndex[i] = this.gCount;
                        this.groupIndex[aN[0]] = this.gCount;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupType[i] = q;
                        this.groupType[aN[0]] = q;
                        this.groupType[rootC] = q;
                        this.groupProperty[i] = 409;
                        this.groupProperty[aN[0]] = 409;
                        this.groupProperty[rootC] = 409;
                        ++this.gCount;
                    }
                } else if (amide && keto && aCount == 2 && !nitro) {
                    q = (this.getSymbol(i).equals("O") ? 13 : 11);
                    this.carboxy[i] = 200;
                    this.carboxy[aN[0]] = 200;
                    this.carboxy[aN[1]] = 200;
                    this.carboxy[rootC] = 200;
                    final int[] c = this.isGroupAssignedYet(i, aN, rootC);
                    if (c[0] == 409) {
                        for (int k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupType[k] = q;
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupProperty[i] = 410;
                        this.groupProperty[aN[0]] = 410;
                        this.groupProperty[aN[1]] = 410;
                        this.groupProperty[rootC] = 410;
                        this.groupType[i] = c[1];
                        this.groupType[aN[0]] = c[1];
                        this.groupType[aN[1]] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[aN[1]] = c[2];
                        this.groupIndex[rootC] = c[2];
                    } else if (c[0] == 410) {
                        this.groupProperty[i] = c[0];
                        this.groupProperty[aN[0]] = c[0];
                        this.groupProperty[aN[1]] = c[0];
                        this.groupProperty[rootC] = c[0];
                        this.groupType[i] = c[1];
                        this.groupType[aN[0]] = c[1];
                        this.groupType[aN[1]] = c[1];
                        this.groupType[rootC] = c[1];
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[aN[1]] = c[2];
                        this.groupIndex[rootC] = c[2];
                    } else if (c[0] == 411) {
                        for (int k = 0; k < this.atomCount; ++k) {
                            if (this.groupIndex[k] == c[2]) {
                                this.groupType[k] = q;
                                this.groupProperty[k] = 410;
                            }
                        }
                        this.groupIndex[i] = c[2];
                        this.groupIndex[aN[0]] = c[2];
                        this.groupIndex[aN[1]] = c[2];
                        this.groupIndex[rootC] = c[2];
                        this.groupType[i] = q;
                        this.groupType[aN[0]] = q;
                        this.groupType[aN[1]] = q;
                        this.groupType[rootC] = q;
                        this.groupProperty[i] = 410;
                        this.groupProperty[aN[0]] = 410;
                        this.groupProperty[aN[1]] = 410;
                        this.groupProperty[rootC] = 410;
                    } else {
                        this.groupIndex[i] = this.gCount;
                        this.groupIndex[aN[0]] = this.gCount;
                        this.groupIndex[aN[1]] = this.gCount;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupType[i] = q;
                        this.groupType[aN[0]] = q;
                        this.groupType[aN[1]] = q;
                        this.groupType[rootC] = q;
                        this.groupProperty[i] = 411;
                        this.groupProperty[aN[0]] = 411;
                        this.groupProperty[aN[1]] = 411;
                        this.groupProperty[rootC] = 411;
                        ++this.gCount;
                    }
                } else if (alkohol && nitroso) {
                    if (this.setYlideNO2(rootC)) {
                        this.groupIndex[i] = this.gCount;
                        this.groupProperty[i] = 1880;
                        this.groupIndex[OH] = this.gCount;
                        this.groupProperty[OH] = 1880;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupProperty[rootC] = 1880;
                    } else {
                        this.carboxy[i] = 300;
                        this.groupIndex[i] = this.gCount;
                        this.groupProperty[i] = 600;
                        this.carboxy[OH] = 300;
                        this.groupIndex[OH] = this.gCount;
                        this.groupProperty[OH] = 600;
                        this.carboxy[rootC] = 300;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupProperty[rootC] = 600;
                        this.groupType[i] = 7000;
                        this.groupType[OH] = 7000;
                        this.groupType[rootC] = 7000;
                    }
                    this.pYlideOExist = true;
                    ++this.gCount;
                } else if (alkoxy && nitroso) {
                    this.carboxy[i] = 2;
                    this.groupIndex[i] = this.gCount;
                    this.groupType[i] = 14;
                    this.carboxy[OR] = 2;
                    this.groupIndex[OR] = this.gCount;
                    this.groupType[OR] = 14;
                    this.carboxy[rootC] = 2;
                    this.groupIndex[rootC] = this.gCount;
                    this.groupType[rootC] = 14;
                    ++this.gCount;
                } else if (nitroso) {
                    this.carboxy[i] = 1200;
                    this.groupIndex[i] = this.gCount;
                    this.carboxy[rootC] = 1200;
                    this.groupIndex[rootC] = this.gCount;
                    if (this.getAtom(rootC).getCharge() == 1) {
                        this.groupType[i] = 2200;
                        this.groupType[rootC] = 2200;
                    }
                    ++this.gCount;
                } else if (nitro) {
                    t = 100;
                    if (carbon != -1 && this.isArA(carbon)) {
                        t = 1300;
                    }
                    this.carboxy[i] = t;
                    this.groupIndex[i] = this.gCount;
                    this.carboxy[rootC] = t;
                    this.groupIndex[rootC] = this.gCount;
                    if (RXO2 != -1) {
                        this.carboxy[RXO2] = t;
                        this.groupIndex[RXO2] = this.gCount;
                    }
                    ++this.gCount;
                } else if (cyano) {
                    this.carboxy[i] = 400;
                    this.groupIndex[i] = this.gCount;
                    this.carboxy[rootC] = 400;
                    this.groupIndex[rootC] = this.gCount;
                    if (this.isAraNbExist(rootC)) {
                        this.groupType[i] = 24;
                        this.groupType[rootC] = 24;
                    }
                    if (this.getAtom(rootC).getCharge() == 1 && this.getSymbol(rootC).equals("N")) {
                        if (this.isDiazoMethanLike(rootC, i)) {
                            this.groupProperty[i] = 3650;
                            this.groupProperty[rootC] = 3650;
                            // actAtom copies i's entries, so its type is whatever i holds, which
                            // is -1 when rootC has no aromatic neighbour.
                            this.groupProperty[this.actAtom] = this.groupProperty[i];
                            this.carboxy[this.actAtom] = this.carboxy[i];
                            this.groupIndex[this.actAtom] = this.groupIndex[i];
                            this.groupType[this.actAtom] = this.groupType[i];
                        } else if (this.isAzidlike(rootC, i)) {
                            this.groupProperty[i] = 6500;
                            this.groupProperty[rootC] = 6500;
                            this.groupProperty[this.actAtom] = 6500;
                            this.carboxy[this.actAtom] = 1500;
                            this.groupIndex[this.actAtom] = this.groupIndex[i];
                            this.groupType[this.actAtom] = this.groupType[i];
                            this.azideExist = true;
                        } else {
                            this.groupProperty[i] = 3600;
                            this.groupProperty[rootC] = 3600;
                        }
                    }
                    ++this.gCount;
                } else if (alkoxy && keto && alkohol) {
                    q = 2;
                    if (this.getSymbol(rootC).equals("S")) {
                        q = 19;
                    } else if (this.getSymbol(rootC).equals("P")) {
                        q = 20;
                    }
                    int z = 0;
                    int g = this.gCount;
                    while (ORIndex[z] != -1 && z < 6) {
                        if (q == 20 && this.groupProperty[ORIndex[z]] == 500) {
                            g = this.groupIndex[ORIndex[z]];
                        }
                        ++z;
                    }
                    for (z = 0; ORIndex[z] != -1 && z < 6; ++z) {
                        this.carboxy[ORIndex[z]] = 2;
                        this.groupIndex[ORIndex[z]] = g;
                        this.groupType[ORIndex[z]] = q;
                        this.groupProperty[ORIndex[z]] = 500;
                    }
                    // Hydroxyl-like atoms get type 17 in every case, with property 3000 under
                    // phosphorus and 700 under sulfur; under other roots their property is left as
                    // it is.
                    for (z = 0; OHIndex[z] != -1 && z < 6; ++z) {
                        this.carboxy[OHIndex[z]] = 300;
                        this.groupIndex[OHIndex[z]] = g;
                        this.groupType[OHIndex[z]] = 17;
                        if (q == 20) {
                            this.groupProperty[OHIndex[z]] = 3000;
                        } else if (q == 19) {
                            this.groupProperty[OHIndex[z]] = 700;
                        }
                    }
                    if (crossAtom) {
                        this.carboxy[RXO2] = 300;
                        this.groupIndex[RXO2] = g;
                        this.groupType[RXO2] = 17;
                        this.groupProperty[RXO2] = q;
                        this.groupProperty[rootC] = q;
                    }
                    this.carboxy[i] = 300;
                    this.groupIndex[i] = g;
                    this.groupType[i] = 17;
                    this.carboxy[rootC] = 300;
                    this.groupIndex[rootC] = g;
                    this.groupType[rootC] = 17;
                    ++this.gCount;
                } else if (alkoxy && keto) {
                    int z = 0;
                    q = 0;
                    if (this.getSymbol(rootC).equals("S")) {
                        q = 19;
                    } else if (this.getSymbol(rootC).equals("P")) {
                        q = 20;
                    }
                    if (crossAtom) {
                        this.carboxy[i] = 2;
                        this.groupIndex[i] = this.gCount;
                        this.groupType[i] = q;
                        this.carboxy[rootC] = 2;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupType[rootC] = q;
                        this.carboxy[RXO2] = 2;
                        this.groupIndex[RXO2] = this.gCount;
                        this.groupType[RXO2] = q;
                        while (ORIndex[z] != -1 && z < 6) {
                            this.carboxy[ORIndex[z]] = 2;
                            this.groupIndex[ORIndex[z]] = this.gCount;
                            this.groupType[ORIndex[z]] = q;
                            this.groupProperty[ORIndex[z]] = 500;
                            ++z;
                        }
                    } else {
                        this.carboxy[i] = 2;
                        this.groupIndex[i] = this.gCount;
                        this.carboxy[OR] = 2;
                        this.groupIndex[OR] = this.gCount;
                        this.carboxy[rootC] = 2;
                        this.groupIndex[rootC] = this.gCount;
                        this.groupProperty[OR] = 500;
                        // Type is 19 or 20 for sulfur or phosphorus roots, 22 when the terminal
                        // atom is sulfur, and 14 otherwise.
                        if (q != 0) {
                            this.groupType[i] = q;
                            this.groupType[OR] = q;
                            this.groupType[rootC] = q;
                        } else if (this.getSymbol(i).equals("S")) {
                            this.groupType[i] = 22;
                            this.groupType[OR] = 22;
                            this.groupType[rootC] = 22;
                        } else {
                            this.groupType[i] = 14;
                            this.groupType[OR] = 14;
                            this.groupType[rootC] = 14;
                        }
                    }
                    ++this.gCount;
                } else if (alkohol && keto) {
                    this.carboxy[i] = 300;
                    this.groupIndex[i] = this.gCount;
                    this.groupType[i] = 17;
                    this.carboxy[rootC] = 300;
                    this.groupIndex[rootC] = this.gCount;
                    this.groupType[rootC] = 17;
                    for (int k = 0; k < ohCount; ++k) {
                        this.carboxy[OHIndex[k]] = 300;
                        this.groupIndex[OHIndex[k]] = this.gCount;
                        this.groupType[OHIndex[k]] = 17;
                    }
                    if (crossAtom) {
                        if (ohCount == 2) {
                            this.groupProperty[i] = 735;
                            this.groupProperty[OH] = 735;
                            this.groupProperty[rootC] = 735;
                            this.groupProperty[RXO2] = 735;
                        } else {
                            this.groupProperty[i] = 700;
                            this.groupProperty[OH] = 700;
                            this.groupProperty[rootC] = 700;
                            this.groupProperty[RXO2] = 700;
                        }
                        this.carboxy[RXO2] = 300;
                        this.groupIndex[RXO2] = this.gCount;
                        this.groupType[RXO2] = 17;
                    } else if (!this.getSymbol(rootC).equals("C") && this.isCrossAtom(rootC)) {
                        int typ = 800;
                        if (this.getSymbol(rootC).equals("P")) {
                            typ = 805;
                        }
                        this.groupProperty[i] = typ;
                        this.groupProperty[OH] = typ;
                        this.groupProperty[rootC] = typ;
                    }
                    ++this.gCount;
                } else if (keto) {
                    if (this.getSymbol(i).equals("O")) {
                        q = 21;
                    } else {
                        q = 18;
                    }
                    this.carboxy[i] = 1;
                    this.carboxy[rootC] = 1;
                    if (this.isArA(rootC)) {
                        this.groupProperty[rootC] = 1100;
                        this.groupProperty[i] = 1100;
                    }
                    this.groupIndex[rootC] = this.gCount;
                    this.groupIndex[i] = this.gCount;
                    this.groupType[i] = q;
                    this.groupType[rootC] = q;
                    if (crossAtom) {
                        this.groupProperty[rootC] = 422;
                        this.groupProperty[i] = 422;
                        this.groupProperty[RXO2] = 422;
                    }
                    else {
                        // Example: a root carbon bonded to the terminal oxygen and two
                        // four-neighbour carbons gives c = 3, hetero = 1 (the oxygen itself) and
                        // carbon = 2, so type is {-1, 3} and the property becomes 4500. With the
                        // oxygen, one four-neighbour carbon and a hydrogen entry, type is {1, 3},
                        // and the first test wins with 421.
                        final int[] type = this.isAldehyde(rootC, i);
                        if (type[0] == 1) {
                            this.groupProperty[rootC] = 421;
                            this.groupProperty[i] = 421;
                        } else if (type[0] == 2) {
                            this.groupProperty[rootC] = 3100;
                            this.groupProperty[i] = 3100;
                            this.groupProperty[type[1]] = 3100;
                        } else if (type[1] == 3) {
                            this.groupProperty[rootC] = 4500;
                            this.groupProperty[i] = 4500;
                        } else if (vinil && !this.getSymbol(rootC).equals("C") && this.groupProperty[rootC] != 1100) {
                            this.groupProperty[rootC] = 3500;
                            this.groupProperty[i] = 3500;
                        }
                    }
                    ++this.gCount;
                }
                // Halogens are handled apart from the branches above: a terminal halogen becomes
                // its own one-atom group with code 1400.
                if (halo) {
                    this.carboxy[i] = 1400;
                    this.groupIndex[i] = this.gCount;
                    ++this.gCount;
                }
            } else if (this.cHtab[i].length == 2) {
                if (this.carboxy[i] == -1) {
                    final String symb = this.getSymbol(i);
                    if (symb.equals("S") || symb.equals("O")) {
                        // A positive two-neighbour O or S joins the first nitrogen among its first
                        // two entries in one group. The nitrogen keeps its code and group if it
                        // already had a code, and type 2200 is written only when no hydrogen is
                        // attached.
                        if (this.getAtom(i).getCharge() == 1) {
                            final int nitrogen = this.chargedNitroso(i);
                            if (nitrogen != -1) {
                                this.carboxy[i] = 1200;
                                this.groupIndex[i] = this.gCount;
                                if (this.carboxy[nitrogen] == -1) {
                                    this.carboxy[nitrogen] = 1200;
                                    this.groupIndex[nitrogen] = this.gCount;
                                }
                                if (!this.isHExist(i)) {
                                    this.groupType[i] = 2200;
                                    this.groupType[nitrogen] = 2200;
                                }
                                ++this.gCount;
                            }
                        } else {
                            // A two-neighbour O or S with a charge other than +1 takes isAlkohol's
                            // 900 or 1000 as its code. An ether between two aromatic atoms is
                            // recoded 1100, and an ether with one aromatic neighbour gets type 23,
                            // which isInEsterRing looks for later. A hydroxyl on an aromatic atom
                            // gets property 950.
                            this.carboxy[i] = this.isAlkohol(i);
                            if (this.carboxy[i] == 1000) {
                                if (this.isDiArylEther(i)) {
                                    this.carboxy[i] = 1100;
                                    this.groupIndex[i] = this.gCount;
                                    // araOxExist needs the oxygen itself to be aromatic, not only
                                    // its neighbours.
                                    if (this.isArA(i)) {
                                        this.araOxExist = true;
                                    }
                                } else if (this.isArOR(i)) {
                                    this.groupType[i] = 23;
                                }
                            } else if (this.carboxy[i] == 900 && this.isPnenolLike(i)) {
                                this.groupProperty[i] = 950;
                            }
                            this.groupIndex[i] = this.gCount;
                            ++this.gCount;
                        }
                    } else if (this.isArA(i) && symb.equals("N") && this.cHtab[i].length == 2) {
                        final int chg = this.mol.getAtom(i).getCharge();
                        if (chg == 0) {
                            this.carboxy[i] = 2150;
                            this.groupIndex[i] = this.gCount;
                            ++this.gCount;
                        }
                    }
                    else if (this.isArA(i) && symb.equals("N") && this.cHtab[i].length == 3) {
                        final int chg = this.mol.getAtom(i).getCharge();
                        if (chg == 1) {
                            this.carboxy[i] = 2150;
                            this.groupIndex[i] = this.gCount;
                            ++this.gCount;
                        }
                    }
                }
            } else if (this.cHtab[i].length == 3) {
                if (this.carboxy[i] == -1) {
                    final String symb = this.getSymbol(i);
                    // For three-neighbour nitrogens, isAnilineLike is tried first and may also set
                    // a property. Next comes the pattern of isPyrRNOLike, which leaves the oxygen
                    // in actPyrO. Any other non-aromatic nitrogen gets code 950, which
                    // resetFalseGroups revisits later.
                    if (symb.equals("N")) {
                        if (this.isAnilineLike(i)) {
                            this.carboxy[i] = 880;
                            this.groupIndex[i] = this.gCount;
                            ++this.gCount;
                        } else if (this.isPyrRNOLike(i)) {
                            this.carboxy[i] = 1200;
                            this.carboxy[this.actPyrO] = 1200;
                            this.groupIndex[i] = this.gCount;
                            this.groupIndex[this.actPyrO] = this.gCount;
                            this.groupProperty[i] = 4000;
                            this.groupProperty[this.actPyrO] = 4000;
                            ++this.gCount;
                        }
                        else if (!this.isArA(i)) {
                            this.carboxy[i] = 950;
                            this.groupIndex[i] = this.gCount;
                            ++this.gCount;
                        } else if (this.isPyrrolN(i)) {
                        }
                    }
                }
            } else if (this.cHtab[i].length == 4 && this.carboxy[i] == -1) {
                final String symb = this.getSymbol(i);
                if (symb.equals("C")) {
                    final int hal = this.getHalNbCount(i);
                    if (hal == 3) {
                        this.carboxy[i] = 2000;
                        this.groupIndex[i] = this.gCount;
                        ++this.gCount;
                    } else if (hal == 2) {
                        this.carboxy[i] = 2100;
                        this.groupIndex[i] = this.gCount;
                        ++this.gCount;
                    }
                }
            }
        }
        // resetFalseGroups can recode atoms and open new group numbers, so setAtomicGroups must
        // run after it to size groups by the final gCount.
        this.resetFalseGroups();
        this.setAtomicGroups();
    }

    /**
     * Counts neighbours that are coded 1400 or whose symbol is F, Cl, Br or I; because of the
     * else-if, each neighbour is counted at most once.
     */
    private int getHalNbCount(final int ai) {
        int nb = 0;
        int c = 0;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            nb = this.cHtab[ai][i];
            if (nb < this.atomCount) {
                if (this.carboxy[nb] == 1400) {
                    ++c;
                } else if (this.isHalogen(nb)) {
                    ++c;
                }
            }
        }
        return c;
    }

    private boolean isHalogen(final int i) {
        final String symb = this.getSymbol(i);
        if (symb.equals("F") || symb.equals("Cl") || symb.equals("Br") || symb.equals("I")) {
            return true;
        }
        return false;
    }

    /**
     * True when any heavy neighbour is aromatic.
     */
    private boolean isPnenolLike(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && this.isArA(nb)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any heavy neighbour has code 100.
     */
    private boolean isNbNO2(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && this.carboxy[nb] == 100) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on an atom with chargeState 900 and collects at most two partners. These are
     * neighbours coded 1880, and neighbours coded 900 that have type 2500, follow a double-bonded
     * carbon in neighbour order, or sit on an atom with any multiple bond. Two partners plus a
     * double-bonded carbon or nitrogen neighbour give type 610 when both partners are negative and
     * 600 when one is.
     */
    private void setNitronate(final int ai) {
        int c = 0;
        final int[] nn = new int[2];
        boolean dbc = false;
        boolean n_dbc = false;
        boolean chgC = false;
        boolean roh = false;
        if (this.chargeState[ai] == 900) {
            for (int i = 0; i < this.cHtab[ai].length; ++i) {
                final int nb = this.cHtab[ai][i];
                if (nb < this.atomCount) {
                    // The tests form a single chain, so a neighbour coded 1880 is collected even
                    // if it is double-bonded, and it then does not count toward dbc or n_dbc.
                    if (this.carboxy[nb] == 1880 && c < 2) {
                        nn[c] = nb;
                        ++c;
                    } else if (this.getBondType(nb, ai) == 2) {
                        if (this.getSymbol(nb).equals("C")) {
                            dbc = true;
                        } else if (this.getSymbol(nb).equals("N")) {
                            n_dbc = true;
                        }
                    } else if (this.getCharge(nb) == -1) {
                        if (this.getSymbol(nb).equals("C")) {
                            chgC = true;
                        }
                    } else if (this.carboxy[nb] == 900 && c < 2) {
                        if (this.groupType[nb] == 2500) {
                            nn[c] = nb;
                            ++c;
                        } else if (dbc) {
                            nn[c] = nb;
                            ++c;
                        } else if (!this.isDBExist(ai)) {
                        } else {
                            nn[c] = nb;
                            ++c;
                        }
                    }
                }
            }
            if (c == 2 && (dbc || n_dbc)) {
                if (this.chargeState[nn[0]] == 1000 && this.chargeState[nn[1]] == 1000) {
                    this.groupType[nn[0]] = 610;
                    this.groupType[nn[1]] = 610;
                    this.groupType[ai] = 610;
                } else if (this.chargeState[nn[0]] == 1000 || this.chargeState[nn[1]] == 1000) {
                    this.groupType[nn[0]] = 600;
                    this.groupType[nn[1]] = 600;
                    this.groupType[ai] = 600;
                }
            }
        }
    }

    /**
     * For a negative atom, each neighbour coded 100 gets type 620, and so does every heavy
     * neighbour of that neighbour.
     */
    private void setPreNitronate(final int ci) {
        if (this.chargeState[ci] == 1000) {
            for (int i = 0; i < this.cHtab[ci].length; ++i) {
                final int nb = this.cHtab[ci][i];
                if (nb < this.atomCount && this.carboxy[nb] == 100) {
                    this.setNbGroupType(nb, 620);
                }
            }
        }
    }

    /**
     * Sets type t on the atom and on each of its heavy neighbours.
     */
    private void setNbGroupType(final int ai, final int t) {
        this.groupType[ai] = t;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount) {
                this.groupType[nb] = t;
            }
        }
    }

    private int getCharge(final int nb) {
        return 0;
    }

    /**
     * Finds the first heavy neighbour of r, other than g, that is a carbon with charge -1, leaves
     * it in actAtom and returns true. The expression (actAtom = nb) == nb stores the index and
     * always yields true; the same idiom recurs in several helpers below.
     */
    private boolean isDiazoMethanLike(final int r, final int g) {
        for (int i = 0; i < this.cHtab[r].length; ++i) {
            final int nb = this.cHtab[r][i];
            if (nb < this.atomCount && nb != g) {
                final MolAtom am = this.getAtom(nb);
                final int pc = am.getAtno();
                if (pc == 6 && am.getCharge() == -1) {
                    return (this.actAtom = nb) == nb;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first heavy nitrogen neighbour of np, other than n, that is negative or has
     * implicit hydrogens, and leaves it in actAtom.
     */
    private boolean isAzidlike(final int np, final int n) {
        for (int i = 0; i < this.cHtab[np].length; ++i) {
            final int nb = this.cHtab[np][i];
            if (nb < this.atomCount && nb != n) {
                int pc = this.mol.getAtom(nb).getAtno();
                if (pc == 7) {
                    final int chg = this.mol.getAtom(nb).getCharge();
                    final int hc = this.mol.getAtom(nb).getImplicitHcount();
                    if (chg < 0 || hc != 0) {
                        return (this.actAtom = nb) == nb;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An aromatic three-neighbour nitrogen with a non-aromatic oxygen neighbour. It is accepted
     * when the bond is double with a neutral nitrogen and an oxygen charged 0 or +1, or single
     * with the nitrogen at +1 and the oxygen at -1. The oxygen goes into actPyrO.
     */
    private boolean isPyrRNOLike(final int ai) {
        if (!this.isArA(ai)) {
            return false;
        }
        final int chg_n = this.mol.getAtom(ai).getCharge();
        final int L = this.cHtab[ai].length;
        if (L == 3) {
            for (int i = 0; i < L; ++i) {
                final int nb = this.cHtab[ai][i];
                if (nb < this.atomCount && this.getSymbol(nb).equals("O") && !this.isArA(nb)) {
                    final int bt_nO = this.getBondType(nb, ai);
                    if (bt_nO == 2) {
                        if (chg_n == 0) {
                            final int chg_o = this.mol.getAtom(nb).getCharge();
                            if (chg_o == 0 || chg_o == 1) {
                                return (this.actPyrO = nb) == nb;
                            }
                        }
                    } else if (bt_nO == 1 && chg_n == 1) {
                        final int chg_o = this.mol.getAtom(nb).getCharge();
                        if (chg_o == -1) {
                            return (this.actPyrO = nb) == nb;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for an aromatic nitrogen that is negative with two neighbour entries, or neutral with
     * three entries and no double bond to a heavy neighbour.
     */
    private boolean isPyrrolN(final int n) {
        if (this.isArA(n)) {
            final int L = this.cHtab[n].length;
            final int chg = this.mol.getAtom(n).getCharge();
            if (chg == -1 && L == 2) {
                return true;
            }
            if (chg == 0 && L == 3) {
                for (int i = 0; i < L; ++i) {
                    final int nb = this.cHtab[n][i];
                    if (nb < this.atomCount) {
                        final int bt = this.getBondType(nb, n);
                        if (bt == 2) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Needs an aromatic nitrogen with charge +1 and three neighbour entries, at least two of them
     * aromatic and at least one a single-bonded carbon. Any non-aromatic heavy neighbour must be
     * single-bonded. Hydrogen entries are skipped, and any other entry count fails because araC
     * stays zero.
     */
    private boolean isNMePyrCatLike(final int ai) {
        if (!this.isArA(ai)) {
            return false;
        }
        final int chg_n = this.mol.getAtom(ai).getCharge();
        if (chg_n != 1) {
            return false;
        }
        final int L = this.cHtab[ai].length;
        int araC = 0;
        boolean singleC = false;
        if (L == 3) {
            for (int i = 0; i < L; ++i) {
                final int nb = this.cHtab[ai][i];
                if (nb < this.atomCount) {
                    final int bt = this.getBondType(nb, ai);
                    if (bt == 1) {
                        final int pc = this.mol.getAtom(nb).getAtno();
                        if (pc == 6) {
                            singleC = true;
                        }
                    }
                    if (this.isArA(nb)) {
                        ++araC;
                    } else {
                        if (bt != 1) {
                            return false;
                        }
                        continue;
                    }
                }
            }
        }
        if (araC < 2 || !singleC) {
            return false;
        }
        return true;
    }

    /**
     * Accepts a non-aromatic atom whose heavy neighbours are all aromatic atoms or four-neighbour
     * carbons, with at least one aromatic. On success it also writes property 570 for two or more
     * aromatic neighbours, or 550 for one aromatic and no four-neighbour carbon. Example: NH2 on a
     * ring carbon gives a = 1 and b = 0, so 550; NH(CH3) on a ring gives a = 1 and b = 1, and no
     * property.
     */
    private boolean isAnilineLike(final int i) {
        if (this.isArA(i)) {
            return false;
        }
        int a = 0;
        int b = 0;
        boolean bad = false;
        for (int j = 0; j < this.cHtab[i].length; ++j) {
            final int nb = this.cHtab[i][j];
            if (nb < this.atomCount) {
                final String symb = this.getSymbol(nb);
                if (this.isArA(nb)) {
                    ++a;
                } else if (symb.equals("C") || symb.equals("c")) {
                    if (this.cHtab[nb].length == 4) {
                        ++b;
                    } else {
                        bad = true;
                    }
                } else {
                    bad = true;
                }
            }
        }
        if (bad) {
            return false;
        }
        if (a == 0) {
            return false;
        }
        if (a > 1) {
            this.groupProperty[i] = 570;
        } else if (a == 1 && b == 0) {
            this.groupProperty[i] = 550;
        }
        return true;
    }

    /**
     * Debug dump to standard output of every group's atoms with their codes, showing atom numbers
     * 1-based. It reads groups, so it works only after setAtomicGroups.
     */
    private void print() {
        for (int i = 0; i < this.gCount; ++i) {
            for (int j = 0; j < this.groups[i].length; ++j) {
                System.out.print(String.valueOf(this.groups[i][j]) + "  ");
                final int a = this.groups[i][j];
                System.out.println(
                        "atom = " + (a + 1) + "  " + this.carboxy[a] + "  " + this.groupProperty[a] + "  " +
                                this.groupType[a] + "  " + this.chargeState[a] + "  " + this.groupIndex[a]);
            }
        }
    }

    /**
     * True when the two atoms, which must be bonded, share a bond of order above one.
     */
    private boolean isVinyl(final int nnb, final int nb) {
        if (this.getBondType(nnb, nb) > 1) {
            return true;
        }
        return false;
    }

    /**
     * Runs three passes: it counts coded atoms per group number, allocates each group's array
     * filled with -1, then drops each coded atom into its group's first free slot, so members
     * appear in index order. A coded atom whose groupIndex is -1 or not below gCount makes this
     * throw ArrayIndexOutOfBoundsException.
     */
    private void setAtomicGroups() {
        this.groups = new int[this.gCount][];
        final int[] gc = new int[this.gCount];
        for (int i = 0; i < this.atomCount; ++i) {
            if (this.carboxy[i] != -1) {
                final int gi = this.groupIndex[i];
                ++gc[gi];
            }
        }
        for (int i = 0; i < this.gCount; ++i) {
            final int gSize = gc[i];
            this.groups[i] = new int[gSize];
            for (int j = 0; j < gSize; ++j) {
                this.groups[i][j] = -1;
            }
        }
        for (int i = 0; i < this.atomCount; ++i) {
            if (this.carboxy[i] != -1) {
                final int gi = this.groupIndex[i];
                int k;
                for (k = 0; this.groups[gi][k] != -1; ++k) {
                }
                this.groups[gi][k] = i;
            }
        }
    }

    /**
     * Decides whether setGroups analyses atom i around a single heavy partner. It returns true for
     * a terminal atom whose charge is not -1 and that has a multiple bond or is a halogen. It also
     * returns true for a +1 atom with two entries, one a multiply bonded heavy neighbour and the
     * other a hydrogen entry. Otherwise it records charges, may open groups for several charged or
     * multiply bonded patterns, and returns false.
     */
    private boolean isDbBonded(final int i) {
        if (this.cHtab[i].length == 1) {
            if (this.getAtom(i).getCharge() != -1) {
                final int nb = this.cHtab[i][0];
                if (nb < this.atomCount && this.getBondType(i, nb) > 1) {
                    return true;
                }
                final String symb = this.getSymbol(i);
                if (symb.equals("F") || symb.equals("Cl") || symb.equals("Br") || symb.equals("I")) {
                    return true;
                }
            } else {
                // A negative terminal is recorded with chargeState 1000, and an uncoded oxygen
                // becomes its own group with code 900.
                this.chargeState[i] = 1000;
                this.setAlcoholate(i);
            }
        }
        else if (this.cHtab[i].length == 2) {
            if (this.getAtom(i).getCharge() == 1) {
                final int nb1 = this.cHtab[i][0];
                final int nb2 = this.cHtab[i][1];
                // The else below belongs to this test, so it runs when the first entry is a
                // hydrogen; then only the bond to the second neighbour is checked.
                if (nb1 < this.atomCount) {
                    if (this.getBondType(i, nb1) > 1) {
                        if (nb2 >= this.atomCount) {
                            this.chargeState[i] = 900;
                            return true;
                        }
                        if (this.getSymbol(i).equals("H")) {
                            this.chargeState[i] = 900;
                            return true;
                        }
                    }
                }
                else if (nb2 < this.atomCount && this.getBondType(i, nb2) > 1) {
                    if (nb1 >= this.atomCount) {
                        this.chargeState[i] = 900;
                        return true;
                    }
                    if (this.getSymbol(i).equals("H")) {
                        this.chargeState[i] = 900;
                        return true;
                    }
                }
            }
            else if (this.getAtom(i).getCharge() == -1) {
                this.chargeState[i] = 1000;
            }
        }
        else if (this.getAtom(i).getCharge() == -1) {
            this.chargeState[i] = 1000;
        }
        // Reached only when none of the early returns fired.
        if (this.cHtab[i].length == 2) {
            if (this.getSymbol(i).equals("O")) {
                // A two-neighbour oxygen with a multiple bond and a bond of type 9 forms a
                // two-atom group with the multiply bonded neighbour that isDBExist left in
                // actAtom.
                if (this.isDBExist(i) && this.isLPDonor(this.getAtom(i))) {
                    this.setLPDonorType(i, this.actAtom);
                }
            }
            else if (this.getSymbol(i).equals("N")) {
                if (!this.setGuaOrAmidine(i)) {
                    if (this.carboxy[i] == -1) {
                        this.setImidLikeN(i);
                    }
                }
            }
            else if (!this.isArA(i) && this.getSymbol(i).equals("C")) {
                this.isTripBondExist(i);
            }
        }
        else if (this.getAtom(i).getCharge() == 1 && this.getSymbol(i).equals("N")) {
            this.chargeState[i] = 900;
            if (this.cHtab[i].length == 3) {
                // getDBCount also stores the last multiply bonded oxygen in actOxy. When one
                // exists, isMaybeNitro tests the nitrogen and returns its negative oxygen in
                // actAtom, and the three atoms form a group with property 1880. Only without such
                // an oxygen are the one- and two-multiple-bond cases considered.
                final int dbc = this.getDBCount(i);
                if (this.actOxy != this.UNKNOWN) {
                    if (this.isMaybeNitro(i, this.actOxy)) {
                        this.carboxy[i] = 100;
                        this.carboxy[this.actOxy] = 100;
                        this.carboxy[this.actAtom] = 100;
                        this.groupIndex[i] = this.gCount;
                        this.groupIndex[this.actOxy] = this.gCount;
                        this.groupIndex[this.actAtom] = this.gCount;
                        this.groupProperty[i] = 1880;
                        this.groupProperty[this.actOxy] = 1880;
                        this.groupProperty[this.actAtom] = 1880;
                        ++this.gCount;
                    }
                }
                else if (dbc == 1) {
                    if (!this.setGuaOrAmidine(i)) {
                        if (this.carboxy[i] == -1) {
                            this.setImidLikeN(i);
                        }
                    }
                }
                else if (dbc == 2 && this.isArA(i)) {
                    if (this.isPyrRNOLike(i)) {
                        this.carboxy[i] = 1200;
                        this.carboxy[this.actPyrO] = 1200;
                        this.groupIndex[i] = this.gCount;
                        this.groupIndex[this.actPyrO] = this.gCount;
                        this.groupProperty[i] = 4000;
                        this.groupProperty[this.actPyrO] = 4000;
                        ++this.gCount;
                    }
                    else if (this.isNMePyrCatLike(i)) {
                        this.carboxy[i] = 1870;
                        this.groupIndex[i] = this.gCount;
                        this.groupProperty[i] = 5000;
                        ++this.gCount;
                    }
                    else if (this.isProtonatedPYRRNOO(i)) {
                        this.carboxy[i] = 1880;
                        this.carboxy[this.actAtom] = 1880;
                        this.groupIndex[i] = this.gCount;
                        this.groupIndex[this.actAtom] = this.gCount;
                        this.groupProperty[i] = 7200;
                        this.groupProperty[this.actAtom] = 7200;
                        ++this.gCount;
                    }
                }
            }
            else if (this.cHtab[i].length == 4) {
                final int dbc = this.getDBCount(i);
                if (dbc == 0) {
                    final MolAtom a = this.mol.getAtom(i);
                    if (a.getBondCount() == 4) {
                        int y = this.isOHExist(i, 8);
                        if (y == 1) {
                            this.carboxy[i] = 1880;
                            this.carboxy[this.actAtom] = 1880;
                            this.groupIndex[i] = this.gCount;
                            this.groupIndex[this.actAtom] = this.gCount;
                            this.groupProperty[i] = 7500;
                            this.groupProperty[this.actAtom] = 7500;
                            ++this.gCount;
                        }
                        else if (y == -1) {
                            this.carboxy[i] = 1880;
                            this.carboxy[this.actAtom] = 1880;
                            this.groupIndex[i] = this.gCount;
                            this.groupIndex[this.actAtom] = this.gCount;
                            this.groupProperty[i] = 1900;
                            this.groupProperty[this.actAtom] = 1900;
                            ++this.gCount;
                        }
                    }
                }
            }
        }
        // This test covers any negative atom except one already coded 1880, or coded 100 or 1300
        // with property 1880. Such an atom is paired with the first single-bonded positive N, P or
        // S neighbour, and both get code 1880 in a new group. A four-neighbour partner switches
        // both to code 1200 with property 1900. A non-aromatic oxygen next to a non-aromatic
        // nitrogen gets 1950, which resetFalseGroups hands to setNitronate.
        if (this.chargeState[i] == 1000 && this.isYlideHeteroAtom(i)) {
            this.setYlideFlag(i, this.gCount);
            this.setYlideFlag(this.actAtom, this.gCount);
            if (this.cHtab[this.actAtom].length == 4) {
                this.carboxy[i] = 1200;
                this.carboxy[this.actAtom] = 1200;
                this.groupProperty[i] = 1900;
                this.groupProperty[this.actAtom] = 1900;
            }
            else if (!this.isArA(i) && !this.isArA(this.actAtom)) {
                final int pc1 = this.mol.getAtom(i).getAtno();
                final int pc2 = this.mol.getAtom(this.actAtom).getAtno();
                if (pc1 == 8 && pc2 == 7) {
                    this.groupProperty[i] = 1950;
                    this.groupProperty[this.actAtom] = 1950;
                }
            }
            ++this.gCount;
        }
        // Every path that gets here returns false, so setGroups still treats these atoms by
        // neighbour count; its -1 checks keep it from recoding the groups opened above.
        return false;
    }

    /**
     * True when any of the atom's bonds has type 9.
     */
    private boolean isLPDonor(final MolAtom a) {
        for (int i = 0; i < a.getBondCount(); ++i) {
            if (a.getBond(i).getType() == 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the nitrogen has at least one non-aromatic heavy neighbour and isOHExist finds an
     * oxygen with a hydrogen on it. The loop only gates the check, which scans all neighbours each
     * time.
     */
    private boolean isProtonatedPYRRNOO(final int araN) {
        for (int i = 0; i < this.cHtab[araN].length; ++i) {
            final int nb = this.cHtab[araN][i];
            if (nb < this.atomCount && !this.isArA(nb)) {
                final int y = this.isOHExist(araN, 8);
                if (y == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans heavy neighbours whose atomic number equals type. A two-neighbour one with a hydrogen
     * returns 1; one with other than two entries and charge -1 returns -1. The matched atom goes
     * into actAtom, the first match decides, and the result is 0 when nothing matches.
     */
    private int isOHExist(final int ai, final int type) {
        final int OH = 1;
        final int Ominus = -1;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount) {
                final int pc = this.mol.getAtom(nb).getAtno();
                final int chg = this.mol.getAtom(nb).getCharge();
                if (pc == type) {
                    if (this.cHtab[nb].length == 2) {
                        if (this.isHExist(nb)) {
                            this.actAtom = nb;
                            return OH;
                        }
                    }
                    else if (chg == -1) {
                        this.actAtom = nb;
                        return Ominus;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Marks an atom with code 1880 in the given group; gCount is not advanced here.
     */
    private void setYlideFlag(final int ai, final int gCount) {
        this.carboxy[ai] = 1880;
        this.groupIndex[ai] = gCount;
    }

    /**
     * Returns false at once when the atom is coded 1880, or coded 100 or 1300 with property 1880.
     * Otherwise it looks for the first heavy neighbour joined by a single bond that is positive
     * with atomic number 7, 15 or 16, and leaves it in actAtom.
     */
    private boolean isYlideHeteroAtom(final int a) {
        if (!((this.carboxy[a] != 100 && this.carboxy[a] != 1300) || this.groupProperty[a] != 1880) || this.carboxy[a] == 1880) {
            return false;
        }
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            final int nb = this.cHtab[a][i];
            if (nb < this.atomCount) {
                final MolBond mb = this.mol.getAtom(nb).getBondTo(this.mol.getAtom(a));
                final int b = mb.getType();
                if (b == 1) {
                    int pc = this.getAtom(nb).getAtno();
                    if (this.getAtom(nb).getCharge() > 0) {
                        pc = this.getAtom(nb).getAtno();
                        if (pc == 7 || pc == 15 || pc == 16) {
                            return (this.actAtom = nb) == nb;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * For a positive n, finds a single-bonded negative oxygen (Om) and a double-bonded oxygen
     * (Ok), keeping the last of each. ara starts at -1 and counts single-bonded aromatic
     * neighbours, so -1 means none, and then n, Ok and Om get code 100; otherwise they get 1300.
     * Example: one aromatic carbon on n raises ara to 0 and selects 1300. No group number is
     * written here.
     */
    private boolean setYlideNO2(final int n) {
        int Om = -1;
        int Ok = -1;
        int ara = -1;
        if (this.getAtom(n).getCharge() > 0) {
            for (int i = 0; i < this.cHtab[n].length; ++i) {
                final int nb = this.cHtab[n][i];
                if (nb < this.atomCount) {
                    final MolBond mb = this.mol.getAtom(nb).getBondTo(this.mol.getAtom(n));
                    final int b = mb.getType();
                    if (b == 1) {
                        int pc = this.getAtom(nb).getAtno();
                        if (this.getAtom(nb).getCharge() < 0) {
                            pc = this.getAtom(nb).getAtno();
                            if (pc == 8) {
                                Om = nb;
                            }
                        }
                        if (this.isArA(nb)) {
                            ++ara;
                        }
                    }
                    else if (b == 2) {
                        final int pc = this.getAtom(nb).getAtno();
                        if (pc == 8) {
                            Ok = nb;
                        }
                    }
                }
            }
        }
        if (Ok != -1 && Om != -1) {
            if (ara == -1) {
                this.carboxy[n] = 100;
                this.carboxy[Ok] = 100;
                this.carboxy[Om] = 100;
            }
            else {
                this.carboxy[n] = 1300;
                this.carboxy[Ok] = 1300;
                this.carboxy[Om] = 1300;
            }
            return true;
        }
        return false;
    }

    /**
     * An uncoded oxygen becomes its own one-atom group with code 900; other atoms are left as they
     * are.
     */
    private void setAlcoholate(final int i) {
        if (this.carboxy[i] == -1 && this.getSymbol(i).equals("O")) {
            this.carboxy[i] = 900;
            this.groupIndex[i] = this.gCount;
            ++this.gCount;
        }
    }

    /**
     * Counts multiple bonds to heavy neighbours. As a side effect it leaves the last multiply
     * bonded oxygen in actOxy, or UNKNOWN when there is none, so callers that test actOxy must
     * call this first.
     */
    private int getDBCount(final int ai) {
        int c = 0;
        this.actOxy = this.UNKNOWN;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && this.getBondType(ai, nb) > 1) {
                ++c;
                final int pc = this.mol.getAtom(nb).getAtno();
                if (pc == 8) {
                    this.actOxy = nb;
                }
            }
        }
        return c;
    }

    /**
     * Stops at the first triple bond to a heavy neighbour and returns true; the pair is grouped
     * with code 1840 only when the partner is not nitrogen.
     */
    private boolean isTripBondExist(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount) {
                final int bt = this.getBondType(ai, nb);
                if (bt == 3) {
                    final int pc = this.mol.getAtom(nb).getAtno();
                    if (pc != 7) {
                        this.carboxy[ai] = 1840;
                        this.groupIndex[ai] = this.gCount;
                        this.carboxy[nb] = 1840;
                        this.groupIndex[nb] = this.gCount;
                        ++this.gCount;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Public, but it writes actAtom: the first heavy neighbour joined by a bond of order above one
     * is stored there.
     */
    public boolean isDBExist(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && this.getBondType(ai, nb) > 1) {
                return (this.actAtom = nb) == nb;
            }
        }
        return false;
    }

    /**
     * Like isDBExist, but the bond order must be exactly 2.
     */
    public boolean isDBondedExactly(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && this.getBondType(ai, nb) == 2) {
                return (this.actAtom = nb) == nb;
            }
        }
        return false;
    }

    /**
     * Both atoms go into one new group with code 1, type 2900 and property 9500.
     */
    private void setLPDonorType(final int ai, final int root) {
        this.carboxy[ai] = 1;
        this.groupProperty[ai] = 9500;
        this.groupIndex[ai] = this.gCount;
        this.groupType[ai] = 2900;
        this.carboxy[root] = 1;
        this.groupProperty[root] = 9500;
        this.groupIndex[root] = this.gCount;
        this.groupType[root] = 2900;
        ++this.gCount;
    }

    /**
     * Classifies a two-neighbour nitrogen by its bonds. Multiply bonded neighbours are noted as
     * carbon or as nitrogen by charge, the last one is kept as root, and a single bond or hydrogen
     * entry sets a. The cases are tried in order, and each opens one group: a negative nitrogen
     * partner with a carbon partner, a positive atom with carbon and neutral nitrogen partners,
     * isAzide, and finally one single and one multiple bond.
     */
    private void setImidLikeN(final int ai) {
        int a = 0;
        int b = 0;
        int root = 0;
        boolean cc = false;
        boolean nm = false;
        int nminus = 0;
        boolean np = false;
        boolean nn = false;
        int nplus = 0;
        int chg = 0;
        int nneutral = 0;
        final int aiChg = this.getAtom(ai).getCharge();
        int carbon = this.UNKNOWN;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount) {
                if (this.getBondType(ai, nb) > 1) {
                    if (this.getSymbol(nb).equals("C") || this.getSymbol(nb).equals("c")) {
                        carbon = nb;
                        cc = true;
                    }
                    else if (this.getSymbol(nb).equals("N")) {
                        chg = this.getAtom(nb).getCharge();
                        if (chg == -1) {
                            nm = true;
                            nminus = nb;
                        }
                        else if (chg == 1) {
                            np = true;
                            nplus = nb;
                        }
                        else if (chg == 0) {
                            nn = true;
                            nneutral = nb;
                        }
                    }
                    b = 1;
                    root = nb;
                }
                else {
                    a = 1;
                }
            }
            else {
                a = 1;
            }
        }
        // If ai itself has charge +1, the multiply bonded carbon joins the same group.
        if (nm && cc) {
            this.carboxy[ai] = 1700;
            this.carboxy[nminus] = 1700;
            this.groupProperty[ai] = 3650;
            this.groupProperty[nminus] = 3650;
            this.groupIndex[ai] = this.gCount;
            this.groupIndex[nminus] = this.gCount;
            this.groupType[ai] = 3200;
            this.groupType[nminus] = 3200;
            if (aiChg == 1 && carbon != this.UNKNOWN) {
                this.carboxy[carbon] = 1700;
                this.groupProperty[carbon] = 3650;
                this.groupType[carbon] = 3200;
                this.groupIndex[carbon] = this.gCount;
            }
            ++this.gCount;
            return;
        }
        if (aiChg > 0 && cc && nm) {
            this.carboxy[ai] = 1700;
            this.carboxy[nminus] = 1700;
            this.groupProperty[ai] = 3650;
            this.groupProperty[nminus] = 3650;
            this.groupIndex[ai] = this.gCount;
            this.groupIndex[nminus] = this.gCount;
            this.groupType[ai] = 3200;
            this.groupType[nminus] = 3200;
            ++this.gCount;
            return;
        }
        if (aiChg > 0 && cc && nn) {
            this.carboxy[ai] = 1700;
            this.carboxy[nneutral] = 1700;
            this.groupProperty[ai] = 3650;
            this.groupProperty[nneutral] = 3650;
            this.groupIndex[ai] = this.gCount;
            this.groupIndex[nneutral] = this.gCount;
            this.groupType[ai] = 3200;
            this.groupType[nminus] = 3200;
            ++this.gCount;
            return;
        }
        if (this.isAzide(ai, nm, nminus, nn, nneutral, np, nplus)) {
            ++this.gCount;
            return;
        }
        // With one single and one multiple bond, ai and root (if uncoded) share code 1700.
        // isKetene, isEster, isAraAliDiaza and isAraRNO then refine this. isEster's partner in
        // actAtom joins either with code 2 or with code 300 and type 870, and in the second case
        // the partner is handed to setFalseCarboxyl.
        if (a == 1 && b == 1) {
            this.carboxy[ai] = 1700;
            this.groupIndex[ai] = this.gCount;
            if (this.carboxy[root] == -1) {
                this.carboxy[root] = 1700;
                this.groupIndex[root] = this.gCount;
            }
            if (this.isKetene(ai, root)) {
                this.groupProperty[ai] = 3200;
            }
            else {
                final int yy = this.isEster(ai, root);
                if (yy == 2) {
                    this.groupProperty[ai] = 2;
                    this.groupProperty[root] = 2;
                    this.groupProperty[this.actAtom] = 2;
                    this.groupIndex[this.actAtom] = this.gCount;
                    this.carboxy[this.actAtom] = 2;
                    this.carboxy[ai] = 2;
                    this.carboxy[root] = 2;
                    this.groupType[ai] = 1700;
                    this.groupType[root] = 1700;
                    this.groupType[this.actAtom] = 1700;
                }
                else if (yy == 300) {
                    this.groupProperty[ai] = 300;
                    this.groupProperty[root] = 300;
                    this.groupProperty[this.actAtom] = 300;
                    this.groupType[ai] = 870;
                    this.groupType[root] = 870;
                    this.groupType[this.actAtom] = 870;
                    this.groupIndex[this.actAtom] = this.gCount;
                    this.carboxy[this.actAtom] = 300;
                    this.carboxy[ai] = 300;
                    this.carboxy[root] = 300;
                    // gCount is advanced only at the end of this method, so the group number that
                    // setFalseCarboxyl writes is still this group's number.
                    this.setFalseCarboxyl(this.actAtom);
                }
                else if (this.isAraAliDiaza(ai, root)) {
                    this.groupProperty[ai] = 3800;
                    this.groupProperty[root] = 3800;
                    this.groupIndex[ai] = this.gCount;
                    this.groupIndex[root] = this.gCount;
                    this.groupType[ai] = 875;
                    this.groupType[root] = 875;
                }
                else if (this.isAraRNO(ai, root)) {
                    this.carboxy[ai] = 1200;
                    this.carboxy[root] = 1200;
                    this.groupIndex[ai] = this.gCount;
                    this.groupIndex[root] = this.gCount;
                    if (this.getCharge(root) == 1) {
                        this.chargeState[root] = 900;
                    }
                }
            }
            ++this.gCount;
            return;
        }
    }

    /**
     * A sulfur coded 300 with no implicit hydrogens and exactly two bonds is recoded 1000, and its
     * type and property are cleared.
     */
    private void setFalseCarboxyl(final int ai) {
        if (this.carboxy[ai] == 300 && this.getSymbol(ai).equals("S")) {
            final int hc_ = this.mol.getAtom(ai).getImplicitHcount();
            if (hc_ == 0) {
                final int nbc = this.mol.getAtom(ai).getBondCount();
                if (nbc == 2) {
                    this.carboxy[ai] = 1000;
                    this.groupIndex[ai] = this.gCount;
                    this.groupType[ai] = -1;
                    this.groupProperty[ai] = -1;
                }
            }
        }
    }

    /**
     * True when root is an oxygen double-bonded to ai.
     */
    private boolean isAraRNO(final int ai, final int root) {
        final int b = this.getBondType(ai, root);
        if (b == 2) {
            final String symb = this.getSymbol(root);
            if (symb.equals("O")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three variants, each needing a second double bond to a nitrogen found through isKetene. A
     * positive ai double-bonded to a negative or neutral nitrogen must also be double-bonded to
     * another nitrogen. A non-positive ai needs a positive double-bonded nitrogen that is
     * double-bonded to another nitrogen. The three nitrogens form one group with code 1700 and
     * property 6000, and azideExist is raised.
     */
    private boolean isAzide(final int ai, final boolean nm, final int nminus, final boolean nn, final int nneutral,
            final boolean np, final int nplus) {
        if (this.getAtom(ai).getCharge() > 0) {
            if (nm) {
                if (this.isKetene(nminus, ai) && this.getSymbol(this.actAtom).equals("N")) {
                    this.carboxy[ai] = 1700;
                    this.carboxy[nminus] = 1700;
                    this.groupProperty[ai] = 6000;
                    this.groupProperty[nminus] = 6000;
                    this.groupIndex[ai] = this.gCount;
                    this.groupIndex[nminus] = this.gCount;
                    this.groupType[ai] = 3200;
                    this.groupType[nminus] = 3200;
                    this.carboxy[this.actAtom] = 1700;
                    this.groupProperty[this.actAtom] = 6000;
                    this.groupIndex[this.actAtom] = this.gCount;
                    ++this.gCount;
                    this.azideExist = true;
                    return true;
                }
            }
            else if (nn && this.isKetene(nneutral, ai) && this.getSymbol(this.actAtom).equals("N")) {
                this.carboxy[ai] = 1700;
                this.carboxy[nneutral] = 1700;
                this.groupProperty[ai] = 6000;
                this.groupProperty[nneutral] = 6000;
                this.groupIndex[ai] = this.gCount;
                this.groupIndex[nneutral] = this.gCount;
                this.groupType[ai] = 3200;
                this.groupType[nneutral] = 3200;
                this.carboxy[this.actAtom] = 1700;
                this.groupProperty[this.actAtom] = 6000;
                this.groupIndex[this.actAtom] = this.gCount;
                ++this.gCount;
                this.azideExist = true;
                return true;
            }
        }
        else if (np && this.isKetene(ai, nplus) && this.getSymbol(this.actAtom).equals("N")) {
            this.carboxy[ai] = 1700;
            this.carboxy[nplus] = 1700;
            this.groupProperty[ai] = 6000;
            this.groupProperty[nplus] = 6000;
            this.groupIndex[ai] = this.gCount;
            this.groupIndex[nplus] = this.gCount;
            this.groupType[ai] = 3200;
            this.groupType[nplus] = 3200;
            this.carboxy[this.actAtom] = 1700;
            this.groupProperty[this.actAtom] = 6000;
            this.groupIndex[this.actAtom] = this.gCount;
            ++this.gCount;
            this.azideExist = true;
            return true;
        }
        return false;
    }

    /**
     * Finds the first heavy neighbour of c, other than n, joined to c by a bond of order exactly
     * 2, and leaves it in actAtom.
     */
    private boolean isKetene(final int n, final int c) {
        for (int i = 0; i < this.cHtab[c].length; ++i) {
            final int nb = this.cHtab[c][i];
            if (nb < this.atomCount && nb != n) {
                final int b = this.getBondType(nb, c);
                if (b == 2) {
                    return (this.actAtom = nb) == nb;
                }
            }
        }
        return false;
    }

    /**
     * True for a nitrogen root double-bonded to n, when both are non-aromatic and each has an
     * aromatic neighbour.
     */
    private boolean isAraAliDiaza(final int n, final int root) {
        final String symb = this.getSymbol(root);
        if (symb.equals("N")) {
            final int b = this.getBondType(n, root);
            if (b == 2 && this.isAraNbExist(n) && this.isAraNbExist(root) && !this.isArA(n) && !this.isArA(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at root's single-bonded heavy neighbours other than n, skipping nitrogens and carbons.
     * One with more than one entry and no hydrogen entry marks an ester. A terminal with charge
     * -1, or a two-entry atom with a hydrogen entry, marks a carboxyl. Carboxyl wins with 300, an
     * ester gives 2, and anything else gives -1. actAtom holds the last matching atom of either
     * kind, or -1.
     */
    private int isEster(final int n, final int root) {
        this.actAtom = -1;
        boolean est_er = false;
        boolean carb_oxyl = false;
        for (int i = 0; i < this.cHtab[root].length; ++i) {
            final int nb = this.cHtab[root][i];
            if (nb < this.atomCount && nb != n) {
                final int b = this.getBondType(nb, root);
                if (b == 1) {
                    final String symb = this.getSymbol(nb);
                    if (symb.equals("N") || symb.equals("C")) {
                        continue;
                    }
                    if (!this.isHexist(nb)) {
                        if (this.cHtab[nb].length > 1) {
                            this.actAtom = nb;
                            est_er = true;
                        }
                        else {
                            if (this.getAtom(nb).getCharge() != -1) {
                                continue;
                            }
                            this.actAtom = nb;
                            carb_oxyl = true;
                        }
                    }
                    else {
                        if (this.cHtab[nb].length != 2) {
                            continue;
                        }
                        this.actAtom = nb;
                        carb_oxyl = true;
                    }
                }
            }
        }
        if (carb_oxyl) {
            return 300;
        }
        if (est_er) {
            return 2;
        }
        return -1;
    }

    /**
     * Needs exactly one carbon double-bonded to ai. That carbon's nitrogen neighbours without
     * multiple bonds and coded -1, 950, 1600 or 1500 are collected in n. ai's heavy non-carbon
     * neighbours are scored by isMaybeAlkohol. Example: ai double-bonded to a carbon with two
     * uncoded, singly bonded nitrogens gives k = 2, so all four atoms share code 1600.
     */
    private boolean setGuaOrAmidine(final int ai) {
        int k = 0;
        final int[] n = {-1, -1};
        int root = -1;
        int c = 0;
        int a = 0;
        int eb = 0;
        int w = 0;
        boolean Oanion = false;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount) {
                if (this.getSymbol(nb).equals("C")) {
                    if (this.getBondType(ai, nb) == 2) {
                        ++c;
                        if (c > 1) {
                            return false;
                        }
                        root = nb;
                        for (int j = 0; j < this.cHtab[nb].length; ++j) {
                            final int nnb = this.cHtab[nb][j];
                            if (nnb < this.atomCount && nnb != ai && this.getSymbol(nnb).equals("N") && !this.isDBExist(nnb) &&
                                    nnb != ai) {
                                if (this.carboxy[nnb] == -1) {
                                    n[k] = nnb;
                                    ++k;
                                }
                                else if (this.carboxy[nnb] == 950) {
                                    n[k] = nnb;
                                    ++k;
                                }
                                else if (this.carboxy[nnb] == 1600) {
                                    n[k] = nnb;
                                    ++k;
                                }
                                else if (this.carboxy[nnb] == 1500) {
                                    n[k] = nnb;
                                    ++k;
                                }
                            }
                        }
                    }
                }
                else {
                    final int y = this.isMaybeAlkohol(nb);
                    if (y == 900 && this.actChg == -1) {
                        Oanion = true;
                    }
                    if (y == 900) {
                        ++a;
                    }
                    else if (y == 1000) {
                        ++eb;
                        w = nb;
                    }
                }
            }
        }
        if (root == -1) {
            return false;
        }
        // A hydroxyl-like neighbour on ai takes priority. The collected nitrogens get 1500 or
        // 1600, and ai and root get 1200 when that neighbour is a negative terminal, or 1800
        // otherwise, all under the current group number. The hydroxyl-like atom itself stays
        // uncoded.
        if (a != 0) {
            if (k == 1) {
                this.carboxy[n[0]] = 1500;
                this.groupIndex[n[0]] = this.gCount;
            }
            else if (k == 2) {
                this.carboxy[n[0]] = 1600;
                this.groupIndex[n[0]] = this.gCount;
                this.carboxy[n[1]] = 1600;
                this.groupIndex[n[1]] = this.gCount;
            }
            if (Oanion) {
                this.carboxy[ai] = 1200;
                this.groupIndex[ai] = this.gCount;
                this.carboxy[root] = 1200;
                this.groupIndex[root] = this.gCount;
                ++this.gCount;
            }
            else {
                this.carboxy[ai] = 1800;
                this.groupIndex[ai] = this.gCount;
                this.carboxy[root] = 1800;
                this.groupIndex[root] = this.gCount;
                ++this.gCount;
            }
            return true;
        }
        if (k == 1) {
            this.carboxy[ai] = 1500;
            this.groupIndex[ai] = this.gCount;
            this.carboxy[n[0]] = 1500;
            this.groupIndex[n[0]] = this.gCount;
            this.carboxy[root] = 1500;
            this.groupIndex[root] = this.gCount;
            ++this.gCount;
            return true;
        }
        if (k == 2) {
            this.carboxy[ai] = 1600;
            this.carboxy[n[0]] = 1600;
            this.carboxy[n[1]] = 1600;
            this.groupIndex[ai] = this.gCount;
            this.groupIndex[n[0]] = this.gCount;
            this.groupIndex[n[1]] = this.gCount;
            this.carboxy[root] = 1600;
            this.groupIndex[root] = this.gCount;
            ++this.gCount;
            return true;
        }
        // Without collected nitrogens, an ether-like neighbour w joins ai and root with code 1830
        // and type 1700.
        if (eb != 0) {
            this.carboxy[ai] = 1830;
            this.carboxy[root] = 1830;
            this.carboxy[w] = 1830;
            this.groupIndex[ai] = this.gCount;
            this.groupIndex[root] = this.gCount;
            this.groupIndex[w] = this.gCount;
            this.groupType[ai] = 1700;
            this.groupType[root] = 1700;
            this.groupType[w] = 1700;
            ++this.gCount;
            return true;
        }
        return false;
    }

    /**
     * c counts multiple bonds to heavy neighbours, and b sums bond orders, adding one per hydrogen
     * entry. Two multiple bonds, or a sum above four, return true. Example: phosphorus with one
     * double-bonded and three single-bonded heavy neighbours gives c = 1 and b = 5, so true; a
     * carbonyl carbon with two single bonds gives b = 4 and false.
     */
    private boolean isCrossAtom(final int ai) {
        int c = 0;
        int bt = 0;
        int b = 0;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount) {
                bt = this.getBondType(ai, nb);
                b += bt;
                if (bt > 1) {
                    ++c;
                }
            }
            else {
                ++b;
            }
        }
        if (c >= 2) {
            return true;
        }
        if (b > 4) {
            return true;
        }
        return false;
    }

    /**
     * True when any heavy neighbour is aromatic.
     */
    private boolean isAraNbExist(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && this.isArA(this.cHtab[ai][i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the nitro test only when the nitro flag is set.
     */
    private boolean isTrueNitro(final boolean no2Flag, final int np, final int odb) {
        if (no2Flag) {
            return this.isMaybeNitro(np, odb);
        }
        return false;
    }

    /**
     * Counts the neighbours of np that are terminal O or S with charge -1, keeping the last in
     * actAtom, and also counts nitrogen neighbours. The result depends only on the O/S count being
     * exactly one.
     */
    private boolean isMaybeNitro(final int np, final int odb) {
        int oCount = 0;
        int amine = 0;
        for (int i = 0; i < this.cHtab[np].length; ++i) {
            final int nb = this.cHtab[np][i];
            if (nb < this.atomCount) {
                final int pc = this.mol.getAtom(nb).getAtno();
                if (pc == 8 || pc == 16) {
                    if (this.cHtab[nb].length != 1) {
                        continue;
                    }
                    if (this.getAtom(nb).getCharge() != -1) {
                        continue;
                    }
                    ++oCount;
                    this.actAtom = nb;
                }
                else {
                    if (pc != 7) {
                        continue;
                    }
                    ++amine;
                }
            }
        }
        if (oCount == 1 && amine == 1) {
            return true;
        }
        if (oCount == 1) {
            return true;
        }
        return false;
    }

    /**
     * Hydrogen entries return "H" from getSymbol, so cHtab is only indexed for real O or S
     * neighbours.
     */
    private boolean isNitroso(final int nitrogen) {
        int oCount = 0;
        for (int i = 0; i < this.cHtab[nitrogen].length; ++i) {
            final int nb = this.cHtab[nitrogen][i];
            if (this.getSymbol(nb).equals("O") || this.getSymbol(nb).equals("S")) {
                if (this.cHtab[nb].length == 1 && this.getAtom(nb).getCharge() != -1) {
                    ++oCount;
                }
                else {
                    if (this.cHtab[nb].length != 2) {
                        continue;
                    }
                    if (this.chargeState[nb] != 900) {
                        continue;
                    }
                    if (this.getBondType(nitrogen, nb) != 2) {
                        continue;
                    }
                    ++oCount;
                }
            }
        }
        if (oCount == 1) {
            return true;
        }
        return false;
    }

    /**
     * Indices at or above atomCount are hydrogen entries and yield "H" without touching the
     * molecule.
     */
    private String getSymbol(final int i) {
        if (i >= this.atomCount) {
            return "H";
        }
        final MolAtom a = this.mol.getAtom(i);
        return a.getSymbol();
    }

    /**
     * Returns isAlkohol's 900 or 1000 for a two-neighbour O, S, Se or Te, and 900 for a negative
     * terminal one, leaving its charge in actChg. Otherwise it returns -1. actChg is reset to 0 on
     * every call.
     */
    private int isMaybeAlkohol(final int atom) {
        final String symb2 = this.getSymbol(atom);
        this.actChg = 0;
        if (symb2.equals("O") || symb2.equals("S") || symb2.equals("Se") || symb2.equals("Te")) {
            if (this.cHtab[atom].length == 2) {
                return this.isAlkohol(atom);
            }
            if (this.cHtab[atom].length == 1) {
                final int chg = this.getAtom(atom).getCharge();
                if (chg < 0) {
                    this.actChg = chg;
                    return 900;
                }
            }
        }
        return -1;
    }

    /**
     * Needs at least two neighbour entries. Returns 1000 when neither of the first two is a
     * hydrogen, by index or symbol, and 900 otherwise. Example: C-O-C gives 1000 and C-O-H gives
     * 900.
     */
    private int isAlkohol(final int atom) {
        final int nb1 = this.cHtab[atom][0];
        final int nb2 = this.cHtab[atom][1];
        if (!this.getSymbol(nb1).equals("H") && !this.getSymbol(nb2).equals("H")) {
            return 1000;
        }
        return 900;
    }

    /**
     * Unlike isHexist, this also counts neighbours that are real atoms of the molecule with the
     * symbol H.
     */
    private boolean isHExist(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (this.getSymbol(nb).equals("H")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans beta's heavy neighbours other than alpha that have a multiple bond. The first one
     * coded 1, 200, 2, 1830 or 800 is recorded in actketoRoot, with its multiply bonded partner
     * from isDBExist in actketo. Code 1700 returns true without recording anything. Both fields
     * are reset to -1 at the start.
     */
    private boolean isIsoSterVinil(final int alpha, final int beta) {
        this.actketoRoot = -1;
        this.actketo = -1;
        for (int i = 0; i < this.cHtab[beta].length; ++i) {
            final int gamma = this.cHtab[beta][i];
            if (gamma < this.atomCount && gamma != alpha && this.isDBExist(gamma)) {
                if (this.carboxy[gamma] == 1 || this.carboxy[gamma] == 200 || this.carboxy[gamma] == 2 ||
                        this.carboxy[gamma] == 1830 || this.carboxy[gamma] == 800) {
                    this.actketoRoot = gamma;
                    this.actketo = this.actAtom;
                    return true;
                }
                if (this.carboxy[gamma] == 1700) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 1 when alpha has a double bond to a neighbour other than atom, 2 when that partner
     * passes isIsoSterVinil, 3 when there is such a bond and some single-bonded non-carbon
     * neighbour has a hydrogen or charge -1, and 0 otherwise. Each double-bonded neighbour
     * rewrites vinil, so the last one decides between 1 and 2. Example: alpha double-bonded to a
     * carbon that bears an atom coded 1 gives 2.
     */
    private int isVinil(final int alpha, final int atom) {
        int vinil = 0;
        boolean preXH = false;
        for (int i = 0; i < this.cHtab[alpha].length; ++i) {
            final int nb = this.cHtab[alpha][i];
            if (nb < this.atomCount && nb != atom) {
                if (this.getBondType(nb, alpha) == 2) {
                    vinil = 1;
                    if (this.isIsoSterVinil(alpha, nb)) {
                        vinil = 2;
                    }
                }
                else if (this.getBondType(nb, alpha) == 1) {
                    final int x = this.getNbHeteroXH(nb);
                    if (x == 1 || x == 2) {
                        preXH = true;
                    }
                }
            }
        }
        if (preXH) {
            if (vinil == 2) {
                vinil = 3;
            }
            else if (vinil == 1) {
                vinil = 3;
            }
        }
        return vinil;
    }

    /**
     * Re-examines a nitrogen coded 950. alpha is its first non-aromatic carbon neighbour joined by
     * a single bond that has a multiple bond elsewhere. A double-bonded nitrogen on alpha with a
     * single bond or a hydrogen is required; a single-bonded nitrogen coded -1 or 950 is optional.
     * res then lists four atoms for code 1600, or three for 1500: the double-bonded nitrogen, N
     * and alpha.
     */
    private boolean setTrueGuaAmidine(final int N) {
        int indxNDb = -1;
        int indxNS = -1;
        boolean nitrogenDb = false;
        boolean nitrogenS = false;
        final int[] res = {-1, -1, -1, -1, -1};
        if (!this.getSymbol(N).equals("N")) {
            return false;
        }
        final int alpha = this.getRightAlphaAtom(N);
        if (alpha == -1) {
            return false;
        }
        for (int i = 0; i < this.cHtab[alpha].length; ++i) {
            final int nb = this.cHtab[alpha][i];
            if (nb < this.atomCount && nb != N) {
                if (this.getBondType(nb, alpha) == 2) {
                    if (!this.getSymbol(nb).equals("N")) {
                        continue;
                    }
                    if (!this.isSingleBExist(nb) && !this.isHExist(nb)) {
                        continue;
                    }
                    nitrogenDb = true;
                    indxNDb = nb;
                }
                else {
                    if (this.getBondType(nb, alpha) != 1 || !this.getSymbol(nb).equals("N")) {
                        continue;
                    }
                    final int t = this.carboxy[nb];
                    if (t != -1 && t != 950) {
                        continue;
                    }
                    nitrogenS = true;
                    indxNS = nb;
                }
            }
        }
        if (nitrogenDb && nitrogenS) {
            res[0] = 4;
            res[1] = indxNDb;
            res[2] = indxNS;
            res[3] = alpha;
            res[4] = N;
        }
        else if (nitrogenDb) {
            res[0] = 3;
            res[1] = indxNDb;
            res[2] = N;
            res[3] = alpha;
        }
        if (res[0] != -1) {
            int h = -1;
            int y = 0;
            if (res[0] == 3) {
                h = 1500;
            }
            else if (res[0] == 4) {
                h = 1600;
            }
            int g = -1;
            // res[1] is always the double-bonded nitrogen, so the first pass fixes its group
            // number and later passes reuse it, and a new group is opened at most once. Every
            // listed atom copies that nitrogen's type and property.
            for (int j = 1; j <= res[0]; ++j) {
                y = res[j];
                this.carboxy[y] = h;
                g = this.groupIndex[indxNDb];
                boolean newg = false;
                if (g == -1) {
                    g = this.gCount;
                    newg = true;
                }
                this.groupIndex[y] = g;
                this.groupType[y] = this.groupType[indxNDb];
                this.groupProperty[y] = this.groupProperty[indxNDb];
                if (newg) {
                    ++this.gCount;
                }
            }
            return true;
        }
        return false;
    }

    private int getRightAlphaAtom(final int n) {
        for (int i = 0; i < this.cHtab[n].length; ++i) {
            final int nb = this.cHtab[n][i];
            if (nb < this.atomCount && this.getSymbol(nb).equals("C")) {
                if (!this.isArA(nb)) {
                    if (this.getBondType(nb, n) == 1 && this.isDBExist(nb)) {
                        return nb;
                    }
                }
            }
        }
        return -1;
    }

    private boolean isSingleBExist(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && this.getBondType(nb, ai) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * For a non-carbon atom, returns 1 when it has a hydrogen, 2 when its charge is -1, and -1
     * otherwise.
     */
    private int getNbHeteroXH(final int ai) {
        final int pc = this.mol.getAtom(ai).getAtno();
        if (pc != 6) {
            if (this.isHExist(ai)) {
                return 1;
            }
            if (this.mol.getAtom(ai).getCharge() == -1) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Lets callers rerun the correction pass on the current arrays.
     */
    protected void resetGroups() {
        this.resetFalseGroups();
    }

    /**
     * Makes one pass in atom index order over the codes setGroups produced. A change made to a
     * higher-numbered atom is seen when the loop reaches it, but earlier atoms are not revisited.
     * The atom's code selects the repair, and codes not listed fall to the last branch.
     */
    private void resetFalseGroups() {
        for (int i = 0; i < this.atomCount; ++i) {
            // For an atom coded 900, a neighbour coded 1, 300, 1200 or 1800 pulls it into that
            // group, and the last such neighbour wins. A neighbour coded 1700 makes setPreAmide
            // rewrite the pair. Any other neighbour is checked with isVinil, giving type 2500
            // (unless the type is already 600) and property 8000 or 9000.
            if (this.carboxy[i] == 900) {
                for (int j = 0; j < this.cHtab[i].length; ++j) {
                    final int nb = this.cHtab[i][j];
                    if (nb < this.atomCount) {
                        if (this.carboxy[nb] == 1 || this.carboxy[nb] == 300 || this.carboxy[nb] == 1200 ||
                                this.carboxy[nb] == 1800) {
                            this.carboxy[i] = this.carboxy[nb];
                            this.groupIndex[i] = this.groupIndex[nb];
                            this.groupType[i] = this.groupType[nb];
                            this.groupProperty[i] = this.groupProperty[nb];
                        }
                        else if (this.carboxy[nb] == 1700) {
                            this.setPreAmide(i, nb);
                        }
                        else {
                            final int v = this.isVinil(nb, i);
                            if (v > 0 && this.groupType[i] != 600) {
                                this.groupType[i] = 2500;
                            }
                            if (v == 1) {
                                continue;
                            }
                            if (v == 2) {
                                this.groupProperty[i] = 8000;
                            }
                            else {
                                if (v != 3) {
                                    continue;
                                }
                                this.groupProperty[i] = 9000;
                            }
                        }
                    }
                }
            }
            else if (this.carboxy[i] == 200) {
                if (this.getSymbol(i).equals("N")) {
                    for (int j = 0; j < this.cHtab[i].length; ++j) {
                        final int nb = this.cHtab[i][j];
                        if (nb >= this.atomCount || !this.getSymbol(nb).equals("N") || this.carboxy[nb] != -1) {
                            continue;
                        }
                        this.carboxy[nb] = 1820;
                        this.groupIndex[nb] = this.gCount;
                        this.groupType[nb] = this.groupType[i];
                        this.groupProperty[nb] = this.groupProperty[i];
                        ++this.gCount;
                    }
                    this.setFalseCONHGroup(i);
                }
            }
            else if (this.carboxy[i] == 1000 || this.carboxy[i] == 2) {
                this.setFalsePESTERGroup(i);
            }
            else if (this.carboxy[i] == 1 && this.groupProperty[i] == 422) {
                if (this.getSymbol(i).equals("S")) {
                    for (int j = 0; j < this.cHtab[i].length; ++j) {
                        final int nb = this.cHtab[i][j];
                        if (nb >= this.atomCount || this.groupProperty[nb] != 422) {
                            continue;
                        }
                        this.carboxy[nb] = this.carboxy[i];
                        this.groupIndex[nb] = this.groupIndex[i];
                        this.groupType[nb] = this.groupType[i];
                        this.groupProperty[nb] = this.groupProperty[i];
                    }
                }
            }
            else if (this.carboxy[i] == 1) {
                if (this.isInEsterRing(i)) {
                    this.groupType[i] = 8100;
                }
            }
            else if (this.carboxy[i] == 1500) {
                if (this.getSymbol(i).equals("N")) {
                    if (this.isDBExist(i)) {
                        this.setFalseAmidineGuanidine(i, this.actAtom);
                    }
                    else if (!this.setFalseAmidineGuanidine_2(i)) {
                        this.setFalseAmidineGuanidine_3(i);
                    }
                }
            }
            else if (this.carboxy[i] == -1) {
                if (this.chargeState[i] == 1000) {
                    final int pc = this.mol.getAtom(i).getAtno();
                    if (pc != 6) {
                        for (int j = 0; j < this.cHtab[i].length; ++j) {
                            final int nb = this.cHtab[i][j];
                            if (nb < this.atomCount && this.carboxy[nb] != -1) {
                                this.carboxy[i] = this.carboxy[nb];
                                this.groupIndex[i] = this.groupIndex[nb];
                                this.groupType[i] = this.groupType[nb];
                                this.groupProperty[i] = this.groupProperty[nb];
                            }
                        }
                    }
                }
                else if (this.getSymbol(i).equals("C") && this.cHtab[i].length == 4 && this.isNbNO2(i)) {
                    this.groupType[i] = 580;
                }
            }
            else if (this.carboxy[i] == 950) {
                if (!this.setTrueGuaAmidine(i)) {
                    this.setAminVinil(i);
                }
            }
            else if (this.carboxy[i] == 1880) {
                if (this.groupProperty[i] == 1950) {
                    this.setNitronate(i);
                }
                else if (this.getSymbol(i).equals("C")) {
                    this.setPreNitronate(i);
                }
            }
            else {
                // For any other code, only a sulfur coded 300 with no implicit hydrogens and
                // exactly two bonds changes: it becomes code 1000 in a new group, with its type
                // and property cleared.
                if ((this.carboxy[i] != 300 || !this.getSymbol(i).equals("S")) || this.mol.getAtom(i).getImplicitHcount() != 0) {
                    continue;
                }
                final int nbc = this.mol.getAtom(i).getBondCount();
                if (nbc != 2) {
                    continue;
                }
                this.carboxy[i] = 1000;
                this.groupIndex[i] = this.gCount;
                this.groupType[i] = -1;
                this.groupProperty[i] = -1;
                ++this.gCount;
            }
        }
    }

    /**
     * Takes the smallest ring holding ai. Returns true when some ring atom coded 1100 or 1000, or
     * typed 23, is linked to ai by isVinilPathExist, unless any ring atom has type 870. Returns
     * false when ai is in no ring.
     */
    private boolean isInEsterRing(final int ai) {
        final int[] ra = this.getRingAtoms(ai);
        if (ra == null) {
            return false;
        }
        boolean e = false;
        boolean ee = false;
        for (int i = 0; i < ra.length; ++i) {
            if (this.carboxy[ra[i]] == 1100) {
                if (this.isVinilPathExist(ai, ra[i])) {
                    e = true;
                }
            }
            else if (this.carboxy[ra[i]] == 1000) {
                if (this.isVinilPathExist(ai, ra[i])) {
                    e = true;
                }
            }
            else if (this.groupType[ra[i]] == 23) {
                if (this.isVinilPathExist(ai, ra[i])) {
                    e = true;
                }
            }
            if (this.groupType[ra[i]] == 870) {
                ee = true;
            }
        }
        if (ee) {
            e = false;
        }
        return e;
    }

    /**
     * True when some heavy neighbour of ror and some heavy neighbour of root share a bond of order
     * above one. Those pairs need not be bonded, so the overload that returns 0 for a missing bond
     * is used.
     */
    private boolean isVinilPathExist(final int root, final int ror) {
        final int L = this.cHtab[ror].length;
        final int P = this.cHtab[root].length;
        for (int i = 0; i < L; ++i) {
            final int nb = this.cHtab[ror][i];
            if (nb < this.atomCount) {
                for (int j = 0; j < P; ++j) {
                    final int n_b = this.cHtab[root][j];
                    if (n_b < this.atomCount && this.getBondType(n_b, nb, true) > 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isSemiAra(final int a) {
        if (this.sAra == null) {
            return false;
        }
        if (this.sAra[a] == 1) {
            return true;
        }
        return false;
    }

    /**
     * True when some atom of ai's smallest ring has a non-aromatic O or S double-bonded to it. ai
     * must lie in a ring, since getRingAtoms returns null otherwise.
     */
    private boolean isKetoRing(final int ai) {
        final int[] ra = this.getRingAtoms(ai);
        for (int i = 0; i < ra.length; ++i) {
            if (this.isDBondedKeto(ra[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first non-aromatic heavy neighbour double-bonded to ai with atomic number 8 or 16,
     * and leaves it in actAtom.
     */
    private boolean isDBondedKeto(final int ai) {
        final int L = this.cHtab[ai].length;
        for (int i = 0; i < L; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && !this.isArA(nb)) {
                if (this.getBondType(ai, nb) == 2) {
                    final int pc = this.mol.getAtom(nb).getAtno();
                    if (pc == 8 || pc == 16) {
                        return (this.actAtom = nb) == nb;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests each heavy neighbour of a 950 nitrogen with isVinil. A result of 1 sets type 2500, and
     * 3 also sets property 9000. A result of 2 sets property 8000, which is copied to the recorded
     * partner and its multiply bonded atom when isIsoSterVinil recorded an atom coded 1.
     */
    private void setAminVinil(final int i) {
        for (int j = 0; j < this.cHtab[i].length; ++j) {
            final int nb = this.cHtab[i][j];
            if (nb < this.atomCount) {
                final int v = this.isVinil(nb, i);
                if (v == 1) {
                    this.groupType[i] = 2500;
                }
                else if (v == 2) {
                    this.groupType[i] = 2500;
                    this.groupProperty[i] = 8000;
                    if (this.actketoRoot != -1 && this.carboxy[this.actketoRoot] == 1) {
                        this.groupProperty[this.actketoRoot] = 8000;
                        this.groupProperty[this.actketo] = 8000;
                    }
                }
                else {
                    if (v != 3) {
                        continue;
                    }
                    this.groupType[i] = 2500;
                    this.groupProperty[i] = 9000;
                }
            }
        }
    }

    /**
     * oai is a hydroxyl-like atom next to cai, which is coded 1700. For each neighbouring nitrogen
     * coded 1700, cai, that nitrogen and oai are rewritten. setPreSulfImide is used when cai is a
     * sulfur that passes isCrossAtom and has no hydrogen; otherwise the three-argument setPreAmide
     * is used. oai then takes the nitrogen's group.
     */
    private void setPreAmide(final int oai, final int cai) {
        final int pc = this.mol.getAtom(cai).getAtno();
        boolean cond = false;
        if (pc == 16 && this.isCrossAtom(cai) && !this.isHExist(cai)) {
            cond = true;
        }
        for (int i = 0; i < this.cHtab[cai].length; ++i) {
            final int nb = this.cHtab[cai][i];
            if (nb < this.atomCount && this.getSymbol(nb).equals("N") && this.carboxy[nb] == 1700) {
                if (cond) {
                    this.setPreSulfImide(nb, cai, oai);
                    this.groupIndex[oai] = this.groupIndex[nb];
                }
                else {
                    this.setPreAmide(nb, cai, oai);
                    this.groupIndex[oai] = this.groupIndex[nb];
                }
            }
        }
    }

    /**
     * Writes code 200, type 13 and property 9700 on the three atoms without touching their group
     * numbers.
     */
    private void setPreSulfImide(final int amideN, final int rootC, final int i) {
        this.carboxy[i] = 200;
        this.carboxy[rootC] = 200;
        this.carboxy[amideN] = 200;
        this.groupType[i] = 13;
        this.groupType[rootC] = 13;
        this.groupType[amideN] = 13;
        this.groupProperty[i] = 9700;
        this.groupProperty[rootC] = 9700;
        this.groupProperty[amideN] = 9700;
    }

    /**
     * Writes code 300, type 870 and property 300 on the three atoms; their group numbers stay as
     * they are.
     */
    private void setPreAmide(final int nb, final int cai, final int oai) {
        this.groupType[nb] = 870;
        this.groupType[cai] = 870;
        this.groupType[oai] = 870;
        this.carboxy[nb] = 300;
        this.carboxy[cai] = 300;
        this.carboxy[oai] = 300;
        this.groupProperty[nb] = 300;
        this.groupProperty[cai] = 300;
        this.groupProperty[oai] = 300;
    }

    /**
     * Compares a 1500 or 1600 nitrogen with the other nitrogens on its multiply bonded partner.
     * Neighbours coded 1500 or 1600 are skipped, and each other nitrogen whose code differs lowers
     * k. A 1500 nitrogen with one such nitrogen, or a 1600 with two, is recoded to a 1700 pair
     * with dbatom. Whichever of the two lacks a group number then takes the other's.
     */
    private void setFalseAmidineGuanidine(final int nIndx, final int dbatom) {
        final int type = this.carboxy[nIndx];
        int k = 0;
        int g = 0;
        int vv = -1;
        for (int i = 0; i < this.cHtab[dbatom].length; ++i) {
            final int nb = this.cHtab[dbatom][i];
            if (nb < this.atomCount && (this.carboxy[nb] == 1500 || this.carboxy[nb] == 1600)) {
                continue;
            }
            if (nb < this.atomCount && nb != nIndx && this.getSymbol(nb).equals("N")) {
                if (this.carboxy[nb] != this.carboxy[nIndx]) {
                    --k;
                }
                else {
                    ++g;
                    vv = nb;
                }
            }
        }
        k += g;
        boolean changed = false;
        if (type == 1500) {
            if (k == -1) {
                this.carboxy[dbatom] = 1700;
                this.carboxy[nIndx] = 1700;
                changed = true;
            }
        }
        else if (type == 1600) {
            if (k == -2) {
                this.carboxy[dbatom] = 1700;
                this.carboxy[nIndx] = 1700;
                changed = true;
            }
            else if (k == 0) {
                this.carboxy[dbatom] = 1500;
                this.carboxy[nIndx] = 1500;
                this.carboxy[vv] = 1500;
                changed = true;
            }
        }
        if (changed) {
            if (this.groupIndex[dbatom] == -1) {
                this.groupIndex[dbatom] = this.groupIndex[nIndx];
            }
            else if (this.groupIndex[nIndx] == -1) {
                this.groupIndex[nIndx] = this.groupIndex[dbatom];
            }
        }
    }

    /**
     * A 1500 nitrogen adopts all entries of a neighbouring carbon coded 1600 that has a bond of
     * order exactly 2.
     */
    private boolean setFalseAmidineGuanidine_2(final int nIndx) {
        final int type = this.carboxy[nIndx];
        final int L = this.cHtab[nIndx].length;
        boolean f = false;
        if (type == 1500) {
            for (int i = 0; i < L; ++i) {
                final int nb = this.cHtab[nIndx][i];
                if (nb < this.atomCount && this.carboxy[nb] == 1600 && this.isC(nb) && this.isDBondedExactly(nb)) {
                    this.groupType[nIndx] = this.groupType[nb];
                    this.carboxy[nIndx] = this.carboxy[nb];
                    this.groupProperty[nIndx] = this.groupProperty[nb];
                    this.groupIndex[nIndx] = this.groupIndex[nb];
                    f = true;
                }
            }
        }
        return f;
    }

    /**
     * Handles a 1500 nitrogen next to a carbon coded 1700. That carbon's double-bonded partner,
     * read from actAtom right after isDBondedExactly in the same condition, must also be coded
     * 1700, and the carbon needs a neighbour coded 200. All three atoms then become 1600 in the
     * nitrogen's group, with its type and property.
     */
    private void setFalseAmidineGuanidine_3(final int nIndx) {
        final int type = this.carboxy[nIndx];
        final int L = this.cHtab[nIndx].length;
        if (type == 1500) {
            for (int i = 0; i < L; ++i) {
                final int nb = this.cHtab[nIndx][i];
                if (nb < this.atomCount && this.carboxy[nb] == 1700 && this.isC(nb) && this.isDBondedExactly(nb) && this.carboxy[this.actAtom] == 1700 && this.isNH_NbExist(nb)) {
                    this.carboxy[nIndx] = 1600;
                    this.carboxy[nb] = 1600;
                    this.carboxy[this.actAtom] = 1600;
                    this.groupType[nb] = this.groupType[nIndx];
                    this.groupType[this.actAtom] = this.groupType[nIndx];
                    this.groupProperty[nb] = this.groupProperty[nIndx];
                    this.groupProperty[this.actAtom] = this.groupProperty[nIndx];
                    this.groupIndex[nb] = this.groupIndex[nIndx];
                    this.groupIndex[this.actAtom] = this.groupIndex[nIndx];
                }
            }
        }
    }

    private boolean isNH_NbExist(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb < this.atomCount && this.carboxy[nb] == 200) {
                return true;
            }
        }
        return false;
    }

    private boolean isC(final int ai) {
        final MolAtom a = this.mol.getAtom(ai);
        final int pc = a.getAtno();
        if (pc == 6) {
            return true;
        }
        return false;
    }

    /**
     * Finds the first coded neighbour of an amide nitrogen that lies in another group and has a
     * multiple bond, where one side has property 409 and the other 410. The 409 side then takes
     * the 410 side's code, group, type and property, as do the atoms double-bonded to it. Example:
     * a carbonyl carbon in a separate 409 group moves with its oxygen into the nitrogen's 410
     * group.
     */
    private void setFalseCONHGroup(final int nIndx) {
        boolean find = false;
        int ai = -1;
        int pi = -1;
        for (int i = 0; !find && i < this.cHtab[nIndx].length; ++i) {
            final int nb = this.cHtab[nIndx][i];
            if (nb < this.atomCount && this.carboxy[nb] != -1 && this.groupIndex[nb] != this.groupIndex[nIndx]) {
                if (this.isDBExist(nb)) {
                    if (this.groupProperty[nb] == 409 && this.groupProperty[nIndx] == 410) {
                        find = true;
                        ai = nb;
                        pi = nIndx;
                    }
                    else {
                        if (this.groupProperty[nIndx] != 409 || this.groupProperty[nb] != 410) {
                            continue;
                        }
                        find = true;
                        ai = nIndx;
                        pi = nb;
                    }
                }
            }
        }
        if (find) {
            this.carboxy[ai] = this.carboxy[pi];
            this.groupIndex[ai] = this.groupIndex[pi];
            this.groupType[ai] = this.groupType[pi];
            this.groupProperty[ai] = this.groupProperty[pi];
            for (int j = 0; j < this.cHtab[ai].length; ++j) {
                final int nb = this.cHtab[ai][j];
                if (nb < this.atomCount) {
                    if (this.getBondType(ai, nb) == 2) {
                        this.carboxy[nb] = this.carboxy[pi];
                        this.groupIndex[nb] = this.groupIndex[pi];
                        this.groupType[nb] = this.groupType[pi];
                        this.groupProperty[nb] = this.groupProperty[pi];
                    }
                }
            }
        }
    }

    /**
     * For a phosphorus ror, a neighbour without multiple bonds that is coded 2 gives ror its
     * group, and then every heavy neighbour of ror joins that group. Otherwise, each coded
     * phosphorus neighbour with a multiple bond either recodes ror as 2 with type 20 and property
     * 500 in its own group, or moves into ror's group with all its neighbours. Finally, an atom
     * still coded 1000 next to a nitrogen coded 200 gets property 3700.
     */
    private void setFalsePESTERGroup(final int ror) {
        boolean find = false;
        if (this.getSymbol(ror).equals("P")) {
            for (int i = 0; i < this.cHtab[ror].length; ++i) {
                final int nb = this.cHtab[ror][i];
                if (nb < this.atomCount) {
                    if (!this.isDBExist(nb)) {
                        if (this.carboxy[nb] == 2) {
                            this.groupIndex[ror] = this.groupIndex[nb];
                            find = true;
                        }
                    }
                }
            }
            if (find) {
                for (int i = 0; i < this.cHtab[ror].length; ++i) {
                    final int nb = this.cHtab[ror][i];
                    if (nb < this.atomCount) {
                        this.groupIndex[nb] = this.groupIndex[ror];
                    }
                }
                return;
            }
        }
        for (int i = 0; i < this.cHtab[ror].length; ++i) {
            final int nb = this.cHtab[ror][i];
            if (nb < this.atomCount && this.getSymbol(nb).equals("P") && this.carboxy[nb] != -1) {
                if (this.isDBExist(nb)) {
                    if (this.carboxy[ror] != 2) {
                        this.carboxy[ror] = 2;
                        this.groupIndex[ror] = this.groupIndex[nb];
                        this.groupType[ror] = 20;
                        this.groupProperty[ror] = 500;
                    }
                    else if (this.groupIndex[ror] != this.groupIndex[nb]) {
                        this.groupIndex[nb] = this.groupIndex[ror];
                        for (int j = 0; j < this.cHtab[nb].length; ++j) {
                            final int pnb = this.cHtab[nb][j];
                            if (pnb < this.atomCount) {
                                this.groupIndex[pnb] = this.groupIndex[ror];
                            }
                        }
                    }
                }
            }
        }
        if (this.carboxy[ror] == 1000) {
            for (int i = 0; i < this.cHtab[ror].length; ++i) {
                if (this.cHtab[ror][i] < this.atomCount && this.carboxy[this.cHtab[ror][i]] == 200) {
                    if (this.getSymbol(this.cHtab[ror][i]).equals("N")) {
                        this.groupProperty[ror] = 3700;
                    }
                }
            }
        }
    }

    /**
     * Needs two neighbour entries; hydrogen entries count as non-aromatic through isArA's range
     * check.
     */
    private boolean isArOR(final int atom) {
        return this.isArA(this.cHtab[atom][0]) || this.isArA(this.cHtab[atom][1]);
    }

    private boolean isDiArylEther(final int atom) {
        return this.isArA(this.cHtab[atom][0]) && this.isArA(this.cHtab[atom][1]);
    }

    /**
     * Aromaticity flags are read from the molecule on the first call after init, and reused afterwards.
     * Out-of-range indices, including hydrogen slots, count as non-aromatic.
     */
    private boolean isArA(final int atom) {
        if (atom >= this.atomCount || atom < 0) {
            return false;
        }
        if (this.isArom == null) {
            this.isArom = new boolean[this.atomCount];
            for (int i = 0; i < this.atomCount; ++i) {
                this.isArom[i] = this.mol.getAtom(i).hasAromaticBond();
            }
        }
        return this.isArom[atom];
    }

    /**
     * Counts only hydrogen entries, that is, indices at or above atomCount.
     */
    private boolean isHexist(final int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            final int nb = this.cHtab[ai][i];
            if (nb >= this.atomCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {kind, extra}. Two heavy neighbours plus a hydrogen entry give kind 1, with extra 3
     * when one of them is a four-neighbour carbon. Two non-carbon neighbours and no hydrogen give
     * kind 2, with extra set to the neighbour that is not keto. More than two heavy neighbours,
     * one non-carbon and at least two four-neighbour carbons give extra 3. The keto atom itself
     * counts as a non-carbon.
     */
    private int[] isAldehyde(final int ketoRoot, final int keto) {
        int c = 0;
        int Hexist = 0;
        int hetero = 0;
        final int[] r = {-1, -1};
        int carbon = 0;
        for (int i = 0; i < this.cHtab[ketoRoot].length; ++i) {
            final int nb = this.cHtab[ketoRoot][i];
            if (nb < this.atomCount) {
                ++c;
                if (!this.getSymbol(nb).equals("C")) {
                    ++hetero;
                }
                else if (this.cHtab[nb].length == 4) {
                    ++carbon;
                }
            }
            else {
                Hexist = 1;
            }
        }
        if (c == 2) {
            if (Hexist == 1) {
                if (carbon == 1) {
                    r[1] = 3;
                }
                r[0] = 1;
                return r;
            }
            if (Hexist == 0 && hetero == 2) {
                r[0] = 2;
                if (this.cHtab[ketoRoot][0] != keto) {
                    r[1] = this.cHtab[ketoRoot][0];
                }
                else {
                    r[1] = this.cHtab[ketoRoot][1];
                }
                return r;
            }
        }
        else if (c > 2) {
            if (hetero == 1) {
                if (carbon >= 2) {
                    r[1] = 3;
                }
            }
        }
        return r;
    }

    /**
     * Returns the first of the first two entries that is a heavy nitrogen, or -1. Hydrogen entries
     * leave the symbol empty, so they never match.
     */
    private int chargedNitroso(final int SorO) {
        String symb1 = "";
        String symb2 = "";
        if (this.cHtab[SorO][0] < this.atomCount) {
            symb1 = this.getSymbol(this.cHtab[SorO][0]);
        }
        if (this.cHtab[SorO][1] < this.atomCount) {
            symb2 = this.getSymbol(this.cHtab[SorO][1]);
        }
        if (symb1.equals("N")) {
            return this.cHtab[SorO][0];
        }
        if (symb2.equals("N")) {
            return this.cHtab[SorO][1];
        }
        return -1;
    }

    /**
     * Returns {property, type, group} from the first of i, aN[0] and aN[1] whose property is set,
     * or all -1. In effect only these three atoms are consulted.
     */
    private int[] isGroupAssignedYet(final int i, final int[] aN, final int rootC) {
        final int[] c = {-1, -1, -1};
        if (this.groupProperty[i] != -1) {
            c[0] = this.groupProperty[i];
            c[1] = this.groupType[i];
            c[2] = this.groupIndex[i];
            return c;
        }
        if (aN[0] != -1 && this.groupProperty[aN[0]] != -1) {
            c[0] = this.groupProperty[aN[0]];
            c[1] = this.groupType[aN[0]];
            c[2] = this.groupIndex[aN[0]];
            return c;
        }
        if (aN[1] != -1 && this.groupProperty[aN[1]] != -1) {
            c[0] = this.groupProperty[aN[1]];
            c[1] = this.groupType[aN[1]];
            c[2] = this.groupIndex[aN[1]];
            return c;
        }
        if (this.groupProperty[i] != -1) {
            c[0] = this.groupProperty[rootC];
            c[1] = this.groupType[rootC];
            c[2] = this.groupIndex[rootC];
            return c;
        }
        return c;
    }

    /**
     * The overloads differ only in what they pass on: a missing LonePairCounter is replaced by a
     * new one, and a missing Charge makes the ring analysis rebuild for m.
     */
    public void setHydrogenBonds(final Molecule m, final PolarGroups pg, final LonePairCounter lp, final Charge chg) {
        this.calcDonorAndAcceptorAtoms(m, pg, lp, chg);
    }

    public void setHydrogenBonds(final Molecule m, final PolarGroups pg, final LonePairCounter lp) {
        this.calcDonorAndAcceptorAtoms(m, pg, lp, null);
    }

    public void setHydrogenBonds(final Molecule m, final PolarGroups pg) {
        this.calcDonorAndAcceptorAtoms(m, pg, null, null);
    }

    public void setHydrogenBonds(final Molecule m) {
        this.calcDonorAndAcceptorAtoms(m, null, null, null);
    }

    private void detectHydrogenBonds(final Molecule mol) {
        for (int i = 0; i < this.getGCount(); ++i) {
            final int[] g = this.getThisGroup(i);
            for (int j = 0; j < g.length; ++j) {
            }
        }
    }

    /**
     * Sorts each non-carbon atom of m into adType: 3 with lone pairs and a hydrogen, 2 with lone
     * pairs only, 1 with a hydrogen only, and 0 with neither; carbons stay 0. The hydrogen test
     * reads this.cHtab, so setGroups must already have run on the same molecule. Each atom with a
     * non-zero type then gets the atoms two bonds away, and pairs of such atoms are screened.
     */
    private void calcDonorAndAcceptorAtoms(final Molecule m, final PolarGroups pg, final LonePairCounter lp,
            final Charge chg) {
        int[] lpCount = new int[m.getAtomCount()];
        int[] adType = new int[m.getAtomCount()];
        if (lp == null) {
            lpCount = this.setLPCount(m);
        }
        else {
            lpCount = this.getLPCount(m, lp);
        }
        // The ring analysis is rebuilt for m with aromType 2, replacing any analysis supplied
        // through setRings.
        if (chg == null) {
            this.getRings(m, 2);
        }
        for (int i = 0; i < m.getAtomCount(); ++i) {
            final MolAtom a = m.getAtom(i);
            final int pc = a.getAtno();
            if (pc != 6) {
                if (lpCount[i] != 0) {
                    if (this.isHExist(i)) {
                        adType[i] = 3;
                    }
                    else {
                        adType[i] = 2;
                    }
                }
                else if (this.isHExist(i)) {
                    adType[i] = 1;
                }
                else {
                    adType[i] = 0;
                }
            }
        }
        final int[][] ba = new int[m.getAtomCount()][];
        final int[] used = new int[m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); ++i) {
            if (adType[i] != 0) {
                ba[i] = this.getBetaAtomIndex(m, i);
            }
        }
        for (int i = 0; i < m.getAtomCount(); ++i) {
            if (ba[i] != null) {
                for (int j = 0; j < ba[i].length; ++j) {
                    final int b = ba[i][j];
                    for (int ii = 0; ii < m.getAtomCount(); ++ii) {
                        if (ba[ii] == null) {
                            continue;
                        }
                        if (used[ii] == 1) {
                            continue;
                        }
                        // Pairs are skipped when both atoms have lone pairs but no hydrogen, when
                        // they are two bonds apart, when the beta atom's ring touches both, or
                        // when either atom shares a ring with the beta atom.
                        if (adType[i] == 2 && adType[ii] == 2) {
                            continue;
                        }
                        if (this.isCommonAlphaExist(m.getAtom(i), m.getAtom(ii))) {
                            continue;
                        }
                        if (this.isADCommonRing(m, b, i, ii)) {
                            continue;
                        }
                        if (this.isCommonRing(b, i, ii)) {
                            continue;
                        }
                        for (int k = 0; k < ba[ii].length; ++k) {
                            if (ba[ii][k] == b && ii != i) {
                            }
                        }
                    }
                }
            }
            // Marks i as done, so later outer iterations skip it as a partner and each pair is
            // screened from one side only.
            used[i] = 1;
        }
    }

    /**
     * Counts the atoms of the smallest ring through b that are bonded to i or ii; exactly two
     * gives true. Example: with b in a six-membered ring, i bonded to one ring atom and ii to
     * another, c is 2.
     */
    private boolean isADCommonRing(final Molecule m, final int b, final int i, final int ii) {
        int[] ya = null;
        int c = 0;
        if (this.isAtomInAnyRing(b)) {
            ya = this.getRingAtoms(b);
            if (ya != null) {
                for (int k = 0; k < ya.length; ++k) {
                    if (this.isNbAtoms(m, ya[k], i) || this.isNbAtoms(m, ya[k], ii)) {
                        ++c;
                    }
                }
            }
        }
        if (c == 2) {
            return true;
        }
        return false;
    }

    /**
     * Walks a1's bonds and compares the atom at the other end with a2 using equals.
     */
    private boolean isNbAtoms(final Molecule m, final int a1, final int a2) {
        final MolAtom a = m.getAtom(a1);
        final MolAtom aa = m.getAtom(a2);
        for (int i = 0; i < a.getBondCount(); ++i) {
            final MolBond b = a.getBond(i);
            if (b.getOtherAtom(a).equals(aa)) {
                return true;
            }
        }
        return false;
    }

    /**
     * isTwoAtomInTheSameRing only looks in the smallest ring of its first atom, so each pair is
     * checked in both orders.
     */
    private boolean isCommonRing(final int b, final int i, final int ii) {
        if (this.isAtomInAnyRing(b) && this.isAtomInAnyRing(i)) {
            if (this.isTwoAtomInTheSameRing(b, i)) {
                return true;
            }
            if (this.isTwoAtomInTheSameRing(i, b)) {
                return true;
            }
        }
        if (this.isAtomInAnyRing(b) && this.isAtomInAnyRing(ii)) {
            if (this.isTwoAtomInTheSameRing(b, ii)) {
                return true;
            }
            if (this.isTwoAtomInTheSameRing(ii, b)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTwoAtomInTheSameRing(final int a1, final int a2) {
        int[] ya = null;
        ya = this.getRingAtoms(a1);
        if (ya == null) {
            return false;
        }
        for (int i = 0; i < ya.length; ++i) {
            if (ya[i] == a2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the ring analysis for this.mol on first use. An aromatic atom gets its smallest
     * aromatic ring, any other ring atom gets its smallest ring, and an atom in no ring gets null.
     */
    private int[] getRingAtoms(final int a1) {
        int[] ya = null;
        if (this.rings == null) {
            this.getRings(this.mol, -1);
        }
        if (this.rings.isAra(a1)) {
            final int y = this.rings.findSmallestAraRing(a1);
            ya = this.rings.getAraRing(y);
        }
        else if (this.rings.isInRing()[a1]) {
            final int y = this.rings.getSmallestRingIndex(a1);
            ya = this.rings.getAliphaticRing(y);
        }
        return ya;
    }

    private boolean isAtomInAnyRing(final int a) {
        if (this.rings == null) {
            this.getRings(this.mol, -1);
        }
        if (this.rings.isAra(a)) {
            return true;
        }
        if (this.rings.isInRing()[a]) {
            return true;
        }
        return false;
    }

    /**
     * The first pass sizes the array: each neighbour contributes its bond count minus the bond
     * back to ai. The second pass fills it with those neighbours' other partners, so an atom
     * reachable through two neighbours appears twice. Example: two neighbours with three and two
     * bonds give 2 + 1 = 3 slots.
     */
    private int[] getBetaAtomIndex(final Molecule m, final int ai) {
        final MolAtom a = m.getAtom(ai);
        int[] betas = null;
        int z = 0;
        int c = 0;
        for (int i = 0; i < a.getBondCount(); ++i) {
            final MolBond b = a.getBond(i);
            final MolAtom alpha = b.getOtherAtom(a);
            c += alpha.getBondCount() - 1;
        }
        betas = new int[c];
        for (int i = 0; i < a.getBondCount(); ++i) {
            final MolBond b = a.getBond(i);
            final MolAtom alpha = b.getOtherAtom(a);
            for (int j = 0; j < alpha.getBondCount(); ++j) {
                final MolBond bb = alpha.getBond(j);
                final MolAtom beta = bb.getOtherAtom(alpha);
                if (!beta.equals(a)) {
                    betas[z] = m.indexOf(beta);
                    ++z;
                }
            }
        }
        return betas;
    }

    /**
     * True when a2 can be reached from a1 by two bonds through some neighbour.
     */
    private boolean isCommonAlphaExist(final MolAtom a1, final MolAtom a2) {
        for (int i = 0; i < a1.getBondCount(); ++i) {
            final MolBond b = a1.getBond(i);
            final MolAtom alpha = b.getOtherAtom(a1);
            for (int j = 0; j < alpha.getBondCount(); ++j) {
                final MolBond bb = alpha.getBond(j);
                final MolAtom beta = bb.getOtherAtom(alpha);
                if (beta.equals(a2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses a fresh LonePairCounter when none was supplied.
     */
    private int[] setLPCount(final Molecule m) {
        final LonePairCounter lpc = new LonePairCounter();
        return this.getLPCount(m, lpc);
    }

    private int[] getLPCount(final Molecule m, final LonePairCounter lpc) {
        return lpc.getLonePairCount(m);
    }

    /**
     * Replaces the lazily built ring analysis; getRingAtoms and isAtomInAnyRing use it until
     * calcDonorAndAcceptorAtoms rebuilds one.
     */
    public void setRings(final RingAnalyzer r) {
        this.rings = r;
    }

    public void setsAraAtoms(final int[] sa) {
        this.sAra = sa;
    }

    /**
     * Builds and stores a RingAnalyzer for m, passing aromType through unchanged.
     */
    private RingAnalyzer getRings(final Molecule m, final int aromType) {
        return this.rings = new RingAnalyzer(m, aromType);
    }

    public boolean isProtonatedYlideOxygenExist() {
        return this.pYlideOExist;
    }

    public boolean isAzideGroupExist() {
        return this.azideExist;
    }

    public boolean isAraOxExist() {
        return this.araOxExist;
    }

    /**
     * These getters return the internal arrays rather than copies, so writes by a caller change
     * this object's state, and the next setGroups call replaces the arrays.
     */
    public int[] getGroupIndex() {
        return this.groupIndex;
    }

    public int[] getGroupType() {
        return this.groupType;
    }

    public int[] getGroupProperty() {
        return this.groupProperty;
    }

    public int[][] getGroups() {
        return this.groups;
    }

    public int[] getThisGroup(final int gi) {
        return this.groups[gi];
    }

    public int[] getChargeState() {
        return this.chargeState;
    }

    /**
     * Maps each member's chargeState to -1 for 1000, 1 for 900 and 0 otherwise, in the order of
     * groups[gi].
     */
    public int[] getChargeStateOfGroup(final int gi) {
        final int[] gchg = new int[this.groups[gi].length];
        for (int i = 0; i < this.groups[gi].length; ++i) {
            if (this.chargeState[this.groups[gi][i]] == 1000) {
                gchg[i] = -1;
            }
            else if (this.chargeState[this.groups[gi][i]] == 900) {
                gchg[i] = 1;
            }
        }
        return gchg;
    }

    /**
     * Inverse of that mapping: -1 stores 1000, 1 stores 900, and any other value stores 0.
     * Example: setChargeState(3, -1) stores 1000 at atom 3.
     */
    public void setChargeState(final int index, int value) {
        if (value == -1) {
            value = 1000;
        }
        else if (value == 1) {
            value = 900;
        }
        else {
            value = 0;
        }
        this.chargeState[index] = value;
    }

    public int getGroupType(final int index) {
        return this.groupType[index];
    }

    public int getGroupProperty(final int index) {
        return this.groupProperty[index];
    }

    /**
     * Number of group numbers handed out, which is also the length of groups after
     * setAtomicGroups.
     */
    public int getGCount() {
        return this.gCount;
    }

    /**
     * Both atoms must be bonded; callers take them from each other's neighbour entries.
     */
    private int getBondType(final int atom1, final int atom2) {
        return this.mol.getAtom(atom1).getBondTo(this.mol.getAtom(atom2)).getType();
    }

    /**
     * The boolean parameter only selects this overload, which returns 0 when the two atoms are not
     * bonded.
     */
    private int getBondType(final int atom1, final int atom2, final boolean safe) {
        final MolAtom a1 = this.mol.getAtom(atom1);
        final MolAtom a2 = this.mol.getAtom(atom2);
        final MolBond b = a1.getBondTo(a2);
        if (b == null) {
            return 0;
        }
        return b.getType();
    }

    /**
     * Principal code of the atom, or -1 when it belongs to no group.
     */
    public int getPrincipalType(final int index) {
        return this.carboxy[index];
    }
}
