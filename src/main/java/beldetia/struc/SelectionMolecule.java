package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.SelectionMoleculeGearch;
import beldetia.struc.sgroup.SgroupAtom;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * SelectionMolecule represents a graph consisting of an arbitrary selection
 * of atoms and their bonds. No implicit atom-atom bonding is implied.<br>
 * Unlike {@link MoleculeGraph}, using <code>MolBond</code>s
 * referring to atoms that are not in this <code>SelectionMolecule</code>
 * is <i>allowed</i>.
 */
@PublicAPI
public class SelectionMolecule extends MoleculeGraph {
    private static final long serialVersionUID = 234062772192819675L;

// *** constructors ***

    /**
     * Create an empty SelectionMolecule.
     */
    public SelectionMolecule() {
    }

    /**
     * Indicates whether or not this graph is a parent of real MolAtoms.
     * MolAtom's parent graph is never this graph.
     * @return false
     */
    @Override
    protected boolean isRealAtomParent() {
        return false;
    }

// *** bond track methods overridden from MoleculeGraph ***

    /**
     * Sets the bond at position <code>i</code>.
     * @param i the index of the bond in this graph's bond table
     * @param bond the new bond
     * @see #add(beldetia.struc.MolBond)
     */
    @Override
    @Deprecated
    public void setBond(int i, final MolBond bond) {
        theBonds[i] = bond;
        resetCtab();
    }

    /**
     * Adds a bond to this graph.
     * @param bond the bond to add
     */
    @Override
    public void add(final MolBond bond) {
        addBond0(bond);
        resetCtab();
    }

    /** 
     * Adds a bond to this graph.
     * @param bond the bond to add
     * @param checkParallel check bond parallelity with this method
     */
    @Override
    public void add(final MolBond bond, final boolean checkParallel) {
        final MolAtom ma1 = bond.getAtom1(), ma2 = bond.getAtom2();
        // Bonds touching an SgroupAtom are exempt from the parallel-bond check, so they may
        // duplicate an existing atom pair.
        if (checkParallel &&
                !(ma1 instanceof SgroupAtom) && !(ma2 instanceof SgroupAtom) &&
                isBondParallelWith(bond)) {
            throw new IllegalArgumentException(
                    "Parallel bonds between MolAtoms aren't supported.");
        }
        add(bond);
    }

// *** atom track methods overriden from MoleculeGraph

    /**
     * Adds an atom to this graph.
     * @param atom the atom to add
     */
    @Override
    public void add(final MolAtom atom) {
        super.add(atom);
    }

    /**
     * Adds an atom to this graph.
     * @param atom the atom to add
     * @param addBonds - if <code>true</code>, the bonds of <code>atom</code>
     * are added together with <code>atom</code> otherwise addBonds has no effect.
     * Use the {@link #add(MolBond)} method to add bonds
     */
    public void add(final MolAtom atom, final boolean addBonds) {
        if (addBonds) addAtomWithBonds(atom);
        else add(atom);
    }

    /** 
     * Adds an atom with all its bonds to this graph.
     * @param atom the atom to add with bonds
     */
    protected void addAtomWithBonds(final MolAtom atom) {
        add(atom);
        // Only bonds whose other end is already in this graph are added, so adding atoms one by
        // one in any order picks up a bond once its second end arrives.
        for (final MolBond mb : atom.getBondArray()) {
            final MolAtom otherAtom = mb.getOtherAtom(atom);
            if (indexOf(otherAtom) != -1) add(mb);
        }
    }

// *** manipulation methods ***

    public void swapAtoms(final int i, final int j) {
        // Only the atom array is swapped; the connection table is then reset so it is rebuilt
        // with the new positions.
        final MolAtom temp = theAtoms[i];
        theAtoms[i] = theAtoms[j];
        theAtoms[j] = temp;
        resetCtab();
    } 

// *** removal methods overridden from MoleculeGraph ***

    /**
     * Removes an atom from this graph.
     * @param atom the atom to remove
     * @see #removeAtom(int)
     */
    @Override
    public void removeAtom(final MolAtom atom) {
        removeAtom(atom, 0);
    }

    /**
     * Removes an atom from this graph.
     * @param i the index of the atom to remove
     * @see #removeAtom(MolAtom)
     */
    @Override
    public void removeAtom(final int i) {
        removeAtom(i, 0);
    }

    /**
     * Removes a bond from this graph.
     * @param bond the bond to remove
     */
    @Override
    public void removeBond(final MolBond bond) {
        removeBond(bond, 0);
    }

    /**
     * Removes a bond from this graph.
     * @param i the index of the bond to remove
     */
    @Override
    public void removeBond(final int i) {
        removeBond(i, 0);
    }

// *** protected track methods overridden from MoleculeGraph ***

    @Override
    protected void addAtom0(final MolAtom atom) {
        // The atom is stored without changing its parent graph or index, which lets a selection
        // hold atoms owned by another graph.
        addAtomWithoutChangingIt(atom);
        resetCtab();
    }

    @Override
    protected void setAtom0(final int i, final MolAtom atom) {
        theAtoms[i] = atom;
    }

    @Override
    protected void addBond0(final MolBond bond) {
        addBondWithoutChangingIt(bond);
        resetCtab();
    }

    /**
     * Regenerates the connection table, skipping bonds and neighbor atoms
     * that are not in this graph.
     */
    @Override
    protected void regenCtab() {
        // Bonds whose index is unknown to this graph, or whose other atom lies outside the
        // selection, are skipped, so a row can be shorter than the atom's full bond list; rows are
        // trimmed to the count actually kept.
        final int[][] newCtab = new int[atomCount][];
        final int[] tmp = new int[atomCount];
        // The map gives constant-time bond index lookup per neighbor instead of scanning the bond
        // array for every bond of every atom.
        final HashMap<MolBond, Integer> bondMap = createBondMap();
        for (int i = 0; i < atomCount; i++) {
            final MolAtom atom = theAtoms[i];
            int k = 0;
            final MolBond[] bonds = getBonds(atom);
            for (final MolBond bond : bonds) {
                // The result of this lookup is discarded; it has no effect on the table being
                // built.
                Arrays.asList(bonds).indexOf(bond);
                MolAtom otherAtom = bond.getOtherAtom(atom);
                final int indexOfBond =
                        bondMap.containsKey(bond) ? bondMap.get(bond).intValue() : -1;
                if (indexOfBond >= 0) {
                    final int indexOfOtherAtom = findAtom(otherAtom);
                    if (indexOfOtherAtom >= 0) {
                        tmp[k++] = indexOfOtherAtom;
                    }
                }
            }
            // tmp is shared across atoms, so only its first k entries are valid for the current
            // atom; copying exactly k drops stale values from earlier rows.
            System.arraycopy(tmp, 0, newCtab[i] = new int[k], 0, k);
        }
        ctab = newCtab;
    }

    @Override
    protected void regenBtab() {
        // Same filtering as regenCtab: only bonds held by this graph whose both ends are selected
        // get a slot in the bond table.
        final BondTable newBtab = BondTable.createBondTable(atomCount, bondCount);
        final HashMap<MolBond, Integer> bondMap = createBondMap();
        for (int i = 0; i < atomCount; i++) {
            final MolAtom atom = theAtoms[i];
            final MolBond[] bonds = getBonds(atom);
            for (final MolBond bond : bonds) {
                Arrays.asList(bonds).indexOf(bond);
                MolAtom otherAtom = bond.getOtherAtom(atom);
                final int indexOfBond =
                        bondMap.containsKey(bond) ? bondMap.get(bond).intValue() : -1;
                if (indexOfBond >= 0) {
                    final int indexOfOtherAtom = findAtom(otherAtom);
                    if (indexOfOtherAtom >= 0) {
                        newBtab.setBondIndex(i, indexOfOtherAtom, indexOfBond);
                    }
                }
            }
        }
        btab = newBtab;
    }

    private HashMap<MolBond, Integer> createBondMap() {
        final int nb = bondCount;
        final HashMap<MolBond, Integer> bondMap = new HashMap<MolBond, Integer>(nb);
        // If the same bond object appears twice in the bond array, the later index overwrites the
        // earlier one in the map.
        for (int i = 0; i < nb; i++) bondMap.put(theBonds[i], i);
        return bondMap;        
    }

    @Override
    protected void fuse0(final MoleculeGraph g, final boolean check) {
        // The instanceof test always holds for the declared parameter type unless g is null, in
        // which case the dimension update is skipped and g.getAtomCount() then throws.
        if (g instanceof MoleculeGraph) updateDim(g);
        final int na = atomCount, nb = bondCount;

        for (int i = 0; i < g.getAtomCount(); i++) {
            final MolAtom node = g.getAtom(i);
            // With check off, every atom and bond of g is appended even when already present, so
            // duplicates are possible.
            final int j = check ? indexOf(node) : -1;
            if (j < 0) {
                addAtom0(node);
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            final MolBond edge = g.getBond(i);
            final int j = check ? indexOf(edge) : -1;
            if (j < 0) {
                addBond0(edge);
            }
        }
        // A reset is issued only when the counts changed, for example when every element of g was
        // already present under check.
        if (atomCount != na || bondCount != nb) {
            resetCtab();
        }
    }

    @Override
    public void transform(final CTransform3D t) {
        transform(t, true);
    }

    @Override
    public void clonecopy(final MoleculeGraph graph) {
        super.clonecopy(graph);
        fixParents(graph);
    }

    /**
     * Used internally by clonecopy.
     */
    @Override
    protected boolean clonecopyMoleculeGraphWithoutSgroups(final int[] iatoms,
            final MolBond[] cbonds, final int nb, final MoleculeGraph g) {
        final boolean xbondFound = super.clonecopyMoleculeGraphWithoutSgroups(
                iatoms, cbonds, nb, g);
        fixParents(g);
        return xbondFound;
    }

    /**
     * Cloning a selection can rewrite parent and index of shared atoms; when the target is an
     * ordinary graph, these fields are pointed back to it and renumbered 0..n-1 in its order.
     */
    private void fixParents(final MoleculeGraph graph) {
        // atoms and bonds of a non-selection target graph get it as their parent
        if (!(graph instanceof SelectionMolecule)) {
            for (int i = 0; i < graph.getAtomCount(); i++) {
                final MolAtom atom = graph.getAtom(i);
                atom.parentGraph = graph;
                atom.index = i;
            }
            for (int i = 0; i < graph.getBondCount(); i++) {
                final MolBond bond = graph.getBond(i);
                bond.setParent(graph);
                bond.setIndex(i);
            }
        }
    }

    @Override
    public SelectionMolecule clone() {
        final SelectionMolecule g = new SelectionMolecule();
        clonecopy(g);
        return g;
    }

    @Override
    protected boolean isGrinvCCValid() {
        return false;
    }

    /**
     * Bond consistency may not be ensured for SelectionMolecules.
     * It is overridden here not to throw <code>IllegalStateException</code>-s.
     */
    @Override
    protected void checkBondConsistency() {
    }

    /**
     * Creates the gearch object for searching within this instance of molecule graph.
     * 
     * @return The gearch object for searching within this instance of molecule graph
     * @see beldetia.struc.gearch.MoleculeGraphGearch
     */
    @Override
    protected MoleculeGraphGearch createGearch() {
        return new SelectionMoleculeGearch(this);
    }

    /**
     * Returns the index number array of all the first neighbor atoms.
     *
     * @return Integer array with the index numbers of each of the first neighbor atoms.
     * @param   atom the central atoms for determining neighbors.
     * @see MolAtom#getLigands() 
     */    
    public Integer[] getLigands(final Integer atom) {
        final MolAtom[] ligandAtoms = getAtom(atom).getLigands();
        final List<Integer> ligands = new LinkedList<Integer>();
        // Ligands outside this selection are dropped, so the result can be shorter than the atom's
        // ligand list and may be empty.
        for (int i = 0; i < ligandAtoms.length; i++) {
            int ind = indexOf(ligandAtoms[i]);
            if (ind > -1) {
                ligands.add(ind);
            }
        }
        return ligands.toArray(new Integer[ligands.size()]);
    }

    @Override
    final protected int addAtomWithoutChangingIt(final MolAtom atom) {
        return addSimpleAtomWithoutChangingIt(atom);
    }
}
