package com.beldetia.marvin.editor.molecule.fusion.sanitize;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import com.beldetia.marvin.editor.molecule.fusion.joinpoints.JoinPointsCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the bond types consistent where a guest was fused onto a host: merging rings drawn in
 * different forms (aromatic and Kekule) leaves mixed bond types around the join. The fragments
 * touched by the join are aromatized; a fragment that then has a valence error is dearomatized.
 * The atoms to look at are taken when the sanitizer is made, before the merge.
 */
public class AromatizationSanitizer {

    private final Molecule host;
    private final int method;
    /**
     * A list with a contains check keeps the order of first appearance and holds no atom twice.
     */
    private final List<MolAtom> seeds = new ArrayList<MolAtom>();

    /**
     * @param guest the guest graph
     * @param joinPoints the join points of the guest on the host
     * @param method the aromatization method ({@code MoleculeGraph.AROM_BASIC} ...)
     * @param host the host molecule
     * @param joined the graph whose atoms are joined
     */
    public AromatizationSanitizer(MoleculeGraph guest, JoinPointsCalculator joinPoints, int method,
            Molecule host, MoleculeGraph joined) {
        this.host = host;
        this.method = method;
        // Gathered when the sanitizer is made, before the merge. Atoms that later lose their
        // parent are skipped in sanitizeAndDearomatizeIfNeeded.
        addAll(guest.getAtomArray());
        addAll(joined.getAtomArray());
        // The primary join points may be null; the secondary ones are never null.
        List<MolAtom> primary = joinPoints.getPrimaryJoinPoints();
        if (primary != null) {
            addAll(primary.toArray(new MolAtom[0]));
        }
        addAll(joinPoints.getSecondaryJoinPoints().toArray(new MolAtom[0]));
    }

    private void addAll(MolAtom[] atoms) {
        for (MolAtom a : atoms) {
            if (!seeds.contains(a)) {
                seeds.add(a);
            }
        }
    }

    /**
     * Aromatizes the fragments of the host that hold the joined atoms, and dearomatizes those that
     * are left with a valence error.
     */
    public void sanitizeAndDearomatizeIfNeeded() {
        List<SelectionMolecule> fragments = new ArrayList<SelectionMolecule>();
        for (MolAtom a : seeds) {
            // Atoms without a parent, or not in the host, are skipped. An atom already inside a
            // found fragment adds no new one, so each fragment is handled once.
            if (a.getParent() == null || !host.contains(a) || contains(fragments, a)) {
                continue;
            }
            SelectionMolecule frag = new SelectionMolecule();
            // Multicenter S-groups are kept whole within the fragment.
            host.findFrag(host.indexOf(a), MoleculeGraph.FRAG_KEEPING_MULTICENTERS, frag);
            fragments.add(frag);
        }
        for (SelectionMolecule frag : fragments) {
            // Each fragment is checked on its own, so a valence error in one does not undo the
            // aromatization of another.
            frag.aromatize(method);
            if (frag.hasValenceError()) {
                frag.dearomatize();
            }
        }
    }

    private static boolean contains(List<SelectionMolecule> fragments, MolAtom a) {
        for (SelectionMolecule f : fragments) {
            if (f.contains(a)) {
                return true;
            }
        }
        return false;
    }
}
