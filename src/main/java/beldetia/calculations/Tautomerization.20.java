package beldetia.calculations;
import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The JChem tautomerization class calculates tautomers of molecules
 * It is based on the <CODE>beldetia.struc.Molecule</CODE> class, therefor it accepts
 * structures which can be created with it.
 *
 */
public final class Tautomerization {

    private MProgressMonitor progressMonitor = null;
    /**
     * Contains the molecule set at the calculator. It can be null.
     *
     */
    Molecule mol;
    Molecule oMol;

    private Charge charge;

    private boolean criticalError;

    private RingAnalyzer rings;
    /**
     * Contains the neighbour atom indexes of each atom. Used only
     * for internal calculations.
     *
     */
    int[][] cHtab;
    /**
     * Array contains regarded acceptor indexes.
     *
     */
    int[] Acceptors;

    /**
     * Array contains regarded donor indexes.
     *
     */
    int[] Donors;

    /**
     * Size of <CODE>Donors</CODE> array.
     *
     */
    int dCount;

    /**
     * Size of <CODE>Acceptors</CODE> array.
     *
     */
    int aCount;

    /**
     * It contains all tautomers based on donors and acceptors couples
     * (see <CODE>tauCouples</CODE> array too).
     * Used only for tautomer internal calculations.
     *
     */
    protected int[][] tAtoms;

    /**
     * The tautomers paths.
     *
     */
    protected int[][] tPath;

    /**
     * The new paths, which created at latent tautomerization.
     *
     */
    protected int[][] latentPath;
    /**
     * Regarded atom count.
     *
     */
    int atomCount;

    int[] sumTautomer;

    /**
     * The total count of tautomers.
     *
     */
    int tautomerCount;

    /**
     * This value represents the count of latent tautomers.
     *
     */
    int latentTauCount;

    /**
     * Per-atom discrimination data used during the tautomer calculation.
     *
     */
    int[][] di;

    boolean[] upari;
    boolean molAbsStereo;

    int[] delocAble;

    /**
     * Contains the charge centres of all tautomers.
     *
     */
    int[][] tCharge; // the 'charge centres' of all tautomers
    int[][] tHCount;
    int[][] tExpHCount;
    int[][] tECount;
    int[][] tLPCount;
    int[][] tRCount;
    /**
     * This value contains valence conpensation H atoms.
     *
     */
    int[][] implicitRCount;

    /**
     * The init valency electrons of the given structure
     *
     */
    int[] initECount;

    /**
     * The init proton count of the given structure.
     *
     */
    int[] protonC;

    /**
     * Here store the tautomer bonding partners of atom
     *
     */
    int[][][] tCtab;
    int[][][] tBtab;

    /**
     * The size of <CODE>tAtoms</CODE> matrix.
     *
     */
    int aSize;

    /**
     * It can be used at a pH calculation as standard pH of the environment.
     */
    double pH = Double.NaN;

    /**
     * The progress current state of calculation case.
     */
    double calcStatus;

    /**
     * It contains the maximum possibility of tautomer structures.
     */
    int Tmax = 5000;

    /**
     * boolean value to determine the molecule has atom with free radical electron.
     */
    boolean radicalExist;
    /**
     * type of active dononr accept atom which makes the tautomerization.
     */
    int ActDonorType;
    int ActAcceptorType;
    boolean allowSymmetryFiltering = true;

    /**
     * Determines, whether the calculation type is the resonance structure calc.
     */
    boolean getResStructures = false;
    /**
     * Determines what kind of restructures are getting from <CODE>getTautomericSet</CODE> method.
     * This value is ture when all restructures are dominant, false if all forms are regarded.
     *
     */
    boolean getMajorRestructures = true;


    //Autom Option: dominant tautomer or distribution calculation
    /**
     * Option parameter value which indicates to get dominant tautomer instead of all tautomer.
     *
     */
    boolean dominantTautomerization = false;
    /**
     * Final, used internal the tautomer type.
     *
     */
    int tautomerType;

    int tCount; //similar like a latent tautomerCount but trying other upatoms states

    /**
     * Changeable parameter. It can be set to false by the proton tautomerization, if radical structure can not be
     * tautomer structure any more at a given donor atom case.
     *
     */
    boolean canTaur;
    /**
     * Flag showing, if structure can result in resonant structures.
     */
    boolean canReso;

    boolean dominantTauDistCalc = false;
    //Warnings
    boolean structError;
    int[] protectedDB;
    int[] parityOfAtom;

    int[] wux;

    int[] wuxType;
    boolean protectCisTransinfo = false;
    boolean excludeChiralCenters = false;
    boolean excludeStrictChiralCenters = false;

    int[][] tauCouples;

    //======Ring non-aromatic chain tautomerization ======
    boolean ringChainTau = true;
    int tRingCount;
    int actAtomIndx;


    boolean[] su_up;

    boolean ratTau = false;
    private boolean isProtein = false;
    /**
     * protectEnhancedStereo selects the mode: 1 keeps atoms with at least four neighbours, 2 keeps
     * atoms that are in a stereo group (or all such atoms when the molecule is absolute), and 3
     * keeps none. A kept atom has a nonzero enhance value, and its wedges are left alone.
     */
    private void deleteWedgeBond(int protectEnhancedStereo, boolean molAbsStereo) {


        int enhance = 0;
        int f = 0;

        for (int i = 0; i < atomCount; i++) {
            MolAtom a = oMol.getAtom(i);
            enhance = 0;
            wux[i] = -1;
            int L = cHtab[i].length;
            if (protectEnhancedStereo == 1 && L >= 4) {
                enhance = 11;
            }
            else if (protectEnhancedStereo == 2 && L >= 4) {
                if (molAbsStereo)
                    enhance = 111;
                else
                    enhance = a.getStereoGroupType();
            }

            int bc = a.getBondCount();
            int j = 0;
            // Only atoms with a nonzero input parity lose their wedges. The atom's low three flag
            // bits and the bond's 0x0030 bits are cleared, and the wedge partner is recorded in
            // wux with type 1.
            int par = getInputLocalParity(i);
            if (par != 0 && enhance == 0) {
                for (; j < bc; j++) {
                    MolBond mb = a.getBond(j);
                    if (mb.getStereo1(a) != 0) {
                        wux[i] = oMol.indexOf(mb.getOtherAtom(a));
                        wuxType[i] = 1;
                        a.setFlags(0, 0x0007);
                        mb.setFlags(0, 0x0030);

                    }
                } //possible heavy or proton attached wedge bond

            } //parity
            else if ((bc + a.getImplicitHcount()) == 3) {
                for (; j < bc; j++) {
                    MolBond mb = a.getBond(j);
                    f = (mb.getFlags() & 0x0030);

                    if (f == 0x0030) {
                        wux[i] = oMol.indexOf(mb.getOtherAtom(a));
                        wuxType[i] = 2;
                    }

                    else {
                        f = (mb.getFlags() & 0x01c0);
                        if (f == 0x01c0) {
                            wux[i] = oMol.indexOf(mb.getOtherAtom(a));
                            wuxType[i] = 3;
                        }

                        else if (f == 0x00c0) {
                            wux[i] = oMol.indexOf(mb.getOtherAtom(a));
                            wuxType[i] = 4;
                        }
                    }
                }

            }
        }
        // Runs once, after every atom's flags have been edited, so that the stereo state of the
        // molecule matches the cleared flags.
        oMol.stereoClean();
    }


    /**
     * The parity, protection and wedge arrays must be allocated before setInputChirality fills
     * parityOfAtom. The donor/acceptor lists are rebuilt, and the init data recomputed, only when
     * an atom was actually excluded.
     */
    private void addCTinfo() {
        protectedDB = new int[atomCount];
        parityOfAtom = new int[atomCount];
        wux = new int[atomCount];
        wuxType = new int[atomCount];
        setInputChirality();
        boolean ff = false;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i) || isAcceptor(i)) {
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount) {
                        // An atom already marked -1 is skipped as a neighbour, so a protected
                        // double bond is only registered once.
                        if (protectedDB[nb] == -1)
                            continue;
                        MolBond mb = getBond(nb, i);
                        if (mb.getType() == 2) {
                            // When protectCisTransinfo is set, a donor/acceptor double bond with
                            // explicit cis/trans stereo is frozen on both ends.
                            if (oMol.getStereo2(mb) != 0) {
                                if (protectCisTransinfo) {
                                    ff = true;
                                    protectedDB[nb] = -1;
                                    protectedDB[i] = -1;
                                }
                            } else {
                                if (oMol.canBeCT(nb, i)) {
                                    int ridx = isAliphaticRingDB(nb, i);
                                    if (ridx != -1) {
                                        int size = charge.nonAring[ridx].length;
                                        // A double bond that could be cis/trans but has no stereo
                                        // is frozen only inside a non-aromatic ring of more than
                                        // seven atoms.
                                        if (protectCisTransinfo) {
                                            if (size > 7)
                                            {
                                                ff = true;
                                                protectedDB[nb] = -1;
                                                protectedDB[i] = -1;
                                            }
                                        }
                                    } //if aliphatic ring
                                } //canbe ct
                            } //no stereo
                        } //dbl

                    } //non-copy atom
                } //for neighbours
            } //do or acc
        } //for atoms
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int nd = 0;
        int na = 0;
        boolean findD = false;
        boolean findA = false;
        molAbsStereo = false;
        // Frozen atoms become non-delocalisable and are dropped from the donor and acceptor lists.
        // setDonAccArray, setInitECount and setInitBonds must then run again so they match the
        // shortened lists.
        if (ff) {
            for (int i = 0; i < atomCount; i++) {
                if (protectedDB[i] == -1)
                    delocAble[i] = -1;
                if (isDonor(i)) {
                    if (protectedDB[i] != -1) {
                        td[nd] = i;
                        nd++;
                    }

                }
                if (isAcceptor(i)) {
                    if (protectedDB[i] != -1) {
                        ta[na] = i;
                        na++;
                    }

                }
            }
            dCount = nd;
            Donors = new int[dCount];
            for (int i = 0; i < dCount; i++) {
                Donors[i] = td[i];

            }
            aCount = na;
            Acceptors = new int[aCount];
            for (int i = 0; i < aCount; i++) {
                Acceptors[i] = ta[i];

            }
            setDonAccArray();
            setInitECount();
            setInitBonds();
        } //CT information
        for (int i = 0; i < atomCount; i++) {
            ta[i] = 0;
            td[i] = 0;
        }
        nd = 0;
        na = 0;
        findD = false;
        findA = false;
        if (oMol.isAbsStereo())
            molAbsStereo = true;
        // Non-strict exclusion removes every donor or acceptor that has any nonzero input parity.
        if (excludeChiralCenters) {
            for (int i = 0; i < atomCount; i++) {
                int par = getInputLocalParity(i);
                oMol.getAtom(i);
                if (isDonor(i)) {
                    if (par != 0) {
                        findD = true;
                        delocAble[i] = -1;
                    }
                    else {
                        td[nd] = i;
                        nd++;
                    }

                }
                else if (isAcceptor(i)) {
                    if (par != 0) {
                        findA = true;
                        delocAble[i] = -1;
                    }
                    else {
                        ta[na] = i;
                        na++;
                    }

                }
            } //for atoms
            deleteWedgeBond(1, molAbsStereo);
        } //parity
        else if (excludeStrictChiralCenters) {
            for (int i = 0; i < atomCount; i++) {
                int par = getInputLocalParity(i);
                MolAtom ma = oMol.getAtom(i);
                int enhance;

                if (molAbsStereo)
                    enhance = 111;
                else
                    enhance = ma.getStereoGroupType();

                if (isDonor(i)) {
                    if (par != 0 && enhance != 0) {
                        findD = true;
                        delocAble[i] = -1;
                    }
                    else {
                        td[nd] = i;
                        nd++;
                    }

                } else if (isAcceptor(i)) {
                    if (par != 0 && enhance != 0) {
                        findA = true;
                        delocAble[i] = -1;
                    }
                    else {
                        ta[na] = i;
                        na++;
                    }

                }
            } //for atoms
            deleteWedgeBond(2, molAbsStereo);
        } //parity
        else { //no protect
            // With no protection, chiral labels are stripped first, and then all wedges on atoms
            // with parity are removed (mode 3).
            deleteChiralLabel();
            deleteWedgeBond(3, molAbsStereo);
        }
        // Donors is replaced only when at least one donor was excluded. Otherwise the list built
        // earlier is kept.
        if (findD) {
            dCount = nd;
            Donors = new int[dCount];
            for (int i = 0; i < dCount; i++) {
                Donors[i] = td[i];
            }
        }
        if (findA) {
            aCount = na;
            Acceptors = new int[aCount];
            for (int i = 0; i < aCount; i++) {
                Acceptors[i] = ta[i];
            }
        }

        if (findD || findA) {
            setDonAccArray();
            setInitECount();
            setInitBonds();
        }
    }


    /**
     * Returns the non-aromatic ring index only when both atoms of the bond are in that same ring,
     * otherwise -1.
     */
    private int isAliphaticRingDB(int nb, int i) {

        if (rings.isInRing()[nb] && rings.isInRing()[i]) {

            int ri = charge.getNonARingIndex(nb);
            if (isTheSameAliphaticRing(ri, i))
                return ri;

        }
        return -1;
    }


    /**
     * Looks for the ring neighbour of A2, other than A3, that lies in the same non-aromatic ring
     * ridx.
     */
    private int getA1Indx(int A2, int A3, int ridx) {
        int A1 = 0;

        for(int i=0; i<cHtab[A2].length; i++) {
            A1 = cHtab[A2][i];
            if(A1<atomCount) {
              if(rings.isInRing()[A1])
                if(A1 != A3)
                  if(isTheSameAliphaticRing(ridx, A1))
                    return A1;
            } //atom is in atomCount range

        }
        return A1;

    }

    /**
     * Mirror of getA1Indx: looks for the ring neighbour of A3, other than A2, in ring ridx.
     */
    private int getA4Indx(int A2, int A3, int ridx) {
        int A4 = 0;

        for(int i=0; i<cHtab[A3].length; i++) {
            A4 = cHtab[A3][i];
            if(A4<atomCount) {
              if(rings.isInRing()[A4])
                if(A4 != A2)
                  if(isTheSameAliphaticRing(ridx, A4))
                    return A4;
            } //atom is in atomCount range

        }
        return A4;

    }


    /**
     * A ring index of -1 means "no ring" and never matches.
     */
    private boolean isTheSameAliphaticRing(int ri, int ai) {

        if(ri == -1)
            return false;

        for(int i=0; i<charge.nonAring[ri].length; i++) {
            if(charge.nonAring[ri][i] == ai)
                return true;
        }

        return false;

    }

    /**
     * Input parity 1, 2 and 3 are stored as is. Any other value, including 0 for no parity, is
     * stored as -1.
     */
    private void setInputChirality() {
        final int ODD = 1;
        final int EVEN = 2;
        final int EITHER = 3;


        for (int i = 0; i < atomCount; i++) {
            switch (getInputLocalParity(i)) {
                case ODD:
                    parityOfAtom[i] = ODD;
                    break;

                case EVEN:
                    parityOfAtom[i] = EVEN;
                    break;

                case EITHER:
                    parityOfAtom[i] = EITHER;
                    break;

                default:
                    parityOfAtom[i] = -1;
                    break;
            }
        }

    }


    private void deleteChiralLabel( ) {


        // For an absolute molecule, only the absolute flag is dropped and stereo groups are left
        // untouched. For other molecules, donors and acceptors with parity lose their stereo
        // group, while all other atoms keep theirs.
        if(oMol.isAbsStereo()) {
            setInputChirality();
            oMol.setAbsStereo(false);
            return;

        }

        int enhance = 0;

        for(int i=0; i<atomCount; i++) {

            int par = getInputLocalParity(i);
            MolAtom ma = oMol.getAtom(i);
            enhance = ma.getStereoGroupType();

            if(isDonor(i)) {
                if (par != 0) {
                    parityOfAtom[i] = par;
                    if (enhance != 0)
                        ma.setStereoGroupType(0);
                }

            }
            else if(isAcceptor(i)) {
                if (par != 0) {
                    parityOfAtom[i] = par;
                    if (enhance != 0)
                        ma.setStereoGroupType(0);
                }

            }
            else {
                if (par != 0)
                    parityOfAtom[i] = par;

            }

        }


    }

    /**
     * Calculates the donor-acceptor couples and the tautomers; does nothing for proteins.
     *
     */
    public void createDACouples() {
        if(isProtein)
            return;
        calculateDACouples(); //init in this method

    }

    /**
     * Runs the same error checks, in the same order, as calculateDACouples, without calculating
     * anything. A structure error is escalated into the critical flag of the Charge object.
     */
    private boolean isTauAbleMolecule() {
        initCalc();

        if (criticalError)
            return false;

        if (structError) {
            charge.setCriticalErrorFlag(true);
            return false;
        }

        if (charge.getCriticalErrorFlag())
            return false;

        return isTauAble();
    }



    private void calculateDACouples() {

        // Rat tautomer conditions apply only outside resonance mode. They are switched on here and
        // off again at the end of the method.
        if(! getResStructures && ratTau)
            setRatTauConditions(true);

        initCalc();
        tautomerCount = latentTauCount = 0;
        tCount = 0;
        tRingCount = 0;

        if(criticalError) {
            return;
        }

        if(structError) {
            charge.setCriticalErrorFlag(true);
            return;
        }

        if(charge.getCriticalErrorFlag()) {
            return;
        }

        if(isTauAble()) {
            initProgressMonitor();
            setProgressValue(10);

            setDACalcVariables();
            createSimpleTautomers();
            setProgressValue(35);
            createCombinedTautomers();
            if (latentTauCount == 0)
                setProgressValue(65);
            else
                setProgressValue(40);


            // Latent tautomers are skipped only when resonance forms are requested, only major
            // ones are wanted, and the structure can resonate.
            boolean LatCreation = true;
            if (isNormalCanonic()) {
            }


            if (getResStructures) {
                if (getMajorRestructures) {
                    if (canReso) {
                        LatCreation = false; //only major reso forms are required
                    }
                }
            }

            // upari is snapshotted before latent tautomer creation and restored afterwards, so
            // changes made while creating latent tautomers do not persist. After the restore,
            // upari refers to the snapshot array itself.
            storeUp();
            if (LatCreation) {
                createLatentTautomers();
                tautomerType = -1;
            }
            setBackUp();

            setProgressValue(70);
            if (allowSymmetryFiltering) {
                postFiltering();
            }


            if (ringChainTau) {
                countRingChainTautomers();
            }

            setProgressValue(75);
            getExpectedTauCount();
        }
        else
            //needed if no tautomer structures but reso only or 1 donor\acceptor
        {
            initProgressMonitor();
            if (ringChainTau) {
                countRingChainTautomers();
            }
        }
        setProgressValue(100);


        // A dominant-tautomer run computes the distribution only when a pH has been set (not NaN).
        // A distribution run always computes it.
        if (dominantTauDistCalc) {
            calcTautomerDistr();
        }
        else if (dominantTautomerization) {
            if (!Double.isNaN(pH)) {
                calcTautomerDistr();
            }
        }
        if(! getResStructures && ratTau)
            setRatTauConditions(false);

        return;
    }

    private void storeUp() {
        su_up = new boolean[upari.length];
        for(int i=0; i<upari.length; i++) {
            su_up[i] = upari[i];
        }
        return;
    }

    private void setBackUp() {
        upari = su_up;
        return;
    }

    private boolean isRxnMolecule() {
        if(mol instanceof RxnMolecule)
            return true;
        else
            return false;
    }

    /**
     * Reaction molecules are never tautomerisable. Otherwise the molecule needs a donor and an
     * acceptor, or one of them plus a charge, a radical or canTaur, or at least two donors or two
     * acceptors.
     */
    private boolean isTauAble() {

        if (isRxnMolecule())
            return false;

        if ((dCount > 0) && (aCount > 0))
            return true;
        else if (
                ((aCount > 0) || (dCount > 0)) &&
                        getChargeFlag())
            return true;
        else if (
                ((aCount > 0) || (dCount > 0)) && canTaur)
            return true;
        else if (
                ((aCount > 0) || (dCount > 0)) &&
                        radicalExist) //two radical molecules can have tautomers
            return true;
        else if ((dCount > 1) || (aCount > 1)) {
            return true;
        } else
            return false;
    }


    private void setDACalcVariables() {

        // One slot is added on top of the estimate. For dominant tautomers the estimate is capped
        // at 500, and also at Tmax when that is lower.
        aSize = getSize(dCount, aCount) + 1;
        if (dominantTautomerization) {
            if (aSize > 500) {
                aSize = 500;
                if (aSize > Tmax)
                    aSize = Tmax;
            }

        }


        int size = dCount + aCount;

        tAtoms = new int[aSize][size];
        latentPath = new int[aSize][];
        tPath = new int[aSize][];
        tCtab = new int[aSize][][];
        tBtab = new int[aSize][][];
        tCharge = new int[aSize][];
        tHCount = new int[aSize][];
        tExpHCount = new int[aSize][];
        tECount = new int[aSize][];
        tLPCount = new int[aSize][];
        tRCount = new int[aSize][];
        implicitRCount = new int[aSize][];
        sumTautomer = new int[size];
        // Each row of tauCouples holds one donor-acceptor pair, indexed like the other
        // per-tautomer arrays.
        tauCouples = new int[aSize][2];
    }

    // estimates the size of the tautomer arrays from the donor and acceptor counts
    private int getSize(int dC, int aC) {
        int s = 0; //size of array

        int dif = (dC > aC) ? dC - aC : aC - dC; //abolute diff of acc and don size

        if (dif != 0) { //tautomers number of pendant donors is constant(acc>don) or that of acceptors(don>acc)
            if (dC > aC) //pendant don number: dC*dC, acc number aC*aC
                s = dC * dC * (dC * dC);
            else //pendant acc: aC*aC, donor dC*dC
                s = aC * aC * (aC * aC);
        } else { //dC==aC
            s = dC * aC * (dC * aC);
        }

        if (dC == 0) {
            s = aC * aC * (aC * aC);
        } else if (aC == 0) {
            s = dC * dC * (dC * dC);
        } else if (getChargeFlag()) {
            if (aC > dC) {
                s = aC * aC * (dC * aC);
            } else if (dC > aC) {
                s = dC * dC * (aC * dC);
            }
        }

        if (getChargeFlag() || radicalExist)
            s = 3 * s;

        // The Tmax cap is applied before the small-size floor, so a result below 60 always becomes
        // 100.
        if (s > Tmax) {
            s = Tmax;
        }
        if (s < 60) {
            s = 100;
        } //standard size if structure is small
        return s;
    }


    private void initProgressMonitor() {
        if (progressMonitor != null) {
            // A fresh monitor instance is used for every calculation run, reset to the range
            // 0..100.
            progressMonitor = progressMonitor.newInstance();
            progressMonitor.initProgressMonitor("calculation in progress ...",
                    0, 100);
        }
        setProgressValue(0);
    }


    private void setProgressValue(double value) {
        calcStatus = value;
        if (progressMonitor != null)
            progressMonitor.setProgressValue((int) calcStatus);
    }

    private void incProgressValue(double value) {
        setProgressValue(calcStatus + value);
    }

    private void resetTa(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++)
            tAtoms[ti][i] = 0;

    }

    /**
     * tCtab keeps only neighbours with index below atomCount and di[..][0] == 1. Atoms failing
     * that keep a null row, which later loops must check for.
     */
    private void setTautomer(int ti) {
        tCtab[ti] = new int[atomCount][]; // reset
        tBtab[ti] = new int[atomCount][]; // reset
        for (int i = 0; i < atomCount; i++) {
            if (di[i][0] == 1) {
                int c = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount && di[nb][0] == 1)
                        c++;
                }
                tCtab[ti][i] = new int[c];
                int k = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount && di[nb][0] == 1) {
                        tCtab[ti][i][k] = nb;
                        k++;
                    }
                }
            }
        }
        // The empty bond table must exist before setNewTBtab writes bond types into it.
        setEmptyTBtab(ti);
        setNewTBtab(ti);
    }

    /***********************
     Tautomer basic calculation block
     *************************/
    //new tBTab for new tautomer
    private void setNewTBtab(int tnew) {
        // The path runs from the acceptor at index 0 to the donor at the last index. Both ends of
        // each terminal bond are written, so the table stays symmetric.
        int acc = tPath[tnew][0],
                a2 = tPath[tnew][1]; //ajusted acceptor atom
        int ind = getTCtabIndex(acc, a2, tnew); //idx of acc atom in tCtab[tnew]
        tBtab[tnew][acc][ind] = getAccBtype(acc, a2); //get acc atom btype
        ind = getTCtabIndex(a2, acc, tnew);
        tBtab[tnew][a2][ind] = getAccBtype(acc, a2);

        int L = tPath[tnew].length;
        int a3 = tPath[tnew][L - 2],
                don = tPath[tnew][L - 1];
        ind = getTCtabIndex(a3, don, tnew);
        tBtab[tnew][a3][ind] = getDonorBtype(a3, don);
        ind = getTCtabIndex(don, a3, tnew);
        tBtab[tnew][don][ind] = getDonorBtype(a3, don);

        // Must run before the rest bonds are set, because the single bonds fixed here can change
        // how the remaining bonds are assigned.
        setFixableSingleCarbonBond(tnew); // may affect the restbond setting


        setFixAbleDonors(tnew, don);
        setLatentFixablePAthBond(don, acc, tnew); //latentpath
        setNotFixBonds(tnew);
        setTRestBonds(tnew);

        return;
    }

    private int getFixableCoordinativeBond(int don, int acc, int ti) {
        // A common coordinative atom is searched for only when both active types are 10. Otherwise
        // the result is -1.
        if (ActDonorType == 10 &&
                ActAcceptorType == 10) {
            int com = getCommonCoordinativeAtom(acc, don, ti);
            return com;
        }
        return -1;
    }

    /**
     * Returns a neighbour of ac that is also bonded to don and is not on the path, or -1 if there
     * is none.
     */
    private int getCommonCoordinativeAtom(int ac, int don, int ti) {
        for (int i = 0; i < cHtab[ac].length; i++) {
            int nb = cHtab[ac][i];
            if (nb < atomCount) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < atomCount && nnb == don && !isPathAtom(nb, ti))
                        return nb;
                }
            }
        }
        return -1;
    }

    private void setLatentFixablePAthBond(int don, int acc, int tnew) { // between don and acc atom! include th end
        int L = tPath[tnew].length;
        int prev = -1, next = -1;

        int accNb = tPath[tnew][1]; // acceptor neighbour
        int sb = getResonantBondType(acc, accNb, tnew);
        boolean dec = false;
        int pb = getParentBType(acc, accNb);
        // If the acceptor bond's order did not change, the inner path is left as it is.
        if (pb == sb) {
            dec = true; return;
        }
        // The inner bonds alternate against the change at the acceptor end. For example, if acc=a1
        // goes from 2 to 1, then a1-a2 goes from 1 to 2 and a2-a3 from 2 to 1.
        if (pb > sb)
            dec = true;
        else
            dec = false;

        for (int i = 1; i < L - 2; i++) {
            int ai = tPath[tnew][i];
            next = tPath[tnew][i + 1];
            // Only bonds not yet set (type <= 0) are changed. A parent single bond is never
            // lowered, but the alternation still flips.
            if (getResonantBondType(ai, next, tnew) <= 0) {
                int ind0 = getTCtabIndex(ai, next, tnew);
                int ind1 = getTCtabIndex(next, ai, tnew);
                // get parent bond type according to paths
                pb = getParentBType(ai, next);
                if (dec) {
                    tBtab[tnew][ai][ind0] = pb + 1;
                    tBtab[tnew][next][ind1] = pb + 1;
                } else {
                    if (pb != 1) {
                        tBtab[tnew][ai][ind0] = pb - 1;
                        tBtab[tnew][next][ind1] = pb - 1;
                    }
                }
                dec = !dec; //onwards
            }

        }

        // Bonds between path atoms that are not consecutive on the path (ring closures) get their
        // parent type back. prev and next exclude the path's own bonds.
        for (int i = 0; i < L - 1; i++) { //again the inner loop
            int ai = tPath[tnew][i];
            next = tPath[tnew][i + 1];
            for (int j = 0; j < cHtab[ai].length; j++) {
                int nb = cHtab[ai][j];
                if (isPathAtom(nb, tnew))
                    if (nb != next)
                        if (nb != prev) {
                            int ind0 = getTCtabIndex(ai, nb, tnew);
                            tBtab[tnew][ai][ind0] = getParentBType(ai, nb);
                            int ind1 = getTCtabIndex(nb, ai, tnew);
                            tBtab[tnew][nb][ind1] = tBtab[tnew][ai][ind0];
                        }
            }
            prev = ai;
        }

        return;

    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //Bond tab setting: setting local bond tab rules for each atom independently
    //////////////////////////////////////////////////////////////////////////////////////////
    //set fix single carbon bond of three-connected Arang carbon atoms
    private void setFixableSingleCarbonBond(int tnew) {
        for (int i = 0; i < atomCount; i++) {
            if (isArA(i)) {
                if ((cHtab[i].length == 3) && getAraNbCount(i) == 3) {

                    // The active-atom check applies only in the resonant-double-bond branch. Here
                    // every tautomer bond of the atom is forced single. The condition covers an
                    // aromatic carbon with three aromatic neighbours where initECount/2 is 2.
                    if ((initECount[i] / 2 == 2) && protonC[i] == 6) {
                        if (tCtab[tnew][i] != null) {
                            for (int j = 0; j < tCtab[tnew][i].length; j++) {
                                int a2 = tCtab[tnew][i][j]; //neighbour by atom
                                int ind0 = getTCtabIndex(i, a2, tnew);
                                tBtab[tnew][i][ind0] = 1;
                                int ind1 = getTCtabIndex(a2, i,
                                        tnew);
                                tBtab[tnew][a2][ind1] = 1;
                            }
                        }
                    } else if (isResonantDBExist(i, tnew) && protonC[i] == 6) {
                        if (tCtab[tnew][i] != null) {
                            for (int j = 0; j < tCtab[tnew][i].length; j++) {
                                int a2 = tCtab[tnew][i][j]; //neighbour by atom
                                // The bond to the active atom (actAtomIndx) is not forced single.
                                if (a2 != actAtomIndx) {
                                    int ind0 = getTCtabIndex(i, a2, tnew);
                                    tBtab[tnew][i][ind0] = 1;
                                    int ind1 = getTCtabIndex(a2, i, tnew);
                                    tBtab[tnew][a2][ind1] = 1;
                                }
                            }
                        }

                    }
                } //arata
            } //Aromatic atoms.
        } //for atoms.

        return;
    }


}
