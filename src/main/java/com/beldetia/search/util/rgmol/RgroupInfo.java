package com.beldetia.search.util.rgmol;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * What a structure holds of one R-group: its definition (members), the R-atoms referring to it,
 * the R-groups whose members refer to it, and, for a bridge, the two R-groups it bridges. The
 * checkers mark the R-groups with errors invalid.
 */
public class RgroupInfo {

    private final int id;
    private final List<Molecule> members = new ArrayList<Molecule>();
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    /**
     * A set, so an R-group counts once however many of its members' atoms refer here. Keeps
     * first-seen order.
     */
    private final Set<RgroupInfo> parents = new LinkedHashSet<RgroupInfo>();
    private RgroupInfo bridged1;
    private RgroupInfo bridged2;
    private boolean valid = true;

    RgroupInfo(int id) {
        this.id = id;
    }

    /**
     * Collects the R-groups of a structure: those defined and those an R-atom refers to.
     *
     * @param mol the structure
     * @return the R-groups in the order of their ids (empty if there are none)
     */
    public static Collection<RgroupInfo> collectRgroups(Molecule mol) {
        // The TreeMap gives id order. get creates entries on demand, so an R-group seen only on an
        // R-atom or as a bridge end still gets an info, with no members.
        Map<Integer, RgroupInfo> groups = new TreeMap<Integer, RgroupInfo>();
        RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        List<MoleculeGraph> graphs = new ArrayList<MoleculeGraph>();
        List<RgroupInfo> owners = new ArrayList<RgroupInfo>();
        // The scaffold comes first with no owner, so its R-atoms add no parent. For a plain
        // Molecule it is the whole molecule, and no definitions are read.
        graphs.add(rg != null ? rg.getRoot() : mol);
        owners.add(null);
        for (int i = 0; rg != null && i < rg.getRgroupCount(); i++) {
            RgroupInfo info = get(groups, rg.getRgroupId(i));
            RgroupBridgeId bridge = rg.findRgroupBridgeId(i);
            if (bridge != null) {
                info.bridged1 = get(groups, bridge.getRgroupId1());
                info.bridged2 = get(groups, bridge.getRgroupId2());
            }
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                Molecule m = rg.getRgroupMember(i, j);
                info.members.add(m);
                graphs.add(m);
                owners.add(info);
            }
        }
        // graphs and owners are parallel lists: index g pairs a graph with the R-group it is a
        // member of.
        for (int g = 0; g < graphs.size(); g++) {
            MoleculeGraph graph = graphs.get(g);
            for (int a = 0; a < graph.getAtomCount(); a++) {
                MolAtom atom = graph.getAtom(a);
                if (atom.getAtno() == MolAtom.RGROUP) {
                    RgroupInfo info = get(groups, atom.getRgroup());
                    info.atoms.add(atom);
                    // A member referring to its own R-group makes that R-group its own parent.
                    if (owners.get(g) != null) {
                        info.parents.add(owners.get(g));
                    }
                }
            }
        }
        return groups.values();
    }

    private static RgroupInfo get(Map<Integer, RgroupInfo> groups, int id) {
        RgroupInfo info = groups.get(id);
        if (info == null) {
            info = new RgroupInfo(id);
            groups.put(id, info);
        }
        return info;
    }

    /**
     * @param rgroups R-groups
     * @return the ids of those marked invalid, in increasing order
     */
    public static List<Integer> collectInvalidRgroupIds(Collection<RgroupInfo> rgroups) {
        // Sorts the ids and drops duplicates.
        Set<Integer> ids = new TreeSet<Integer>();
        for (RgroupInfo r : rgroups) {
            if (!r.valid) {
                ids.add(r.id);
            }
        }
        return new ArrayList<Integer>(ids);
    }

    public int getId() {
        return id;
    }

    /** @return the members of the definition (empty if the R-group is not defined) */
    public List<Molecule> getMembers() {
        // The internal list, not a copy.
        return members;
    }

    /** @return the R-atoms referring to the R-group */
    public List<MolAtom> getAtoms() {
        return atoms;
    }

    /** @return the R-groups with a member that refers to this one */
    public Collection<RgroupInfo> getParentRgroups() {
        return parents;
    }

    /**
     * The first bridged R-group alone decides. Both are set together when collected.
     */
    public boolean isBridge() {
        return bridged1 != null;
    }

    public RgroupInfo getBridgedRgroup1() {
        return bridged1;
    }

    public RgroupInfo getBridgedRgroup2() {
        return bridged2;
    }

    /**
     * Starts true. Only this setter changes it.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
