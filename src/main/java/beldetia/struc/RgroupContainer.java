/*
 * Keeps R-group definitions in three lists that run in parallel by position: the member graphs, a
 * logic word whose low bits hold the id, and an occurrence-range string. New groups are inserted
 * in ascending id order, so findRgroupIndex can binary search by id. A map from bridge ids to list
 * positions has to be shifted whenever a group is inserted or removed before the end. Most other
 * methods visit every member graph to pass on an edit (bond or atom removal, transform, dimension,
 * stereo flag) or to answer a lookup. The member and atom removal paths drop an R-group once its
 * last member is gone.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

class RgroupContainer {

    /**
     * Low 15 bits of a logic word hold the R-group id; any higher bits are kept as flags and
     * ignored for ordering and lookup.
     */
    static final int RG_ID_MASK = 0x7fff; // 0-32767
    static final int RG_BRIDGE_ID_OFFSET = 30000;
    /**
     * Equals 0x8000, the first bit above the id field.
     */
    static final int RG_ID2_FLAG = RG_ID_MASK + 1;
    static final int RG_ID2_OFF = 16;
    /**
     * Evaluates to 0x7fff0000, a second 15-bit field in bits 16 to 30.
     */
    static final int RG_ID2_MASK = RG_ID_MASK << RG_ID2_OFF;
    /**
     * The sign bit of the logic word.
     */
    static final int RG_RESTH = 0x80000000;

    /**
     * Entry i holds the members of the R-group at position i; rlogic and rranges use the same
     * positions and must change in step with it.
     */
    transient List<List<MoleculeGraph>> rgroups = new ArrayList<List<MoleculeGraph>>();
    /**
     * Values are positions in rgroups, so they go stale when a group is inserted or removed unless
     * shifted as addRgroupMember and removeRgroup do.
     */
    transient Map<RgroupBridgeId, Integer> rgroupBridgeMap = new HashMap<RgroupBridgeId, Integer>();

    /** List of Integers; the low bits (RG_ID_MASK) hold the R-group id. */
    transient List<Integer> rlogic = new ArrayList<Integer>();

    /**
     * Occurrence range per position, "" for a newly created group, otherwise text normalised by
     * checkRlogicRange.
     */
    transient List<String> rranges = new ArrayList<String>();

    int getRgroupCount() {
        return rgroups.size();
    }

    int getRgroupMemberCount(int i) {
        return rgroups.get(i).size();
    }

    List<MoleculeGraph> getRgroupMembers(int i) {
        return rgroups.get(i);
    }

    MoleculeGraph getRgroupMember(int i, int j) {
        return rgroups.get(i).get(j);
    }

    int getRgroupBridgeCount() {
        return rgroupBridgeMap.keySet().size();
    }

    /**
     * Returns a sorted copy by the ids' natural ordering; changing the returned list does not
     * touch the map.
     */
    List<RgroupBridgeId> getRgroupBridgeIds() {
        final List<RgroupBridgeId> rgBridgeIds = new ArrayList<RgroupBridgeId>(rgroupBridgeMap.keySet());
        Collections.sort(rgBridgeIds);
        return rgBridgeIds;
    }

    /**
     * A known bridge id gives the live member list, an unknown one an immutable empty list.
     */
    List<MoleculeGraph> getRgroupBridgeMembers(RgroupBridgeId bridgeId) {
        final Integer index = rgroupBridgeMap.get(bridgeId);
        return (index != null) ? rgroups.get(index) : Collections.<MoleculeGraph>emptyList();
    }

    /**
     * Masks off flag bits, e.g. a stored word of 0x8003 yields id 3.
     */
    int getRgroupId(int i) {
        return rlogic.get(i) & RG_ID_MASK;
    }

    /**
     * Binary search that relies on rlogic being in ascending masked-id order, e.g. ids [2,5,9] and
     * rgid 5: l=0, h=2, mid=1 holds 5, returns 1. Returns -1 when the id is absent or the list is
     * empty; the unsigned shift keeps l+h from going negative.
     */
    int findRgroupIndex(int rgid) {
        for (int l = 0, h = rlogic.size() - 1; l <= h;) {
            int mid = (l + h) >>> 1;
            int midVal = rlogic.get(mid) & RG_ID_MASK;

            if (midVal == rgid)
                return mid;
            else if (midVal < rgid)
                l = mid + 1;
            else
                h = mid - 1;
        }
        return -1;
    }

    int getRgroupId(RgroupBridgeId bridgeId) {
        final Integer index = rgroupBridgeMap.get(bridgeId);
        return (index != null) ? getRgroupId(index) : -1;
    }

    int getRgroupIndex(RgroupBridgeId bridgeId) {
        final Integer index = rgroupBridgeMap.get(bridgeId);
        return (index != null) ? index : -1;
    }

    /**
     * Linear scan returning the first key whose position equals index (the Integer is unboxed for
     * the comparison), or null if no bridge points there.
     */
    RgroupBridgeId findRgroupBridgeId(int index) {
        for (RgroupBridgeId bId : rgroupBridgeMap.keySet()) {
            if (rgroupBridgeMap.get(bId) == index) {
                return bId;
            }
        }
        return null;
    }

    /**
     * Scans positions in order: an equal id appends to that group, the first larger id inserts a
     * new group there, and running off the end appends a new group. Returns the group's position.
     * For an existing group the passed flag bits are not stored. Example: ids [2,9], adding id 5
     * stops at position 1 where 9 > 5, inserts there, shifts bridges at 1 or above to 2, and
     * returns 1.
     */
    int addRgroupMember(int rl, MoleculeGraph member) {
        List<MoleculeGraph> members = null;
        int id = (rl & RgroupContainer.RG_ID_MASK);
        int index;

        for (index = 0; index < getRgroupCount(); ++index) {
            int idAt = getRgroupId(index);
            if (idAt == id) {
                members = getRgroupMembers(index);
                break;
            } else if (idAt > id) {
                rgroups.add(index, members = new ArrayList<MoleculeGraph>());
                rlogic.add(index, rl);
                rranges.add(index, "");
                // The new logic group is added to the middle of the lgs, but the atoms to the end,
                // therefore we have to correct the rgroup index in the rgroupBridgeMap

                for (RgroupBridgeId bId : rgroupBridgeMap.keySet()) {
                    // Uses >= because a bridge pointing at the insert position itself now refers
                    // to the group moved up by one.
                    if (rgroupBridgeMap.get(bId) >= index) {
                        rgroupBridgeMap.put(bId, rgroupBridgeMap.get(bId) + 1);
                    }
                }
                break;
            }
        }
        // Reached only when the loop ran to the end, so index equals the old count and is the
        // position of the appended group.
        if (members == null) {
            rgroups.add(members = new ArrayList<MoleculeGraph>());
            rlogic.add(rl);
            rranges.add("");
        }
        members.add(member);
        return index;
    }

    /**
     * Rejects out-of-range indexes; removing the last member drops the whole R-group, bridge
     * included.
     */
    void removeRgroupMember(int rgroupIndex, int memberIndex) {
        if (rgroups.size() <= rgroupIndex || rgroupIndex < 0) {
            throw new IllegalArgumentException("The following index does not belong to any R-group definition: " + rgroupIndex);
        }
        if (rgroups.get(rgroupIndex).size() <= memberIndex || memberIndex < 0) {
            throw new IllegalArgumentException("The following index does not belong to any R-group member: "
                    + "(" + rgroupIndex + "," + memberIndex + ")");
        }
        if (rgroups.get(rgroupIndex).size() == 1) {
            removeRgroup(rgroupIndex);
        } else {
            rgroups.get(rgroupIndex).remove(memberIndex);
        }
    }

    /**
     * Matches by identity and removes only the first occurrence; does nothing if mol is not a
     * member.
     */
    void removeRgroupMember(MoleculeGraph mol) {
        int n = getRgroupCount();
        for (int i = 0; i < n; i++) {
            List<MoleculeGraph> members = rgroups.get(i);
            for (int j = 0; j < members.size(); j++) {
                if (members.get(j) == mol) {
                    if (members.size() == 1) {
                        removeRgroup(i);
                        return;
                    } else {
                        members.remove(j);
                        return;
                    }
                }
            }
        }
    }

    void removeRgroup(int rgroupIndex) {
        if (rgroups.size() <= rgroupIndex || rgroupIndex < 0) {
            throw new IllegalArgumentException("The following index does not belong to any R-group definition: " + rgroupIndex);
        }
        // All three lists lose the same position so they stay aligned.
        rgroups.remove(rgroupIndex);
        rlogic.remove(rgroupIndex);
        rranges.remove(rgroupIndex);

        // Looked up before the shift below; doing it after would find the bridge that pointed at
        // rgroupIndex+1 and drop the wrong one. Only the first bridge mapped to this position is
        // removed.
        RgroupBridgeId bridgeId = findRgroupBridgeId(rgroupIndex);
        if (bridgeId != null) {
            rgroupBridgeMap.remove(bridgeId);
        }

        // The rgroups after the removed one moved down by one,
        // therefore we have to correct the rgroup index in the rgroupBridgeMap
        for (RgroupBridgeId bId : rgroupBridgeMap.keySet()) {
            // Strictly greater, since the removed position itself no longer exists.
            if (rgroupBridgeMap.get(bId) > rgroupIndex) {
                rgroupBridgeMap.put(bId, rgroupBridgeMap.get(bId) - 1);
            }
        }
    }

    int getRlogic(int i) {
        return rlogic.get(i);
    }

    /**
     * Replaces the whole word; changing its id bits can break the ascending order findRgroupIndex
     * depends on.
     */
    void setRlogic(int i, int on) {
        rlogic.set(i, on);
    }

    String getRlogicRange(int i) {
        return rranges.get(i);
    }

    /**
     * Validation runs first, so an invalid range throws and leaves the stored value unchanged.
     */
    void setRlogicRange(int index, String range) throws IllegalArgumentException {
        String aRange = checkRlogicRange(range);
        rranges.set(index, aRange);
    }

    /**
     * Null becomes "". Splits on commas, which StringTokenizer never returns as empty tokens, so
     * repeats collapse: ",>2,,1-3" becomes ">2,1-3". Each token may hold only < > - and digits,
     * may not start or end with "-", and after a leading < or > must parse as a non-negative int,
     * so "<" and "<-3" both throw.
     */
    static String checkRlogicRange(String range) throws IllegalArgumentException {
        if (range == null) {
            return "";
        }
        boolean first = true;
        final StringBuilder sbuf = new StringBuilder();
        StringTokenizer st = new StringTokenizer(range, ",");
        while (st.hasMoreTokens()) {
            final String s = st.nextToken();
            if (s.length() == 0) {
                continue;
            }
            if (first == false) {
                sbuf.append(',');
            }
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ("<>-0123456789".indexOf(c) < 0) {
                    throw new IllegalArgumentException("Bad occurrence range \"" + range + "\", " +
                            "character \"" + c + "\" is not one of > < - 0 1 2 3 4 5 6 7 8 9 ,");
                }
            }
            if (s.startsWith("-") || s.endsWith("-")) {
                throw new IllegalArgumentException("Bad occurrence range \"" + range + "\", " +
                        "\"-\" can only appear between two positive integers");
            }
            if (s.startsWith(">") || s.startsWith("<")) {
                int x;
                try {
                    x = Integer.parseInt(s.substring(1));
                } catch (NumberFormatException ex) {
                    // Maps a parse failure onto the negative check below so both cases give the
                    // same message.
                    x = -1;
                }
                if (x < 0) {
                    throw new IllegalArgumentException("Bad occurrence range \"" + range + "\", " +
                            "positive integer expected after " + s.substring(0, 1));
                }
            }
            sbuf.append(s);
            first = false;
        }
        return sbuf.toString();
    }

    void clear() {
        rgroups.clear();
        rlogic.clear();
        rranges.clear();
        rgroupBridgeMap.clear();
    }

    /**
     * -1 when the atom is in no member.
     */
    int rgroupIdOf(MolAtom node) {
        int i = rgroupIndexOf(node);
        return (i < 0) ? -1 : getRgroupId(i);
    }

    /**
     * Scans groups and members from the end, so if several groups contain the atom the highest
     * position wins.
     */
    int rgroupIndexOf(MolAtom node) {
        for (int j = rgroups.size() - 1; j >= 0; --j) {
            final List<MoleculeGraph> members = rgroups.get(j);
            for (int k = members.size() - 1; k >= 0; --k) {
                final MoleculeGraph m = members.get(k);
                if (m.contains(node)) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the R-group index (high 32 bits) and member index (low 32 bits) of the
     * member containing the supplied node, or -1 if it is not part of an R-group.
     */
    long getRgroupMemberID(final MolAtom node) {
        if (rgroups != null) {
            for (int j = rgroups.size() - 1; j >= 0; --j) {
                final List<MoleculeGraph> members = rgroups.get(j);
                for (int k = members.size() - 1; k >= 0; --k) {
                    final MoleculeGraph m = members.get(k);
                    if (m != null && m.contains(node)) {
                        // Packs group j into the high word and member k into the low word, e.g.
                        // j=2, k=3 gives 0x0000000200000003; both are non-negative, so the result
                        // never equals the -1 sentinel.
                        return ((long) j << 32) | k;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Arithmetic shift recovers the group from the high word; the int cast in getRgroupMemberIndex
     * keeps the low word.
     */
    static int getRgroupIndex(final long id) {
        return (id != -1) ? (int) (id >> 32) : -1;
    }

    static int getRgroupMemberIndex(final long id) {
        return (id != -1) ? (int) id : -1;
    }

    void setDim(final int dim) {
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                getRgroupMember(i, j).setDim(dim);
            }
        }
    }

    @Deprecated
    boolean isAbsStereo() {
        // Returns true when there are no members at all.
        for (int k = 0; k < getRgroupCount(); ++k) {
            for (int l = 0; l < getRgroupMemberCount(k); ++l) {
                if (!getRgroupMember(k, l).isAbsStereo()) {
                    return false;
                }
            }
        }
        return true;
    }

    void setAbsStereo(final boolean c) {
        for (int n = getRgroupCount(), i = 0; i < n; ++i) {
            for (int m = getRgroupMemberCount(i), j = 0; j < m; ++j) {
                getRgroupMember(i, j).setAbsStereo(c);
            }
        }
    }

    boolean contains(MolAtom node) {
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                MoleculeGraph m = getRgroupMember(i, j);
                if (m.contains(node)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean contains(MolBond edge) {
        for (int i = 0; i < getRgroupCount(); i++) {
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                MoleculeGraph m = getRgroupMember(i, j);
                if (m.contains(edge)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasAtomSet() {
        for (int n = getRgroupCount(), i = 0; i < n; ++i) {
            for (int m = getRgroupMemberCount(i), j = 0; j < m; ++j) {
                MoleculeGraph r = getRgroupMember(i, j);
                if (r.hasAtomSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasBondSet() {
        for (int n = getRgroupCount(), i = 0; i < n; ++i) {
            for (int m = getRgroupMemberCount(i), j = 0; j < m; ++j) {
                MoleculeGraph r = getRgroupMember(i, j);
                if (r.hasBondSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Members stay in place even if they end up with no bonds.
     */
    void removeBond(MolBond edge, int cleanupFlags) {
        for (int j = rgroups.size() - 1; j >= 0; --j) {
            final List<MoleculeGraph> members = rgroups.get(j);
            for (MoleculeGraph m : members) {
                m.removeBond(edge, cleanupFlags);
            }
        }
    }

    /**
     * Each member's ctab is reset after its bonds are cleared.
     */
    void removeAllBonds() {
        for (List<MoleculeGraph> members : rgroups) {
            for (MoleculeGraph m : members) {
                m.removeAllBonds();
                m.resetCtab();
            }
        }
    }

    /**
     * Empties every member graph and list first, then clear() drops all groups, logic words,
     * ranges and bridges.
     */
    void removeAll() {
        for (List<MoleculeGraph> members : rgroups) {
            for (MoleculeGraph m : members) {
                m.removeAll();
                m.resetCtab();
            }
            members.clear();
        }
        clear();
    }

    void replaceBond(MolBond olde, MolBond newe) {
        for (int j = rgroups.size() - 1; j >= 0; --j) {
            final List<MoleculeGraph> members = rgroups.get(j);
            for (int k = 0; k < members.size(); ++k) {
                final MoleculeGraph m = members.get(k);
                m.replaceBond(olde, newe);
            }
        }
    }

    void regenBonds() {
        for (List<MoleculeGraph> members : rgroups) {
            for (MoleculeGraph m : members) {
                m.regenBonds();
            }
        }
    }

    void sortBondsAccordingTo(MolBond[] order) {
        for (List<MoleculeGraph> members : rgroups) {
            for (MoleculeGraph m : members) {
                m.sortBondsAccordingTo(order);
            }
        }
    }

    /**
     * Only members that are Molecule instances are moved.
     */
    void setLocation(DPoint3 p) {
        for (List<MoleculeGraph> members : rgroups) {
            for (MoleculeGraph m : members) {
                if (m instanceof Molecule) {
                    m.setLocation(p);
                }
            }
        }
    }

    /**
     * Scans forward and returns the first member holding the atom, whereas rgroupIndexOf scans
     * backward, so they can disagree when several members share the atom.
     */
    MoleculeGraph whichRgroupContains(MolAtom node) {
        for (int k = 0; k < getRgroupCount(); ++k) {
            for (int l = 0; l < getRgroupMemberCount(k); ++l) {
                MoleculeGraph r = getRgroupMember(k, l);
                if (r.contains(node)) {
                    return r;
                }
            }
        }
        return null;
    }

    @Deprecated
    MoleculeGraph whichRgroupContains(MolBond edge) {
        for (int k = 0; k < getRgroupCount(); ++k) {
            for (int l = 0; l < getRgroupMemberCount(k); ++l) {
                MoleculeGraph r = getRgroupMember(k, l);
                if (r.contains(edge)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Identity comparison; -1 if g is not a member.
     */
    int getRgroupId(MoleculeGraph g) {
        for (int n = getRgroupCount(), i = 0; i < n; ++i) {
            final List<MoleculeGraph> members = rgroups.get(i);
            for (MoleculeGraph member : members) {
                if (member == g) {
                    return getRgroupId(i);
                }
            }
        }
        return -1;
    }

    /**
     * Finds the group by id with the binary search, then returns its first member sharing at least
     * one atom with m, or null.
     */
    MoleculeGraph findRgroupMemberFor(MoleculeGraph m, int rgid) {
        int i = findRgroupIndex(rgid);
        if (i >= 0) {
            for (int j = 0; j < getRgroupMemberCount(i); ++j) {
                MoleculeGraph rg = getRgroupMember(i, j);
                for (int k = 0; k < m.getAtomCount(); ++k) {
                    if (rg.contains(m.getAtom(k))) {
                        return rg;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A member counts when it has at least one atom and every atom is in set; members without
     * atoms never count.
     */
    boolean hasRgroupContainedBy(Set<?> set) {
        for (int i = 0; i < getRgroupCount(); ++i) {
            List<MoleculeGraph> list = rgroups.get(i);
            for (int j = list.size() - 1; j >= 0; --j) {
                MoleculeGraph rg = list.get(j);
                boolean found = (rg.getAtomCount() > 0);
                for (int k = 0; k < rg.getAtomCount() && found; ++k) {
                    if (!set.contains(rg.getAtom(k))) {
                        found = false;
                    }
                }
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same test as hasRgroupContainedBy, removing matches through the iterator. The index
     * only advances when the group survives, because removeRgroup shifts the next group into
     * position i. Returns an iterator over the removed members.
     */
    Iterator<MoleculeGraph> removeRgroupsConsistingOf(Set<?> set) {
        List<MoleculeGraph> result = new ArrayList<MoleculeGraph>();

        for (int i = 0; i < rgroups.size();) {
            List<MoleculeGraph> list = rgroups.get(i);
            for (Iterator<MoleculeGraph> mit = list.iterator(); mit.hasNext();) {
                MoleculeGraph rg = mit.next();
                boolean found = (rg.getAtomCount() > 0);
                for (int k = 0; k < rg.getAtomCount() && found; ++k) {
                    if (!set.contains(rg.getAtom(k))) {
                        found = false;
                    }
                }
                if (found) {
                    result.add(rg);
                    mit.remove();
                }
            }
            if (list.isEmpty()) {
                removeRgroup(i);
            } else {
                ++i;
            }
        }

        return result.iterator();
    }

    /** Members left without atoms are removed, and so are R-groups left without members. */
    void removeAtom(MolAtom node, int cleanupFlags, RgMoleculeGraphIface rgmol) {
        for (int j = rgroups.size() - 1; j >= 0; --j) {
            final List<MoleculeGraph> members = rgroups.get(j);
            for (int k = members.size() - 1; k >= 0; --k) {
                final MoleculeGraph m = members.get(k);
                // Molecule members are checked with indexOf and use removeAtom0; other graphs get
                // removeAtom unconditionally.
                if (m instanceof Molecule) {
                    if (m.indexOf(node) >= 0) {
                        ((Molecule) m).removeAtom0(node, cleanupFlags);
                    }
                } else {
                    m.removeAtom(node, cleanupFlags);
                }
                // Rechecks that position k still holds m before removing it, so the list is only
                // touched if the removal call left it as it was.
                if (m.getAtomCount() == 0 && k < members.size() && m == members.get(k)) {
                    members.remove(k);
                    rgmol.cleanupRemovedRgroupMember(m, cleanupFlags);
                }
            }
            // The same check at group level: the group is removed only if position j still refers
            // to this emptied list.
            if (members.size() == 0 && j < rgroups.size() && members == rgroups.get(j)) {
                removeRgroup(j);
            }
        }
    }

    void transform(CTransform3D t3d, boolean incg) {
        for (List<MoleculeGraph> members : rgroups) {
            for (int j = 0; j < members.size(); ++j) {
                MoleculeGraph g = members.get(j);
                g.transform(t3d, incg);
            }
        }
    }
}
