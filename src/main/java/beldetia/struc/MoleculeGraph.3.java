package beldetia.struc;

import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.core.calculations.valencecheck.ValenceCollection;
import beldetia.core.calculations.valencecheck.ValenceException;
import beldetia.core.structure.MoleculeForBuilder;

import com.beldetia.common.annotations.PublicAPI;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Content-based: atoms and bonds, as well as coordinates which depend on the content too.
 * Holds all information which depend only on the content and not on the representation or
 * context (except for local transformations!): for example all of the atoms and bonds.<br>
 * It is called "Graph" because it is sufficient to represent a mathematical graph or subgraph.
 */
@PublicAPI
public class MoleculeGraph implements MoleculeForBuilder, Incomplecule,
        MTransformable, StereoConstants, Serializable,MoleculeWithValence<MolAtom> {
    /**
     * Contains atoms in the order of the C table. This means the atoms currently pointed to by
     * MolBonds present inside this Molecule. Might also contain atoms not pointed to by any
     * bonds. <br>
     */
    protected transient MolAtom[] theAtoms;
    protected transient int atomCount;

    /**
     *
     * Contains bonds in the order of the C table.
     */
    protected transient MolBond[] theBonds;
    protected transient int bondCount;

    protected transient double orix,oriy,oriz;

    private transient int flags = 34;


    protected transient MPropertyContainer propertyContainer;
    
    /**
     *  Does a molecule graph contain atoms which have error with the valence check?
     */
    public boolean hasValenceError() {
        MoleculeGraph mg = getGraphUnion();
        for (int i=0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);
            if (a.hasValenceError()) {
                return true;
            }
        }
        
        return false;
    }

    public void valenceCheck() {
        if (!isValenceCheckEnabled()) {
            return;
        }

        ValenceCalculator vc = new ValenceCalculator();
        
        // A selection is checked as one unit by the calculator. Other graphs delegate to each atom
        // of the graph union.
        if (this instanceof SelectionMolecule) {
            
            try {
                ValenceCollection<MolAtom> vcoll = 
                        vc.calculateFreeValenceElectronCount(this);
                    
                for (MolAtom atom : vcoll.getContainedAtoms()) {
                    
                    //this condition checks if atom has implicitH in query mode 
                    if (atom.getQPropAsInt("h") > -1 ||
                        atom.getQPropAsInt("H") > -1) {
                        
                            atom.setImplicitHcount(0);
                            
                    } else {
                            atom.setImplicitHBasedOnValence(vcoll.getValence(atom));
                        }
                }
            }catch (ValenceException ve) {
                // The checked ValenceException is wrapped so this method can keep its unchecked
                // signature.
                throw new RuntimeException(ve);
            }

        } else {
            
            MoleculeGraph gu = getGraphUnion();
        
            for (int i = 0; i < gu.getAtomCount(); i++) {
                gu.getAtom(i).valenceCheck();
            }
        }
        
        
    }
    
    /**
     * Checks if the molecule contains bonds of aromatic type
     * 
     * @return isAromatic
     */
    private boolean isAromatic() {
    	boolean isAromatic = false;
    	
    	for (int i = 0; i < getBondCount(); i++) {
    		if (getBond(i).getType() == 4) {
    			isAromatic = true;
    			break;
            }
        }
    	return isAromatic;
    }

    /**
     * Does valence checking if the valence check flag is set.
     * If the list is null, the whole graph is checked, otherwise only the atoms in the list.
     *
     * @param v List of MolAtoms the valence check is done on.
     */
    public void valenceCheck(List<MolAtom> v) {
        // 0x20 is the valence-check bit of flags, which starts set through its initial value 34.
        // When the bit is clear, nothing happens, even for an explicit atom list.
        if ((flags&0x20)!=0) {
            if (v == null) {
                valenceCheck();
            } else {
                for (MolAtom a : v) {
                    a.valenceCheck();
                }
            }
        }
    }

    /**
     * Checks if the atom properties have valid values.
     * @param v atoms to check, or null for all atoms of this graph
     */
    public void qpropCheck(List<MolAtom> v) {
        if (v==null) {
            for (int i=0; i<atomCount; ++i) {
                MolAtom a = theAtoms[i];
                a.qpropCheck();
            }
        } else {
            for (int i=0; i<v.size(); ++i) {
                MolAtom a = v.get(i);
                a.qpropCheck();
            }
        }
    }   

    /**
     * @return if two graphs are similar.
     * A pair of MolAtoms (ai,aj) are similar iff their properties and and their
     * atom neighborhoods (including bonds and atoms) are similar.
     * Does not handle symmetry.
     */
    public boolean isSimilarTo(MoleculeGraph g) {
        MoleculeGraph u = getGraphUnion();
        g = g.getGraphUnion();
        if (u.getAtomCount() != g.getAtomCount() || u.getBondCount() != g.getBondCount()) {
            return false;
        }
        
        final int[]   gi      = u.getGrinv();
        final int[]   gj      = g.getGrinv();
        final int[][] unionCtab = u.getCtab();
        final int[][] ctabg = g.getCtab();
        
        boolean[] visited = new boolean[gj.length];
        MolAtom ai,aj;
        int j;
        // Greedy matching: each atom of this union is paired with the first unmatched atom of g
        // that has the same invariant. A pair that passes the invariant test but fails the
        // property test ends the search with false; no other candidate is tried.
        for (int i = 0; i < gi.length; ++i) {
            ai = u.getAtom(i);
            for (j = 0; j < gj.length; ++j) {
                if (visited[j] || gj[j] != gi[i]) {
                    continue;
                }
                if (!testGraphInvEqualityInNeighbors(unionCtab[i], gi, ctabg[j], gj)){
                    return false;
                }
                aj = g.getAtom(j);
                if (!aj.haveEqualProperties(ai) || !aj.haveSimilarBonds(ai)) {
                    return false;
                }
                visited[j] = true;
                break;
            }
            // No unmatched atom of g had this atom's invariant.
            if (j == gj.length) {
                return false;
            }
        }
        return true;
    }

    /* Checks whether the neighbors of two atoms can be paired by equal graph invariants. */
    private static boolean testGraphInvEqualityInNeighbors(int[] ctabi, int[] gi, int[] ctabj, int[] gj) {
        int n = ctabi.length;
        if (ctabj.length != n) return false;
        boolean[] visited = new boolean[n];
        int k = 0;
        for (int i = 0; i < n; ++i) {
            int g = gj[ctabj[i]];
            for (int j = 0; j < n; ++j) {
                if (visited[j] || gi[ctabi[j]] != g) continue;
                visited[j] = true;
                ++k;
            }
        }
        return k == n;
    }

    /**
     * Decides whether this component is an atom or not.<br>
     * @deprecated do not use any more.
     */
    @Deprecated
    public boolean isAtom() {
        return getAtomCount()==1;
    }

    /**
     * Decides whether this component is a bond or not.<br>
     * @deprecated do not use any more.
     */
    @Deprecated
    public boolean isBond() {
        if (getBondCount()==1) {
            if (getAtomCount()==0) {
                //incomplecule contains only the bond but not the atoms
                return true;
            }
            if (getAtomCount()==2) {
                MolAtom a1 = getAtom(0);
                MolAtom a2 = getAtom(1);
                int z1 = a1.getAtno();
                int z2 = a2.getAtno();
                MolAtom[] atoms = { a1, a2 };
                // A two-atom graph counts as a bond only when both atoms are the same element,
                // number 0 or 6, with no implicit H and no query properties.
                if (z1==z2 && (z1==0||z1==6) && !(hasImplicitH(atoms)) && !(hasQueryProperties(atoms))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Deprecated
    private boolean hasImplicitH(MolAtom[] atoms) {
    	for (MolAtom atom : atoms) {
            if (atom.getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    private boolean hasQueryProperties(MolAtom[] atoms) {
        for (MolAtom atom : atoms) {
            if (atom.hasQProps()) {
                return true;
            }
        }
        return false;
    }

    /**
     * returns true if the set of atoms in this connected component forms a ring.
     */
    @Deprecated
    public boolean isRing() {
        int[][] localCtab = getCtab();
        int n = localCtab.length;
        // A ring needs at least three atoms, each with exactly two neighbors in the ctab.
        if (n < 3)  {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            if (localCtab[i].length != 2)  {
                return false;
            }
        }
        int k = 0;
        boolean[] visited = new boolean[n];
        visited[0] = true;
        // Walks from atom 0, always to an unvisited neighbor. If every atom is reached, the graph
        // is one cycle and not several.
        for (int i = 1; i < n; ++i) {
            for (int j = 0; j < 2; ++j) {
                int k2 = localCtab[k][j];
                if (!visited[k2]) {
                    k = k2;
                    visited[k] = true;
                    break;
                }
            }
        }
        for (int i = 0; i < n; ++i) {
            if (!visited[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks if the molecule is symmetric.
     * 
     * @return If the molecule is symmetric, <code>true</code>; in other case <code>false</code>
     */
    public boolean isSymmetric() {
        int g[] = getGrinv();
        // True when all graph invariants are equal. It is also true for an empty graph.
        for (int i = 1; i < g.length; ++i) {
            if (g[i] != g[0]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the name of the molecule, if any.
     * Overrides Incomplecule
     *
     * @return The name of the molecule. If the molecule does not have a name,
     * an empty String is returned.
     */
    @Override
    public String getName() {
        return "";
    }

    @Override
    public MPropertyContainer properties() {
       return propertyContainer;
    }

    /**
     * Call this method to recalculate Molecule properties depend on coordinates.
     */
    public void revalidateCoordDependentProps() {
        properties().revalidateCoordDependents();
    }
    

    /****************************************************************
    /                   Atom-related methods                        /
    /***************************************************************/

    /**
     * Returns the number of atoms with a defined coordinate (e.g. real atoms), or the homologue of this methods of
     * attached structures (i.e. Fragments).
     *
     * @see Fragment
     * @return The number of atoms a defined position of atoms.
     */
    @Override
    public int getAtomCount() {
        return atomCount;
    }

    public int getAtomCount(int atomicNumber) {
        int m = 0;
        for (int i = 0; i < atomCount; ++i) {
            if (theAtoms[i].getAtno() == atomicNumber) {
                ++m;
            }
        }
        return m;
    }

    /**
     * This method returns the number of bonds connecting atoms of this graph that has
     * a defined coordinate.
     *
     * @see Fragment
     * @return The number of associated bonds witch atoms with a defined coordinate.
     */
    @Override
    public int getBondCount() {
        return bondCount;
    }

    /**
     * Returns the total formal charge of the molecule or fragment.
     *
     * @return the total formal charge.
     */
    public int getFormalCharge() {
        int totalCharge=0;
        for (int i=0; i<getAtomCount(); i++) {
            totalCharge += getAtom(i).getCharge();
        }
        return totalCharge;
    }

    /**
     * Returns the total charge of this object.
     *
     * @return the total charge.
     * At the moment, it is the same as <code>getFormalCharge()</code>
     */
    public int getTotalCharge() {
        return getFormalCharge();
    }

    /**
     * This property is used by Atom to get the integer identifier of the frame
     * of its parent. It can be an atom (if the atom is the child of a fragment)
     * or itself (either if it is a molecule, or a child of that). All cases are
     * checked by <code>isRealAtomParent</code>.
     */
    protected boolean isRealAtomParent() {
        return true;
    }

    /**
     * returns an atom from the refered atoms array (including atoms of the subgraphs!).
     * See reference type for details.<br>
     * Built-in graph methods.
     * @param n index of the atom in the C table order inside this Graph.
     * @return the requested atom
     */
    public MolAtom getAtom(int n) {
        // Only the upper bound is checked here. A negative index fails in the array access itself.
        if (n >= atomCount) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        return theAtoms[n];
    }


    /**
     * returns a bond.
     * See reference type for details.<br>
     * Built-in method.
     * @param n index of the bond inside this Graph and C table
     * @return the requested bond
     */
    public MolBond getBond(int n) {
        if (n >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(n);
        }
        return theBonds[n];
    }


    /**
     * Sets an atom from the array of referred atoms by itsi ndex in the order of the C table
     * of original Molecule,
     *
     * @param i index of the atom inside this Graph in the C table
     * @param atom the atom to set on the selected place.
     * @deprecated
     */
    @Deprecated
    public void setAtom(int i, MolAtom atom) {
    	setAtom0(i,atom);
    	resetCtab();
    }

    /**
     * Inserts an atom into the array of referred atoms at the given index in the order of the C table
     * of original Molecule,
     *
     * @param i index of the atom inside this Graph in the C table
     * @param atom the atom to insert on the selected place.
     * @deprecated
     */
    @Deprecated
    public final void insertAtom(int i, MolAtom atom) {
    	insertNullAtoms(i,1);
    	setAtom(i,atom);
    }

    /**
     * Inserts null atoms to the refered atoms array.
     */
    protected void insertNullAtoms(int i, int count) {
    	if (count < 0) {
            throw new IllegalArgumentException("cannot insert "+count+" atoms");
        }
        if (count == 0) {
            return;
        }
    	// The array grows only to the exact new size, so each insert past capacity copies the
    	// whole array.
    	if (atomCount + count > theAtoms.length) {
            MolAtom[] newAtoms = new MolAtom[atomCount + count];
            System.arraycopy(theAtoms, 0, newAtoms, 0, i);
            System.arraycopy(theAtoms, i, newAtoms, i + count, atomCount - i);
            theAtoms = newAtoms;
    	} else {
            System.arraycopy(theAtoms, i, theAtoms, i + count, atomCount - i);
            for (int j = i; j < i + count; ++j) {
                theAtoms[j] = null;
            }
    	}
    	atomCount += count;
    	// Atoms owned by this graph keep their own index, so every shifted atom gets count added.
    	// Atoms with another parent are left alone.
    	for (int j = i + count; j < atomCount; ++j) {
            MolAtom a = getAtom(j);
            if (a!=null) {
                if (a.getParent() == this) {
                    a.index += count;
                }
            }
    	}
    	resetCtab();
    }

    /**
     * Inserts a bond into the array of bonds at the given index.
     *
     * @param i index of the bond inside this MolGraph
     * @param bond the bond to insert on the selected place.
     * @deprecated
     */
    @Deprecated
    public final void insertBond(int i, MolBond bond) {
    	insertNullBonds(i,1);
    	setBond(i, bond);
    }

    /**
     * Inserts a bond keeping the order given by a MolBond array.
     * This method tries to find a predecessor of e in the order array which is
     * in this graph, and inserts e just after that predecessor.
     * If no such predecessor can be found, e is inserted to the beginning.
     * If e is not in the order array, it is simply added.
     *
     * @param e bond
     * @param order a bond array
     */
    public void insertBondInOrder(MolBond e, MolBond[] order) {
        int pos = -1;
    	for (int i = 0; i < order.length; ++i) {
            if (e == order[i]) {
                pos = i;
                break;
            }
        }
    	// A bond missing from order is appended. Otherwise it goes right after its nearest earlier
    	// neighbor in order that is already here, or at index 0 if there is none.
    	if (pos < 0) {
            this.add(e);
            return;
        }

    	while (pos > 0) {
            MolBond e1 = order[--pos];
            int i = indexOf(e1);
            if (i >= 0) {
                insertBond(i + 1, e);
                return;
            }
    	}
    	insertBond(0, e);
    }

    /** Inserts null bonds to the refered bonds array. */
    protected void insertNullBonds(int i, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("cannot insert "+count+" bonds");
        }
        if (count == 0) {
            return;
        }
        if (bondCount + count > theBonds.length) {
            MolBond[] newBonds = new MolBond[bondCount + count];
            System.arraycopy(theBonds, 0, newBonds, 0, i);
            System.arraycopy(theBonds, i, newBonds, i + count, bondCount - i);
            theBonds = newBonds;
        } else {
            System.arraycopy(theBonds, i, theBonds, i + count, bondCount - i);
            for (int j = i; j < i + count; ++j) {
                theBonds[j] = null;
            }
        }
        bondCount += count;
        for (int j = i + count; j < bondCount; ++j) {
            MolBond b = getBond(j);
            if (b!=null) {
                if (b.getParent() == this) {
                    b.index += count;
                }
            }
        }
        resetCtab();
    }


    /** Sorts the bonds by their positions in the given array (simple bubble sort).
     * */

    public void sortBondsAccordingTo(MolBond[] order) {
        boolean changed = false;
        MolBond ei = null;
        int ig;
        // Selection-style swap sort. Bonds missing from order get MAX_VALUE, so they sort last.
        // Owned bonds get their index updated with each swap.
        for (int i = 0; i < bondCount; ++i) {
            ei = theBonds[i];
            ig = getIndex(order, ei);
            for (int j = i + 1; j < bondCount; ++j) {
                MolBond ej = theBonds[j];
                int jg = getIndex(order, ej);
                if (ig > jg) {
                    theBonds[i] = ej;
                    theBonds[j] = ei;
                    if (ej.getParent() == this) {
                        ej.setIndex(i);
                    }
                    if (ei.getParent() == this) {
                        ei.setIndex(j);
                    }
                    ei = ej;
                    ig = jg;
                    changed = true;
                }
            }
        }
        // The ctab is reset only when the order changed.
        if (changed) {
            resetCtab();
        }
    }


    private int getIndex(MolBond[] bondArray, MolBond bond) {
        int index = Integer.MAX_VALUE;
        for (int i = 0; i < bondArray.length; ++i) {
            if (bond.equals(bondArray[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    public MolAtom[] getAtomArray() {
        MoleculeGraph u = getGraphUnion();
        MolAtom[] arr = new MolAtom[u.getAtomCount()];
        // A copy sized to the count, so trailing spare capacity is not exposed.
        System.arraycopy(u.theAtoms, 0, arr, 0, arr.length);
        return arr;
    }

    public MolBond[] getBondArray() {
        MoleculeGraph u = getGraphUnion();
        MolBond[] arr = new MolBond[u.getBondCount()];
        System.arraycopy(u.theBonds, 0, arr, 0, arr.length);
        return arr;
    }

    private List<MolBond> getBondList(MolAtom[] atoms, int na) {
        List<MolBond> tmp = new ArrayList<MolBond>();

        MolAtom atom1,atom2;
        MolBond edge;
        for (int i = 0; i < na; ++i) {
            atom1 = atoms[i];
            MolBond[] v = getBonds(atom1);
            for (int j = 0; j < v.length; j++) {
                edge = v[j];
                if (!tmp.contains(edge)) {
                    atom2 = edge.getOtherAtom(atom1);
                    // Keeps only bonds whose both ends are among the first na atoms; each bond is
                    // added once.
                    if (findInArray(atoms, null,na,atom2) >= 0) {
                        tmp.add(edge);
                    }
                }
            }
        }
        return tmp;
    }

    //------------------------------------------------------------
    //                  geometrical center
    //


    /**
     * Calculates a point which can be considered as the geometrical center
     * of the molecule (the average of the atom coordinates),
     * and places this inside a <code>DPoint3</code> object.
     * Without atoms, the origo of this graph is used.
     *
     * @param p container for the result (the center)
     */
    public void calcCenter(DPoint3 p) {
        double x = 0;
        double y = 0;
        double z = 0;
        MoleculeGraph u = getGraphUnion();
        int n = u.getAtomCount();
        MolAtom a;
        for (int i = 0; i < n; i++) {
            a = u.getAtom(i);
            x += a.xCoordinate;
            y += a.yCoordinate;
            z += a.zCoordinate;
        }
        // With no atoms, the graph origin stands in for the center.
        if (n !=0) {
            p.x = x / n;
            p.y = y / n;
            p.z = z / n;
        } else {
            p.x = orix;
            p.y = oriy;
            p.z = oriz;
        }
    }

    public DPoint3 calcOutRect() {
        final DPoint3 c = new DPoint3();
        calcOutRect(c);
        return c;
    }

    public void calcOutRect(DPoint3 p) {
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        double zmin = Double.MAX_VALUE;
        double zmax = -Double.MAX_VALUE;

        MolAtom atom;
        double x,y,z;
        // With no atoms, the extents stay at ±MAX_VALUE, and the size comes out negative infinity.
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            atom = getAtom(i);
            x = atom.getX();
            xmin = Math.min(x,xmin);
            xmax = Math.max(x,xmax);
            y = atom.getY();
            ymin = Math.min(y,ymin);
            ymax = Math.max(y,ymax);
            z = atom.getZ();
            zmin = Math.min(z,zmin);
            zmax = Math.max(z,zmax);
        }
        p.x = xmax - xmin;
        p.y = ymax - ymin;
        p.z = zmax - zmin;
    }

    public DPoint3 calcOutRectCenter() {
        final DPoint3 c = new DPoint3();
        calcOutRectCenter(c);
        return c;
    }

    public void calcOutRectCenter(DPoint3 p) {
        // The first atom visited is the last one and seeds the min and max. With no atoms, p is
        // left untouched.
        double xMin = 0,xMax = 0,yMin = 0,yMax = 0,zMin = 0,zMax = 0;
        MolAtom a;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            a = getAtom(i);
            if (i == getAtomCount() - 1) {
                xMin = xMax  = a.getX();
                yMin = yMax  = a.getY();
                zMin = zMax  = a.getZ();
            } else {
                if (a.getX() < xMin) {
                    xMin = a.getX();
                }
                if (a.getX() > xMax) {
                    xMax = a.getX();
                }
                if (a.getY() < yMin) {
                    yMin = a.getY();
                }
                if (a.getY() > yMax) {
                    yMax = a.getY();
                }
                if (a.getZ() < zMin) {
                    zMin = a.getZ();
                }
                if (a.getZ() > zMax) {
                    zMax = a.getZ();
                }
            }
            // The midpoint is rewritten on every pass, so the final value reflects all atoms.
            p.x = (xMax + xMin) / 2;
            p.y = (yMax + yMin) / 2;
            p.z = (zMax + zMin) / 2;
        }
    }

    public DPoint3 calcCenter() {
        final DPoint3 c = new DPoint3();
        calcCenter(c);
        return c;
    }

    public double calcWidth() {
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;

        MolAtom atom;
        double x;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            atom = getAtom(i);
            x = atom.getX();
            xmin = Math.min(x,xmin);
            xmax = Math.max(x,xmax);
        }
        return xmax - xmin;
    }

    public double calcHeight() {
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;

        MolAtom atom;
        double y;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            atom = getAtom(i);
            y = atom.getY();
            ymin = Math.min(y,ymin);
            ymax = Math.max(y,ymax);
        }
        return ymax - ymin;
    }

    /**
     * @param atno1 atomic number of atoms.
     * @param atno2 atomic number of atoms.
     * @param type type of the bond.
     * @return desired length of bond between atoms with atomic numbers and of the given type.
     * @deprecated Use static functionality in MolBond
     */
    @Deprecated
    public double getDesiredLength(int atno1, int atno2, int type) {
        return MolBond.desiredLength(atno1, atno2, type, getDim());
    }

    @Deprecated
    public double getDesiredLength(MolBond b) {
        final MolAtom a1 = b.getAtom1();
        final MolAtom a2 = b.getAtom2();
        if (a1 == null || a2 == null)  {
        	return 0;
        }
        return MolBond.desiredLength(a1.getAtno(), a2.getAtno(), b.getType(), getDim());
    }
    
    /**
     * Returns the median of the bond lengths, each scaled by 1.54 / desired length;
     * carbon-carbon bonds are counted with weight 4.
     * The length returned is currently valid to the greatest extent for a graph containing a single atom or bond,
     * and <b>very</b> questionable in all other cases.
     * @return somewhat more or less descriptive length of this graph
     */
    public double bondlength() {
        // With no bonds, or with dimension 0, there are no usable coordinates, so a typical carbon
        // bond length is returned.
        final int nb = bondCount;
        if (nb==0 || getDim()==0) {
            return 1.54;    // approximately a carbon bond
        }
        // Room for four entries per bond, the most one C-C bond can add.
        final double[] blens = new double[4*nb];
        int nl = 0;
        double l, d;
        int a1, a2, t;
        int i, j, jnext;
        MolBond b;
        boolean isCC;
        for (i=0; i<nb; ++i) {
            b   = theBonds[i];
            a1  = b.getAtom1().getAtno();
            a2  = b.getAtom2().getAtno();
            t   = b.getType();
            l   = b.getLength();
            // Zero-length bonds are left out of the median, so nl can stay 0 when every bond has
            // zero length.
            if (l != 0) {
                d   = MolBond.desiredLength( a1, a2, t, getDim() );
                l  *= 1.54/d;
                blens[nl] = l;
                isCC= a1==6 && a2==6;
                if (isCC) {
                    blens[nl+1] = l;
                    blens[nl+2] = l;
                    blens[nl+3] = l;
                }
                // Insertion sort: the new value, plus its three copies for C-C, is slid in ahead
                // of the first larger entry, so blens[0..nl) stays ascending.
                j = 0;
                while (j < nl) {
                    if (!(l < blens[j])) {
                        ++j;
                        continue;
                    }
                    // A C-C value takes four slots, so the tail moves by four.
                    jnext =  isCC ? j+4 : j+1;
                    System.arraycopy(blens, j, blens, jnext, nl-j);
                    blens[j] = l;
                    if (isCC) {
                        blens[j+1] = l;
                        blens[j+2] = l;
                        blens[j+3] = l;
                    }
                    break;
                }
                if (isCC) {
                    nl +=4;
                } else {
                    ++nl;
                }
            }
        }
        // Even count: mean of the two middle entries. Odd count: the middle entry. When nl is 0
        // this returns blens[0], which is 0.
        int k = (nl>>1);
        return ((nl&1)==0 && k>0) ? (blens[k-1]+blens[k])/2 : blens[k];
    }

    /**
     * Get the origo according to this graph instance.
     * The aplication of the method is recommended
     * only when there is no MolAtoms in the graph.
     * (This origo belongs to the MolGraph represented by this instance)
     */
    public DPoint3 getLocation() {
        return new DPoint3(orix,oriy,oriz);
    }


    /**
     * Sets the origo of this instance.
     * The origo is a 3D point. The X and Y coordinates of this point is the location of this instance.
     * Z coordinate is the third dimension according to this point. Z coordinate is a visual parameter.
     * This parameter is used only in 3D visualisation.
     */
    public void setLocation(DPoint3 o) {
    	orix = o.x;
    	oriy = o.y;
    	oriz = o.z;
    }

    /**
     * Moves the shape (all atoms and the graph too) to the given point.
     */
    public void moveTo(DPoint3 o) {
        CTransform3D t = new CTransform3D();
        // Translates by the offset from the current origin, so the origin ends at o.
        t.setTranslation(o.x - orix, o.y - oriy, o.z - oriz);
        transform(t);
    }

    /**
     * Transforms a molecule by a transformation.
     */
    @Override
    public void transform(CTransform3D t) {
        // A negative 2D determinant means a mirror, so the invariants of the parents are reset.
        transform(t, t.determinant2D() < 0);
    }

    /**
     * Transforms the origo, the atoms and the properties; wedge directions are
     * swapped if the z axis is mirrored.
     * If incg is true, the graph invariants of the parents are reset.
     */
    public void transform(CTransform3D t, boolean incg) {
        // A 3D transform raises a planar graph to 3D before coordinates change.
        if (getDim() < 3 && t.is3d()) {
            setDim(3);
        }
        DPoint3 p = getLocation();
        t.transform(p);
        orix = p.x;
        oriy = p.y;
        oriz = p.z;
        for (int i = 0; i < atomCount; ++i) {
            MolAtom a = theAtoms[i];
            a.transform(t, incg);
        }
        // A negative m22 flips the z axis, so wedge up (16) and wedge down (32) are swapped within
        // mask 0x30.
        if (t.m22 < 0) {
            for (int i = 0; i < bondCount; ++i) {
                MolBond b = theBonds[i];
                int f = b.getFlags();
                if ((f & 0x30) == 16) {
                    b.setFlags(32, 48);
                } else if ((f & 0x30) == 32) {
                    b.setFlags(16, 48);
                }
            }
        }
        
        // Properties are transformed after the atoms and the origin, so coordinate-dependent
        // values follow the new positions.
        propertyContainer.transform(t);
        
        if(incg) {
            resetGrinvInParents();
        }
    }

    /*  Use it with care!
     * CTransform3D methods SHOULD be used instead
    */
    public DPoint3[] getPoints() {
        DPoint3[] p = new DPoint3[atomCount];
        for (int i = 0; i < p.length; ++i) {
            p[i] = theAtoms[i].getLocation();
        }
        return p;
    }

 

}
