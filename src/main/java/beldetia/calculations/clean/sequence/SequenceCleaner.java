/*
 * Lays out the residue sequences of a molecule. It first rejects any residue in GUI expanded
 * state, and it stops if a side-chain attachment point ties a residue to a linker or to another
 * residue. Otherwise each sequence is cleaned on its own, then each chemical linker i and sequence
 * i + 1 are moved so that they continue to the right of sequence i. Sequences, linkers and caps
 * all come from one SequenceClassifier, and every step edits the coordinates of those shared atoms
 * in place. When a sequence is longer than MAX_LINE_LENGTH residues, the short sequences aligned
 * beside its last line are shifted down together with that line when any of them rises higher
 * above its backbone than the line itself.
 */
package beldetia.calculations.clean.sequence;

import beldetia.calculations.clean.fixers.MoleculeAdapter;
import beldetia.calculations.clean.fixers.collision.BondCollisionChecker;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cleans residue sequences. The molecule must be
 * contracted or expanded but not in GUI expanded state.
 * Only a restricted set of structures can be cleaned. Read the documentation
 * of {@link #clean()} for more details.
 *
 */
public final class SequenceCleaner {
    private static final Logger LOGGER = Logger.getLogger(SequenceCleaner.class.getName());
    
    public static final double LINE_SPACING = 2.1;
    
    /**
     * Residues per drawn line. A sequence longer than this is multi-line, and residue index
     * MAX_LINE_LENGTH - 1 ends its first line.
     */
    static final int MAX_LINE_LENGTH = 20;
    
    /**
     * Linker i joins the last residue of sequence i to the first residue of sequence i + 1; the
     * cleaner moves the atoms this classifier hands out.
     */
    private final SequenceClassifier classifier; 
    
    public SequenceCleaner(Molecule molecule) {
        this.classifier = new SequenceClassifier(molecule);
    }
    
    /**
     * Cleans the sequences of the molecule.
     * The molecule can be contracted or expanded.
     * Nothing is cleaned if a residue has an occupied side chain attachment point
     * bonded to a linker or to a residue of a sequence.
     * The input molecule can't have residues in GUI expanded state.
     * 
     * @throws IllegalArgumentException if the input molecule has a residue in GUI expanded state.
     */
    public void clean() {
        // Checked before anything moves, so a rejected molecule keeps all its coordinates.
        if (hasGUIExpandedSgroup(classifier)) {
            throw new IllegalArgumentException("Sequence clean does not accept molecules with abbreviations in XC state.");
        }
        // A blocked molecule returns quietly with no coordinate changed.
        if (!cleanable()) {
            return;
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Cleaning the sequences.");
        }
        // Every sequence is cleaned before any alignment, so alignment starts from the positions
        // this loop leaves.
        for (int i = 0; i < classifier.getSequenceCount(); ++i) {
            OneSequenceCleaner.cleanSequence(classifier, i);
        }
        alignSequences();
        
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Clean finished.");
        }
    }
    
    /**
     * Returns false when any residue has a used attachment point of order above 2 whose bond leads
     * into a linker or into a residue of any sequence. Orders 1 and 2 are the left and right
     * backbone connections that the alignment code uses, so they are not checked. With no
     * sequences the result is true.
     */
    private boolean cleanable() {
        for (int s = 0; s < classifier.getSequenceCount(); ++s) {
            List<SuperatomSgroup> sequence = classifier.getSequence(s);
            for (int i = 0; i < sequence.size(); ++i) {
                SuperatomSgroup sg = sequence.get(i);
                List<AttachmentPoint> attachmentPoints = sg.getAttachmentPoints();
                for (AttachmentPoint ap : attachmentPoints) {
                    if (ap.getOrder() > 2 && !ap.isFree()) {
                        MolBond bond = ap.getBond();
                        // Takes the bond end outside this residue; an atom of the residue or its
                        // superatom counts as inside, so both contracted and expanded residues
                        // work.
                        MolAtom other = sg.contains(bond.getAtom1()) || ((Object) bond.getAtom1()).equals(sg.getSuperAtom()) ? bond.getAtom2() : bond.getAtom1();
                        if (isInLinkerOrSequence(other)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Searches every linker (a null linker is skipped) and every residue of every sequence.
     */
    private boolean isInLinkerOrSequence(MolAtom other) {
        for (int i = 0; i < classifier.getSequenceCount(); ++i) {
            SelectionMolecule linker = classifier.getChemLinker(i);
            if (linker != null && linker.contains(other)) {
                return true;
            }
            List<SuperatomSgroup> sequence = classifier.getSequence(i);
            for (SuperatomSgroup sg : sequence) {
                if (sg.contains(other)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Runs a bond collision check of the linker against each residue separately. For each residue
     * that fails, the whole sequence is added, so the list may hold repeats, and callers only test
     * it for emptiness.
     */
    private List<SuperatomSgroup> getOverlappingResidues(SelectionMolecule linker, List<SuperatomSgroup> sequence) {
        List<SuperatomSgroup> colliding = new ArrayList<SuperatomSgroup>();
        for (SuperatomSgroup sg : sequence) {
            if (!new BondCollisionChecker<>().check(createAdapter(linker, sg))) {
                colliding.addAll(sequence);
            }
        }
        return colliding;
    }
    
    /**
     * Builds a new selection holding the linker atoms plus the residue as drawn: only its
     * superatom when contracted, its full graph otherwise.
     */
    private MoleculeAdapter createAdapter(SelectionMolecule linker, SuperatomSgroup sg) {
        SelectionMolecule toAdapt = new SelectionMolecule();
        toAdapt.fuse(linker);
        
        if (sg.isContracted()) {
            toAdapt.add(sg.getSuperAtom());
        } else {
            toAdapt.fuse(sg.getSgroupGraph());
        }
        
        return new MoleculeAdapter(toAdapt);
    }
    
    /**
     * Works left to right. After a multi-line sequence i, the next single-line sequences whose
     * last residue ends at or left of the first line's right edge are aligned as well, and then
     * the last line is shifted with them. Example with four sequences, 0 multi-line, 1 short and
     * fitting, 2 multi-line: align(0) places linker 0 and sequence 1, then j = 1 passes, so
     * align(1) places linker 1 and sequence 2. j = 2 stops because sequence 2 is multi-line, the
     * last line of sequence 0 is fitted with j = 2, and i resumes at 2.
     */
    private void alignSequences() {
        int sequenceToAlignCount = classifier.getSequenceCount() - 1; // the last sequence has no next sequence to align
        for (int i = 0; i < sequenceToAlignCount; ++i) {
            alignNextChemLinkerAndSequence(i);
            if (isMultiLineSequence(i)) {
                double lastX = getRightEndX(i);
                int j = i+1; 
                for (; j < sequenceToAlignCount && !isMultiLineSequence(j) && isUnderSequenceLine(j, lastX); ++j) {
                    alignNextChemLinkerAndSequence(j);
                }
                
                translateLastLineOfSequenceToFit(i, j, lastX);
                i = j-1; // set i to the last index that has been aligned, then the for loop will increase it with one.
            }
        }
    }

    /**
     * True when the last residue's right connection atom, or its superatom, has x at or below the
     * given limit, meaning the sequence ends within the first line's width.
     */
    private boolean isUnderSequenceLine(int alignedSequence, 
            double lastXOfMultiLine) {
        List<SuperatomSgroup> aligned = classifier.getSequence(alignedSequence);
        SuperatomSgroup lastResidue = aligned.get(aligned.size() -1);
        return SequenceCleanerUtil.getVisibleAtom(lastResidue, 2).getX() <= lastXOfMultiLine;
    }

    /**
     * Right edge of the first line: x of the right connection atom of residue MAX_LINE_LENGTH - 1,
     * plus the same 1.54 step used between connected atoms elsewhere. Only called for multi-line
     * sequences, which always have that residue.
     */
    private double getRightEndX(int sequenceIndex) {
        SuperatomSgroup lastResidue = classifier.getSequence(sequenceIndex).get(MAX_LINE_LENGTH - 1);
        return SequenceCleanerUtil.getVisibleAtom(lastResidue, 2).getX() + 1.54;
    }

    private boolean isMultiLineSequence(int sequenceIndex) {
        return classifier.getSequence(sequenceIndex).size() > MAX_LINE_LENGTH;
    }

    // we align the chem linker chemLinkerIndex to sequence chemLinkerIndex+1.
    private void alignNextChemLinkerAndSequence(int chemLinkerIndex) {
        // Order matters: the linker is first placed at the left sequence's right end, then rotated
        // about that point toward the next sequence and flipped if needed, and only then is the
        // next sequence moved to the linker's new end.
        DPoint3 leftConnectionNewPos = translateChemLinkerToLeftSequence(chemLinkerIndex);
        rotateChemLinker(chemLinkerIndex, leftConnectionNewPos);
        flipChemLinkerIfNecessary(chemLinkerIndex, leftConnectionNewPos.y);
        translateSequenceToLeftChemLinker(chemLinkerIndex + 1);
    }
    
    private void translateLastLineOfSequenceToFit(int multiLineIndex, int lastAlignedIndex, double xLimit) {
        List<SuperatomSgroup> sequence = classifier.getSequence(multiLineIndex);
        // For 45 residues the last line starts at 45 - 5 = 40; for 40 residues 40 - 0 equals the
        // size, so the full last line starts at 20.
        int lastLineStartIndex = sequence.size() - (sequence.size() % MAX_LINE_LENGTH);
        if (lastLineStartIndex == sequence.size()) {
            lastLineStartIndex -= MAX_LINE_LENGTH;
        }
        
        // The left connection atom of the last line's first residue gives the backbone y that
        // every height below is measured from.
        double backboneYCoord = SequenceCleanerUtil.getVisibleAtom(sequence.get(lastLineStartIndex), 1).getY();
        
        // How far the last line's own residues or caps rise above its backbone; 0 if nothing does.
        double currentYShift = getMaxUpperExtent(multiLineIndex, lastLineStartIndex, sequence.size(), backboneYCoord);
        
        double maxYShift = currentYShift;
        
        // Only atoms within the first line's width (x up to xLimit) count. A linker with no atom
        // there yields about -Double.MAX_VALUE and never wins.
        for (int seqIndex = multiLineIndex; seqIndex < lastAlignedIndex; ++seqIndex) {
            MolAtom[] chemLinkerAtoms = classifier.getChemLinker(seqIndex).getAtomArray();
            double chemLinkerYShift = findMaxYWithXLimit(chemLinkerAtoms, xLimit) - backboneYCoord;
            double nextSequenceYShift = getMaxUpperExtent(seqIndex + 1, 0, MAX_LINE_LENGTH, backboneYCoord, xLimit);
            maxYShift = Math.max(maxYShift, Math.max(chemLinkerYShift, nextSequenceYShift));
        }
        
        // Example: the last line rises 2 above its backbone and a neighbour rises 5, so the last
        // line, each linker and each following sequence all move by -3 in y together.
        if (maxYShift > currentYShift) {
            DPoint3 translation = new DPoint3(0, currentYShift - maxYShift, 0);
            translate(multiLineIndex, lastLineStartIndex, translation);
            for (int seqIndex = multiLineIndex; seqIndex < lastAlignedIndex; ++seqIndex) {
                MolAtom[] chemLinkerAtoms = classifier.getChemLinker(seqIndex).getAtomArray();
                SequenceCleanerUtil.translateAtoms(chemLinkerAtoms, translation);
                translate(seqIndex + 1, 0, translation);
            }
        }
    }

    /**
     * Height above backboneYCoord of residues from start to end, clamped to the sequence size. A
     * residue's cap is measured instead of the residue when it has one, contracted uncapped
     * residues are skipped, and the result is never below 0.
     */
    private double getMaxUpperExtent(int sequenceIndex, int startResidueIndex, int endResidueIndex, double backboneYCoord) {
        List<SuperatomSgroup> sequence = classifier.getSequence(sequenceIndex);
        double maxY = backboneYCoord;
        for (int i = startResidueIndex; i < endResidueIndex && i < sequence.size(); ++i) {
            SelectionMolecule cap = classifier.getCap(sequenceIndex, i);
            if (cap == null) {
                if (sequence.get(i).isExpanded()) {
                    maxY = Math.max(maxY, findMaxY(sequence.get(i).getAtomArray()));
                }
            } else {
                maxY = Math.max(maxY, findMaxY(cap.getAtomArray()));
            }
        }
        
        return maxY - backboneYCoord;
    }

    /**
     * Same as the overload above, but only atoms with x at or below xLimit count.
     */
    private double getMaxUpperExtent(int sequenceIndex, int startResidueIndex, int endResidueIndex, double backboneYCoord, double xLimit) {
        List<SuperatomSgroup> sequence = classifier.getSequence(sequenceIndex);
        double maxY = backboneYCoord;
        for (int i = startResidueIndex; i < endResidueIndex && i < sequence.size(); ++i) {
            SelectionMolecule cap = classifier.getCap(sequenceIndex, i);
            if (cap == null) {
                if (sequence.get(i).isExpanded()) {
                    maxY = Math.max(maxY, findMaxYWithXLimit(sequence.get(i).getAtomArray(), xLimit));
                }
            } else {
                maxY = Math.max(maxY, findMaxYWithXLimit(cap.getAtomArray(), xLimit));
            }
        }
        
        return maxY - backboneYCoord;
    }
    
    /**
     * Returns -Double.MAX_VALUE for an empty array or when no atom lies at or left of xLimit.
     */
    private static double findMaxYWithXLimit(MolAtom[] atoms, double xLimit) {
        double maxY = -Double.MAX_VALUE;
        
        for (MolAtom atom : atoms) {
            if (atom.getX() <= xLimit) {
                maxY = Math.max(atom.getY(), maxY);
            }
        }
        
        return maxY;
    }
    
    /**
     * Returns -Double.MAX_VALUE for an empty array.
     */
    private static double findMaxY(MolAtom[] atoms) {
        double maxY = -Double.MAX_VALUE;
        
        for (MolAtom atom : atoms) {
            maxY = Math.max(atom.getY(), maxY);
        }
        
        return maxY;
    }
    
    /**
     * First mirrors the linker across y = backboneYCoord when it reaches further below that line
     * than above it. If it then collides with any residue of the left sequence, it is mirrored
     * once more, which can undo the first flip.
     */
    private void flipChemLinkerIfNecessary(int chemLinkerIndex, double backboneYCoord) {
        SelectionMolecule chemLinker = classifier.getChemLinker(chemLinkerIndex);
        DPoint3[] chemLinkerCube = chemLinker.getEnclosingCube();
        // the linker flipped if it is lower than the backbone coord
        if (chemLinkerCube[1].y - backboneYCoord < backboneYCoord - chemLinkerCube[0].y) {
            SequenceCleanerUtil.flip(chemLinker, backboneYCoord);
        } 
        
        if (!getOverlappingResidues(chemLinker, classifier.getSequence(chemLinkerIndex)).isEmpty()) {
            SequenceCleanerUtil.flip(chemLinker, backboneYCoord);
        }
    }
    
    private void translateSequenceToLeftChemLinker(int sequenceIndex) {
        // Moves the whole sequence so that its first residue's left connection atom lands 1.54
        // right of the bonded linker atom, at the same y; residue 0 needs a bond on attachment
        // point 1.
        SuperatomSgroup residue = classifier.getSequence(sequenceIndex).get(0);
        MolAtom translationAtom = SequenceCleanerUtil.getVisibleAtom(residue, 1);
        MolBond connectionBond = residue.getAttachmentPoint(1).getBond();
        
        MolAtom connectionAtom = connectionBond.getOtherAtom(translationAtom);
        DPoint3 expectedLocation = new DPoint3(connectionAtom.getX() + 1.54, 
                connectionAtom.getY(), 
                0);
        translate(sequenceIndex, 0, DPoint3.subtract(expectedLocation, translationAtom.getLocation()));
        // Runs after the move, because only then can a linker ligand end up on top of the moved
        // atom.
        fixCollisionAfterSequenceTranslation(translationAtom, connectionAtom);
    }
    
    /**
     * This is necessary if the chem linker have a "backbone like" attachment
     * to the sequence.
     */
    private void fixCollisionAfterSequenceTranslation(MolAtom translationAtom, MolAtom connectionAtom) {
        // Each other ligand of the connection atom lying within 0.385 of the moved atom is turned
        // by -π/2 about z around the connection atom, taking it off the new bond.
        for (MolAtom ligand : connectionAtom.getLigands()) {
            // default bond length * .25
            if (ligand != translationAtom && ligand.getLocation().distance(translationAtom.getLocation()) < 0.385) {
                CTransform3D rot = new CTransform3D();
                rot.setRotation(0, 0, 1, -Math.PI/2);
                rot.setRotationCenter(connectionAtom.getLocation());
                ligand.transform(rot, false);
            }
    
        }    
    }
    
    /**
     * Moves every linker atom so that the atom bonded on attachment point 2 of the left sequence's
     * last residue lands 1.54 right of that residue's connection atom, at the same y. Returns that
     * target point, which callers then use as the rotation center and as the flip axis.
     */
    private DPoint3 translateChemLinkerToLeftSequence(int chemLinkerIndex) {
        List<SuperatomSgroup> connection = classifier.getSequence(chemLinkerIndex);
        SuperatomSgroup residue = connection.get(connection.size() - 1);
        MolAtom connectionAtom = SequenceCleanerUtil.getVisibleAtom(residue, 2);
        MolBond connectionBond = residue.getAttachmentPoint(2).getBond();
        
        MolAtom translationAtom = connectionBond.getOtherAtom(connectionAtom);
        DPoint3 expectedLocation = new DPoint3(connectionAtom.getX() + 1.54, 
                connectionAtom.getY(), 
                0);
        
        SelectionMolecule chemLinker = classifier.getChemLinker(chemLinkerIndex);
        SequenceCleanerUtil.translateAtoms(chemLinker.getAtomArray(), 
                DPoint3.subtract(expectedLocation, translationAtom.getLocation()));
        
        return expectedLocation;
    }

    /**
     * Rotates the whole linker about rotationCenter so that the atom bonded to the next sequence's
     * first residue, on attachment point 1, lies level with the center.
     */
    private void rotateChemLinker(int chemLinkerIndex, DPoint3 rotationCenter) {
        SuperatomSgroup residue = classifier.getSequence(chemLinkerIndex + 1).get(0);
        MolAtom connectionAtom = SequenceCleanerUtil.getVisibleAtom(residue, 1);
        MolBond connectionBond = residue.getAttachmentPoint(1).getBond();
        
        MolAtom rotationAtom = connectionBond.getOtherAtom(connectionAtom);
        
        CTransform3D rotation = SequenceCleanerUtil.getRotationToAlignHorizontally(rotationCenter, rotationAtom.getLocation());
        
        classifier.getChemLinker(chemLinkerIndex).transform(rotation);
    }
    
    /**
     * Moves residues fromResidue to the end together with their caps: an expanded residue moves
     * all its atoms, a contracted one only its superatom. The right cap moves only with the last
     * sequence.
     */
    private void translate(int sequenceIndex, int fromResidue, DPoint3 translation) {
        List<SuperatomSgroup> sequence = classifier.getSequence(sequenceIndex);
        for (int i = fromResidue; i < sequence.size(); ++i) {
            SuperatomSgroup residue = sequence.get(i);
            if (residue.isExpanded()) {
                SequenceCleanerUtil.translateAtoms(residue.getAtomArray(), translation);
            } else {
                SequenceCleanerUtil.translateAtom(residue.getSuperAtom(), translation);
            }
            
            SelectionMolecule cap = classifier.getCap(sequenceIndex, i);
            if (cap != null) {
                SequenceCleanerUtil.translateAtoms(cap.getAtomArray(), translation);
            }
        }
        
        if (sequenceIndex == classifier.getSequenceCount() - 1) {
            SelectionMolecule rightCap = classifier.getRightCap();
            if (rightCap != null) {
                SequenceCleanerUtil.translateAtoms(rightCap.getAtomArray(), translation);
            }
        }
    }
    
    /**
     * Stops at the first residue in state 3 found in any sequence.
     */
    private static boolean hasGUIExpandedSgroup(SequenceClassifier classifier) {
        for (int i = 0; i < classifier.getSequenceCount(); ++i) {
            List<SuperatomSgroup> sequence = classifier.getSequence(i);
            for (SuperatomSgroup residue : sequence) {
                // 3 is the GUI expanded state
                if (residue.getXState() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False when the classifier found no sequences; clean() then changes nothing.
     */
    public boolean hasSequences() {
        return classifier.getSequenceCount() > 0;
    }

}
