/*
 * Splits a molecule's visible residue superatom sgroups (those with attachment points 1 and 2 and
 * no superatom ancestor) into chains, and records the non-residue fragments hanging off them. The
 * constructor does all the work: starting from the first such sgroup it follows bonds forward
 * through attachment point 2 and backward through point 1 to build one chain, then collects,
 * breadth-first, the atoms beyond each chain end and beyond each attachment point 3. A fragment
 * beyond a chain end that reaches another chain is a linker, and the walk recurses into that
 * chain; otherwise the fragment is the molecule's left or right cap. Chains are ranked relative to
 * the first one and sorted, and the getters read that result.
 */
package beldetia.calculations.clean.sequence;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * This class is responsible for classifying the molecule into sequences
 * where a sequence is a nonempty list of sgroups stored in topological order.
 * If a sequence is traversed its caps and the left and right cap are identified.
 * 
 * Additionally the sequence is shadowed by SelectionMolecule instances
 * that are loosely connected to the sequence (caps and chemical linkers).
 *
 */
final class SequenceClassifier {
    private final Molecule molecule;
    /**
     * Residues already placed in a chain. Every recursive build shares this set, so no residue is
     * walked twice and a chain reached again through a linker is not rebuilt.
     */
    private final Collection<SuperatomSgroup> traversedResidues = new HashSet<SuperatomSgroup>();
    /**
     * Replaced by the rank-sorted list once classification finds a start residue; stays empty if
     * the molecule has none.
     */
    private List<List<SuperatomSgroup>> sequences = new ArrayList<List<SuperatomSgroup>>();
    /**
     * Fragment beyond attachment point 3 of each residue that has one; residues without such a
     * fragment have no entry.
     */
    private final Map<SuperatomSgroup, SelectionMolecule> caps = new HashMap<SuperatomSgroup, SelectionMolecule>();
    /**
     * Keyed by the last residue of the chain the linker follows, so getChemLinker can look it up
     * by chain index.
     */
    private final Map<SuperatomSgroup, SelectionMolecule> chemLinkers = new HashMap<SuperatomSgroup, SelectionMolecule>();
    /**
     * Fragments beyond point 1 of the first chain or point 2 of the last chain that reach no
     * residue; null when absent.
     */
    private SelectionMolecule leftCap, rightCap;

    SequenceClassifier(final Molecule molecule) {
        this.molecule = molecule;
        // All classification happens here, so every getter reads finished state.
        classifyMolecule();
    }
    
    List<SuperatomSgroup> getSequence(final int index) {
        return sequences.get(index);
    }

    int getSequenceCount() {
        return sequences.size();
    }

    SelectionMolecule getChemLinker(final int index) {
        final List<SuperatomSgroup> sequence = sequences.get(index);
        // Null for a chain not followed by a linker, such as the rightmost one.
        return chemLinkers.get(sequence.get(sequence.size() - 1));
    }
    
    SelectionMolecule getCap(final int sequenceIndex, final int residueIndex) {
        // Null when the residue has no attachment point 3 fragment.
        return caps.get(sequences.get(sequenceIndex).get(residueIndex));
    }
    
    SelectionMolecule getLeftCap() {
        return leftCap;
    }
    
    SelectionMolecule getRightCap() {
        return rightCap;
    }

    private void classifyMolecule() {
        SuperatomSgroup startSgroup = null;
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (isVisibleResidue(sgroup)) {
                startSgroup = ((SuperatomSgroup) sgroup);
                break;
            }
        }
        if (startSgroup != null) {
            // The first chain gets rank 0. Chains found through left linkers get -1, -2 and right
            // ones 1, 2, so sorting by rank orders the chains left to right.
            final Map<List<SuperatomSgroup>, Integer> sequenceMap = buildSequencePart(startSgroup, 0);
            sequences = sortIntoList(sequenceMap);
        }
    }

    private Map<List<SuperatomSgroup>, Integer> buildSequencePart(final SuperatomSgroup startSgroup, final int sequenceRank) {
        final Map<List<SuperatomSgroup>, Integer> mapOfSequences = new HashMap<List<SuperatomSgroup>, Integer>();

        final List<SuperatomSgroup> sequence = collectSequenceElements(startSgroup);
        mapOfSequences.put(sequence, sequenceRank);

        caps.putAll(collectCaps(sequence));

        // Fragment bonded at point 1 of the chain's first residue; null when there is no bond
        // there or the bond goes straight to a residue.
        SelectionMolecule leftCap = traverseFrom(sequence.get(0), 1);
        if (leftCap != null) {
            // A residue whose point 2 bond touches the fragment makes it a linker to a chain on
            // the left; without one, the fragment ends the molecule.
            SuperatomSgroup leftResidue = getConnectingResidue(leftCap, 2);
            if (leftResidue == null) {
                this.leftCap = leftCap;
            } else {
                // The left residue's point 2 leads into this linker, so it is the last residue of
                // its own chain, matching how right-side linkers are keyed.
                chemLinkers.put(leftResidue, leftCap);
                // Skipping traversed residues stops the recursion when the chain on the left was
                // already built, as in a cycle of chains.
                if (!traversedResidues.contains(leftResidue)) {
                    mapOfSequences.putAll(buildSequencePart(leftResidue, sequenceRank - 1));
                }
            }
        }

        SelectionMolecule rightCap = traverseFrom(sequence.get(sequence.size() - 1), 2);
        if (rightCap != null) {
            final SuperatomSgroup rightResidue = getConnectingResidue(rightCap, 1);
            if (rightResidue == null) {
                this.rightCap = rightCap;
            } else {
                // Keyed by this chain's last residue, not by the residue on the right.
                chemLinkers.put(sequence.get(sequence.size() - 1), rightCap);
                if (!traversedResidues.contains(rightResidue)) {
                    mapOfSequences.putAll(buildSequencePart(rightResidue, sequenceRank + 1));
                }
            }
        }
        return mapOfSequences;
    }

    /**
     * Get the connecting residue.
     * @param selMol The part to be searched
     * @param apOrder The attachment point order
     * @return The found residue or null if not found
     */
    private SuperatomSgroup getConnectingResidue(final SelectionMolecule selMol, final int apOrder) {
        // Bonds are read from the atoms themselves, so residue atoms outside the fragment are
        // still seen as neighbours.
        for (MolAtom atom : selMol.getAtomArray()) {
            // We cannot use selected ligands because a connecting residue
            // could be outside the selection molecule
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond bond = atom.getBond(i);
                MolAtom neighbour = bond.getOtherAtom(atom);

                SuperatomSgroup neighbouringSgroup = null;
                if (neighbour instanceof SgroupAtom) {
                    neighbouringSgroup = ((SgroupAtom) neighbour).getSgroup();
                } else if (neighbour.getAttachParentSgroup() instanceof SuperatomSgroup) {
                    neighbouringSgroup = (SuperatomSgroup) neighbour.getAttachParentSgroup();
                }
                // Requiring the neighbour's apOrder point to use this exact bond rejects residues
                // that touch the fragment through another point, such as a point 3 cap bond.
                if (neighbouringSgroup != null && isVisibleResidue(neighbouringSgroup)
                        && neighbouringSgroup.getAttachmentPointOrders().contains(apOrder)
                        && neighbouringSgroup.getAttachmentPoint(apOrder).getBond() == bond) {
                    return neighbouringSgroup;
                }
            }
        }
        return null;
    }

    private Map<SuperatomSgroup, SelectionMolecule> collectCaps(final List<SuperatomSgroup> sequence) {
        final Map<SuperatomSgroup, SelectionMolecule> capsOfSequence = new HashMap<SuperatomSgroup, SelectionMolecule>();
        for (SuperatomSgroup sasg : sequence) {
            if (sasg.getAttachmentPointOrders().contains(3)) {
                final SelectionMolecule cap = traverseFrom(sasg, 3);
                if (cap != null) {
                    capsOfSequence.put(sasg, cap);
                }
            }
        }
        return capsOfSequence;
    }

    /**
     * Returns the fragment beyond one attachment point of a residue, or null when that point has
     * no bond or is bonded directly to a residue atom.
     */
    private SelectionMolecule traverseFrom(final SuperatomSgroup sasg, int attachmentOrder) {
        final MolAtom atomOfTheSgroup = SequenceCleanerUtil.getVisibleAtom(sasg, attachmentOrder);
        final AttachmentPoint ap = sasg.getAttachmentPoint(attachmentOrder);
        final MolBond crossingBond = ap.getBond();
        if (crossingBond != null) {
            final MolAtom traversalStartAtom = crossingBond.getOtherAtom(atomOfTheSgroup);
            // A residue directly across the bond means the two residues are joined with no
            // fragment between them.
            if (partOfSequence(traversalStartAtom)) {
                return null;
            }
            return traverse(traversalStartAtom, atomOfTheSgroup);
        } else {
            return null;
        }
    }

    /**
     * Collects, breadth-first, the atoms connected to startAtom, stopping at excludedAtom and at
     * any residue atom, so the result is everything lying between residues.
     */
    private SelectionMolecule traverse(final MolAtom startAtom, final MolAtom excludedAtom) {
        final SelectionMolecule traversedNotSequencePart = new SelectionMolecule();
        final Queue<MolAtom> atomsToBeProcessed = new ArrayDeque<MolAtom>();
        atomsToBeProcessed.add(startAtom);
        // Atoms are marked when queued, not when polled, so an atom reachable by two paths is
        // queued only once.
        final Collection<MolAtom> traversedAtoms = new HashSet<MolAtom>();
        traversedAtoms.add(startAtom);
        while (!atomsToBeProcessed.isEmpty()) {
            final MolAtom currentAtom = atomsToBeProcessed.poll();
            traversedNotSequencePart.add(currentAtom, true);
            traversedAtoms.add(currentAtom);
            for (MolAtom neighbour : currentAtom.getLigands()) {
                if (!traversedAtoms.contains(neighbour) && neighbour != excludedAtom
                        && !partOfSequence(neighbour)) {
                    atomsToBeProcessed.add(neighbour);
                    traversedAtoms.add(neighbour);
                }
            }
        }
        return traversedNotSequencePart;
    }

    /**
     * Tells if the given atom is part of a visible residue sgroup or an atom in
     * a collapsed parent sgroup of an atom of a residue.
     *
     * Important: we can't say that each sgroup atom is part of the sequence,
     * because the collapsed nested sgroups can contain other stuff (like caps).
     */
    private boolean partOfSequence(final MolAtom atom) {
        // A null attach parent makes the second test false, since isVisibleResidue rejects
        // anything that is not a SuperatomSgroup.
        return atom instanceof SgroupAtom && isVisibleResidue(((SgroupAtom) atom).getSgroup())
                || isVisibleResidue(atom.getAttachParentSgroup());
    }

    /**
     * Collect the residues of a sequence starting from one of its residues.
     *
     * @param residue Any residue of the sequence
     * @return All the residues of a sequence - can be empty, but not null
     */
    private List<SuperatomSgroup> collectSequenceElements(final SuperatomSgroup residue) {
        Map<SuperatomSgroup, Integer> residues = new HashMap<SuperatomSgroup, Integer>();
        // Walks point 2 first, then point 1, from the same start, which gets rank 0 in both calls.
        // Forward residues get 1, 2 and backward ones -1, -2; for example, starting at B in A-B-C
        // gives A=-1, B=0, C=1, sorted to A, B, C.
        addSequenceElements(residue, residues, 0, 2);
        addSequenceElements(residue, residues, 0, 1);
        return sortIntoList(residues);
    }

    private void addSequenceElements(final Sgroup residue, final Map<SuperatomSgroup, Integer> residues,
            final int rankInSequence, final int attachmentOrder) {
        if (isVisibleResidue(residue)) {
            final SuperatomSgroup sasg = (SuperatomSgroup) residue;
            // Marking before following the bond ends the recursion on a ring of residues and keeps
            // the point 1 walk out of residues the point 2 walk reached.
            traversedResidues.add(sasg);
            residues.put(sasg, rankInSequence);
            MolAtom atomOfTheSgroup = SequenceCleanerUtil.getVisibleAtom(sasg, attachmentOrder);
            MolBond crossingBond = sasg.getAttachmentPoint(attachmentOrder).getBond();
            if (crossingBond != null) {
                final MolAtom atomOfTheNextResidue = crossingBond.getOtherAtom(atomOfTheSgroup);
                final Sgroup nextResidue;
                if (atomOfTheNextResidue instanceof SgroupAtom) {
                    nextResidue = ((SgroupAtom) atomOfTheNextResidue).getSgroup();
                } else {
                    nextResidue = atomOfTheNextResidue.getAttachParentSgroup();
                }
                // The next sgroup is only checked for being a superatom here; the recursive call
                // drops it if it is not a visible residue. The walk keeps the same attachment
                // order whichever point of the next residue the bond lands on.
                if (nextResidue instanceof SuperatomSgroup && !traversedResidues.contains(nextResidue)) {
                    addSequenceElements(nextResidue, residues, attachmentOrder == 2 ? rankInSequence + 1 : rankInSequence - 1, attachmentOrder);
                }
            }
        }
    }

    /**
     * Tells if the given sgroup is a visible residue of a sequence.
     */
    private boolean isVisibleResidue(final Sgroup sgroup) {
        // A superatom nested inside another superatom counts as hidden content, not a residue.
        if (sgroup instanceof SuperatomSgroup && sgroup.isVisible() && !hasExpandableParent(sgroup)) {
            final List<Integer> apOrders = ((SuperatomSgroup) sgroup).getAttachmentPointOrders();
            return apOrders.contains(1) && apOrders.contains(2);
        } else {
            return false;
        }
    }

    private boolean hasExpandableParent(final Sgroup sgroup) {
        final Sgroup parentSgroup = sgroup.getParentSgroup();
        // Recurses up the parent chain, so any superatom ancestor counts, not only the direct
        // parent.
        return parentSgroup != null && (parentSgroup instanceof SuperatomSgroup || hasExpandableParent(parentSgroup));
    }
    
    /**
     * Sort the keys according to the order values.
     * Equal values preserve their order.
     * 
     * @param mapWithValuesAsOrders The map prepared for sorting
     * @return The ordered list
     */
    private static <K> List<K> sortIntoList(final Map<K, Integer> mapWithValuesAsOrders) {
        final List<K> sortedList = new ArrayList<K>(mapWithValuesAsOrders.keySet());
        // Collections.sort is stable, so keys with equal ranks keep the key set's iteration order.
        // Every key has a rank, so get never returns null here.
        Collections.sort(sortedList, new Comparator<K>() {
            @Override
            public int compare(K o1, K o2) {
                return mapWithValuesAsOrders.get(o1).compareTo(mapWithValuesAsOrders.get(o2));
            }
        });
        return sortedList;
    }

    /**
     * @return The molecule with its atoms labelled in the "s" property
     */
    Molecule getColoredMolecule() {
        for (int i = 0; i < getSequenceCount(); i++) {
            final List<SuperatomSgroup> seq = getSequence(i);
            for (int j = 0; j < seq.size(); j++) {
                final SuperatomSgroup sg = seq.get(j);
                // Residue atoms get "i,j" for chain i, position j, for example "0,2"; cap atoms
                // get "c:0,2"; the atoms of the linker after chain i get "l:i".
                mark(sg.getSgroupGraph(), i + "," + j);
                mark(sg.getSuperAtom(), i + "," + j);
                mark(getCap(i, j), "c:" + i + "," + j);
            }
            mark(getChemLinker(i), "l:" + i);
        }
        return molecule;
    }

    private void mark(SelectionMolecule selection, String label) {
        if (selection == null) {
            return;
        }
        for (MolAtom atom : selection.getAtomArray()) {
            mark(atom, label);
        }
    }

    private void mark(MolAtom atom, String label) {
        // Labels are appended without a separator, so an atom in two selections carries both, such
        // as "0,1c:0,1", and a second call appends every label again.
        final String existing = (String) atom.getProperty("s") == null ? "" : (String) atom.getProperty("s");
        atom.putProperty("s", existing + label);
    }    
}
