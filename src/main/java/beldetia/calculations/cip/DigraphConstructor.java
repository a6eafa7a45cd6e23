/*
 * Builds a CIP hierarchical digraph, a tree of CIPObject nodes, over a MoleculeGraph. The
 * constructor collects stereo-active atoms and analyses the SSSR rings: fused pairs, symmetric
 * ring atoms and removable single bonds between rings. It then feeds phantom atoms for multiple
 * bonds and aromatic rings, with averaged atomic-number weights, into a DigraphMolecule builder
 * and builds it. getRoot starts a tree at a stereo-active part, and next expands one node at a
 * time, using a per-node path record to turn ring closures into phantoms. The static
 * constructAuxiliary methods expand a whole tree and return a copy re-rooted at a chosen node.
 * setTetrahedral and setCisTrans only affect nodes created after they are called.
 */
package beldetia.calculations.cip;

import beldetia.struc.BondType;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DigraphConstructor {

    /**
     * Atom indices on the path from the tree root down to each object's parent, not including the
     * object itself. A ligand of the root maps to {root}, and next extends the parent's entry by
     * the parent's own index.
     */
    private final Map<CIPObject, int[]> routes = new HashMap<CIPObject, int[]>();

    private final MoleculeGraph molecule;
    private final Collection<CIPStereoDescriptorIface> descriptors;
    /**
     * Filled once in initializeWithoutClone, indexed by atom. Ring walks compare these values to
     * find atoms whose two ring neighbours are equivalent.
     */
    private int[] grinv; // values of invariance sequence of nodes

    /**
     * Shared with the caller and changed in place: handleNotRingBonds clears the bit of every bond
     * outside the SSSR set.
     */
    private final BitSet ringDoubleBonds;
    /**
     * Filled as a side effect of getRingAtomIndexes, so it is complete only after the ring walks
     * in initializeWithoutClone have run.
     */
    private final BitSet ringAtoms = new BitSet();
    /**
     * Single bonds outside every SSSR ring whose two atoms both lie in rings and are not
     * stereo-active; getLigands may skip them when expanding.
     */
    private final BitSet removableBonds;
    /**
     * Ring atoms whose two ring neighbours have equal graph invariants, in an SSSR ring or in the
     * hull of a fused pair.
     */
    private final BitSet symmetricRingAtoms;
    private final BitSet stereoActiveAtoms = new BitSet();
    /**
     * Keyed by atom index and read whenever getRoot or next creates a node, so entries added later
     * do not reach nodes that already exist.
     */
    private final Map<Integer, TetrahedralStereoIUPACDescriptor> tetrahedralDescriptors = new HashMap<Integer, TetrahedralStereoIUPACDescriptor> ();
    private final Map<Integer, CisTransStereoIUPACDescriptor> cistransStereoDescriptors = new HashMap<Integer, CisTransStereoIUPACDescriptor> ();

    private final DigraphMolecule.DigraphMoleculeBuilder digraphMoleculeBuilder;
    private DigraphMolecule digraphMolecule;

    /**
     * The doubleBonds set is kept by reference and edited during initialization. The order of
     * steps matters: active atoms must be known before ring analysis, because removable bonds
     * exclude them. The builder is built only after all phantom atoms have been added.
     */
    public DigraphConstructor(MoleculeGraph molecule, Collection<CIPStereoDescriptorIface> descriptors, BitSet doubleBonds) {
        this.molecule = molecule;
        this.descriptors = descriptors;
        this.ringDoubleBonds = doubleBonds;
        this.symmetricRingAtoms = new BitSet(molecule.getAtomCount());
        this.removableBonds = new BitSet(molecule.getBondCount());

        this.digraphMoleculeBuilder = DigraphMolecule.builder(molecule);
        findActiveAtoms();
        initializeWithoutClone();
        this.digraphMolecule = digraphMoleculeBuilder.build();
    }

    private void findActiveAtoms() {
        for (CIPStereoDescriptorIface desc : descriptors) {
            for (StereoActivePart sp : desc.getStereoActiveParts()) {
                stereoActiveAtoms.set(sp.getStereoActiveAtom());
            }
        }
    }


    /**
     * Creates a new root node for the stereo-active atom, weighted by its atomic number. Its
     * ligands become children, each with route {root}. The ligand loop index is also used as a
     * position in the root atom's bond list: a double bond at that position flags the root as a
     * chiral sulfoxide, which getLigands later uses to drop a duplicate.
     */
    public CIPObject getRoot(final StereoActivePart sap) {
        int asa = sap.getStereoActiveAtom();
        CIPObject root = new CIPObject(asa);
        root.setTHDescriptor(tetrahedralDescriptors.get(asa));
        root.setCTDescriptor(cistransStereoDescriptors.get(asa));
        MolAtom asaAtom = molecule.getAtom(asa);
        root.setWeight(asaAtom.getAtno());
        setSymmetricRingInformation(root);
        int ligands[] = sap.getLigands();
        for (int i=0; i<ligands.length; ++i) {
            int index = ligands[i];
            CIPObject ligand = digraphMolecule.getObject(index);
            ligand.setTHDescriptor(tetrahedralDescriptors.get(index));
            ligand.setCTDescriptor(cistransStereoDescriptors.get(index));
            if (asaAtom.getBond(i).getBondType() == BondType.DOUBLE) {
                root.setChiralSulfoxide(true);
            }
            root.addChild(ligand);
            setDescriptors(ligand);
            setSymmetricRingInformation(ligand);

            routes.put(ligand, new int[] {asa});
        }
        return root;
    }

    /**
     * Needs an object that has a parent, since getLigands reads the parent's index. A phantom
     * object always answers false.
     */
    public boolean hasNext(CIPObject object) {
        return getLigands(object).length != 0;
    }

    /**
     * Expands a node once: if it already has children they are returned unchanged, so repeated
     * calls do not add duplicates or alter routes. A new ligand becomes a phantom when its atom
     * index already lies on the active node's route. Example: route(3) = {0}; expanding 3 gives
     * child 5 with route {0,3}; when 5 is expanded, ligand 0 is found in {0,3} and is marked
     * phantom, which closes the ring. The active node must already have a route entry.
     */
    public CIPObject[] next(CIPObject active) {
        CIPObject[] next;
        if (active.getChildCount() > 0) {
            next = active.getChildren();
        }
        else {
            CIPObject[] ligands = getLigands(active);
            if (ligands.length != 0) {
                next = new CIPObject[ligands.length];
                int cnt = 0;
                for (CIPObject ligand : ligands) {
                    int index = ligand.getIndex();
                    ligand.setTHDescriptor(tetrahedralDescriptors.get(index));
                    ligand.setCTDescriptor(cistransStereoDescriptors.get(index));
                    if (Ints.contains(routes.get(active), index)) {
                        ligand.setPhantom(true);
                    }
                    setDescriptors(ligand);
                    setSymmetricRingInformation(ligand);

                    routes.put(ligand, Ints.concat(routes.get(active), new int[] {active.getIndex()}));
                    active.addChild(ligand);
                    next[cnt++] = ligand;
                }
            }
            else {
                next = new CIPObject[0];
            }
        }
        return next;
    }

    /**
     * Drops the parent atom, the sulfoxide duplicate of the parent, ligands reached through a
     * detachable bond, and ordinary hydrogens. The result is trimmed to the number kept. The loop
     * position i is passed as a bond position, so digraph ligand order is assumed to follow the
     * atom's bond order.
     */
    private CIPObject[] getLigands(CIPObject active) {
        if (active.isPhantom()) {
            return new CIPObject[0];
        }
        int parentIndex = active.getParent().getIndex();
        int[] ligands = digraphMolecule.getLigands(active.getIndex());
        CIPObject[] ret = new CIPObject[ligands.length];
        int cnt = 0;
        for (int i=0; i<ligands.length; ++i) {
            int index = ligands[i];
            if (index != parentIndex && !isChiralSulfoxid(active, parentIndex, index)) {
                if (!isDetachablePart(active, i)) {
                    CIPObject ligand = digraphMolecule.getObject(index);
                    if (!isHydrogen(ligand)) {
                        ret[cnt++] = ligand;
                    }
                }
            }
        }
        return Arrays.copyOf(ret, cnt);
    }

    /**
     * True only when the parent node carries the chiral-sulfoxide flag, the ligand is a copy of
     * the parent atom (same original index), and isPhosphate accepts the parent.
     */
    private boolean isChiralSulfoxid(CIPObject active, int parentIndex, int index) {
        int originalIndex = digraphMolecule.getOriginalAtomIndex(index);
        return active.getParent().isChiralSulfoxide()
                && originalIndex == parentIndex
                && isPhosphate(parentIndex);
    }

    /**
     * Weight 1.0 with mass number 0 matches hydrogen without an isotope label; a labelled isotope
     * has a mass number and is kept.
     */
    private boolean isHydrogen(CIPObject active) {
        return active.getWeight() == 1.0 && active.getMassNo() == 0;
    }

    /**
     * The bond position is first range-checked against the atom's real neighbours in
     * isRemovableBond. The tree root must also be a symmetric ring atom, so that path is pruned
     * only in trees that start in such a ring.
     */
    private boolean isDetachablePart(CIPObject active, int index) {
        int atom = active.getIndex();
        return isRemovableBond(atom, index)
                && symmetricRingAtoms.get(atom) && symmetricRingAtoms.get(getRoot(active).getIndex());
    }

    /*
     * false for a phosphorus atom having a double bond that is marked
     * in the ring double bond set, true otherwise
     */
    private boolean isPhosphate(int index) {
        // Indices at or beyond the atom count belong to phantom atoms added by the builder, and
        // they are rejected here before molecule.getAtom is called.
        if (index >= molecule.getAtomCount()) {
            return false;
        }
        boolean ret = true;
        MolAtom atom = molecule.getAtom(index);
        if (atom.getAtno() == 15) {
            for (MolBond bond : atom.bonds()) {
                if (bond.getBondType() == BondType.DOUBLE) {
                    if (ringDoubleBonds.get(molecule.indexOf(bond))) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Phantom copies never get descriptors. The break only leaves the inner loop, so setDescriptor
     * is called once for every descriptor that names this atom as stereo-active.
     */
    private void setDescriptors(CIPObject obj) {
        if (!obj.isPhantom()) {
            for (CIPStereoDescriptorIface desc : descriptors) {
                for (StereoActivePart actPart : desc.getStereoActiveParts()) {
                    if (actPart.getStereoActiveAtom() == obj.getIndex()) {
                        obj.setDescriptor(desc);
                        break;
                    }
                }
            }
        }
    }

    private void setSymmetricRingInformation(CIPObject obj) {
        if (symmetricRingAtoms.get(obj.getIndex())) {
            obj.setSymmtericRingObject(true);
        }
    }

    /**
     * Same steps as constructAuxiliaryDigraph, but an interruption is rethrown wrapped in a
     * RuntimeException, so callers need not declare InterruptedException.
     */
    public static CIPObject constructAuxiliary(final DigraphConstructor dc, CIPObject active) {
        CIPObject root = getRoot(active);
        try {
            constructDiGraph(dc, root);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        CIPObject newRoot = new CIPObject(active);

        cloneChild(newRoot, active);
        cloneParent(newRoot, active);

        return newRoot;
    }

    /**
     * Fully expands the tree that contains active, starting from its root. It then copies the tree
     * into a new one rooted at a copy of active: descendants are copied as children, and the
     * parent chain is turned into a child chain.
     */
    public static CIPObject constructAuxiliaryDigraph(DigraphConstructor dc, CIPObject active) throws InterruptedException {
        CIPObject root = getRoot(active);

        constructDiGraph(dc, root);

        CIPObject newRoot = new CIPObject(active);

        cloneChild(newRoot, active);
        cloneParent(newRoot, active);

        return newRoot;
    }

    private static CIPObject getRoot(CIPObject active) {
        CIPObject p = active.getParent();
        CIPObject root = active;
        while (p != null) {
            root = p;
            p = p.getParent();
        }
        return root;
    }

    /**
     * Expansion starts at the root's children, because the root has no parent and no route entry,
     * and next and getLigands read both.
     */
    private static void constructDiGraph(DigraphConstructor dc, CIPObject root) throws InterruptedException {
        for (CIPObject child : root.getChildren()) {
            next(dc, child);
        }
    }

    /**
     * The interrupt flag is checked at every node, so a long recursive expansion can be cancelled
     * between nodes. Recursion ends at nodes that return no children, including every phantom.
     */
    private static void next(DigraphConstructor dc, CIPObject root) throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Thread is interrupted");
        }
        CIPObject[] children = dc.next(root);
        for (CIPObject child : children) {
            next(dc, child);
        }
    }

    private static void cloneChild(CIPObject newRoot, CIPObject object) {
        for (CIPObject child : object.getChildren()) {
            CIPObject newObject = new CIPObject(child);
            newRoot.addChild(newObject);
            newObject.setParent(newRoot);
            cloneChild(newObject, child);
        }
    }

    /**
     * Copies every child of object except active, which is the node being re-rooted from, so it is
     * not duplicated under its own former parent.
     */
    private static void cloneChild(CIPObject newRoot, CIPObject object, CIPObject active) {
        for (CIPObject child : object.getChildren()) {
            if (child != active) {
                CIPObject newObject = new CIPObject(child);
                newRoot.addChild(newObject);
                newObject.setParent(newRoot);
                cloneChild(newObject, child);
            }
        }
    }

    /**
     * Re-roots upward: the parent becomes a child of the new node, takes a copy of its other
     * children, and then recursion continues with the grandparent beneath it.
     */
    private static void cloneParent(CIPObject newRoot, CIPObject object) {
        CIPObject parent = object.getParent();
        if (parent != null) {
            CIPObject newObject = new CIPObject(parent);
            newRoot.addChild(newObject);
            newObject.setParent(newRoot);
            cloneChild(newObject, parent, object);
            cloneParent(newObject, parent);
        }
    }

    /**
     * The valence check runs once and is then switched off on the molecule for good. The later
     * steps depend on each other: the ring walks fill ringAtoms, which handleNotRingBonds needs.
     * Unfused rings are set up before fused ones, and the fused flags stop any ring from being set
     * up twice.
     */
    private void initializeWithoutClone() {
        this.grinv = new int[molecule.getAtomCount()];
        molecule.getGrinv(this.grinv, 0);

        int[][] rings = molecule.getSSSRBonds();
        molecule.valenceCheck();
        molecule.setValenceCheckEnabled(false);

        int[][] ringsAtoms = new int[rings.length][];
        // Despite its name, this is indexed by bond and lists the SSSR rings that contain each
        // bond; it starts with an empty array for every bond.
        int[][] atomsToBonds = new int[molecule.getBondCount()][0];
        fillRingAtomsAndFusedBonds(rings, ringsAtoms, atomsToBonds);

        /*
         * Get fused rings
         */
        BitSet fused = new BitSet();
        List<BitSet> fusedRings = new ArrayList<BitSet>();
        // Only ring pairs sharing exactly one bond are marked fused and given a hull. Rings
        // sharing more than one bond stay unfused and are set up one by one.
        fillFusedRingBitSets(molecule.getSSSRBondsAsBitSet(), fused, fusedRings);

        int[][] ringsFusedHullTemp = getFusedRingHullBonds(fusedRings);

        fillSymmetricRingAtoms(rings, ringsAtoms, ringsFusedHullTemp);

        handleNotRingBonds(molecule.getSSSRBondSet());

        /*
         * initialization of unfused ring systems: all fused rings
         * has set bit in the fused BitSet
         */
        for (int i=0; i<rings.length; ++i) {
            if (!fused.get(i)) {
                initRings(rings[i], ringsAtoms[i]);
            }
        }

        /*
         * initialization of fused, single and double connected ring systems
         */
        handleFusedInDigraph(rings, ringsAtoms, atomsToBonds, fused);
    }

    /**
     * Atom j counts as symmetric when invariants at j-1 and j+1 (wrapping around) are equal.
     * Example: invs = {5,3,4,3,5,2}; at j=2 the neighbours give 3 and 3, so it is set; at j=0 they
     * give 3 and 2, so it is not. The invariant walk and getRingAtomIndexes start at the same atom
     * and follow the same direction, so position j names the same atom in both arrays.
     */
    private void fillSymmetricRingAtoms(int[][] rings, int[][] ringsAtoms, int[][] ringsFusedHullTemp) {
        for (int i=0; i<rings.length; ++i) {
            int[] ring = rings[i];
            int[] invs = getRingGraphInvariants(ring);
            int size = invs.length;
            for (int j=0; j<size; ++j) {
                if (invs[(j+1)%size] == invs[(j+size-1)%size]) {
                    int[] ringAtoms = ringsAtoms[i];
                    symmetricRingAtoms.set(ringAtoms[j]);
                }
            }
        }

        for (int[] ring : ringsFusedHullTemp) {
            int[] invs = getRingGraphInvariants(ring);
            int size = invs.length;
            for (int j=0; j<size; ++j) {
                if (invs[(j+1)%size] == invs[(j+size-1)%size]) {
                    int[] ringAtoms = getRingAtomIndexes(ring);
                    symmetricRingAtoms.set(ringAtoms[j]);
                }
            }
        }
    }


    /**
     * The set passed in holds the SSSR bonds, so this body runs only for bonds outside every ring.
     * Such a bond loses its ringDoubleBonds bit and gets ordinary duplicate phantoms if it is a
     * double or triple bond.
     */
    private void handleNotRingBonds(final BitSet notRings) {
        for (int i=0; i<molecule.getBondCount(); ++i) {
            if (!notRings.get(i)) {
                MolBond bond = molecule.getBond(i);
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                int index1 = molecule.indexOf(atom1);
                int index2 = molecule.indexOf(atom2);

                if (ringAtoms.get(index1) && ringAtoms.get(index2)) {
                    if (!stereoActiveAtoms.get(index1) && !stereoActiveAtoms.get(index2)) {
                        if (bond.getType() == 1) {
                            removableBonds.set(i);
                        }
                    }
                }

                ringDoubleBonds.clear(i);
                initBond(molecule.getBond(i));
            }
        }
    }

    /**
     * Only the first two rings listed for each shared bond are passed to initFusedRings. Rings
     * already set up have their fused bit cleared, so a ring that meets several others is not set
     * up again.
     */
    private void handleFusedInDigraph(int[][] rings, int[][] ringsAtoms, int[][] atomsToBonds, BitSet fused) {
        if (!fused.isEmpty()) {
            for (int i=0; i<atomsToBonds.length; ++i) {
                if (atomsToBonds[i].length > 1) {
                    initFusedRings(rings, ringsAtoms, atomsToBonds, i, fused);
                }
            }

            /*
             * non-single bonds shared by more than two rings: the phantom atoms
             * of their atoms are replaced by those of the bond itself
             */
            for (int i=0; i<atomsToBonds.length; ++i) {
                if (atomsToBonds[i].length > 2) {
                    if (molecule.getBond(i).getType() != 1) {
                        digraphMoleculeBuilder.removeConnectedPhantomAtoms(molecule.indexOf(molecule.getBond(i).getAtom1()));
                        digraphMoleculeBuilder.removeConnectedPhantomAtoms(molecule.indexOf(molecule.getBond(i).getAtom2()));

                        addPhantomAtom(molecule.getBond(i));
                    }
                }
            }
        }
    }

    /**
     * Turns each hull bit set into an ascending array of bond indices, the form the ring walks
     * expect.
     */
    private int[][] getFusedRingHullBonds(List<BitSet> fusedRings) {
        int[][] ringsFusedHullTemp = new int[fusedRings.size()][];
        for (int i=0; i<fusedRings.size(); ++i) {
            BitSet fr = fusedRings.get(i);
            ringsFusedHullTemp[i] = new int[fr.cardinality()];
            for (int b=0, k=fr.nextSetBit(0); k>=0; k=fr.nextSetBit(k+1)) {
                ringsFusedHullTemp[i][b++] = k;
            }
        }
        return ringsFusedHullTemp;
    }

    private void fillRingAtomsAndFusedBonds(int[][] rings, int[][] ringsAtoms, int[][] atomsToBonds) {
        for (int i=0; i<rings.length; ++i) {
            ringsAtoms[i] = getRingAtomIndexes(rings[i]);

            /*
             * fill reverse information: for each bond, the rings containing it
             */
            for (int j=0; j<rings[i].length; ++j) {
                atomsToBonds[rings[i][j]] = Ints.concat(atomsToBonds[rings[i][j]], new int[]{i});
            }
        }
    }

    /**
     * For two rings sharing one bond, the XOR of their bond sets is the outer hull with the shared
     * bond removed. Example: {1,2,3,4,5,6} and {6,7,8,9,10} share {6}, so the hull is
     * {1..5,7..10}, nine bonds forming one cycle.
     */
    private void fillFusedRingBitSets(BitSet[] bonds, BitSet fused, List<BitSet> fusedRings) {
        for (int i=0; i<bonds.length; ++i) {
            for (int j=i+1; j<bonds.length; ++j) {
                if (bonds[i].intersects(bonds[j])) {
                    BitSet and = new BitSet();
                    and.or(bonds[i]);
                    and.and(bonds[j]);
                    if (and.cardinality() == 1) {
                        BitSet st = new BitSet();
                        st.or(bonds[i]);
                        st.xor(bonds[j]);
                        fusedRings.add(st);
                        fused.set(i);
                        fused.set(j);
                    }
                }
            }
        }
    }

    /**
     * Walks the cycle from atom1 of the first listed bond, each time leaving an atom by the ring
     * bond it did not arrive on. This needs each atom to have exactly two bonds in the given set.
     */
    private int[] getRingGraphInvariants(int[] ring) {
        int[] indexes = new int[ring.length];
        MolAtom firstAtom = molecule.getBond(ring[0]).getAtom1();
        indexes[0] = grinv[molecule.indexOf(firstAtom)];
        MolAtom active = firstAtom;
        int bond = getBondIndexes(active, ring)[0];
        for (int i=1; i<indexes.length; ) {
            active = molecule.getBond(bond).getOtherAtom(active);
            indexes[i++] = grinv[molecule.indexOf(active)];

            int[] twoBonds = getBondIndexes(active, ring);
            if (twoBonds[0] == bond) {
                bond = twoBonds[1];
            }
            else {
                bond = twoBonds[0];
            }
        }
        return indexes;
    }

    /**
     * Aromatic rings give every atom except the two fusion atoms a phantom weighted from that
     * ring. Non-aromatic rings get bond duplicates for all bonds but the shared one. The shared
     * bond is handled last: its atoms lose earlier phantoms and get new ones weighted from all
     * neighbours (both aromatic), from the aromatic ring only (mixed), or bond duplicates if it is
     * not single (both saturated).
     */
    private void initFusedRings(int[][] rings, int[][] ringAtoms, int[][] atomsToBonds, int bond, BitSet fused) {
        int ring1 = atomsToBonds[bond][0];
        int ring2 = atomsToBonds[bond][1];
        if (isAromatic(rings[ring1]) && isAromatic(rings[ring2])) {
            MolBond mb = molecule.getBond(bond);
            MolAtom atom1 = mb.getAtom1();
            MolAtom atom2 = mb.getAtom2();

            initFusedAromaticRingPart(rings, ringAtoms, new int[]{ring1, ring2},
                    molecule.indexOf(atom1), molecule.indexOf(atom2), fused);

            initFusedAromaticBond(mb);
        }
        else if (!isAromatic(rings[ring1]) && !isAromatic(rings[ring2])) {
            initFusedSaturatedRingPart(rings, bond, fused, new int[]{ring1, ring2});

            initFusedSaturatedBond(bond);
        }
        else if (isAromatic(rings[ring1])) {
            MolBond mb = molecule.getBond(bond);
            MolAtom atom1 = mb.getAtom1();
            MolAtom atom2 = mb.getAtom2();

            initFusedAromaticRingPart(rings, ringAtoms, new int[]{ring1},
                    molecule.indexOf(atom1), molecule.indexOf(atom2), fused);

            initFusedSaturatedRingPart(rings, bond, fused, new int[]{ring2});

            initFusedAromaticBond(mb, rings[ring1]);
        }
        else if (isAromatic(rings[ring2])) {
            MolBond mb = molecule.getBond(bond);
            MolAtom atom1 = mb.getAtom1();
            MolAtom atom2 = mb.getAtom2();

            initFusedAromaticRingPart(rings, ringAtoms, new int[]{ring2},
                    molecule.indexOf(atom1), molecule.indexOf(atom2), fused);

            initFusedSaturatedRingPart(rings, bond, fused, new int[]{ring1});

            initFusedAromaticBond(mb, rings[ring2]);
        }
        else {
            if (fused.get(ring1)) {
                initRings(rings[ring1], ringAtoms[ring1]);
                fused.set(ring1, false);
            }
            if (fused.get(ring2)) {
                initRings(rings[ring2], ringAtoms[ring2]);
                fused.set(ring2, false);
            }
        }
    }

    private void initFusedSaturatedBond(int bond) {
        MolBond fusedBond = molecule.getBond(bond);
        // A single fusion bond needs no duplicates. Otherwise, any phantoms already on its atoms
        // are removed first, so that the bond duplicates replace them rather than add to them.
        if (fusedBond.getType() != BondType.SINGLE.ordinal()) {

            digraphMoleculeBuilder.removeConnectedPhantomAtoms(molecule.indexOf(fusedBond.getAtom1()));
            digraphMoleculeBuilder.removeConnectedPhantomAtoms(molecule.indexOf(fusedBond.getAtom2()));

            initBond(fusedBond);
        }
    }

    private void initFusedSaturatedRingPart(int[][] rings, int bond, BitSet fused, int[] patr) {
        for (int ring : patr) {
            if (fused.get(ring)) {
                for (int b : rings[ring]) {
                    if (b != bond) {
                        MolBond mb = molecule.getBond(b);
                        initBond(mb);
                    }
                }
                fused.set(ring, false);
            }
        }
    }

    /**
     * Removing first means each fusion atom ends up with exactly one phantom from this step, even
     * if an earlier ring already gave it one.
     */
    private void initFusedAromaticBond(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();

        digraphMoleculeBuilder.removeConnectedPhantomAtoms(molecule.indexOf(atom1));
        digraphMoleculeBuilder.removeConnectedPhantomAtoms(molecule.indexOf(atom2));

        digraphMoleculeBuilder.addPhantomAtom(molecule.indexOf(atom1), getWeight(atom1));
        digraphMoleculeBuilder.addPhantomAtom(molecule.indexOf(atom2), getWeight(atom2));
    }

    private void initFusedAromaticBond(MolBond bond, int[] ring) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();

        digraphMoleculeBuilder.removeConnectedPhantomAtoms(molecule.indexOf(atom1));
        digraphMoleculeBuilder.removeConnectedPhantomAtoms(molecule.indexOf(atom2));

        digraphMoleculeBuilder.addPhantomAtom(molecule.indexOf(atom1), getWeight(ring, atom1));
        digraphMoleculeBuilder.addPhantomAtom(molecule.indexOf(atom2), getWeight(ring, atom2));
    }

    /**
     * The fused bit of each ring is cleared even when it was already clear, which marks the ring
     * as handled for later shared bonds.
     */
    private void initFusedAromaticRingPart(int[][] rings, int[][] ringsAtoms, int[] fused, int index1, int index2, BitSet fusedRings) {
        for (int ring : fused) {
            if (fusedRings.get(ring)) {
                for (int index : ringsAtoms[ring]) {
                    if (index != index1 && index != index2) {
                        MolAtom atom = molecule.getAtom(index);
                        double weight = getWeight(rings[ring], atom);
                        addPhantomAtom(atom, weight);
                    }
                }
            }
            fusedRings.set(ring, false);
        }
    }

    /**
     * Handles aromatic rings by size. Six-membered rings give each atom the mean of its two ring
     * neighbours. Three- and seven-membered rings with a +1 charge, and five-membered rings with a
     * -1 charge, give every atom one shared ring average. Other aromatic sizes get no phantoms.
     * Non-aromatic rings get bond duplicates.
     */
    private void initRings(int[] rings, int[] ringsAtoms) {
        if (isAromatic(rings)) {
            int ringSize = rings.length;
            switch (ringSize) {
            case 6:
                initNeighborWeight(rings, ringsAtoms);
                break;
            case 3:
            case 7:
                if (hasPositiveCharge(rings)) {
                    initRingWeight(rings, ringsAtoms);
                }
                else {
                    initNeighborWeight(rings, ringsAtoms);
                }
                break;
            case 5:
                if (hasNegativeCharge(rings)) {
                    initRingWeight(rings, ringsAtoms);
                }
                else {
                    initNeighborWeight(rings, ringsAtoms);
                }
                break;
            }
        }
        else {
            for (int index : rings) {
                MolBond bond = molecule.getBond(index);
                initBond(bond);
            }
        }
    }

    /**
     * Every atom of a charged aromatic ring gets the same weight, computed once for the whole
     * ring.
     */
    private void initRingWeight(int[] rings, int[] ringAtoms) {
        double weight = getWeight(ringAtoms, rings);
        for (int index : ringAtoms) {
            MolAtom atom = molecule.getAtom(index);
            addPhantomAtom(atom, weight);
        }
    }

    private void initNeighborWeight(int[] rings, int[] ringAtoms) {
        for (int index : ringAtoms) {
            MolAtom atom = molecule.getAtom(index);
            double weight = getWeight(rings, atom);
            addPhantomAtom(atom, weight);
        }
    }

    /**
     * The missing break is needed: a triple bond falls through into the double case and gets two
     * duplicate pairs, a double bond gets one, and any other type gets none.
     */
    private void initBond(MolBond bond) {
        BondType type = BondType.convertToBondType(bond.getType());
        switch (type) {
        case TRIPLE:
            addPhantomAtom(bond);
        case DOUBLE:
            addPhantomAtom(bond);
        }
    }

    /**
     * Each end receives a phantom for the atom at the other end, carrying that atom's atomic
     * number, so both directions of the bond are duplicated.
     */
    private void addPhantomAtom(MolBond bond) {
        digraphMoleculeBuilder.addPhantomAtom(molecule.indexOf(bond.getAtom2()),
                molecule.indexOf(bond.getAtom1()), bond.getAtom1().getAtno());
        digraphMoleculeBuilder.addPhantomAtom(molecule.indexOf(bond.getAtom1()),
                molecule.indexOf(bond.getAtom2()), bond.getAtom2().getAtno());
    }

    private void addPhantomAtom(MolAtom atom, double weight) {
        digraphMoleculeBuilder.addPhantomAtom(molecule.indexOf(atom), weight);
    }

    /**
     * Mean atomic number over all neighbours. Example: a fusion carbon in naphthalene has three
     * carbon neighbours, (6+6+6)/3 = 6.0.
     */
    private double getWeight(MolAtom atom) {
        double weight = 0.0;
        for (MolBond bond : atom.bonds()) {
            weight += bond.getOtherAtom(atom).getAtno();
        }
        return weight / atom.getBondCount();
    }

    /**
     * Sums the atomic numbers of ring atoms that touch at least one bond marked in
     * ringDoubleBonds, then divides by the ring size. Example: five carbons of which four touch a
     * marked bond give 24/5 = 4.8; if all five do, 30/5 = 6.0.
     */
    private double getWeight(int[] ringsAtoms, int[] rings) {
        double weight = 0.0;
        for (int index : ringsAtoms) {
            MolAtom atom = molecule.getAtom(index);
            int[] bondIndexes = getBondIndexes(molecule, atom, rings);
            if (ringDoubleBonds.get(molecule.indexOf(atom.getBond(bondIndexes[0]))) ||
                    ringDoubleBonds.get(molecule.indexOf(atom.getBond(bondIndexes[1])))) {
                weight += atom.getAtno();
            }
        }
        return weight / ringsAtoms.length;
    }

    /**
     * Mean of the two ring neighbours' atomic numbers. Example: a pyridine carbon next to nitrogen
     * gives (7+6)/2 = 6.5. An atom with only two bonds uses both ligands directly, with no ring
     * lookup.
     */
    private double getWeight(int[] rings, MolAtom atom) {
        /*
         * if there is only two ligands (1,3 - disposition atoms)
         */
        double weight;
        if (atom.getBondCount() == 2) {
            weight = (atom.getLigand(0).getAtno()+atom.getLigand(1).getAtno())/2.0;
        }
        else {
            int[] bondIndexes = getBondIndexes(molecule, atom, rings);
            weight = (atom.getLigand(bondIndexes[0]).getAtno() +
                    atom.getLigand(bondIndexes[1]).getAtno())/2.0;
        }
        return weight;
    }

    /**
     * Returns positions in the atom's bond list, for getLigand and getBond. The other overload
     * returns molecule bond indices. Both keep at most two matches, and unused slots stay 0.
     */
    private int[] getBondIndexes(MoleculeGraph molecule, MolAtom atom, int[] ring) {
        int[] rc = new int[2];
        int cnt = 0;
        for (int i=0; i<atom.getBondCount(); ++i) {
            int b = molecule.indexOf(atom.getBond(i));
            if (Ints.contains(ring, b)) {
                rc[cnt++] = i;
            }
        }
        return rc;
    }

    private int[] getBondIndexes(MolAtom atom, int[] ring) {
        int[] rc = new int[2];
        int cnt = 0;
        for (int i=0; i<atom.getBondCount(); ++i) {
            int b = molecule.indexOf(atom.getBond(i));
            if (Ints.contains(ring, b)) {
                rc[cnt++] = b;
            }
        }
        return rc;
    }

    /**
     * Uses the same walk as getRingGraphInvariants, so both results line up by position. It also
     * records every visited atom in ringAtoms, which is how that set gets filled.
     */
    private int[] getRingAtomIndexes(int[] ring) {
        int[] indexes = new int[ring.length];
        MolAtom firstAtom = molecule.getBond(ring[0]).getAtom1();
        indexes[0] = molecule.indexOf(firstAtom);
        ringAtoms.set(indexes[0]);
        MolAtom active = firstAtom;
        int bond = getBondIndexes(active, ring)[0];
        for (int i=1; i<indexes.length; ) {
            active = molecule.getBond(bond).getOtherAtom(active);
            int index = molecule.indexOf(active);
            indexes[i++] = index;
            ringAtoms.set(index);

            int[] twoBonds = getBondIndexes(active, ring);
            if (twoBonds[0] == bond) {
                bond = twoBonds[1];
            }
            else {
                bond = twoBonds[0];
            }
        }
        return indexes;
    }

    /**
     * Only a charge of exactly -1 counts; the test runs over both atoms of every ring bond, so
     * each atom is tested twice.
     */
    private boolean hasNegativeCharge(int[] bondIndexes) {
        for (int index : bondIndexes) {
            MolBond bond = molecule.getBond(index);
            if (bond.getAtom1().getCharge() == -1 || bond.getAtom2().getCharge() == -1) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPositiveCharge(int[] bondIndexes) {
        for (int index : bondIndexes) {
            MolBond bond = molecule.getBond(index);
            if (bond.getAtom1().getCharge() == 1 || bond.getAtom2().getCharge() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A ring is aromatic only if every bond has type 4; an empty bond array counts as aromatic.
     */
    private boolean isAromatic(int[] rings) {
        boolean aromatic = true;
        for (int i : rings) {
            aromatic &= molecule.getBond(i).getType() == 4;
        }
        return aromatic;
    }

    private boolean isRemovableBond(int atom, int bond) {
        assert atom < molecule.getAtomCount();
        // The position is checked against the atom's row in the connection table before getBond is
        // called. Digraph ligand positions beyond the real neighbours, which are phantoms,
        // therefore return false.
        return bond < molecule.getCtab()[atom].length
                    && removableBonds.get(molecule.indexOf(molecule.getAtom(atom).getBond(bond)));
    }

    /**
     * Must be called before getRoot or next create the node for this atom, because the descriptor
     * is copied onto nodes only when they are created.
     */
    public void setTetrahedral(int atomIndex, TetrahedralStereoIUPACDescriptor tsd) {
        tetrahedralDescriptors.put(atomIndex, tsd);
    }

    public void setCisTrans(int atomIndex, CisTransStereoIUPACDescriptor cts) {
        cistransStereoDescriptors.put(atomIndex, cts);
    }

    public MoleculeGraph getMolecule() {
        return molecule;
    }

}
