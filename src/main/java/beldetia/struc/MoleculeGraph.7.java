package beldetia.struc;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.sgroup.SgroupAtom;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * MoleculeGraph implements molecular graphs as collection of atoms and bonds. This <CODE>MoleculeGraph</CODE>
 * class forms the basis of the class <CODE>Molecule</CODE>.
 */
@PublicAPI
public class MoleculeGraph
        implements MoleculeForBuilder, Incomplecule, MTransformable,
        StereoConstants, Serializable, MoleculeWithValence<MolAtom> {
    private transient MDocument theDocument;
    protected transient MoleculeGraph superGraph;
    protected transient MoleculeGraph parentGraph;
    protected transient MolAtom[] theAtoms;
    protected transient int atomCount;
    protected transient MolBond[] theBonds;
    protected transient int bondCount;
    protected transient double orix, oriy, oriz;
    /**
     * Bit 0x20 is the valence check flag (see setValenceCheckEnabled); the initial value 34 has
     * that bit set, so valence checking starts enabled.
     */
    private transient int flags = 34;
    protected transient int[][] ctab;
    public transient MoleculeGraphGearch gearch;

    protected transient MPropertyContainer propertyContainer;

    /**
     * True by default.
     */
    protected transient boolean useOnlyFirstAtomInStereoCalculation = true;
    
    boolean hasBicycloStereo;
    private ValenceCheckOptions valenceCheckOptions = ValenceCheckOptions.DEFAULT;

    /**
     * Ensures the order of the bonds in the list are the same as
     * in the original bond order.
     * @param molGraph the graph whose bonds are reordered
     */
    private void restoreBondOrdering(MoleculeGraph molGraph) {

        MolBond[] ordered = new MolBond[molGraph.theBonds.length];
        int idx = 0;
        Iterator<MolBond> origBondIterator = bondIterator();
        if (!origBondIterator.hasNext() || !molGraph.bondIterator().hasNext()) {
            return;
        }

        while (origBondIterator.hasNext()) {
            MolBond originalBond = origBondIterator.next();

            Iterator<MolBond> fragmentBondIterator = molGraph.bondIterator();
            while (fragmentBondIterator.hasNext()) {
                MolBond b = fragmentBondIterator.next();
                if (isSameBond(originalBond, b)) {
                    ordered[idx++] = b;
                }
            }
        }

        molGraph.theBonds = ordered;
    }

    private boolean isSameBond(MolBond a, MolBond b) {
        return (MolBondUtil.equals(a, b));
    }

    private Iterator<MolBond> bondIterator() {
        return new Iterator<MolBond>() {

            int current = 0;

            @Override
            public boolean hasNext() {
                return current < bondCount;
            }

            @Override
            public MolBond next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("No more bond");
                }
                return theBonds[current++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Removal is not supported.");
            }
        };
    }

    /**
     * Label atoms belonging to different connected components with different
     * component identifiers.
     * @return the component identifiers for each atom
     */
    @Deprecated
    public final int[] findComponentIds() {
        return getFragIds(0);
    }

    /**
     * Return the component identifiers for a list of atoms. If any of the atoms
     * in the list are in the same component, they will have the same id.
     * @param inds indices of the atoms to query, if null, return all
     * @see #findComponentIds()
     * @see #getFragIds(int)
     */
    public final int[] findComponentIds(int[] inds) {
        // With a non-null list, ids come from a selection holding only those atoms and the bonds
        // among them, so two listed atoms joined only through unlisted atoms get different ids.
        return inds == null
                ? getFragIds(0)
                : createSelection(inds).getFragIds(0);
    }

    private SelectionMolecule createSelection(int[] inds) {
        final String SELECTED = "SELECTED";
        SelectionMolecule sel = new SelectionMolecule();

        for (int ind : inds) {
            MolAtom atom = getAtom(ind);
            // Atoms are tagged with a temporary property so bonds with both ends selected can be
            // found in a single pass over the bonds; the tag is removed again below.
            atom.putProperty(SELECTED, "true");
            sel.add(getAtom(ind));
        }

        for (int i = getBondCount() - 1; i >= 0; --i) {
            MolBond bond = getBond(i);
            if (bond.getAtom1().containsPropertyKey(SELECTED) &&
                    bond.getAtom2().containsPropertyKey(SELECTED)) {
                sel.add(bond);
            }
        }

        // Removes the tag from every atom in the selection, which are exactly the atoms tagged
        // above.
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            sel.getAtom(i).removeProperty(SELECTED);
        }

        return sel;
    }


    //// Decomposition / Fragmentation /////////////////////////////////////////

    /**
     * Returns the number of fragments in this moleule graph.
     * @see #getFragIds(int)
     */
    @Deprecated
    public final int getFragCount() {
        return getFragCount(1);
    }

    /**
     * Returns the number of fragments in this moleule graph.
     * @see #getFragIds(int)
     */
    public final int getFragCount(int fragmentationType) {
        // gearch is built lazily on first use; it is not rebuilt here, so a stale gearch gives
        // stale counts until regenGearch is called.
        if (gearch == null) {
            regenGearch();
        }
        return gearch.fragCount(fragmentationType);
    }

    /**
     * Returns an array containing the fragment index for each atom in the
     * composite molecule graph. Atoms in the same fragment have a same index.
     * @see #getFragCount
     */
    public final int[] getFragIds(int fragmentationType) {
        if (gearch == null) {
            regenGearch();
        }
        return gearch.getFragIds(fragmentationType);
    }

    /**
     * Regenerate internal data connection tracking.
     */
    protected final void regenGearch() {
        gearch = createGearch();
    }

    /**
     * Adds the atoms and bonds of the fragment containing atom i
     * to the given sub molecule graph.
     * @param i atom index
     * @param frag sub molecule graph to contain the fragment
     * @see #getFragCount
     * @see #getFragIds(int)
     * @see #findBasicFrags
     */
    @Deprecated
    public final void findFrag(int i, MoleculeGraph frag) {
        findFrag(i, 1, frag);
    }

    /**
     * Retrieve the fragment containing atom #i.
     * @see #findBasicFrags
     */
    public final void findFrag(int i, int fragmentationType, MoleculeGraph frag) {
        int[] fragIds = getFragIds(fragmentationType);

        // i must be a valid atom index, or the array access throws.
        findFragById(fragIds[i], fragmentationType, frag);
    }

    /**
     * Retrieve the fragment with the given id.
     * @see #findBasicFrags
     */
    public final void findFragById(int fragId, int fragmentationType,
                                   MoleculeGraph frag) {
        int[][] ctab = getCtab();
        BondTable btab = getBondTable();
        int[] fragIds = getFragIds(fragmentationType);

        // Parents are recorded before frag.add runs and checked once all atoms are added, the same
        // pattern as createFrags.
        MoleculeGraph[] parents = beginAtomCorruption();

        for (int atom = 0; atom < fragIds.length; ++atom) {
            if (fragIds[atom] != fragId) {
                continue;
            }
            MolAtom a = getAtom(atom);
            if (!frag.contains(a)) {
                frag.add(a);
            }
            int[] neighbors = ctab[atom];
            for (int j = 0; j < neighbors.length; ++j) {
                int neighbor = neighbors[j];
                // Each bond is handled from its lower-indexed end only, so it is looked up once;
                // the contains checks let the same frag be filled twice without duplicates.
                if (neighbor > atom && fragIds[neighbor] == fragId) {
                    MolBond b = getBond(btab.getBondIndex(atom, neighbor));
                    if (!frag.contains(b)) {
                        frag.add(b);
                    }
                }
            }
        }

        endAtomCorruption(parents);
    }

    /**
     * Records the current parent of each atom before atoms are added to fragments.
     */
    private MoleculeGraph[] beginAtomCorruption() {
        MoleculeGraph[] parents = new MoleculeGraph[getAtomCount()];
        for (int i = 0; i < parents.length; i++) {
            parents[i] = getAtom(i).getParent();
        }
        return parents;
    }

    /**
     * Removes each atom whose parent has changed from its recorded real parent.
     */
    private void endAtomCorruption(MoleculeGraph[] parents) {
        // Walks atoms from the highest index down, so removals from a parent do not shift the
        // indices of atoms not yet visited.
        for (int i = parents.length - 1; i >= 0; --i) {
            MolAtom a = getAtom(i);
            MoleculeGraph p = parents[i];
            // Only atoms whose parent changed and whose recorded parent is a real atom parent are
            // removed from it; atoms that had no parent are left alone.
            if (a.getParent() != p && p != null && p.isRealAtomParent()) {
                if (p instanceof Molecule) {
                    ((Molecule) p).removeAtom0(a, 0);
                } else {
                    p.removeAtom(a, 0);
                }
            }
        }
    }

    private <C extends MoleculeGraph> C[] createFrags(int opts, int[][] ctab, BondTable btab, int[] fragIds, Class<C> cl) {
        // With no gearch the array is empty, and any atom then makes frags[fragId] throw; the
        // callers shown regenerate gearch before calling.
        int nFrags = gearch != null ? gearch.fragCount(opts) : 0;
        C[] frags = (C[]) Array.newInstance(cl, nFrags);

        // Adding atoms to fragments can change their parent, so each atom's parent is recorded
        // first and endAtomCorruption runs after all fragments are filled.
        MoleculeGraph[] parents = beginAtomCorruption();

        for (int atom = 0; atom < fragIds.length; ++atom) {
            int fragId = fragIds[atom];
            C frag = frags[fragId];
            if (frag == null) {
                try {
                    // Fragments are built by reflection, so the class needs an accessible
                    // no-argument constructor; any failure is rethrown unchecked.
                    frag = frags[fragId] = (C) cl.newInstance();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                makeItSimilar(frag);
                frag.setDim(getDim());
            }
            frag.addAtomToFragment(getAtom(atom));

            int[] neighbors = ctab[atom];
            for (int i = 0; i < neighbors.length; ++i) {
                int neighbor = neighbors[i];
                // Each bond is visited once, from its lower-indexed end, and only if both ends lie
                // in the same fragment.
                if (neighbor > atom && fragIds[neighbor] == fragId) {
                    MolAtom a1 = getAtom(atom);
                    MolAtom a2 = getAtom(neighbor);
                    //Two S-Group atoms may be connected with multiple bonds.
                    //Here we find these and add them all.
                    if (a1 instanceof SgroupAtom && a2 instanceof SgroupAtom) {

                        // Two S-group atoms may share several bonds, and the bond table yields
                        // only one index per atom pair, so every bond between them is fetched and
                        // added.
                        List<Integer> bonds = MolBondUtil.getBonds(this, (SgroupAtom) a1, (SgroupAtom) a2);
                        for (int index : bonds) {
                            frag.add(getBond(index));
                        }
                    } else {
                        // The bond is added while its second atom temporarily reports the first
                        // atom's parent graph, and the recorded parent is restored right after, so
                        // that adding the bond does not go against the second atom's own parent.
                        a2.parentGraph = a1.parentGraph;
                        frag.add(getBond(btab.getBondIndex(atom, neighbor)));
                        a2.parentGraph = parents[neighbor];
                    }
                }
            }
        }
        endAtomCorruption(parents);

        return frags;
    }

    /**
     * Creates a fragment array from this moleculegraph.
     * The type of the newly created fragments is given by the class object passed
     * in the argument. It is the user's responsibility to ensure that instances
     * can be created by the default constructor of the class.
     * @param cl class of the fragments to create
     */
    public final <C extends MoleculeGraph> C[] findBasicFrags(Class<C> cl) {
        // Large molecules are split into substructures first and each one is fragmented on its
        // own; the results are joined in substructure order.
        if (isLargeMolecule()) {
            return findBasicFragsLarge(cl);
        }
        return findBasicFrags0(cl);
    }

    /**
     * The basic implementation of findBasicFrags
     * @see #findBasicFrags
     */
    <C extends MoleculeGraph> C[] findBasicFrags0(Class<C> cl) {

        int[][] ctab = getCtab();
        BondTable btab = getBondTable();
        // gearch is rebuilt every time here, so fragment ids reflect the current atoms and bonds
        // even if a stale gearch existed.
        regenGearch();
        return createFrags(0, ctab, btab, gearch.getFragIds(0),cl);
    }

    <C extends MoleculeGraph> C[] findBasicFragsLarge(Class<C> cl) {

        MoleculeGraph[] substructures = getSubstructures();
        ArrayList<C> list = new ArrayList<>();

        for (MoleculeGraph substructure : substructures) {
            C[] frags = substructure.findBasicFrags0(cl);

            for (C frag : frags) {
                list.add(frag);
            }
        }
        C[] fragsToReturn = (C[]) Array.newInstance(cl, list.size());
        return list.toArray(fragsToReturn);
    }

    ///////////////////////// Serialization ///////////////////////////////////////

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Format version byte; readObject rejects anything above 4 and reads older versions with
        // defaults, so a new field needs this number raised and a matching version branch in
        // readObject.
        oos.writeByte(4);
        oos.writeInt(atomCount);
        for (int i = 0; i < atomCount; i++) {
            oos.writeObject(theAtoms[i]);
        }
        oos.writeInt(bondCount);
        for (int i = 0; i < bondCount; i++) {
            oos.writeObject(theBonds[i]);
        }

        oos.writeObject(parentGraph);
        oos.writeObject(superGraph);

        // One byte packs the dimension in the low two bits, absolute stereo in bit 4 and the
        // valence check flag in bit 0x20, e.g. 2D with abs stereo and valence check gives 2 | 4 |
        // 0x20 = 38.
        int f = getDim() & 3;
        if (isAbsStereo()) {
            f |= 4;
        }
        if ((getFlags() & 0x20) != 0) {
            f |= 0x20;
        }
        oos.writeByte(f);

        oos.writeDouble(orix);
        oos.writeDouble(oriy);
        oos.writeDouble(oriz);

        // Bit 1 says a document follows, bit 2 says properties follow; the document is skipped
        // while it is itself being serialized.
        byte opts = 0;
        MDocument doc = getDocument();
        if (doc != null && !doc.isBeingSerialized()) {
            opts |= 1;
        }
        if (propertyContainer.size() != 0) {
            opts |= 2;
        }
        oos.writeByte(opts);
        if ((opts & 1) != 0) {
            oos.writeObject(doc);
        }
        if ((opts & 2) != 0) {
            propertyContainer.writeExternal(oos);
        }

        // Fields below are written in the order readObject reads them per version; changing the
        // order breaks older streams.
        oos.writeObject(valenceCheckOptions);
        
        oos.writeBoolean(useOnlyFirstAtomInStereoCalculation);
    }


    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 4) {
            throw new IOException("Cannot deserialize molecule graph with future version (" + version + ")");
        }

        atomCount = ois.readInt();
        theAtoms = new MolAtom[atomCount];
        // Recomputed from the atoms read, since the flag is not itself written.
        hasBicycloStereo = false;
        for (int i = 0; i < atomCount; i++) {
            theAtoms[i] = (MolAtom) ois.readObject();
            hasBicycloStereo |= theAtoms[i].getBicycloStereo() != null;
        }
        bondCount = ois.readInt();
        theBonds = new MolBond[bondCount];
        for (int i = 0; i < bondCount; i++) {
            theBonds[i] = (MolBond) ois.readObject();
        }

        parentGraph = (MoleculeGraph) ois.readObject();
        superGraph = (MoleculeGraph) ois.readObject();

        int f = ois.readByte();
        // Only the dimension and abs stereo bits are taken from the stream; other flag bits start
        // cleared.
        flags = (f & 3) | (f & 4);
        // Version 1 streams carry no valence check bit, so it stays off for them.
        if (version > 1) {
            flags |= (f & 0x20);
        }
         
        orix = ois.readDouble();
        oriy = ois.readDouble();
        oriz = ois.readDouble();
        propertyContainer = new MPropertyContainer();
        // The property container is rebuilt on every read, even when no properties were written,
        // so it is never null afterwards.
        propertyContainer.molecule = this;
        // Version 0 streams have no options byte, document or properties.
        if (version > 0) {
            byte opts = ois.readByte();
            if ((opts & 1) != 0) {
                    theDocument = (MDocument) ois.readObject();
            }
            if ((opts & 2) != 0) {
                propertyContainer.readExternal(ois);
            }
        }
        // Streams older than version 3 get the default valence check options; older than version 4
        // use first-atom-only stereo, matching the field default.
        if (version > 2) {
            valenceCheckOptions = (ValenceCheckOptions) ois.readObject();
        } else {
            valenceCheckOptions = ValenceCheckOptions.DEFAULT;
        }
        
        if (version > 3) {
            useOnlyFirstAtomInStereoCalculation = ois.readBoolean();
        } else {
            useOnlyFirstAtomInStereoCalculation = true;
        }
    }

    /**
     * Create a routing to return a customized gearch.
     * Call {@link #regenGearch()} to update or create gearch
     */
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGraphGearch(this);
    }

    /**
     * Returns the maximum Rgroup attachment order of the atoms in
     * this molecule's atom list, or 0 if there is none.
     */
    public int getMaxRgroupAttachmentPointOrder() {
        // Starts at 0, so a graph with no atoms or no attachment points returns 0.
        int order = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getRgroupAttachmentPointOrder() > order) {
                order = a.getRgroupAttachmentPointOrder();
            }
        }
        return order;
    }

    /**
     * {@link Smolecule} view of this molecule graph.
     */
    private final class MySmolecule implements Smolecule {
        public String getName() {
            return MoleculeGraph.this.getName();
        }

        public int getAtomCount() {
            return MoleculeGraph.this.getAtomCount();
        }

        public int getBondCount() {
            return MoleculeGraph.this.getBondCount();
        }

        public MPropertyContainer properties() {
            return MoleculeGraph.this.properties();
        }

        public int getArrayFlags() {
            // Reports every flag bit from 0 to 11 as set.
            return 4095;
        }

        public int getAtomType(int ai) {
            return MoleculeGraph.this.getAtom(ai).getAtno();
        }

        public int getCharge(int ai) {
            return MoleculeGraph.this.getAtom(ai).getCharge();
        }

        public int getRadical(int ai) {
            return MoleculeGraph.this.getAtom(ai).getRadical();
        }

        public int getMassno(int ai) {
            return MoleculeGraph.this.getAtom(ai).getMassno();
        }

        public int getHybridizationState(int ai) {
            return MoleculeGraph.this.getAtom(ai).getHybridizationState();
        }

        public int getQPropAsInt(int ai, String name) {
            return MoleculeGraph.this.getAtom(ai).getQPropAsInt(name);
        }

        public boolean inAtomList(int ai, int atno) {
            int[] list = MoleculeGraph.this.getAtom(ai).getList();
            for (int i = 0; i < list.length; i++) {
                if (list[i] == atno) {
                    return true;
                }
            }
            return false;
        }

        public int getImplicitHcount(int ai) {
            return MoleculeGraph.this.getAtom(ai).getImplicitHcount();
        }

        public int getImplicitHcount() {
            int n = getAtomCount();
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += MoleculeGraph.this.getAtom(i).getImplicitHcount();
            }
            return sum;
        }

        public int getExplicitHcount(int ai) {
            return MoleculeGraph.this.getAtom(ai).getExplicitHcount();
        }

        public int getHcount(int ai) {
            MolAtom a = MoleculeGraph.this.getAtom(ai);
            return a.getImplicitHcount() + a.getExplicitHcount();
        }

        public int getValence(int ai) {
            return MoleculeGraph.this.getAtom(ai).getValence();
        }

        public int getAtomMap(int ai) {
            return MoleculeGraph.this.getAtom(ai).getAtomMap();
        }

        public int getRgroupId(int atomIdx) {
            // getAtom resolves to the enclosing graph, since this view declares no method of that
            // name.
            return getAtom(atomIdx).getRgroup();
        }
        
        /**
         * Returns the parity of the given atom.
         */
        public final int getParity(int atom) {
            return MoleculeGraph.this.getParity(atom);
        }

        /**
         * Returns the chirality of the given atom.
         * @see #getParity(int)
         */
        public final int getChirality(int atom) {
            return MoleculeGraph.this.getChirality(atom);
        }

        public final int getAtomStereo(int atom) {
            int parity = MoleculeGraph.this.getParity(atom);
            int chirality = MoleculeGraph.this.getChirality(atom);
            // Parity and chirality are combined by bitwise OR into one stereo value.
            return parity | chirality;
        }
    
        public int getNeighborCount(int ai) {
            // The connection table is fetched on each call; neighbor indices follow its order.
            return MoleculeGraph.this.getCtab()[ai].length;
        }
        public int getNeighbor(int ai, int nai) {
            return MoleculeGraph.this.getCtab()[ai][nai];
        }
        public boolean areNeighbors(int i, int j) {
            return getAtom(i).isBoundTo(getAtom(j));
        }

        public int getAtom1(int i) {
            return indexOf(getBond(i).getAtom1());
        }
        public int getAtom2(int i) {
            return indexOf(getBond(i).getAtom2());
        }

        // searching helper
        public Gearch gearch() {
            if (MoleculeGraph.this.gearch == null) {
                regenGearch();
            }
            return MoleculeGraph.this.gearch;
        }

        /**
         * finds bond index if bond exists
         * @return bond index or negative number if no bond exists
         */
        public int getBondIndex(int i, int j) {
            return getBondTable().getBondIndex(i, j);
        }

        public int getBondType(int bi) {
            return getBond(bi).getType();
        }

        /**
         * Returns the type of the bond between atoms i and j.
         * @return type of the bond
         * @throws IllegalArgumentException if no bond exists
         */
        public int getBondType(int i, int j) {
            int bi = getBondIndex(i, j);
            if (bi >= 0) {
                return getBond(bi).getType();
            } else {
                // A negative index from the bond table means no bond, reported as an exception
                // rather than a type.
                throw new IllegalArgumentException("no " + i + "-" + j + " bond exists");
            }
        }

        public int getBondFlags(int bi) {
            return getBond(bi).getFlags();
        }}

    /**
     * Merge two fragments of the given fragmentation type.
     * @param id1 id of the first fragment
     * @param id2 id of the second fragment
     * @param fragmentationType the fragmentation type
     * @return the fragment id returned by the gearch
     */
    public int mergeFrags(int id1, int id2, int fragmentationType) {
        // Assumes gearch already exists; this method does not create it.
        return gearch.mergeFrags(id1, id2, fragmentationType);
    }

    protected void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    void update(MolAtom atom) {}

    void update(MolBond bond) {}
    
    /**
     * Sets whether valence check is executed regularly when changing the molecule. 
     * When it becomes enabled, all atoms are marked as needing a valence check.
     * @param b true to enable valence check
     */
    public void setValenceCheckEnabled(boolean b) {
        boolean wasItEnabled = (flags & 0x20) == 32;
        // Atoms are marked for a valence check only on the off-to-on change, not when it is
        // already enabled.
        if (b && b != wasItEnabled) {
            resetValenceCheckNeededFlagInAtoms();
        }
        setFlags(b ? 32 : 0, 32);
    }
    
    private void resetValenceCheckNeededFlagInAtoms() {
        for (int i = 0; i < getAtomCount(); i++) {
            getAtom(i).setIsValenceCheckNeeded(true);
        }
    }
 
    public boolean isValenceCheckEnabled() {
        return (getFlags() & 0x20) != 0;
    }
    
    
}
