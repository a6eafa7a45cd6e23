/*
 * Turns a molecule into a vector of atom-contribution counts with PARAMETERCOUNT slots. Each atom
 * is sorted into one descriptor index by its element, its hybridisation state and its fragment id
 * from LogPUtil.getAtomID; its implicit hydrogens are sorted into another index, and every chosen
 * index is incremented by one. The private getDescriptorsByAtomId drives the pass: mapMolecule
 * builds the neighbour and bond tables, an Ionizer is built when the caller supplied none, and
 * setDescriptor runs once per atom in index order. The per-atom classifiers share state through
 * instance fields (actualAtom, hybridState, fragmentId, UNKNOWN, alphaKeto, resultValid), so
 * getAtomID must run before any classifier for the same atom, and calls on one instance must not
 * overlap.
 */
package beldetia.calculations.training;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.logp.LogPUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Protected hooks (getMolecule, getStrucInc, validate, skipPhosphor and the per-hybridisation
 * classifiers) let a subclass change how an atom maps to a descriptor index without touching the
 * driver loop.
 */
public class AtomicContributionBasedTrainingModel implements TrainingModel<Molecule> {

    /**
     * Descriptor slot 0. Charged oxygens and some charged nitrogens in the classifiers below also
     * write their count to this index.
     */
    public static final int ionicIncIndex = 0;

    /**
     * Atoms of the molecule last passed to mapMolecule, in the same order as cHtab rows. cHtab
     * entries at or past its length do not index it, and the loops below skip them.
     */
    protected MolAtom[] atomArray;

    /**
     * Per-atom scratch value set by getAtomID: hybridState picks the classifier, fragmentId picks
     * the case inside it, and actualAtom is the index the classifiers pass to the ionizer and
     * isCharged.
     */
    protected int hybridState;
    protected int actualAtom;
    /**
     * getHalogenID overwrites hybridState with its carbon neighbour's connection count, so the
     * field holds that value until the next getAtomID.
     */
    protected int fragmentId;
    protected Molecule mol;
    /**
     * Set when an atom falls into a class the model treats as uncertain, such as charged atoms,
     * unhandled hybridisation or unlisted elements. It is reset at the start of each call and
     * makes the result unusable unless forceData is true.
     */
    protected boolean UNKNOWN;
    /**
     * Side-effect result of isAlphaKeto and isAlphaCarbon; get2OxigenID reads it right after
     * calling isAlphaKeto.
     */
    protected boolean alphaKeto;

    /**
     * When true at setStrucID, the getStrucInc values summed over the current atom's neighbours
     * (sInc) are added to slot 181. setStrucID clears both after each atom, so nothing carries
     * over to the next one.
     */
    protected boolean structInc = false;

    private int sInc = 0;
    /**
     * Number of units setStrucID adds to slot 263 for the current atom; setStrucID consumes it and
     * sets it back to zero.
     */
    protected int SulfurSnInc = 0;

    protected Ionizer ionizer;
    /**
     * True when the entry point got no Ionizer, which makes the driver build a fresh one for the
     * molecule.
     */
    protected boolean resetIonizer = true;
    /**
     * Width of every descriptor row; every contribution index the classifiers add must be below
     * this value.
     */
    public static final int PARAMETERCOUNT = 300;

    /**
     * Cleared by validate when any atom gets no heavy-atom index. One such atom discards the whole
     * result, even with forceData.
     */
    protected boolean resultValid = true;
    float progress = -1.0f;
    /**
     * Atomic numbers of the double-bond partners that make an atom alpha-keto in isAlphaKeto. The
     * driver refills it from getAlphaKetoHeteroAtoms on every call.
     */
    protected List<Integer> alphaKetoHeteroAtoms = new ArrayList<>();

    /**
     * One row per atom, holding {hybridState, fragmentId} as given by LogPUtil.getAtomID during
     * the last descriptor call.
     */
    int[][] atomIDs;

    int index = 0;

    /**
     * cHtab[a] lists the neighbour indices of atom a, and bctab[a][i] is the bond to cHtab[a][i].
     * The two tables must always be read with the same i.
     */
    protected int[][] cHtab;
    protected MolBond[][] bctab;

    @Override
    public double[] getDescriptors(Molecule data, boolean forceData) {
        // A null ionizer makes the driver build and initialise a new Ionizer on every call through
        // this overload.
        double[] result = getDescriptors(data, forceData, null);
        return result;
    }

    /**
     * Returns the contributions of all atoms summed into one row. A non-null ionizer is used as
     * given and is not re-initialised, so it must already be set up for this molecule. A null one
     * triggers initIonizer.
     */
    public double[] getDescriptors(Molecule data, boolean forceData, Ionizer ionizer) {
        this.ionizer = ionizer;
        resetIonizer = ionizer == null;
        // separatedDataNeeded is false here, so the driver returns a single summed row. A rejected
        // result arrives as a null row and is turned into an empty array, never null.
        double[] descriptor = getDescriptorsByAtomId(data, forceData, false)[0];
        if (descriptor == null) {
            return new double[0];
        }
        return descriptor;
    }

    public double[][] getDescriptorsByAtomId(Molecule data, boolean forceData) {
        // The cast picks the public three-argument overload, which records that no ionizer was
        // given, rather than the private boolean one.
        return getDescriptorsByAtomId(data, forceData, (Ionizer) null);
    }

    /**
     * Returns one row per atom instead of a summed row. When the result is unusable only row 0 is
     * set to null and the other rows keep their counts, so callers must check row 0 before
     * trusting any row.
     */
    public double[][] getDescriptorsByAtomId(Molecule data, boolean forceData, Ionizer ionizer) {
        this.ionizer = ionizer;
        resetIonizer = ionizer == null;
        return getDescriptorsByAtomId(data, forceData, true);
    }

    /**
     * Meaningful only after a descriptor call; each call replaces the array.
     */
    public int[][] getAtomIDs() {
        return atomIDs;
    }

    private double[][] getDescriptorsByAtomId(Molecule data, boolean forceData, boolean separatedDataNeeded) {
        // Both flags are reset first because the classifiers only ever set UNKNOWN and only ever
        // clear resultValid.
        UNKNOWN = false;
        resultValid = true;
        Molecule molecule = getMolecule(data);
        // mapMolecule must come before initIonizer, which reads this.mol, and before every
        // classifier, since they all read cHtab, bctab and atomArray.
        mapMolecule(molecule);
        progress = 0.0f;
        if (resetIonizer) {
            initIonizer();
        }
        // Summed mode uses one row. Per-atom mode uses one row per atom, with at least one row so
        // that row 0 can carry the rejection marker even for an empty molecule. Example: 5 atoms
        // give a 5x300 array when separated and a 1x300 array when summed.
        double[][] atomicDescriptors = new double[separatedDataNeeded ? Math.max(1, molecule.getAtomCount()) : 1][PARAMETERCOUNT];
        atomIDs = new int[molecule.getAtomCount()][];
        // Must be filled before the loop, because isAlphaKeto reads this list while atoms are
        // classified.
        alphaKetoHeteroAtoms = getAlphaKetoHeteroAtoms();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            // In summed mode every atom adds into the same row 0, so an index chosen by several
            // atoms accumulates their counts.
            setDescriptor(i, atomicDescriptors[separatedDataNeeded ? i : 0]);
        }
        // An empty molecule is never valid. Because of short-circuit evaluation, isZwitterion runs
        // its separate pKa calculation only when forceData is false and no atom set UNKNOWN.
        boolean valid = resultValid && molecule.getAtomCount() > 0;
        boolean usable = valid && (forceData || !UNKNOWN && !isZwitterion(molecule));
        if (!usable) {
            // A null row 0 is the rejection marker; getDescriptors turns it into an empty array.
            atomicDescriptors[0] = null;
        }
        return atomicDescriptors;
    }

    /**
     * Atomic numbers 8, 16, 34, 52 and 7 (O, S, Se, Te and N). The method is protected so a
     * subclass can change which double-bond partners count in isAlphaKeto.
     */
    protected List<Integer> getAlphaKetoHeteroAtoms() {
        List<Integer> vec = new ArrayList<>();
        vec.add(8);
        vec.add(16);
        vec.add(34);
        vec.add(52);
        vec.add(7);
        return vec;
    }

    /**
     * Identity hook; everything after it works on the returned molecule, so a subclass can
     * preprocess the input here.
     */
    protected Molecule getMolecule(Molecule data) {
        return data;
    }

    /**
     * Reads this.mol, so it relies on mapMolecule having run. Micro pKa calculation and prefix
     * type 1 are configured before setMolecule, and initMsCalculation is called last.
     */
    private void initIonizer() {
        ionizer = new Ionizer();
        ionizer.micropKaCalc = true;
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(mol);
        ionizer.initMsCalculation();
    }

    /**
     * The tables are built once per call, and every later lookup goes through these fields rather
     * than the Molecule.
     */
    protected void mapMolecule(Molecule mol) {
        cHtab = MoleculeGraphUtil.createCHTable(mol);
        bctab = MoleculeGraphUtil.createBondConnectionTable(mol);
        atomArray = mol.getAtomArray();
        this.mol = mol;
    }

    /**
     * Classifies one atom and adds its counts into vec. aInc[0] holds the heavy-atom index or -1
     * and aInc[1] the hydrogen index, and only aInc[0] is checked by validate. Returns the first
     * contribution: the heavy-atom index when one was found, otherwise the hydrogen index,
     * otherwise -1.
     */
    protected double setDescriptor(int atomIndex, double[] vec) {
        List<Integer> atomContributions = new ArrayList<Integer>();
        int[] aInc = new int[2];
        // Must run first: it sets hybridState, fragmentId and actualAtom, which every classifier
        // below reads, and adds the neighbours' structure increments to sInc.
        getAtomID(atomIndex);
        // Stored before the classifiers run, so a hybridState later replaced by getHalogenID does
        // not show up here.
        atomIDs[atomIndex] = new int[] { hybridState, fragmentId };
        int pc = atomArray[atomIndex].getAtno();
        int impH = atomArray[atomIndex].getImplicitHcount();
        switch (pc) {
            case 6: //carbon
                aInc[0] = getCarbonID(atomIndex, atomContributions);
                break;
            case 7: //nitrogen
                aInc[0] = getNitrogenID(atomIndex, atomContributions);
                break;
            case 8: //oxigen
                aInc[0] = getOxigenID(atomIndex, atomContributions);
                break;
            case 9: //halogens
            case 17:
            case 35:
            case 53:
                aInc[0] = getHalogenID(atomIndex, atomContributions);
                break;
            case 16: //sulfur
                aInc[0] = getSulfurID(atomIndex, atomContributions);
                break;
            // Every other element goes here, including hydrogens stored as explicit atoms (atomic
            // number 1).
            default:
                aInc[0] = getMinoricAtomID(atomIndex, atomContributions);
        }

        // Implicit hydrogens are counted on their own. Example: a carbon with three implicit
        // hydrogens adds its carbon index once and the chosen hydrogen index three times.
        if (impH != 0) {
            aInc[1] = getHidrogenID(atomIndex, impH, atomContributions);
        }

        // Structure increments are applied even when the atom then fails validation.
        setStrucID(vec);
        // The &= keeps one failed atom from being hidden by later atoms that pass.
        resultValid &= validate(aInc);
        incDescriptors(atomContributions, vec);
        return atomContributions.isEmpty() ? -1 : atomContributions.get(0);
    }

    /**
     * Only the heavy-atom index decides validity; a missing hydrogen index never fails an atom.
     */
    protected boolean validate(int[] aInc) {
        return aInc[0] > -1;
    }

    /**
     * Each list entry adds 1, so a repeated index counts more than once. An index at or above
     * PARAMETERCOUNT would throw ArrayIndexOutOfBoundsException.
     */
    protected void incDescriptors(List<Integer> vec, double[] descriptors) {
        for (int i = 0; i < vec.size(); i++) {
            descriptors[vec.get(i)] += 1;
        }
    }

    /**
     * Applies and then clears the per-atom structure increments, so each atom starts from zero.
     */
    private void setStrucID(double[] descriptors) {
        if (structInc) {
            descriptors[181] += sInc;
        }
        structInc = false;
        sInc = 0;

        // Adds SulfurSnInc to slot 263 one unit at a time; zero or a negative count adds nothing.
        for (int i = 0; i < SulfurSnInc; i++) {
            descriptors[263] += 1.0;
        }
        SulfurSnInc = 0;
    }

    /**
     * Loads the LogPUtil classification for the atom and adds getStrucInc over its in-range
     * neighbours to sInc. sInc is reset only in setStrucID, so the two must alternate once per
     * atom.
     */
    private void getAtomID(int atom) {
        int[] ids = LogPUtil.getAtomID(mol, atom);
        actualAtom = atom;
        hybridState = ids[0];
        fragmentId = ids[1];
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < atomArray.length) {
                sInc += getStrucInc(nb);
            }
        }
    }

    /**
     * The base model adds no structure increment; a subclass supplies per-neighbour values.
     */
    protected int getStrucInc(int nb) {
        return 0;
    }

    /**
     * Maps an sp3 carbon (hybridState 4) to one contribution index by fragment id. An unlisted
     * fragment adds nothing and returns -1, which fails validation for the whole molecule. The
     * result is the list's first entry, so the list is expected to be empty on entry.
     */
    protected int getSp3CarbonID(int atom, List<Integer> atomContributions) {
        switch (fragmentId) {
            case 4: //C
            case 9: //CC
            case 53: //C-H3
                atomContributions.add(1); //C
                break;
            case 14: //OC
            case 58: //O-H2
            case 102: //e-O-H2
                atomContributions.add(2); //CO
                break;
            case 19: //NC
            case 63: //e-N-H
            case 107: //O=N-H
            case 151: //C=N-H
                atomContributions.add(3); //CN
                break;
            case 24: //NC4
            case 68: //e-N-H2
            case 112: //O-N-H2
            case 156: //C-N-H2
            case 200: //O=C-N-H2
                atomContributions.add(4); //CN4
                break;
            case 39: //GC
                atomContributions.add(5); //CG
                break;
            case 44: //G-CC
            case 88: //e-G-CC
                atomContributions.add(6); //GCC
                break;
            case 49: //SC
            case 93: //e-S-CC
            case 137: //e-S-CO
            case 142: //e-S-CS
                atomContributions.add(8); //CS
                break;
            case 54: //xCH3
            case 98: //e-x-CH3
            case 186: //xCH2-H
                atomContributions.add(11); //xCH3
                break;
            case 74: //xCO
                atomContributions.add(7); //xCO
                break;
            case 79: //CFH2 
            case 123: //e-CFH2
                atomContributions.add(9); //GH2
                break;
            case 84: //CF2H,
            case 128: //e-CF2-H
            case 172: //e-CBr2-H
                atomContributions.add(12); //GH
                break;
            case 109: //GH3
                atomContributions.add(10); //GH3
                break;
            case 114: //CBrH2
            case 158: //CClH2
                atomContributions.add(13);
                break;
            case 144: //CCl2-H,
                atomContributions.add(14); //GCCl3
                break;
            default:
                break;
        }
        if (atomContributions.isEmpty()) {
            return -1;
        }
        return atomContributions.get(0);
    }

    /**
     * Hook for charged sp2 carbons: fragment 18 gives 186 and every other fragment gives 187.
     */
    protected int getChargedSp2CarbonId() {
        switch (fragmentId) {
            case 18:
                return 186;
            default:
                return 187;
        }
    }

    /**
     * Classifies sp2 carbons (hybridState 3). A charged atom goes straight to the charged index
     * and sets UNKNOWN, so the molecule is rejected unless forced. Uncharged atoms are looked up
     * by fragment id, and several fragments share an index: for example 73 and 78 both give 40.
     */
    protected int getSp2CarbonID(int atom, List<Integer> atomContributions) {
        // actualAtom equals atom here, because getAtomID set it for the same index just before the
        // dispatch.
        if (isCharged(actualAtom)) {
            UNKNOWN = true;
            int descIndex = getChargedSp2CarbonId();
            atomContributions.add(descIndex);
            return descIndex; //C+ or C-
        }
        switch (fragmentId) {
            case 218: //"'e'-->C"
            case 38: //"C(my)"
                atomContributions.add(15);
                break;
            case 43: //"CH-H"
                atomContributions.add(36);
                break;
            case 48: //CC-C
                atomContributions.add(38);
                break;
            case 73: //N=C-C
                atomContributions.add(40);
                break;
            case 78: //O=C-C
                atomContributions.add(40);
                break;
            case 87: //O=CH
                atomContributions.add(37);
                break;
            case 92: //Cg-CH
            case 136: //e-S-CH
                atomContributions.add(39);
                break;
            case 108: //O=C-H
                atomContributions.add(41);
                break;
            case 122: // e-O-CH
                atomContributions.add(39);
                break;
            case 223: //"'e'->Suma_C(Halogen)"
                atomContributions.add(16);
                break;
            case 228: //"'e'->Suma_C(Oxigen)"
            case 238: //"'a'->Suma_C"
                atomContributions.add(17);
                break;
            case 253: //"'e'->Suma_C_ar(C)"
                atomContributions.add(18);
                break;
            case 258: //"'e'->Suma_C_ar(O)"
                atomContributions.add(19);
                break;
            case 267: //"'e'e3->Suma_C(Halogen)"
                atomContributions.add(16);
                break;
            case 272: //"'e'e3->Suma_C(Oxigen_es_C)"
            case 316: //"'a'e3->Suma_C(Oxigen)"
                atomContributions.add(17);
                break;
            case 284: //"'e'e3->Suma_C_ar(C)"
            case 288: //"'e'e3->Suma_C_ar(N)"
                atomContributions.add(20);
                break;
            case 302: //"'e'e3->Suma_C_ar(O)"
                atomContributions.add(19);
                break;
            case 2592: //C=N
            case 9078: //e-C=N
            case 9122: //e-C=O
            case 10368: //e-2C=C
                atomContributions.add(28);
                break;
            case 2593: //c-H
                atomContributions.add(24);
                break;
            case 2598: //c-C
            case 2642: //e-c-C
            case 3888: //2c=c
                atomContributions.add(25);
                break;
            case 2628: //c-O
                atomContributions.add(26);
                break;
            case 9073: //"az C(-HO)"
                atomContributions.add(27);
                break;
            case 9108: //e-c-O
            case 16848: //e-2c=C-c
                atomContributions.add(29);
                break;
            case 15553: //e-c-H
            case 93313: //e-2c=C-C
                atomContributions.add(30);
                break;
            case 15558: //e-c-C
            case 15602: //e-c-(e-c)
                atomContributions.add(31);
                break;
            case 15588: //e-c-O
                atomContributions.add(32);
                break;
            case 47953: //e-c=c-H
                atomContributions.add(33);
                break;
            case 47958: //e-c=c-C
            case 48002: //e-c=c-(e-c)
            case 49248: //e-2c=c-C
                atomContributions.add(34);
                break;
            case 47988: //e-c=c-O
                atomContributions.add(35);
                break;
            case 54433: //e-S-CH
                atomContributions.add(42);
                break;
            case 54438: //"e-CO-CH"
            case 54482: // "e-Ncyclic-CH" 
            case 55728: // "e-O-CH r5"
            case 62208: // "e-N-CH r6"
            case 93318: // "e-NH-CH"
            case 93362: //e-Ncyclic-CH-r5 
            case 94608: // e-O-CH-r5 
            case 101088: // e-N-CH-r6 
                atomContributions.add(43);
                break;
            case 54468: //"e-h-CO-CH"
            case 93348: //"eH-CO-CH"
                atomContributions.add(44);
                break;
        }
        // Reached with an empty list only when the fragment matched no case.
        if (atomContributions.isEmpty()) {
            return -1;
        }
        return atomContributions.get(0);
    }

    /**
     * Same lookup pattern for sp carbons (hybridState 2). Fragments 72, 156, 186 and 200 all give
     * 40, and unlisted fragments return -1.
     */
    protected int getSpCarbonID(int atom, List<Integer> atomContributions) {
        switch (fragmentId) {
            case 7: //C#C
            case 151: //H-C#C
                atomContributions.add(21);
                break;
            case 12: //C#C
            case 56: //xCC
            case 252: // "e->C rend"
            case 432: // "c c es e-->C rend" 
                atomContributions.add(22);
                break;
            case 48: //xC#N
                atomContributions.add(23);
                break;
            case 72: //xC#CH
            case 156: //e-xC#CH
                atomContributions.add(40);
                break;
            case 186: //C
                atomContributions.add(40);
                break;
            case 200: //C-N=N
                atomContributions.add(40);
                break;
            default:
                break;
        }
        if (atomContributions.isEmpty()) {
            return -1;
        }
        return atomContributions.get(0);
    }

    /**
     * Dispatches on hybridState 2, 3 or 4. Any other value sets UNKNOWN and also returns -1, so
     * the molecule is both uncertain and invalid.
     */
    private int getCarbonID(int atom, List<Integer> atomContributions) {
        switch (hybridState) {
            case 2: return getSpCarbonID(atom, atomContributions);
            case 3: return getSp2CarbonID(atom, atomContributions);
            case 4: return getSp3CarbonID(atom, atomContributions);
            default:
                UNKNOWN = true;
                return -1;
        }
    }

    /**
     * False as soon as an aromatic neighbour is neither S nor C. An atom with no aromatic
     * neighbour returns true.
     */
    protected boolean isAraS(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            if (isArA(cHtab[atom][i])) {
                int pc = atomArray[cHtab[atom][i]].getAtno();
                if (pc != 16 && pc != 6) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Needs a non-null ionizer. The atom must have carboxy code 2, a polar property other than
     * 412, and must not be in a ring. It then fails if any atom exactly two bonds away has basic
     * type 200, 500 or 600. The distance array is indexed by atom, so i goes straight to
     * getpKaBasicType.
     */
    protected boolean isAraEstherInc(int atom) {
        if (ionizer.getCarboxy(atom) == 2
                && ionizer.getPolarGroupProperty(atom) != 412
                && !ionizer.isInRing(atom)) {
            int[] distances = calcShortestDistance(atom, 2);
            for (int i = 0; i < distances.length; i++) {
                if (distances[i] == 2) {
                    int t = ionizer.getpKaBasicType(i, 0);
                    if (t == 200 || t == 500 || t == 600) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Under the same carboxy and polar conditions, true when a direct neighbour is a non-aromatic
     * carbon with fewer than four connections, counting bonds plus implicit hydrogens.
     */
    protected boolean isEtenEstherInc(int atom) {
        if (ionizer.getCarboxy(atom) == 2
                && ionizer.getPolarGroupProperty(atom) != 412) {
            int[] distances = calcShortestDistance(atom, 1);
            for (int i = 0; i < distances.length; i++) {
                if (distances[i] == 1 && atomArray[i].getAtno() == 6
                        && (getNbCount(i) < 4) && !isArA(i)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Explicit bonds plus implicit hydrogens, so a CH3 group attached by one bond counts 4.
     */
    private int getNbCount(int i) {
        return atomArray[i].getBondCount() + atomArray[i].getImplicitHcount();
    }

    /**
     * Breadth-first search from atom, limited to maxDistance bonds. It returns the bond distance
     * of each reached atom, 0 for the start and -1 for atoms not reached. sphere is the queue and
     * i its read position. Example: in a chain 0-1-2 from atom 0 with maxDistance 1, atom 1 gets
     * 1; distance then becomes 2, the loop stops and atom 2 stays at -1.
     */
    private int[] calcShortestDistance(int atom, int maxDistance) {
        int actAtom = atom;
        int[] shortestDist = new int[atomArray.length];
        int[] sphere = new int[atomArray.length];
        int sphereSize = 0;
        for (int i = 0; i < atomArray.length; i++) {
            shortestDist[i] = -1;
            sphere[i] = -1;
        }
        shortestDist[atom] = 0;
        int distance = 1;
        boolean sChange = true;
        int i = 0;
        while (distance < maxDistance + 1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                for (int j = 0, L = cHtab[actAtom].length; j < L; j++) {
                    int sphereAtom = cHtab[actAtom][j];
                    if (sphereAtom < atomArray.length) {
                        // A positive distance means the atom was already reached. The start atom
                        // holds 0, so it needs the explicit check instead.
                        if (shortestDist[sphereAtom] > 0 || sphereAtom == atom) {
                            continue;
                        }

                        shortestDist[sphereAtom] = distance;
                        sphere[sphereSize] = sphereAtom;
                        sphereSize++;
                    }
                }
            }
            // When the queue is used up, sphere[i] is still -1 and the search ends before reaching
            // maxDistance.
            if (sphere[i] != -1) {
                actAtom = sphere[i];
                distance = shortestDist[actAtom] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;
        }
        return shortestDist;
    }

    /**
     * Nitrogens with hybridState 5 are never classified in the base model. UNKNOWN is set and -1
     * returned, so the molecule is invalid even with forceData unless a subclass overrides this.
     */
    protected int getQuaternerNitrogenID(int atom, List<Integer> atomContributions) {
        UNKNOWN = true;
        return -1;
    }

    /**
     * Table for charged hybridState 4 nitrogens. Fragments 58 and 88 share 184, and any unlisted
     * fragment falls back to 182.
     */
    protected int getChargedNPlusR4NitrogenID() {
        switch (fragmentId) {
            case 14:
                return 182;
            case 19:
                return 181;
            case 24:
                return 197;
            case 53:
                return 183;
            case 54:
                return 76;
            case 58:
                return 184;
            case 63:
                return 185;
            case 68:
                return 198;
            case 88:
                return 184;
            default:
                return 182;
        }
    }

    /**
     * A charged atom takes the table index and sets UNKNOWN. An uncharged atom is classified only
     * for fragment 54 when the ionizer gives carboxy code 1200, which yields 76; every other case
     * returns -1 and invalidates the molecule.
     */
    protected int getNPlusR4NitrogenID(int atom, List<Integer> atomContributions) {
        if (isCharged(actualAtom)) {
            UNKNOWN = true;
            int descIndex = getChargedNPlusR4NitrogenID();
            atomContributions.add(descIndex);
            return descIndex;
        }

        switch (fragmentId) {
            case 54:
                if (ionizer.getCarboxy(actualAtom) == 1200) {
                    atomContributions.add(76);
                    return 76;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * True when the ionizer's getpKaBasicType, called with second argument 0, gives 3 for the
     * atom. This chooses between 195 and 194 for charged sp3 nitrogens.
     */
    private boolean isAmidineorGuanidine(int atomIndex) {
        return ionizer.getpKaBasicType(atomIndex, 0) == 3;
    }

    /**
     * Fragment-specific indices come first. The default branch checks the ionizer codes in a fixed
     * order: carboxy code 1200 beats the three ylide tests and returns 0, the ionicIncIndex slot.
     */
    protected int getChargedSP3Nitrogen() {
        switch (fragmentId) {
            case 78:
                return 77;
            case 122:
                return 76;
            case 223:
                if (isAmidineorGuanidine(actualAtom)) {
                    return 195;
                }
                return 194;
            case 228:
                return 196;
            case 267:
                return 193;
            case 2593:
                return 193;
            case 2598:
                return 199;
            case 9078:
                return 194;
            case 9108:
                return 193;
            default: //N+
                if (ionizer.getCarboxy(actualAtom) == 1200) {
                    return 0;
                }
                if (isYLIDENO2(actualAtom)) {
                    return 77;
                }
                if (isYlidePYRRNO(actualAtom)) {
                    return 76;
                }
                if (isYlideTMAO(actualAtom)) {
                    return 76; //celszeru trimetilamin_N_oxid
                }
                return isAmidineorGuanidine(actualAtom) ? 195 : 194;
        }
    }

    /**
     * The charge test comes before the alpha-keto test, which comes before the fragment table, so
     * a charged alpha-keto nitrogen is classified by its charge. Charged results other than 196
     * and 199 set UNKNOWN, and a charged result of -1 adds nothing and fails validation.
     */
    protected int getSP3NitrogenID(int atom, List<Integer> atomContributions) {
        int descIndex = -1;
        if (isCharged(actualAtom)) {
            descIndex = getChargedSP3Nitrogen();
            if (descIndex > -1) {
                atomContributions.add(descIndex);
            }
            if (descIndex != 196 && descIndex != 199) {
                UNKNOWN = true;
            }
            return descIndex;
        }

        // Alpha-keto nitrogens skip the table: fragment 57 gives 70 and every other fragment gives
        // 72.
        if (isAlphaKeto(actualAtom)) {
            if (fragmentId == 57) {
                descIndex = 70;
            } else {
                descIndex = 72;
            }
            atomContributions.add(0, descIndex);
            return descIndex;
        }

        // An unlisted fragment leaves descIndex at -1; nothing is added and the molecule becomes
        // invalid.
        switch (fragmentId) {
            case 8: //CNH2
                descIndex = 66;
                break;
            case 13: //CNCNH
                descIndex = 67;
                break;
            case 18: //NH
                descIndex = 68;
                break;
            case 38:
            case 43: //NH2
            case 52: //NHCN 
                descIndex = 69;
                break;
            case 48: //xCNxCx
                descIndex = 72;
                break;
            case 57: //CNH
                descIndex = 70;
                break;
            case 62: //NH-N
                descIndex = 71;
                break;
            case 73: //N=C-C
                descIndex = 67;
                break;
            case 78: //C=N-C
                // Fragment 78 splits on the ionizer carboxy code: 100 gives 77, any other value
                // gives 76.
                if (ionizer.getCarboxy(actualAtom) == 100) {
                    descIndex = 77;
                    break;
                }
                descIndex = 76;
                break;
            case 87: //xC=N-N
                descIndex = 78;
                break;
            case 92: //e-H-CN-N
                descIndex = 71;
                break;
            case 101: //NH2
            case 106: //e-NH2
            case 150: //az-NC3
            case 2593: //eH2
            case 2598: //e-SumaN_c_Salifa
            case 2642: //e_('e'->N_c_es_c)
                descIndex = 73;
                break;
            case 108: //e-S-NH
                descIndex = 76;
                break;
            case 122: //e-NH-N
                if (ionizer.getCarboxy(actualAtom) == 1300) {
                    descIndex = 76;
                    break;
                }
                descIndex = 76;
                break;
            case 258: //CN=C
                descIndex = 78;
                break;
            case 302: //e-NH=N-C
                descIndex = 78;
                break;
            case 2628: //e-NHN
            case 9108: //e-_('e'-_('e'->N_c_es_c))
                // For these two fragments, a nitrogen that passes ispyridineOxide (a double-bonded
                // oxygen or an ylide oxygen neighbour) takes 76 instead of 75.
                if (ispyridineOxide(actualAtom)) {
                    descIndex = 76;
                    break;
                }
                descIndex = 75;
                break;
            case 3888: //e-NHHN
                descIndex = 75;
                break;
            case 9073: //e-_('e'->N_c)
            case 15553: //e-_('e'->N_c_es_H)
            case 15558: //e_('e'->N_c_es_C)
            case 47953: //e_('e'->N_es_C)
                descIndex = 73;
                break;
            case 9078: //eH2_c
                descIndex = 73;
                break;
            case 9122: //e-NC3
                descIndex = 73;
                break;
            case 10368: //e-2N_es_C
            case 16848: //e_('e'-_('e'->N_c_es_c)_c_es_c)
            case 49248: //e_('e'->N_es_=C)
                descIndex = 73;
                break;
            case 54433: //e-NH-NC
                descIndex = 75;
                break;
            default:
                break;
        }
        // Inserted at the front so that it stays the first entry, which both setDescriptor and
        // validate rely on.
        if (descIndex > -1) {
            atomContributions.add(0, descIndex);
        }
        return descIndex;
    }

    /**
     * Returns -1 only in the default branch when the carboxy code is 400, which leaves the atom
     * unclassified. Fragment 200 returns 0, the ionicIncIndex slot. For fragment 72, carboxy code
     * 800 or 200 or a negative formal charge gives 188, and anything else gives 191.
     */
    protected int getChargedSP2Nitrogen() {
        switch (fragmentId) {
            case 7:
            case 156:
                return 191;
            case 12:
                if (ionizer.getPolarGroupProperty(actualAtom) == 410) {
                    return 190; //N+=O(singe)
                }
                return 189; //N+=N
            case 36:
                return 192;
            case 72:
                int carboxyValue = ionizer.getCarboxy(actualAtom);
                if (carboxyValue == 800) {
                    return 188;
                }
                if (carboxyValue == 200) {
                    return 188;
                }
                if (atomArray[actualAtom].getCharge() < 0) {
                    return 188;
                }
                return 191; //C#N+
            case 200:
                return 0; //N=N+ 
            case 2592:
                return 188;
            default:
                if (ionizer.getCarboxy(actualAtom) == 400) {  // "LACTIM_N" INC
                    return -1;
                }
                return 189;
        }
    }

    /**
     * Serves hybridState 1 and 2. Unlike the sp3 path, charged atoms here do not set UNKNOWN. Any
     * uncharged alpha-keto nitrogen gets 72 whatever its fragment.
     */
    protected int getSP2NitrogenID(int atom, List<Integer> atomContributions) {
        if (isCharged(actualAtom)) {
            int descIndex = getChargedSP2Nitrogen();
            if (descIndex > -1) {
                atomContributions.add(descIndex);
            }
            return descIndex;
        }

        if (isAlphaKeto(actualAtom)) {
            atomContributions.add(0, 72);
            return 72;
        }

        int descIndex = -1;
        switch (fragmentId) {
            case 6: //NH#C
                descIndex = 74;
                break;
            case 12: //C=N
                descIndex = 74;
                break;
            case 42: //NH#C
                descIndex = 74;
                break;
            case 217:
            case 37: //C=N-R
            case 222: //e-CN-R
            case 54432: //e-C=N-H
            case 93312: //e-eH-CN-R
                descIndex = 74;
                break;
            case 72: //xC=N
            case 86: //CC=N
                descIndex = 78;
                break;
            case 150: //NH=C
                descIndex = 74;
                break;
            case 252: // "e->N_e2=C(es)c(es)" INC
                descIndex = 74;
                break;
            case 266: // "az->N=C" INC
                descIndex = 73;
                break;
            case 2592: //c=N
                descIndex = 75;
                break;
            case 9072: //e_('e'->N_e2=C(es)c(es))
                descIndex = 75;
                break;
            case 15552: //e_('e'->N_e2=c)
            case 47952: //e_('e'->N_e2=C)
                descIndex = 75;
                break;
            default:
                break;
        }
        if (descIndex > -1) {
            atomContributions.add(0, descIndex);
        }
        return descIndex;
    }

    /**
     * hybridState 1 and 2 share the sp2 classifier. Values outside 1 to 5 set UNKNOWN and return
     * -1.
     */
    private int getNitrogenID(int atom, List<Integer> atomContributions) {
        switch (hybridState) {
            case 1: //szabad elektronp
            case 2:
                return getSP2NitrogenID(atom, atomContributions);
            case 3:
                return getSP3NitrogenID(atom, atomContributions);
            case 4:
                return getNPlusR4NitrogenID(atom, atomContributions);
            case 5:
                return getQuaternerNitrogenID(atom, atomContributions);
            default:
                UNKNOWN = true;
                return -1;
        }
    }

    /**
     * True when the ionizer's getsAra reports 1 for the atom; needs a non-null ionizer.
     */
    protected boolean isSemiAraAtom(int atomIndex) {
        return ionizer.getsAra(atomIndex) == 1;
    }

    /**
     * The fragment cases are tried first. Only when none of them added an index is the charge
     * fallback tried: a charged atom sets UNKNOWN, and fragments 217 and 252 give 137 and 138. An
     * uncharged atom of an unlisted fragment returns -1.
     */
    protected int get2OxigenID(int atom, List<Integer> atomContributions) {
        switch (fragmentId) {
            case 7: //N=N-O
                // Called for its side effect on the alphaKeto field, which the next test reads. An
                // oxygen that is not alpha-keto but passes isEnol still gets 57.
                isAlphaKeto(actualAtom);
                if (this.alphaKeto) {
                    atomContributions.add(57);
                } else if (isEnol(actualAtom)) {
                    atomContributions.add(57);
                } else {
                    atomContributions.add(56);
                }
                break;
            case 12: //N=N-O
                if (!isAlphaKeto(actualAtom)) {
                    atomContributions.add(0, 59);
                } else {
                    atomContributions.add(0, 60);
                }
                break;
            case 37: //N=C-OH
                atomContributions.add(57);
                break;
            case 42: //N=N-O
            case 56: //C=C-O
            case 72: //N=C-O
            case 86://C=C-O
            case 100://C=C-O
            case 2592: //c=C-O
            case 9072: //az_O
            case 15552: // òs_O r5
                atomContributions.add(0, 60);
                break;
            case 51: //C-CHOH
                atomContributions.add(57);
                break;
        }
        // Any charged oxygen that reaches this point sets UNKNOWN, even when its fragment is
        // neither 217 nor 252 and nothing is added.
        if (atomContributions.isEmpty()) {
            if (isCharged(actualAtom)) {
                UNKNOWN = true;
                switch (fragmentId) {
                    case 217:
                        atomContributions.add(137);
                        break;
                    case 252:
                        atomContributions.add(138);//e-c-es-O
                        break;
                }
            }
        }
        if (atomContributions.isEmpty()) {
            return -1;
        }
        return atomContributions.get(0);
    }

    /**
     * Charged atoms: fragment 6 gives 180; fragment 36 gives 61, 58 or 190 depending on the
     * ionizer ylide tests; every other charged fragment sets UNKNOWN and counts into slot 0.
     * Uncharged atoms are classified only for fragments 36 and 216.
     */
    protected int get1OxigenID(int atom, List<Integer> atomContributions) {
        if (isCharged(actualAtom)) {
            switch (fragmentId) {
                case 6: {
                    atomContributions.add(180);
                }
                break;
                case 36: { //N=O=O
                    if (isYLIDENO2(actualAtom)) {
                        atomContributions.add(61);
                    } else if (isYlidePYRRNO(actualAtom)) {
                        atomContributions.add(61);
                    } else if (isYlideTMAO(actualAtom)) { //celszeru trimethylamin_N_oxid
                        atomContributions.add(58);
                    } else {
                        atomContributions.add(190);
                    }
                }
                break;
                case 50:// K-O-
                    UNKNOWN = true;
                    atomContributions.add(0);
                    break;
                default:
                    UNKNOWN = true;
                    atomContributions.add(0);
            }
        } else {
            switch (fragmentId) {
                case 36:
                    // For an uncharged fragment 36 oxygen, the nitro-type test (ylide codes or an
                    // N with multiply bonded oxygens) chooses 61 over 58.
                    atomContributions.add(isNitroTypeOxigen(actualAtom) ? 61 : 58);
                    break;
                case 216:
                    atomContributions.add(58);
                    break;
            }
        }
        if (atomContributions.isEmpty()) {
            return -1;
        }
        return atomContributions.get(0);
    }

    /**
     * Oxygens with hybridState 3 always set UNKNOWN and return -1, so they invalidate the molecule
     * unless a subclass overrides this.
     */
    protected int get3OxigenID(int atom, List<Integer> atomContributions) {
        UNKNOWN = true;
        return -1;
    }

    /**
     * Dispatches on hybridState 1, 2 or 3. Other values set UNKNOWN and return -1.
     */
    private int getOxigenID(int atom, List<Integer> atomContributions) {
        switch (hybridState) {
            case 1: return get1OxigenID(atom, atomContributions);
            case 2: return get2OxigenID(atom, atomContributions);
            case 3: return get3OxigenID(atom, atomContributions);
            default:
                UNKNOWN = true;
                return -1;
        }
    }

    /**
     * Charged sulfur always sets UNKNOWN: fragment 6 gives 170 and every other fragment gives 171.
     * An uncharged sulfur of an unlisted fragment also sets UNKNOWN, besides returning -1.
     */
    protected int getSulfurID(int atom, List<Integer> atomContributions) {
        if (isCharged(actualAtom)) {
            int descIndex = -1;
            switch (fragmentId) {
                case 6:
                    descIndex = 170; //s+
                    break;
                case 50: //s-
                    descIndex = 171;
                    break;
                default:
                    descIndex = 171; //s
                    break;
            }
            UNKNOWN = true;
            if (descIndex > -1) {
                atomContributions.add(descIndex);
                return atomContributions.get(0);
            }

            return -1;
        }

        switch (fragmentId) {
            case 6:
            case 36:
            case 216:
            case 228: //xOxCCS
            case 258: //xx
            case 288: //xCxCCS 
                atomContributions.add(108);
                break;
            case 7:
            case 37: //xxCN
                atomContributions.add(106);
                break;
            case 12: //xxC
            case 42: //xxCS
            case 72: //exC=C  
            case 100: // "h-C-SH"
                // Inserted at the front, so 107 stays the first entry that setDescriptor returns.
                atomContributions.add(0, 107);
                break;
            case 48: //xRRxC
            case 92: //-xx
            case 122: //e-xx-CH
            case 136: // "e S_('e'->Cb(Cb))"
                atomContributions.add(109);
                break;
            case 51: //S=C
            case 56: //CCH-S
            case 86: //e-CC=S
                atomContributions.add(111);
                break;
            case 84: //xCxCF2 S dia
            case 128: //e-ex-C-H2
            case 144: //xCxCC2.
            case 172: //ex-CH2
                atomContributions.add(110);
                break;
            case 108: //Cb-S-CH
                atomContributions.add(114);
                break;
            case 114: //e-C-SO dia
            case 158: //e-C-SO3 dia
                atomContributions.add(112);
                break;
            case 2592: //e-S csucs,al
            case 9072: //e-S-O alarn
            case 15552: // "e_('e->>S_es_)_az(c)(es_(es_c))" alarn
                atomContributions.add(113);
                break;
            default:
                break;
        }
        if (atomContributions.isEmpty()) {
            UNKNOWN = true;
            return -1;
        }
        return atomContributions.get(0);
    }

    /**
     * Classifies every element not handled by the carbon, nitrogen, oxygen, halogen or sulfur
     * paths. The listed atomic numbers all share index 130 and do not set UNKNOWN. Phosphorus goes
     * through skipPhosphor and then a fragment table; selenium gets 64 for three fragments and 65
     * otherwise.
     */
    protected int getMinoricAtomID(int ai, List<Integer> atomContributions) {
        int pc = atomArray[ai].getAtno();
        switch (pc) {
            case 5://B
            case 11:
            case 12:
            case 13:
            case 14:
            case 19:
            case 20:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 33: //As
            case 38:
            case 47:
            case 48:
            case 50://Sn
            case 51:
            case 56:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
                atomContributions.add(130); //ATOM-R2'
                return 130;
            // Phosphorus of an unlisted fragment sets UNKNOWN and returns -1 right away, so it
            // never reaches the shared tail below.
            case 15:
                if (skipPhosphor()) {
                    UNKNOWN = true;
                    atomContributions.add(171); //S
                    return 171;
                }
                switch (fragmentId) {
                    case 18:
                        atomContributions.add(119);
                        break;
                    case 54:
                        atomContributions.add(116);
                        break;
                    case 84:
                    case 144:
                        atomContributions.add(117);
                        break;
                    case 108:
                        atomContributions.add(118);
                        break;
                    case 114:
                        atomContributions.add(120);
                        break;
                    default:
                        UNKNOWN = true;
                        return -1;
                }
                break;
            case 34://SE
                switch (fragmentId) {
                    case 2592: //se csucs
                    case 9072: //se alarn
                    case 15552: // r5 alarn
                        atomContributions.add(64);
                        break;
                    default:
                        atomContributions.add(65);
                }
                break;
            // Any element not listed, hydrogen included, sets UNKNOWN and adds nothing, so -1 is
            // returned and the molecule is invalid.
            default:
                UNKNOWN = true;
        }
        if (atomContributions.isEmpty()) {
            return -1;
        }
        return atomContributions.get(0);
    }

    /**
     * Hook: by default a charged phosphorus is sent to index 171 with UNKNOWN set.
     */
    protected boolean skipPhosphor() {
        return isCharged(actualAtom);
    }

    /**
     * Uses the ionizer's isArA rather than the private bond-flag isArA below, so the answer
     * follows the ionizer's aromaticity and needs a non-null ionizer.
     */
    protected boolean isAraConnect(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            if (ionizer.isArA(cHtab[atom][i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any neighbour has atomic number 8.
     */
    protected boolean isOxigenConnect(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int atomicNumber = atomArray[cHtab[atom][i]].getAtno();
            if (atomicNumber == 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the first neighbour of the oxygen, so the oxygen must have at least one. That
     * neighbour must be C or Si and carry a double bond to another C or Si.
     */
    protected boolean isEnol(int Oh) {
        int nb = cHtab[Oh][0];
        int bondOrder;
        int nnb;
        int pc = atomArray[nb].getAtno();
        if (pc != 6 && pc != 14) {
            return false;
        }
        for (int i = 0; i < cHtab[nb].length; i++) { // CH' bond CarbonE 
            nnb = cHtab[nb][i];
            if (nnb < atomArray.length) {
                bondOrder = bctab[nb][i].getType();
                if (bondOrder == 2) {
                    pc = atomArray[nnb].getAtno();
                    if (pc == 6 || pc == 14) {
                        return true;
                    }
                };
            };
        };
        return false;
    }

    /**
     * Any nonzero formal charge, positive or negative, counts.
     */
    protected boolean isCharged(int atom) {
        double charge = atomArray[atom].getCharge();
        if (charge != 0) {
            return true;
        }
        return false;
    }

    /**
     * A halogen not bound to carbon takes its heavy-atom index (85, 90, 95 or 100). When the
     * neighbour is carbon, that carbon's formal oxidation number and connection count select the
     * index. Example: for a chlorine whose carbon has four connections and no other more
     * electronegative neighbour, oxnumber is 1 and the index is 86.
     */
    private int getHalogenID(int atom, List<Integer> atomContributions) {
        int pc = atomArray[atom].getAtno();
        int oxnumber = 0;
        // A halogen with no neighbours throws at cHtab[atom][0]. The catch leaves oxnumber at 0,
        // so an isolated halogen takes the case 0 indices (81, 86, 91 or 96).
        try {
            int nb = cHtab[atom][0]; //halogen
            if (atomArray[cHtab[atom][0]].getAtno() != 6) {
                switch (pc) {
                    case 9:
                        atomContributions.add(85);
                        break;
                    case 17:
                        atomContributions.add(90);
                        break;
                    case 35:
                        atomContributions.add(95);
                        break;
                    case 53:
                        atomContributions.add(100);
                        break;
                    default:
                        UNKNOWN = true;
                }
                if (atomContributions.isEmpty()) {
                    return -1;
                }
                return atomContributions.get(0);
            }
            // hybridState is replaced by the carbon's connection count from cHtab, which the
            // switch below reads instead of the halogen's own state.
            hybridState = cHtab[nb].length;
            oxnumber = getFormalOxidationNumber(nb, getEN(nb));
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        // The halogen itself adds to the carbon's oxidation number when its MolAtom
        // electronegativity is higher than the carbon's. An oxnumber and hybridState pair not
        // listed adds nothing and returns -1.
        switch (oxnumber) {
            case 0://toluol
                switch (pc) {
                    case 9:
                        atomContributions.add(81);
                        break;
                    case 17:
                        atomContributions.add(86);
                        break;
                    case 35:
                        atomContributions.add(91);
                        break;
                    case 53:
                        atomContributions.add(96);
                        break;
                }
                break;
            case 1://difenil-eter
                switch (hybridState) {
                    case 2:
                        switch (pc) {
                            case 9:
                                atomContributions.add(85);
                                break;
                            case 17:
                                atomContributions.add(90);
                                break;
                            case 35:
                                atomContributions.add(95);
                                break;
                            case 53:
                                atomContributions.add(100);
                                break;
                        }
                        break;
                    case 3: //toluol, benzol
                        switch (pc) {
                            case 9:
                                atomContributions.add(84);
                                break;
                            case 17:
                                atomContributions.add(89);
                                break;
                            case 35:
                                atomContributions.add(94);
                                break;
                            case 53:
                                atomContributions.add(99);
                                break;
                        }
                        break;
                    case 4: //eter
                        switch (pc) {
                            case 9:
                                atomContributions.add(81);
                                break;
                            case 17:
                                atomContributions.add(86);
                                break;
                            case 35:
                                atomContributions.add(91);
                                break;
                            case 53:
                                atomContributions.add(96);
                                break;
                        }
                        break;
                }
                break;
            case 2://propin-klorid, allil-klorid
                switch (hybridState) {
                    case 3:
                        switch (pc) {
                            case 9:
                                atomContributions.add(85);
                                break;
                            case 17:
                                atomContributions.add(90);
                                break;
                            case 35:
                                atomContributions.add(95);
                                break;
                            case 53:
                                atomContributions.add(100);
                                break;
                        }
                        break;
                    case 4: //szerves savak klorid szrmazkai, allil-klorid
                        switch (pc) {
                            case 9:
                                atomContributions.add(82);
                                break;
                            case 17:
                                atomContributions.add(87);
                                break;
                            case 35:
                                atomContributions.add(92);
                                break;
                            case 53:
                                atomContributions.add(97);
                                break;
                        }
                        break;
                }
                break;
            case 3://telits-klorid
                switch (hybridState) {
                    case 3:
                        switch (pc) {
                            case 9:
                                atomContributions.add(85);
                                break;
                            case 17:
                                atomContributions.add(90);
                                break;
                            case 35:
                                atomContributions.add(95);
                                break;
                            case 53:
                                atomContributions.add(100);
                                break;
                        }
                        break;
                    case 4: //proklorat
                        switch (pc) {
                            case 9:
                                atomContributions.add(83);
                                break;
                            case 17:
                                atomContributions.add(88);
                                break;
                            case 35:
                                atomContributions.add(93);
                                break;
                            case 53:
                                atomContributions.add(98);
                                break;
                        }
                        break;
                }
                break;
            case 4://paklorassav fenil s metanol 
                switch (hybridState) {
                    case 2:
                    case 3:
                    case 4:
                        switch (pc) {
                            case 9:
                                atomContributions.add(85);
                                break;
                            case 17:
                                atomContributions.add(90);
                                break;
                            case 35:
                                atomContributions.add(95);
                                break;
                            case 53:
                                atomContributions.add(100);
                                break;
                        }
                        break;
                }
                break;
            default:
                UNKNOWN = true;
                return -1; //halogen nem volt trhelybe tve
        }
        if (atomContributions.isEmpty()) {
            return -1;
        }
        return atomContributions.get(0);
    }

    /**
     * Adds value count times, so a count of zero or less adds nothing.
     */
    private void addToVec(List<Integer> vector, int value, int count) {
        for (int i = 0; i < count; i++) {
            vector.add(value);
        }
    }

    /**
     * Only hydrogens on carbon get a graded index; the hydrogens of every other element go to 50.
     * For carbon, the alpha position wins with 51; otherwise the carbon's oxidation number and its
     * cHtab length L decide. Example: with oxnumber 0, L 4 and two heavier atoms two bonds away,
     * each implicit hydrogen adds 53.
     */
    private int getHidrogenID(int ai, int impH, List<Integer> atomContributions) {
        int L = cHtab[ai].length;
        int pc = atomArray[ai].getAtno();
        switch (pc) {
            case 6: {
                // isAlphaCarbon also resets the alphaKeto field and may set it again.
                if (isAlphaCarbon(ai)) { //protonosztott C alfa helyzetben
                    addToVec(atomContributions, 51, impH);
                    return 51;
                }
                // The oxidation number is taken for this carbon itself, with its own
                // electronegativity as the threshold.
                int oxnumber = getFormalOxidationNumber(ai, getEN(ai));
                switch (oxnumber) {
                    case 0:
                        switch (L) {
                            case 2:
                                addToVec(atomContributions, 48, impH);
                                return 48;
                            case 3:
                                addToVec(atomContributions, 47, impH);
                                return 47;
                            case 4:
                                int xAtoms = getBetaXAtoms(ai);
                                switch (xAtoms) {
                                    case 0:
                                        addToVec(atomContributions, 46, impH);
                                        return 46;
                                    case 1:
                                        addToVec(atomContributions, 52, impH);
                                        return 52;
                                    case 2:
                                        addToVec(atomContributions, 53, impH);
                                        return 53;
                                    case 3:
                                        addToVec(atomContributions, 54, impH);
                                        return 54;
                                    default:
                                        addToVec(atomContributions, 55, impH);
                                        return 55;
                                }
                        }
                    // Also reached from case 0 when L is not 2, 3 or 4, since that switch has no
                    // default. Each case without a matching return falls through the same way,
                    // ending at 50.
                    case 1:
                        switch (L) {
                            case 3:
                                addToVec(atomContributions, 48, impH);
                                return 48;
                            case 4:
                                addToVec(atomContributions, 47, impH);
                                return 47;
                        }
                    case 2:
                        switch (L) {
                            case 3:
                                addToVec(atomContributions, 49, impH);
                                return 49;
                            case 4:
                                addToVec(atomContributions, 48, impH);
                                return 48;
                        }
                    case 3:
                        switch (L) {
                            case 2:
                                addToVec(atomContributions, 49, impH);
                                return 49;
                            case 3:
                                addToVec(atomContributions, 49, impH);
                                return 49;
                            case 4:
                                addToVec(atomContributions, 49, impH);
                                return 49;
                        }
                    default:
                        addToVec(atomContributions, 50, impH);
                        return 50;
                }
            }
       }
       addToVec(atomContributions, 50, impH);
       return 50;
    }

    /**
     * Counts atoms two bonds away (the start excluded) with atomic number above 6, skipping
     * aromatic sulfur. An atom reached through two different neighbours is counted twice.
     */
    private int getBetaXAtoms(int atom) {
        int xAtom, pc;
        xAtom = 0;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < atomArray.length) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb != atom && nnb < atomArray.length) {
                        pc = atomArray[nnb].getAtno();
                        if (pc > 6) {
                            if (pc != 16) {
                                xAtom++;
                            } else {
                                if (!isArA(nnb)) {
                                    xAtom++;
                                }

                            }
                        }
                    }
                }
            }
        }
        return xAtom;
    }

    /**
     * Looks for a C or S neighbour joined by a single bond that has a multiple or aromatic bond to
     * an atom isPyrroleN rejects. alphaKeto is set for any such bond, even to carbon, but the
     * method returns true only when that partner is heavier than carbon.
     */
    private boolean isAlphaCarbon(int atom) {
        alphaKeto = false;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < atomArray.length) {
                int pc = atomArray[nb].getAtno();
                int bondOrder = bctab[atom][i].getType();
                if ((pc == 6 || pc == 16) && bondOrder == 1) {
                    for (int j = 0; j < cHtab[nb].length; j++) {
                        int nnb = cHtab[nb][j];
                        if (nnb < atomArray.length) {
                            bondOrder = bctab[nb][j].getType();
                            if (bondOrder > 1) {
                                if (!isPyrroleN(nnb)) {
                                    alphaKeto = true;
                                    pc = atomArray[nnb].getAtno();
                                    if (pc > 6) {
                                        return true;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * For an aromatic N: a neutral N with two neighbours gives false; an N with three neighbours
     * gives false only at charge +1; a two-neighbour N at charge -1 gives true. Any other aromatic
     * non-carbon atom gives true, and a non-aromatic atom gives false.
     */
    private boolean isPyrroleN(int atom) {
        if (isArA(atom)) {
            int pc = atomArray[atom].getAtno();
            if (pc == 7) {
                int charge = atomArray[atom].getCharge();
                if (cHtab[atom].length == 2 && charge == 0) {//r6
                    return false;
                } else {
                    if (cHtab[atom].length == 3) {
                        if (charge == 1) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
                if (cHtab[atom].length == 2 && charge == -1) { //pyrrolid-H
                    return true;
                }
                if (ispyridineOxide(atom)) {
                    return false;
                }
            } else if (pc != 6) {
                return true; // other heteroatom
            }
        };
        return false;
    }

    /**
     * True when any oxygen neighbour is double-bonded to the atom, or passes the ionizer's
     * isYlidePYRRNO test.
     */
    private boolean ispyridineOxide(int atom) {
        int bondOrder, pc;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < atomArray.length) {
                pc = atomArray[nb].getAtno();
                if (pc == 8) {
                    bondOrder = bctab[atom][i].getType();
                    if (bondOrder == 2) {
                        return true;
                    } //N=O
                    if (isYlidePYRRNO(nb)) {    //piridin-N+~O-
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pure ionizer-code test: carboxy code 100 or 1300 together with polar property 1880.
     */
    private boolean isYLIDENO2(int atom) {
        if ((ionizer.getCarboxy(atom) == 100 || ionizer.getCarboxy(atom) == 1300)) {
            if (ionizer.getPolarGroupProperty(atom) == 1880) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pure ionizer-code test: polar property 4000 with carboxy code 1880.
     */
    private boolean isYlidePYRRNO(int atom) {
        if (ionizer.getPolarGroupProperty(atom) == 4000 && ionizer.getCarboxy(atom) == 1880) {
            return true;
        }
        return false;
    }

    /**
     * Pure ionizer-code test: polar property 1900 with carboxy code 1880.
     */
    private boolean isYlideTMAO(int index) {
        if (ionizer.getPolarGroupProperty(index) == 1900 && ionizer.getCarboxy(index) == 1880) {
            return true;
        }
        return false;
    }

    /**
     * The three ylide tests come first. Otherwise the oxygen's first neighbour must be an in-range
     * N, and its multiply bonded oxygens are counted. Example: a non-aromatic N with two such
     * oxygens gives true; an N with an aromatic bond needs exactly one.
     */
    private boolean isNitroTypeOxigen(int atom) {
        if (isYLIDENO2(atom)) {
            return true;
        }
        if (isYlidePYRRNO(atom)) {
            return true;
        }
        if (isYlideTMAO(atom)) {
            return true;
        }
        int nb = cHtab[atom][0];
        if (nb >= atomArray.length) {
            return false;
        }
        int pc = atomArray[nb].getAtno();
        int oCount = 0;
        if (pc == 7) {
            for (int i = 0; i < cHtab[nb].length; i++) { //N=O
                int nnb = cHtab[nb][i];
                if (nnb < atomArray.length) {
                    int bondOrder = bctab[nb][i].getType();
                    if (bondOrder > 1) {
                        pc = atomArray[nnb].getAtno();
                        if (pc == 8) {
                            oCount++;
                        }
                    }
                }
            }
            if (atomArray[nb].hasAromaticBond()) {
                if (oCount == 1) {
                    return true;
                }
            } else if (oCount == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Electronegativity comes from MolAtom.electronegOf by atomic number, so comparisons follow
     * that table's scale.
     */
    private double getEN(int atom) {
        int pc = atomArray[atom].getAtno();
        return MolAtom.electronegOf(pc);
    }

    /**
     * Sums bond orders to neighbours more electronegative than en, capped at 4. Aromatic bonds
     * (type 4) add 1, except to nitrogen: 2 with two neighbours or as a pyridine oxide, 1 with
     * three, nothing otherwise. Example: a carbon with a double bond to one O and a single bond to
     * another O gives 2 + 1 = 3.
     */
    private int getFormalOxidationNumber(int atom, double en) {
        int oxsum = 0;
        double pc, elene;
        int bondOrder = 0;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < atomArray.length) {
                elene = getEN(nb);
                boolean pyridineType = false;
                if (elene > en) {
                    bondOrder = bctab[atom][i].getType();
                    if (bondOrder == 4) {
                        pc = atomArray[nb].getAtno();
                        if (pc == 7) { //ar nitrogen
                            if (ispyridineOxide(nb)) {
                                pyridineType = true;
                            }
                            if (cHtab[nb].length == 2 || pyridineType) {
                                oxsum += 2;
                            } else if (cHtab[nb].length == 3) {
                                oxsum += 1;
                            }

                        } else if (pc != 7) {
                            oxsum += 1;
                        }
                    } else if (bondOrder != 4) {
                        oxsum += bondOrder;
                    }
                }
            }
        }

        if (oxsum > 4) {
            oxsum = 4;
        }
        return oxsum;
    }

    /**
     * True when a neighbour reached through a single or aromatic bond has a double bond to one of
     * alphaKetoHeteroAtoms. The atom itself can never be that partner, because its bond to the
     * neighbour has already passed the single/aromatic check.
     */
    protected boolean isAlphaKeto(int atom) {
        alphaKeto = false;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < atomArray.length) {
                int bondOrder = bctab[atom][i].getType();
                if (bondOrder == 1 || bondOrder == 4 /*aromatic ring*/) {
                    for (int j = 0; j < cHtab[nb].length; j++) {
                        int nnb = cHtab[nb][j];
                        if (nnb < atomArray.length) {
                            int pc = atomArray[nnb].getAtno();
                            if (alphaKetoHeteroAtoms.contains(pc)) {
                                bondOrder = bctab[nb][j].getType();
                                if (bondOrder == 2) {
                                    alphaKeto = true;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the atom's own aromatic-bond flag and returns false for indices out of range, so
     * callers can pass raw cHtab entries.
     */
    private boolean isArA(int atom) {
        return atom < atomArray.length && atomArray[atom].hasAromaticBond();
    }

    /**
     * Runs a separate full pKa calculation on the molecule with its own Ionizer, apart from the
     * ionizer field. A molecule with no ionizable atoms is never treated as a zwitterion.
     */
    protected boolean isZwitterion(Molecule mol) {
        Ionizer ionizer = new Ionizer();
        Molecule molCopy = mol.cloneMoleculeWithDocument();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(mol);
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(0);
        int ionCount = ionizer.getIonizableAtomCount();
        if (ionCount == 0) {
            return false;
        }
        if (ionizer.isTrueZwitterIon()) {
            mol = molCopy;
            return true;
        }
        mol = molCopy;
        return false;
    }

    /**
     * Matches an atom with charge -1 and nbCount 1 whose first bond leads to a +1 nitrogen with
     * three connections (bonds plus implicit hydrogens) and a double bond to oxygen.
     */
    private static boolean isYLIDENO2(int chg, int nbCount, MolAtom atom) {
        MolAtom aa = null;
        if (chg == -1 && nbCount == 1) {
            MolBond b = atom.getBond(0);
            aa = b.getOtherAtom(atom);
            if (aa.getCharge() == 1) {
                int pc = aa.getAtno();
                if (pc == 7) {
                    int bc = aa.getBondCount() + aa.getImplicitHcount();
                    if (bc == 3 && isDBExist(aa, 8)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With type -1, reports whether the atom has any double bond. Otherwise it is true only for a
     * double bond to an atom of that atomic number.
     */
    private static boolean isDBExist(MolAtom atom, int type) {
        int pc;
        MolBond b;
        MolAtom aa;
        boolean db = false;
        for (int i = 0; i < atom.getBondCount(); i++) { //het atom db check, nincs termszetes db
            b = atom.getBond(i);
            if (b.getType() == 2) {
                aa = b.getOtherAtom(atom);
                pc = aa.getAtno();
                if (pc == type) {
                    return true;
                }
                db = true;
            }
        } //if Hetero atom bond has not double atom
        if (type != -1) {
            return false;
        }
        return db;
    }

    /**
     * Takes the oxygen's first neighbour, which the ionizer must report with carboxy code -1. That
     * neighbour then needs both an aromatic neighbour and a non-aromatic neighbour joined to it by
     * a double bond.
     */
    protected boolean isArOHVinil(int Oxigen) {
        int nb;
        nb = cHtab[Oxigen][0];
        if (ionizer.getCarboxy(nb) != -1) {
            return false; //nem aliftik OH_
        }

        int bondOrder, nnb;
        boolean cond1 = false;
        boolean cond2 = false;

        for (int i = 0; i < cHtab[nb].length; i++) {
            nnb = cHtab[nb][i];
            if (nnb < atomArray.length) {
                if (isArA(nnb)) {
                    cond1 = true;
                } else {
                    bondOrder = bctab[nb][i].getType();
                    if (bondOrder == 2) {
                        cond2 = true;
                    }
                }
            }
        }
        if (cond1 && cond2) {
            return true;
        } else {
            return false;
        }
    }

}
