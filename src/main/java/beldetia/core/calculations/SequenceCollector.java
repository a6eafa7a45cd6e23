package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.sgroup.sequence.Sequence;
import beldetia.struc.sgroup.sequence.SequenceContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to collect sequence information from a molecule with sequence Sgroups.
 * This class does not care whether the molecule is sequence at all or not. It is assumed that
 * the necessary checks are already done.
 */
public class SequenceCollector {

    //max. difference of Y coordinates to be in the same row
    private static double THRESHOLD = 0.4;

    /**
     * Returns {@code true} if the given molecule is a pure sequence.<br/>
     * In case every (not hierarchic) SgroupAtom is a member of AminoAcid Sgroup the method will return
     * {@code true}.
     * @param mol a molecule
     * @return {@code true} if the given molecule is a pure sequence
     */
    public static boolean isSequence(Molecule mol) {
        // A molecule without any Sgroup is never a sequence.
        boolean isSequence = (mol.getSgroupCount() != 0);
        for(Sgroup sg : mol.getSgroupArray()) {
            // Accepted Sgroups are top-level amino acid Sgroups and children whose parent is an
            // amino acid Sgroup; anything else ends the scan as not a sequence.
            if (!(sg instanceof AminoAcidSgroup) || sg.getParentSgroup() != null) {
                if((sg.getParentSgroup() == null) || !(sg.getParentSgroup() instanceof AminoAcidSgroup)) {
                    isSequence = false;
                    break;
                }
            }
        }
        return isSequence;
    }

    /**
     * Collects sequence information from the given molecule.
     * To collect the sequence information the molecule's Sgroups will be iterated and every AminoAcid Sgroup
     * and its related connections will be saved.<br/>
     * @param mol the source molecule
     * @return the {@link beldetia.struc.sgroup.sequence.SequenceContainer} Object with the collected information. <br/>
     */
    public static SequenceContainer collectSequences(Molecule mol) {
        SequenceContainer container = new SequenceContainer();
        // Chains start at elements whose attachment point 1 is free, so a ring with no free point
        // 1 yields no first element here and is picked up by findCyclicSequences.
        List<AminoAcidSgroup> firstElements = findFirstElements(mol);
        for (AminoAcidSgroup element : firstElements) {
            Sequence sequence = new Sequence();
            findNextSequenceElement(element,sequence);
            container.addSequence(sequence);
        }
        // Must run after the linear chains are stored, because it relies on container membership
        // to find the elements not yet visited.
        findCyclicSequences(mol, container);
        for (Sequence sequence : container) {
            // Empty rows are ignored
            findSpikes(sequence);
            sequence.sortRows();
        }
        return container;
    }

    /**
     * Finds the bond with the biggest length of a sequence that has a cyclic sequence Structure.
     * To find it, the bonds of the attachment points 1 and 2 of the elements are compared. <br/>
     * @param sequence the sequence
     * @return the bond with the biggest bond length
     */
    private static MolBond findCyclicBond(Sequence sequence) {
        MolBond crossinBond = null;
        double length = 0.0;
        // The longest occupied bond on point 1 or 2 is taken as the ring-closing bond; it stays
        // null when every such point is free.
        for(AminoAcidSgroup element : sequence.getRowsList()) {
            if (element.getAttachmentPointOrders().contains(1)) {
                AttachmentPoint ap = element.getAttachmentPoint(1);
                if (!ap.isFree() && ap.getBond().getLength() > length) {
                    length = ap.getBond().getLength();
                    crossinBond = ap.getBond();
                }
            }
            if (element.getAttachmentPointOrders().contains(2)) {
                AttachmentPoint ap = element.getAttachmentPoint(2);
                if (!ap.isFree() && ap.getBond().getLength() > length) {
                    length = ap.getBond().getLength();
                    crossinBond = ap.getBond();
                }
            }
        }
        return crossinBond;
    }

    private static void findCyclicSequences(Molecule mol, SequenceContainer container) {
        // Check cyclic sequences
        // Some AminoAcid Sgroups may be unchecked - maybe cyclic sequences
        int elementCount = 0;
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof AminoAcidSgroup) {
                elementCount++;
            }
        }
        // Equal counts mean every amino acid Sgroup already belongs to a linear chain, so the
        // second scan is skipped.
        if (container.getAminoAcidCount() != elementCount) {
            for (Sgroup element : mol.getSgroupArray()) {
                if(element instanceof AminoAcidSgroup && !container.contains((AminoAcidSgroup) element) ) {
                    Sequence sequence = new Sequence();
                    findNextSequenceElement((AminoAcidSgroup) element,sequence);
                    container.addSequence(sequence);
                    // The walk started at an arbitrary ring member, so the rows are rebuilt from
                    // the element after the cyclic bond.
                    if (isClosedRing(sequence)) {
                        sortCyclicSequence(sequence);
                    }
                }
            }
        }
    }

    /**
     * Finds the first elements of a sequence within a molecule<br/>
     * To find these elements the attachment order of the sgroups will be checked.
     * To determine if the Sgroup is the first in the sequence chain. If in the attachment order a '1' is included it is classified as first element.
     * @param mol the source molecule
     * @return A list of the first elements in the sequences
     */
    private static List<AminoAcidSgroup> findFirstElements(Molecule mol) {
        List<AminoAcidSgroup> firstElements = new ArrayList<>();
        for(Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof AminoAcidSgroup) {
                // Only a free point 1 marks a chain start; an occupied one means a predecessor
                // exists.
                if (((AminoAcidSgroup)sg).getFreeAttachmentPointOrders().contains(1)) {
                    firstElements.add((AminoAcidSgroup)sg);
                }
            }
        }
        return firstElements;
    }

    /**
     * Finds the next Sgroup in the sequence as long there is no cycle somewhere in the sequence
     * @param element the current sequence element
     * @param sequence the current sequence
     */
    private static void findNextSequenceElement(AminoAcidSgroup element, Sequence sequence) {
        // Stops on a missing element, on an element already in the sequence (which ends a ring
        // walk after one turn) and on elements without point 2.
        if (element == null || sequence.contains(element) || !element.getAttachmentPointOrders().contains(2)) {
            return;
        }
        // A new row opens for the first element and whenever the Y jump from the previous element
        // exceeds THRESHOLD.
        if (sequence.getLastAminoAcid() == null || isNewRow(sequence.getLastAminoAcid(), element)) {
            sequence.addEmptyRow();
        }
        sequence.addAminoAcid(element);
        AttachmentPoint ap = element.getAttachmentPoint(2);
        if (ap.isFree()) {
            return;
        }
        MolAtom neighbour;
        // A contracted group is bonded through its superatom, an expanded one through the
        // attachment atom itself.
        if (element.isContracted()) {
            neighbour = ap.getBond().getOtherAtom(element.getSuperAtom());
        } else {
            neighbour = ap.getBond().getOtherAtom(ap.getAtom());
        }
        AminoAcidSgroup nextElement;
        if (neighbour instanceof SgroupAtom) {
            // The neighbour is cast to AminoAcidSgroup without a check, so the chain is expected
            // to continue only into amino acid Sgroups.
            nextElement = (AminoAcidSgroup) ((SgroupAtom) neighbour).getSgroup();
        } else {
            nextElement = (AminoAcidSgroup) neighbour.getAttachParentSgroup();
        }
        findNextSequenceElement(nextElement, sequence);
    }

    private static boolean isClosedRing(Sequence sequence) {
        AminoAcidSgroup last = sequence.getLastAminoAcid();
        if (last == null || last.getAttachmentPoint(2).isFree()) {
            return false;
        }
        AttachmentPoint ap = last.getAttachmentPoint(2);
        MolAtom neighbour = last.isContracted() ? ap.getBond().getOtherAtom(last.getSuperAtom())
                : ap.getBond().getOtherAtom(ap.getAtom());
        return sequence.contains(getElement(neighbour));
    }

    private static boolean isNewRow(AminoAcidSgroup previousElement, AminoAcidSgroup element) {
        boolean newRow = false;
        // Rows differ when Y coordinates differ by more than THRESHOLD, e.g. 1.0 and 1.5 differ by
        // 0.5 and give a new row, 1.0 and 1.3 do not.
        if (Math.abs(getYCoordinate(previousElement) - getYCoordinate(element)) > THRESHOLD) {
            newRow = true;
        }
        return newRow;
    }

    private static double getYCoordinate(AminoAcidSgroup element) {
        double yCoordinate;
        // An expanded group takes its Y from the point 1 atom, a contracted one from its
        // superatom.
        if (element.isExpanded()) {
            assert element.getAttachmentPointOrders().contains(1);
            yCoordinate = element.getAttachmentPoint(1).getAtom().getY();
        } else {
            yCoordinate = element.getSuperAtom().getY();
        }
        return yCoordinate;
    }

    /**
     * Sorts the cyclic sequences. Finds the bond with the biggest bond length and uses it for the sorting process.
     * When a even amount of aminoAcid Sgroups is in the sequence, the cyclic bond does not have the specific label of
     * a crossing bond of an aminoAcid. Therefor it is necessary to get the right Sgroup from the bonds Atoms to start
     * the sequence search.
     *
     * @param sequence the current sequence
     */
    private static void sortCyclicSequence(Sequence sequence) {
        MolBond cyclicBond = findCyclicBond(sequence);
        sequence.setCyclicBond(cyclicBond);
        if(cyclicBond == null) {
            return;
        }
        AminoAcidSgroup firstElement = getElement(cyclicBond.getAtom1());
        // The walk must begin at the element holding the cyclic bond on point 1; otherwise the
        // element on the other bond end is used.
        if (firstElement == null || SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(firstElement, cyclicBond).getOrder() != 1) {
            firstElement = getElement(cyclicBond.getAtom2());
        }
        // The rows from the arbitrary start are dropped before the walk is repeated from the
        // chosen first element.
        sequence.clearRows();
        findNextSequenceElement(firstElement,sequence);
    }

    /**
     * Returns an aminoAcid Sgroup from a specific {@link beldetia.struc.MolAtom}
     * @param atom the atom which is part of an aminoAcid Sgroup
     * @return Sgroup from a specific MolAtom
     */
    private static AminoAcidSgroup getElement(MolAtom atom) {
        if (atom instanceof SgroupAtom) {
            return (AminoAcidSgroup) ((SgroupAtom)atom).getSgroup();
        }
        return (AminoAcidSgroup) atom.getAttachParentSgroup();
    }

    /**
     * Identifies branches (spikes) in the given sequence and joins the spikes as children with their parent elements.
     * Empty rows are ignored and removed afterwards.
     * @param sequence the current sequence
     */
    private static void findSpikes(Sequence sequence) {
        // With fewer than two rows there is nothing to join.
        if (sequence.getRowCount() < 2) {
            return;
        }
        for (int i = 0; i < sequence.getRowCount(); i++) {
            List<AminoAcidSgroup> row = sequence.getRow(i);
            if (!row.isEmpty()) {
                AminoAcidSgroup element = row.get(0);
                for (int j = i + 1; j < sequence.getRowCount(); j++) {
                    List<AminoAcidSgroup> nextRow = sequence.getRow(j);
                    // A later row whose first element lies on the same Y band as this row's first
                    // element is merged into this row.
                    if (!nextRow.isEmpty() && !isNewRow(element, nextRow.get(0))) {
                        // joinRows moves rows i+1..j into row and empties them, so rows in between
                        // are absorbed too; emptied rows are skipped afterwards by the isEmpty
                        // checks.
                        joinRows(sequence, row, i, j + 1);
                    }
                }
            }
        }
        // Merging leaves empty rows behind, which are removed here.
        cleanSequence(sequence);
    }

    private static void cleanSequence(Sequence sequence) {
        Iterator<List<AminoAcidSgroup>> iterator = sequence.iterator();
        while (iterator.hasNext()) {
            List<AminoAcidSgroup> row = iterator.next();
            if (row.isEmpty()) {
                iterator.remove();
            }
        }
    }
    private static void joinRows(Sequence sequence, List<AminoAcidSgroup> row, int min, int max) {
        for (int i = min + 1; i < max; i++) {
            List<AminoAcidSgroup> currentRow = sequence.getRow(i);
            for (AminoAcidSgroup nextElement: currentRow) {
                sequence.addAminoAcidToRow(nextElement, row);
            }
            // The source row is emptied rather than removed so the indexes of the outer loops stay
            // valid.
            currentRow.clear();
        }
    }
}
