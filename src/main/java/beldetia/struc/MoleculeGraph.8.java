package beldetia.struc;

import beldetia.core.calculations.ValenceCheck;
import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.calculations.valencecheck.ValenceCollection;
import beldetia.core.calculations.valencecheck.ValenceException;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.LoggingUtil;
import beldetia.util.iterator.IteratorFactory;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.collect.UnmodifiableIterator;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a molecule in the raw form of a fully visible graph.
 *
 * @see Molecule
 */
@PublicAPI
public class MoleculeGraph implements MoleculeForBuilder, Incomplecule, MTransformable, StereoConstants, Serializable, MoleculeWithValence<MolAtom> {

    private static final Logger LOGGER = LoggingUtil.getLogger(MoleculeGraph.class);
    private transient MDocument theDocument;
    protected transient MoleculeGraph superGraph;
    protected transient MoleculeGraph parentGraph;
    protected transient MolAtom[] theAtoms;
    transient long grTopologyCC;
    protected transient MPropertyContainer propertyContainer;
    private ValenceCheckOptions valenceCheckOptions = ValenceCheckOptions.DEFAULT;
    transient IteratorFactory factory;
    private FragmentTracker fragmentTracker;

    /**
     * @deprecated See {@link #setValenceCheckOptions} and {@link #getValenceCheckOptions} instead.
     */
    @Deprecated
    public enum ValenceCheckState {
        /** @deprecated Valence check is switched off. */
        @Deprecated
        OFF {
            protected void checkValence(MoleculeGraph m) {
            }

            protected void checkValence(MolAtom ma) {
            }
        },

        /**
         * Valence check in which ambiguous aromatic atoms are not checked.
         * @deprecated See {@link MoleculeGraph#setValenceCheckOptions} instead.
         */
        @Deprecated
        AMBIGUOUS_AROMATIC_ATOMS_IGNORED {
            protected void checkValence(MoleculeGraph m) {
                ValenceCheckState.checkValenceForMolecule(m);
            }

            protected void checkValence(MolAtom ma) {
                ValenceCheckState.checkValenceForAtom(ma);
            }
        },

        /**
         * Full valence check: aromatic structures are checked with {@link ValenceCheck},
         * others as in {@link #AMBIGUOUS_AROMATIC_ATOMS_IGNORED}.
         * @deprecated See {@link MoleculeGraph#setValenceCheckOptions} instead.
         */
        @Deprecated
        FULL {
            // Aromatic molecules get the full ValenceCheck; all others fall back to the
            // ambiguous-aromatic-ignored path, which calls the same per-molecule helper.
            protected void checkValence(MoleculeGraph m) {
                if (m.isAromatic()) {
                    ValenceCheck vc = new ValenceCheck();
                    vc.checkValence(m);
                } else {
                    AMBIGUOUS_AROMATIC_ATOMS_IGNORED.checkValence(m);
                }
            }

            // Only an atom with an aromatic bond goes to ValenceCheck; other atoms take the
            // per-atom helper.
            protected void checkValence(MolAtom ma) {
                if (ma.hasAromaticBond()) {
                    ValenceCheck vc = new ValenceCheck();
                    vc.checkValence(ma);
                } else {
                    AMBIGUOUS_AROMATIC_ATOMS_IGNORED.checkValence(ma);
                }
            }
        };

        protected abstract void checkValence(MoleculeGraph m);

        protected abstract void checkValence(MolAtom ma);


        /**
         * Atoms with an "h" or "H" query property get zero implicit hydrogens and skip the
         * calculation, so the query constraint is not overridden by a computed count. A detached
         * atom has no molecule to compute valence against, so it is rejected.
         */
        private static void checkValenceForAtom(MolAtom atom) {
            MoleculeGraph molecule = atom.getParent();
            if (molecule == null) {
                throw new UnsupportedOperationException("ValenceCheck is supported for atoms in molecules only");
            }
            if (atom.getQPropAsInt("h") > -1 || atom.getQPropAsInt("H") > -1) {
                atom.setImplicitHcount(0);
                return;
            }
            ValenceCalculator vc = new ValenceCalculator();
            // The state is read from the owning molecule, not the enum constant that made the
            // call, so a molecule with valence checking switched off skips the calculation even
            // when a non-OFF constant calls this.
            ValenceCheckState checkState = molecule.getValenceCheckState();
            if (checkState != OFF) {
                try {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Calculating valence for: " + atom);
                    }
                    Valence v = vc.calculateFreeValenceElectronCount(molecule, atom);
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Calculated valence for " + atom + " is: " + v);
                    }
                    atom.setImplicitHBasedOnValence(v);
                } catch(ValenceException ve) {
                    throw new RuntimeException(ve);
                }
            }
        }
        /**
         * Selection molecules are computed in one batch through a ValenceCollection; every other
         * type is walked atom by atom over its graph union, so atoms in nested graphs are included
         * too.
         */
        private static void checkValenceForMolecule(MoleculeGraph m) {
            if (m.getValenceCheckState() != OFF) {
                ValenceCalculator vc = new ValenceCalculator();
                // Always true, so the branch after the else below never runs and the batch path
                // without the "h"/"H" query check is unreachable.
                boolean local = true;
                if (local) {
                    if (m instanceof SelectionMolecule) {
                        try {
                            ValenceCollection<MolAtom> vcoll = vc.calculateFreeValenceElectronCount(m);
                            for (MolAtom atom : vcoll.getContainedAtoms()) {
                                if (atom.getQPropAsInt("h") > -1 || atom.getQPropAsInt("H") > -1) {
                                    atom.setImplicitHcount(0);
                                    continue;
                                }
                                atom.setImplicitHBasedOnValence(vcoll.getValence(atom));
                            }
                        } catch(ValenceException ve) {
                            throw new RuntimeException(ve);
                        }
                    } else {
                        // other molecule types are checked atom by atom
                        MoleculeGraph gu = m.getGraphUnion();
                        for (int i = 0; i < gu.getAtomCount(); i++) {
                            checkValenceForAtom(gu.getAtom(i));
                        }
                    }
                } else {
                    try {
                        ValenceCollection<MolAtom> vcoll = vc.calculateFreeValenceElectronCount(m);
                        for (MolAtom a : vcoll.getContainedAtoms()) {
                            a.setImplicitHBasedOnValence(vcoll.getValence(a));
                        }
                    } catch(ValenceException ve) {
                        throw new RuntimeException(ve);
                    }
                }
            }
        }
    }
    /**
     * Sets the valence check state of this molecule. Used to control automatic valence check
     * feature.
     *
     * <br>Calling this method with <b>{@code null}</b> parameter is an error.
     * @param state one of the enumerated states to set
     * @see MoleculeGraph.ValenceCheckState
     * @see MoleculeGraph#getValenceCheckState
     * @deprecated See {@link #setValenceCheckOptions} instead.
     */
    @Deprecated
    public void
    setValenceCheckState(ValenceCheckState state) {
        // A null state throws NullPointerException from the switch. Bit 32 records that checking
        // is on and bit 64 records FULL mode. The options set here also enable checking, so
        // getValenceCheckState can read the state back from the options alone.
        switch(state) {
            case OFF:
                setFlags(0, 32);
                setValenceCheckEnabled(false);
                break;
            case AMBIGUOUS_AROMATIC_ATOMS_IGNORED:
                setFlags(32, 32);
                setFlags(0, 64);
                setValenceCheckOptions(ValenceCheckOptions.DEFAULT);
                break;
            case FULL:
            default:
                setFlags(32, 32);
                setFlags(64, 64);
                setValenceCheckOptions(new ValenceCheckOptions(false, true));
                break;
        }
    }
    /**
     * @deprecated See {@link #setValenceCheckOptions} and {@link #getValenceCheckOptions} instead.
     * @return the valence check state of this molecule
     * @see MoleculeGraph#setValenceCheckState
     * @see MoleculeGraph.ValenceCheckState
     */
    @Deprecated
    public MoleculeGraph.ValenceCheckState getValenceCheckState() {
        // Derived from the enabled flag and the options rather than the flags, so the result
        // matches whatever setValenceCheckOptions last stored.
        if (!isValenceCheckEnabled()) {
            return ValenceCheckState.OFF;
        }
        if (getValenceCheckOptions().isLocalAromatic()) {
            return ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED;
        }
        return ValenceCheckState.FULL;
    }
    /**
     * Sets the valence check options of this molecule and enables valence check.
     *
     * <br>Calling this method with <b>{@code null}</b> parameter is an error.
     * @param options valence check options.
     * @throws IllegalArgumentException if options is null
     * @see MoleculeGraph#getValenceCheckOptions
     */
    public void setValenceCheckOptions(ValenceCheckOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("Valence check options can't be null");
        }
        setValenceCheckEnabled(true);
        // Atom-level valence-check-needed flags are cleared only when the options really change,
        // so setting equal options keeps cached results.
        if (!this.valenceCheckOptions.equals(options)) {
            resetValenceCheckNeededFlagInAtoms();
        }
        this.valenceCheckOptions = options;
    }
    /**
     * Gets the valence check options of this molecule.
     * @see MoleculeGraph#setValenceCheckOptions
     */
    public ValenceCheckOptions getValenceCheckOptions() {
        return this.valenceCheckOptions;
    }

    /**
     * @return true if the atom count of the graph union is >1000 otherwise false
     */
    public boolean isLargeMolecule() {
        // Strictly more than 1000 atoms; a 1000-atom graph union is not large.
        return getGraphUnion().getAtomCount() > 1000;
    }

    /**
     * Calculates the number of free attachment points of a given atom.
     *
     * @param atom the atom
     * @return the number of free attachment points of the atom
     */
    public int getFreeAttachmentPoints(MolAtom atom) {
        int result = 0;
        SuperatomSgroup sasg = null;
        // A directly attached superatom Sgroup takes precedence; otherwise the smallest enclosing
        // superatom Sgroup is looked up, which is only possible for a Molecule parent. With
        // neither, the result is 0.
        if (atom.getAttachParentSgroup() instanceof SuperatomSgroup) {
            sasg = (SuperatomSgroup) atom.getAttachParentSgroup();
        } else if (atom.getParent() instanceof Molecule) {
            sasg = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) atom.getParent(), atom);
        }
        if (sasg != null) {
            result = sasg.getFreeAttachmentPointOrders(atom).size();
        }
        return result;
    }
    /**
     * Calculates the possible number of attachment points of a given atom.
     *
     * @param molAtom the atom
     * @return the possible number of attachment points of the atom
     * @deprecated see {@link #getFreeAttachmentPoints(MolAtom)}
     */
    @Deprecated
    protected int getPossibleAttachmentPoints(MolAtom molAtom) {
        SuperatomSgroup sasg = null;
        if (molAtom.getAttachParentSgroup() instanceof SuperatomSgroup) {
            sasg = (SuperatomSgroup) molAtom.getAttachParentSgroup();
        } else if (molAtom.getParent() instanceof Molecule) {
            sasg = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) molAtom.getParent(), molAtom);
        }
        if (sasg != null) {
            final List<Integer> orders = sasg.getAttachmentPointOrders(molAtom);
            return orders.size();
        } else {
            // Fallback when no superatom Sgroup applies: attach values 1 and 2 each give one
            // point, 3 gives two, and anything else gives none.
            switch (molAtom.getAttach()) {
                case 1:
                case 2:
                    return 1;
                case 3:
                    return 2;
                case 0:
                default:
                    return 0;
            }
        }
    }


    /**
     * @see MoleculeForBuilder#getAtomReferenceList()
     */
    public List<MolAtom> getAtomReferenceList() {
        return atoms();
    }
    /**
     * @see MoleculeForBuilder#getLigandCount(MolAtom)
     */
    public int getLigandCount(MolAtom atom) {
        return atom.getBondCount();
    }
    /**
     * @see MoleculeForBuilder#getLigand(MolAtom, int)
     */
    public MolAtom getLigand(MolAtom atom, int n) {
        return atom.getLigand(n);
    }

    /**
     * @see MoleculeForBuilder#getLigandBondType(MolAtom, int)
     */
    public BondType getLigandBondType(MolAtom atom, int i) {
        // A bond to an atom with atomic number 130 is reported as NO_BOND, whatever its own bond
        // type is.
        if (atom.theBonds[i].getOtherAtom(atom).getAtno() == 130) {
            return BondType.NO_BOND;
        } else {
            return MoleculeGraph.createBondType(atom.theBonds[i].getType());
        }
    }
    /**
     * @see MoleculeForBuilder#getLigandAtno(MolAtom, int)
     */
    public int getLigandAtno(MolAtom atom, int n) {
        return atom.getLigand(n).getAtno();
    }
    /**
     * @see MoleculeForBuilder#getCharge(MolAtom)
     */
    public int getCharge(MolAtom atom) {
        return atom.getCharge();
    }
    /**
     * @see MoleculeForBuilder#getAtomicNumber(MolAtom)
     */
    public int getAtomicNumber(MolAtom atom) {
        return atom.getAtno();
    }
    /**
     * @see MoleculeForBuilder#getRadicalCount(MolAtom)
     */
    public int getRadicalCount(MolAtom atom) {
        return atom.getRadicalCount();
    }
    /**
     * @see MoleculeForBuilder#getValenceProperty(MolAtom)
     */
    public int getValenceProperty(MolAtom atom) {
        return atom.getValenceProp();
    }

    /**
     * @see MoleculeForBuilder#getImplicitHCount(MolAtom)
     */
    public int getImplicitHCount(MolAtom atom) {
        return atom.getNonQueryImplicitHcount();
    }
    /**
     * @see MoleculeForBuilder#isAtomInRing(MolAtom)
     */
    public boolean isAtomInRing(MolAtom atom) {
        // sringsize() returns Integer.MAX_VALUE for an atom in no ring.
        return atom.sringsize() < Integer.MAX_VALUE;
    }
    /**
     * @see MoleculeForBuilder#isAcceptedSpecialLigand(MolAtom)
     */
    public boolean isAcceptedSpecialLigand(MolAtom atom) {
        // Atomic number 128 marks an atom list. The list is accepted only if every listed element
        // is N(7), O(8), P(15) or S(16); an empty list is accepted.
        if (atom.getAtno() == 128) {
            // accepted only if every listed element is N, O, P or S
            int[] listAtomNumbers = atom.getList();
            for (int i = 0; i < listAtomNumbers.length; i++) {
                int atno = listAtomNumbers[i];
                if (atno != 7 && atno != 8 && atno != 15 && atno != 16) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a <code>BondType</code> instance from a constant value. Invalid
     * constants are represented by the "no-bond" pattern.
     *
     * @param bondConstantValue the constant value
     * @return a <code>BondType</code> instance
     * @see beldetia.struc.MolBond
     * @see beldetia.struc.BondType
     */
    private static BondType createBondType(int bondConstantValue) {
        switch (bondConstantValue) {
            case 0:
                return BondType.ANY;
            case 1:
                return BondType.SINGLE;
            case 2:
                return BondType.DOUBLE;
            case 3:
                return BondType.TRIPLE;
            case 4:
                return BondType.AROMATIC;
            case 5:
                return BondType.SINGLE_OR_DOUBLE;
            case 6:
                return BondType.SINGLE_OR_AROMATIC;
            case 7:
                return BondType.DOUBLE_OR_AROMATIC;
            case 8:
                return BondType.CONJUGATED;
            case 9:
                return BondType.COORDINATE;
            case 10:
                return BondType.HYDROGEN;
            default:
                return BondType.NO_BOND;
        }
    }

    /**
     * Checks if there is any bond between the already bonded atoms of the given bond.
     *
     * @param b the bond to check
     * @return <code>true</code> if there is any bond between the bonded atoms
     */
    protected boolean isBondParallelWith(MolBond b) {
        // Both atoms must already be in this graph (index > -1); the connection table row of the
        // first atom is then searched for the second.
        int ind1 = this.indexOf(b.getAtom1());
        int ind2 = this.indexOf(b.getAtom2());
        if (ind1 > -1 && ind2 > -1) {
            for (int i : getCtab()[ind1]) {
                if (i == ind2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Helper method for the replace atom method to make sure we only replace with
     * a valid atom. The original atom must exist in the graph.
     * An exception is thrown if these claims don't stand
     * @param ind index of the original atom to be replaced
     * @param newAtom new atom to be used as substitution
     * @return the index of the original atom that has been replaced
     * @throws IllegalArgumentException if the index or the replacement atom is invalid, the original atom is a multicenter atom or the replacement atom has already some bonds
     */
    int checkReplacement(int ind, MolAtom newAtom) {
        // The index must be within 0 up to the atom count. Atomic number 137 marks a multicenter
        // atom, which is refused.
        if (newAtom == null || ind < 0 || ind >= getAtomCount()) {
            throw new IllegalArgumentException("Illegal replacement atom or atom index.");
        }
        MolAtom orig = getAtom(ind);
        if (orig.getAtno() == 137) {
            throw new IllegalArgumentException("Multicenter atom cannot be replaced.");
        }
        // if replacement atom has bonds just binding superatom attach points it is still accepted
        boolean hasRealBond = false;
        if (newAtom instanceof SgroupAtom) {
            SgroupAtom sgAtom = (SgroupAtom)newAtom;
            SuperatomSgroup sasg = sgAtom.getSgroup();
            // For an Sgroup atom, bonds that only fill attachment points are allowed; any used
            // attachment point counts as a real bond. Example: 3 points with 2 free means one is
            // used, so the atom is refused.
            final int freeAttachmentPointCount = sasg.getFreeAttachmentPointCount();
            final int attachmentPointCount = sasg.getAttachmentPointCount();
            hasRealBond = freeAttachmentPointCount < attachmentPointCount;
        } else {
            hasRealBond = newAtom.getBondCount() > 0;
        }
        if (hasRealBond) {
            throw new IllegalArgumentException("Only atom with 0 bonds can be the replacement atom.");
        }
        return ind;
    }

    /**
     * Replaces an atom in this molecule that is got in parameter <CODE>i</CODE>
     * with the parameter atom
     *
     * @param i the index of the atom to be replaced
     * @param newAtom new atom inserted instead of the atom to be replaced
     * @throws IllegalArgumentException when it tries to substitute with an atom not satisfying the atom subsitution criteria
     */
    public void replaceAtom(int i, MolAtom newAtom) {
        int ind =  checkReplacement(i, newAtom);
        replace(ind, newAtom);
    }

    void replace(int ind, MolAtom newAtom) {
        // The new atom is first detached from any other parent, so it never belongs to two graphs
        // at once.
        final MoleculeGraph rParent = newAtom.getParent();
        if (rParent != null && rParent != this) {
            rParent.removeAtom(newAtom);
        }
        MolAtom orig = getAtom(ind);
        if (orig == newAtom) {
            return;
        } else {
            newAtom.setXYZ(orig.getX(), orig.getY(), orig.getZ());
            // If the new atom is already in this graph, removing it first avoids a duplicate
            // entry. That removal can shift indices, so the original atom's index is looked up
            // again.
            if (indexOf(newAtom) > -1) {
                // remove the atom already in this graph
                removeAtom(newAtom, 0);
                ind = indexOf(orig); // the original atom may have a new index
            }
            // The bond array is captured before the original atom is detached; those bonds are
            // then rewired to the new atom.
            MolBond[] bonds = orig.getBondArray();
            orig.parentGraph = null;
            orig.index = 0;
            replaceNullWithAtom(ind, newAtom); // put the new atom in the original position
            connectOriginalBondsToNewAtom(newAtom, orig, bonds);
        }
    }

    /**
     * Each bond's endpoint that is not orig is assumed to be atom2, so every bond in the array
     * must touch orig.
     */
    protected void connectOriginalBondsToNewAtom(MolAtom newAtom, MolAtom orig, MolBond[] bonds) {
        for (MolBond bond : bonds) {
            if (bond.getAtom1() == orig) {
                bond.setAtom1(newAtom);
            } else {
                bond.setAtom2(newAtom);
            }
            newAtom.add(bond);
        }
    }

    /**
     * Retrieves an iterator over the atoms of this molecule.
     *
     * @return an iterator over the atoms of this molecule
     */
    public IteratorFactory.AtomIterator getAtomIterator() {
        // The factory is created lazily and reused by both iterator getters.
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createAtomIterator();
    }
    /**
     * Retrieves an iterator over the bonds of this molecule.
     *
     * @see #getAtomIterator()
     * @return an iterator over the bonds of this molecule
     */
    public IteratorFactory.BondIterator getBondIterator() {
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createBondIterator();
    }

    /**
     * Puts a new atom in the position given with parameter i.
     *
     * @see #checkReplacement
     * @param i index where the atom is to be inserted
     * @param atom insertable atom
     */
    void
    replaceNullWithAtom(int i, MolAtom atom) {
        // No bounds or occupancy check is made here; callers must give a valid slot. The atom's
        // back-reference and index are kept in step with the array.
        theAtoms[i] = atom;
        atom.parentGraph = this;
        atom.index = i;
    }

    /**
     * Takes care of that whoever is connected to a graph should be updated.
     * This method is just for copying documents from distinct graphs.
     *
     * @param mol the graph whose document is taken over
     */
    void
    fixDocument(MoleculeGraph mol) {
        MDocument doc = mol.theDocument;

        if (doc != null) {
            MChemicalStruct struct;
            // The main molecule's struct is taken directly; any other graph's struct has to be
            // found within the document.
            if (mol.theDocument.getMainMoleculeGraph() == mol) {
                struct = mol.theDocument.getMChemicalStruct();
            } else {
                struct = MDocumentUtil.getMChemicalStruct(mol.theDocument, mol);
            }
            // Only a graph without a document takes over mol's struct and electron containers. mol
            // loses its document in every case, so the document never points at two graphs.
            if (this.theDocument == null) {
                int index = doc.indexOf(struct);
                MChemicalStruct newStruct = new MChemicalStruct(this);

                for (MolAtom atom : mol.atoms()) {
                    if (struct.hasElectronContainer(atom)) {
                        List<MElectronContainer> containers = struct.getElectronContainersOf(atom);
                        for (MElectronContainer container : containers) {
                            newStruct.setElectronToAtomMapping(atom, container);
                        }
                    }
                }

                // An empty graph becomes the main molecule graph; a non-empty graph replaces the
                // old struct at its position.
                if (!this.isEmpty()) {
                    doc.setObject(newStruct, index);
                } else {
                    doc.setMainMoleculeGraph(this);
                }

                this.setDocument(doc);
            }
            mol.setDocument(null);
        }
    }

    /**
     * Sets this molecule to be part of another one.
     *
     * @param molecule another molecule composed from this
     */
    protected void
    setSupergraph(MoleculeGraph molecule) {
        superGraph = molecule;
    }

    /**
     * Return a list view of the atoms contained by this molecule.
     * @return a list view of the atoms
     */
    public final List<MolAtom> atoms() {
        return new MolAtomList();
    }

    /**
     * Return a list view of the bonds contained by this molecule.
     * @return a list view of the bonds
     */
    public final List<MolBond> bonds() {
        return new MolBondList();
    }

    /**
     * A live view: size and get go through the graph union, so they follow later changes.
     */
    private final class MolAtomList extends AbstractList<MolAtom> implements RandomAccess {
        @Override
        public int size() {
            return getGraphUnion().getAtomCount();
        }
        @Override
        public MolAtom get(int index) {
            return getAtom(index);
        }
        @Override
        public Iterator<MolAtom> iterator() {
            return new MolAtomListIterator();
        }
    }
    private final class MolBondList extends AbstractList<MolBond> implements RandomAccess {
        @Override
        public int size() {
            return getGraphUnion().getBondCount();
        }
        @Override
        public MolBond get(int index) {
            return getBond(index);
        }
        @Override
        public Iterator<MolBond> iterator() {
            return new MolBondListIterator();
        }
    }
    /**
     * The count and the topology counter are fixed when the iterator is created. next() throws
     * ConcurrentModificationException once the topology has changed since then. hasNext() does not
     * check.
     */
    private final class MolAtomListIterator extends UnmodifiableIterator<MolAtom> {
        private final MoleculeGraph graphUnion = getGraphUnion();
        private final int count = graphUnion.getAtomCount();
        private final long origTopologyCC = grTopologyCC;
        private int index = 0;
        @Override
        public boolean hasNext() {
            return index < count;
        }
        @Override
        public MolAtom next() {
            if (grTopologyCC != origTopologyCC) {
                throw new ConcurrentModificationException("The molecule has changed during iteration.");
            }
            return graphUnion.getAtom(index++);
        }
    }
    private final class MolBondListIterator extends UnmodifiableIterator<MolBond> {
        private final MoleculeGraph graphUnion = getGraphUnion();
        private final int count = graphUnion.getBondCount();
        private final long origTopologyCC = grTopologyCC;
        private int index = 0;
        @Override
        public boolean hasNext() {
            return index < count;
        }
        @Override
        public MolBond next() {
            if (grTopologyCC != origTopologyCC) {
                throw new ConcurrentModificationException("The molecule has changed during iteration.");
            }
            return graphUnion.getBond(index++);
        }
    }

    /**
     * Only the first call has an effect; each fragment gets a tracker that shares one origin id.
     */
    void trackFragments(MoleculeGraph... fragments) {
        if (fragmentTracker == null) {
            fragmentTracker = new FragmentTracker(propertyContainer, fragments);
        }
    }

    boolean isCompletelyReassembled() {
        return fragmentTracker != null && fragmentTracker.isCompletelyReassembled();
    }

    /**
     * The merged graph takes a copy of the fragment's tracker if it has none, and counts the
     * fragment when the origin ids match. The fragment's tracker is then dropped so it cannot be
     * counted again, unless the graph is updating itself.
     */
    void updateTracker(MoleculeGraph moleculeGraph) {
        if (moleculeGraph.fragmentTracker == null) {
            return;
        }
        if (this.fragmentTracker == null) {
            this.fragmentTracker = new FragmentTracker(moleculeGraph.fragmentTracker);
        }
        this.fragmentTracker.update(moleculeGraph);
        if (this == moleculeGraph) {
            return;
        }
        moleculeGraph.fragmentTracker = null;
    }

    public void fixProperties() {
        if (fragmentTracker == null) {
            return;
        }
        this.fragmentTracker.fixProperties();
    }
    void removeTracking() {
        fragmentTracker = null;
    }

    private class FragmentTracker {
        private final UUID originId;
        private final int originalFragmentCount;
        private final MPropertyContainer propertyContainer;
        private int currentFragmentCount;
        /**
         * The random origin id tells this split's fragments apart from those of any other split.
         */
        FragmentTracker(MPropertyContainer propertyContainer, MoleculeGraph... fragments) {
            this.originId = UUID.randomUUID();
            this.propertyContainer = propertyContainer;
            this.originalFragmentCount = fragments.length;
            trackFragments(fragments);
        }
        /**
         * The copy keeps the origin id, the property container and the original count; its current
         * count starts at 0.
         */
        private FragmentTracker(FragmentTracker tracker) {
            this.originId = tracker.originId;
            this.propertyContainer = tracker.propertyContainer;
            this.originalFragmentCount = tracker.originalFragmentCount;
        }

        private void trackFragments(MoleculeGraph[] fragments) {
            for (MoleculeGraph f : fragments) {
                f.fragmentTracker = new FragmentTracker(this);
            }
        }
        void update(MoleculeGraph moleculeGraph) {
            if (!isTracked(moleculeGraph)) {
                return;
            }
            this.currentFragmentCount++;
        }
        boolean isTracked(MoleculeGraph moleculeGraph) {
            return originId.equals(moleculeGraph.fragmentTracker.originId);
        }
        /**
         * Reassembly is complete when exactly as many fragments have been merged back as were
         * created.
         */
        boolean isCompletelyReassembled() {
            return originalFragmentCount == currentFragmentCount;
        }
        /**
         * Copies the pre-split properties into the properties of the enclosing graph, overwriting
         * equal keys.
         */
        void fixProperties() {
            int propertyCount = propertyContainer.size();
            for (int i = 0; i < propertyCount; i++) {
                String key = propertyContainer.getKey(i);
                Object value = propertyContainer.getObject(key);
                properties().setObject(key, value);
            }
        }
    }
}
