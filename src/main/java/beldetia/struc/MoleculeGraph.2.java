package beldetia.struc;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.spi.HydrogenizeIface;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.BondTable;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.gearch.MoleculeGraphGearch;

import com.beldetia.common.annotations.PublicAPI;
import java.io.Serializable;

/**
 * MoleculeGraph class implements a chemical graph with a molecule-specific properties and add-on.
 *
 */
@PublicAPI
public class MoleculeGraph implements MoleculeForBuilder, Incomplecule, MTransformable, StereoConstants, Serializable, MoleculeWithValence<MolAtom> {

    /** parent molecule containing the connection table */
    protected transient MoleculeGraph parentGraph;

    /** nodes (atoms) */
    protected transient MolAtom[] theAtoms;

    /** number of atom nodes */
    protected transient int atomCount;

    /** edges (bonds) */
    protected transient MolBond[] theBonds;

    /** number of bonds */
    protected transient int bondCount;

    /** checkcode counter for GRINV / GGINV */
    protected transient long grinvCC;

    /** checkcode counter for topological changes (for external use) */
    transient long grTopologyCC;

    /** connection table */
    protected transient int[][] ctab;

    /**  Bond table */
    protected transient BondTable btab;

    /**
     * Gearch is the general graph search engine
     */
    public transient MoleculeGraphGearch gearch;

    /** whether any atom of the graph may hold bicyclo stereo information */
    boolean hasBicycloStereo;

    ////////////////////////////////////////////////////////////////////////////
    //                        modification of graph topology
    ////////////////////////////////////////////////////////////////////////////

    private void removeAtom00(int i, int cleanupFlags) {
        // Removes atom i from the atom array, detaches it from this graph if this graph owns it,
        // then removes its bonds. Flag 0x80 is passed on to every removeBond call, and bicyclo
        // stereo is recalculated once at the end only when the caller set that flag.
        MolAtom a = theAtoms[i];
        MolBond[] v = a.theBonds;
        // Shift the later atoms down by one. Example: with 5 atoms and i = 1, atomCount becomes 4,
        // slots 2..4 move to 1..3, and slot 4 is cleared.
        atomCount--;
        for (int j = i + 1; j <= atomCount; j++) {
            theAtoms[j - 1] = theAtoms[j];
        }
        theAtoms[atomCount] = null;
        // Only an atom owned by this graph is detached. An atom that belongs to a different parent
        // keeps its parent and index.
        if (a.getParent() == this) {
            removeAtomFromAllBicycloStereo(a);
            a.parentGraph = null;
            a.index = 0;

        }
        // Atoms that moved down one slot get their cached index decremented, but only when this
        // graph owns them. This loop starts at atomCount - 1 and stops at i, so the last shifted
        // atom is the first one adjusted.
        for (int j = atomCount - 1; j >= i; j--) {
            MolAtom aa = getAtom(j);
            if (aa != null && aa.getParent() == this) {
                aa.index--;
            }
        }
        // The bonds are removed backwards because removeBond shrinks the atom's bond list. The
        // array v was taken before removal starts, so entries stay reachable while the count
        // drops.
        for (int j = a.bondCount - 1; j >= 0; j--) {
            removeBond(v[j], cleanupFlags | 0x80);
        }
        // Atom indices have shifted, so any cached connection table, bond table or search result
        // is now stale.
        resetCtab();

        if (hasBicycloStereo && (cleanupFlags & 0x80) != 0) {
            recalculateBicycloStereoRelatedInfo();
        }
    }

    /**
     * Removes atom a from every bicyclo stereo descriptor, then recomputes hasBicycloStereo from
     * the atoms that remain. The flag drops to false when no atom still holds bicyclo stereo.
     */
    private void removeAtomFromAllBicycloStereo(MolAtom a) {
        if (hasBicycloStereo) {
            hasBicycloStereo = false;
            for (int i = 0; i < atomCount; i++) {
                if (theAtoms[i] != null) {
                    theAtoms[i].removeBicycloStereoContainingAtom(a);
                    hasBicycloStereo = hasBicycloStereo || (theAtoms[i].getBicycloStereo() != null);
                }
            }
        }
    }

    /**
     * Puts atom into slot i. The replaced atom loses this graph as its parent, and if this graph
     * owned it, it is also removed from the parent document. If the old atom still occurs at
     * another index afterwards, it is re-attached to this graph.
     */
    protected void setAtom0(int i, MolAtom atom) {
        MolAtom old = getAtom(i);
        MoleculeGraph p = old != null ? old.getParent() : null;
        // Old is detached before replaceNullWithAtom runs. Its earlier parent was saved in p, so
        // the document check below still knows whether this graph owned it.
        if (old != atom && old != null && old.getParent() == this) {
            old.parentGraph = null;
        }
        replaceNullWithAtom(i, atom);
        if (p == this && atom != old) {
            MDocument doc = getParentDocument();
            if (doc != null) {
                doc.removeAtom(old, 0);
            }
        }
        // An atom stored at more than one index must keep this graph as its parent. Otherwise its
        // remaining slot would belong to a graph it no longer points to.
        if (old != null && indexOf(old) != -1) {
            old.parentGraph = this;
        }
    }

    /**
     * Sets a bond at a given index in the array. <p/>
     *
     * This method will not take care that the replaced bond has an old or not
     * up-to-date SetSeq. Therefore the SetSeq should be set all the time when
     * the method is used.
     *
     * @deprecated
     *
     * @param i the index of the new bond
     * @param b the bond to be set
     *
     * @see beldetia.struc.MoleculeGraph#setAtomSetSeqs
     * @see beldetia.struc.MoleculeGraph#setBondSetSeqs
     */
    @Deprecated
    public void setBond(int i, MolBond b) {
        // The implicit hydrogen counts are saved here and restored at the end. Re-adding bonds and
        // running the valence check could otherwise change them.
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int h1 = a1.getNonQueryImplicitHcount();
        int h2 = a2.getNonQueryImplicitHcount();
        MolBond old = theBonds[i];
        // A different but equal bond object takes over old's entries in the atoms' bond lists.
        // This keeps the atoms from pointing at a bond that is no longer in the bond array.
        if (b != old && b.equals(old)) {
            for (int j = 0; j < atomCount; j++) {
                MolAtom a = theAtoms[j];
                for (int k = 0; k < a.getBondCount(); k++) {
                    if (a.getBond(k) == old) {
                        a.theBonds[k] = b;
                        break;
                    }
                }
            }
        }
        theBonds[i] = b;
        b.setParent(this);
        b.setIndex(i);
        // If old still occurs elsewhere in the bond array, its index is set to that position so it
        // stays consistent.
        for (int j = 0; j < bondCount; j++) {
            if (theBonds[j] == old) {
                old.setIndex(j);
                break;
            }
        }
        // add returns true when the atom wants a valence check after the new bond is attached.
        boolean valenceCheck = b.getAtom1().add(b);
        if (valenceCheck) {
            b.getAtom1().valenceCheck();
        }
        valenceCheck = b.getAtom2().add(b);
        if (valenceCheck) {
            b.getAtom2().valenceCheck();
        }
        resetCtab();
        a1.setNonQueryImplicitHcount(h1);
        a2.setNonQueryImplicitHcount(h2);
    }


    /**
     * Replaces a bond with another one in the graph.
     * Nothing happens if the old bond is not in the graph.
     *
     * @param oldb the bond to be replaced
     * @param newb the new bond
     * @deprecated
     */
    @Deprecated
    public void replaceBond(MolBond oldb, MolBond newb) {
        // indexOf returns a negative value when oldb is absent, and in that case nothing is
        // changed.
        int i = indexOf(oldb);
        if (i >= 0) {
            setBond(i, newb);
        }
    }

    /**
     * Sets atom-SetSeqs for all atoms in this and in the ctab-parents.
     * Goes on recursively in the ctab already involving graph.
     */
    public final void setAtomSetSeqs(int id) {
        // Works on the graph union, so the atoms of the parent connection tables are also covered.
        // The id is written to every atom there.
        MoleculeGraph u = getGraphUnion();
        for (int i = u.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = u.getAtom(i);
            a.setSetSeq(id);
        }
    }


    /**
     * Sets bond-SetSeqs for all bonds in this and in the ctab-parents.
     * Goes on recursively in the ctab already involving graph.
     */
    public final void setBondSetSeqs(int id) {
        MoleculeGraph u = getGraphUnion();
        for (int i = u.getBondCount() - 1; i >= 0; i--) {
            MolBond b = u.getBond(i);
            b.setSetSeq(id);
        }
    }
    ////////////////////////////////////////////////////////////////////////////
    //                                 GRINV
    ////////////////////////////////////////////////////////////////////////////

    /**
     * creates a canonical identifier (GRINV) for the chemical graph.
     * @param gi an array of at least getAtomCount() integers;
     *        gi[i] will be the canonical index for the i-th atom (gi[i]-th
     *        atom is the index-th one).
     * @return the identifier for the chemical graph
     */
    public int getGrinv(int[] gi) {
        // The search engine is created lazily on the first GRINV request.
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getGrinv(gi, gearch.getGrinvOptions());
    }

    /**
     * creates a canonical identifier (GRINV) for the chemical graph.
     * @deprecated use getGrinv(int[],int) instead
     * @param gi an array of at least getAtomCount() integers;
     *        gi[i] will be the canonical index for the i-th atom (gi[i]-th
     *        atom is the index-th one).
     * @param uniqueFlag if true, then the resulting GRINV for isotonoucly
     *        identical structures is not state dependent, even in the case of background
     *        symmetry.
     * @return the identifier for the chemical graph
     */
    @Deprecated
    public int getGrinv(int[] gi, boolean uniqueFlag) {
        // true maps to option value 4 and false to 0.
        return getGrinv(gi, uniqueFlag ? 4 : 0);
    }

    /**
     * creates a canonical identifier (GRINV) for the chemical graph.
     * @param gi an array of at least <CODE>getAtomCount()</CODE> integers;
     *        gi[i] will be the canonical index for the i-th atom (gi[i]-th
     *        atom is the index-th one).
     * @param options the GRINV calculation options
     * @return the identifier for the chemical graph
     */
    public int getGrinv(int[] gi, int options) {
        int r;
        if (gearch == null) {
            regenGearch();
        }
        r = gearch.getGrinv(gi, options);

        return r;
    }

    /**
     * The method calculates and returns GRINV value of the
     * incoming structure, from which all <code>M:H</code>
     * elements are dehydrogenized during the method call.
     * The array elements at the <code>M:H</code> atoms' indices are
     * filled with constant -1. <p>
     *
     * The structure is not changed during the method call.
     *
     * @param gi the array of the indices
     */
    public int calcDehydrogenizedGrinv(int[] gi) {
        // Hydrogen atoms with mass number 0 are left out. Every other atom, including isotopic
        // hydrogen, keeps its canonical index.
        MoleculeGraph m = createDehydrogenizedReadOnlyGraph();
        int[] gi0 = new int[m.getAtomCount()];
        int n = m.getGrinv(gi0);
        // j moves forward only for atoms that are kept, so gi0 is read in step with the order of
        // the reduced graph. The loop relies on createDehydrogenizedReadOnlyGraph adding the atoms
        // in the same order.
        for (int i = 0, j = 0; i < getAtomCount(); i++) {

            MolAtom a = getAtom(i);
            gi[i] = a.getAtno() == 1 && a.getMassno() == 0
                     ? -1
                     : gi0[j++];
        }
        return n;
    }

    /**
     * The atom and bond objects are shared, not copied. The "WithoutChanging" adders are used so
     * the source structure is left untouched.
     */
    protected MoleculeGraph createDehydrogenizedReadOnlyGraph() {
        MoleculeGraph m = new MoleculeGraph();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getAtno() != 1 || a.getMassno() != 0) {
                m.addAtomWithoutChangingIt(a);
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // A bond is kept only when neither of its endpoints was dropped.
            if ((a1.getAtno() != 1 || a1.getMassno() != 0) && (a2.getAtno() != 1 || a2.getMassno() != 0)) {
                m.addBondWithoutChangingIt(b);
            }
        }
        return m;
    }

    /**
     * return the grinv array, without duplication
     * (the result is not a standalone copy)
     */
    protected int[] getGrinv() {
        if (gearch == null) {
            regenGearch();
        }
        // Returns the engine's internal array, so callers must not modify it.
        return gearch.getGrinv();
    }

    /**
     * returns the GRINV calculation-checkcode of the graph.
     */
    public final long getGrinvCC() {
        return grinvCC;
    }


    /**
     * sets the GRINV calculation-checkcode of the graph
     *  (only useful in rare cases )
     */
    protected final void setGrinvCC(long g) {
        grinvCC = g;
    }

    /**
     * increases the grinv calculation checkcode, to ensure that the grinv array
     * is recalculated next time.
     */
    protected final void incGrinvCC() {
        // The cached GRINV result is dropped along with bumping the counter, so the next request
        // recomputes it.
        if (gearch != null) {
            gearch.resetGrinv();
        }
        grinvCC++;
    }

    /**
     * increases the grinv calculation checkcode, to ensure that the grinv array
     * is recalculated next time.
     * @param isSSSRReset it the grinc calc. reset was caused by SSSR recalculation
     */
    protected final void incGrinvCC(boolean isSSSRReset) {
        if (gearch != null) {
            gearch.resetGrinv(isSSSRReset);
        }
        grinvCC++;
    }

    /**
     * increases the grinv calculation-checkcode without resetting
     * any result
     */
    public final void incGrinvCCOnly() {
        grinvCC++;
    }

    /**
     * Invalidates the connection table, the bond table and the search results
     * of this graph and of all its parent graphs.
     */
    protected void resetCtab() {
        // The walk follows parentGraph all the way to the root. A parent's tables cover this
        // graph's atoms too, so they must be invalidated as well.
        MoleculeGraph p = this;
        do {
            p.ctab = (int[][]) null;
            p.btab = null;
            MoleculeGraphGearch mgg = p.gearch;
            if (mgg != null) {
                mgg.clearResults();
            }
            p.incGrinvCC();
            p.grTopologyCC++;
            p = p.parentGraph;
        } while (p != null);
    }

    /**
     * Increments the GRINV calculation count on the
     * current molecule graph and on all of it's super graphs.
     */
    protected final void resetGrinvInParents() {
        // This walk follows getParent(), not the parentGraph field that resetCtab uses.
        MoleculeGraph p = this;
        do {
            p.incGrinvCC();
            p = p.getParent();
        } while (p != null);
    }

    /**
     * regenerate the ctab
     */
    protected void regenCtab() {
        // tmp is sized for the worst case of atomCount neighbours per atom. Each row is then
        // trimmed to the k real neighbours.
        int[][] newCtab = new int[atomCount][];
        int[] tmp = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = theAtoms[i];
            int k = 0;
            int numOfBonds = MoleculeUtil.getBondCount(atom);
            for (int j = 0; j < numOfBonds; j++) {
                MolBond bond = MoleculeUtil.getBond(atom, j);
                MolAtom otherAtom = bond.getOtherAtom(atom);

                // An atom owned by this graph carries a cached index. A foreign atom is looked up
                // instead, and it is skipped when findAtom returns a negative value.
                int indexOfOtherAtom = (otherAtom.getParent() == this) ? otherAtom.index : findAtom(otherAtom);
                if (indexOfOtherAtom >= 0) {
                    // A neighbour is listed only when the bond that joins them also belongs to
                    // this graph.
                    int indexOfBond = (bond.getParent() == this) ? bond.getIndex() : findBond(bond);
                    if (indexOfBond >= 0) {
                        tmp[k++] = indexOfOtherAtom;
                    }
                }
            }
            newCtab[i] = new int[k];
            System.arraycopy(tmp, 0, newCtab[i], 0, k);
        }
        ctab = newCtab;
    }

    /**
     * regenerate the btab
     */
    protected void regenBtab() {
        BondTable newBtab = BondTable.createBondTable(atomCount, bondCount);
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = theAtoms[i];
            int numOfBonds = MoleculeUtil.getBondCount(atom);
            for (int j = 0; j < numOfBonds; j++) {
                MolBond bond = MoleculeUtil.getBond(atom, j);
                MolAtom otherAtom = bond.getOtherAtom(atom);
                int indexOfOtherAtom = (otherAtom.getParent() == this) ? otherAtom.index : findAtom(otherAtom);
                if (indexOfOtherAtom >= 0) {
                    // Every bond is seen from both of its endpoints. The index already stored from
                    // the other side is reused before the bond is looked up.
                    int indexOfBond = newBtab.getBondIndex(indexOfOtherAtom, i);
                    // first attempt to find the bond in the new BondTable
                    if (indexOfBond < 0) {
                        indexOfBond = (bond.getParent() == this) ? bond.getIndex() : findBond(bond);
                    }
                    // if we don't have yet, then look in the molecule
                    if (indexOfBond>=0) {
                        newBtab.setBondIndex(i, indexOfOtherAtom, indexOfBond);
                    }
                }
            }
        }
        btab = newBtab;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //                              H-atoms
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Adds explicit hydrogens to all atoms of the molecule.
     *
     * @see #addExplicitHydrogens(int, MolAtom[])
     */
    @Deprecated
    public boolean addExplicitHydrogens(int f) {
        return addExplicitHydrogens(f, null);
    }

    /**
     * Adds explicit hydrogens to the given atoms, or to all atoms if
     * <code>atoms</code> is <code>null</code>.
     *
     * @return <code>true</code> if some hydrogenizing was done
     */
    @Deprecated
    public boolean addExplicitHydrogens(int f, MolAtom[] atoms) {
        HydrogenizeIface hydrogenize = null;
        try {
            // The hydrogenize implementation is loaded as a module at run time. If it cannot be
            // loaded, the method does nothing and returns false.
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException sex) {
            throw sex;
        }
        if (hydrogenize != null) {
            return hydrogenize.addHAtoms(this, atoms, f);
        } else {
            return false;
        }
    }

    /**
     * Adds explicit hydrogens or makes them implicit.
     *
     * @param add <code>true</code> to add explicit hydrogens, <code>false</code> to implicitize them
     */
    @Deprecated
    public boolean hydrogenize(boolean add) {
        // Option value 33 is passed as the implicitize flags.
        return add ? addExplicitHydrogens(0, null) : implicitizeHydrogens0(33, null, true);
    }

    /**
     * Adds explicit lone pairs to the molecule.
     */
    @Deprecated
    public void addExplicitLonePairs() {
        HydrogenizeIface hydrogenize = null;
        try {
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException sex) {
            throw sex;
        }
        if (hydrogenize != null) {
            hydrogenize.addLonePairs(this, null);
        }
    }

    /**
     * Removes explicit lone pairs from the molecule.
     */
    @Deprecated
    public void removeExplicitLonePairs() {
        HydrogenizeIface hydrogenize = null;
        try {
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException sex) {
            throw sex;
        }
        if (hydrogenize != null) {
            hydrogenize.removeLonePairs(this);
        }
    }

    /**
     * Makes explicit hydrogens of the molecule implicit.
     */
    @Deprecated
    public final void implicitizeHydrogens(int f) {
        implicitizeHydrogens(f, null);
    }

    @Deprecated
    public void implicitizeHydrogens(int f, MolAtom[] atoms) {
        implicitizeHydrogens(f, atoms, true);
    }

    @Deprecated
    public void implicitizeHydrogens(int f, MolAtom[] atoms, boolean check) {
        implicitizeHydrogens0(f, atoms, check);
    }

    @Deprecated
    protected boolean implicitizeHydrogens0(int f, MolAtom[] atoms, boolean check) {
        HydrogenizeIface hydrogenize = null;
        try {
            hydrogenize = (HydrogenizeIface) MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
        } catch (SecurityException sex) {
            throw sex;
        }
        if (hydrogenize != null) {
            return hydrogenize.removeHAtoms(this, atoms, f, check);
        } else {
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    //                              Fusion
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Adds the atoms and bonds of the other MoleculeGraph to this molecule.
     * @param graph the other molecular graph
     * @param check if <code>indexOf</code> should be used for collecting common atoms and bonds
     * @see #fuse
     */
    public void fuse(MoleculeGraph graph, boolean check) {
        fuse0(graph, check);
    }

    /**
     * Adds the atoms and bonds of the other MoleculeGraph to this molecule.
     * @param graph the other molecular graph
     * @see #fuse(MoleculeGraph,boolean)
     */
    public final void fuse(MoleculeGraph graph) {
        fuse(graph, true);
    }

    /**
     * The custom fuse functionality implemented here.
     */
    protected void fuse0(MoleculeGraph g, boolean check) {
        // Dimension is updated before any atoms arrive, because isEmpty() is checked inside
        // updateDim.
        updateDim(g);
        int na = atomCount;
        int nb = bondCount;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom node = g.getAtom(i);
            // When check is false, every atom is appended, even one that is already present.
            int j = (check) ? indexOf(node) : -1;
            if (j < 0) {
                addAtom0(node, false);
            } else {
                // An atom that is already present is re-pointed to this graph and to its existing
                // index.
                node.parentGraph = this;
                node.index = j;
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond edge = g.getBond(i);
            int edgeIndex = (check) ? indexOf(edge) : -1;
            if (edgeIndex < 0) {
                addBond0(edge);
                // addBond0 may leave the bond owned by another graph. Endpoints are linked only
                // when this graph took ownership.
                if (edge.getParent() == this) {
                    // Now add the edge to its endpoits
                    // There is a change that a part of the bond
                    // (one atom) does not belong to the molecule.
                    // For example "split" bonds which are disconnected.
                    boolean checkAtom1 = false;
                    boolean checkAtom2 = false;
                    MolAtom atom1 = edge.getAtom1();
                    // The bond is attached only to endpoints that belong here and do not already
                    // list it. The valence checks wait until both endpoints are linked.
                    if (atom1.getParent() == this && atom1.indexOf(edge) < 0 && contains(atom1)) {
                        checkAtom1 = atom1.add(edge);
                    }
                    MolAtom atom2 = edge.getAtom2();
                    if (atom2.getParent() == this && atom2.indexOf(edge) < 0 && contains(atom2)) {
                        checkAtom2 = atom2.add(edge);
                    }
                    if (checkAtom1) {
                        atom1.valenceCheck();
                    }
                    if (checkAtom2) {
                        atom2.valenceCheck();
                    }
                }
            } else {
                edge.setParent(this);
                edge.setIndex(edgeIndex);
            }
        }

        // The tables are reset only when something was actually added.
        if (atomCount != na || bondCount != nb) {
            resetCtab();
        }
        updateTracker(g);
    }


    ////////////////////////////////////////////////////////////////////////////
    //                        deprecated properties
    ////////////////////////////////////////////////////////////////////////////

    /**
     * tries to check internal consistency, calls MoleculeUtil.checkConsistency().
     */
    @Deprecated
    public void checkConsistency() {
        MoleculeUtil.checkConsistency(this);
    }

    /**
     * tries to check that every atom knows all its bonds, and vice versa.
     */
    protected void checkBondConsistency() {
        // Every bond has two endpoints, so a consistent graph's atoms list 2 * bondCount bonds in
        // total.
        int bc = 0;
        boolean[] bondConsistencyArray = new boolean[getBondCount()];

        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolBond b = a.getBond(j);
                int k = indexOf(b);
                if (k < 0) {
                    throw new RuntimeException(
                            new Exception("structure does not contain " + b));
                }
                bondConsistencyArray[k] = true;
            }
            bc += a.getBondCount();
        }
        if (bc != 2 * getBondCount()) {
            throw new RuntimeException(
                    new Exception("bond count is inconsistent"));
        }

        for (int i = 0; i < bondConsistencyArray.length; ++i) {
            if (!bondConsistencyArray[i]) {
                MolBond b = getBond(i);
                throw new RuntimeException(
                        new Exception("bond " + i + " = " + b + " is not known by any atom"));
            }
        }

        for (int i = 0; i < getBondCount(); ++i) {
            MolBond b = getBond(i);
            if (b.getAtom1() == b.getAtom2()) {
                throw new RuntimeException(
                        new Exception("bond " + i + " = " + b
                        + " connects atom " + b.getAtom1()
                        + " with itself"));
            }
            if (indexOf(b.getAtom1()) < 0) {
                throw new RuntimeException(
                        new Exception("structure does not contain the first endpoint of bond " + i + " = " + b + " (" + b.getAtom1() + ")"));
            }
            if (indexOf(b.getAtom2()) < 0) {
                throw new RuntimeException(
                        new Exception("structure does not contain the second endpoint of bond " + i + " = " + b + " (" + b.getAtom2() + ")"));
            }
        }

        // This pairwise scan costs O(n squared) in the number of bonds.
        MolBond[] array = getBondArray();
        for (MolBond bond1 : array) {
            for (MolBond bond2 : array) {
                if (bond1 != bond2 && MolBondUtil.equals(bond1, bond2)) {
                    throw new RuntimeException("Parallel bond detected between atoms: " + indexOf(bond1.getAtom1()) + " and " + indexOf(bond1.getAtom2()));
                }
            }
        }
    }

    /**
     * ensures that the dim property of the graph has the highest possible value
     * (it has no effect if m.getDim() < this.getDim())
     */
    protected final void updateDim(MoleculeGraph m) {
        // An empty graph takes on the other graph's dimension and absolute-stereo flag. A
        // non-empty graph only ever raises its dimension.
        int d = m.getDim();
        if (isEmpty()) {
            setDim(d);
            setAbsStereo(m.isAbsStereo());
        } else if (d > getDim()) {
            setDim(d);
        }
    }


    /**
     * Merges two atoms into one.
     *
     * @param replacementAtom Atom to preserve
     * @param origAtom Atom to replace
     *
     * @deprecated  for internal use only
     */
    @Deprecated
    public void mergeAtoms(MolAtom replacementAtom, MolAtom origAtom) {
        // Merging an atom with itself is a no-op.
        if (replacementAtom == origAtom) {
            return;
        }

        //Save the bonds of linknodes prior to merging
        MolBond outer0 = null, outer1 = null;
        int maxRep = 0, minRep = 0;
        // The link-node outer bonds and repetition counts are saved before merging, because
        // removing and re-adding bonds would invalidate them. If both atoms are link nodes,
        // origAtom's settings win.
        if (replacementAtom.isLinkNode()) {
            outer0 = replacementAtom.getBond(replacementAtom.getLinkNodeOuterAtom(0));
            outer1 = replacementAtom.getBond(replacementAtom.getLinkNodeOuterAtom(1));
            minRep = replacementAtom.getMinRepetitions();
            maxRep = replacementAtom.getMaxRepetitions();
        }
        if (origAtom.isLinkNode()) {
            outer0 = origAtom.getBond(origAtom.getLinkNodeOuterAtom(0));
            outer1 = origAtom.getBond(origAtom.getLinkNodeOuterAtom(1));
            minRep = origAtom.getMinRepetitions();
            maxRep = origAtom.getMaxRepetitions();
        }

        // Replace the atom in graphics objects first
        MDocument doc = getDocument();
        if (doc == null && getParent() != null && getParent() instanceof RxnMolecule) {
            doc = getParent().getDocument();
        }
        if (doc != null) {
            doc.replaceAtomInGraphicsObjects(origAtom, replacementAtom);
        }

        // Switch the bonds from origAtom to replacementAtom
        int origAtomIndex = -1;
        // The loop runs backwards because bonds can be removed from origAtom.theBonds while it
        // iterates.
        for (int i = origAtom.bondCount - 1; i >= 0; i--) {
            MolBond bond = origAtom.theBonds[i];

            // The bond's index is taken before rewiring, so the self-loop branch below can still
            // remove it by position.
            int molecularBondIndex = indexOf(bond);
            if (bond.getAtom1() == origAtom) {
                bond.setAtom1(replacementAtom);
            } else {
                bond.setAtom2(replacementAtom);
            }

            // search for the bond in replacementAtom
            int bondIndex = -1;

            for (int bi = 0; bi < replacementAtom.bondCount; bi++) {
                if (MolBondUtil.equals(replacementAtom.theBonds[bi], bond)) {
                    bondIndex = bi;
                    break;
                }
            }

            // After rewiring, a bond that joined the two merged atoms would connect
            // replacementAtom to itself, so it is dropped.
            if (bond.getAtom1() == replacementAtom && bond.getAtom2() == replacementAtom) {
                if (molecularBondIndex >= 0) {
                    removeBond(molecularBondIndex);
                } else if (bondIndex >= 0) {
                    replacementAtom.removeBond(bondIndex);
                }
            } else {
                // A parallel bond already exists. overridesAtMerge decides which one survives, and
                // after the swap, bond always holds the winner.
                if (bondIndex >= 0) {    // only one of them will be added to the new atom and the other will be removed completely
                    MolBond duplicateBond = replacementAtom.theBonds[bondIndex];

                    if (bond.overridesAtMerge(duplicateBond)) {
                        // the incoming bond (bond from origAtom) that succeeds in the competition
                        replacementAtom.theBonds[bondIndex] = bond;
                    } else {
                        MolBond tmp = duplicateBond;
                        duplicateBond = bond;
                        bond = tmp;
                    }
                    removeBond(duplicateBond);
                    removeBond(bond);

                    // then insert the bond that succeeded in the competition 
                    add(bond);
                } else {
                    if (contains(replacementAtom)) {
                        if (contains(bond)) {
                            boolean valenceCheck = replacementAtom.add(bond);
                            if (valenceCheck) {
                                replacementAtom.valenceCheck();
                            }
                        } else {
                            add(bond);
                        }
                    } else {
                        // When replacementAtom is not in this graph, the bond is only prepended to
                        // its own list.
                        replacementAtom.insertBond(0, bond);
                    }
                }
            }
        }

        // All of origAtom's bonds have now been moved, so its list is cleared before the atom
        // leaves the graph.
        origAtom.removeAllBonds();
        origAtomIndex = indexOf(origAtom);
        if (origAtomIndex >= 0) {
            // If replacementAtom is already present, origAtom's slot is removed. Otherwise
            // replacementAtom takes that slot, keeping the atom order.
            if (contains(replacementAtom)) {
                removeAtom(origAtomIndex);
            } else {
                setAtom(origAtomIndex, replacementAtom);
            }
        } else {
            removeAtom(origAtom);
            if (!contains(replacementAtom)) {
                add(replacementAtom);
            }
        }
        // This makes sure every bond of the merged atom is registered in the graph.
        for (int i = 0; i < replacementAtom.bondCount; i++) {
            MolBond e = replacementAtom.theBonds[i];
            if (!contains(e)) {
                add(e);
            }
        }
        resetCtab();

        // The link-node outer bonds are restored only when both of them survived the merge on
        // replacementAtom.
        if (outer0 != null) {
            int i0 = replacementAtom.indexOf(outer0);
            int i1 = replacementAtom.indexOf(outer1);
            if (i0 != -1 && i1 != -1) {
                MolAtom ma = replacementAtom;

                ma.setLinkNodeOuterAtom(0, i0);
                ma.setLinkNodeOuterAtom(1, i1);
                ma.setMinRepetitions(minRep);
                ma.setMaxRepetitions(maxRep);
            }
        }
    }
}
