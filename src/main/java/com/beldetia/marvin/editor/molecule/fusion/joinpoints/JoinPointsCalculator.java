package com.beldetia.marvin.editor.molecule.fusion.joinpoints;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.beldetia.marvin.editor.molecule.fusion.filter.JoinPointFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds where a guest molecule joins a host molecule. The join points are pairs of atoms, listed
 * as host atom, guest atom, host atom, guest atom ...:
 * <ul>
 * <li>primary join points: guest atoms within the stick distance of a host atom, nearest pairs
 * first, the pair of the rotation center before all; each atom is in one pair at most;</li>
 * <li>secondary join points: further guest atoms that come within the merge distance of a host
 * atom once the guest is moved so that its first primary pair coincides (with {@link #SNAP}; at
 * the present place without it).</li>
 * </ul>
 * Distances are measured in the plane of the view. The pairs are found at the first request and
 * kept, so they stay as they were when the atoms are merged.
 */
public class JoinPointsCalculator {

    /** Option: the guest is moved so that its first primary join point coincides with its host atom. */
    public static final int SNAP = 1;
    /** Option: a joined guest atom takes the place of its host atom (else the host atom stays). */
    public static final int REPLACE = 2;

    private final MoleculeGraph host;
    private final MoleculeGraph guest;
    private final double stickDistance;
    private final double mergeDistance;
    private final MolAtom rotationCenter;
    private final CTransform3D view;
    private final int options;

    /**
     * Null until calculate() runs. After that both lists are set, even when empty, and are never
     * recomputed. Their atoms alternate host, guest.
     */
    private List<MolAtom> primary;
    private List<MolAtom> secondary;

    JoinPointsCalculator(JoinPointsCalculatorBuilder b) {
        this.host = b.host;
        this.guest = b.guest;
        this.stickDistance = b.stickDistance;
        this.mergeDistance = b.mergeDistance;
        this.rotationCenter = b.rotationCenter;
        this.view = b.viewTransformation;
        this.options = b.options;
    }

    public static JoinPointsCalculatorBuilder builder() {
        return new JoinPointsCalculatorBuilder();
    }

    /**
     * @return a calculator of the same settings for another guest and other options
     */
    public JoinPointsCalculator forGuest(MoleculeGraph g, int opts) {
        // Returns a new instance, so the pairs are found afresh. Host, distances, rotation center
        // and view are carried over.
        JoinPointsCalculatorBuilder b = builder().setHostMolecule(host).setGuestMolecule(g)
                .setStickDistance(stickDistance).setMergeDistance(mergeDistance)
                .setRotationCenter(rotationCenter).setViewTranformation(view).setOptions(opts);
        return b.createJoinPointsCalculator();
    }

    public MoleculeGraph getHostMolecule() {
        return host;
    }

    public MoleculeGraph getGuestMolecule() {
        return guest;
    }

    public int getOptions() {
        return options;
    }

    /**
     * @return the primary join points the filters accept, in pairs (host, guest), or null if
     * there are none
     */
    public List<MolAtom> getPrimaryJoinPoints(JoinPointFilter... filters) {
        calculate();
        List<MolAtom> list = filter(primary, filters);
        // Null rather than empty, so callers can test whether there is a pair to snap to.
        return list.isEmpty() ? null : list;
    }

    /**
     * @return the secondary join points the filters accept, in pairs (host, guest); empty if there
     * are none
     */
    public List<MolAtom> getSecondaryJoinPoints(JoinPointFilter... filters) {
        calculate();
        return filter(secondary, filters);
    }

    /**
     * @return whether the atom is in a primary or secondary join point
     */
    public boolean isJoin(MolAtom a) {
        calculate();
        // Both lists hold host and guest atoms, so an atom on either side counts.
        return primary.contains(a) || secondary.contains(a);
    }

    private static List<MolAtom> filter(List<MolAtom> pairs, JoinPointFilter[] filters) {
        List<MolAtom> list = new ArrayList<MolAtom>();
        // Pairs are kept or dropped whole, so host and guest stay in step. No filters, or a null
        // array, accept every pair.
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            boolean ok = true;
            // Stops at the first filter that refuses.
            for (int f = 0; filters != null && f < filters.length && ok; f++) {
                ok = filters[f].accept(pairs.get(i), pairs.get(i + 1));
            }
            if (ok) {
                list.add(pairs.get(i));
                list.add(pairs.get(i + 1));
            }
        }
        return list;
    }

    /**
     * Synchronized so that concurrent first requests compute the pairs once. Later calls return at
     * the null check.
     */
    private synchronized void calculate() {
        if (primary != null) {
            return;
        }
        // Set before the early return, so a missing host or guest gives empty lists that are not
        // recomputed.
        primary = new ArrayList<MolAtom>();
        secondary = new ArrayList<MolAtom>();
        if (host == null || guest == null || guest.isEmpty()) {
            return;
        }
        MolAtom[] hostAtoms = candidateHostAtoms();
        MolAtom[] guestAtoms = guest.getGraphUnion().getAtomArray();
        DPoint3[] hostLoc = viewLocations(hostAtoms, null);
        DPoint3[] guestLoc = viewLocations(guestAtoms, null);
        // The used flags are shared by both passes, so an atom paired in the primary pass is never
        // paired again in the secondary one.
        boolean[] hostUsed = new boolean[hostAtoms.length];
        boolean[] guestUsed = new boolean[guestAtoms.length];
        pair(hostAtoms, hostLoc, guestAtoms, guestLoc, hostUsed, guestUsed, stickDistance, primary);
        // Done before the shift is taken, so the rotation center's pair is the one the guest snaps
        // to.
        putRotationCenterFirst();

        if (!primary.isEmpty()) {
            // Without SNAP the shift is zero and the secondary pass uses the guest where it is.
            // For example, host atom at (2,0,0) and guest atom at (1.5,0.5,0) give a shift of
            // (0.5,-0.5,0).
            DPoint3 shift = new DPoint3();
            if ((options & SNAP) != 0) {
                DPoint3 h = primary.get(0).getLocation();
                DPoint3 g = primary.get(1).getLocation();
                shift = new DPoint3(h.x - g.x, h.y - g.y, h.z - g.z);
            }
            // Host locations are reused; only the guest's are shifted and transformed again.
            guestLoc = viewLocations(guestAtoms, shift);
            pair(hostAtoms, hostLoc, guestAtoms, guestLoc, hostUsed, guestUsed, mergeDistance, secondary);
        }
    }

    /** The host atoms that may be joined: those not in the guest itself. */
    private MolAtom[] candidateHostAtoms() {
        MoleculeGraph union = host.getGraphUnion();
        List<MolAtom> list = new ArrayList<MolAtom>();
        for (int i = 0; i < union.getAtomCount(); i++) {
            MolAtom a = union.getAtom(i);
            // When the guest is a selection of the host, its own atoms are excluded, so an atom is
            // never paired with itself.
            if (!guest.contains(a)) {
                list.add(a);
            }
        }
        return list.toArray(new MolAtom[0]);
    }

    /**
     * The shift is added in molecule coordinates, before the view transform. With a null view,
     * molecule coordinates are used directly.
     */
    private DPoint3[] viewLocations(MolAtom[] atoms, DPoint3 shift) {
        DPoint3[] locs = new DPoint3[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            DPoint3 p = atoms[i].getLocation();
            if (shift != null) {
                p = new DPoint3(p.x + shift.x, p.y + shift.y, p.z + shift.z);
            }
            if (view != null) {
                view.transform(p);
            }
            locs[i] = p;
        }
        return locs;
    }

    /**
     * Pairs the free atoms closer than the distance, nearest first, and marks them used.
     */
    private static void pair(MolAtom[] hostAtoms, DPoint3[] hostLoc, MolAtom[] guestAtoms,
            DPoint3[] guestLoc, boolean[] hostUsed, boolean[] guestUsed, double distance,
            List<MolAtom> result) {
        // Each candidate is {distance, host index, guest index}; the indices are stored as doubles
        // and cast back.
        List<double[]> candidates = new ArrayList<double[]>();
        for (int g = 0; g < guestAtoms.length; g++) {
            if (guestUsed[g]) {
                continue;
            }
            for (int h = 0; h < hostAtoms.length; h++) {
                if (hostUsed[h]) {
                    continue;
                }
                // Only the view-plane distance counts, so atoms that overlap on screen pair even
                // at different depths.
                double d = hostLoc[h].distance2D(guestLoc[g]);
                // The comparison is strict: atoms exactly at the distance do not pair, and a
                // distance of 0 or less finds nothing.
                if (d < distance) {
                    candidates.add(new double[] {d, h, g});
                }
            }
        }
        // Greedy by distance. If guest g1 is 0.2 from host h1 and 0.3 from h2, and g2 is 0.1 from
        // h1, then g2–h1 is taken first and g1–h2 second. The sort is stable, so equal distances
        // keep their scan order.
        Collections.sort(candidates, new Comparator<double[]>() {
            @Override
            public int compare(double[] a, double[] b) {
                return Double.compare(a[0], b[0]);
            }
        });
        for (double[] c : candidates) {
            int h = (int) c[1];
            int g = (int) c[2];
            // A candidate whose atom was taken by a nearer pair is skipped.
            if (!hostUsed[h] && !guestUsed[g]) {
                hostUsed[h] = true;
                guestUsed[g] = true;
                result.add(hostAtoms[h]);
                result.add(guestAtoms[g]);
            }
        }
    }

    private void putRotationCenterFirst() {
        if (rotationCenter == null) {
            return;
        }
        // Starts at the second pair, since the first needs no move. If the rotation center is in
        // no pair, the order stays.
        for (int i = 2; i + 1 < primary.size(); i += 2) {
            if (primary.get(i) == rotationCenter || primary.get(i + 1) == rotationCenter) {
                // Removing at i twice takes the host and then the guest, as the list shifts left.
                // Inserting the guest and then the host at 0 leaves the host first.
                MolAtom h = primary.remove(i);
                MolAtom g = primary.remove(i);
                primary.add(0, g);
                primary.add(0, h);
                return;
            }
        }
    }
}
