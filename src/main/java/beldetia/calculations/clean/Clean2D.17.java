package beldetia.calculations.clean;
import beldetia.common.util.CommutativePair;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Atom z values double as markers in this class: 2 means fixed and 1 means free. On the cloned
 * graph, an atom map of 2 marks a fixed atom until getAndSetFixedIdxes moves that mark into z.
 * Mock bonds added to the clone are recorded in fakeBonds.
 */
public class Clean2D implements StereoConstants {

    /**
     * Here we collect the artificial bonds that could be and are added
     * to the help molecule used for the cleaning process. We store the indexes
     * of the two atoms connected by the artificial bonds. <br>
     * This list is usefull to be able to remove all artificial bonds from the original (full) molecule;
     * for example if such bonds added; but still there are atoms without 2D coordinates.
     */
    private List<CommutativePair<Integer>> fakeBonds = new ArrayList<>();

    /**
     * The value is shared by all instances. It is compared with 1 before diagnostics are printed
     * to standard error, and it also gates some early returns in isClosedPath.
     */
    private static int errorLevel;

    private boolean partialCleanForMolecules = false;
    private int[] fixedAtoms = null;
    private boolean addHydrogensToChiralAtoms = false;
    private boolean useStereoFromFlags = false;

    private int[][] ctab;
    private int[] fragID;

    private double[][] intang;



    private static void flipRingWithStereoAtom(int idx, int[] atomFlags,
                                               int[] fragID, double[][] intang, int[][] ctab, BondTable btab,
                                               MoleculeGraph m,
                                               int otherStereoIdx) {
        int ac = ctab.length;
        BitSet needToTransform = new BitSet(ac);
        needToTransform.set(idx);
        recursiveSelectAtomToTransformation(otherStereoIdx, ctab,
                needToTransform);
        // The stereo atom itself is never moved.
        needToTransform.clear(idx);
        for (int j = 0; j < ac; j++) {
            if (needToTransform.get(j)) {
                MolAtom a = m.getAtom(j);
                // Only fixed atoms on the far side are kept. They are set to 1 for the duration of
                // the flip and restored to 2 after being transformed.
                if (a.getZ() == 2) {
                    a.setZ(1);
                } else {
                    needToTransform.clear(j);
                }
            }
        }
        if (needToTransform.cardinality() > 0) {
            MolAtom a = m.getAtom(otherStereoIdx);
            // The pivot is marked fixed only for the flip, so the z check in
            // flipRingCoordinatesAndIntAngs skips its recursive angle change. Afterwards it is
            // reset to 1, even though the rest of its fragment stays at 2.
            a.setZ(2); //temporarily
            BitSet flipped = flipRingCoordinatesAndIntAngs(otherStereoIdx, idx, ctab, btab,
                    fragID, intang, atomFlags, m);
            // Atoms already moved with the fragment are removed here so they are not transformed a
            // second time.
            needToTransform.andNot(flipped);
            // Both atoms lie on the mirror line, so computing the transform after the flip gives
            // the same line.
            CTransform3D T = getFlippingTrasformation(otherStereoIdx, idx, m);
            for (int j = needToTransform.nextSetBit(0); j >= 0; j = needToTransform
                    .nextSetBit(j + 1)) {
                if (needToTransform.get(j)) {
                    MolAtom tr = m.getAtom(j);
                    tr.transform(T, false);
                    tr.setZ(2);
                }
            }
            a.setZ(1);
        } else {

            flipRingCoordinatesAndIntAngs(otherStereoIdx, idx, ctab, btab, fragID, intang,
                        atomFlags, m, false);

        }
    }

    private static BitSet flipRingCoordinatesAndIntAngs(int idx, int from,
                                                        int[][] ctab, BondTable btab, int[] fragID, double[][] intang,
                                                        int[] atomFlags, MoleculeGraph m, boolean setAtomsFixed) {
        // Only the low 16 bits are compared as the fragment id.
        int id = fragID[idx] & 0xffff;
        int ac = ctab.length;
        boolean[] done = new boolean[ac];
        // Marking `from` as done keeps the recursion from crossing back through it.
        done[from] = true;
        for (int i = 0; i < ac; i++) {
            int fID = fragID[i] & 0xffff;
            if (fID == id) {
                flipInternalAngle(i, ctab[i], btab, intang);
                if (m.getAtom(i).getZ() != 2 && (atomFlags[i] & 0x400) != 0) {
                    recursiveIntangChange(i, intang, ctab, btab, atomFlags, done);
                }
            }
        }
        CTransform3D T = getFlippingTrasformation(idx, from, m);
        BitSet flipped = new BitSet(ac);
        for (int i = ac - 1; i >= 0; i--) {
            int lid = fragID[i] & 0xffff;
            if (lid == id) {
                flipped.set(i);
                MolAtom a = m.getAtom(i);
                a.transform(T, false);
                if (setAtomsFixed) {
                    a.setZ(2);
                }
            }
        }
        return flipped;
    }

    private static BitSet flipRingCoordinatesAndIntAngs(int idx, int from,
                                                        int[][] ctab, BondTable btab, int[] fragID, double[][] intang,
                                                        int[] atomFlags, MoleculeGraph m) {
        return flipRingCoordinatesAndIntAngs(idx, from, ctab, btab, fragID, intang,
                atomFlags, m, true);
    }

    private static void recursiveIntangChange(int idx, double[][] intang,
                                              int[][] ctab, BondTable btab, int[] atomFlags, boolean[] done) {
        done[idx] = true;
        int[] an = ctab[idx];
        int ac = an.length;
        for (int i = 0; i < ac; i++) {
            int lig = an[i];
            // Neighbours with flag bit 1 set stop the recursion and keep their angles.
            if (!done[lig] && (atomFlags[lig] & 1) == 0) {
                flipInternalAngle(lig, ctab[lig], btab, intang);
                recursiveIntangChange(lig, intang, ctab, btab, atomFlags, done);
            }
        }
    }

    private static void flipInternalAngle(int idx, int[] an, BondTable btab,
                                          double[][] intang) {
        int ac = an.length;
        for (int i = 0; i < ac; i++) {
            int b0 = btab.getBondIndex(an[i], idx);
            for (int j = i + 1; j < ac; j++) {
                int b1 = btab.getBondIndex(an[j], idx);
                double fi = intang[b0][b1];
                // This assumes intang[b1][b0] == -intang[b0][b1], and both entries are negated so
                // that relation holds. For example, 2.0/-2.0 becomes -2.0/2.0.
                intang[b0][b1] = -fi;
                intang[b1][b0] = fi;
            }
        }
    }

    private static CTransform3D getFlippingTrasformation(int i1, int i2,
                                                         MoleculeGraph m) {
        MolAtom a1 = m.getAtom(i1);
        MolAtom a2 = m.getAtom(i2);
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        return getFlippingTrasformation(p1, p2);
    }

    private static CTransform3D getFlippingTrasformation(DPoint3 p1,
                                                         DPoint3 p2) {
        CTransform3D T = new CTransform3D();
        // This is a half-turn about an in-plane axis through p1 along p1-p2, which mirrors x and y
        // across that line. Because z may change too, callers rewrite the z markers afterwards.
        T.setRotation(p1.x - p2.x, p1.y - p2.y, 0, Math.PI);
        T.setRotationCenter(p1);
        return T;
    }

    private static void flipCoordinatesWithId(DPoint3 p1, DPoint3 p2, int id,
                                              int[] fragID, MoleculeGraph m) {
        CTransform3D T = getFlippingTrasformation(p1, p2);
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            int lid = fragID[i] & 0xffff;
            if (lid == id) {
                MolAtom a = m.getAtom(i);
                // The marker is read before the transform because the transform may move z.
                boolean fixed = a.getZ() == 2;
                a.transform(T, false);
                if (fixed) {
                    a.setZ(2);
                } else {
                    a.setZ(1);
                }
            }
        }
    }



    private MoleculeGraph cloneAndInitialize(MoleculeGraph m) {
        MoleculeGraph umol = m.getGraphUnion();


        if (addHydrogensToChiralAtoms) {
            int[][] localctab = umol.getCtab();
            int l = localctab.length;
            int[] c = new int[l];
            for (int i = 0; i < l; i++)
                c[i] = umol.getParity(i);

            if (!useStereoFromFlags) {
                for (int i = 0; i < l; i++) {
                    MolAtom a = m.getAtom(i);
                    if (c[i] > 0) {
                        // Positive parities are written into the flag bits selected by mask 7 of
                        // the atoms of m. The umol indexes are used on m directly.
                        a.setFlags(c[i], 7);
                    }
                }
            }

            for (int i = 0; i < l; i++) {
                // Hydrogens are added only for parity 1 or 2, only when the center has implicit
                // hydrogens, only when no ligand is terminal, and only when the center is outside
                // an attachment sgroup.
                if (c[i] == 1
                        || c[i] == 2) {
                    MolAtom center = umol.getAtom(i);
                    //If center has no implicit hydrogen, end-of-conversation
                    if (center.getImplicitHcount() > 0) {
                        // If any of the ligands is terminal, no need to put H atom in
                        boolean terminalLigand = false;
                        int[] an = localctab[i];
                        for (int j = 0; j < an.length; j++) {
                            int ligandIdx = an[j];
                            if (localctab[ligandIdx].length == 1) {
                                terminalLigand = true;
                                break;
                            }
                        }
                        if (!terminalLigand && center.getAttachParentSgroup() == null) {
                            MolAtom H = new MolAtom(1);
                            umol.add(H);
                            umol.add(new MolBond(center, H, 1));
                        }
                    }
                }
            }
        }

        MoleculeGraph mol = new MoleculeGraph();
        umol.clonecopy(mol);
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            // Map values are cleared because a map of 2 later means fixed. A user map of 2 would
            // otherwise read as a fixed atom.
            a.setAtomMap(0);
        }

        // The order matters. ionicBondSetup runs last, so its bond counts include the mock bonds
        // added by the first two steps.
        electronFlowSetup(m, umol, mol);
        multicenterBondSetup(m, mol);
        ionicBondSetup(m, mol);

        //mark the atoms to be fixed on the cloned molecule
        if (partialCleanForMolecules) {
            // fixedAtoms must be non-null when partialCleanForMolecules is set. Its entries are
            // indexes into the cloned molecule.
            int fixedl = fixedAtoms.length;
            for (int i = 0; i < fixedl; i++) {
                int fixIdx = fixedAtoms[i];
                MolAtom a = mol.getAtom(fixIdx);
                a.setAtomMap(2);
            }
        }

        return mol;
    }

    //fakeBonds
    private void ionicBondSetup(MoleculeGraph originalMol, MoleculeGraph clonedMol) {
        List<Integer> positiveStandaloneIons = new ArrayList<>();
        List<Integer> negativeStandaloneIons = new ArrayList<>();
        List<Integer> nonStandaloneIons = new ArrayList<>();
        for (int i = 0; i < clonedMol.getAtomArray().length; i++) {
            MolAtom atom = clonedMol.getAtom(i);
            // A charged atom with exactly one bond is paired whatever its sign. A charged atom
            // with no bonds is sorted by sign, and charged atoms with two or more bonds are
            // ignored.
            if (atom.getCharge() != 0 && atom.getBondCount() == 1) {
                nonStandaloneIons.add(i);
            } else if (atom.getCharge() < 0 && atom.getBondCount() == 0) {
                negativeStandaloneIons.add(i);
            } else if (atom.getCharge() > 0 && atom.getBondCount() == 0){
                positiveStandaloneIons.add(i);
            }
        }
        pairIons(originalMol, clonedMol, nonStandaloneIons, negativeStandaloneIons, positiveStandaloneIons);
    }

    //fakeBonds
    private void pairIons(MoleculeGraph originalMol, MoleculeGraph clonedMol, List<Integer> nonStandaloneIons, List<Integer> negativeStandaloneIons, List<Integer> positiveStandalIons) {
        Iterator<Integer> nonStandaloneIterator = nonStandaloneIons.iterator();
        Iterator<Integer> negativeIterator = negativeStandaloneIons.iterator();
        Iterator<Integer> positiveIterator = positiveStandalIons.iterator();
        while(nonStandaloneIterator.hasNext()) {
            int nonStandaloneIonIndex = nonStandaloneIterator.next();
            MolAtom nonStandaloneIon = clonedMol.getAtom(nonStandaloneIonIndex);
            if (nonStandaloneIon.getCharge() > 0 ) {
                if (negativeIterator.hasNext()) {
                    // The candidate is consumed even when the parent check below rejects it; it is
                    // not offered to a later ion.
                    int negativeIonIndex = negativeIterator.next();
                    MolAtom negativeIon = clonedMol.getAtom(negativeIonIndex);
                    //Only add bonds between atoms from the same sgroup
                    if (originalMol.getAtom(negativeIonIndex).getParent() == originalMol.getAtom(nonStandaloneIonIndex).getParent()) {
                        clonedMol.add(new MolBond(nonStandaloneIon, negativeIon, 3));
                        fakeBonds.add(new CommutativePair<>(nonStandaloneIonIndex, negativeIonIndex));
                    }
                }
            } else {
                if (positiveIterator.hasNext()) {
                    int positiveIonIndex = positiveIterator.next();
                    MolAtom positiveIon = clonedMol.getAtom(positiveIonIndex);
                    //Only add bonds between atoms from the same sgroup
                    if (originalMol.getAtom(positiveIonIndex).getParent() == originalMol.getAtom(nonStandaloneIonIndex).getParent()) {
                        clonedMol.add(new MolBond(nonStandaloneIon, positiveIon, 3));
                        fakeBonds.add(new CommutativePair<>(positiveIonIndex, nonStandaloneIonIndex));
                    }
                }

            }
        }
        // Leftover standalone ions are paired one to one in index order. For example, with
        // one-bonded +1, free -1, free -1 and free +1, the first ion takes the first -1, and the
        // free +1 then takes the second -1.
        while (positiveIterator.hasNext() && negativeIterator.hasNext()) {
            int positiveIonIndex = positiveIterator.next();
            MolAtom positiveIon = clonedMol.getAtom(positiveIonIndex);
            int negativeIonIndex = negativeIterator.next();
            MolAtom negativeIon = clonedMol.getAtom(negativeIonIndex);
            if (originalMol.getAtom(positiveIonIndex).getParent() == originalMol.getAtom(negativeIonIndex).getParent()) {
                clonedMol.add(new MolBond(positiveIon, negativeIon, 3));
                fakeBonds.add(new CommutativePair<>(positiveIonIndex, negativeIonIndex));
            }
        }
    }

    //fakeBonds
    private void electronFlowSetup(MoleculeGraph m, MoleculeGraph umol,
                                   MoleculeGraph mol) {
        MDocument mrvDoc = m.getDocument();
        if (mrvDoc != null) {
            int objCount = mrvDoc.getObjectCount();
            for (int i = 0; i < objCount; i++) {
                MObject obj = mrvDoc.getObject(i);
                if (obj instanceof MEFlow) {
                    MEFlow eflow = (MEFlow) obj;
                    //the sink is either an atom pair or a single atom
                    Object sink = eflow.getMolObject(1);
                    if (sink instanceof MolAtom[]) {
                        MolAtom[] sinkAtoms = (MolAtom[]) sink;
                        // umol atoms are mapped to mol by index, which relies on clonecopy keeping
                        // atom order.
                        MolAtom sink1 = mol.getAtom(umol.indexOf(sinkAtoms[0]));
                        MolAtom sink2 = mol.getAtom(umol.indexOf(sinkAtoms[1]));
                        MolBond mockBond = new MolBond(sink1, sink2, 0);
                        // The check skips a pair mol already contains, so it gets neither a second
                        // mock bond nor a second fakeBonds entry.
                        if (!MoleculeUtil.contains(mol, mockBond)) {
                            mol.add(mockBond);
                            fakeBonds.add(new CommutativePair<>(mol.indexOf(sink1), mol.indexOf(sink2)));
                        }
                    } else if (sink instanceof MolAtom) {
                        MolAtom sinkAtom = (MolAtom) sink;
                        MolAtom sink1 = mol.getAtom(umol.indexOf(sinkAtom));
                        Object source = eflow.getMolObject(0);
                        // When the source is not a single atom, nothing is added for a single-atom
                        // sink.
                        if (source instanceof MolAtom) {
                            MolAtom sourceAtom = (MolAtom) source;
                            MolAtom source1 = mol.getAtom(umol.indexOf(sourceAtom));
                            MolBond mockBond = new MolBond(source1, sink1, 0);
                            if (!MoleculeUtil.contains(mol, mockBond)) {
                                mol.add(mockBond);
                                fakeBonds.add(new CommutativePair<>(mol.indexOf(source1), mol.indexOf(sink1)));
                            }
                        }
                    }
                }
            }
        }
    }

    private static void multicenterBondSetup(MoleculeGraph m_orig,
                                             MoleculeGraph mol) {
        //here we will create mock bonds between multicentre atoms and their ligands, outside the multicenter group
        if (m_orig instanceof Molecule) {
            Molecule m = (Molecule) m_orig;
            MolBond[] bondCorr = mol.getBondArray();
            for (int i = 0; i < m.getSgroupCount(); i++) {
                Sgroup sg = m.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup mcsg = (MulticenterSgroup) sg;
                    MolAtom ca = mcsg.getCentralAtom();
                    int bc = ca.getBondCount();
                    for (int j = 0; j < bc; j++) {
                        MolBond mcb = ca.getBond(j);
                        MolAtom closingAtom = isClosedPath(mcb, ca, m, mol, mcsg);
                        if (closingAtom != null) {
                            MolAtom ca_mol = mol.getAtom(m.indexOf(ca));
                            int mcb_idx = m.indexOf(mcb);
                            MolBond mcb_mol = bondCorr[mcb_idx];
                            MolAtom a2 = mcb_mol.getOtherAtom(ca_mol);
                            MolBond bnew = new MolBond(a2, closingAtom, mcb
                                    .getFlags());
                            mol.add(bnew);
                            // bondCorr maps bond indexes of m to bonds of mol, so the entry is
                            // pointed at the replacement bond. The replacement keeps the flags of
                            // the bond from the central atom.
                            bondCorr[mcb_idx] = bnew;
                            mol.removeBond(mcb_mol);
                        }
                    }
                }
            }
        }
    }

    private static MolAtom isClosedPath(MolBond b, MolAtom ca, Molecule m,
                                        MoleculeGraph mol, MulticenterSgroup mcsg) {
        //Handling sgroup exapnsion: If the parent of the mcsg is a SuperAtom in Expand/step through
        // state, then we need to use non contracted version of the molecule for the investigation
        Sgroup parent = mcsg.getParentSgroup();
        //We will use this later to set it back to original state
        boolean parentExpanded = false;
        // A type 0 parent is treated as a superatom. In state 2 or 3 it is expanded here and
        // contracted again before the later returns.
        if ((parent != null) && (parent.getType() == 0) && ((((SuperatomSgroup) parent).getXState() == 2) || (((SuperatomSgroup) parent).getXState() == 3))) {
            ((SuperatomSgroup) parent).expand(0);
            parentExpanded = true;
        }
        //check if ligand b leads to a ring which is closed through bond with ligand atom
        //of multicenter sgroup
        MolAtom endp1 = b.getOtherAtom(ca);
        // A ligand that is itself the central atom of a multicenter group is replaced by that
        // group's first atom.
        endp1 = replaceCenterAtomWithSgroupAtom(endp1, m);
        int ep = m.indexOf(endp1);
        if (ep < 0 && errorLevel == 1) {
            System.err
                    .println("Some problem during multicenterBondSetup, close path finding");
            return null;
        }
        //create atom set for ligand atoms in multicenter sgroup
        int mcsg_ac = mcsg.getAtomCount();
        BitSet mset = new BitSet(mcsg_ac);
        for (int i = 0; i < mcsg_ac; i++) {
            MolAtom a = mcsg.getAtom(i);
            if (a != ca) {
                int idx = m.indexOf(a);
                if (idx >= 0) {
                    mset.set(idx);
                } else {
                    if (errorLevel == 1){
                        System.err
                                .println("Some problem during multicenterBondSetup, multicenter atom identification");
                    }
                }
            }
        }
        int[][] ctabmc;
        if (parentExpanded) {
            // After expansion, m's own connection table reflects the expanded atoms.
            ctabmc = m.getCtab();
        } else {
            ctabmc = mol.getCtab();
        }
        IntVector cp = new IntVector(); //closing points
        BitSet used = new BitSet(mol.getAtomCount());
        used.set(ep);
        backTrack(ep, ctabmc, used, cp, mset);
        // Exactly one path must reach the group. If two paths reach the same member, cp holds two
        // entries and the bond is left alone.
        if (cp.size() != 1) {
            if (parentExpanded) {
                ((SuperatomSgroup) parent).contract(0);
            }
            return null;
        }
        //Multicenter atoms connected by ring
        MolAtom sgroupConn = m.getAtom(cp.get(0));
        int sgConn = mcsg.indexOf(sgroupConn);
        //center:
        int ac = mcsg.getAtomCount();
        boolean[] lSet = new boolean[ac];
        boolean[] set = new boolean[ac];
        int[] d = {1, 1};
        int[][] mcctab = getCtab(mcsg);
        int l = getLongestChainSet(sgConn, d, mcctab, lSet, set, null);
        // The walk from the connecting atom takes l / 2 steps. For example, l = 5 gives 2 steps.
        int c_idx = getElemenetAt(sgConn, l / 2, lSet, mcctab);
        if (c_idx < 0 && errorLevel == 1) {
            System.err
                    .println("Some problem during multicenterBondSetup, center atom location");
            if (parentExpanded) {
                ((SuperatomSgroup) parent).contract(0);
            }
            return null;
        }
        //convert indexes to real molecule
        int c_idx_in_mol = m.indexOf(mcsg.getAtom(c_idx));

        if (parentExpanded) {
            ((SuperatomSgroup) parent).contract(0);
        }

        // The result is the group atom to be bonded to the ligand in place of the central atom.
        return mol.getAtom(c_idx_in_mol);
    }

    private static MolAtom replaceCenterAtomWithSgroupAtom(MolAtom a,
                                                           Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup mcsg = (MulticenterSgroup) sg;
                MolAtom ca = mcsg.getCentralAtom();
                if (ca == a) {
                    a = mcsg.getAtom(0);
                    return a;
                }
            }
        }
        return a;
    }

    /**
     * All simple paths from idx are explored because `used` is cleared on return, so the cost
     * grows with the number of paths. A path stops at the first member of `set`, and that member
     * is added once per path reaching it.
     */
    private static void backTrack(int idx, int[][] ctab, BitSet used,
                                  IntVector cp, BitSet set) {
        int[] an = ctab[idx];
        for (int i = 0; i < an.length; i++) {
            int lig = an[i];
            if (!used.get(lig)) {
                used.set(lig);
                if (set.get(lig)) {
                    cp.add(lig);
                } else {
                    backTrack(lig, ctab, used, cp, set);
                }
                used.clear(lig);
            }
        }
    }

    /**
     * At each step the walk takes the first neighbour marked in s. It returns -1 when a step finds
     * no marked neighbour before d reaches 0.
     */
    private static int getElemenetAt(int idx, int d, boolean[] s, int[][] ctab) {
        if (d == 0)
            return idx;
        int[] an = ctab[idx];
        for (int i = 0; i < an.length; i++) {
            int lig = an[i];
            if (s[lig])
                return getElemenetAt(lig, d - 1, s, ctab);
        }
        return -1;
    }

    private static int[][] getCtab(Sgroup sg) {
        SelectionMolecule sgg = sg.getSgroupGraph();
        return sgg.getCtab();
    }

    /**
     * This is the squared distance in x and y only, since z holds markers. For example, (0,0) and
     * (3,4) give 25.
     */
    public static double dist2(MolAtom a1, MolAtom a2) {
        double dx = a1.getX() - a2.getX();
        double dy = a1.getY() - a2.getY();
        return dx * dx + dy * dy;
    }



    private static double dist2(double[] c1, double[] c2) {
        double dx = c1[0] - c2[0];
        double dy = c1[1] - c2[1];
        return dx * dx + dy * dy;
    }




    /**
     * This returns the first atom with z == 2, or -1 when there is none.
     */
    private static int getFixedIdx(MoleculeGraph m) {
        int l = m.getAtomCount();
        for (int i = 0; i < l; i++) {
            if (m.getAtom(i).getZ() == 2)
                return i;
        }
        return -1;
    }

    private static BitSet getFixedIdxSet(MoleculeGraph m) {
        int l = m.getAtomCount();
        BitSet s = new BitSet(l);
        for (int i = 0; i < l; i++) {
            if (m.getAtom(i).getZ() == 2)
                s.set(i);
        }
        return s;
    }

    /**
     * Each map value of 2 becomes z = 2 and the map is cleared. The method returns null rather
     * than an empty array when no atom is marked.
     */
    private static int[] getAndSetFixedIdxes(MoleculeGraph m) {
        int l = m.getAtomCount();
        int[] tmp = new int[l];
        int n = 0;
        for (int i = 0; i < l; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtomMap() == 2) {
                a.setZ(2);
                a.setAtomMap(0);
                tmp[n] = i;
                n++;
            }
        }
        if (n < 1)
            return null;
        int[] f = new int[n];
        System.arraycopy(tmp, 0, f, 0, n);
        return f;
    }

    private static int fixedLigandCount(MolAtom a) {
        int l = a.getBondCount();
        int n = 0;
        for (int i = 0; i < l; i++) {
            // Ligands are taken per bond, so the result is the number of bonds to fixed atoms.
            if (a.getLigand(i).getZ() == 2)
                n++;
        }
        return n;
    }

    /**
     * This counts the distinct components holding the fixed atoms in f. For example, component ids
     * {0, 0, 3} give 2. It returns -1 for null f or when no ids are returned.
     */
    private static int getFragCount(MoleculeGraph m, int[] f) {
        if (f == null)
            return -1;
        int[] compIds = m.findComponentIds(f);
        if (compIds.length == 0)
            return -1;
        BitSet s = new BitSet();
        for (int i = 0; i < compIds.length; i++)
            s.set(compIds[i]);
        return s.cardinality();
    }

}
