/*
 * Models an S-group: a subset of a molecule's atoms, with the bonds between them, kept in a
 * SelectionMolecule graph. A hash set mirrors that graph so membership tests are fast. Groups form
 * a tree through a parent pointer and a children array, and carry type, subtype and connectivity
 * codes, an expansion state, a charge-location flag and a list of brackets. Copying goes through
 * cloneSgroup into the copy constructor, which maps each atom onto the matching atom of a new
 * molecule or new parent group, rebuilds the bonds and clones the children recursively. Custom
 * versioned serialization writes and reads the fields in one fixed order.
 */
package beldetia.struc;

import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base S-group class with integer codes for type, subtype, connectivity and expansion state;
 * subclasses override cloneSgroup, expand, contract and the visibility hooks.
 */
@PublicAPI
public class Sgroup implements java.io.Serializable {

    private static final long serialVersionUID = -6209766549185582411L;

    /**
     * Equals the number of codes from ST_SUPERATOM (0) through ST_GRAFT (15).
     */
    public static final int SGROUP_TYPE_COUNT = 16;


    /**
     * Type codes line up with SgroupType ordinals: the SgroupType constructors store
     * type.ordinal(), and getSgroupType indexes SgroupType.values() with the stored code.
     */
    public static final int ST_SUPERATOM = 0;


    public static final int ST_MULTIPLE = 1;


    public static final int ST_SRU = 2;

    public static final int ST_MONOMER = 3;

    public static final int ST_MER = 4;

    public static final int ST_COPOLYMER = 5;

    public static final int ST_CROSSLINK = 6;

    public static final int ST_MODIFICATION = 7;

    public static final int ST_MIXTURE = 8;

    public static final int ST_FORMULATION = 9;

    public static final int ST_DATA = 10;

    public static final int ST_ANY = 11;

    public static final int ST_GENERIC = 12;

    public static final int ST_COMPONENT = 13;

    public static final int ST_MULTICENTER = 14;

    public static final int ST_GRAFT = 15;


    public static final int ST_AMINOACID = 16;

    /**
     * Subtype codes, read only for copolymers by getSubscript and getSgroupType; subtype 0 means a
     * plain copolymer.
     */
    public static final int SST_ALTERNATING = 1;

    public static final int SST_RANDOM = 2;

    public static final int SST_BLOCK = 3;

    /**
     * Connectivity codes that getSuperscript turns into "hh", "ht" or an empty string.
     */
    public static final int SCN_EITHER_UNKNOWN = 0;

    public static final int SCN_HEAD_TO_HEAD = 1;

    public static final int SCN_HEAD_TO_TAIL = 2;

    /**
     * Expansion states that setXState moves between; expand sets XSTATE_NONE only when
     * RA_IN_EXPAND is passed and the group is not already expanded.
     */
    public static final int XSTATE_NONE = 0;

    public static final int XSTATE_X = 1;

    public static final int XSTATE_C = 2;

    public static final int XSTATE_XC = 3;

    /**
     * Directions for sort: parents before children, or children before parents.
     */
    public static final int SORT_PARENT_CHILD = 1;

    public static final int SORT_CHILD_PARENT = 2;


    /**
     * Option bit for toString(int) that appends the member atom symbols.
     */
    public static final int PR_ATSYMS = 1;

    /**
     * Option bits tested by expand and replaceAtom; they are distinct bits, so they can be OR-ed
     * together.
     */
    protected static final int RA_IN_EXPAND = 1;
    protected static final int RA_REMOVE_EXCEPT_RU = 1 << 1;

    /**
     * Values kept in the attributes field through getChargeLocation and setChargeLocation.
     */
    public static final int CHARGE_ON_ATOMS = 1;
    public static final int CHARGE_ON_GROUP = 2;

    /**
     * Molecule whose atom and bond indices the copy constructor and fixBonds use to map atoms onto
     * a new molecule.
     */
    private transient Molecule parentMolecule;

    /**
     * The children array is reallocated on every add or remove and is null when there are no
     * children.
     */
    protected transient Sgroup parentSgroup;
    private transient Sgroup[] children;
    protected transient int sgroupType;
    private transient int sgroupSubType = 0;
    private transient String sgroupSubscript = null;
    /**
     * Holds the member atoms and the bonds among them; it is transient, and writeObject writes its
     * atoms one by one.
     */
    protected transient SelectionMolecule sgroupGraph = new SelectionMolecule();
    private transient int sgroupConnectivity = 0;
    private transient int expandedState = 0;
    protected transient ArrayList<MBracket> brackets = null;

    /**
     * Plain identifier with accessors; writeObject does not write it.
     */
    private String id;

    /**
     * Charge location code; CHARGE_ON_ATOMS unless changed or restored by readObject.
     */
    private transient int attributes = Sgroup.CHARGE_ON_ATOMS;

    /**
     * Mirrors the atoms of sgroupGraph so contains works by hashing; every mutator here updates
     * both the set and the graph.
     */
    protected Set<MolAtom> atomSet = new java.util.HashSet<MolAtom>();

    /**
     * Stores the raw integer type without checking it and starts in XSTATE_X.
     */
    @Deprecated
    public Sgroup(Molecule parent, int t) {
        this(parent, t, XSTATE_X);
    }


    /**
     * Sets the parent, raw type code and expansion state directly; no children or atoms are added.
     */
    @Deprecated
    public Sgroup(Molecule parent, int t, int xstate) {
        parentMolecule = parent;
        sgroupType = t;
        expandedState = xstate;
    }

    /**
     * Starts expanded (XSTATE_X) and stores the enum ordinal as the type code.
     */
    protected Sgroup(Molecule parent,  SgroupType type) {
        this(parent, type, Sgroup.XSTATE_X);
    }

    /**
     * The ordinal is stored as the int code, so getSgroupType can recover the enum from it.
     */
    protected Sgroup(Molecule parent,  SgroupType type, int xstate) {
        parentMolecule = parent;
        sgroupType = type.ordinal();
        expandedState = xstate;
    }

    /**
     * Clones the whole group, with no atom index map.
     */
    protected Sgroup(Sgroup sg, Molecule m, Sgroup psg) {
        this(sg, m, psg, null);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * True when m is sg's parent molecule or that parent's simplified molecule; when sg has no
     * parent, only a null m matches.
     */
    private static boolean isParentMolecule(Sgroup sg, Molecule m) {
        Molecule parent = sg.getParentMolecule();
        return (parent != null && parent.getSimplifiedMolecule() == m) || parent == m;
    }

    /**
     * Copy constructor. iatoms[i] gives, for atom i of m, its index in sg's parent molecule, so
     * only those atoms are carried over. Atoms are found by index in sg's parent molecule, else by
     * index in sg's parent group, else they keep their own clone. The parent molecule must be
     * assigned before the children are cloned, because each child's constructor runs the
     * isParentMolecule check against this group.
     */
    protected Sgroup(Sgroup sg, Molecule m, Sgroup psg, int[] iatoms) {
        // A new parent group must belong to the new molecule, or to its simplified form.
        if (psg != null && !isParentMolecule(psg, m)) {
            throw new IllegalArgumentException("new parent molecule differs from the new parent S-group's parent molecule");
        }

        // Inverts iatoms into a lookup from old index to new index, with -1 for dropped atoms.
        // Example: the old parent has 5 atoms and iatoms={1,3}, so the map is {-1,0,-1,1,-1}, and
        // the old atom 3 becomes m.getAtom(1).
        int[] atomIndexMap = null;
        if (iatoms != null && sg.getParentMolecule() != null) {
            atomIndexMap = new int[sg.getParentMolecule().getAtomCount()];
            for (int i = 0; i < atomIndexMap.length; i++) {
                atomIndexMap[i] = -1;
            }
            for (int i = 0; i < iatoms.length; i++) {
                atomIndexMap[iatoms[i]] = i;
            }
        }

        // Partial when iatoms selects fewer atoms than the old parent has; bond indices of m then
        // no longer match, so bonds are rebuilt from atoms further down instead of through
        // fixBonds.
        boolean partialCloning = iatoms != null && atomIndexMap != null && iatoms.length != atomIndexMap.length;

        // Starts from a clone of the source graph; the loop below swaps each cloned atom for the
        // matching atom of m or of the new parent group.
        sgroupGraph = sg.cloneStructure();

        // With no molecule but a new parent group, atoms are matched by position within the parent
        // groups; a DataSgroup parent is rejected, and a DataSgroup being cloned skips this step.
        if (psg != null && m == null) {
            if (psg instanceof DataSgroup) {
                throw new IllegalStateException("No s-group should have DataSgroup as parent s-group");
            } else if (!(sg instanceof DataSgroup)) {
                getClonedAtomsFromParent(sgroupGraph, sg, psg);
            }
        }

        // Each bracket is cloned, so the copy's brackets can be moved without affecting the
        // original.
        if (sg.brackets != null) {
            brackets = new ArrayList<MBracket>();
            for (int i = 0, n = sg.brackets.size(); i < n; i++) {
                brackets.add(sg.brackets.get(i).clone());
            }
        }

        sgroupType = sg.sgroupType;
        sgroupSubType = sg.sgroupSubType;
        sgroupConnectivity = sg.sgroupConnectivity;
        sgroupSubscript = sg.sgroupSubscript;
        attributes = sg.attributes;
        parentMolecule = m;
        parentSgroup = psg;
        expandedState = sg.expandedState;

        // For each source atom j, k is its index in the old parent molecule, or -1 when there is
        // no parent or the atom is not found there.
        for (int j = 0; j < sg.sgroupGraph.getAtomCount(); j++) {
            MolAtom a = sg.sgroupGraph.getAtom(j);
            int k = sg.parentMolecule != null ? sg.parentMolecule.indexOf(a) : -1;
            MolAtom aa = null;
            if (k >= 0) {
                if (m != null) {
                    if (atomIndexMap == null) {
                        aa = m.getAtom(k);
                    } else {
                        // An atom dropped by a partial clone maps to -1 and keeps its cloned atom
                        // in the graph.
                        if (atomIndexMap[k] != -1) {
                            aa = m.getAtom(atomIndexMap[k]);
                        }
                    }
                    
                    if (aa != null) {
                        sgroupGraph.setAtom(j, aa);
                    }
                }
            } else {
                // An atom found only in the old parent group is replaced by the atom at the same
                // index in the new parent group, which relies on both parent groups having the
                // same atom order.
                if (sg.parentSgroup != null && (k = sg.parentSgroup.indexOf(a)) >= 0) {
                    aa = parentSgroup.getAtom(k);
                    sgroupGraph.setAtom(j, aa);
                } else {
                    // The atom belongs to no parent, so the cloned atom stays, and its bond slots
                    // are pointed at this graph's cloned bonds, matched by bond index in the
                    // source graph.
                    aa = this.getAtom(j);
                    for (k = 0; k < aa.getBondCount(); k++) {
                        MolBond b = aa.getBond(k);
                        int l = sg.sgroupGraph.indexOf(b);
                        if (l >= 0) {
                            aa.theBonds[k] = sgroupGraph.getBond(l);
                        }
                    }
                }
            }
            // Attachment ownership moves from the source group to this copy only for atoms the
            // source group owned.
            if (aa != null && a.getAttachParentSgroup() == sg) {
                aa.setAttachParentSgroup(this);
            }
        }

        // Filled only after remapping, so the set holds the final atoms; contains in the
        // partial-clone branch below depends on this.
        for (MolAtom atom : sgroupGraph.getAtomArray()) {
            atomSet.add(atom);
        }

        if (m != null) {
            if (!partialCloning) {
                // fixBonds assumes m's bond order matches that of the old parent molecule.
                fixBonds(m, sg);
            } else {
                // Adds each bond of m whose two ends are both in the group; indexOf(bond) prevents
                // adding a bond twice when it is reached from both ends.
                for (int j = 0; j < getAtomCount(); j++) {
                    MolAtom atom = getAtom(j);

                    for (int k = 0; k < atom.getBondCount(); k++) {
                        MolBond bond = atom.getBond(k);
                        if (indexOf(bond) == -1 && contains(bond.getOtherAtom(atom))) {
                            sgroupGraph.add(bond);
                        }
                    }
                }
            }
        }

        // Children are cloned with this group as their parent, the same molecule and the same
        // index map; cloneSgroup lets subclasses produce their own child type.
        if (sg.children == null) {
            children = null;
        } else {
            children = new Sgroup[sg.children.length];
            for (int i = 0; i < children.length; i++) {
                children[i] = sg.children[i].cloneSgroup(m, this, iatoms);
            }
        }

        setParentMolecule(m);
    }

    /**
     * Replaces bond j of this graph with bond k of m, where k is the bond's index in the old
     * parent molecule; bonds outside that molecule come from the new parent group by index, unless
     * this group is contracted.
     */
    private void fixBonds(Molecule m, Sgroup sg) {
        for (int j = 0;  j < sg.sgroupGraph.getBondCount(); j++) {
            MolBond b = sg.sgroupGraph.getBond(j);
            int k = sg.parentMolecule != null ? sg.parentMolecule.indexOf(b) : -1;
            if (k >= 0) {
                sgroupGraph.theBonds[j] = m.getBond(k);
            } else if (sg.getParentSgroup() != null && this.getXState() != Sgroup.XSTATE_C) {
                int indexInParent = sg.getParentSgroup().indexOf(b);
                sgroupGraph.theBonds[j] = getParentSgroup().sgroupGraph.getBond(indexInParent);
            }
        }
    }

    /**
     * Every atom of sg must be found inside the original parent group, or within groups nested in
     * it through superatoms; any miss throws. Once all atoms are replaced, the bonds are
     * regenerated from them.
     */
    private void getClonedAtomsFromParent(SelectionMolecule sgroupGraph, Sgroup sg, Sgroup newParentSg) {
        Sgroup originalParent = sg.getParentSgroup();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom atom = sg.getAtom(i);
            MolAtom clonedAtom = findClonedAtom(atom, originalParent, newParentSg);
            if (clonedAtom == null) {
                throw new IllegalStateException("A parent s-group should always contain it's child s-group's atoms");
                }
            sgroupGraph.setAtom(i, clonedAtom);
            }
        sgroupGraph.regenBonds();
    }

    /**
     * Position-based lookup: an atom at index ind of sg maps to index ind of clonedSg. When the
     * atom is not a direct member, each superatom member is searched recursively, pairing it with
     * the superatom at the same index in the clone; null means not found.
     */
    private MolAtom findClonedAtom(MolAtom atom, Sgroup sg, Sgroup clonedSg) {
        int ind = sg.indexOf(atom);
        if (ind < 0) {
            for (int i = 0; i < sg.getAtomCount(); i++) {
                if (sg.getAtom(i) instanceof SgroupAtom) {
                    SgroupAtom sgAtom = (SgroupAtom)sg.getAtom(i);
                    SgroupAtom clonedSgAtom = (SgroupAtom)clonedSg.getAtom(i);
                    MolAtom result = findClonedAtom(atom, sgAtom.getSgroup(), clonedSgAtom.getSgroup());
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }
        return clonedSg.getAtom(ind);
    }

    /**
     * Releases the attachment ownership of the old atoms, installs the new graph, rebuilds
     * atomSet, then takes ownership of unowned atoms that have a nonzero attach value.
     */
    public void setSgroupGraph(SelectionMolecule smol) {
        for (MolAtom a : this.getAtomArray()) {
            a.setAttachParentSgroup(null);
        }
        
        sgroupGraph = smol;
        atomSet.clear();
        for (MolAtom atom : sgroupGraph.getAtomArray()) {
            atomSet.add(atom);
        }

        for (int i = 0; i < smol.getAtomCount(); i++) {
            MolAtom a = smol.getAtom(i);
            if (a.getAttachParentSgroup() == null) {
                int atc = a.getAttach();
                if (atc != 0) {
                    // An attach value of -1 is moved into attachment points, copying the orders
                    // this group holds for the atom when this is a superatom group, and becomes 3
                    // otherwise.
                    if (atc == -1) {
                        if (this instanceof SuperatomSgroup) {
                            SuperatomSgroup sasg = (SuperatomSgroup) this;
                            List<Integer> orders = sasg.getAttachmentPointOrders(a);
                            a.setAttach(0, null);
                            for (int j = 0; j < orders.size(); j++) {
                                sasg.addAttachmentPoint(a, orders.get(j));
                            }
                        } else {
                            a.setAttach(3);
                        }
                    } else {
                        // Resetting the attach value to 0 first clears any previous owner before
                        // it is stored again with this group as owner.
                        a.setAttach(0, null);
                        a.setAttach(atc, this);
                    }
                }
            }
        }
    }

    /**
     * Returns a separate graph object holding the members, so adding to or removing from the
     * result leaves this group's graph unchanged.
     */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule smol = new SelectionMolecule();
        smol.fuse(sgroupGraph);
        return smol;
    }

    protected final void setParentMolecule(Molecule p) {
        parentMolecule = p;
    }

    public final Molecule getParentMolecule() {
        return parentMolecule;
    }

    /**
     * Zero when children is null, so loops over getChildSgroup never touch the null array.
     */
    public final int getChildSgroupCount() {
        return children != null ? children.length : 0;
    }

    public final Sgroup getChildSgroup(int i) {
        return children[i];
    }

    /**
     * Only a group with no parent can be added; the array grows by one at the end, and the child
     * takes this group's parent molecule.
     */
    public final void addChildSgroup(Sgroup sg) {
        if (sg.parentSgroup == null) {
            Sgroup[] tmp;
            if (children == null) {
                tmp = new Sgroup[1];
                tmp[0] = sg;
            } else {
                tmp = new Sgroup[children.length + 1];
                System.arraycopy(children, 0, tmp, 0, tmp.length - 1);
                tmp[tmp.length - 1] = sg;
            }
            children = tmp;
            sg.parentSgroup = this;
            sg.parentMolecule = parentMolecule;
        } else {
            if (sg.parentSgroup == this) {
                throw new IllegalArgumentException("Sgroup already added");
            }
            throw new IllegalArgumentException(
                    "Sgroup cannot be added to more than one parent");
        }
    }

    /**
     * Finds sg by identity and shrinks the array around it. Example: children [A,B,C], removing B
     * gives k=1; A is copied to 0 and C to 1. Removing the last child sets the array to null.
     */
    public final void removeChildSgroup(Sgroup sg) {
        if (sg.parentSgroup == this) {
            int k = -1;
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] == sg) {
                        k = i;
                        break;
                    }
                }
            }
            if (k < 0) {
                throw new IllegalArgumentException(
                        "Sgroup cannot be found in children list of its parent");
            }
            if (children.length == 1) {
                children = null;
            } else {
                Sgroup[] tmp = new Sgroup[children.length - 1];
                System.arraycopy(children, 0, tmp, 0, k);
                System.arraycopy(children, k + 1, tmp, k, tmp.length - k);
                children = tmp;
            }
            sg.parentSgroup = null;
        } else {
            if (sg.parentSgroup == null) {
                throw new IllegalArgumentException("Sgroup already removed");
            }
            throw new IllegalArgumentException(
                    "Sgroup cannot be removed from children list of non-parent group");
        }
    }

    /**
     * Detaches only the children whose parent pointer is still this group, then drops the whole
     * array.
     */
    void removeChildren() {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                Sgroup child = children[i];
                if (child.parentSgroup == this) {
                    child.parentSgroup = null;
                }
            }
            children = null;
        }
    }

    /**
     * Depth-first search: the first child subtree that directly contains the atom wins, otherwise
     * this group; only direct members count, through atomSet.
     */
    public final Sgroup findSmallestSgroupContaining(MolAtom a) {
        if (!contains(a)) {
            return null;
        }
        for (int i = 0; i < getChildSgroupCount(); i++) {
            Sgroup child = getChildSgroup(i);
            Sgroup sg = child.findSmallestSgroupContaining(a);
            if (sg != null) {
                return sg;
            }
        }
        return this;
    }

    public boolean contains(MolAtom atom) {
        return atomSet.contains(atom);
    }

    /**
     * Like findSmallestSgroupContaining, but hasAtom also counts atoms hidden inside superatom
     * members.
     */
    public final Sgroup findSmallestSgroupOf(MolAtom a) {
        if (!hasAtom(a)) {
            return null;
        }
        for (int i = 0; i < getChildSgroupCount(); i++) {
            Sgroup child = getChildSgroup(i);
            Sgroup sg = child.findSmallestSgroupOf(a);
            if (sg != null) {
                return sg;
            }
        }
        return this;
    }

    public final Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public final int getXState() {
        return expandedState;
    }

    public final void setXState(int state) {
        setXState(state, 0);
    }

    /**
     * Transition table: C to X expands with 4; C to XC expands with 6 OR-ed with opts; X to C
     * contracts; X to XC only changes the state; XC to C contracts; XC to X contracts and then
     * expands. With the flag values above, 4 sets neither flag, so this class's expand gives
     * XSTATE_X, while 6 includes RA_REMOVE_EXCEPT_RU and gives XSTATE_XC.
     */
    @Deprecated
    public final void setXState(int state, int opts) throws IllegalArgumentException {
        int old = getXState();
        if (old == state) {
            return;
        }

        if (old == XSTATE_C) {
            if (state == XSTATE_X) {
                expand(4);
            } else if (state == XSTATE_XC) {
                expand(6 | opts);
            }
        } else if (old == XSTATE_X) {
            if (state == XSTATE_C) {
                contract(4);
            } else if (state == XSTATE_XC) {
                expandedState = XSTATE_XC;
            }
        } else if (old == XSTATE_XC) {
            if (state == XSTATE_C) {
                contract(6);
            } else if (state == XSTATE_X) {
                // Contracting first means the expand that follows starts from XSTATE_C.
                contract(6);
                expand(4);
            }
        }
    }

    /**
     * Changes the state without running expand or contract.
     */
    protected void setXState0(int state) {
        expandedState = state;
    }

    /**
     * Expands this group before its children; changed is the OR of every result.
     */
    boolean expandRecursively(int opts) throws IllegalArgumentException {
        boolean changed = expand(opts);
        for (int i = 0; i < getChildSgroupCount(); i++) {
            Sgroup sg = getChildSgroup(i);
            changed |= sg.expandRecursively(opts);
        }
        return changed;
    }

    @Deprecated
    public boolean setGUIStateRecursively(boolean contract) {
        return setGUIStateRecursively(contract, 0);
    }

    /**
     * Contracting works bottom-up, children before this group; expanding works top-down, so a
     * parent is switched to XSTATE_XC before its children.
     */
    @Deprecated
    public boolean setGUIStateRecursively(boolean contract, int opts) throws IllegalArgumentException {
        boolean changed = false;
        if (contract) {
            for (int i = 0; i < getChildSgroupCount(); i++) {
                Sgroup sg = getChildSgroup(i);
                changed |= sg.setGUIStateRecursively(contract, opts);
            }
            if (getXState() == XSTATE_XC) {
                changed = true;
                setXState(XSTATE_C);
            }
        } else {
            if (getXState() == XSTATE_C) {
                changed = true;
                setXState(XSTATE_XC, opts);
            }
            for (int i = 0; i < getChildSgroupCount(); i++) {
                Sgroup sg = getChildSgroup(i);
                changed |= sg.setGUIStateRecursively(contract, opts);
            }
        }
        return changed;
    }

    /**
     * In this class, expand always returns true. Example: state C with opts 6 has RA_IN_EXPAND
     * clear, so RA_REMOVE_EXCEPT_RU decides and the state becomes XC. State C with opts 1 gives
     * XSTATE_NONE.
     */
    protected boolean expand(int opts) throws IllegalArgumentException {
        if (expandedState == XSTATE_X || (opts & RA_IN_EXPAND) == 0) {
            expandedState = (opts & RA_REMOVE_EXCEPT_RU) != 0 ? XSTATE_XC
                    : XSTATE_X;
        } else {
            expandedState = XSTATE_NONE;
        }
        return true;
    }

    /**
     * This class only records the contracted state; it returns true on every call.
     */
    protected boolean contract(int opts) throws IllegalArgumentException {
        expandedState = XSTATE_C;
        return true;
    }

    /**
     * Any connectivity other than head-to-head or head-to-tail yields an empty string.
     */
    public String getSuperscript() {
        if (sgroupConnectivity == SCN_HEAD_TO_HEAD) {
            return "hh";
        }
        if (sgroupConnectivity == SCN_HEAD_TO_TAIL) {
            return "ht";
        }
        if (sgroupConnectivity == SCN_EITHER_UNKNOWN) {
            return "";
        }
        return "";
    }

    /**
     * A component group counts as ordered when its subscript has characters after the first one,
     * e.g. "c1" gives "1", which is true, while "c" gives "", which is false.
     */
    public boolean isOrderedComponentSgroup() {
        if (this.getType() == ST_COMPONENT) {
            if (sgroupSubscript == null) {
                return false;
            }
            return !sgroupSubscript.substring(1).equals("");
        }
        return false;
    }

    /**
     * Fixed short names for these types take precedence over a custom subscript; SRU and component
     * groups use a custom subscript when one is set, and a copolymer with a subtype outside 0 to 3
     * also falls through to it.
     */
    public String getSubscript() {
        if (sgroupType == ST_MIXTURE) {
            return SgroupType.MIXTURE.getShortName();
        } else if (sgroupType == ST_FORMULATION) {
            return SgroupType.FORMULATION.getShortName();
        } else if (sgroupType == ST_COPOLYMER && sgroupSubType == SST_RANDOM) {
            return SgroupType.COPOLYMER_RAN.getShortName();
        } else if (sgroupType == ST_COPOLYMER && sgroupSubType == SST_ALTERNATING) {
            return SgroupType.COPOLYMER_ALT.getShortName();
        } else if (sgroupType == ST_COPOLYMER && sgroupSubType == SST_BLOCK) {
            return SgroupType.COPOLYMER_BLK.getShortName();
        } else if (sgroupType == ST_COPOLYMER && sgroupSubType == SCN_EITHER_UNKNOWN) {
            return SgroupType.COPOLYMER.getShortName();
        } else if (sgroupType == ST_ANY) {
            return SgroupType.ANY.getShortName();
        } else if (sgroupType == ST_CROSSLINK) {
            return SgroupType.CROSSLINK.getShortName();
        } else if (sgroupType == ST_GRAFT) {
            return SgroupType.GRAFT.getShortName();
        } else if (sgroupType == ST_MER) {
            return SgroupType.MER.getShortName();
        } else if (sgroupType == ST_MODIFICATION) {
            return SgroupType.MODIFICATION.getShortName();
        } else if (sgroupType == ST_MONOMER) {
            return SgroupType.MONOMER.getShortName();
        } else if (sgroupSubscript != null) {
            return sgroupSubscript;
        } else if (sgroupType == ST_SRU) {
            return SgroupType.SRU.getShortName();
        } else if (sgroupType == ST_COMPONENT) {
            return SgroupType.COMPONENT.getShortName();
        }
        return "";
    }

    public void setSubscript(String s) {
        sgroupSubscript = s;
    }

    @Deprecated
    public int getType() {
        return sgroupType;
    }

    /**
     * Copolymers are split by subtype, with any unknown subtype giving plain COPOLYMER. Other
     * codes index SgroupType.values() directly, so a code outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public SgroupType getSgroupType() {
        if (SgroupType.COPOLYMER.ordinal() == sgroupType) {
            final int subType = getSubType();
            switch (subType) {
                case Sgroup.SST_ALTERNATING :
                    return SgroupType.COPOLYMER_ALT;
                case Sgroup.SST_RANDOM :
                    return SgroupType.COPOLYMER_RAN;
                case Sgroup.SST_BLOCK :
                    return SgroupType.COPOLYMER_BLK;
                default :
                    return SgroupType.COPOLYMER;
            }
        }

        return SgroupType.values()[sgroupType];
    }

    public int getSubType() {
        return sgroupSubType;
    }

    public void setSubType(int t) {
        sgroupSubType = t;
    }

    public int getConnectivity() {
        return sgroupConnectivity;
    }

    public void setConnectivity(int c) {
        sgroupConnectivity = c;
    }


    /**
     * This class always reports brackets; subclasses can override.
     */
    public boolean hasBrackets() {
        return true;
    }

    public final SelectionMolecule cloneStructure() {
        return sgroupGraph.clone();
    }

    /**
     * Builds a new molecule that holds a detached copy of this group.
     */
    public Molecule createMolecule() {
        Molecule m = new Molecule();
        this.createMolecule(m);
        return m;
    }

    /**
     * Clones the group with no molecule or parent, fuses its graph into m and marks every atom of
     * m, including atoms that were there before, as belonging to the clone.
     */
    public Sgroup createMolecule(Molecule m) {
        Sgroup sg2 = cloneSgroup(null, null);
        m.fuse(sg2.sgroupGraph);
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            m.setSgroupParent(a, sg2, true);
        }
        return sg2;
    }

    public final MolAtom[] getAtomArray() {
        return sgroupGraph.getAtomArray();
    }

    public final MolAtom getAtom(int i) {
        return sgroupGraph.getAtom(i);
    }

    /**
     * Sums each member atom's own countAllAtoms, so the total can differ from getAtomCount.
     */
    public final int countAllAtoms() {
        int n = 0;
        for (int i = sgroupGraph.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = sgroupGraph.getAtom(i);
            n += a.countAllAtoms();
        }
        return n;
    }

    public final boolean isEmpty() {
        return sgroupGraph.getAtomCount() == 0;
    }

    public final Sgroup cloneSgroup(Molecule m, Sgroup psg) {
        return cloneSgroup(m, psg, null);
    }

    /**
     * Subclasses override this to return their own type; the copy constructor calls it on each
     * child.
     */
    protected Sgroup cloneSgroup(Molecule m, Sgroup psg, int[] atomIndexMap) {
        return new Sgroup(this, m, psg, atomIndexMap);
    }

    public final int getAtomCount() {
        return sgroupGraph.getAtomCount();
    }

    public int indexOf(MolAtom a) {
        return sgroupGraph.indexOf(a);
    }

    public int indexOf(MolBond b) {
        return sgroupGraph.indexOf(b);
    }

    /**
     * Checks direct members first, then recurses into the group behind each superatom member.
     */
    public boolean hasAtom(MolAtom a) {
        if (contains(a)) {
            return true;
        }
        for (int i = 0; i < this.getAtomCount(); i++) {
            MolAtom atom = this.getAtom(i);
            // 135: atomic number used for S-group (superatom) atoms
            if (atom.getAtno() == 135) {
                SgroupAtom superAtom = (SgroupAtom) atom;
                if (superAtom.getSgroup().hasAtom(a)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty sg gives false; otherwise every one of its atoms must be found by hasAtom.
     */
    public boolean containsAllAtomsOf(Sgroup sg) {
        int n = sg.getAtomCount();
        if (n == 0) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = sg.getAtom(i);
            if (!hasAtom(a)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A duplicate atom is ignored because atomSet.add returns false; for a new atom, checkBonds
     * then adds its bonds to atoms already in the group.
     */
    public void add(MolAtom a) {
        if (atomSet.add(a)) {
            sgroupGraph.add(a);
            checkBonds(a);
        }
    }

    /**
     * Swaps the atom at index i in both the set and the graph; bonds stored in the graph are left
     * as they are.
     */
    public void setAtom(int i, MolAtom a) {
        atomSet.remove(sgroupGraph.getAtom(i));
        atomSet.add(a);
        sgroupGraph.setAtom(i, a);
    }

    public void removeBonds() {
        sgroupGraph.removeAllBonds();
    }

    public final void removeAtom(MolAtom a) {
        removeAtom(a, 0);
    }

    /**
     * Removes the atom's bonds from the graph before the atom itself, then drops the atom from
     * atomSet to keep both in step.
     */
    protected void removeAtom(MolAtom a, int opts) {
        for (int i = 0; i < a.getBondCount(); i++) {
            sgroupGraph.removeBond(a.getBond(i));
        }
        sgroupGraph.removeAtom(a);
        atomSet.remove(a);
    }

    /**
     * Static hook so code outside the class hierarchy can reach the protected removeAtom, and a
     * subclass override, on a given group.
     */
    protected static void removeAtom(Sgroup sg, MolAtom a, int opts) {
        sg.removeAtom(a, opts);
    }

    protected void removeBond(MolBond b) {
        sgroupGraph.removeBond(b);
    }

    public final void replaceAtom(MolAtom olda, MolAtom newa) {
        replaceAtom(olda, newa, 0);
    }

    /**
     * With RA_REMOVE_EXCEPT_RU, olda is removed and that flag is cleared from opts before passing
     * them on. Otherwise olda is replaced in place when present, and the replacement is forwarded
     * up the parent chain whether or not this group held olda.
     */
    public void replaceAtom(MolAtom olda, MolAtom newa, int opts) {
        if ((opts & RA_REMOVE_EXCEPT_RU) != 0) {
            removeAtom(olda, opts
                    & ~(RA_REMOVE_EXCEPT_RU));
        } else {
            int i = sgroupGraph.indexOf(olda);
            if (i >= 0) {
                sgroupGraph.setAtom(i, newa);
                atomSet.remove(olda);
                atomSet.add(newa);
            }
            if (parentSgroup != null) {
                parentSgroup.replaceAtom(olda, newa, opts);
            }
        }

    }

    /**
     * Collects bonds with exactly one end in the group; each appears once, because only member
     * atoms are scanned and the outside end is never visited.
     */
    public MolBond[] findCrossingBonds() {
        List<MolBond> vb = new ArrayList<MolBond>();
        for (int i = 0; i < sgroupGraph.getAtomCount(); i++) {
            MolAtom a = sgroupGraph.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom aa = b.getOtherAtom(a);
                if (!contains(aa)) {
                    vb.add(b);
                }
            }
        }
        MolBond[] crossingBonds = new MolBond[vb.size()];
        vb.toArray(crossingBonds);
        return crossingBonds;
    }

    /**
     * Tests in the x-y plane whether the bond segment crosses the line from bracket point 0 to
     * point 3; brackets with orientation 5 also test the line from point 1 to point 2.
     */
    public boolean isBracketCrossingBond(MolBond bond) {
        DPoint3 p1 = bond.getAtom1().getLocation();
        DPoint3 p2 = bond.getAtom2().getLocation();
        for (MBracket bracket : brackets) {
            DPoint3 p3 = bracket.getPoint(0).getLocation();
            DPoint3 p4 = bracket.getPoint(3).getLocation();
            if (java.awt.geom.Line2D.linesIntersect(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y)) {
                return true;
            }
            if (bracket.getBracketOrientation() == 5) {
                p3 = bracket.getPoint(1).getLocation();
                p4 = bracket.getPoint(2).getLocation();
                if (java.awt.geom.Line2D.linesIntersect(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns, for each bond, the end atom inside the group; a bond with both ends inside or both
     * outside throws, and the message names its index.
     */
    public MolAtom[] getCrossingAtoms(MolBond[] xbonds)
            throws IllegalArgumentException {
        MolAtom[] atoms = new MolAtom[xbonds.length];
        for (int i = 0; i < atoms.length; i++) {
            MolBond b = xbonds[i];
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            if (contains(a1)) {
                if (contains(a2)) {
                    throw new IllegalArgumentException("bond["
                            + i
                            + "]="
                            + b
                            + " is not a crossing bond, the group contains both "
                            + a1 + " and " + a2);
                }
                atoms[i] = a1;
            } else if (contains(a2)) {
                atoms[i] = a2;
            } else {
                throw new IllegalArgumentException("bond["
                        + i
                        + "]="
                        + b
                        + " is not a crossing bond, the group contains neither "
                        + a1 + " nor " + a2);
            }
        }
        return atoms;
    }

    /**
     * Removes a from graph m, then detaches either all of a's bonds (bonds null) or only the
     * listed ones from the atom.
     */
    static protected void removeGroupedAtom(MoleculeGraph m, MolAtom a, MolBond[] bonds, int opts) {
        m.removeAtom(a, opts);
        if (bonds == null) {
            a.removeAllBonds(false);
        } else {
            for (int i = 0; i < bonds.length; i++) {
                a.removeBond(bonds[i], false);
            }
        }
    }

    /**
     * In this class the recursion ends at a root group that returns true, so only subclass
     * overrides can hide children.
     */
    public boolean areChildSgroupsVisible() {
        return getParentSgroup() == null
                || getParentSgroup().areChildSgroupsVisible();
    }

    public final boolean isVisible() {
        return getParentSgroup() == null
                || getParentSgroup().areChildSgroupsVisible();
    }

    /**
     * Only data groups hide their brackets.
     */
    public boolean isBracketVisible() {
        return sgroupType != Sgroup.ST_DATA;
    }

    /**
     * Only the brackets are transformed here; the incg flag is not used in this class.
     */
    protected void transformByParent(CTransform3D t, boolean incg){
        if (brackets != null) {
            for (int i = 0; i < brackets.size(); i++) {
                brackets.get(i).transform(t, 0, null);
            }
        }
    }

    /**
     * Moves each parent before its child (SORT_PARENT_CHILD) or each child before its parent
     * (SORT_CHILD_PARENT) by swapping. Example with parents first on [C, P], where P is C's
     * parent: at i=0, m=C, and scanning finds P as C's parent, so m=P and k=1; a rescan finds
     * nothing, so the swap gives [P, C].
     */
    public static void sort(Sgroup[] sgroups, int order) {
        for (int i = 0; i < sgroups.length; i++) {
            int k = i;
            Sgroup m = sgroups[i];
            boolean changed = true;
            while (changed) {
                changed = false;
                for (int j = i + 1; j < sgroups.length; j++) {
                    Sgroup g = sgroups[j];
                    if ((order == SORT_PARENT_CHILD && m.getParentSgroup() == g)
                            || (order == SORT_CHILD_PARENT && g.getParentSgroup() == m)) {
                        k = j;
                        m = g;
                        changed = true;
                    }
                }
            }

            sgroups[k] = sgroups[i];
            sgroups[i] = m;
        }
    }

    @Override
    public final String toString() {
        return this.toString(0);
    }

    /**
     * Strips the package from Object.toString, e.g. "beldetia.struc.Sgroup@1a2b" becomes
     * "Sgroup@1a2b", and with PR_ATSYMS appends the atom symbols in brackets.
     */
    public String toString(int opts) {
        String s = super.toString();
        int i = s.lastIndexOf('.');
        if (i >= 0) {
            s = s.substring(i + 1);
        }
        if ((opts & PR_ATSYMS) != 0) {
            s += "[" + getAtomSymbolListAsString(sgroupGraph.getAtomArray()) + "]";
        }
        return s;
    }

    /**
     * Comma-separated symbols; a superatom also gets "@" and its group's hash code in hexadecimal.
     */
    protected static String getAtomSymbolListAsString(MolAtom[] atoms) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < atoms.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(atoms[i].getSymbol());
            if (atoms[i].getAtno() == 135) {
                SgroupAtom sa = (SgroupAtom) atoms[i];
                sb.append("@" + Integer.toString(sa.getSgroup().hashCode(), 16));
            }
        }
        return sb.toString();
    }

    /**
     * True when any atom has an empty bond slot; readObject then skips bond regeneration.
     */
    private static boolean hasNullBond(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                if (a.getBond(j) == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the subtree of psg through its children arrays rather than following this group's
     * parent pointers.
     */
    public boolean isDescendantOf(Sgroup psg) {
        for (int i = psg.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = psg.getChildSgroup(i);
            if (sg == this || isDescendantOf(sg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only groups implementing Expandable that are currently expanded can be removed.
     */
    public boolean isRemovable() {
        return this instanceof Expandable && ((Expandable) this).isExpanded();
    }

    /**
     * True when at least one atom of the selection is a member; a null selection gives false.
     */
    public boolean isSelected(MoleculeGraph sel) {
        if (sel == null) {
            return false;
        }
        for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
            if (contains(sel.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires every member atom to be in the selection and every bracket to be selected; an empty
     * group or null selection gives false, and a null bracket list counts as fully selected.
     */
    public boolean isTotalSelected(MoleculeGraph sel) {
        if (sel == null || getAtomCount() == 0) {
            return false;
        }
        int nAtoms = getAtomCount();
        int i;
        for (i = 0; i < nAtoms; i++) {
            if (sel.indexOf(getAtom(i)) == -1) {
                break;
            }
        }
        if (i != nAtoms) {
            return false;
        }
        if (brackets == null) {
            return true;
        }
        for (i = 0; i < brackets.size(); i++) {
            if (!brackets.get(i).isSelected()) {
                break;
            }
        }
        return i == brackets.size();
    }

    /**
     * Some atoms selected, but not the whole group.
     */
    public boolean isPartSelected(MoleculeGraph sel) {
        return !isTotalSelected(sel) && isSelected(sel);
    }

    public void clearObjects() {
        brackets = null;
    }

    /**
     * Only brackets are held as objects here, so removal affects the bracket list alone.
     */
    public void removeObject(MObject mo) {
        if (brackets != null) {
            brackets.remove(mo);
        }
    }

    public void selectAllObjects(boolean s) {
        if (brackets != null) {
            for (int i = 0; i < brackets.size(); i++) {
                brackets.get(i).setSelected(s);
            }
        }
    }

    /**
     * Creates the list on first use.
     */
    public void addBracket(MBracket bracket) {
        if (brackets == null) {
            brackets = new ArrayList<MBracket>();
        }
        brackets.add(bracket);
    }

    /**
     * Leaves an empty list, never null, so later addBracket and getBracketCount see a list.
     */
    public void initBrackets() {
        if (brackets == null) {
            brackets = new ArrayList<MBracket>();
        } else {
            brackets.clear();
        }
    }

    /**
     * Zero when no list exists.
     */
    public int getBracketCount() {
        return brackets == null ? 0 : brackets.size();
    }

    public ArrayList<MBracket> getBrackets() {
        return brackets;
    }

    /**
     * The attributes field holds only the charge location code.
     */
    public int getChargeLocation() {
        return attributes;
    }

    public void setChargeLocation(int location) {
        attributes = location;
    }

    /**
     * Sums the charges of direct member atoms only.
     */
    public int getTotalCharge() {
        int charge = 0;
        for (int i = this.getAtomCount() - 1; i > -1; i--) {
            charge += this.getAtom(i).getCharge();
        }
        return charge;
    }

    /**
     * Stream format: version byte 4, parent molecule, a flags byte (bit 1 for a parent group, bit
     * 2 for children), the optional parent and children, type and subtype bytes, subscript,
     * connectivity as a short, atom count and atoms, expansion state, attributes, bracket count
     * and brackets. readObject must read in exactly this order.
     */
    private void writeObject(java.io.ObjectOutputStream oos)
            throws java.io.IOException {
        oos.writeByte(4);
        oos.writeObject(parentMolecule);
        byte flags = parentSgroup != null ? (byte) 1 : 0;
        if (children != null) {
            flags |= 2;
        }
        oos.writeByte(flags);
        if ((flags & 1) != 0) {
            oos.writeObject(parentSgroup);
        }
        if ((flags & 2) != 0) {
            oos.writeInt(children.length);
            for (int i = 0; i < children.length; i++) {
                oos.writeObject(children[i]);
            }
        }
        oos.writeByte(getType());
        oos.writeByte(getSubType());
        oos.writeObject(sgroupSubscript);
        oos.writeShort(getConnectivity());
        int n = sgroupGraph.getAtomCount();
        oos.writeInt(n);
        for (int i = 0; i < n; i++) {
            oos.writeObject(sgroupGraph.getAtom(i));
        }
        oos.writeInt(expandedState);

        oos.writeInt(attributes);

        n = (brackets == null) ? 0 : brackets.size();
        oos.writeInt(n);
        for (int i = 0; i < n; i++) {
            oos.writeObject(brackets.get(i));
        }
    }

    /**
     * Accepts versions 0 to 4: the flags and tree links appear from version 1, the expansion state
     * from 2, attributes from 3 and brackets from 4. Deserialization does not run field
     * initializers, so fields missing from older streams stay 0 or null, and the graph and atom
     * set must be built here.
     */
    private void readObject(java.io.ObjectInputStream ois)
            throws ClassNotFoundException, java.io.IOException {
        int version = ois.readByte();
        if (version > 4) {
            throw new java.io.IOException(
                    "Cannot deserialize Sgroup with future version ("
                    + version + ")");
        }
        setParentMolecule((Molecule) ois.readObject());
        if (version != 0) {
            byte flags = ois.readByte();
            if ((flags & 1) != 0) {
                parentSgroup = (Sgroup) ois.readObject();
            }
            if ((flags & 2) != 0) {
                int n = ois.readInt();
                children = new Sgroup[n];
                for (int i = 0; i < n; i++) {
                    children[i] = (Sgroup) ois.readObject();
                }
            }
        }
        sgroupType = ois.readByte();
        sgroupSubType = ois.readByte();
        sgroupSubscript = (String) ois.readObject();
        sgroupConnectivity = ois.readShort();
        // version 0 streams carry an extra object here, which is skipped
        if (version == 0) {
            // The object is read only to move past it; its value is not used.
            ois.readObject();
        }
        int n = ois.readInt();
        sgroupGraph = new SelectionMolecule();
        atomSet = new java.util.HashSet<MolAtom>();
        for (int i = 0; i < n; i++) {
            MolAtom a = (MolAtom) ois.readObject();
            sgroupGraph.add(a);
            atomSet.add(a);
        }
        // Bonds are regenerated from the atoms only when no atom has an empty bond slot.
        if (!Sgroup.hasNullBond(sgroupGraph)) {
            sgroupGraph.regenBonds();
        }
        if (version > 1) {
            expandedState = ois.readInt();
        }
        if (version > 2) {
            attributes = ois.readInt();
        }
        if (version > 3) {
            n = ois.readInt();
            // With zero brackets the list stays null, as it is after construction.
            if (n > 0) {
                brackets = new ArrayList<MBracket>();
            }
            for (int i = 0; i < n; i++) {
                MBracket bracket = (MBracket) ois.readObject();
                brackets.add(bracket);
            }
        }
    }

    /**
     * Adds each bond of atom whose other end is already a member and which is not yet in the
     * graph, so calling it twice adds nothing new.
     */
    protected void checkBonds(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (this.contains(bond.getOtherAtom(atom)) && sgroupGraph.indexOf(bond) == -1) {
                sgroupGraph.add(bond);
            }
        }
    }

    /**
     * Exposes the atom's stored attach value to subclasses.
     */
    static protected int getAttach(MolAtom atom) {
        return atom.getAttachFromExtraAtomProp();
    }

    public MolBond[] getBondArray() {
        return sgroupGraph.getBondArray();
    }

    /**
     * Fails when a non-data child has an atom outside this group, or a visible child has an atom
     * missing from its parent molecule. The bond check at the end throws IllegalStateException
     * instead of returning false.
     */
    public boolean checkConsistencyInEmbeddings() {
        for (int i = 0; i < this.getChildSgroupCount(); i++) {
            Sgroup sgroup = this.getChildSgroup(i);
            if (!(sgroup instanceof DataSgroup) && !sgroup.checkSgroupGraphConsistency(this)) {
                return false;
            }
        }
        this.checkBondConsistency(); 
        return true;
    }

    /**
     * Each bond inside the group is counted from both ends and then halved; that count must equal
     * the graph's bond count. Example: a chain of 3 member atoms with 2 bonds counts 4, halved to
     * 2.
     */
    protected void checkBondConsistency() {
        int bondCount = 0;
        for (MolAtom atom : sgroupGraph.atoms()) {
            MoleculeGraph parentMol = atom.getParent();
            for (MolBond bond : atom.bonds()) {
                if (this.contains(bond.getOtherAtom(atom))) {
                    bondCount++;
                    if (!sgroupGraph.contains(bond))
                        throw new IllegalStateException(
                                "Bond between atoms both contained by S-group is not in the S-group graph.");
                }
                if (parentMol != null                              &&
                    bond.getOtherAtom(atom).getParent() == parentMol   &&
                    bond.getParent() != parentMol                     ) {
                    throw new IllegalStateException(
                            "The bond's end atoms parent molecule is not the same as the bond's parent molecule.");
                }
            }
        }
        bondCount /= 2;
        if (bondCount != sgroupGraph.getBondCount()) {
            throw new IllegalStateException("Bond in the S-group graph has atom end not in the graph.");
        }
    }

    /**
     * Hidden groups skip the molecule check; every atom must still be contained in the given
     * parent group.
     */
    protected boolean checkSgroupGraphConsistency(Sgroup parentSgroup) {
        for (MolAtom ma : this.getAtomArray()) {
            Molecule parentMolecule = this.getParentMolecule();
            if (parentMolecule != null && this.isVisible() && parentMolecule.indexOf(ma) < 0) {
                return false;
            }
            if (!parentSgroup.contains(ma)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the group's own array rather than a copy, so writing to its elements changes the
     * children; with no children a new empty array is returned.
     */
    protected Sgroup[] getChildSgroups() {
        return this.children == null ? new Sgroup[0] : this.children;
    }


}
