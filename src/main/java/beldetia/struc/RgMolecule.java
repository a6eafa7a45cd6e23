package beldetia.struc;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.structure.MarkushStructureForBuilder;
import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RgMoleculeGearch;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.iterator.IteratorFactory;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents molecules with R-groups (also reactions may have R-groups).<br><br>
 *
 * An RgMolecule consists of:
 * <ul>
 * <li> a root Molecule and
 * <li> the members of any number of R-groups.
 * </ul>
 * Each of these parts is a graph (Molecule object), which may have
 * properties, S-groups and names.
 */
@PublicAPI
public class RgMolecule extends Molecule
                        implements RgMoleculeGraphIface, MObjectContainer,
                                   MarkushStructureForBuilder {

    private static final long serialVersionUID = -939153732283455787L;

    /**
     * Low 15 bits of an R-logic word hold an R-group ID, so IDs range from 0 to 32767 (0x7fff).
     */
    public static final int RG_ID_MASK = 0x00007fff;
    /**
     * Bit 15 marks that the word carries a dependent ("then") R-group ID in its upper half;
     * without it, the upper half is ignored.
     */
    public static final int RG_ID2_FLAG = 0x00008000;
    /**
     * The dependent R-group ID starts at bit 16, e.g. ID 5 is stored as 5 << 16 = 0x50000.
     */
    public static final int RG_ID2_OFF = 16;
    /**
     * Bits 16-30 (0x7fff0000) hold the dependent R-group ID, which never reaches the sign bit used
     * by RG_RESTH.
     */
    public static final int RG_ID2_MASK = RG_ID_MASK << RG_ID2_OFF;

    /**
     * The sign bit of the R-logic word is the 'rest H' option, so a word with this set is negative
     * as an int.
     */
    public static final int RG_RESTH = 0x80000000;

    private static final int REACTION_COMPLETE = 0x00000001;
    /**
     * Set once setRoot has installed a caller-supplied root; clearForImport then replaces that
     * root with a fresh default one instead of reusing it.
     */
    private static final int SETROOT_CALLED = 0x00000002;

    private transient Molecule root;
    transient RgroupContainer rgroupContainer;

    private transient int rgFlags;

    public static final String DEFAULT_RLOGIC_RANGE = "";

    /**
     * The default root is owned by this object (parent this) and shares its location.
     */
    public RgMolecule() {
        root = new Molecule(this, 32, 32);
        root.setLocation(getLocation());
    }

    public RgMolecule(Molecule root) {
        setRoot(root);
    }

    /**
     * Set the root of the structure (the non-R-group part).
     * It is often more convenient to use the constructor
     * {@link #RgMolecule(Molecule) RgMolecule(Molecule)} instead.
     */
    public void setRoot(Molecule mol) {
        // The ctab is reset before swapping roots so that no table built from the old root
        // survives.
        resetCtab();
        setRootWithoutReset(mol);
    }

    @Override
    public int getStereo2(MolBond bond, MolAtom leftAtom, MolAtom rightAtom,
            boolean performGrinvCheck) {
        return getGraphUnion().getStereo2(bond, leftAtom, rightAtom,
                performGrinvCheck);
    }

    public Molecule getRoot() {
        // The root's input format is synchronized on every read, so callers see the format of this
        // object, not a stale one.
        root.setInputFormat(getInputFormat());
        return root;
    }

    @Override
    public final MoleculeGraph getRootG() {
        return getRoot();
    }

    @Override
    public int getRgroupCount() {
        RgroupContainer r = rgroupContainer;
        return (r != null) ?
               r.getRgroupCount() :
               0;
    }

    @Override
    public int getRgroupMemberCount(int i)
                                    throws ArrayIndexOutOfBoundsException {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRgroupMemberCount(i);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-group member count for " + i);
        }
    }

    /**
     * Returns the jth member of the ith R-group.
     */
    public Molecule getRgroupMember(int i, int j)
                                    throws ArrayIndexOutOfBoundsException {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return (Molecule) r.getRgroupMember(i, j);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-group member " + i + ", " + j);
        }
    }

    @Override
    public final MoleculeGraph getRgroupMemberG(int i, int j)
                                throws ArrayIndexOutOfBoundsException {
        return getRgroupMember(i, j);
    }

    @Override
    public int getRgroupId(int i) throws ArrayIndexOutOfBoundsException {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRgroupId(i);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R# ID for " + i);
        }
    }

    @Override
    public int findRgroupIndex(int rgid) {
        RgroupContainer r = rgroupContainer;
        return (r != null) ?
               r.findRgroupIndex(rgid) :
               -1;
    }

    @Override
    public void addSgroup(Sgroup sg, boolean setparent) {
        Molecule parentMolecule;
        // An S-group with no atoms cannot be placed by its atoms, so its placement falls back to
        // its parent S-group or to the root.
        if (sg.getAtomCount() == 0) {
            // S-groups without atoms can not be assigned to a molecule by their own atoms.
            if (sg instanceof DataSgroup && sg.getParentSgroup() != null &&
                    sg.getParentSgroup().getAtomCount() != 0) {
                // DataSgroup can be assigned to any molecule where its parent S-group belongs.
                parentMolecule = checkParentMolecule(sg.getParentSgroup());
            } else {
                // Defaulting to root.
                parentMolecule = getRoot();
            }
        } else {
            parentMolecule = checkParentMolecule(sg);
        }

        // Reached when the first atom belongs neither to the root nor to any R-group member.
        if (parentMolecule == null) {
            throw new IllegalArgumentException("It can not be determined whether to the root or to which R-group the S-group should belong.");
        } else {
            parentMolecule.addSgroup(sg, setparent);
        }
    }

    private Molecule checkParentMolecule(Sgroup group) {
        // The structure holding the first atom decides; every other atom must lie in that same
        // structure, or the S-group is rejected.
        Molecule parentMolecule = whichStructureContains(group.getAtom(0));
        for (int i = 1; i < group.getAtomCount(); i++) {
            if (!parentMolecule.contains(group.getAtom(i))) {
                throw new IllegalArgumentException("S-group can not belong to several structures.");
            }
        }
        return parentMolecule;
    }

    /**
     * Adds a Molecule as a member of the R-group with R-number rl.
     * If the R-number is not found among the R-groups, a new R-group
     * is created with member m.
     * @return  index of the R-group in this RgMolecule
     */
    public int addRgroup(int rl, Molecule m) {
        int i;

        // The member joins this object's supergraph and parent before being stored, so lookups
        // through the container resolve back to this object.
        m.setSupergraph(superGraph);
        // set new parent
        m.parentGraph = this;
        m.setLocation(getLocation());

        RgroupContainer r = rgroupContainer;
        if (r != null) {
            i = r.addRgroupMember(rl, m);
        } else {
            r = new RgroupContainer();
            i = r.addRgroupMember(rl, m);
            rgroupContainer = r;
        }

        // The member's S-groups are also listed on this object so they are visible from the top
        // level.
        addSgroupsOf(m);
        incGrinvCCOnly();
        fixDocument(m);
        return i;
    }

    /**
     * Returns the R-group index for the specified R-group bridge ID
     * or -1 if the bridge ID can not be found in the molecule.
     */
    @Beta
    public int getRgroupIndex(RgroupBridgeId bridgeId) {
        return rgroupContainer != null ? rgroupContainer.getRgroupIndex(bridgeId) : -1;
    }

    @Override
    public int getRgroupId(RgroupBridgeId bridgeId) {
        return rgroupContainer != null ? rgroupContainer.getRgroupId(bridgeId) : -1;
    }

    /**
     * Returns the R-group bridge ID for the specified R-group index
     * or null if the R-group does not define a bridge.
     */
    @Beta
    public RgroupBridgeId findRgroupBridgeId(int index) {
        return rgroupContainer != null ? rgroupContainer.findRgroupBridgeId(index) : null;
    }

    /**
     * Returns the number of bridges defined in the molecule.
     */
    @Beta
    public int getRgroupBridgeCount() {
        return rgroupContainer != null ? rgroupContainer.getRgroupBridgeCount() : 0;
    }

    @Beta
    public List<RgroupBridgeId> getRgroupBridgeIds() {
        return (rgroupContainer != null) ?
               rgroupContainer.getRgroupBridgeIds() :
               Collections.<RgroupBridgeId>emptyList();
    }

    /**
     * Returns the number of R-group definition members for the specified bridge ID.
     */
    @Beta
    public int getRgroupBridgeMemberCount(RgroupBridgeId bridgeId) {
        checkNotNull(bridgeId);
        return rgroupContainer != null ? rgroupContainer.getRgroupBridgeMembers(bridgeId).size() : 0;
    }

    private void checkNotNull(RgroupBridgeId bridgeId) {
        Preconditions.checkNotNull(bridgeId, "R-group bridge ID must not be null.");
    }

    /**
     * Returns the memberIndex'th R-group definition molecule for the specified bridge ID (e.g. 3 for <R3>).
     */
    @Beta
    public Molecule getRgroupBridgeMember(RgroupBridgeId bridgeId, int memberIndex) {
        checkNotNull(bridgeId);
        if (rgroupContainer != null) {
            return (Molecule) rgroupContainer.getRgroupBridgeMembers(bridgeId).get(memberIndex);
        }
        throw new IllegalArgumentException("R-group bridge not found in the structure (" + bridgeId + ").");
    }

    /**
     * Adds an R-group definition molecule for a specified bridge ID (e.g. 3 for <R3>). If the definition
     * molecule is the first member of the R-group, then a new R-group ID will be assigned to the bridge.
     */
    @Beta
    public void addRgroupBridgeMember(RgroupBridgeId bridgeId, Molecule m) {
        checkNotNull(bridgeId);
        Preconditions.checkNotNull(m, "R-group definition member must not be null.");

        if (rgroupContainer == null) {
            rgroupContainer = new RgroupContainer();
        }
        // -1 means the bridge has no R-group yet.
        int rgId = rgroupContainer.getRgroupId(bridgeId);
        if (rgId != -1) {
            // This R-group already has a definition. The new one will get merged into it.
            addRgroup(rgId, m);
        } else {
            // Creation of a new R-group. In this case assigning a new R-group ID as well.
            // The new ID is associated with the bridge ID; the first free ID from 30001 on is used.
            for (rgId = 30001 + getRgroupBridgeCount(); rgroupContainer.findRgroupIndex(rgId) != -1; rgId++) {}
            int index = addRgroup(rgId, m);
            // The bridge maps to the R-group's position index, not its ID, so later removals that
            // shift indexes affect this map.
            rgroupContainer.rgroupBridgeMap.put(bridgeId, index);
        }
    }

    /**
     * Removes the memberIndex'th member of the rgroupIndex'th R-group.
     * Other members' position index changes.
     */
    public void removeRgroupMember(int rgroupIndex, int memberIndex) {
        // Yes - it may happen that MoleculeGraph is not Molecule
        MoleculeGraph member = rgroupContainer.getRgroupMember(rgroupIndex, memberIndex);
        // The member's S-groups are taken off this object's list before the member leaves the
        // container.
        removeRgMembersSgroups(member);
        rgroupContainer.removeRgroupMember(rgroupIndex, memberIndex);

        // The detached member becomes its own supergraph with no parent, so it stands alone
        // afterwards.
        member.parentGraph = null;
        member.setSupergraph(member);
    }

    /**
     * Removes the memberIndex'th member of the R-group belonging to the
     * specified bridge ID. Other members' position index changes.
     */
    @Beta
    public void removeRgroupBridgeMember(RgroupBridgeId bridgeId, int memberIndex) {
        checkNotNull(bridgeId);
        int index = rgroupContainer.getRgroupIndex(bridgeId);
        removeRgroupMember(index, memberIndex);
    }

    /**
     * Removes the specified members from the specified R-group.
     * @param rgroupIndex  the position index of the R-group (not the R# Id)
     * @param memberIndexes  the position indices of the members (not the member R# Ids)
     */
    public void removeRgroupMembers(int rgroupIndex, int[] memberIndexes) {
        // Sorting and then removing from the highest index down keeps the lower indexes valid
        // while members are removed; the caller's array is sorted in place.
        Arrays.sort(memberIndexes);
        for (int i = memberIndexes.length - 1; i >= 0; i--) {
            removeRgMembersSgroups(rgroupContainer.getRgroupMember(rgroupIndex, memberIndexes[i]));
            rgroupContainer.removeRgroupMember(rgroupIndex, memberIndexes[i]);
        }
    }

    /**
     * Removes an R-group and its members.
     * Other R-groups' position index changes.
     */
    public void removeRgroup(int rgroupIndex) {
        removeRgroupsSgroups(rgroupContainer.getRgroupMembers(rgroupIndex));
        rgroupContainer.removeRgroup(rgroupIndex);
    }

    /**
     * Removes the R-group belonging to the specified bridge ID and its members.
     * Other R-groups' position index changes.
     */
    @Beta
    public void removeRgroupBridge(RgroupBridgeId bridgeId) {
        Preconditions.checkNotNull(bridgeId, "R-group bridge ID must not be null.");
        int index = rgroupContainer.getRgroupIndex(bridgeId);
        removeRgroup(index);
    }

    private void removeRgroupsSgroups(List<? extends MoleculeGraph> members) {
        for (MoleculeGraph member : members) {
            removeRgMembersSgroups(member);
        }
    }

    private void removeRgMembersSgroups(MoleculeGraph member) {
        if (member instanceof Molecule) {
            removeSgroupsOf((Molecule) member);
        }
    }

    /**
     * Returns true if any of the R-group members contains any of the atoms in the set
     */
    public boolean hasRgroupContainedBy(Set<?> set) {
        RgroupContainer r = rgroupContainer;
        return r != null && r.hasRgroupContainedBy(set);
    }

    /**
     * Makes Rgroups containing atoms from the collection a part of the root.
     * @return the number of R-group members moved to the root
     */
    public int unRgroupAtoms(Set<?> set) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            Iterator<MoleculeGraph> it = r.removeRgroupsConsistingOf(set);
            int n = 0;
            while (it.hasNext()) {
                MoleculeGraph m = it.next();
                // Atoms moved into the root are taken out of the set, so the set is left with only
                // the atoms that were not merged.
                for (int i = 0; i < m.getAtomCount(); i++) {
                    MolAtom a = m.getAtom(i);
                    set.remove(a);
                }
                root.fuse(m);
                n++;
            }
            return n;
        }
        return 0;
    }

    /**
     * Moves the selected atoms into new members of the R-group with ID rgid.
     * Also moves S-groups belonging to the atoms of the selection into the
     * new R-group.
     */
    public void replaceAtomsWithNewRgroup(SelectionMolecule sel, int rgid) {
        Molecule m = new Molecule();
        // The new molecule's atoms are copies made in the same order as the selection, so atom i
        // of sel corresponds to atom i of m.
        m.fuse(sel);
        // S-groups are moved before the selected atoms are removed, while they still reference the
        // original atoms.
        moveSgroupsTo(m, sel);
        // Atoms are removed from the last one backwards.
        for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = sel.getAtom(i);
            removeAtom0(atom, 0);
        }

        MDocument doc = getDocument();
        if (doc != null) {
            // Graphics objects still point at the removed atoms; they are redirected to the copies
            // using the matching index.
            for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
                doc.replaceAtomInGraphicsObjects(sel.getAtom(i), m.getAtom(i));
            }
        }

        m.setAbsStereo(sel.isAbsStereo());

        // The selection is emptied and then refilled with the new members, so afterwards it refers
        // to the R-group atoms.
        sel.removeAll();
        // Each connected fragment becomes a separate member of the R-group rgid.
        MoleculeGraph[] frags = m.findFrags(Molecule.class, 1);
        for (int i = 0; i < frags.length; i++) {
            addRgroup(rgid, (Molecule) frags[i]);
            sel.fuse(frags[i]);
        }
    }

    private void moveSgroupsTo(Molecule m, SelectionMolecule sel) {
        // The loop runs backwards so removing S-groups from the list does not skip any entry.
        for (int i = getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.isSelected(sel)) {
                m.addSgroup(sg, true);
                removeSgroupFromList(sg);
                // A moved S-group is dropped both from this object's list and from the root's
                // list.
                root.removeSgroupFromList(sg);
            }
        }

        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            for (int j = getRgroupMemberCount(i) - 1; j >= 0; j--) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg instanceof Molecule) {
                    Molecule molecule = (Molecule) mg;
                    for (int k = molecule.getSgroupCount() - 1; k >= 0; k--) {
                        Sgroup sg = molecule.getSgroup(k);
                        if (sg.isSelected(sel)) {
                            m.addSgroup(sg, true);
                            molecule.removeSgroupFromList(sg);
                        }
                    }
                }
            }
        }

        // After the move, the S-groups still reference the selection's atoms; these are swapped
        // for the copies by matching index.
        for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
            for (int j = m.getSgroupCount() - 1; j >= 0; j--) {
                Sgroup sg = m.getSgroup(j);
                sg.replaceAtom(sel.getAtom(i), m.getAtom(i));

                if (sg instanceof MulticenterSgroup) {
                    ((MulticenterSgroup) sg).replaceMulticenterAtom(sel.getAtom(i), m.getAtom(i));
                }
            }
        }
    }

    /**
     * Returns the R-logic operator assigned to
     * the specified position (0-based) of the displayed list
     * of R-groups (Rgroup must have been defined before over a call to
     * addRgroup method).
     */
    @Override
    public int getRlogic(int i) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRlogic(i);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-logic " + i);
        }
    }

    /**
     * Sets the R-logic operator for
     * the specified position (0-based) of
     * the displayed list of R-groups.
     * The Rgroup must have been defined before over a call to
     * addRgroup method.
     *
     * See ISIS File Structure &amp; Formats Manual for syntax details.
     */
    public void setRlogic(int i, int f) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setRlogic(i, f);
        } else {
            r = new RgroupContainer();
            r.setRlogic(i, f);
            rgroupContainer = r;
        }
    }

    /**
     * Returns the R-logic range string defined for the <tt>i</tt>th
     * R-group (not R-group ID).
     */
    @Override
    public String getRlogicRange(int i) {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRlogicRange(i);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, cannot get R-logic range " + i);
        }
    }

    /**
     * Sets the R-logic range string for the R-group in the specified position
     * to the specified string.
     * @param index  the position (0-based) of the R-group (not R-group ID)
     * @param range  structure restriction string
     * @throws IllegalArgumentException  if range is not a valid structure restriction string
     * @see beldetia.struc.RgMolecule#checkRlogicRange(int, String) checkRlogicRange(int, String)
     */
    public void setRlogicRange(int index, String range) throws IllegalArgumentException {
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setRlogicRange(index, range);
        } else {
            r = new RgroupContainer();
            r.setRlogicRange(index, range);
            rgroupContainer = r;
        }
    }

    /**
     * Checks whether the string is a structure restriction string.
     * @throws IllegalArgumentException  if the string is not a valid
     *     structure restriction
     */
    public String checkRlogicRange(int index, String range) throws IllegalArgumentException {
        return RgroupContainer.checkRlogicRange(range);
    }

    /**
     * Resets the object's fields to their defaults for the next parsing
     * operation.
     */
    @Override
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        // A caller-supplied root is not reused for parsing; a fresh default root takes its place.
        if ((rgFlags & SETROOT_CALLED) != 0) {
            root = new Molecule(this, 32, 32);
        }
        root.clearForImport(fmt);
        root.removeAll();
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.clear();
        }
        // All flags are cleared, including SETROOT_CALLED, so the root in use now counts as the
        // default one.
        rgFlags = 0;
    }

    /**
     * Sets the name of the root Molecule.
     */
    @Override
    public void setName(String s) {
        root.setName(s);
    }

    /**
     * Gets the name of the root Molecule.
     */
    @Override
    public String getName() {
        return root.getName();
    }

    /**
     * Sets the comment of the root Molecule.
     */
    @Override
    public void setComment(String s) {
        root.setComment(s);
    }

    /**
     * Returns the comment of the root Molecule.
     */
    @Override
    public String getComment() {
        return root.getComment();
    }

    /**
     * Returns the property container of the root.
     */
    @Override
    public MPropertyContainer properties() {
        return root.properties();
    }

    @Override
    public void revalidateCoordDependentProps() {
        root.revalidateCoordDependentProps();
        for (int i = 0; i < getRgroupCount(); i++) {
            int n = getRgroupMemberCount(i);
            for (int j = 0; j < n; j++) {
                Molecule m = getRgroupMember(i, j);
                m.revalidateCoordDependentProps();
            }
        }
    }

    /**
     * Sets the input format of this molecule and of its root.
     */
    @Override
    public void setInputFormat(String format) {
        super.setInputFormat(format);
        root.setInputFormat(format);
    }

    /**
     * Gets an atom object of the root to store an atom read from file.
     * @see #endReuse
     */
    @Override
    public MolAtom reuseAtom(int z, int n) {
        return root.reuseAtom(z, n);
    }

    /**
     * Cleanup after parsing, delegated to the root.
     */
    @Override
    public void endReuse(int n) {
        root.endReuse(n);
    }

    /**
     * Gets the ctab of the root Molecule.
     * @see Molecule#getCtab
     */
    @Override
    public int[][] getCtab() {
        return root.getCtab();
    }

    @Override
    public BondTable getBondTable() {
        return root.getBondTable();
    }

    /**
     * For the node argument a member of any R-group of the structure,
     * returns the R-number ID of the R-group containing atom.
     * @return  the R-number of the R-group of the node, or -1 if there
     *          are no R-groups
     */
    @Override
    public int rgroupIdOf(MolAtom node) {
        RgroupContainer r = rgroupContainer;
        return (r != null) ?
               r.rgroupIdOf(node) :
               -1;
    }

    /**
     * @return position of the R-group the specified node
     *         belongs to, or -1 if there are no R-groups.
     */
    @Override
    public int rgroupIndexOf(MolAtom node) {
        RgroupContainer r = rgroupContainer;
        return (r != null) ?
               r.rgroupIndexOf(node) :
               -1;
    }

    /**
     * @return coded position of the member the specified node belongs
     *         to, or -1 if there are no R-groups.
     */
    @Override
    public long getRgroupMemberID(MolAtom node) {
        RgroupContainer r = rgroupContainer;
        return (r != null) ?
               r.getRgroupMemberID(node) :
               -1L;
    }

    @Override
    public int getRgroupIndex(long id) {
        return RgroupContainer.getRgroupIndex(id);
    }

    @Override
    public int getRgroupMemberIndex(long id) {
        return RgroupContainer.getRgroupMemberIndex(id);
    }

    /**
     * Sets the dimensionality of the root and of the R-group members.
     */
    @Override
    public void setDim(int d) {
        root.setDim(d);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setDim(d);
        }
        // The low 2 bits of the flags hold the dimension, e.g. d = 3 gives (flags & ~3) | 3; only
        // the root's flags are changed.
        setFlags((getFlags() & ~3) | (d & 3));
    }

    /**
     * Gets the parsing flags of the root.
     */
    @Override
    public int getFlags() {
        return root.getFlags();
    }

    /**
     * Sets the parsing flags of the root.
     * Be careful with the dimensionality flag, because it refers only to the root molecule.
     */
    @Override
    protected void setFlags(int f) {
        root.setFlags(f);
    }

    /**
     * Sets the parsing flags of the root.
     * Be careful with the dimensionality flag, because it refers only to the root molecule.
     */
    @Override
    protected void setFlags(int f, int mask) {
        root.setFlags(f, mask);
    }

    @Override
    public void setAbsStereo(boolean c) {
        super.setAbsStereo(c);
        root.setAbsStereo(c);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setAbsStereo(c);
        }
    }

    @Override
    public int getAtomCount() {
        return root.getAtomCount();
    }

    @Override
    public int getAtomCount(int atomicnumber) {
        return root.getAtomCount(atomicnumber);
    }

    @Override
    public MolAtom getAtom(int i) {
        // Indexes below the root's atom count address the root directly; higher ones go through
        // the union, which lists root atoms first.
        if (i < root.atomCount) {
            return root.getAtom(i);
        } else {
            return getGraphUnion().getAtom(i);
        }
    }

    /**
     * Replaces an atom at the given index, counting the root atoms first
     * and then the atoms of each R-group member.
     */
    @Override
    @Deprecated
    public void setAtom(int iu, MolAtom node) {
        if (iu < root.getAtomCount()) {
            root.setAtom(iu, node);
        } else {
            // The index is counted past the root and then past each member in turn; e.g. with 5
            // root atoms and members of 3 and 4 atoms, iu = 9 becomes 4, then 1 in the second
            // member.
            int i = iu - root.getAtomCount();
            for (int j = 0; j < getRgroupCount(); j++) {
                int n = getRgroupMemberCount(j);
                for (int k = 0; k < n; k++) {
                    Molecule m = getRgroupMember(j, k);
                    int na = m.getAtomCount();
                    if (i < na) {
                        m.setAtom(i, node);
                        return;
                    } else {
                        i -= na;
                    }
                }
            }
            throw new ArrayIndexOutOfBoundsException("Invalid node index " + iu);
        }
    }

    /**
     * Copies this RgMolecule including atoms with their properties,
     * bonds, Sgroups, and properties, then returns the cloned RgMolecule.
     */
    @Override
    public RgMolecule clone() {
        RgMolecule m = new RgMolecule();
        clonecopy(m);
        return m;
    }

    @Override
    public RgMolecule cloneMoleculeWithDocument() {
        return (RgMolecule) super.cloneMoleculeWithDocument();
    }

    /**
     * Adds an atom to the root.
     */
    @Override
    public void add(MolAtom node) {
        root.add(node);
    }

    @Override
    protected void addAtomToFragment(MolAtom atom) {
        root.addAtomToFragment(atom);
    }

    @Override
    protected void insertNullAtoms(int i, int count) {
        root.insertNullAtoms(i, count);
    }

    @Override
    protected void insertNullBonds(int i, int count) {
        root.insertNullBonds(i, count);
    }

    /**
     * @return the number of edges in the root.
     */
    @Override
    public int getBondCount() {
        return root.getBondCount();
    }

    @Override
    public MolBond getBond(int i) {
        if (i < root.getBondCount()) {
            return root.getBond(i);
        } else {
            return getGraphUnion().getBond(i);
        }
    }

    @Override
    @Deprecated
    public void setBond(int iu, MolBond edge) {
        if (iu < root.getBondCount()) {
            root.setBond(iu, edge);
        } else {
            int i = iu - root.getBondCount();
            for (int j = 0; j < getRgroupCount(); j++) {
                int n = getRgroupMemberCount(j);
                for (int k = 0; k < n; k++) {
                    Molecule m = getRgroupMember(j, k);
                    int nb = m.getBondCount();
                    if (i < nb) {
                        m.setBond(i, edge);
                        return;
                    } else {
                        i -= nb;
                    }
                }
            }
            throw new ArrayIndexOutOfBoundsException("Invalid edge index " + iu);
        }
    }

    @Override
    @Deprecated
    public void replaceBond(MolBond olde, MolBond newe) {
        root.replaceBond(olde, newe);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.replaceBond(olde, newe);
        }
    }

    /**
     * Inserts an edge into the graph.
     *
     * If the endpoints belong to the same graph, the bond is added
     * to that graph. Otherwise the graphs of the endpoints are joined.
     */
    @Override
    public void add(MolBond bond) {
        MolAtom atom1 = bond.theAtom1;
        MolAtom atom2 = bond.theAtom2;
        // Each endpoint's parent graph decides which structure gets the bond; both are assumed to
        // be Molecule instances.
        Molecule parent1 = (Molecule) atom1.parentGraph;
        Molecule parent2 = (Molecule) atom2.parentGraph;

        if (parent1 == parent2) {         // they are in the same graph
            parent1.add(bond);
        } else {                          // they are in different graphs
            //These cases should be solved:
            //  case  root1 + root2   ->  root,
            //  case Rgroup + root    ->  molecule,
            //  case Rgroup + Rgroup  ->  molecule,
            //  case Rgroup + rxncomp ->  component,
            //  case rxncomp + Rgroup ->  component,
            Molecule superGraph1 = (Molecule) parent1.superGraph;
            Molecule superGraph2 = (Molecule) parent2.superGraph;
            if (rgroupContainer == null) {
                rgroupContainer = new RgroupContainer();
            }
            // -1 means that parent is not an R-group member.
            int rgroupId1 = rgroupContainer.getRgroupId(parent1);
            int rgroupId2 = rgroupContainer.getRgroupId(parent2);
            if (parent1 == root) {
                // case root + Rgroup
                if (rgroupId2 != -1) {
                    fuseMemberToRoot(bond, parent1, parent2); //preserves the position index of the root
                } else {
                    // case root + rxncomp -> must be a reaction
                    root.add(bond);
                }
            } else if (parent2 == root) {
                // case Rgroup + root
                if (rgroupId1 != -1) {
                    fuseRootToMember(bond, parent1, parent2); //fuse preserves the position index of the component
                } else {
                    // case rxncomp + root -> must be a reaction
                    root.add(bond);
                }
            } else if (rgroupId1 != -1 && rgroupId2 != -1) {
                //case Rgroup + Rgroup
                fuseMemberToRoot(bond, parent1, parent2);
            } else if (superGraph1 == this && rgroupId2 != -1) {
                // case rxncomp + Rgroup
                fuseMemberToRxnComponent(bond, parent1, parent2); //fuse preserves the position index of the component
            } else if (superGraph2 == this && rgroupId1 != -1) {
                // case Rgroup + rxncomp
                fuserxnComponentToMember(bond, parent1, parent2); //preserves the position index of the component
            } else {
                // case rxncomp + rxncomp -> must be a reaction
                root.add(bond);
            }
        } // if the endpoints belong to different graphs
    } // add(MolBond bond)

    private void fuserxnComponentToMember(MolBond bond, Molecule parent1, Molecule parent2) {
        MoleculeUtil.fuse(parent1, parent2);
        RxnMolecule rxn = (RxnMolecule) root;
        long id = rxn.getComponentID(parent2);
        rxn.removeComponent(rxn.getComponentFlags(id),
                rxn.getComponentIndex(id));
        if (parent2.getSgroupCount() > 0) {
            Collections.addAll(sgroupVector, parent2.getSgroupArray());
        }
        parent1.add(bond);
        //parent1 is the R-group member, the reaction component parent2 is removed
    }

    private void fuseMemberToRxnComponent(MolBond bond, Molecule parent1, Molecule parent2) {
        MoleculeUtil.fuse(parent1, parent2);
        if (parent2.getSgroupCount() > 0) {
            Collections.addAll(root.sgroupVector, parent2.getSgroupArray());
        }
        rgroupContainer.removeRgroupMember(parent2);
        parent1.add(bond);
        //the component must not be moved
    }

    /**
     * The root's contents are fused into the member and the root is cleared; the member keeps its
     * position index.
     */
    private void fuseRootToMember(MolBond bond, Molecule parent1, Molecule parent2) {
        MoleculeUtil.fuse(parent1, parent2);
        root.clear();
        parent1.add(bond);
    }

    private void fuseMemberToRoot(MolBond bond, Molecule parent1, Molecule parent2) {
        MoleculeUtil.fuse(parent1, parent2);
        rgroupContainer.removeRgroupMember(parent2);
        parent1.add(bond);
        //parent2 is gone
    }

    /**
     * @return the position index of node considering each
     *         member of each R-group defined in the structure.
     */
    @Override
    public int indexOf(MolAtom node) {
        // Root atoms take indexes 0 to root count - 1; member atoms follow in R-group and member
        // order.
        int k = root.indexOf(node);
        if (k >= 0) {
            return k;
        }

        k = root.getAtomCount();
        MoleculeGraph p = node.getParent();
        for (int i = 0; i < getRgroupCount(); i++) {
            int n = getRgroupMemberCount(i);
            for (int j = 0; j < n; j++) {
                Molecule m = getRgroupMember(i, j);
                if (p == m) {
                    int l = m.indexOf(node);
                    // An atom whose parent is a member but which is not found in it yields -1.
                    return (l >= 0) ? (k + l) : -1;
                } else {
                    k += m.getAtomCount();
                }
            }
        }
        return -1;
    }

    /**
     * @return the position index of edge considering each members of
     *         each R-group defined in the structure.
     */
    @Override
    public int indexOf(MolBond edge) {
        int k = root.indexOf(edge);
        if (k >= 0) {
            return k;
        }

        k = root.getBondCount();
        MoleculeGraph p = edge.getParent();
        for (int i = 0; i < getRgroupCount(); i++) {
            int n = getRgroupMemberCount(i);
            for (int j = 0; j < n; j++) {
                Molecule m = getRgroupMember(i, j);
                if (p == m) {
                    int l = m.indexOf(edge);
                    return (l >= 0) ? (k + l) : -1;
                } else {
                    k += m.getBondCount();
                }
            }
        }
        return -1;
    }

    @Override
    public boolean contains(MolAtom node) {
        if (root.contains(node)) {
            return true;
        }

        RgroupContainer r = rgroupContainer;
        return (r != null) && r.contains(node);
    }

    /**
     * Whether the root or any R-group member contains the edge.
     */
    @Override
    public boolean contains(MolBond edge) {
        if (root.contains(edge)) {
            return true;
        }

        RgroupContainer r = rgroupContainer;
        return (r != null) && r.contains(edge);
    }

    /**
     * Returns true if the root has no atoms and there are no R-groups.
     * Note that this object may have property lists etc. that
     * are not discarded by isEmpty().
     */
    @Override
    public boolean isEmpty() {
        return root.isEmpty() && (getRgroupCount() == 0);
    }

    /**
     * @return true if the molecule has R-groups or the root is a query.
     */
    @Override
    public boolean isQuery() {
        return (getRgroupCount() > 0) || root.isQuery();
    }

    /** @deprecated */
    @Override
    @Deprecated
    public boolean isAtom() {
        return (getRgroupCount() == 0) && root.isAtom();
    }

    /** @deprecated */
    @Override
    @Deprecated
    public boolean isBond() {
        return (getRgroupCount() == 0) && root.isBond();
    }

    /**
     * Whether the root is a reaction.
     */
    @Override
    public boolean isReaction() {
        return root.isReaction();
    }

    /**
     * Returns false.
     */
    @Override
    public boolean canBeReactionComponent() {
        return false;
    }

    /**
     * @return true if any of root or R-groups is of class Molecule with atomSet.
     */
    @Override
    public boolean hasAtomSet() {
        if (root.hasAtomSet()) {
            return true;
        }

        RgroupContainer r = rgroupContainer;
        return (r != null) && r.hasAtomSet();
    }

    /**
     * @return true if any of root or R-groups is of class Molecule with bondSet.
     */
    @Override
    public boolean hasBondSet() {
        if (root.hasBondSet()) {
            return true;
        }

        RgroupContainer r = rgroupContainer;
        return (r != null) && r.hasBondSet();
    }

    @Override //from MoleculeGraph
    protected Molecule getMostSimplifiedMolecule() {
        // Without R-groups the root is detached from this object and returned as a standalone
        // molecule, carrying over name, document and a cloned gearch.
        if (getRgroupCount() == 0) {
            Molecule rootMol = getRoot();
            rootMol.parentGraph = null;
            rootMol.setSupergraph(rootMol);
            rootMol.fixDocument(this);
            rootMol.setName(getName());
            if ((gearch != null) && (rootMol.gearch == null)) {
                rootMol.gearch = gearch.cloneMoleculeGraphGearch(rootMol, false);
            }
            return rootMol;
        } else {
            return this;
        }
    }

    /**
     * Returns a new RgMolecule with the simplified m as root and
     * the R-groups of this RgMolecule, or m itself if it simplifies
     * to an RgMolecule.
     */
    public RgMolecule addRgroupsTo(Molecule m) {
        m = m.getSimplifiedMolecule();
        if (m instanceof RgMolecule) {
            return (RgMolecule) m;
        }

        // The new RgMolecule shares the member graphs with this one: the lists are copied, but the
        // members are not.
        RgMolecule rg = (RgMolecule) newInstance();
        rg.setRoot(m);
        RgroupContainer rgc0 = rgroupContainer;
        if (rgc0 != null) {
            RgroupContainer rgc = new RgroupContainer();
            rgc.rgroups = new ArrayList<>(rgc0.rgroups);
            rgc.rlogic = new ArrayList<>(rgc0.rlogic);
            rgc.rranges = new ArrayList<>(rgc0.rranges);
            rg.rgroupContainer = rgc;
        }
        return rg;
    }

    /**
     * Removes the atom from the root or from the R-group member containing it.
     */
    @Override
    public void removeAtom(MolAtom node, int ligs) {
        if (node instanceof LeavingGroupAtom) {
            removeLeavingAtom((LeavingGroupAtom) node, ligs);
        } else {
            removeAtom0(node, ligs);
        }
    }

    @Override
    void removeAtom0(MolAtom atom, int ligs) {
        // The atom is removed from the root if present, and the container is asked to remove it
        // from members as well.
        int i = root.indexOf(atom);
        if (i >= 0) {
            root.removeAtom0(atom, ligs);
        }

        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeAtom(atom, ligs, this);
        }
    }

    /**
     * Removes the atom at the ith position index of the root.
     */
    @Override
    public void removeAtom(int i, int ligs) {
        root.removeAtom(i, ligs);
    }

    /**
     * Called after a member of an R-group is removed. Removes the S-groups
     * of the member if any of the flags 0x18 is set in f.
     */
    @Override
    public void cleanupRemovedRgroupMember(MoleculeGraph m, int f) {
        // Only flags 0x10 and 0x08 cause the member's S-groups to be removed.
        if ((f & 0x18) != 0) {
            removeSgroupsOf((Molecule) m);
        }
    }

    /**
     * Removes the edge from the root and from the R-group members.
     */
    @Override
    protected void removeBond(MolBond edge, int flags) {
        root.removeBond(edge, flags);

        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeBond(edge, flags);
        }
    }

    /**
     * Removes the ith bond of the root.
     */
    @Override
    protected void removeBond(int i, int flags) {
        root.removeBond(i, flags);
    }

    @Override
    public void removeAllBonds() {
        root.removeAllBonds();
        root.resetCtab();
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeAllBonds();
        }
    }

    /**
     * Clears the molecule
     */
    @Override
    public void removeAll() {
        super.removeAll();
        root.removeAll();
        root.resetCtab();
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeAll();
            rgroupContainer = null;
        }
    }

    @Override
    protected boolean isRealAtomParent() {
        return false;
    }

    @Override
    public void regenBonds() {
        root.regenBonds();
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.regenBonds();
        }
    }

    /**
     * Reorders the bonds of the graph according to the given order.
     */
    @Override
    public void sortBondsAccordingTo(MolBond[] order) {
        root.sortBondsAccordingTo(order);
        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.sortBondsAccordingTo(order);
        }
    }

    @Override
    public void setLocation(DPoint3 p) {
        super.setLocation(p);
        if (root != null) {
            root.setLocation(p);
        }

        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.setLocation(p);
        }
    }

    /**
     * Fuses g into this molecule. If g has R-groups, its root is fused into
     * the root and its R-group members are fused into the matching members
     * or added as new R-group members.
     */
    @Override
    public void fuse(MoleculeGraph g, boolean reso) {
        if (g.isEmpty()) {
            return;
        }

        if (g instanceof RgMoleculeGraphIface) {
            RgroupContainer rgc = rgroupContainer;
            RgMoleculeGraphIface rgm = (RgMoleculeGraphIface) g;
            fuse0(rgm.getRootG(), reso);

            for (int i = 0; i < rgm.getRgroupCount(); i++) {
                int rgid = rgm.getRgroupId(i);
                for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
                    MoleculeGraph rg1 = rgm.getRgroupMemberG(i, j);
                    MoleculeGraph rg0 = null;
                    if (rgc != null) {
                        rg0 = rgc.findRgroupMemberFor(rg1, rgid);
                    }
                    if (rg0 != null) {
                        rg0.fuse0(rg1, reso);
                    } else { //new rgroup&fragment
                        if (rg1 instanceof SelectionMolecule) {
                            Molecule m = new Molecule();
                            m.fuse(rg1, reso);
                            rg1 = m;
                        }
                        addRgroup(rgid, (Molecule) rg1);
                        fixRgroup(rg1.getAtom(0), rgid);
                    }
                }
            }

        } else {
            super.fuse(g, reso);
        }
    }

    @Override
    @Deprecated
    public void checkConsistency() {
        MoleculeUtil.checkConsistency(this);
    }

    @Override
    protected void fuse0(MoleculeGraph graph, boolean reso) {
        // Conflicts, if any, are solved by fuse() of the individual
        // fragments.

        if (graph != null) {
            updateDim(graph);
        }
        // Each connected fragment is placed on its own: in the R-group member that already holds
        // one of its atoms or their neighbours, otherwise in the root.
        MoleculeGraph[] frags = graph.findFrags(SelectionMolecule.class, 2);

        frag_loop:
        for (int i = 0; i < frags.length; i++) {
            Molecule g = whichStructureShouldContain(frags[i]);
            boolean toRoot = false;
            if (g == null) {
                g = root;
                toRoot = true;
            }
            // UGLY WAY -- also check mapping
            if ((g.contains(frags[i])) && (g.getAtomCount() == frags[i].getAtomCount())) {
                continue;
            }

            g.fuse0(frags[i], reso);

            if (!toRoot) {
                root.removeSgroupsOf(g, 3);
            }
            resetCtab();

            // After fusing into the root, the first union atom found in an R-group member makes
            // its fragment a new member of that R-group, and the next fragment is processed.
            if ((toRoot) || (g == root)) {
                //check if atoms are fixed to a rgroup m
                MoleculeGraph mg = root.getGraphUnion();
                for (int j = 0; j < mg.getAtomCount(); j++) {
                    MolAtom a = mg.getAtom(j);
                    RgroupContainer r = rgroupContainer;
                    Molecule rg = (r != null) ? (Molecule) r.whichRgroupContains(a) : null;
                    if (rg != null) {
                        fixRgroup(a, r.getRgroupId(rg));
                        continue frag_loop;
                    }
                }
            } else {
                RgroupContainer r = rgroupContainer;
                int rgid = (r != null) ?
                           r.getRgroupId(g) :
                           -1;
                int k = findRgroupIndex(rgid);
                // i is never negative here, so rl is always the R-logic word of index k.
                int rl = (i >= 0) ?
                         getRlogic(k) :
                         rgid;
                fixRgroup(g.getAtom(0), rl);

                // Removing the S-groups of the R-group members from the root.
                for (int m = 0; m < getRgroupMemberCount(k); m++) {
                    if (r.getRgroupMember(k, m) instanceof Molecule) {
                        root.removeSgroupsOf((Molecule) r.getRgroupMember(k, m), 3);
                    }
                }
            }
        }

        //check if root is a reaction after fuse
        RxnMolecule rxmol = RxnMolecule.getReaction(graph);
        // When the fused graph is a reaction and the root is not, the root is wrapped into a
        // reaction carrying over the arrow.
        if (rxmol != null && !(root instanceof RxnMolecule)) {
            Molecule m = RxnMolecule.createReaction(
                    root, rxmol.getReactionArrow(), rxmol.getReactionArrowType());
            setRoot(m);
        }
        resetCtab();

    }

    /**
     * Replaces a-s atom with that. Bonds pointing to a are redirected.
     * @deprecated
     */
    @Override
    @Deprecated
    public void mergeAtoms(MolAtom that, MolAtom a) {
        Molecule m = whichStructureContains(that);
        Molecule ma = whichStructureContains(a);
        if (m == null) {
            m = ma;
        }
        if (m == null) {
            m = whichStructureShouldContain(that);
            if (m == null) {
                m = root;
            }
        }
        int rl = -1;

        // R-group membership is kept only when a comes from a member other than the target and the
        // root.
        if ((ma != m) && (ma != null) && (ma != root)) {
            RgroupContainer r = rgroupContainer;
            int rgid = (r != null) ?
                       r.getRgroupId(ma) :
                       -1;
            if (rgid >= 0) {
                int k = findRgroupIndex(rgid);
                rl = (k >= 0) ?
                     getRlogic(k) :
                     rgid;
            }
        }
        m.mergeAtoms(that, a);
        if (that != a) {
            removeAtom(a);
        }
        if (rl >= 0) {
            fixRgroup(that, rl);
        }
    }

    /**
     * Sets the S-group parent of atom a in the structure (root or R-group
     * member) that contains a.
     */
    @Override
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean keepatompos) {
        Molecule m = whichStructureContains(a);
        if (m == null) {
            throw new IllegalArgumentException("Neither root, nor any R-group contains atom " + a);
        }
        // The S-group lists before and after are compared so any S-group that m dropped is also
        // removed from this object's list.
        Sgroup[] oldsgroups = m.getSgroupArray();
        m.setSgroupParent(a, sg, keepatompos);
        Sgroup[] newsgroups = m.getSgroupArray();

        // remove the S-groups from the list that are no more in m

        for (int i = 0; i < oldsgroups.length; i++) {
            Sgroup oldsg = oldsgroups[i];
            boolean found = false;
            for (int j = 0; j < newsgroups.length && !found; j++) {
                if (oldsg == newsgroups[j]) {
                    found = true;
                }
            }
            if (!found) {
                removeSgroupFromList(oldsg);
            }
        }

    }

    /**
     * Inserts a cloned copy of this RgMolecule into g.
     */
    @Override
    public void clonecopy(MoleculeGraph g) {
        if (g instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule) g;
            rmol.removeAllSgroups();
            super.clonecopyWithoutSgroups(rmol);
            // The target root is replaced without a ctab reset when only this root is a reaction,
            // so the copy keeps reaction structure.
            if (root instanceof RxnMolecule && !(rmol.root instanceof RxnMolecule)) {
                rmol.setRootWithoutReset(new RxnMolecule());
            }
            root.clonecopy(rmol.root);
            rmol.addSgroupClones(this, root, rmol.root);
            if ((rgroupContainer != null) && ((rgroupContainer.getRgroupCount() > 0) || (rgroupContainer.getRgroupBridgeCount() > 0))) {
                RgroupContainer rmolrgc = rmol.rgroupContainer;
                if (rmolrgc != null) {
                    rmolrgc.clear();
                } else {
                    rmol.rgroupContainer = rmolrgc = new RgroupContainer();
                }

                for (int i = 0; i < rgroupContainer.getRgroupCount(); i++) {
                    List<MoleculeGraph> v = rgroupContainer.rgroups.get(i);
                    List<MoleculeGraph> gv = new ArrayList<>();
                    rmolrgc.rgroups.add(gv);
                    rmolrgc.rlogic.add(rgroupContainer.rlogic.get(i));
                    rmolrgc.rranges.add(rgroupContainer.getRlogicRange(i));
                    for (int j = 0; j < v.size(); j++) {
                        Molecule m = (Molecule) v.get(j);
                        // Members are deep cloned and attached to the target, and their S-groups
                        // are cloned against the new member.
                        Molecule gm = m.clone();

                        gm.setSupergraph(rmol.superGraph);
                        gm.parentGraph = rmol;

                        gv.add(gm);
                        rmol.addSgroupClones(this, m, gm);
                    }
                }
                // The bridge map is copied as is; it stores R-group positions, which match because
                // the R-groups are copied in order.
                rmolrgc.rgroupBridgeMap = new HashMap<>(rgroupContainer.rgroupBridgeMap);
            } else {
                rmol.rgroupContainer = null;
            }
        } else if (g instanceof RgMoleculeGraphIface) {
            throw new RuntimeException("RgMolecule.clonecopy to " + g.getClass() + " not implemented");
        } else {
            root.clonecopy(g);
        }
    }

    /**
     * Sets the root without resetting the ctab.
     */
    private void setRootWithoutReset(Molecule mol) {
        mol.setSupergraph(superGraph);
        mol.parentGraph = this;
        if (root != null) {
            // The outgoing root's S-groups are removed from this object's list before the new
            // root's S-groups are added.
            removeSgroupsOf(root, 7);
        }

        addSgroupsOf(mol);

        root = mol;
        rgFlags |= SETROOT_CALLED; //flag this if the root is not the default
        fixDocument(mol);
    }

    /**
     * iatoms is an integer array containing valid atom indices of root of this
     * molecule. The referred atoms, and the bonds between them, are cloned and
     * inserted into the root of g.
     */
    @Override
    public void clonecopy(int[] iatoms, MoleculeGraph g) {
        g.removeAll();
        if (g instanceof RgMolecule) {
            RgMolecule m = (RgMolecule) g;
            // Only root atoms are addressed by iatoms; the target gets no R-groups.
            super.clonecopyMoleculeGraphWithoutSgroups(null, new MolBond[0], 0, m);
            root.clonecopy(iatoms, m.root);
        } else {
            throw new IllegalArgumentException("Cannot clonecopy RgMolecule into " + g.getClass());
        }
    }

    /**
     * Whether the given MProp is a self-referring one.
     */
    @Override
    public boolean isSelfReference(MProp p) {
        return super.isSelfReference(p) ||
                p.getPropValue() == root;
    }

    /**
     * Converts a self-reference property to an actual reference if possible.
     */
    @Override
    protected boolean fixSelfReferringProperty(MProp prop) {
        if (super.fixSelfReferringProperty(prop)) {
            return true;
        }
        // A self-reference not handled by the superclass is taken to point to the root.
        MProp newprop = new MMoleculeProp(root);
        propertyContainer.replace(prop, newprop);
        return true;
    }

    /**
     * Inserts a "clone essential" copy of this RgMolecule into g.
     * The root and the R-group members are copied with clonelesscopy.
     */
    @Override
    @Deprecated
    public void clonelesscopy(MoleculeGraph g) {
        super.clonelesscopy(g);

        if (g instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule) g;
            if (root instanceof RxnMolecule && !(rmol.root instanceof RxnMolecule)) {
                rmol.setRoot(new RxnMolecule());
            }
            root.clonelesscopy(rmol.root);

            rmol.root.parentGraph = rmol;

            RgroupContainer rgc = rgroupContainer;
            if (rgc != null && rgc.getRgroupCount() != 0) {
                RgroupContainer rmolrgc = rmol.rgroupContainer;
                if (rmolrgc != null) {
                    rmolrgc.clear();
                } else {
                    rmol.rgroupContainer = rmolrgc = new RgroupContainer();
                }

                for (int i = 0; i < rgc.getRgroupCount(); i++) {
                    List<MoleculeGraph> v = rgc.rgroups.get(i);
                    List<MoleculeGraph> gv = new ArrayList<>();
                    rmolrgc.rgroups.add(gv);
                    rmolrgc.rlogic.add(rgc.rlogic.get(i));
                    rmolrgc.rranges.add(rgc.getRlogicRange(i));
                    for (int j = 0; j < v.size(); j++) {
                        MoleculeGraph m = v.get(j);
                        MoleculeGraph gm = m.newInstance();
                        m.clonelesscopy(gm);

                        gm.setSupergraph(rmol.superGraph);
                        gm.parentGraph = rmol;

                        gv.add(gm);
                    }
                }
                rmolrgc.rgroupBridgeMap = new HashMap<>(rgroupContainer.rgroupBridgeMap);
            } else {
                rmol.rgroupContainer = null;
            }
        } else {
            root.clonelesscopy(g);
        }
    }

    @Override
    public String getFormula() {
        return root.getFormula();
    }

    /**
     * Returns the mass of the root.
     * If the molecule has one or more R-groups, then 0 is returned.
     */
    @Override
    public double getMass() {
        if (getRgroupCount() == 0) {
            return root.getMass();
        } else {
            return 0;
        }
    }

    @Override
    public MoleculeGraph newInstance() {
        RgMolecule m = new RgMolecule();
        makeItSimilar(m);
        return m;
    }

    @Override
    public SelectionMolecule newSelectionMolecule() {
        return (getRgroupCount() != 0) ?
               new SelectionRgMolecule() :
               new SelectionMolecule();
    }

    @Override
    protected void makeItSimilar(MoleculeGraph g) {
        super.makeItSimilar(g);
        if (g instanceof RgMolecule) {
            RgMolecule m = (RgMolecule) g;
            root.makeItSimilar(m.getRoot());
        }
    }

    /**
     * Makes a new member of the R-group rl out of the fragment
     * containing node, including the node itself.
     */
    private void fixRgroup(MolAtom node, int rl) {
        MoleculeGraph umol = getGraphUnion();
        int i = umol.indexOf(node);
        if (i < 0) {
            return;
        }
        // Initial capacity is capped at 32 atoms and 32 bonds.
        Molecule frag = new Molecule(this,
                Math.min(umol.getAtomCount(), 32), Math.min(umol.getBondCount(), 32));
        frag.setDim(getDim());
        umol.findFrag(i, 2, frag);

        // When the atom was already in a member, its old R-group's range and the member's absolute
        // stereo flag are carried over.
        long index = getRgroupMemberID(node);
        int rgindex = -1;
        String rlogrange = null;
        if (index >= 0) {
            rgindex = getRgroupIndex(index);
            int mindex = getRgroupMemberIndex(index);
            Molecule mol = getRgroupMember(rgindex, mindex);
            rlogrange = getRlogicRange(rgindex);
            frag.setAbsStereo(mol.isAbsStereo());
        } else {
            frag.setAbsStereo(getRoot().isAbsStereo());
        }


        // Atoms and bonds of the fragment are removed from their current structures, from the end
        // backwards, before the fragment is added as a member.
        for (int j = frag.getAtomCount() - 1; j >= 0; j--) {
            MolAtom atom = frag.getAtom(j);
            if (atom instanceof LeavingGroupAtom) {
                MoleculeUtil.removeAtom(this, frag.getAtom(j), 0);
            } else {
                removeAtom(frag.getAtom(j), 0);
            }
        }

        for (int j = frag.getBondCount() - 1; j >= 0; j--) {
            removeBond(frag.getBond(j), 0);
        }

        reparentSgroups(frag);
        addRgroup(rl, frag);
        // The range is written back to the position the old R-group had.
        if (rlogrange != null && rgindex >= 0) {
            setRlogicRange(rgindex, rlogrange);
        }
    }

    private Molecule whichStructureContains(MolAtom atom) {
        if (atom == null) {
            return null;
        }

        if (root.contains(atom)) {
            return root;
        }

        RgroupContainer r = rgroupContainer;
        return (r != null) ?
               (Molecule) r.whichRgroupContains(atom) :
               (Molecule) null;
    }

    private Molecule whichStructureShouldContain(MolAtom node) {
        Molecule g = whichStructureContains(node);
        if (g != null) {
            return g;
        }

        // When the atom is in no structure yet, the structure of its first bonded neighbour,
        // checked from the last bond backwards, decides.
        for (int i = node.getBondCount() - 1; i >= 0; i--) {
            MolAtom a = node.getLigand(i);
            if ((g = whichStructureContains(a)) != null) {
                return g;
            }
        }
        return null;
    }

    private Molecule whichStructureShouldContain(MoleculeGraph graph) {
        for (int i = 0; i < graph.getAtomCount(); i++) {
            Molecule gi = whichStructureShouldContain(graph.getAtom(i));
            // Returns the first non-root owner found; null also when every atom belongs to the
            // root or to nothing.
            if (gi != root) {
                return gi;
            }
        }
        return null;
    }

    /**
     * Whether the root is an incomplete reaction. Also updates the
     * reaction complete flag if the root is a reaction.
     */
    public boolean isIncompleteReaction() {
        boolean res = false;
        Molecule mol = getRoot();
        if (mol instanceof RxnMolecule) {
            res = ((RxnMolecule) mol).isIncompleteReaction();
            if (res) {
                rgFlags &= ~REACTION_COMPLETE;
            } else {
                rgFlags |= REACTION_COMPLETE;
            }
        }
        return res;
    }

    @Override
    public void transform(CTransform3D t, boolean incg) {
        super.transform(t, incg);
        root.transform(t, incg);

        RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.transform(t, incg);
        }
    }

    // implementation of Molecule class

    /**
     * Returns the union of the root and the R-group members as a selection
     * if there are R-groups, otherwise the graph union of the root.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        return (getRgroupCount() != 0) ?
               getGraphUnionAsSelection() :
               root.getGraphUnion();
    }

    @Override
    protected final int getSubGraphCount() {
        int n = root.getSubGraphCount();
        int nr = getRgroupCount();
        for (int i = 0; i < nr; i++) {
            int nrm = getRgroupMemberCount(i);
            for (int j = 0; j < nrm; j++) {
                n += getRgroupMember(i, j).getSubGraphCount();
            }
        }
        return n;
    }

    @Override
    protected final void getSubGraphs(MoleculeGraph[] arr, int off) {
        // The subgraphs of the root come first, then those of the R-group members.
        root.getSubGraphs(arr, off);
        int nr = getRgroupCount();
        // Each member's subgraphs are written right after the previous ones, so the array must
        // hold getSubGraphCount() entries from off.
        off += root.getSubGraphCount();
        for (int i = 0; i < nr; i++) {
            int nrm = getRgroupMemberCount(i);
            for (int j = 0; j < nrm; j++) {
                Molecule m = getRgroupMember(i, j);
                m.getSubGraphs(arr, off);
                off += m.getSubGraphCount();
            }
        }
    }

    @Override
    protected void fillSelectionMolecule(SelectionMolecule s) {
        root.fillSelectionMolecule(s);
        for (int k = 0, n = getRgroupCount(); k < n; k++) {
            for (int l = 0, m = getRgroupMemberCount(k); l < m; l++) {
                Molecule r = getRgroupMember(k, l);
                r.fillSelectionMolecule(s);
            }
        }
    }

    @Override
    public int getLonePairCount(int i) {
        int na = root.getAtomCount();
        if (i < na) {
            return root.getLonePairCount(i);
        } else {
            for (int k = 0, ng = getRgroupCount(); k < ng; k++) {
                for (int l = 0, m = getRgroupMemberCount(k); l < m; l++) {
                    Molecule r = getRgroupMember(k, l);
                    int nl = r.getAtomCount();
                    int nextna = na + nl;
                    if (i < nextna) {
                        return r.getLonePairCount(i - na);
                    }
                    na = nextna;
                }
            }
            throw new ArrayIndexOutOfBoundsException(
                    "atom index " + i + " greater than or equals to the total number of atoms (" + na + ")");
        }
    }

    @Override
    public void aromatize(final int aromType) {
        aromatize(aromType, true);
    }

    @Override
    public void aromatize(final int aromType, final boolean resolveAmbiguity) {
        getRoot().aromatize(aromType, resolveAmbiguity);
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                getRgroupMember(i, j).aromatize(aromType, resolveAmbiguity);
            }
        }
    }

    @Override
    protected void checkSgroupConsistency() {
        root.checkSgroupConsistency();
        int nr = getRgroupCount();
        for (int i = 0; i < nr; i++) {
            int nrm = getRgroupMemberCount(i);
            for (int j = 0; j < nrm; j++) {
                Molecule m = getRgroupMember(i, j);
                m.checkSgroupConsistency();
            }
        }
    }

    /**
     * For debug comfortance see superclass
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append('[');
        boolean empty = true;
        int na = getRootG().getAtomCount();
        int nb = getRootG().getBondCount();
        if (na != 0) {
            if (na == 1 && nb == 0) {
                sb.append(getRootG().getAtom(0).getSymbol());
                sb.append(",");
            } else {
                sb.append(na);
                sb.append("a,");
            }
            empty = false;
        }
        if (nb != 0) {
            sb.append(nb);
            sb.append("b,");
            empty = false;
        }
        int nr = getRgroupCount();
        // Up to 3 R-groups are listed by ID; more are shown only as a count, e.g. "7R".
        if (nr <= 3) {
            for (int i = 0; i < nr; i++) {
                int id = getRgroupId(i);
                sb.append('R');
                sb.append(id);
                sb.append(',');
                empty = false;
            }
        } else {
            sb.append(nr);
            sb.append("R,");
            empty = false;
        }
        // The trailing comma is removed.
        if (!empty) {
            sb.setLength(sb.length() - 1);
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    protected void sumConservedQuantities(MolAtom a, int[] atoms, int sign) {
        int atno = a.getAtno();
        int ri;
        // An atom with atomic number 134 whose R-group exists counts as the atoms of that
        // R-group's first member.
        if (atno == 134 && (ri = findRgroupIndex(a.getRgroup())) >= 0) {
            // For an R# atom the atoms of the first member of its R-group are summed
            Molecule m = getRgroupMember(ri, 0);
            for (int j = m.getAtomCount() - 1; j >= 0; j--) {
                MolAtom aa = m.getAtom(j);
                m.sumConservedQuantities(aa, atoms, sign);
            }
        } else {
            super.sumConservedQuantities(a, atoms, sign);
        }
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new RgMoleculeGearch(this);
    }

    /**
     * For an R-group, returns the maximum of the corresponding attachment point
     * orders of each Rgroup definition.
     */
    public int getMaxAttachmentPointOrder(int rgroupID) {
        int order = 0;
        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            if (getRgroupId(i) == rgroupID) {
                for (int j = getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    int graphOrder = getRgroupMemberG(i, j).getMaxRgroupAttachmentPointOrder();
                    // The largest positive order among all members of the given ID wins; 0 means
                    // no member has an order.
                    if (graphOrder > 0 && (order < graphOrder || order == 0)) {
                        order = graphOrder;
                    }
                }
            }
        }
        return order;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Stream version 3 adds the bridge map; readObject accepts versions up to 3.
        oos.writeByte(3); // version
        oos.writeObject(getRoot());
        int n = getRgroupCount();
        oos.writeInt(n);
        for (int i = 0; i < n; i++) {
            int nm = getRgroupMemberCount(i);
            oos.writeInt(nm);
            for (int j = 0; j < nm; j++) {
                Molecule m = getRgroupMember(i, j);
                oos.writeObject(m);
            }
            int f = getRlogic(i);
            int rg = f & RG_ID_MASK;
            boolean thenR = (f & RG_ID2_FLAG) != 0;
            int rg2 = (f & RG_ID2_MASK) >> RG_ID2_OFF;
            boolean restH = (f & RG_RESTH) != 0;
            // The ID fields are written as shorts, which the 15-bit masks always fit.
            oos.writeShort(rg);
            oos.writeShort(rg2);
            // Bit 0 of the flag byte is 'rest H' and bit 1 is the dependent flag.
            oos.writeByte((restH ? 1 : 0) | (thenR ? 2 : 0));
            String range = getRlogicRange(i);
            oos.writeObject(range);
        }

        if (rgroupContainer != null) {
            oos.writeInt(rgroupContainer.rgroupBridgeMap.size());
            for (Map.Entry<RgroupBridgeId, Integer> entry : rgroupContainer.rgroupBridgeMap.entrySet()) {
                oos.writeInt(entry.getKey().getRgroupId1());
                oos.writeInt(entry.getKey().getRgroupId2());
                oos.writeInt(entry.getValue());
            }
        } else {
            oos.writeInt(0);
        }

        oos.writeInt(rgFlags);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 3) {
            throw new IOException("Cannot deserialize RgMolecule with future version (" + version + ")");
        }
        root = (Molecule) ois.readObject();
        // hasBicycloStereo is taken from the deserialized root.
        hasBicycloStereo = root.hasBicycloStereo;
        int n = ois.readInt();
        if (n != 0) {
            rgroupContainer = new RgroupContainer();
            for (int i = 0; i < n; i++) {
                List<MoleculeGraph> v = new ArrayList<>();
                rgroupContainer.rgroups.add(v);
                int nm = ois.readInt();
                for (int j = 0; j < nm; j++) {
                    Molecule m = (Molecule) ois.readObject();
                    v.add(m);
                }
                int rg = ois.readShort();
                int rg2 = ois.readShort();
                byte b = ois.readByte();
                int f = (rg & RG_ID_MASK) | ((rg2 << RG_ID2_OFF) & RG_ID2_MASK);
                if ((b & 1) != 0) {
                    f |= RG_RESTH;
                }
                // Streams before version 2 have no dependency bit; a positive second ID alone
                // implies the dependency.
                if ((b & 2) != 0 || (version < 2 && rg2 > 0)) {
                    f |= RG_ID2_FLAG;
                }

                rgroupContainer.rlogic.add(f);
                String range = (String) ois.readObject();
                rgroupContainer.rranges.add(range);
            }

            if (version >= 3) {
                int numOfEntries = ois.readInt();
                for (int i = 0; i < numOfEntries; i++) {
                    int id1 = ois.readInt();
                    int id2 = ois.readInt();
                    int index = ois.readInt();
                    rgroupContainer.rgroupBridgeMap.put(new RgroupBridgeId(id1, id2), index);
                }
            }
        }

        rgFlags = ois.readInt();
        // Version 0 streams carry one more long after the flags, which is read and discarded.
        if (version == 0) {
            ois.readLong();
        }
    }

    @Override
    public void clearObjects() {
        if (root != null) {
            root.clearObjects();
        }
        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            for (int j = getRgroupMemberCount(i) - 1; j >= 0; j--) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg instanceof Molecule) {
                    ((Molecule) mg).clearObjects();
                }
            }
        }
    }

    @Override
    public int getObjectCount() {
        int count = 0;
        if (root != null) {
            count += root.getObjectCount();
        }
        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            for (int j = getRgroupMemberCount(i) - 1; j >= 0; j--) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg instanceof Molecule) {
                    count += ((Molecule) mg).getObjectCount();
                }
            }
        }
        return count;
    }

    @Override
    public void removeObject(MObject mo) {
        if (root != null) {
            root.removeObject(mo);
        }
        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            for (int j = getRgroupMemberCount(i) - 1; j >= 0; j--) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg instanceof Molecule) {
                    ((Molecule) mg).removeObject(mo);
                }
            }
        }
    }

    @Override
    public void selectAllObjects(boolean s) {
        if (root != null) {
            root.selectAllObjects(s);
        }
        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            for (int j = getRgroupMemberCount(i) - 1; j >= 0; j--) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg instanceof Molecule) {
                    ((Molecule) mg).selectAllObjects(s);
                }
            }
        }
    }

    @Override
    public List<MObject> getAllObjects() {
        ArrayList<MObject> list = new ArrayList<MObject>();
        if (root != null) {
            list.addAll(root.getAllObjects());
        }
        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            for (int j = getRgroupMemberCount(i) - 1; j >= 0; j--) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg instanceof Molecule) {
                    list.addAll(((Molecule) mg).getAllObjects());
                }
            }
        }
        return list;
    }

    @Override
    public int getParity(int i) {
        int ac = root.getAtomCount();
        if (i < ac) {
            return root.getParity(i);
        }

        for (int j = 0; j < getRgroupCount(); j++) {
            for (int k = 0; k < getRgroupMemberCount(j); k++) {
                Molecule rg = getRgroupMember(j, k);
                ac += rg.getAtomCount();
                if (i < ac) {
                    // The offset within the member: e.g. with 4 root atoms and a 3-atom member, i
                    // = 5 gives 5 - 7 + 3 = 1.
                    int idx = i - ac + rg.getAtomCount();
                    return rg.getParity(idx);
                }
            }
        }

        // An index past all atoms yields 0 instead of an exception.
        return 0;
    }

    @Override
    public int getLocalParity(int i) {
        int ac = root.getAtomCount();
        if (i < ac) {
            return root.getLocalParity(i);
        }

        for (int j = 0; j < getRgroupCount(); j++) {
            for (int k = 0; k < getRgroupMemberCount(j); k++) {
                Molecule rg = getRgroupMember(j, k);
                ac += rg.getAtomCount();
                if (i < ac) {
                    int idx = i - ac + rg.getAtomCount();
                    return rg.getLocalParity(idx);
                }
            }
        }

        return 0;
    }

    @Override
    public boolean stereoClean() {
        boolean success = root.stereoClean();
        for (int j = 0; j < getRgroupCount(); j++) {
            for (int k = 0; k < getRgroupMemberCount(j); k++) {
                Molecule rg = getRgroupMember(j, k);
                success &= rg.stereoClean();
            }
        }
        return success;
    }

    @Override
    public void setValenceCheckOptions(ValenceCheckOptions options) {
        root.setValenceCheckOptions(options);
    }

    @Override
    public ValenceCheckOptions getValenceCheckOptions() {
        return root.getValenceCheckOptions();
    }

    @Override
    public boolean canBeCT(int i2, int i3, boolean grcheck) {
        int max = i2 < i3 ?
                  i3 : i2;
        // getAtomCount counts only root atoms, so both indexes below it mean the root alone
        // suffices.
        if (max < getAtomCount()) {
            return root.canBeCT(i2, i3, grcheck);
        } else {
            return getGraphUnion().canBeCT(i2, i3, grcheck);
        }
    }

    @Override
    public IteratorFactory.AtomIterator getAtomIterator() {
        // The factory is built once from the union at first use and reused by later calls.
        if (factory == null) {
            factory = new IteratorFactory(getGraphUnion());
        }
        return factory.createAtomIterator();
    }

    @Override
    public IteratorFactory.BondIterator getBondIterator() {
        if (factory == null) {
            factory = new IteratorFactory(getGraphUnion());
        }
        return factory.createBondIterator();
    }

    /**
     * Set the 'rest H' option for a given R-group definition.
     */
    public void setRestH(int rgroupIndex) {
        int rlogic = getRlogic(rgroupIndex);
        if ((rlogic & RG_RESTH) == 0) {
            rlogic |= RG_RESTH;
            setRlogic(rgroupIndex, rlogic);
        }
    }

    /**
     * Remove the 'rest H' option for a given R-group definition.
     */
    public void removeRestH(int rgroupIndex) {
        int rlogic = getRlogic(rgroupIndex);
        if ((rlogic & RG_RESTH) != 0) {
            rlogic &= ~RG_RESTH;
            setRlogic(rgroupIndex, rlogic);
        }
    }

    /**
     * Check whether the (rgroupIndex)'th R-group definition has a 'rest H' option or not.
     */
    public boolean isRestH(int rgroupIndex) {
        int rlogic = getRlogic(rgroupIndex);
        return (rlogic & RG_RESTH) != 0;
    }

    /**
     * Create a dependency between the (rgroupIndexIf)'th and (rgroupIndexThen)'th R-group definition.
     */
    public void setDependentRgroupDefinition(int rgroupIndexIf, int rgroupIndexThen) {
        int rlogic = getRlogic(rgroupIndexIf);
        int rgroupIDThen = getRgroupId(rgroupIndexThen);
        if (calcDependentRgroupDefIDFromRlogic(rlogic) != rgroupIDThen) {
            // Only 'rest H' and the own ID are kept; the old dependency is replaced by the new ID
            // with its flag set.
            rlogic &= (RG_RESTH | RG_ID_MASK);
            rlogic |= RG_ID2_FLAG | (rgroupIDThen << RG_ID2_OFF);
            setRlogic(rgroupIndexIf, rlogic);
        }
    }

    /**
     * Returns the index of the R-group definition
     * which is in dependent relation to the specified definition.
     * @param rgroupIndex  R-group definition index
     * @return R-group definition index or -1 if the dependent relation does not exist.
     */
    public int getDependentRgroupDefinition(int rgroupIndex) {
        int rlogic = getRlogic(rgroupIndex);
        int rgroupId = calcDependentRgroupDefIDFromRlogic(rlogic);
        return findRgroupIndex(rgroupId);
    }

    /**
     * Removes the dependency between the rgroupIndex'th R-group definition and another R-group definition.
     */
    public void removeDependentRgroupDefinition(int rgroupIndex) {
        int rlogic = getRlogic(rgroupIndex);
        if (calcDependentRgroupDefIDFromRlogic(rlogic) != -1) {
            rlogic &= (RG_RESTH | RG_ID_MASK);
            setRlogic(rgroupIndex, rlogic);
        }
    }

    private static int calcDependentRgroupDefIDFromRlogic(int rlogic) {
        if ((rlogic & RG_ID2_FLAG) != 0) {
            // Without the flag the upper bits are ignored and -1 is returned.
            return (rlogic >> RG_ID2_OFF) & RG_ID_MASK;
        } else {
            return -1;
        }
    }

    /**
     * Returns the R-group label to display: the bridge ID, the alias of an
     * atom with the R-group ID, or "R" followed by the ID.
     */
    @Override
    public String getRgroupDisplayLabel(int rgroupIndex) {
        int id = rgroupContainer.getRgroupId(rgroupIndex);
        RgroupBridgeId bridgeId = rgroupContainer.findRgroupBridgeId(rgroupIndex);
        if (bridgeId != null) {
            return bridgeId.toString();
        }

        String atomAlias = findAtomAlias(id);
        if (atomAlias != null) {
            return atomAlias;
        }

        // ID 0 is shown as a bare "R".
        if (id == 0) {
            return "R";
        }
        return "R" + id;
    }

    private String findAtomAlias(int id) {
        final int count = getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            final MolAtom atom = getAtom(i);
            // The first atom in union order with this R-group ID supplies the alias, which may
            // itself be null.
            if (id == atom.getRgroup()) {
                return atom.getAliasstr();
            }
        }

        return null;
    }
}
