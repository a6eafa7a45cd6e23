package beldetia.struc;

import beldetia.core.util.BondTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SelectionRgMolecule represents a graph consisting of an arbitrary selection
 * of atoms and their bonds, together with R-group members.
 */
public class SelectionRgMolecule extends SelectionMolecule
        implements RgMoleculeGraphIface {
    /**
     * Keeps the low 15 bits, so IDs are limited to 0..32767; for example 0x18005 masks to 5.
     */
    public static final int RG_ID_MASK = 0x7fff; // use first 15 bits for rgroupid

    private transient SelectionMolecule root;
    private transient RgroupContainer rgroupContainer;

// *** constructors ***

    /**
     * Create an empty SelectionRgMolecule.
     */
    public SelectionRgMolecule() {
        // Atom and bond storage is delegated to root; this object's own arrays are left empty
        // apart from the super-level copy in clonecopy.
        root = new SelectionMolecule();
        root.parentGraph = this;
    }

    /**
     * This calls super.clonecopy, and then clones the root molecule and all r-group
     * members.
     */
    @Override
    public void clonecopy(final MoleculeGraph g) {
        super.clonecopy(g);
        // Only a SelectionRgMolecule target is accepted; any other target raises RuntimeException
        // after super.clonecopy has already modified it.
        if (g instanceof SelectionRgMolecule) {
            final SelectionRgMolecule rmol = (SelectionRgMolecule)g;
            root.clonecopy(rmol.root);

            final RgroupContainer rgc = rgroupContainer;
            // With no R-groups here the target's container is dropped, so a copy never keeps stale
            // R-groups from an earlier state.
            if (rgc != null && rgc.getRgroupCount() != 0) {
                RgroupContainer rmolrgc = rmol.rgroupContainer;
                if (rmolrgc != null) {
                    rmolrgc.clear();
                } else {
                    rmol.rgroupContainer = rmolrgc = new RgroupContainer();
                }

                for (int i = 0; i < rgc.getRgroupCount(); ++i) {
                    final List<MoleculeGraph> v = rgc.rgroups.get(i);
                    final List<MoleculeGraph> gv = new ArrayList<MoleculeGraph>();
                    rmolrgc.rgroups.add(gv);
                    rmolrgc.rlogic.add(rgc.rlogic.get(i));
                    rmolrgc.rranges.add(rgc.getRlogicRange(i));
                    for (int j = 0; j < v.size(); ++j) {
                        // Each member is assumed to be a SelectionMolecule; any other graph type
                        // makes this cast throw ClassCastException.
                        final SelectionMolecule m = (SelectionMolecule)v.get(j);
                        final SelectionMolecule gm = new SelectionMolecule();
                        m.clonecopy(gm);
                        // Copied members are re-parented to the target and share its supergraph,
                        // matching what addRgroup sets for new members.
                        gm.setSupergraph(rmol.superGraph);
                        gm.parentGraph = rmol;
                        gv.add(gm);
                    }
                }

                // The bridge map is copied into a new HashMap, so later changes to one container's
                // map do not affect the other.
                rmolrgc.rgroupBridgeMap = new HashMap<RgroupBridgeId,Integer>(rgroupContainer.rgroupBridgeMap);
            } else {
                rmol.rgroupContainer = null;
            }
        } else {
            throw new RuntimeException("SelectionRgMolecule.clonecopy to " + g.getClass() +
                                       " not implemented");
        }
    }

    /**
     * This returns a value from {@link #clonecopy} method.
     * @return A copy of this rgmolecule.
     */
    @Override
    public SelectionRgMolecule clone() {
        final SelectionRgMolecule g = new SelectionRgMolecule();
        clonecopy(g);
        return g;
    }

    /*
     * ******  RgMoleculeGraphIface Implementation  *********
     */

    @Override
    public MoleculeGraph getRootG() {
        return root;
    }

    /**
     * Returns the number of r-groups.
     */
    @Override
    public int getRgroupCount() {
        final RgroupContainer r = rgroupContainer;
        return r != null ? r.getRgroupCount() : 0;
    }

    @Override
    public int getRgroupMemberCount(final int i) {
        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRgroupMemberCount(i);
        }
        // Without a container any index is rejected, including 0, since there are no R-groups at
        // all.
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member count for "+i);
    }

    @Override
    public MoleculeGraph getRgroupMemberG(final int i, final int j) {
        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRgroupMember(i, j);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member "+i+", "+j);
    }

    @Override
    public int getRgroupId(final int i) {
        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRgroupId(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R# ID for "+i);
    }

    /**
     * Return the r-group index for a particular R-group ID number.
     *
     * @return -1 if rgid is an invalid ID.
     */
    @Override
    public int findRgroupIndex(final int rgid) {
        final RgroupContainer r = rgroupContainer;
        return r != null ? r.findRgroupIndex(rgid) : -1;
    }

    @Override
    public int getRlogic(final int i) {
        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRlogic(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic "+i);
    }

    @Override
    public String getRlogicRange(final int i) {
        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            return r.getRlogicRange(i);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic range "+i);
    }

    /**
     * Returns the r-group ID that the specified atom belongs to. The atom is
     * indentified by its address (i.e., the actual atom instance).
     */
    @Override
    public int rgroupIdOf(final MolAtom node) {
        final RgroupContainer r = rgroupContainer;
        return r != null ? r.rgroupIdOf(node) : -1;
    }

    /**
     * Returns the r-group index that the specified atom belongs to.
     * @return -1 if the specified atom is not related to an r-group
     */
    @Override
    public int rgroupIndexOf(final MolAtom node) {
        final RgroupContainer r = rgroupContainer;
        return r != null ? r.rgroupIndexOf(node) : -1;
    }

    @Override
    public long getRgroupMemberID(final MolAtom node) {
        final RgroupContainer r = rgroupContainer;
        // The -1 sentinel is returned as a long, matching the 64-bit member ID type.
        return r != null ? r.getRgroupMemberID(node) : -1l;
    }

    @Override
    public int getRgroupIndex(final long id) {
        return RgroupContainer.getRgroupIndex(id);
    }

    @Override
    public int getRgroupMemberIndex(final long id) {
        return RgroupContainer.getRgroupMemberIndex(id);
    }

    /*
     * ******  MoleculeGraph Implementation (delegate to 'root')  *********
     */

    @Override
    public int[][] getCtab() {
        return root.getCtab();
    }

    @Override
    public BondTable getBondTable() {
        return root.getBondTable();
    }

    @Override
    public int getAtomCount() {
        return root.getAtomCount();
    }

    @Override
    public MolAtom getAtom(final int i) {
        return root.getAtom(i);
    }

    @Override
    public void setAtom(final int i, final MolAtom node) {
        root.setAtom(i, node);
    }

    @Override
    public void add(final MolAtom node) {
        root.add(node);
    }

    @Override
    protected void insertNullAtoms(final int i, final int count) {
        root.insertNullAtoms(i, count);
    }

    @Override
    protected void insertNullBonds(final int i, final int count) {
        root.insertNullBonds(i, count);
    }

    @Override
    public int getBondCount() {
        return root.getBondCount();
    }

    @Override
    public MolBond getBond(final int i) {
        return root.getBond(i);
    }

    @Override
    public void setBond(final int i, final MolBond edge) {
        root.setBond(i, edge);
    }

    @Override
    public void add(final MolBond edge) {
        root.add(edge);
    }

    @Override
    public int indexOf(final MolAtom node) {
        return root.indexOf(node);
    }

    @Override
    public int indexOf(final MolBond edge) {
        return root.indexOf(edge);
    }

    /**
     * Checks the root graph and the r-group members.
     */
    @Override
    public boolean contains(final MolAtom node) {
        if (root.contains(node)) return true;
        final RgroupContainer r = rgroupContainer;
        // Root is checked first; R-group members are searched only when the node is not in root.
        return r != null ? r.contains(node) : false;
    }

    /**
     * Checks the root graph and the r-group members.
     */
   @Override
   public boolean contains(final MolBond edge) {
        if (root.contains(edge)) return true;
        final RgroupContainer r = rgroupContainer;
        return r != null ? r.contains(edge) : false;
    }

    @Override
    public boolean isEmpty() {
        return root.isEmpty() && getRgroupCount() == 0;
    }

    @Override
    public void removeAtom(final MolAtom node, final int cleanupFlags) {
        root.removeAtom(node, cleanupFlags);
        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeAtom(node, cleanupFlags, this);
        }
    }

    /**
     * MolAtom or MolBond contained in r-groups are invisible from root molecule graph.
     */
    @Override
    public void removeAtom(final int i, final int cleanupFlags) {
        root.removeAtom(i, cleanupFlags);
    }

    @Override
    public void cleanupRemovedRgroupMember(final MoleculeGraph m, final int f) {
        //nothing to do
    }

    /**
     * Removes the bond from the root graph and from the r-group members.
     */
    @Override
    protected void removeBond(final MolBond edge, final int cleanupFlags) {
        root.removeBond(edge, cleanupFlags);
        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeBond(edge, cleanupFlags);
        }
    }

    /**
     * MolAtom or MolBond contained in r-groups are invisible from root molecule graph.
     */
    @Override
    protected void removeBond(final int i, final int cleanupFlags) {
        root.removeBond(i, cleanupFlags);
    }

    /**
     * Removes all the bonds from all molecules.
     */
    @Override
    public void removeAllBonds() {
        root.removeAllBonds();

        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeAllBonds();
        }
    }

    @Override
    public void removeAll() {
        // super.removeAll clears this object's own storage, then root; the container is dropped so
        // getRgroupCount returns 0 and isEmpty can become true.
        super.removeAll();
        root.removeAll();

        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.removeAll();
            rgroupContainer = null;
        }
    }

    /**
     * Adds a new r-group member to this instance with the specified
     * R-group ID.
     * This method does not do the consistency check of the content of 'm',
     * it is the caller's responsibility to ensure it has no MolAtoms in
     * common with atoms of this instance.
     *
     * @param rl the R-group ID
     * @param m  the new R-group member
     * @return   the index of the r-group in this RgMolecule
     */
    public int addRgroup(final int rl, final SelectionMolecule m) {
        // The member takes this graph's supergraph, parent and location, so it belongs to this
        // molecule from the moment it is stored.
        m.setSupergraph(superGraph);
        m.parentGraph = this;
        m.setLocation(getLocation());

        final RgroupContainer r = rgroupContainer;

        final int i;
        // The container is created lazily on the first added member.
        if (r != null) {
            i = r.addRgroupMember(rl, m);
        } else {
            final RgroupContainer rgc = new RgroupContainer();
            i = rgc.addRgroupMember(rl, m);
            rgroupContainer = rgc;
        }

        return i;
    }

    // *** hidden ***

    /**
     * Does the same as fuse(g, check), but merge into this graph 
     * without R-groups.
     *
     * @param g the graph to merge into this graph
     * @param check if true, atoms and bonds of g already in this graph
     * are not added again
     */
    @Override
    protected void fuse0(final MoleculeGraph g, final boolean check) {
        root.fuse0(g, check);
    }

    /**
     * Does exactly the same as MoleculeGraph.fuse, but merge
     * r-groups of rgmoles too.
     */
    @Override
    public void fuse(final MoleculeGraph g, final boolean check) {
        // An empty source is ignored before any dimension or R-group work.
        if (g.isEmpty()) return;

        if (g instanceof RgMoleculeGraphIface) {
            // The container is read once before fusing; R-groups created during this loop are
            // therefore not matched against later members of g.
            final RgroupContainer rgc = rgroupContainer;

            final RgMoleculeGraphIface rgm = (RgMoleculeGraphIface)g;
            fuse0(rgm.getRootG(), check);
            for (int i = 0; i < rgm.getRgroupCount(); ++i) {
                final int rgid = rgm.getRgroupId(i);
                for (int j = 0; j < rgm.getRgroupMemberCount(i); ++j) {
                    final MoleculeGraph rg1 = rgm.getRgroupMemberG(i, j);

                    // look for a matching existing member
                    MoleculeGraph rg0 = null;
                    if (rgc != null) {
                        rg0 = rgc.findRgroupMemberFor(rg1, rgid);
                    }
                    // A member with the same R-group ID and a matching existing member is merged
                    // into it; otherwise a fresh SelectionMolecule is added as a new member.
                    if (rg0 != null)
                        rg0.fuse0(rg1, check);
                    else {
                        final SelectionMolecule m = new SelectionMolecule();
                        m.fuse(rg1, check);
                        addRgroup(rgid, m);
                    }
                }
            }
        } else
            super.fuse(g, check);
    }
    
    /**
     * Changes the 3D coordinates using a transformation matrix.
     * @param t the transformation
     * @param incg passed on to the root graph and the r-group members
     */
    @Override
    public void transform(final CTransform3D t, final boolean incg) {
        super.transform(t, incg);
        root.transform(t, incg);

        final RgroupContainer r = rgroupContainer;
        if (r != null) {
            r.transform(t, incg);
        }
    }

    /**
     * Returns a graph containing the atoms and bonds of the root graph
     * and of all r-group members.
     * 
     * @return the union graph
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        // Without R-groups the union equals root's own union, so no new graph is built.
        if (getRgroupCount() == 0)
            return root.getGraphUnion();

        final SelectionMolecule m = new SelectionMolecule();
        fillSelectionMolecule(m);
        return m;
    }

    protected void fillSelectionMolecule(final SelectionMolecule s) {
        root.addAtomsAndBondsTo(s);
        final int n = getRgroupCount();
        for (int k = 0; k < n; ++k) {
            final int m = getRgroupMemberCount(k);
            for (int l = 0; l < m; ++l) {
                final MoleculeGraph r = getRgroupMemberG(k, l);
                r.addAtomsAndBondsTo(s);
            }
        }
    }

    @Override
    public String toString() {
        // Example output suffix: one atom and no bonds gives "[C]"; 5 atoms, 4 bonds and R-groups
        // 1 and 2 give "[5a,4b,R1,R2]"; more than three R-groups are shown as a count such as
        // "4R".
        final StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        boolean empty = true;

        final int na = getRootG().getAtomCount();
        final int nb = getRootG().getBondCount();
        if (na != 0) {
            if (na == 1 && nb == 0) {
                sb.append(getRootG().getAtom(0).getSymbol());
                sb.append(",");
            } else {
                sb.append(na); sb.append("a,");
            }
            empty = false;
        }
        if (nb != 0) {
            sb.append(nb); sb.append("b,");
            empty = false;
        }
        final int nr = getRgroupCount();
        if (nr <= 3)
            for (int i = 0; i < nr; ++i) {
                final int id = getRgroupId(i);
                sb.append('R'); sb.append(id); sb.append(',');
                empty = false;
            }
        else {
            sb.append(nr); sb.append("R,");
            empty = false;
        }
        // Removes the trailing comma; when nothing was appended the result is just "[]".
        if (!empty) sb.setLength(sb.length()-1);
        sb.append(']');
        return sb.toString();
    }

    @Override
    public void clonelesscopy(final MoleculeGraph graph) {
        throw new RuntimeException(
                "SelectionRgMolecule.clonelesscopy not implemented");
    }

    @Override
    public String getRgroupDisplayLabel(final int rgroupIndex) {
        // Assumes a container exists; with no R-groups, rgroupContainer is null and this line
        // throws NullPointerException.
        final int id = rgroupContainer.getRgroupId(rgroupIndex);
        final RgroupBridgeId bridgeId = rgroupContainer.findRgroupBridgeId(rgroupIndex);
        
        if (bridgeId != null) {
            return bridgeId.toString();
        } else if (id == 0) {
            return "R";
        } else {
            return "R" + id;
        }
    }

    @Override
    public int getRgroupId(final RgroupBridgeId bridgeId) {
        return rgroupContainer != null ? rgroupContainer.getRgroupId(bridgeId) : -1;
    }
}
