package com.beldetia.marvin.editor.molecule.fusion;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.util.moleculeutil.MergeUtil;

import com.beldetia.marvin.editor.molecule.fusion.filter.JoinPointFilter;
import com.beldetia.marvin.editor.molecule.fusion.joinpoints.JoinPointsCalculator;
import com.beldetia.marvin.editor.molecule.fusion.merge.atom.AtomMergeContext;
import com.beldetia.marvin.editor.molecule.fusion.merge.atom.AtomMerger;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a guest molecule (a piece, a template, a dragged fragment) to the host molecule being
 * edited. The guest's atoms and bonds go into the host; where a guest atom lies on a host atom
 * (see {@link JoinPointsCalculator} for the join points) the two atoms are merged into one.
 */
public class MolJoin {

    /**
     * Not final: join swaps in a new calculator when called with another guest or other options.
     */
    private JoinPointsCalculator joinPoints;

    MolJoin(JoinPointsCalculator joinPoints) {
        this.joinPoints = joinPoints;
    }

    public static MolJoinBuilder builder() {
        return new MolJoinBuilder();
    }

    /**
     * @return the primary join points, in pairs (host atom, guest atom), or null if none
     */
    public List<MolAtom> getPrimaryJoinPoints(JoinPointFilter... filters) {
        return joinPoints.getPrimaryJoinPoints(filters);
    }

    /**
     * @return the secondary join points, in pairs (host atom, guest atom); empty if none
     */
    public List<MolAtom> getSecondaryJoinPoints(JoinPointFilter... filters) {
        return joinPoints.getSecondaryJoinPoints(filters);
    }

    /**
     * @return whether the atom is in a join point of this join
     */
    public boolean isJoin(MolAtom a) {
        return joinPoints.isJoin(a);
    }

    /**
     * Joins the guest to the host.
     * @param g the guest graph; a separate molecule, or a selection of atoms of the host
     * @param options bit flags: {@link JoinPointsCalculator#SNAP} moves the guest so that its first
     * primary join point lies exactly on its host atom; {@link JoinPointsCalculator#REPLACE} lets
     * a joined guest atom take the place of its host atom
     * @return the selection of the guest's atoms that were not merged, with the bonds between
     * them, or null if no such atom is left
     */
    public SelectionMolecule join(MoleculeGraph g, int options) {
        if (g == null || g.isEmpty()) {
            return null;
        }
        // The cached pairs belong to one guest and one set of options. For others a new calculator
        // is made, so the pairs are computed again.
        if (g != joinPoints.getGuestMolecule() || options != joinPoints.getOptions()) {
            joinPoints = joinPoints.forGuest(g, options);
        }
        MoleculeGraph host = joinPoints.getHostMolecule();
        // Primary pairs come first, then secondary ones, so merges run in the order the calculator
        // ranked them.
        List<MolAtom> pairs = new ArrayList<MolAtom>();
        List<MolAtom> primary = joinPoints.getPrimaryJoinPoints();
        if (primary != null) {
            pairs.addAll(primary);
        }
        pairs.addAll(joinPoints.getSecondaryJoinPoints());

        // Taken before the fuse. The leftover selection is built from this list.
        MolAtom[] guestAtoms = g.getGraphUnion().getAtomArray();
        // This is the same shift the calculator applied before finding the secondary pairs, so
        // those pairs now lie within the merge distance.
        if ((options & JoinPointsCalculator.SNAP) != 0 && primary != null) {
            DPoint3 h = primary.get(0).getLocation();
            DPoint3 a = primary.get(1).getLocation();
            for (MolAtom atom : guestAtoms) {
                atom.setXYZ(atom.getX() + h.x - a.x, atom.getY() + h.y - a.y, atom.getZ() + h.z - a.z);
            }
        }
        // A selection already consists of host atoms, so only a separate molecule is fused in.
        if (!(g instanceof SelectionMolecule)) {
            fuse(host, g);
        }

        List<MolAtom> merged = new ArrayList<MolAtom>();
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            MolAtom hostAtom = pairs.get(i);
            MolAtom guestAtom = pairs.get(i + 1);
            // An atom without a parent is in no structure and is not merged.
            if (hostAtom.getParent() == null || guestAtom.getParent() == null) {
                continue;
            }
            if (replaces(host, hostAtom, guestAtom, options)) {
                AtomMerger merger = new AtomMerger(new AtomMergeContext(hostAtom.getParent(),
                        guestAtom.getParent(), null, hostAtom, guestAtom));
                merger.merge();
            } else if (MergeUtil.isMergePossible(guestAtom, hostAtom)) {
                // The host atom takes the guest atom's bonds and keeps its own place.
                double x = hostAtom.getX(), y = hostAtom.getY(), z = hostAtom.getZ();
                MergeUtil.mergeAtoms(guestAtom, hostAtom, false);
                hostAtom.setXYZ(x, y, z);
            } else {
                // A pair that cannot be merged leaves its guest atom in the returned selection.
                continue;
            }
            merged.add(guestAtom);
        }

        // Guest atoms left without a parent after the merges are not returned.
        SelectionMolecule sel = new SelectionMolecule();
        for (MolAtom a : guestAtoms) {
            if (!merged.contains(a) && a.getParent() != null) {
                sel.add(a);
            }
        }
        if (sel.getAtomCount() == 0) {
            return null;
        }
        // Adds the bonds whose two ends both remain; bonds to merged or host atoms are left out.
        // The contains check stops a bond, seen from both ends, from being added twice.
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (sel.contains(b.getOtherAtom(a)) && !sel.contains(b)) {
                    sel.add(b);
                }
            }
        }
        return sel;
    }

    /**
     * A guest atom takes the place of its host atom with {@link JoinPointsCalculator#REPLACE},
     * unless it only marks the host atom: an unspecified atom, an attachment point, or the
     * R-group atom of the R-group the host atom belongs to. An unspecified host atom only marks
     * the place, so the guest atom takes it without REPLACE as well.
     */
    private static boolean replaces(MoleculeGraph host, MolAtom hostAtom, MolAtom guestAtom, int options) {
        // Without REPLACE, only an unspecified host atom (atomic number 0) gives way.
        if ((options & JoinPointsCalculator.REPLACE) == 0 && hostAtom.getAtno() != 0) {
            return false;
        }
        int atno = guestAtom.getAtno();
        return atno != 0 && atno != MolAtom.RGROUP_ATTACHMENT
                && !(atno == MolAtom.RGROUP && host instanceof RgMolecule
                        && ((RgMolecule) host).rgroupIdOf(hostAtom) == guestAtom.getRgroup());
    }

    /**
     * Moves the atoms, bonds and S-groups of a separate guest molecule into the host; the guest
     * still lists them, as the editor reads the joined piece from it (MolEditor.putPiece).
     */
    private static void fuse(MoleculeGraph host, MoleculeGraph g) {
        // The S-groups are read before the fuse and then added to the molecule that holds their
        // first atom.
        Sgroup[] sgroups = g instanceof Molecule ? ((Molecule) g).getSgroupArray() : new Sgroup[0];
        host.fuse(g);
        for (Sgroup sg : sgroups) {
            // An S-group without atoms, or whose first atom's parent is not a Molecule, goes to
            // the host.
            MoleculeGraph target = sg.getAtomCount() > 0 ? sg.getAtom(0).getParent() : host;
            if (!(target instanceof Molecule)) {
                target = host;
            }
            // A host that is not a Molecule receives no S-groups.
            if (target instanceof Molecule) {
                ((Molecule) target).addSgroup(sg, true);
            }
        }
    }
}
