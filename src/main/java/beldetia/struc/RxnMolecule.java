package beldetia.struc;

import beldetia.core.structure.ReactionForBuilder;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RxnMoleculeGearch;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.util.moleculeutil.RxnMoleculeUtil;
import beldetia.util.iterator.IteratorFactory;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * This class contains information about a chemical reaction. A reaction
 * contains three lists of <CODE>Molecule</CODE> objects and a reaction arrow
 * given by its starting and end points.<BR>
 *
 * The lists are the <I>reactant</I>, <I>product</I> and <I>agent</I> lists,
 * i.e. they correspond to the three types of components a chemical reaction
 * uses. You can use the methods of this class to step around, add or remove
 * components (<code>Molecule</code> objects) of the reaction. Prefer
 * <code>addComponent()</code> to <code>add(MolAtom)</code> and
 * <code>add(MolBond)</code> if possible.<BR>
 *
 * Atoms and bonds in the molecules composing a reaction are always numbered
 * continuously: first the atoms in the reactants, then those in the products
 * and finally those in the agents. The method <code>getGraphUnion()</code> may
 * be used for "flat" operations, such as indexing atoms/bonds from 0 to
 * <code>nodeCount-1</code>/<code>edgeCount-1</code>, calling
 * <code>getCtab()</code> etc.<BR>
 *
 * Usage examples: Counting the number of components of different types:<BR>
 * <PRE>
 *    int reactantCount = rxnmol.getComponentCount(RxnMolecule.REACTANTS);
 *    int productCount = rxnmol.getComponentCount(RxnMolecule.PRODUCTS);
 *    int agentCount = rxnmol.getComponentCount(RxnMolecule.AGENTS);
 * </PRE>
 *
 * You can iterate over the components too:<BR>
 * <PRE>
 *    Molecule reactant;
 *    for (int i = 0; i < reactantCount; ++i)
 *       reactant = rxnmol.getComponent(RxnMolecule.REACTANTS, i);
 * </PRE>
 *
 * Adding another component to the reaction:<BR>
 * <PRE>
 *    rxnmol.addComponent(someMol, RxnMolecule.PRODUCTS);
 * </PRE>
 *
 * Create an <code>RxnMolecule</code> from <code>Molecule</code> objects:<BR>
 * <PRE>
 *    // Set the reaction arrow end points.
 *    DPoint3[] ar = {new DPoint3(-5.0, 0.0, 0.0), new DPoint3(5.0, 0.0, 0.0)};
 *
 *    // Create the reaction from the reactant. The third argument is
 *    // the arrow type: default (0), resonance (1), retrosynthetic (2)
 *    // and equilibrium (3).
 *    RxnMolecule rxn = RxnMolecule.createReaction(rmol, ar, 0);
 *
 *    // Add agent and product.
 *    rxn.addComponent(amol, RxnMolecule.AGENTS);
 *    rxn.addComponent(pmol, RxnMolecule.PRODUCTS);
 * </PRE>
 */
@PublicAPI
public class RxnMolecule extends Molecule implements MObjectContainer, ReactionForBuilder {

    private static final long serialVersionUID = -2863036104564183121L;

    private static final String[] ARROW_TYPE_NAMES = { //
            "DEFAULT", //
            "RESONANCE", //
            "RETROSYNTHETIC", //
            "EQUILIBRIUM" //
    };

    /** Number of component types. */
    public static final int TYPE_COUNT = 3;
    /** Component type of reactants. */
    public static final int REACTANTS = 0;
    /** Component type of products. */
    public static final int PRODUCTS = 1;
    /** Component type of agents. */
    public static final int AGENTS = 2;
    /** Flag requesting the R-groups to be added to the returned component. */
    public static final int RGROUPED = 4;
    /** Mask of the component type bits. */
    public static final int TYPE_MASK = 3;
    public static final int REGULAR_SINGLE = 0;
    public static final int TWO_HEADED_SINGLE = 1;
    public static final int REGULAR_DOUBLE = 2;
    public static final int TWO_HEADED_DOUBLE = 3;
    public static final int RESONANCE = 1;
    public static final int RETROSYNTHETIC = 2;
    public static final int EQUILIBRIUM = 3;

    private transient List<Molecule>[] strucVectors;
    private transient DPoint3 reactantsEdgePoint;
    private transient DPoint3 productsEdgePoint;
    private transient long reactionEdgePointsGrinvCC;

    private transient long reactionCompleteGrinvCC;

    private transient boolean reactionComplete;

    private transient DPoint3[][] componentCenters;

    private transient ArrayList<MoleculeGraph> mergedComponents;

    /**
     * Minimal horizontal distance between reactants and products.
     */
    private static final double MIN_X_DIST = 4.62;
    /**
     * Minimal vertical distance between reactants/products and agents.
     */
    private static final double MIN_Y_DIST = 1.54;

    /**
     * Copies the properties of mol, sets the arrow and its type, and then splits mol into
     * fragments. Each fragment is typed by its center's position on arw. arw must hold two points.
     */
    public static RxnMolecule createReaction(Molecule mol, DPoint3[] arw, int art) {
        RxnMolecule rxmol = new RxnMolecule();
        rxmol.setReactionProperties(mol);
        rxmol.setReactionArrow0(arw);
        rxmol.setReactionArrowType(art);
        rxmol.addMolecule(mol, arw);
        return rxmol;
    }

    public static RxnMolecule createReaction(MoleculeGraph mol, DPoint3[] arw) {
        return createReaction((Molecule) mol, arw, 0);
    }

    /**
     * Returns the position of (x, y, z) projected onto the arrow, measured in arrow lengths: 0 at
     * the tail, 1 at the tip, negative behind the tail and above 1 past the tip. The dot product
     * is divided by the squared length, not the length, which is what makes the result a fraction
     * of the arrow. For example, with the arrow (-5,0,0) to (5,0,0), d is 100 and ex is 0.1, so
     * the point x = 0 gives 0.1 * 5 = 0.5, the middle of the arrow. A missing arrow or a
     * zero-length arrow gives 0.
     */
    public static double determineArrowDistance(double x, double y, double z, DPoint3[] ar) {
        if (ar == null) {
            return 0.0d;
        }
        double dx = (ar[1].x - ar[0].x);
        double dy = (ar[1].y - ar[0].y);
        double dz = (ar[1].z - ar[0].z);
        // This is the squared length, so a zero-length arrow is caught here before any division by
        // zero.
        double d = dx * dx + dy * dy + dz * dz;
        if (d == 0.0d) {
            return 0.0d;
        }
        double ex = dx / d;
        double ey = dy / d;
        double ez = dz / d;
        return ex * (x - ar[0].x) + ey * (y - ar[0].y) + ez * (z - ar[0].z);
    }

    public static int determineType(double x, double y, double z, DPoint3[] ar) {
        return RxnMoleculeUtil.determineComponentType(x, y, z, ar);
    }

    public static RxnMolecule getReaction(MoleculeGraph g) {
        if (g instanceof Molecule) {
            MoleculeGraph m = g;
            if (m instanceof RgMoleculeGraphIface) {
                m = ((RgMoleculeGraphIface) g).getRootG();
            }
            if (m instanceof RxnMolecule) {
                return (RxnMolecule) m;
            }
        }
        return null;
    }

    /**
     * Sorts v in place by ascending m, using insertion sort, and keeps m in step with v so that
     * both arrays stay paired. The comparison is strict, so an element equal to earlier ones is
     * inserted in front of them: equal distances do not keep their original order. For example, m
     * = [1, 1] moves the second molecule to the front. m must hold at least v.size() entries.
     */
    private static void sortStructures(List<Molecule> v, double[] m) {
        Molecule structure;
        double u;
        int n = v.size();
        for (int i = 1; i < n; ++i) {
            structure = v.get(i);
            u = m[i];
            int t = 0;
            // Scans backwards for the last key strictly smaller than u. The insertion point t is
            // just after it, or 0 if there is none.
            for (int j = i - 1; j >= 0; --j) {
                if (u > m[j]) {
                    t = j + 1;
                    break;
                }
            }
            // Shifts the elements in [t, i-1] up by one slot, in both lists, to open slot t.
            for (int j = i; j > t; --j) {
                v.set(j, v.get(j - 1));
                m[j] = m[j - 1];
            }
            v.set(t, structure);
            m[t] = u;
        }
    }

    /**
     * The reaction arrow.
     */
    private transient MRArrow arrow;

    public RxnMolecule() {
        reactantsEdgePoint = new DPoint3(0d, 0d, 0d);
        productsEdgePoint = new DPoint3(0d, 0d, 0d);
        reactionEdgePointsGrinvCC = -1;
        reactionCompleteGrinvCC = -1;
    }

    /**
     * Add an atom to the reaction and put it in the sub <code>Molecule</code>
     * best suited for it. This operation can be an expensive one: it re-builds
     * all the graph structures in the worst case.
     * 
     * @see #add(MolBond)
     */
    @Override
    public void add(MolAtom a) {
        Molecule g = whichComponentShouldContain(a);
        // No component holds the atom or any of its neighbours, so a new component is made. Its
        // type comes from the atom's position relative to the arrow.
        if (g == null) {
            g = new Molecule(this, 32, 32);
            int type = determineType(a.getX(), a.getY(), a.getZ());
            addComponent(g, type);
        }
        g.add(a);
    }

    /**
     * Add a bond to the reaction. If the bond joins two atoms belonging to
     * different components, these components are joined as well.
     * 
     * @see #add(MolAtom)
     */
    @Override
    public void add(MolBond e) {
        MolAtom a1, a2;
        Molecule g1, g2;
        a1 = e.getAtom1();
        a2 = e.getAtom2();
        g1 = whichComponentContains(a1);
        g2 = whichComponentContains(a2);
        // A bond across two components fuses the second component into the first. The second
        // component is then removed from every type list and from the merged set, so that it is
        // not kept as an empty duplicate.
        if (g1 != null && g2 != null && g1 != g2) {
            g1.fuse0(g2, true);
            g1.add(e);
            if (strucVectors != null) {
                for (int i = 0; i < strucVectors.length; ++i) {
                    if (strucVectors[i] != null) {
                        strucVectors[i].remove(g2);
                        if (mergedComponents != null) {
                            mergedComponents.remove(g2);
                        }
                    }
                }
            }
        } else {
            // If only one end is already in a component, the bond goes there. If neither end is,
            // the bond is silently not added.
            MoleculeGraph g = (g1 != null ? g1 : g2);
            if (g != null) {
                g.add(e);
            }
        }
    }

    /**
     * Add a sub <code>Molecule</code> of the given type to the reaction. This
     * operation can be an expensive one: it re-builds all the graph structures
     * in the worst case.
     * 
     * @param m
     *            The <code>Molecule</code> whose nodes are to be added.
     * @param type
     *            The type of <code>Molecule</code> to be added: RxnMolecule.REACTANTS,
     *            RxnMolecule.PRODUCTS, or RxnMolecule.AGENTS.
     * @exception IllegalArgumentException
     *                Thrown if the <code>Molecule</code> is of wrong type (e.g.
     *                <code>RxnMolecule</code>, <code>RgMolecule</code>).
     */
    public void addComponent(Molecule m, int type) throws IllegalArgumentException {
        addComponent(m, type, false);
    }

    /**
     * Add a sub <code>Molecule</code> of the given type to the reaction. This
     * operation can be an expensive one: it re-builds all the graph structures
     * in the worst case.
     * 
     * @param m
     *            The <code>Molecule</code> whose nodes are to be added.
     * @param type
     *            The type of <code>Molecule</code> to be added: RxnMolecule.REACTANTS,
     *            RxnMolecule.PRODUCTS, or RxnMolecule.AGENTS.
     * @param beNew
     *            If true, then the appended graph is put into a new
     *            component even if it shares atoms with an existing component
     *            of the same type.
     * @exception IllegalArgumentException
     *                Thrown if the <code>Molecule</code> is of wrong type (e.g.
     *                <code>RxnMolecule</code>, <code>RgMolecule</code>).
     */
    public void addComponent(Molecule m, int type, boolean beNew) throws IllegalArgumentException {
        // Rejects reactions and other containers: RxnMolecule itself answers false to
        // canBeReactionComponent.
        if (!m.canBeReactionComponent()) {
            throw new IllegalArgumentException("Addition of " + m + " to a reaction is illegal.");
        }
        m.setSupergraph(superGraph);
        m.parentGraph = this;
        // Created lazily, sized by the three component types.
        if (strucVectors == null) {
            strucVectors = new ArrayList[3];
        }
        List<Molecule> v = strucVectors[type];
        if (v == null) {
            strucVectors[type] = v = new ArrayList<>();
        }
        // Looks for a component of the same type that already holds an atom of m or a neighbour of
        // one. If one is found, m is fused into it instead of being added as a new entry.
        Molecule g = whichComponentShouldContain(m, type);
        if (g != null) { // m has a common atom with a component of the same
            // type
            if (beNew) {
                // the caller is responsible for handling all existing connections
                // between atoms
                g = null;
            }
            // Strips m's bonds and atoms out of every other component, of any type, so that no
            // atom or bond ends up owned by two components. Bonds go first, while their atoms are
            // still present. The loop runs backwards so that removals do not shift the indices
            // still to be visited.
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        MoleculeGraph gg = vv.get(j);
                        if (gg != g && !gg.isEmpty()) {
                            MolAtom node;
                            MolBond edge;
                            for (int k = m.getBondCount() - 1; k >= 0; --k) {
                                edge = m.getBond(k);
                                gg.removeBond(edge, 0);
                            }
                            for (int k = m.getAtomCount() - 1; k >= 0; --k) {
                                node = m.getAtom(k);
                                gg.removeAtom(node, 0);
                            }
                            // Once the stripped component has at most one fragment left, it no
                            // longer counts as merged.
                            if (gg.getFragCount(2) <= 1 && isMergedComponent(gg)) {
                                mergedComponents.remove(gg);
                            }
                            // Removes the component only if it emptied and is still at position j.
                            // Removing atoms can already have reordered or shrunk the list.
                            if (gg.isEmpty() && j < vv.size() && gg == vv.get(j)) {
                                vv.remove(j);
                            }
                        }
                    }
                }
            }
        }
        // m becomes a component of its own, so every atom and bond is re-parented to m and
        // re-indexed by its position in m.
        if (g == null) { // m is disjunct from already added components in
            // type
            for (int i = m.getAtomCount() - 1; i >= 0; --i) {
                MolAtom node = m.getAtom(i);
                node.parentGraph = m;
                node.index = i;
            }
            for (int i = m.getBondCount() - 1; i >= 0; --i) {
                MolBond edge = m.getBond(i);
                edge.setParent(m);
                edge.setIndex(i);
            }
            v.add(m); // add the component
        } else {
            g.fuse(m);
        }
        // S-groups are registered and the connection table is reset only after the atoms are in
        // place, so that the S-group atoms can be found in a component.
        addSgroupsOf(m);
        // One absolute-stereo component is enough to make the whole reaction absolute-stereo.
        // Adding a component never clears the flag.
        if (m.isAbsStereo()) {
            super.setAbsStereo(true);
        }
        resetCtab();
        fixDocument(m);
    }

    /**
     * <b>Experimental</b>: adds a full reaction step to this reaction.
     * @param reactants the reactant components
     * @param products the product components
     * @param agents the agent components
     * @param arrow the reaction arrow
     */
    public void addReactionStep(List<Molecule> reactants, List<Molecule> products, List<Molecule> agents, MRArrow arrow, int arrowType) {
        RxnMolecule newStep = new RxnMolecule();
        for (int type = 0; type < TYPE_COUNT; ++type) {
            List<Molecule> collection = null;
            switch (type) {
            case REACTANTS:
                collection = reactants;
                break;
            case PRODUCTS:
                collection = products;
                break;
            case AGENTS:
                collection = agents;
                break;
            }
            if (collection != null) {
                Iterator<?> iter = collection.iterator();
                while (iter.hasNext()) {
                    Molecule cmp = (Molecule) iter.next();
                    newStep.addComponent(cmp, type);
                }
            }
        }
        newStep.setReactionArrow(arrow);
    }

    /**
     * @see MoleculeGraph#addSgroup(Sgroup, boolean)
     */
    @Override
    public void addSgroup(Sgroup sg, boolean setparent) {
        Molecule parentMolecule;
        // An S-group without atoms is accepted only as a data S-group whose parent S-group has
        // atoms. It is then placed in that parent's component; any other empty S-group is
        // rejected.
        if (sg.getAtomCount() == 0) {
            if (sg instanceof DataSgroup && sg.getParentSgroup() != null
                    && sg.getParentSgroup().getAtomCount() != 0) {
                // Use the component containing the parent S-group.
                parentMolecule = checkParentMolecule(sg.getParentSgroup());
            } else {
                throw new IllegalArgumentException("Can't add empty S-group to a reaction.");
            }
        } else {
            parentMolecule = checkParentMolecule(sg);
        }

        if (parentMolecule == null) {
            throw new IllegalArgumentException(
                    "It can not be determined to which reaction component the S-group should belong.");
        }

        parentMolecule.addSgroup(sg, setparent);
    }

    @Override
	public boolean canBeReactionComponent() {
	    return false;
	}

    @Override
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        if (strucVectors != null) {
            for (int t = 0; t < strucVectors.length; ++t) {
                List<Molecule> v = strucVectors[t];
                if (v != null) {
                    v.clear();
                }
            }
        }
        reactantsEdgePoint.x = 0d;
        reactantsEdgePoint.y = 0d;
        reactantsEdgePoint.z = 0d;
        productsEdgePoint.x = 0d;
        productsEdgePoint.y = 0d;
        productsEdgePoint.z = 0d;
        componentCenters = null;
        reactionEdgePointsGrinvCC = -1;
        reactionCompleteGrinvCC = -1;
        setReactionArrowAndUpdateDocument(null);
    }

    @Override
    public void clearObjects() {
        if (arrow != null) {
            setReactionArrowAndUpdateDocument(null);
        }
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        vv.get(j).clearObjects();
                    }
                }
            }
        }
    }

    @Override
    public RxnMolecule clone() {
        RxnMolecule m = new RxnMolecule();
        clonecopy(m);
        return m;
    }

    @Override
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        if (g instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule) g;
            super.clonecopyMoleculeGraphWithoutSgroups(null, new MolBond[0],
                    0, rmol);
        } else {
            throw new IllegalArgumentException("Cannot clonecopy RxnMolecule into " + g.getClass());
        }
    }

    /**
     * Clones the reaction. First it calls
     * <code>super.clonecopyWithoutSgroups(g)</code>, then removes the S-groups
     * of <CODE>g</CODE> and adds clones of the S-groups of the components.
     *
     * If <CODE>g</CODE> is also an <CODE>RxnMolecule</CODE>, then class
     * specific fields like the reactants vector and the arrow are also copied.
     * @param g MoleculeGraph
     */
    @Override
	public void clonecopy(MoleculeGraph g) {
        // Clones atoms and bonds without S-groups first, then clears the target's S-groups and
        // adds clones of each component's S-groups. This way every S-group points at the cloned
        // atoms.
        if (g instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule) g;

            super.clonecopyWithoutSgroups(rmol);
            rmol.removeAllSgroups();

            rmol.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rmol.productsEdgePoint = new DPoint3(productsEdgePoint);
            rmol.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rmol.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            // Centers are not copied; the target recomputes them on demand.
            rmol.componentCenters = null;
            if (rmol.mergedComponents != null) {
            	rmol.mergedComponents.clear();
            }

            if (arrow == null) {
                rmol.setReactionArrowAndUpdateDocument(null);
            } else {
                // The arrow is cloned and its type copied explicitly.
                rmol.setReactionArrowAndUpdateDocument(arrow.clone());
                rmol.arrow.setType(this.arrow.getType());
            }

            if (strucVectors == null) {
                rmol.strucVectors = null;
                return;
            }
            // Each component is cloned and re-parented to the target. Merged status is carried
            // over to the clone of each merged component.
            rmol.strucVectors = new ArrayList[3];
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> v = strucVectors[i];
                if (v == null) {
                    rmol.strucVectors[i] = null;
                    continue;
                }
                List<Molecule> gv = rmol.strucVectors[i];
                if (gv == null) {
                    rmol.strucVectors[i] = gv = new ArrayList<>();
                } else {
                    gv.clear();
                }
                for (int j = 0; j < v.size(); ++j) {
                    Molecule m = v.get(j);
                    Molecule gm = m.clone();
                    gm.setSupergraph(rmol.superGraph);
                    gm.parentGraph = rmol;
                    gv.add(gm);
                    rmol.addSgroupClones(this, m, gm);
                    if (isMergedComponent(m)) {
                    	if (rmol.mergedComponents == null) {
                    		rmol.mergedComponents = new ArrayList<>();
                    	}
                    	rmol.mergedComponents.add(gm);
                    }
                }
            }
        } else {
            super.clonecopy(g);
        }
    }

    /**
     * Copies the structure without cloning the atoms and bonds. First it calls
     * <code>super.clonelesscopy(g)</code>.
     *
     * If <CODE>g</CODE> is also an <CODE>RxnMolecule</CODE>, then class
     * specific fields like the reactants vector and the arrow are also copied.
     * The components are created with <code>newInstance()</code>.
     *
     * @see Molecule#clonelesscopy(MoleculeGraph)
     */
    @Override
    @Deprecated
	public void clonelesscopy(MoleculeGraph g) {
        // The components are new instances sharing the original atoms, not clones.
        super.clonelesscopy(g);
        if (g instanceof RxnMolecule) {
            RxnMolecule rmol = (RxnMolecule) g;
            rmol.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            rmol.productsEdgePoint = new DPoint3(productsEdgePoint);
            rmol.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            rmol.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            rmol.componentCenters = null;
            if (rmol.mergedComponents != null) {
            	rmol.mergedComponents.clear();
            }
            if (rmol.arrow == null) {
                rmol.setReactionArrowAndUpdateDocument(new MRArrow());
            }
            // The arrow type is copied from this reaction; without an arrow the default type is used.
            rmol.arrow.setType(getReactionArrowType());

            if (strucVectors == null) {
                rmol.strucVectors = null;
                return;
            }
            if (rmol.strucVectors == null) {
                rmol.strucVectors = new ArrayList[3];
            }
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> v = strucVectors[i];
                if (v == null) {
                    rmol.strucVectors[i] = null;
                    continue;
                }
                List<Molecule> gv = rmol.strucVectors[i];
                if (gv == null) {
                    rmol.strucVectors[i] = gv = new ArrayList<>();
                } else {
                    gv.clear();
                }
                for (int j = 0; j < v.size(); ++j) {
                    Molecule m = v.get(j);
                    Molecule gm = (Molecule) m.newInstance();
                    m.clonelesscopy(gm);
                    if (isMergedComponent(m)) {
                    	if (rmol.mergedComponents == null) {
                    		rmol.mergedComponents = new ArrayList<>();
                    	}
                    	rmol.mergedComponents.add(gm);
                    }
                    gm.setSupergraph(rmol.superGraph);
                    gm.parentGraph = rmol;
                    gv.add(gm);
                }
            }
        }
    }

    /**
     * Returns a clone of this RxnMolecule with document.
     *
     * @see beldetia.struc.MoleculeGraph#clone()
     *
     * @return RxnMolecule The clone of this RxnMolecule with
     *         document.
     */
    @Override
    public RxnMolecule cloneMoleculeWithDocument() {
	    return (RxnMolecule) super.cloneMoleculeWithDocument();
    }

    /**
     * Test whether an atom belongs to the reaction.
     */
    @Override
	public boolean contains(MolAtom node) {
        int n, k, m;
        Molecule rr;
        for (k = 0; k < 3; ++k) {
            n = getComponentCount(k);
            for (m = 0; m < n; ++m) {
                rr = getComponent(k, m);
                if (rr.contains(node)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Test whether an edge belongs to the reaction.
     */
    @Override
	public boolean contains(MolBond edge) {
        int n, k, m;
        Molecule rr;
        for (k = 0; k < 3; ++k) {
            n = getComponentCount(k);
            for (m = 0; m < n; ++m) {
                rr = getComponent(k, m);
                if (rr.contains(edge)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calculates the connection table associated with the <CODE>Molecule</CODE>
     * s of the reaction.
     * @see Molecule#createCHtab()
     */
    @Override
	public int[][] createCHtab() {
        MoleculeGraph g = getGraphUnion();
        return g.createCHtab();
    }

    /**
     * Return the type of the position x, y, z, determined by the reaction
     * arrow.
     *
     * @param x
     *            double, The x coordinate of the point.
     * @param y
     *            double, The y coordinate of the point.
     * @param z
     *            double, The z coordinate of the point.
     * @return int, the type that is defined by the arrow coordinates.
     */
    public int determineType(double x, double y, double z) {
        DPoint3[] ar = getReactionArrow();
        return determineType(x, y, z, ar);
    }

    @Override
    public void fixProperties() {
        fixProperties(getReactants());
        fixProperties(getProducts());
        fixProperties(getAgents());
    }

    /**
     * Fuses the graph union of <code>graph</code> into the reaction.
     */
    @Override
    public void fuse(MoleculeGraph graph, boolean check) {
        MoleculeGraph m = graph.getGraphUnion();
        fuse0(m, check);
    }

    /**
     * Adds the reactants, agents and products of <code>rxnMol</code> to this
     * reaction with the same types.
     */
    public void fuse(RxnMolecule rxnMol) {
        for (Molecule reactant : rxnMol.getReactants()) {
            addComponent(reactant, REACTANTS);
        }
        for (Molecule agent : rxnMol.getAgents()) {
            addComponent(agent, AGENTS);
        }
        for (Molecule product : rxnMol.getProducts()) {
            addComponent(product, PRODUCTS);
        }
    }

    /**
     * Fuses a graph into the reaction. If the fused graph is empty, this
     * operation exits.
     *
     * Handling of the newly fused objects: arrows are <b>not</b> added even if
     * <code>graph</code> is a <code>RxnMolecule</code>.
     */
    @Override
    protected void fuse0(MoleculeGraph graph, boolean check) {
        // An empty graph adds nothing and leaves the component order and S-groups untouched.
        if (graph.isEmpty()) {
            return;
        }
        if (graph instanceof MoleculeGraph) {
            updateDim(graph);
        }
        Molecule g;
        int type = -1;
        g = whichComponentShouldContain(graph);
        // The graph shares no atom with any component, so it becomes a new component. Its type
        // comes from the position of its center on the arrow.
        if (g == null) {
            g = new Molecule(this, graph.getAtomCount(), graph.getBondCount());
            DPoint3 p = graph.calcCenter();
            type = determineType(p.x, p.y, p.z);
            g.fuse0(graph, check);
            if (strucVectors == null) {
                strucVectors = new ArrayList[3];
            }
            List<Molecule> v = strucVectors[type];
            if (v == null) {
                strucVectors[type] = v = new ArrayList<>();
            }
            v.add(g);
            // A freshly fused graph may leave empty components behind. These are dropped unless
            // the document has a NoStructure object.
            removeEmptyFragments(v);
            // The component lists changed outside the components themselves, so the change counter
            // is bumped to invalidate the cached edge points and the completeness flag.
            grinvCC++;
        } else {
            g.fuse0(graph, check);
            // The graph joined an existing component. That component may now touch other
            // components of its type, so fixComponent fuses those in as well.
            type = determineType(g);
            fixComponent(g.getAtom(0), type);
        }
        // The order within the type is kept sorted by position along the arrow after every fuse.
        fixOrder(type);
        clearSgroupAtomIndices();
        // add S-groups if graph is Molecule
        if (graph instanceof Molecule) {
            addSgroupsOf((Molecule) graph);
        }
    }

    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }

    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    public Molecule[] getAgents() {
        return toArray(this::getAgentCount, this::getAgent);
    }

    /**
     * The fragments are ordered products, reactants, agents, unlike the numbering order.
     */
    public List<Molecule> getAllFragments() {
        List<Molecule> frags = new ArrayList<>();
        appendFragments(frags, this::getProductCount, this::getProduct);
        appendFragments(frags, this::getReactantCount, this::getReactant);
        appendFragments(frags, this::getAgentCount, this::getAgent);
        return frags;
    }

    /** @see MObjectContainer#getAllObjects() */
    @Override
    public List<MObject> getAllObjects() {
        // The arrow comes first, followed by each component's objects, walking each list from last
        // to first.
        ArrayList<MObject> list = new ArrayList<>();
        if (arrow != null) {
            list.add(arrow);
        }
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        list.addAll(vv.get(j).getAllObjects());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Ensures an arrow exists before reading it. The z coordinates are included only for 3D
     * reactions.
     */
    public MPropertyContainer getArrowAsProperty() {
        MPropertyContainer ap = new MPropertyContainer();
        if (arrow == null) {
            setReactionArrow();
        }
        MIntegerProp aType = new MIntegerProp(arrow.getType());
        ap.set("arrowType", aType);
        MPoint[] points = getItsArrow().getPoints();
        DPoint3 start = points[0].getLocation();
        MDoubleProp x1 = new MDoubleProp(start.x);
        ap.set("x1", x1);
        MDoubleProp y1 = new MDoubleProp(start.y);
        ap.set("y1", y1);
        DPoint3 end = points[1].getLocation();
        MDoubleProp x2 = new MDoubleProp(end.x);
        ap.set("x2", x2);
        MDoubleProp y2 = new MDoubleProp(end.y);
        ap.set("y2", y2);
        if (getDim() == 3) {
            MDoubleProp z1 = new MDoubleProp(start.z);
            ap.set("z1", z1);

            MDoubleProp z2 = new MDoubleProp(end.z);
            ap.set("z2", z2);
        }
        return ap;
    }

    /**
     * Returns a node of the underlying graph.
     * @param i atom index
     * @return the atom at the specified index
     */
    @Override
	public MolAtom getAtom(int i) {
        MoleculeGraph g = getGraphUnion();
        return g.getAtom(i);
    }

    /**
     * Returns the count of nodes in the underlying graph.
     * @see MoleculeGraph#getAtomCount()
     */
    @Override
	public int getAtomCount() {
        MoleculeGraph g = getGraphUnion();
        return g.getAtomCount();
    }

    /**
     * Returns the number of atoms in the underlying graph of the specified atomic number.
     * @see MoleculeGraph#getAtomCount(int)
     */
    @Override
    public int getAtomCount(int atomicNumber) {
        final MoleculeGraph g = this.getGraphUnion();
        return g.getAtomCount(atomicNumber);
    }

    /**
     * Returns an iterator for enumerating the atoms in the reaction.
     *
     * @see MoleculeGraph#getAtomIterator ()
     */
    @Override
    public IteratorFactory.AtomIterator getAtomIterator() {
        if (factory == null) {
            factory = new IteratorFactory(getGraphUnion());
        }
        return factory.createAtomIterator();
    }

    /**
     * Returns an edge of the underlying graph.
     *
     * @param i
     *            int, the index of the edge.
     * @return MolBond, the <CODE>MolBond</CODE> object at index <CODE>i</CODE>.
     *
     * @see MoleculeGraph#getBond(int)
     */
    @Override
	public MolBond getBond(int i) {
        MoleculeGraph g = getGraphUnion();
        return g.getBond(i);
    }

    /**
     * Returns the count of edges in the underlying graph.
     * @see MoleculeGraph#getBondCount()
     */
    @Override
	public int getBondCount() {
        MoleculeGraph g = getGraphUnion();
        return g.getBondCount();
    }

    /**
     * Returns an iterator for enumerating the bonds in the reaction.
     *
     * @see MoleculeGraph#getBondIterator ()
     */
    @Override
    public IteratorFactory.BondIterator getBondIterator() {
        if (factory == null) {
            factory = new IteratorFactory(getGraphUnion());
        }
        return factory.createBondIterator();
    }

    @Override
    public BondTable getBondTable() {
        MoleculeGraph g = getGraphUnion();
        return g.getBondTable();
    }

    /**
     * Returns the center point of the <CODE>i</CODE>-th component of the
     * given type of the reaction.
     *
     * @param type
     *            int, the type of the component, as in
     *            <CODE>getComponent(int typeFlag, int i)</CODE>.
     * @param i
     *            int, the index of the component, as in
     *            <CODE>getComponent(int typeFlag, int i)</CODE>
     * @return DPoint3, the center point
     */
    public DPoint3 getCenter(int type, int i) {
        // Centers are recomputed together with the edge points whenever the graph has changed
        // since they were cached.
        if (componentCenters == null || grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        // A copy is returned, so callers cannot change the cached center.
        return new DPoint3(componentCenters[type & 0x3][i]);
    }

    /**
     * Returns the component of the reaction at the given index. The type of the
     * Molecule is in the lowest two bits of the "type" parameter.
     *
     * @param typeFlag
     *            See the constants <CODE>REACTANTS</CODE>, <CODE>AGENTS</CODE>,
     *            <CODE>PRODUCTS</CODE> and <CODE>RGROUPED</CODE> of
     *            <CODE>RxnMolecule</CODE>.
     */
    public Molecule getComponent(int typeFlag, int i) {
        // Only the low two bits choose the list, so a typeFlag that also carries RGROUPED still
        // indexes correctly. This throws if no component was ever added (strucVectors is null) or
        // if i is out of range. Callers loop with getComponentCount, which does tolerate nulls.
        Molecule m = strucVectors[typeFlag & 0x3].get(i);
        // With RGROUPED set and a parent RgMolecule that has R-groups, the caller gets a new
        // molecule with the R-groups attached, not the stored component. Changes made to that
        // result do not reach the reaction.
        if ((typeFlag & RGROUPED) != 0) {
            MoleculeGraph p = getParent();
            if (p instanceof RgMolecule) {
                if (((RgMolecule) p).getRgroupCount() > 0) {
                    Molecule r = (Molecule) m.newInstance();
                    m.clonelesscopy(r);
                    Molecule mm = ((RgMolecule) p).addRgroupsTo(r);
                    mm.setInputFormat(m.getInputFormat());
                    return mm;
                }
            }
        }
        return m;
    }

    /**
     * Given the ID (as returned by <code>getComponentID(...)</code>), this
     * method returns the component identified by this ID.
     * 
     * @param id
     *            ID of a component.
     * @return the component that matches the specified ID
     * @see #getComponentID(MolAtom), #getComponentID(MolBond),
     *      #getComponentID(Molecule)
     */
    public Molecule getComponent(long id) {
        return getComponent(getComponentFlags(id), getComponentIndex(id));
    }

    @Override
    protected final int getSubGraphCount() {
        int n = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                Molecule m = getComponent(i, j);
                n += m.getSubGraphCount();
            }
        }
        return n;
    }

    @Override
    protected final void getSubGraphs(MoleculeGraph[] arr, int off) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                Molecule m = getComponent(i, j);
                m.getSubGraphs(arr, off);
                off += m.getSubGraphCount();
            }
        }
    }

    @Override
    protected boolean isRealAtomParent() {
        return false;
    }

    /**
     * Returns the count of components of the given type in the reaction.
     *
     * @param type
     *            See the constants <CODE>REACTANTS</CODE>, <CODE>AGENTS</CODE>,
     *            and <CODE>PRODUCTS</CODE> of <CODE>RxnMolecule</CODE>.
     */
    public int getComponentCount(int type) {
        // The array and the per-type list are created lazily, so either may be null. Both cases
        // mean zero components.
        List<Molecule>[] v = strucVectors;
        if (v != null) {
            List<Molecule> w = v[type & 0x3];
            if (w != null) {
                return w.size();
            }
        }
        return 0;
    }

    /**
     * Retrieves the flags part of the specified component id.
     *
     * @param id
     *            component id
     * @return component flags or <code>-1</code> if the id is <code>-1</code>
     */
    public int getComponentFlags(long id) {
        // The id of -1 is checked first, so "not found" keeps its meaning as -1 instead of being
        // truncated to an int.
        return id != -1 ? (int) (id & ~0L) : -1;
    }

    /**
     * Returns the ID of the component that contains the given atom. The type of
     * the component is stored in the lowest bits of the ID, its index within
     * that type in the upper 32 bits.
     *
     * <p>
     * To retrieve a component based on its ID, call
     * {@link #getComponent(long)}.
     * </p>
     * 
     * @param atom
     *            the atom that belongs to the component
     * @return the ID of the component or <code>-1</code> if no component
     *         matches
     * @see #getComponentFlags(long)
     * @see #getComponentIndex(long)
     * @see #getComponent(long)
     */
    public long getComponentID(MolAtom atom) {
        return getComponentID(atom, MoleculeGraph::contains);
    }

    /**
     * Returns the ID of the component that contains the given bond. The type of
     * the component is stored in the lowest bits of the ID, its index within
     * that type in the upper 32 bits.
     *
     * <p>
     * To retrieve a component based on its ID, call
     * {@link #getComponent(long)}.
     * </p>
     * 
     * @param bond
     *            the bond that belongs to the component
     * @return the ID of the component or <code>-1</code> if no component
     *         contains the bond
     * @see #getComponentFlags(long)
     * @see #getComponentIndex(long)
     * @see #getComponent(long)
     */
    public long getComponentID(MolBond bond) {
        return getComponentID(bond, MoleculeGraph::contains);
    }

    /**
     * Returns the ID of the component that is the given molecule. The type of
     * the component is stored in the lowest bits of the ID, its index within
     * that type in the upper 32 bits.
     *
     * <p>
     * To retrieve a component based on its ID, call
     * {@link #getComponent(long)}.
     * </p>
     * 
     * @param molecule
     *            the molecule reference that equals one of the
     *            components of this reaction
     * @return the ID of the component or <code>-1</code> if the specified
     *         molecule is not a component
     * @see #getComponentFlags(long)
     * @see #getComponentIndex(long)
     * @see #getComponent(long)
     */
    public long getComponentID(Molecule molecule) {
        return getComponentID(molecule, (m, mol) -> m == mol);
    }

    /**
     * Retrieves the index part of the specified component id.
     * 
     * @param id
     *            component id
     * @return component index
     * @see #getComponentID(MolAtom), #getComponentID(MolBond),
     *      #getComponentID(Molecule)
     */
    public int getComponentIndex(long id) {
        // Takes the upper 32 bits back out as the index. An id of -1 is passed through unchanged
        // as -1.
        return id != -1 ? (int) ((id >> 32) & ~0L) : -1;
    }

    public int getComponentType(long id) {
        // Only the two type bits are kept here, so flags such as RGROUPED are dropped.
        return id != -1 ? (int) (id & RxnMolecule.TYPE_MASK) : -1;
    }

    /**
     * Retrieves the connection table.
     * @see Molecule#getCtab()
     */
    @Override
	public int[][] getCtab() {
        MoleculeGraph g = getGraphUnion();
        return g.getCtab();
    }

    /**
     * Returns the formula of the reaction: the formulas of the reactants,
     * the agents (if any) and the products separated by arrows.
     * @return a String representing the formula of the reaction
     */
    @Override
	public String getFormula() {
        // Reactant and product formulas are joined with '+'. An agents part and a second "->"
        // appear only when there are agents, as in A+B->C->D.
        StringBuilder sb = new StringBuilder();
        appendFormula(sb, REACTANTS); // Reactants
        sb.append("->"); // Arrow

        if (getComponentCount(AGENTS) != 0) {
            appendFormula(sb, AGENTS); // Agents
            sb.append("->"); // Arrow
        }

        appendFormula(sb, PRODUCTS); // Product
        return sb.toString();
    }

    /**
     * Get the graph union of the reaction as a selection of the components.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        return getGraphUnionAsSelection();
    }

    /**
     * Returns the reaction arrow, creating it if it does not exist.
     *
     * @return the arrow.
     *
     * @see #setReactionArrow (DPoint3[])
     */
    public MRArrow getItsArrow() {
        if (arrow == null) {
            setReactionArrow0();
        }
        return arrow;
    }

    /**
     * Returns the local parity of the atom at the specified index in the
     * underlying graph, or 0 if the index is out of range.
     *
     * @param i
     *            the index of the atom
     * @return int, the local parity of the atom
     */
    @Override
    public int getLocalParity(int i) {
        // Maps a reaction-wide atom index to a component-local one by walking the components in
        // the order reactants, products, agents. For example, with reactants of 3 and 4 atoms,
        // index 5 is atom 1 of the second reactant. An out-of-range index returns 0.
        int ac = 0;
        for (int j = 0; j < 3; ++j) {
            for (int k = 0; k < getComponentCount(j); ++k) {
                Molecule m = getComponent(j, k);
                ac += m.getAtomCount();
                if (i < ac) {
                    // Equals i minus the number of atoms in all earlier components.
                    int idx = -ac + i + m.getAtomCount();
                    return m.getLocalParity(idx);
                }
            }
        }
        return 0;
    }

    /**
     * Gets the mass of the reaction, that is the sum of the masses of the
     * reactants.
     *
     * @return double, the mass.
     */
    @Override
	public double getMass() {
        // Only reactants are summed; products and agents do not count.
        double m = 0.0;
        Molecule r;
        for (int i = 0; i < getReactantCount(); ++i) {
            r = getReactant(i);
            m += r.getMass();
        }
        return m;
    }

    /**
     * Always returns <code>null</code>.
     */
    @Deprecated
    public Map<MRArrow, RxnMolecule> getMSLogic() {
        return null;
    }

    @Override
    public int getObjectCount() {
        // The reaction arrow counts as one object, on top of the objects owned by each component.
        int count = arrow != null ? 1 : 0;
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        count += vv.get(j).getObjectCount();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns the parity value of the node at the specified index.
     * Index is valid in the underlying graph. Returns 0 if the index is out
     * of range.
     */
    @Override
	public int getParity(int i) {
        int ac = 0;
        for (int j = 0; j < 3; ++j) {
            for (int k = 0; k < getComponentCount(j); ++k) {
                Molecule m = getComponent(j, k);
                ac += m.getAtomCount();
                if (i < ac) {
                    int idx = -ac + i + m.getAtomCount();
                    return m.getParity(idx);
                }
            }
        }
        return 0;
    }

    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    public Molecule[] getProducts() {
        return toArray(this::getProductCount, this::getProduct);
    }

    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }

    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    public Molecule[] getReactants() {
        return toArray(this::getReactantCount, this::getReactant);
    }

    /**
     * Returns the points defining the reaction arrow. If the arrow does not
     * exist, then it is created from the component positions. Returns
     * <code>null</code> if there is no arrow and the reaction is empty.
     *
     * @return DPoint3[], the two points of the arrow (tail and tip).
     *
     * @see #setReactionArrow(DPoint3[])
     */
    public DPoint3[] getReactionArrow() {
        return getReactionArrow0();
    }

    /**
     * Returns the arrow of the reaction or <code>null</code> when it
     * is not defined.
     *
     * @param generate
     *            If <code>true</code> then it generates an arrow
     *            on-the-fly if there is no arrow defined.
     * @return the arrow of the reaction or <code>null</code> when it
     *         is not defined and the <code>generate</code> parameter
     *         is <code>false</code>.
     * @see #getReactionArrow()
     * @see #getReactionArrowList()
     */
    public MRArrow getReactionArrow(boolean generate) {
        return generate ? getItsArrow() : arrow;
    }

    /**
     * Returns the list of all the reaction arrows in a reaction.
     *
     * @return the list of the reaction arrows of the reaction.
     * @see #getReactionArrow()
     *
     */
    public List<MRArrow> getReactionArrowList() {
        if (arrow == null) {
            return Collections.emptyList();
        } else {
            List<MRArrow> ral = new ArrayList<>(1);
            ral.add(arrow);
            return ral;
        }
    }

    public int getReactionArrowType() {
        return arrow == null ? 0 : arrow.getType();
    }

    /**
     * Indexes the name table directly, so an arrow type outside 0..3 throws.
     */
    public String getReactionArrowTypeName() {
        return ARROW_TYPE_NAMES[getReactionArrowType()];
    }

    /**
     * Always returns <code>null</code>.
     */
    public ArrayList<RxnMolecule> getReactionSteps() {
         return null;
    }

    /**
     * Returns the type of a selection of atoms. Returns -1 if the selection contains
     * atoms from different components.
     *
     * @param selection A non empty set of atoms
     *
     * @return the type of the component the atom belongs to
     */
    public int getType(MoleculeGraph selection) {
        // Returns the type shared by every atom of the selection, or -1 for an empty selection or
        // mixed types. An atom in no component maps to -1.
        if ((selection == null) || (selection.getAtomCount() == 0))
            return -1;
        int type = getComponentType(getComponentID(selection.getAtom(0)));
        for (int i = 1; i < selection.getAtomCount(); i++) {
            if (getComponentType(getComponentID(selection.getAtom(i))) != type) {
                return -1;
            }
        }
        return type;
    }

    @Override
	public boolean hasAtomSet() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                if (getComponent(i, j).hasAtomSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
	public boolean hasBondSet() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                if (getComponent(i, j).hasBondSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int indexOf(MolAtom node) {
        // Finds the component by the atom's parent and adds the atom counts of all earlier
        // components. If the parent is not a component, the lookup falls back to the graph union.
        int j, k, m, n, t = 0;
        MoleculeGraph p;
        Molecule r;
        p = node.getParent();
        for (j = 0; j < 3; ++j) {
            n = getComponentCount(j);
            for (k = 0; k < n; ++k) {
                r = getComponent(j, k);
                if (r == p) {
                    m = r.indexOf(node);
                    return (m >= 0 ? t + m : -1);
                }
                t += r.getAtomCount();
            }
        }
        return getGraphUnion().indexOf(node);
    }

    /**
     * Returns the ordinal number of <code>MolBond</code> <code>edge</code> in
     * this reaction or -1 if this bond is not part of this reaction. The
     * component is found by the parent of <code>edge</code>.
     *
     * @param edge
     * @return ordinal number of <code>MolBond</code> <code>edge</code> in this
     *         container.
     */
    @Override
    public int indexOf(MolBond edge) {
        int j, k, l, t = 0;
        MoleculeGraph p;
        Molecule r;
        p = edge.getParent();
        for (j = 0; j < 3; ++j) {
            for (k = 0; k < getComponentCount(j); ++k) {
                r = getComponent(j, k);
                if (r == p) {
                    l = r.indexOf(edge);
                    return (l >= 0 ? t + l : -1);
                }
                t += r.getBondCount();
            }
        }
        return -1;
    }

    /**
     * Check whether the graph is an atom.
     *
     * @return Currently always false.
     */
    @Override
    @Deprecated
    public boolean isAtom() {
        return false;
    }

    /**
     * Check whether the graph is a bond.
     *
     * @return Currently always false.
     */
    @Override
    @Deprecated
    public boolean isBond() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < 3; ++i) {
            if (getComponentCount(i) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true iff the conserved quantities (e.g. atom counts) of the
     * reactants and the products do not match.
     */
    public boolean isIncompleteReaction() {
        // The result is cached against grinvCC. It is recomputed only after the graph has changed
        // since the last call.
        if (grinvCC != reactionCompleteGrinvCC) {
            int sign, n, i, j;
            MoleculeGraph parent = getParent();
            // sumConservedQuantities is an instance method, so a throwaway empty graph stands in
            // for the parent when there is none.
            if (parent == null) {
                parent = new MoleculeGraph(null, 0, 0);
            }
            // reactants are counted negatively, products positively
            int[] atoms = new int[130];
            // Only types 0 and 1 are visited, so agents never affect completeness. sign = 2*i - 1
            // gives -1 for reactants and +1 for products, so a balanced reaction sums to zero in
            // every slot.
            for (i = 0; i < 2; ++i) {
                sign = 2 * i - 1;
                n = getComponentCount(i);
                for (j = 0; j < n; ++j) {
                    Molecule m = getComponent(i, j);
                    for (int k = m.getAtomCount() - 1; k >= 0; --k) {
                        MolAtom a = m.getAtom(k);
                        parent.sumConservedQuantities(a, atoms, sign);
                    }
                }
            }
            // Slot 2 is folded into slots 0 and 3 and then cleared before the zero test, so it
            // never decides completeness by itself.
            atoms[0] += atoms[2];
            atoms[3] += atoms[2];
            atoms[2] = 0;

            reactionComplete = true;
            // The reaction is complete only if every accumulated quantity cancelled out exactly.
            for (int i1 = 0; i1 < atoms.length; ++i1) {
                if (atoms[i1] != 0) {
                    reactionComplete = false;
                    break;
                }
            }
            reactionCompleteGrinvCC = grinvCC;
        }
        return !reactionComplete;
    }

    public boolean isMergedComponent(MoleculeGraph m) {
        return mergedComponents != null && mergedComponents.contains(m);
    }

    /**
     * Determines whether the contents of this molecule is a search query.
     * @see MolAtom#isQuery()
     */
    @Override
	public boolean isQuery() {
        int i, j;
        Molecule m;
        for (i = 0; i < 3; ++i) {
            for (j = 0; j < getComponentCount(i); ++j) {
                m = getComponent(i, j);
                if (m.isQuery()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assumes true.
     *
     * @return RxnMolecule.isReaction () returns {@code true}
     */
    @Override
	public boolean isReaction () {
        return true;
    }

    /**
     * Always returns <code>true</code>.
     * @deprecated do not use anymore, reaction steps can be handled without making a distinction
     */
    @Deprecated
    public boolean isSingleStepReaction() {
        return true;
    }

    /**
     * Merge two nodes. The component containing <code>that</code> keeps the
     * merged atom; bonds of the other atom are moved into that component.
     *
     * @param that MolAtom, the atom that is kept
     * @param node MolAtom, the atom merged into <code>that</code>
     */
    @Override
    @Deprecated
	public void mergeAtoms(MolAtom that, MolAtom node) {
        // If that is not yet in a component, which happens when it is a newly added clone atom,
        // the component of node is used.
        Molecule keptComponent = whichComponentContains(that);
        if (keptComponent == null) { // this is the case when the first
            // parameter of the merge is a new added
            // atom from clone
            keptComponent = whichComponentContains(node);
        }
        keptComponent.mergeAtoms(that, node);
        if (that != node) {
            // add node to the same component as first atom
            //
            replaceAtomAtMerge(node, that);
            // The type is read before the component lists change, so the merged component keeps
            // its original type even if node lies far away.
            int type = determineType(keptComponent); // for the case when node is
            // far in space
            SelectionMolecule umol = new SelectionMolecule();
            fillSelectionMolecule(umol);
            fixComponent(that, type);
            keptComponent = whichComponentContains(that);
            // Bonds of the whole reaction that touch the kept component but are not in it are
            // moved into it.
            for (int i = 0; i < umol.getBondCount(); i++) {
                MolBond b = umol.getBond(i);
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                if ((keptComponent.contains(a1) || keptComponent.contains(a2))
                        && !keptComponent.contains(b)) {
                    keptComponent.add(b);
                }
            }
            fixOrder(type);
        }
    }

    /**
     * Moves all fragments of the reaction containing atoms of <code>m</code>
     * to a new component, unless a component of the given type already
     * contains <code>m</code>.
     *
     * @param m contains the atoms that might have to be moved
     * @param type the type of the new component
     * @param isMergeStored whether the new component is registered as merged
     * @throws IllegalArgumentException
     */
    public void mergeComponentParts(MoleculeGraph m, int type, boolean isMergeStored) throws IllegalArgumentException {
        Molecule newComponent, selComponent;
        MolAtom atom;
        MoleculeGraph umol;

        // Returns early when one component of this type already contains all of m.
        selComponent = whichComponentContains(m, type);
        if (selComponent != null) {
            return;
        }
        SelectionMolecule extendedSelection = new SelectionMolecule();
        umol = getGraphUnion();
        for (MolAtom a : m.atoms()) {
            atom = a;
            // Grows the selection to every whole fragment touching an atom of m. The new
            // component, added with beNew, then takes those atoms from their current owners.
            umol.findFrag(umol.indexOf(atom), 2, extendedSelection);
        }
        newComponent = new Molecule();
        extendedSelection.addAtomsAndBondsTo(newComponent);
        this.addComponent(newComponent, type, true);
        // Registered only once, so later splits and fuses can recognize it as merged.
        if (isMergeStored) {
	        if (mergedComponents == null) {
	        	mergedComponents = new ArrayList<MoleculeGraph>();
	        }
	        if (!mergedComponents.contains(newComponent)) {
	        	mergedComponents.add(newComponent);
	        }
        }
    }

    /**
     * Creates a new reaction, which has no components, but the same type (e.g.
     * <code>RxnMolecule</code>) as <code>this</code>. This
     * implementation creates a new <code>RxnMolecule</code>.
     *
     * @return the generated instance.
     */
    @Override
	public MoleculeGraph newInstance() {
        RxnMolecule m = new RxnMolecule();
        makeItSimilar(m);
        return m;
    }

    public void rebuildStructures() {
        rebuildStructures0();
    }

    public void rebuildStructures(DPoint3[] arw, int art) {
        rebuildStructures0(arw, art);
    }

    /**
     * Bumping the counter first forces the edge points to be recomputed before they become the
     * arrow's new ends.
     */
    public void recalcReactionArrow() {
        ++grinvCC;
        DPoint3[] arrowPoints = new DPoint3[2];
        arrowPoints[0] = getReactantsBond();
        arrowPoints[1] = getProductsBond();
        setReactionArrowEndPoints(arrowPoints);
    }

    @Override
    public void regenBonds() {
        MoleculeGraph m;
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> v = strucVectors[i];
                if (v != null) {
                    for (int j = 0; j < v.size(); ++j) {
                        m = v.get(j);
                        m.regenBonds ();
                    }
                }
            }
        }
    }

    /**
     * Clears the RxnMolecule in a way that it contains no components.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        MoleculeGraph m;
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> v = strucVectors[i];
                if (v != null) {
                    for (int j = 0; j < v.size(); ++j) {
                        m = v.get(j);
                        m.removeAll();
                    }
                    v.clear();
                }
            }
        }
    }

    /**
     * Remove all bonds from the molecule while retaining the nodes.
     */
    @Override
    public void removeAllBonds() {
        MoleculeGraph m;
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> v = strucVectors[i];
                if (v != null) {
                    for (int j = 0; j < v.size(); ++j) {
                        m = v.get(j);
                        m.removeAllBonds();
                    }
                }
            }
        }
    }

    /**
     * Removes an atom along with its underlying graph node. This operation can
     * be an expensive one: it re-builds all the graph structures in the worst
     * case.
     * @param iu the atom index
     * @param cleanupFlags
     */
    @Override
    public void removeAtom(int iu, int cleanupFlags) {
        // Walks the components in the same order as the global numbering, subtracting each atom
        // count until the index falls inside one.
        int i, j, k, na, n;
        i = iu;
        Molecule m;
        List<Molecule> v;
        for (j = 0; j < 3; ++j) {
            n = getComponentCount(j);
            v = strucVectors[j];
            for (k = 0; k < n; ++k) {
                m = getComponent(j, k);
                na = m.getAtomCount();
                if (i < na) {
                    m.removeAtom(i, cleanupFlags);
                    // The component is checked again at position k, because removing the atom can
                    // change the list.
                    if (k < v.size() && m == v.get(k)) { // was inVector
                        // With cleanup flag 0x20, a component is dropped only when it has no atoms
                        // and no properties. Otherwise it is dropped when it is empty.
                        if ((cleanupFlags & 0x20) != 0) {
                            if (m.getAtomCount() == 0 && m.properties().size() == 0) {
                                v.remove(k);
                                if (mergedComponents != null) {
                                    mergedComponents.remove(m);
                                }
                            }
                        } else if (m.isEmpty()) {
                            v.remove(k);
                            if (mergedComponents != null) {
                                mergedComponents.remove(m);
                            }
                        }
                        resetCtab();
                        return;
                    }
                    resetCtab();
                    return;
                }
                i = i - na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + iu);
    }

    /**
     * Remove an atom from the molecule together with any incoming or outgoing
     * bonds.
     */
    @Override
	public void removeAtom(MolAtom node, int cleanupFlags) {
        if (node instanceof LeavingGroupAtom) {
            removeLeavingAtom((LeavingGroupAtom) node, cleanupFlags);
        } else {
            removeAtom0(node, cleanupFlags);
        }
    }

    /**
     * Removes and returns the <code>i</code>th connected component of the given
     * type (type is described in <code>getComponent()</code>) from this reaction.
     *
     * @param flags
     *            See <code>getComponent()</code>
     * @param i
     *            See <code>getComponent()</code>
     * @return the removed component
     */
    public Molecule removeComponent(int flags, int i) {
        // S-groups are detached first, then the component leaves its list and the merged set. Its
        // atoms are then removed from the reaction one by one, last to first.
        Molecule m = getComponent(flags, i);
        removeSgroupsOf(m);
        strucVectors[flags & TYPE_MASK].remove(i);
        if (mergedComponents != null) {
            mergedComponents.remove(m);
        }
        m.parentGraph = null;
        for (int j = m.getAtomCount() - 1; j >= 0; --j) {
            removeAtom(m.getAtom(j));
        }
        return m;
    }

    public void removeEmptyComponents() {
        if (strucVectors != null) {
            for (int i = 0; i < 3; i++) {
                removeEmptyFragments(strucVectors[i]);
            }
        }
    }

    @Override
    public void removeObject(MObject o) {
        if (o == arrow) {
            setReactionArrowAndUpdateDocument(null);
        }
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        vv.get(j).removeObject(o);
                    }
                }
            }
        }
    }

    public void removeReactionArrow() {
        setReactionArrowAndUpdateDocument(null);
    }

    @Override
    @Deprecated
	public void replaceBond(MolBond olde, MolBond newe) {
        int k, j, n;
        Molecule m;
        for (j = 0; j < 3; ++j) {
            n = getComponentCount(j);
            for (k = 0; k < n; ++k) {
                m = getComponent(j, k);
                m.replaceBond(olde, newe);
            }
        }
    }

    @Override
    public void revalidateCoordDependentProps() {
        super.revalidateCoordDependentProps();
        for (int type = 0; type < 3; ++type) {
            for (int i = 0; i < getComponentCount(type); ++i) {
                Molecule m = getComponent(type, i);
                m.revalidateCoordDependentProps();
            }
        }
    }

    /**
     * Selects all the graphical objects of the reaction if the argument
     * <code>s</code> is <code>true</code>, deselects them otherwise.
     */
    @Override
    public void selectAllObjects(boolean s) {
        if (arrow != null) {
            arrow.setSelected(s);
        }
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> vv = strucVectors[i];
                if (vv != null) {
                    for (int j = vv.size() - 1; j >= 0; --j) {
                        vv.get(j).selectAllObjects(s);
                    }
                }
            }
        }
    }

    /**
     * Sets the absolute stereo flag of the reaction and of all its components.
     */
    @Override
	public void setAbsStereo(boolean c) {
        super.setAbsStereo(c);
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                getComponent(i, j).setAbsStereo (c);
            }
        }
    }

    /**
     * Sets the atom at the given index to the given value in the component
     * containing that index.
     *
     * @param iu the node index to set
     * @param node
     */
    @Override
    @Deprecated
	public void setAtom(int iu, MolAtom node) {
        int i, j, k, na, n;
        i = iu;
        Molecule m;
        for (j = 0; j < 3; ++j) {
            n = getComponentCount(j);
            for (k = 0; k < n; ++k) {
                m = getComponent(j, k);
                na = m.getAtomCount();
                if (i < na) {
                    m.setAtom(i, node);
                    return;
                }
                i = i - na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + iu);
    }

    /**
     * Sets the bond at the given index to <CODE>edge</CODE> in the
     * underlying graph.
     *
     * @param iu edge index
     * @param edge
     */
    @Override
    @Deprecated
    public void setBond(int iu, MolBond edge) {
        int i, j, k, nb, n;
        i = iu;
        Molecule m;
        for (j = 0; j < 3; ++j) {
            n = getComponentCount(j);
            for (k = 0; k < n; ++k) {
                m = getComponent(j, k);
                nb = m.getBondCount();
                if (i < nb) {
                    m.setBond(i, edge);
                    return;
                }
                i = i - nb;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + iu);
    }

    /**
     * Sets the coordinate mode of the reaction to <code>d</code>. 2D, 3D or none.
     * After this call, all components have the same dimension mode.
     * @param d dimension
     */
    @Override
    public void setDim(int d) {
        // The reaction's own two dimension bits are replaced, and then each component gets d in
        // full.
        setFlags(getFlags() & ~3 | d & 3);
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                getComponent(i, j).setDim(d);
            }
        }
    }

    /**
     * Changes the location of the structure.
     * @param p the location point
     */
    @Override
    public void setLocation(DPoint3 p) {
        super.setLocation(p);
    }

    @Deprecated
    public void setMSLogic(Map<MRArrow, RxnMolecule> ms) {
    }

    public void setReactionArrow(DPoint3... points) {
        setReactionArrow0(points);
    }

    /**
     * Set the reaction arrow to the given arrow. If it is <code>null</code>,
     * the arrow is generated from the component positions.
     * @param arrow new arrow or <code>null</code>
     */
    public void setReactionArrow(MRArrow arrow) {
        if (arrow == null) {
            setReactionArrow0();
        } else {
            setReactionArrowAndUpdateDocument(arrow);
        }
    }

    /**
     * No points regenerates the arrow from the layout; one point is an error. Extra points past
     * the second are ignored. An existing arrow is reused and only its points are replaced, so its
     * type is kept.
     */
    public void setReactionArrow0(DPoint3... points) {
        if (points.length == 0) {
            setReactionArrowAndUpdateDocument(new MRArrow(new MPoint(getReactantsBond()), new MPoint(getProductsBond())));
        } else if (points.length == 1) {
            throw new IllegalArgumentException("Failed to set reaction arrow, two points needed.");
        } else if (arrow == null) {
            setReactionArrowAndUpdateDocument(new MRArrow(new MPoint(points[0]), new MPoint(points[1])));
        } else {
            MPoint[] newPoints = {new MPoint(points[0]), new MPoint(points[1])};
            arrow.setPoints(newPoints);
        }
    }

    /**
     * Set the reaction arrow end points.
     * @param points contains two reaction arrow end point coordinates
     */
    public void setReactionArrowEndPoints(DPoint3[] points) {
        setReactionArrow0(points);
    }

    /**
     * Creates a default arrow if needed, so the type is never lost for lack of an arrow.
     */
    public void setReactionArrowType(int type) {
        if (arrow == null) {
            setReactionArrowAndUpdateDocument(new MRArrow());
        }
        arrow.setType(type);
    }

    /**
     * Names match ARROW_TYPE_NAMES, ignoring case. The matched index becomes the type, so
     * "EQUILIBRIUM" sets 3.
     */
    public void setReactionArrowType(String name) {
        for (int i = 0; i < ARROW_TYPE_NAMES.length; i++) {
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(name)) {
                if (arrow == null) {
                    setReactionArrowAndUpdateDocument(new MRArrow());
                }
                arrow.setType(i);
                return;
            }
        }
        throw new IllegalArgumentException("Invalid arrow type name: " + name);
    }

    /**
     * Sets the S-group parent of the atom <code>a</code> in the component
     * containing it.
     *
     * @param a atom that belongs to <code>sg</code>
     * @param sg s-group of <code>a</code>
     * @param set passed to the component
     * @throws IllegalArgumentException if no component contains <code>a</code>
     */
    @Override
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean set) {
        Molecule m = whichComponentContains(a);
        if (m == null) {
            throw new IllegalArgumentException("Neither reactants, nor products or agents contain atom "
                                                   + a);
        }
        m.setSgroupParent(a, sg, set);
    }

    /**
     * Returns the only component if the reaction has exactly one component,
     * <code>this</code> otherwise.
     */
    public Molecule simplifyIncompleteReactionToMolecule() {
        // Counts components of every type. m is the last type holding exactly one, and it is
        // returned only when the total is 1.
        Molecule m = null;
        int ntot = 0;
        for (int i = 0; i < 3; ++i) {
            int n = getComponentCount(i);
            if (n == 1) {
                m = getComponent(i, 0);
            }
            ntot += n;
        }
        return ntot == 1 ? m : this;
    }

    /**
     * Turns a reaction to a molecule
     *
     * @return the molecule having the components and the property bag of the
     *         disintegrated reaction
     */
    public Molecule simplifyToMolecule() {
        // Moves, without copying, the bonds and atoms of every component into one molecule, and
        // copies the properties. The component lists are set to null, so the reaction is left
        // without components.
        int k, j;
        Molecule m;
        Molecule mm;
        mm = new Molecule();
        if (strucVectors == null) {
            return mm;
        }
        // Add the components
        for (j = 0; j < strucVectors.length; ++j) {
            if (strucVectors[j] != null) {
                for (k = 0; k < strucVectors[j].size(); ++k) {
                    m = strucVectors[j].get(k);
                    MolBond edge;
                    for (int i = m.getBondCount() - 1; i >= 0; --i) {
                        edge = m.getBond(i);
                        mm.add(edge);
                    }
                    MolAtom node;
                    for (int i = m.getAtomCount() - 1; i >= 0; --i) {
                        node = m.getAtom(i);
                        mm.add(node);
                    }
                }
                strucVectors[j] = null;
            }
        }
        // Add all properties in the property bag to the result molecule
        for (String key:this.properties().getKeys()) {
            mm.properties().set(key, this.properties().get(key));
        }
        return mm;
    }

    @Override
    public void sortBondsAccordingTo(MolBond[] order) {
        MoleculeGraph m;
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> v = strucVectors[i];
                if (v != null) {
                    for (int j = 0; j < v.size(); ++j) {
                        m = v.get(j);
                        m.sortBondsAccordingTo(order);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the reaction in a manner that each vector of components would
     * contain only connected <code>Molecule</code>s of the given type.
     */
    public void splitAllDisconnectedComponents() {
        if (strucVectors == null) {
            return;
        }
        for (int i = 0; i < 3; ++i) {
            if (strucVectors[i] != null) {
                // The size is read on every pass, because splitting grows the list. The new
                // components are appended and visited too, which is harmless because they are
                // connected.
                for (int j = 0; j < strucVectors[i].size(); ++j) {
                    splitDisconnectedComponent(i, j);
                }
            }
        }
    }

    /**
     * Splits the connected parts of the <code>molecule</code> into components
     *
     * @param m
     *            the molecule containing the atoms of the new components
     * @param type
     *            the type of the new components
     * @throws IllegalArgumentException
     */
    public void splitComponentParts(MoleculeGraph m, int type) throws IllegalArgumentException {
        // Works on a copy that shares the atoms, and adds each connected fragment as its own
        // component with beNew.
        if (m.getAtomCount() != 0) {
            Molecule molToSplit;
            MoleculeGraph mcopy = new MoleculeGraph();
            m.clonelesscopy(mcopy);
            molToSplit = new Molecule();
            mcopy.addAtomsAndBondsTo(molToSplit);
            Molecule[] frags = molToSplit.findFrags(Molecule.class, 2);
            for (int i = 0; i < frags.length; ++i) {
                addComponent(frags[i], type, true);
            }
        }
    }

    /**
     * Rebuild the RxnMolecule by disintegrating the component at the given
     * index in the vector with the given type. If the component is connected
     * or merged, no modification is performed.
     */
    public void splitDisconnectedComponent(int type, int index) {
        if (strucVectors == null || strucVectors[type] == null) {
            return;
        }
        Molecule m = getComponent(type, index);
        // A connected component or a merged one is kept as it is; only fragment tracking is reset.
        if (m.getFragCount(2) == 1 || isMergedComponent(m)) {
        	m.trackFragments(m);
        	return;
        }
        // Removed before its fragments are re-added, so the fragments do not fuse back into it.
        removeComponent(type, index);
        Molecule[] components = m.findFrags(Molecule.class, 2);
        for (Molecule component : components) {
            addComponent(component, type);
        }
        fixOrder(type);
    }

    /**
     * Rebuild the RxnMolecule by disintegrating the component described by
     * the id. If component is connected, no modification is performed.
     */
    public void splitDisconnectedComponent(long id) {
        splitDisconnectedComponent(getComponentType(id), getComponentIndex(id));
    }

    @Override
    public boolean stereoClean() {
        int k, j;
        boolean success = true;
        Molecule m;
        for (j = 0; j < 3; ++j) {
            for (k = 0; k < getComponentCount(j); ++k) {
                m = getComponent(j, k);
                success &= m.stereoClean();
            }
        }
        return success;
    }

    @Override
    public String toString() {
        // Appends the counts as [reactants>agents>products]; a zero agent count is left blank, as
        // in [2>>1].
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        sb.append(getComponentCount(0));
        sb.append('>');
        int agents = getComponentCount(2);
        if (agents != 0) {
            sb.append(agents);
        }
        sb.append('>');
        sb.append(getComponentCount(1));
        sb.append(']');
        return sb.toString();
    }

    /**
     * Transforms the component graphs (reactants, products and agents) and
     * the reaction arrow using the given transformation.
     *
     * @param t
     *            the transformation to be applied
     * @param incg
     *            passed to the components
     */
    @Override
	public void transform(CTransform3D t, boolean incg) {
        super.transform(t, incg);
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < getComponentCount(i); ++j) {
                MoleculeGraph m = getComponent(i, j);
                m.transform(t, incg);
            }
        }

        transformReactionArrow(t);
    }

    public void updateComponentRoles() {
    }

    /**
     * Looks for the Molecule that should contain <CODE>a</CODE>, and appends
     * <CODE>a</CODE> to that Molecule.
     */
    @Override
    protected void addAtomToFragment(MolAtom a) {
        Molecule g;
        g = whichComponentShouldContain(a);
        if (g == null) {
            g = new Molecule(this, 32, 32);
            int type = determineType(a.getX(), a.getY(), a.getZ());
            addComponent(g, type);
        }
        g.addAtomToFragment(a);
    }

    @Override
    protected void checkSgroupConsistency() {
        for (int type = 0; type < 3; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                Molecule c = getComponent(type, i);
                c.checkSgroupConsistency();
            }
        }
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new RxnMoleculeGearch(this);
    }

    @Override
    protected void fillSelectionMolecule(SelectionMolecule s) {
        int i, j;
        Molecule m;
        for (i = 0; i < 3; ++i) {
            for (j = 0; j < getComponentCount(i); ++j) {
                m = getComponent(i, j);
                m.fillSelectionMolecule(s);
            }
        }
    }

    @Override
    protected void makeItSimilar(MoleculeGraph g) {
        super.makeItSimilar(g);
        if (g instanceof RxnMolecule) {
            RxnMolecule m = (RxnMolecule) g;
            m.setReactionArrow(getReactionArrow());
        }
    }

    @Override
    protected void removeBond(int iu, int cleanupFlags) {
        int i, j, k, nb, n;
        i = iu;
        Molecule m;
        for (j = 0; j < 3; ++j) {
            n = getComponentCount(j);
            for (k = 0; k < n; ++k) {
                m = getComponent(j, k);
                nb = m.getBondCount();
                if (i < nb) {
                    m.removeBond(i, cleanupFlags);
                    resetCtab();
                    return;
                }
                i = i - nb;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + iu);
    }

    /**
     * Removes an edge from the components containing it.
     *
     * @see MoleculeGraph#removeBond(MolBond)
     * @see #removeBond(int, int)
     */
    @Override
    protected void removeBond(MolBond edge, int cleanupFlags) {
        List<Molecule> v;
        Molecule m;
        if (strucVectors != null) {
            for (int j = 0; j < strucVectors.length; ++j) {
                v = strucVectors[j];
                if (v != null) {
                    for (int k = 0; k < v.size(); ++k) {
                        // Every component is asked to remove the bond. Only the one that holds it
                        // changes.
                        m = v.get(k);
                        m.removeBond(edge, cleanupFlags);
                        resetCtab();
                    }
                }
            }
        }
    }

    /**
     * Sets the supergraph of the reaction and of all its components.
     * @param molecule the supergraph
     */
    @Override
    protected void setSupergraph(MoleculeGraph molecule) {
        super.setSupergraph(molecule);
        for (Molecule mol : getReactants()) {
            mol.setSupergraph(molecule);
        }
        for (Molecule mol : getAgents()) {
            mol.setSupergraph(molecule);
        }
        for (Molecule mol : getProducts()) {
            mol.setSupergraph(molecule);
        }
    }

    /**
     * Transforms
     * <UL>
     * <LI>the reactants edge point
     * <LI>the products edge point
     * <LI>the reaction arrow.
     * </UL>
     */
    protected void transformReactionArrow(CTransform3D t) {
        // The edge points move with the arrow. The centers are dropped because they were computed
        // before the transform.
        t.transform(reactantsEdgePoint);
        t.transform(productsEdgePoint);
        componentCenters = (DPoint3[][]) null;
        if (arrow != null) {
            arrow.transform(t, 0, null);
        }
    }

    @Override
    void removeAtom0(MolAtom atom, int cleanupFlags) {
        List<Molecule> v;
        MoleculeGraph m;
        int atomCountBefore;
        if (strucVectors != null) {
            for (int j = 0; j < strucVectors.length; ++j) {
                v = strucVectors[j];
                if (v != null) {
                    // Iterates backwards because components are removed from the list during the
                    // loop.
                    for (int k = v.size() - 1; k >= 0; --k) {
                        m = v.get(k);
                        atomCountBefore = m.getAtomCount();
                        m.removeAtom(atom, cleanupFlags);
                        if (m.getAtomCount() != atomCountBefore) {
                            // The component moved or left the list while the atom was removed, so
                            // k no longer refers to it and the method stops here.
                            if (k >= v.size() || m != v.get(k)) {
                                // the component is no longer at this position
                                resetCtab();
                                return;
                            }
                            if ((cleanupFlags & 0x20) != 0) {
                                if (m.getAtomCount() == 0 && m.properties().size() == 0) {
                                    v.remove(k);
                                    if (mergedComponents != null) {
                                        mergedComponents.remove(m);
                                    }
                                }
                            } else {
                                if (m.isEmpty()) {
                                    v.remove(k);
                                    if (mergedComponents != null) {
                                        mergedComponents.remove(m);
                                    }
                                }
                            }
                            resetCtab();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a new component to the reaction; its type is determined by the
     * given arrow.
     */
    private void addComponent(Molecule m, DPoint3[] arw) throws IllegalArgumentException {
        DPoint3 p = m.calcCenter();
        int type = determineType(p.x, p.y, p.z, arw);
        addComponent(m, type);
    }

    /**
     * Add a molecule to a reaction, The molecule is added to
     * <code>reactants</code>, <code>products</code> or <code>agents</code>
     * according to its position and the values of the (x,y) reaction arrow end
     * points.
     *
     * @param mol
     *            The molecule to be added.
     * @param arw
     *            The arrow as DPoint3[2].
     */
    private void addMolecule(Molecule mol, DPoint3[] arw) {
        // An existing arrow is kept; arw is then still used for typing the fragments and for the
        // final rebuild.
        if (arrow == null) {
            setReactionArrow(arw);
        }
        // Only NoStructure objects are carried over, recreated at the same location in this
        // reaction's document. A document is created for the reaction if it has none.
        if (mol.getDocument() != null) {
            // cloning NO groups
            MDocument doc = getDocument();
            if (doc == null) {
                doc = new MDocument(getForefather());
            }
            List<NoStructure> noStructures = NoStructure.getAllFromDocument(mol.getDocument());
            for (NoStructure no : noStructures) {
                    NoStructure.createInDocumentAt(no.getLocation(), doc);
            }
        }
        // Each connected fragment becomes its own component. The final rebuild then reclassifies
        // and sorts them against the arrow.
        MoleculeGraph[] frags = mol.findFrags(mol.getClass(), 2);
        Molecule frag;
        for (int i = 0; i < frags.length; ++i) {
            frag = (Molecule) frags[i];
            addComponent(frag, arw);
        }
        rebuildStructures0(arw, arrow.getType());
    }

    private void appendFormula(StringBuilder sb, int type) {
        for (int i = 0; i < getComponentCount(type); i++) {
            if (i > 0) {
                sb.append('+');
            }
            MoleculeGraph g = getComponent(type, i);
            sb.append(g.getFormula());
        }
    }

    /**
     * Append those fragments to {@code frags} which are not
     * appended yet.
     *
     * @param frags This list will contain the fragments at the end of this method
     * @param countMethod A getter function for the manageable molecule count
     * @param iterMethod The getter function for the manageable molecules
     */
    private void appendFragments(List<Molecule> frags, Supplier<Integer> countMethod, Function<Integer, Molecule> iterMethod) {
        // The count is read on every pass. A molecule already in frags is not added twice.
        for (int i = 0; i < countMethod.get(); i++) {
            Molecule mFrag = iterMethod.apply(i);
            if (!frags.contains(mFrag)) {
                frags.add(mFrag);
            }
        }
    }

    /**
     * Returns the center of the atoms of all components of the given type, or
     * <code>null</code> if there are no such components.
     */
    private DPoint3 calcCenter(int type) {
        // Averages all atom coordinates of the type; an empty component counts once, at its
        // location. Returns null when the type has no components. n is at least 1 here because the
        // list is not empty.
        if (strucVectors == null) {
            return null;
        }
        List<Molecule> v = strucVectors[type];
        if (v == null || v.size() == 0) {
            return null;
        }
        DPoint3 p = new DPoint3(0d, 0d, 0d);
        int n = 0;
        MolAtom a;
        Molecule m;
        for (int j = v.size() - 1; j >= 0; --j) {
            m = v.get(j);
            if (m.isEmpty()) {
                // an empty component contributes its location
                p.x += m.getLocation().x;
                p.y += m.getLocation().y;
                p.z += m.getLocation().z;
                n++;
            } else {
                for (int k = m.getAtomCount() - 1; k >= 0; --k) {
                    a = m.getAtom(k);
                    p.x += a.getX();
                    p.y += a.getY();
                    p.z += a.getZ();
                    n++;
                }
            }
        }
        p.x /= n;
        p.y /= n;
        p.z /= n;
        return p;
    }

    /**
     * Returns the size of the bounds along x (or y) axis of the components of
     * the given type.
     *
     * @param type
     *            The component type.
     *
     * @param alongX
     *            boolean, when true the x coordinate of the atoms is used,
     *            otherwise the y coordinate.
     * @return double, the size.
     */
    private double calcSize(int type, boolean alongX) {
        // Returns the span max - min of x or y over the type. It is 0 for no atoms or a single
        // coordinate value. The first value seen initializes both min and max.
        if (strucVectors == null) {
            return 0d;
        }
        double min = 0d;
        double max = 0d;

        List<Molecule> v = strucVectors[type];
        if (v != null) {
            MolAtom a;
            Molecule m;
            int n = 0;
            for (int j = v.size() - 1; j >= 0; --j) {
                m = v.get(j);
                if (m.isEmpty()) {
                    double xy = alongX ? m.getLocation().x : m.getLocation().y;
                    if (n == 0) {
                        min = xy;
                        max = xy;
                        n++;
                    }
                    if (xy > max) {
                        max = xy;
                    }
                    if (xy < min) {
                        min = xy;
                    }
                } else {
                    for (int k = m.getAtomCount() - 1; k >= 0; --k) {
                        a = m.getAtom(k);
                        double xy = alongX ? a.getX() : a.getY();
                        if (n == 0) {
                            min = xy;
                            max = xy;
                            n++;
                        }
                        if (xy > max) {
                            max = xy;
                        }
                        if (xy < min) {
                            min = xy;
                        }
                    }
                }
            }
        }
        return max - min;
    }

    /**
     * Returns the largest or smallest value of the relative (displacement
     * parameter) coordinate of atoms (in <code>type</code>-type molecules) on
     * the line traced out by <code>o1</code> and <code>o2</code>
     *
     * @param o1
     *            DPoint3, the first point of the line
     * @param o2
     *            DPoint3, the second point of the line
     * @param type
     *            int, 0, 1 or 2 as of <code>REACTANTS</code>,
     *            <code>PRODUCTS</code> and <code>AGENTS</code>,
     *            respectively
     * @param sign
     *            double, -1 for the smallest value, otherwise the largest
     *
     * @return double, the largest or smallest u value.
     *
     * @see GeomUtil#getMaxUFor(DPoint3, DPoint3, List)
     * @see GeomUtil#getMinUFor(DPoint3, DPoint3, List)
     */
    private double calcUMaxOrMin(DPoint3 o1, DPoint3 o2, int type, double sign) {
        if (strucVectors == null) {
            return defval(type, sign);
        }
        List<Molecule> v = strucVectors[type];
        if (v == null || v.size() == 0) {
            return defval(type, sign);
        }
        if (sign == -1.0) {
            return GeomUtil.getMinUFor(o1, o2, v);
        }
        return GeomUtil.getMaxUFor(o1, o2, v);
    }

    /**
     * Returns the size of the bounds along x axis of the components of the
     * given type.
     */
    private double calcXSize(int type) {
        return calcSize(type, true);
    }

    /**
     * Returns the size of the bounds along y axis of the components of the
     * given type.
     */
    private double calcYSize(int type) {
        return calcSize(type, false);
    }

    /**
     * All atoms of the S-group must lie in the component of its first atom, otherwise this throws.
     * The group must have at least one atom.
     */
    private Molecule checkParentMolecule(Sgroup group) {
        Molecule parentMolecule = whichComponentContains(group.getAtom(0));

        for (int i = 1; i < group.getAtomCount(); ++i) {
            if (!parentMolecule.contains(group.getAtom(i))) {
                throw new IllegalArgumentException("S-group can not belong to several structures.");
            }
        }

        return parentMolecule;
    }

    /**
     * Auxiliary functions for <code>calcUMaxOrMin</code>
     */
    private double defval(int type, double sign) {
        // Default extents for a type without components: products begin at 1, and agents span 0 to
        // 1, so the arrow falls back to the full line o1 to o2.
        double res = 0d;
        if (type == PRODUCTS) {
            res = 1d;
        } else if (type == AGENTS && sign == 1.0) {
            res = 1d;
        }
        return res;
    }

    /**
     * Determines the type of <CODE>g</CODE>.
     *
     * @param g
     *            the fragment
     * @return the index of the vector in which <CODE>g</CODE> already is, or
     *         the type of <CODE>g</CODE> based on its center point
     */
    private int determineType(Molecule g) {
        // A component already in a list keeps that list's type; only an unlisted one is typed by
        // its center.
        if (strucVectors != null) {
            for (int i = 0; i < strucVectors.length; ++i) {
                List<Molecule> v = strucVectors[i];
                if (v != null) {
                    for (int j = v.size() - 1; j >= 0; --j) {
                        if (v.get(j) == g) {
                            return i;
                        }
                    }
                }
            }
        }
        DPoint3 p = g.calcCenter();
        return determineType(p.x, p.y, p.z);
    }

    /**
     * Fuses the other components of the given type that share atoms with the
     * component containing <CODE>node</CODE> into that component and removes
     * them from the list.
     *
     * @param node
     *            Atom whose component should be fixed.
     * @param type
     *            int, the type of the components: REACTANTS, PRODUCTS or
     *            AGENTS.
     *
     * @return boolean, true when a component containing <CODE>node</CODE> was
     *         found.
     */
    private boolean fixComponent(MolAtom node, int type) {
        // Fuses into the component containing node every other component of the same type that
        // shares one of its atoms. Merged status moves to the surviving component. Returns false
        // when no component holds node.
        boolean fixed = false;
        Molecule component, mol;
        int nrAtomsInMol;
        mol = whichComponentContains(node);
        if (mol != null) {
            nrAtomsInMol = mol.getAtomCount();
            // Iterates backwards because matching components are removed from the list during the
            // loop.
            for (int i = strucVectors[type].size() - 1; i >= 0; --i) {
                component = strucVectors[type].get(i);
                for (int j = 0; j < nrAtomsInMol; ++j) {
                    if (component != mol && component.contains(mol.getAtom(j))) {
                        mol.fuse0(component, true);
                        if (isMergedComponent(component)) {
                        	mergedComponents.remove(component);
                        	if (!isMergedComponent(mol)) {
                        		mergedComponents.add(mol);
                        	}
                        }
                        strucVectors[type].remove(component);
                    }
                }
            }
            fixed = true;
        }
        return fixed;
    }

    /**
     * Sorts the components of the given type by their distance along the
     * reaction arrow.
     */
    private void fixOrder(int type) {
        // Sorts one type's components by where their centers fall along the current arrow.
        // getReactionArrow0 may create the arrow from the component positions if there is none.
        if (strucVectors == null || strucVectors[type] == null) {
            return;
        }
        DPoint3 p;
        DPoint3[] arrowPoints = getReactionArrow0();
        List<Molecule> v = strucVectors[type];
        int n = v.size();
        double[] m = new double[n];
        for (int i = 0; i < n; ++i) {
            Molecule structure = v.get(i);
            p = structure.calcCenter();
            m[i] = determineArrowDistance(p.x, p.y, p.z, arrowPoints);
        }
        sortStructures(v, m);
    }

    private void fixProperties(Molecule[] components) {
        for(Molecule component: components) {
            // Properties are fixed only for components that were completely reassembled, but
            // tracking is removed from every component.
            if(component.isCompletelyReassembled()) {
                component.fixProperties();
            }
            component.removeTracking();
        }
    }

    /**
     * Encodes a component as its type in the low bits and its index in the upper 32 bits. For
     * example, product (1) number 2 gives 1 | (2L << 32) = 8589934593. Types are searched in the
     * order reactants, products, agents, and the first match wins. Returns -1 if nothing matches.
     */
    private <T> long getComponentID(T component, BiPredicate<Molecule, T> predicate) {
        Molecule m;
        for (int type = 0; type < 3; type++) {
            for (int i = 0; i < getComponentCount(type); i++) {
                m = getComponent(type, i);
                if (predicate.test(m, component)) {
                    // The cast to long comes before the shift. Shifting an int by 32 would wrap
                    // around to the original value and lose the index.
                    return (type | ((long) i << 32));
                }
            }
        }
        return -1;
    }

    /**
     * Returns a copy of the products edge point, the location of the arrow
     * head computed from the component positions.
     *
     * @return DPoint3
     */
    private DPoint3 getProductsBond() {
        if (grinvCC != reactionEdgePointsGrinvCC)
            recalcReactionEdgePoints();
        return new DPoint3(productsEdgePoint);
    }

    /**
     * Returns a copy of the reactants edge point, the location of the arrow
     * tail computed from the component positions.
     *
     * @return DPoint3
     */
    private DPoint3 getReactantsBond() {
        if (grinvCC != reactionEdgePointsGrinvCC) {
            recalcReactionEdgePoints();
        }
        return new DPoint3(reactantsEdgePoint);
    }

    /**
     * Returns a copy of the 2 points of the arrow. If no arrow is defined, it
     * is created from the component positions; if the reaction is empty too,
     * <code>null</code> is returned.
     *
     * @return DPoint3[2], the points of the arrow.
     */
    private DPoint3[] getReactionArrow0() {
        // With no arrow, one is created from the component positions and stored as the reaction's
        // arrow. Only an empty reaction without an arrow yields null. The points returned are
        // copies.
        DPoint3[] arw = new DPoint3[2];
        if (arrow == null) {
            if (isEmpty()) {
                return null;
            }
            arw[0] = getReactantsBond();
            arw[1] = getProductsBond();
            setReactionArrowAndUpdateDocument(new MRArrow(new MPoint(arw[0]), new MPoint(arw[1])));
        } else {
            arw[0] = new DPoint3(arrow.getPoint(0).getLocation());
            arw[1] = new DPoint3(arrow.getPoint(1).getLocation());
        }
        return arw;
    }

    /**
     * Checks whether there are more then a single fragment in the component.
     *
     * @param component
     *            <CODE>Molecule</CODE> component of reaction
     * @return true if there is more then a single fragment in the component
     */
    private boolean hasMoreFragments(Molecule component) {
		return component.getFragCount(2) > 1;
	}

    /**
     * Only working for the sets (reactants, products and agents).
     */
    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
            // The stream starts with a version byte. Version 0 lacks the trailing completeness and
            // arrow-type fields; anything above 1 is rejected. The read order below must match
            // writeObject field by field.
            int version = ois.readByte();
            if(version > 1)
                throw new IOException("Cannot deserialize reaction with future version ("+version+")");
        readStrucVector(ois, REACTANTS);
        readStrucVector(ois, PRODUCTS);
        readStrucVector(ois, AGENTS);
        double x, y, z;
        x = ois.readDouble();
        y = ois.readDouble();
        z = ois.readDouble();
        reactantsEdgePoint = new DPoint3(x, y, z);
        x = ois.readDouble();
        y = ois.readDouble();
        z = ois.readDouble();
        productsEdgePoint = new DPoint3(x, y, z);
        reactionEdgePointsGrinvCC = ois.readLong();
        // The lowest bit of the control byte says whether two arrow points (six doubles) follow.
        byte control = ois.readByte();

        // the lowest bit tells whether arrow points follow
        if ((control & 1) == 1) {
            DPoint3[] arrowPoints = new DPoint3[2];
            for (int i = 0; i < 2; i++) {
                x = ois.readDouble();
                y = ois.readDouble();
                z = ois.readDouble();
                arrowPoints[i] = new DPoint3(x, y, z);
            }
            setReactionArrow(arrowPoints);
        }

        // The completeness flag, its change counter and the arrow type exist only from version 1
        // on. An arrow type of -1 means no arrow was written.
        if(version>0) {
            byte b;
            b = ois.readByte();
            reactionComplete = (b & 1) != 0;
            reactionCompleteGrinvCC = ois.readLong();

            int type = ois.readInt();
            if(type != -1) setReactionArrowType(type);
        }

        // Whenever a reaction is read, we need to rebuild the graphUnion
        // information
        //
        setGrinvCC(1);
    }

    private void readStrucVector(ObjectInputStream ois, int type)
    throws IOException, ClassNotFoundException
    {
        // A count of 0 leaves the list null rather than empty. writeStrucVector writes 0 for both
        // a null list and an empty one, so the two round-trip the same way.
        int n = ois.readInt();
        if(n==0) return;
        if(strucVectors==null)
            strucVectors = new List[3];
        strucVectors[type] = new ArrayList<Molecule>();
        for(int j=0;j<n;j++) {
            strucVectors[type].add((Molecule)ois.readObject());
        }
    }

    /**
     * Redistributes the components among reactants, products and agents
     * according to their position relative to the reaction arrow.
     */
    private void rebuildStructures0() {
        // Without an arrow there is nothing to classify against, so the components keep their
        // current types.
        if (arrow == null) {
            return;
        }

        // The parent's change counter is bumped even when there are no components, so that its
        // cached views are refreshed.
        if (parentGraph != null) {
            parentGraph.grinvCC++;
        }

        if (strucVectors == null) {
            return;
        }
        int nr = getReactantCount();
        int np = getProductCount();
        int na = getAgentCount();
        int m = nr + np;
        int n = m + na;
        // Collect all the components to a single vector
        //
        List<Molecule> components = new ArrayList<Molecule>(n);
        // Gathers every component into one list in the order reactants, products, agents, before
        // the three lists are replaced with empty ones.
        for (int i = 0; i < n; ++i) {
            if (i < nr) {
                components.add(strucVectors[0].get(i));
            } else if (i < m) {
                components.add(strucVectors[1].get(i - nr));
            } else {
                components.add(strucVectors[2].get(i - m));
            }
        }
        strucVectors[0] = new ArrayList<Molecule>();
        strucVectors[1] = new ArrayList<Molecule>();
        strucVectors[2]= new ArrayList<Molecule>();
        @SuppressWarnings("unchecked")
        List<Double>[] participantDistances = (List<Double>[])new ArrayList[3];
        participantDistances[0] = new ArrayList<Double>();
        participantDistances[1] = new ArrayList<Double>();
        participantDistances[2] = new ArrayList<Double>();

        // Distribute the components according to the position of their
        // "center"
        //
        Molecule component;
        int type;

        // Each component is reclassified by the position of its center on the arrow.
        for (int i = 0; i < n; ++i) {
            component = components.get(i);
            DPoint3 p = component.calcCenter();
            DPoint3[] arrowPoints = new DPoint3[2];
            arrowPoints[0] = arrow.getPoint(0).getLocation();
            arrowPoints[1] = arrow.getPoint(1).getLocation();

            double distance = determineArrowDistance(p.x, p.y, p.z, arrowPoints);
            type = typeFromArrowDistance(distance);

            // A component with several fragments is split. Fragments that fall in another region
            // become components of that type, and the rest are fused into a fresh component whose
            // distance is then recomputed.
            if (hasMoreFragments(component)) {
                MoleculeGraph[] frags = component.findFrags(Molecule.class, 2);
                Molecule newComponent = new Molecule();
				for (MoleculeGraph fragment : frags) {
					DPoint3 center = fragment.calcCenter();
					double fragmentDistance = determineArrowDistance(center.x, center.y, center.z, arrowPoints);
					int participantType = typeFromArrowDistance(fragmentDistance);
					if (participantType == type) {
						newComponent.fuse0(fragment, true);
					} else {
						participantDistances[participantType].add(fragmentDistance);
						addComponent((Molecule) fragment, participantType);
					}
				}
				component = newComponent;
				p = component.calcCenter();
				distance = determineArrowDistance(p.x, p.y, p.z, arrowPoints);
            } else {
                // An unsplit component restarts fragment tracking on itself, so that a later
                // fixProperties sees it as reassembled.
                component.trackFragments(component);
                component.updateTracker(component);
            }
            // The distances are recorded in the same order as the additions, so that each list
            // pairs index for index with its component list for sortStructures.
            participantDistances[type].add(distance);
            addComponent(component, type);
        }

        // A type left without components is reset to null, which is the same state as "never
        // added".
        for (int j = 0; j < 3; j++) {
            if (strucVectors[j].isEmpty()) {
                strucVectors[j] = null;
            } else { // sort vector
                double[] dists_array = new double[participantDistances[j].size()];
                for( int k=0; k<participantDistances[j].size(); k++) {
                    dists_array[k] = participantDistances[j].get(k);
                }
                sortStructures(strucVectors[j], dists_array);
            }
        }
        // The component centers are stale after redistribution, so they are dropped and recomputed
        // on next use.
        componentCenters = (DPoint3[][]) null;
        grinvCC += 1;
        fixProperties();
    }

    /**
     * Sets the arrow points and type, then redistributes the components.
     */
    private void rebuildStructures0(DPoint3[] arw, int art) {
        setReactionArrow0(arw);
        setReactionArrowType(art);
        rebuildStructures0();
    }

    /**
     * Recalculates the centers of all components.
     */
    private void recalcComponentCenters() {
        componentCenters = new DPoint3[3][];
        for (int i = 0; i < componentCenters.length; ++i) {
            int n = getComponentCount(i);
            DPoint3[] centers = new DPoint3[n];
            componentCenters[i] = centers;
            for (int j = 0; j < centers.length; ++j) {
                centers[j] = getComponent(i, j).calcCenter();
            }
        }
    }

    /**
     * Recalculate the arrow points for the reaction depending on the locations
     * of atoms on both sides. Call this when atoms move or a reaction
     * component is added or removed.
     */
    private void recalcReactionEdgePoints() {
        double dx = 0d;
        double dy = 0d;
        double u1 = 0d;
        double u2 = 1d;
        DPoint3 o1, o2;
        double urmax, upmin, uamin, uamax;
        double min, max;
        o1 = calcCenter(0);
        o2 = calcCenter(1);
        DPoint3 o3 = calcCenter(2);
        // With no reactants and no products, the arrow is laid under the agents, at least 4.62 to
        // each side and 1.54 below their center, scaled to 0.7 of the agents' extent.
        if (o1 == null && o2 == null) {
            if (o3 == null) {
                o1 = new DPoint3(-MIN_X_DIST, 0, 0);
                o2 = new DPoint3(MIN_X_DIST, 0, 0);
            } else {
                dx = 0.7 * calcXSize(2);
                dy = 0.7 * calcYSize(2);
                if (dx < MIN_X_DIST) {
                    dx = MIN_X_DIST;
                }
                if (dy < MIN_Y_DIST) {
                    dy = MIN_Y_DIST;
                }
                o1 = new DPoint3(o3.x - dx, o3.y - dy, o3.z);
                o2 = new DPoint3(o3.x + dx, o3.y - dy, o3.z);
            }
        } else if (o1 == null) {
            if (o3 == null) {
                dx = calcXSize(1);
                if (dx < MIN_X_DIST) {
                    dx = MIN_X_DIST;
                }
            } else {
                dx = o2.x - o3.x;
            }
            o1 = new DPoint3(o2.x - 2 * dx, o2.y, o2.z);
        } else if (o2 == null) {
            if (o3 == null) {
                dx = calcXSize(0);
                if (dx < MIN_X_DIST) {
                    dx = MIN_X_DIST;
                }
            } else {
                dx = o3.x - o1.x;
            }
            o2 = new DPoint3(o1.x + 2 * dx, o1.y, o1.z);
        }
        // Extents along the line: the reactants' far end, the products' near end, and the agents'
        // span. An empty type falls back to defval: reactants 0, products 1, agents 0 at the start
        // and 1 at the end.
        urmax = calcUMaxOrMin(o1, o2, 0, 1.0);
        upmin = calcUMaxOrMin(o1, o2, 1, -1.0);
        uamin = calcUMaxOrMin(o1, o2, 2, -1.0);
        uamax = calcUMaxOrMin(o1, o2, 2, 1.0);

        // swap if the products start before the reactants end
        //
        if (upmin < urmax) {
            min = urmax;
            max = upmin;
            urmax = max;
            upmin = min;
        }
        // Without agents, the arrow covers the middle half of the gap: urmax = 0.2 and upmin = 0.8
        // give u1 = 0.35 and u2 = 0.65. With agents, each end sits halfway between the agents and
        // the neighbouring side.
        if (o3 == null) {
            u1 = 0.75 * urmax + 0.25 * upmin;
            u2 = 0.25 * urmax + 0.75 * upmin;
        } else {
            u1 = 0.5 * (urmax + uamin);
            u2 = 0.5 * (uamax + upmin);
        }
        reactantsEdgePoint.x = o1.x + (o2.x - o1.x) * u1;
        reactantsEdgePoint.y = o1.y + (o2.y - o1.y) * u1;
        reactantsEdgePoint.z = o1.z + (o2.z - o1.z) * u1;
        productsEdgePoint.x = o1.x + (o2.x - o1.x) * u2;
        productsEdgePoint.y = o1.y + (o2.y - o1.y) * u2;
        productsEdgePoint.z = o1.z + (o2.z - o1.z) * u2;
        recalcComponentCenters();
        // The result is stamped with the current counter, so callers recompute only after a
        // change.
        reactionEdgePointsGrinvCC = grinvCC;
    }

    /**
     * Removes the components from the reaction that have no atom, unless the
     * document has a {@link NoStructure} object.
     * @param fragmentList list with the components to be checked
     */
    private void removeEmptyFragments(List<Molecule> fragmentList) {
        // Empty components are kept when the document has a NoStructure object.
        List<Molecule> toBeRemoved = new ArrayList<>();

        if (fragmentList != null) {
            toBeRemoved = fragmentList.stream().filter(
                    mol -> mol.getAtomCount() == 0 && !NoStructure.hasNoStructureInDocument(getDocument())).collect(
                    Collectors.toList());
        }

        for (Molecule mol : toBeRemoved) {
            // Each component is found again by id, because earlier removals shift the indices.
            long fragID = getComponentID(mol);
            int flags = getComponentFlags(fragID);
            int idx = getComponentIndex(fragID);
            removeComponent(flags, idx);
        }
    }

    /**
     * @param toReplace Replace this atom with {@code replaceWith} in the same component.
     * @param replaceWith
     */
    private void replaceAtomAtMerge(MolAtom toReplace, MolAtom replaceWith) {
        Molecule otherPartOfMerge = whichComponentContains(toReplace);
        if (otherPartOfMerge != null) {
            int i = otherPartOfMerge.indexOf(toReplace);
            otherPartOfMerge.setAtom(i, replaceWith);
        }
    }

    /**
     * Changes {@link #arrow} field. The old object is removed from the document.
     * The {@code newArrow} is <b>not</b> added to the document.
     * @param newArrow
     */
    private void setReactionArrowAndUpdateDocument(MRArrow newArrow) {
        // The field is already null while the document removes the old arrow. The new arrow is
        // assigned only afterwards, and it is not added to the document here.
        if (newArrow != arrow) {
            MRArrow arrowToRemove = arrow;
            arrow = null;
            if (arrowToRemove != null) {
                MDocument doc = getDocument();
                if (doc != null) {
                    doc.removeObject(arrowToRemove);
                }
            }
            arrow = newArrow;
        }
    }

    /**
     * Assigns all properties of mol to <code>this</code> property bag
     *
     * @param mol
     */
    private void setReactionProperties(MoleculeGraph mol) {
        for (String key:mol.properties().getKeys()) {
            this.properties().set(key, mol.properties().get(key));
        }
    }

    /**
     * Both accessors are called through the functional arguments. The count is read once, before
     * filling the array.
     */
    private Molecule[] toArray(Supplier<Integer> countMethod, Function<Integer, Molecule> itMethod) {
        int molCount = countMethod.get();
        Molecule[] mols = new Molecule[molCount];

        for (int i = 0; i < molCount; i++) {
            mols[i] = itMethod.apply(i);
        }
        return mols;
    }

    /**
     * Maps an arrow distance from determineArrowDistance to a component type. At or behind the
     * tail (<= 0) gives reactants, strictly inside the arrow (0 < d < 1) gives agents, and at or
     * past the tip (>= 1) gives products. For example, 0.0 is a reactant, 0.5 is an agent and 1.0
     * is a product.
     */
    private int typeFromArrowDistance(double distance) {
        return distance <= 0.0 ? REACTANTS :  (distance < 1.0) ? AGENTS : PRODUCTS;
    }

    private Molecule whichComponentContains(MolAtom atom) {
        if (atom == null || strucVectors == null) {
            return null;
        }

        for (int i = 0; i < strucVectors.length; ++i) {
            Molecule g = whichComponentContains(atom, i);
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    /**
     * Which component of the given type contains the atom?
     *
     * @return Molecule, the component or <code>null</code>.
     */
    private Molecule whichComponentContains(MolAtom node, int type) {
        if (node == null) {
            return null;
        }
        Molecule m;
        for (int i = getComponentCount(type) - 1; i >= 0; --i) {
            m = getComponent(type, i);
            if (m.contains(node)) {
                return m;
            }
        }
        return null;
    }

    private Molecule whichComponentContains(MoleculeGraph molGraph, int type) {
        // Tests only the component of m's first atom, which must then contain all of m. m must
        // have at least one atom.
        MolAtom selAtom = molGraph.getAtom(0);
        Molecule selComponent = whichComponentContains(selAtom, type);
        if (selComponent != null && selComponent.contains(molGraph)) {
            return selComponent;
        }
        return null;
    }

    /**
     * This function determines the component which should contain
     * <CODE>node</CODE>
     */
    private Molecule whichComponentShouldContain(MolAtom node) {
        if (node == null || strucVectors == null) {
            return null;
        }

        for (int i = 0; i < strucVectors.length; ++i) {
            Molecule g = whichComponentShouldContain(node, i);
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    /**
     * This function determines the component that should contain
     * <CODE>node</CODE>.
     *
     * @param node
     *            The given atom.
     * @param type
     *            int, the type of the component which contains the atom.
     *
     * @return Molecule, the component which should contain <CODE>node</CODE>.
     */
    private Molecule whichComponentShouldContain(MolAtom node, int type) {
        if (node != null) {

            Molecule g = whichComponentContains(node, type);
            if (g != null) {
                return g;
            }

            // The atom itself is not in a component, so the first neighbour found in a component
            // of this type decides it.
            for (int i = node.getBondCount() - 1; i >= 0; --i) {
                MolAtom a = node.getLigand(i);

                // if the neighbour of this atom is already in a component,
                // then that component is returned
                //
                if ((g = whichComponentContains(a, type)) != null) {
                    return (g);
                }
            }
        }
        return null;
    }

    /**
     * This function determines the component which should join the other graph.
     */
    private Molecule whichComponentShouldContain(MoleculeGraph g) {
        if (g == null || strucVectors == null) {
            return null;
        }

        for (int i = 0; i < strucVectors.length; ++i) {
            Molecule m = whichComponentShouldContain(g, i);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /**
     * Is there a component of the given type which should contain the subgraph
     * described by g?
     */
    private Molecule whichComponentShouldContain(MoleculeGraph g, int type) {
        // The first atom of g, or of a neighbour, that is found in a component decides the result,
        // even if other atoms of g lie elsewhere.
        if (g != null) {
            for (int i = 0; i < g.getAtomCount(); ++i) {
                MolAtom node = g.getAtom(i);
                Molecule gi = whichComponentShouldContain(node, type);
                if (gi != null) {
                    return (gi);
                }
            }
        }
        return null;
    }

    /**
     * Only working for the sets (reactants, products and agents).
     *
     */
    private void writeObject(ObjectOutputStream oos)
        throws IOException {
            // The version written here is 1, so readObject always finds the trailing fields.
            oos.writeByte(1); // Version
        // With no component lists at all, three zero counts keep the layout that readObject
        // expects.
        if(strucVectors==null) {
            oos.writeInt(0);
            oos.writeInt(0);
            oos.writeInt(0);
        } else {
            writeStrucVector(oos, REACTANTS);
            writeStrucVector(oos, PRODUCTS);
            writeStrucVector(oos, AGENTS);
        }
        oos.writeDouble(reactantsEdgePoint.x);
        oos.writeDouble(reactantsEdgePoint.y);
        oos.writeDouble(reactantsEdgePoint.z);
        oos.writeDouble(productsEdgePoint.x);
        oos.writeDouble(productsEdgePoint.y);
        oos.writeDouble(productsEdgePoint.z);
        oos.writeLong(reactionEdgePointsGrinvCC);
        // Writes the control byte that readObject tests with & 1, followed only when it is 1 by
        // the two arrow points.
        if (arrow == null) {
            oos.writeByte(0); // There is no arrow
        } else {
            oos.writeByte(1); // There is an arrow
            for (int i = 0; i < 2; ++i) {
                oos.writeDouble(arrow.getPoint(i).getLocation().x);
                oos.writeDouble(arrow.getPoint(i).getLocation().y);
                oos.writeDouble(arrow.getPoint(i).getLocation().z);
            }
        }

        byte b = reactionComplete ? (byte) 1 : 0;
        oos.writeByte(b);
        oos.writeLong(reactionCompleteGrinvCC);
        // write the arrow type
        if (arrow == null) {
            oos.writeInt(-1);
        } else {
            oos.writeInt(arrow.getType());
        }
    }

    private void writeStrucVector(ObjectOutputStream oos, int type)
    throws IOException
    {
        List<Molecule> v = strucVectors[type];
        if(v==null) {
            oos.writeInt(0);
            return;
        }
        oos.writeInt(v.size());
        for(int j=0;j<v.size();j++) {
            oos.writeObject(v.get(j));
        }
    }
}
