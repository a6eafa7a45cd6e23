/*
 * Lays out one residue sequence in horizontal rows of 20 residues, starting at the position of the
 * first residue's visible atom of order 1. Each residue, together with its caps, is translated so
 * its left end sits at the current x on the row's backbone y. Expanded residues are also rotated
 * level, and caps are turned to fixed directions. A residue is flipped when most of it lies below
 * the backbone, and the next residue starts 1.54 to the right of this one's order-2 visible atom.
 * When a row is complete it is shifted down by its largest upper extent, and yShift moves below it
 * for the next row.
 */
package beldetia.calculations.clean.sequence;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class OneSequenceCleaner
{
	private static final double X_SHIFT = 1.54;
	private static final double EPSILON = 1E-3;
	
	private final int sequenceIndex;
	private final List<SuperatomSgroup> sequence;
	private final SequenceClassifier classifier;
	/**
	 * Every row starts back at this x; yShift holds the backbone y of the row being built and
	 * moves down after each row.
	 */
	private double chainLeftEndX;
	private double yShift;
	
	private OneSequenceCleaner(SequenceClassifier classifier, int sequenceIndex)
	{
		this.sequenceIndex = sequenceIndex;
		this.sequence = classifier.getSequence(sequenceIndex);
		this.classifier = classifier;
	}
	
	static void cleanSequence(SequenceClassifier classifier, int sequenceIndex)
	{
		OneSequenceCleaner cleaner = new OneSequenceCleaner(classifier, sequenceIndex);
		cleaner.cleanSequence();
	}
	
	private void cleanSequence()
	{
		SuperatomSgroup firstResidue = sequence.get(0);
		MolAtom leftAtom = SequenceCleanerUtil.getVisibleAtom(firstResidue, 1);
		
		yShift = leftAtom.getY();
		chainLeftEndX = leftAtom.getX();
		
		// Rows start at residues 0, 20, 40 and so on; the last row may be shorter.
		for (int i = 0; i < sequence.size(); i += 20)
		{
			cleanARow(i);
		}
	}
	
	private void cleanARow(int fromResidueIndex)
	{
		double currentLeftEndX = chainLeftEndX;
		
		// Starting at zero means a row of only contracted residues keeps a zero extent.
		Extent maxExtent = new Extent(0, 0);
		// Save the residues of a row together with their caps
		// before shifting the row down to ensure that there is no overlap
		Collection<SelectionMolecule> residuesWithCaps = new ArrayList<SelectionMolecule>(); 
		
		for (int i = fromResidueIndex; i < fromResidueIndex + 20 && i < sequence.size(); i++)
		{
			SelectionMolecule residueWithCaps = createResidueWithCaps(i);
			// Residue and caps are moved together first; the caps are then rotated about their
			// moved attachment atoms, and only after that is the extent measured, so it includes
			// the caps.
			transformResidueWithCaps(i, currentLeftEndX, residueWithCaps);
			
			transformCaps(i);
			
			Extent extent = getExtentAndFlipIfNecessary(i, residueWithCaps, yShift);
			maxExtent = Extent.max(extent, maxExtent);
			
			residuesWithCaps.add(residueWithCaps);
			
			// Read after the move, so it uses the residue's new right end.
			currentLeftEndX = getNextResidueLeftEnd(i);
		}
		
		// With backbone y0, upper U and lower L, the row moves to backbone y0−U, and the next
		// backbone is placed 2.1 below the row's lowest point, at y0−2.1−U−L.
		shiftLine(residuesWithCaps, -maxExtent.upper);
		yShift -= 2.1 + maxExtent.upper + maxExtent.lower;
	}

	private void transformCaps(int residueIndex) {
		SuperatomSgroup group = sequence.get(residueIndex);
		
		if (group.isContracted()) // contracted
		{
			SelectionMolecule cap = classifier.getCap(sequenceIndex, residueIndex);
			if (cap != null)
			{
				// A side cap points straight up, the left cap points left (π) and the right cap
				// points right (0); the side cap is turned only for contracted residues.
				rotateCap(group, cap, 3, Math.PI/2);
			}
		}
		if (isVeryFirstResidue(residueIndex))
		{
			SelectionMolecule leftCap = classifier.getLeftCap();
			if (leftCap != null)
			{
				rotateCap(group, leftCap, 1, Math.PI);
			}
		}
		if (isVeryLastResidue(residueIndex))
		{
			SelectionMolecule rightCap = classifier.getRightCap();
			if (rightCap != null)
			{
				rotateCap(group, rightCap, 2, 0);
			}
		}
	}

	private void transformResidueWithCaps(int residueIndex, double leftEndX,
			SelectionMolecule residueWithCaps) {
		SuperatomSgroup group = sequence.get(residueIndex);
		DPoint3 newLeftEnd = new DPoint3(leftEndX, yShift, 0);
		
		if (group.isExpanded()) // expanded 
		{
			// Move attachment point 1 to the new left end, then rotate so that
			// attachment point 2 lies horizontally to the right of it.
			DPoint3 oldLeftEnd = group.getAttachmentPoint(1).getAtom().getLocation();
			SequenceCleanerUtil.translateAtoms(residueWithCaps.getAtomArray(), DPoint3.subtract(newLeftEnd, oldLeftEnd));
			
			DPoint3 newRightEnd = group.getAttachmentPoint(2).getAtom().getLocation();
			// Built from the already translated positions, so the rotation is taken about the new
			// left end.
			CTransform3D rotation = SequenceCleanerUtil.getRotationToAlignHorizontally(newLeftEnd, newRightEnd);
			
			residueWithCaps.transform(rotation);
		}
		else // contracted
		{
			// A contracted residue is placed by putting its superatom at the left end.
			SequenceCleanerUtil.translateAtoms(residueWithCaps.getAtomArray(), DPoint3.subtract(newLeftEnd, group.getSuperAtom().getLocation()));
		}
	}

	private SelectionMolecule createResidueWithCaps(int residueIndex) {
		SelectionMolecule residueWithCap = new SelectionMolecule();
		SuperatomSgroup group = sequence.get(residueIndex);
		
		if (group.isExpanded()) // expanded
		{
			residueWithCap.fuse(group.getSgroupGraph(), false);
		}
		else // contracted
		{
			residueWithCap.add(group.getSuperAtom());
		}
		
		SelectionMolecule cap = classifier.getCap(sequenceIndex, residueIndex);
		if (cap != null)
		{
			residueWithCap.fuse(cap, false);
			// The bond across attachment point 3 is added too, so the cap stays joined to the
			// residue in the selection.
			residueWithCap.add(group.getAttachmentPoint(3).getBond());
		}
		
		if (isVeryFirstResidue(residueIndex))
		{
			SelectionMolecule leftCap = classifier.getLeftCap();
			if (leftCap != null)
			{
				residueWithCap.fuse(leftCap, false);
				residueWithCap.add(group.getAttachmentPoint(1).getBond());
			}
		}
		
		if (isVeryLastResidue(residueIndex))
		{
			SelectionMolecule rightCap = classifier.getRightCap();
			if (rightCap != null)
			{
				residueWithCap.fuse(rightCap, false);
				residueWithCap.add(group.getAttachmentPoint(2).getBond());
			}
		}
		
		return residueWithCap;
	}

	private boolean isVeryLastResidue(int residueIndex) {
		// True only for the last residue of the last sequence, which is the one that carries the
		// right cap.
		return sequenceIndex == classifier.getSequenceCount() - 1 && residueIndex == sequence.size() - 1;
	}

	private boolean isVeryFirstResidue(int residueIndex) {
		return sequenceIndex == 0 && residueIndex == 0;
	}

	private double getNextResidueLeftEnd(int residueIndex) {
		return SequenceCleanerUtil.getVisibleAtom(sequence.get(residueIndex), 2).getX() + X_SHIFT;
	}

	private Extent getExtentAndFlipIfNecessary(int residueIndex,
			SelectionMolecule residueWithCaps, double backboneYCoord) {
		SuperatomSgroup residue = sequence.get(residueIndex);
		
		// A selection holding a single atom is a lone superatom, which adds no height beyond the
		// backbone.
		if (residueWithCaps.getAtomCount() == 1) // contracted residue
		{
			return new Extent(0, 0);
		}
		else //expanded 
		{
			DPoint3[] corners = residueWithCaps.getEnclosingCube();
			double minY = corners[0].y;
			double maxY = corners[1].y;
			
			if (residue.isExpanded() && residue instanceof AminoAcidSgroup)
			{
				return fixAminoAcid(residueWithCaps, backboneYCoord,
						(AminoAcidSgroup) residue, minY, maxY);
			}
			
			return fixGeneralResidue(residueWithCaps, backboneYCoord, minY, maxY);
		}
	}

	private Extent fixGeneralResidue(SelectionMolecule residueWithCaps,
			double backboneYCoord, double minY, double maxY) {
		// For backbone 0 with minY −3 and maxY 1, more lies below, so the residue is flipped and
		// the result is Extent(3, 1).
		if (backboneYCoord - minY > maxY - backboneYCoord)
		{				
			SequenceCleanerUtil.flip(residueWithCaps, backboneYCoord);
			
			return new Extent(backboneYCoord - minY, maxY - backboneYCoord);
		}
		
		return new Extent(maxY - backboneYCoord, backboneYCoord - minY);
	}

	private Extent fixAminoAcid(SelectionMolecule residueWithCaps,
			double backboneYCoord, AminoAcidSgroup residue, double minY,
			double maxY) {
		// Place the double bonded oxygen straight below its neighbour.
		// If other atoms lie below the backbone, the amino acid is flipped first.
		MolAtom oxygen = findDownwardsOxygen(residue);
		// Without such an oxygen, the amino acid is treated like any other residue.
		if (oxygen == null)
		{
			return fixGeneralResidue(residueWithCaps, backboneYCoord, minY, maxY);
		}
		else
		{
			double upperExtent = maxY - backboneYCoord;
			
			// The oxygen itself is ignored here, so an oxygen below the backbone alone never
			// causes a flip.
			if (hasOtherAtomBelowBackbone(residue, oxygen, backboneYCoord))
			{
				SequenceCleanerUtil.flip(residueWithCaps, backboneYCoord);
				upperExtent = backboneYCoord - minY;
			}
			
			MolAtom connectionOfOxygen = oxygen.getBond(0).getOtherAtom(oxygen);
			// The oxygen goes 1.54 straight below the atom across its first bond, which is why the
			// lower extent is exactly X_SHIFT.
			oxygen.setXY(connectionOfOxygen.getX(), connectionOfOxygen.getY() - X_SHIFT);
			return new Extent(upperExtent, X_SHIFT);
		}
	}

	private static boolean hasOtherAtomBelowBackbone(AminoAcidSgroup residue,
			MolAtom oxygen, double backboneYCoord) {
		for (MolAtom atom : residue.getAtomArray())
		{
			if (atom != oxygen)
			{
				// The tolerance keeps atoms lying on the backbone from counting as below it.
				if (atom.getY() < backboneYCoord - EPSILON)
				{
					return true;
				}
			}
		}
		return false;
	}

	private static MolAtom findDownwardsOxygen(AminoAcidSgroup aminoAcid) {
		MolAtom connectionAtom = aminoAcid.getAttachmentPoint(2).getAtom();
		MolBond crossingBond = aminoAcid.getAttachmentPoint(2).getBond();
		// Returns the first oxygen (atomic number 8) that is double bonded to the
		// attachment-point-2 atom through a bond other than the crossing bond.
		for (MolBond bond : connectionAtom.getBondArray())
		{
			// double bond
			if (bond != crossingBond && bond.getType() == 2)
			{
				MolAtom neighbour = bond.getOtherAtom(connectionAtom);
				if (neighbour.getAtno() == 8)
				{
					return neighbour;
				}
			}
		}
		return null;
	}

	// Shift all atoms of all residues by spacing in y direction. 
	private static void shiftLine(Collection<SelectionMolecule> residuesWithCaps,
			double spacing) {
		for (SelectionMolecule residueWithCaps : residuesWithCaps)
		{
			for (MolAtom atom : residueWithCaps.getAtomArray())
			{
				// Only y changes, so the horizontal spacing within the row is kept.
				atom.setY(atom.getY() + spacing);
			}
		}
	}
	
	private static void rotateCap(SuperatomSgroup group, SelectionMolecule cap, int attachmentOrder, double angle) {
		AttachmentPoint attachment = group.getAttachmentPoint(attachmentOrder);
		// For contracted groups the superatom is the connection atom.
		MolAtom attachAtom = group.isContracted() ? group.getSuperAtom() : attachment.getAtom();
		MolAtom ligandAtom = attachment.getBond().getOtherAtom(attachAtom);
		
		CTransform3D rotation = new CTransform3D();
		DPoint3 crossingBondVector = DPoint3.subtract(ligandAtom.getLocation(), attachAtom.getLocation());
		double crossingBondAngle = Math.atan2(crossingBondVector.y, crossingBondVector.x);

		// Rotates about z by the difference between target and current direction: a bond at π/4
		// with a target of π/2 turns by π/4.
		rotation.setRotation(0, 0, 1, angle - crossingBondAngle);
		
		// Rotating about the attachment atom keeps it fixed while the cap swings around it.
		rotation.setRotationCenter(attachAtom.getLocation());
		
		cap.transform(rotation);
	}
	
	private static class Extent
	{
		private static final double NEGATIVE_EPSILON = -0.01;
		double upper;
		double lower;
		
		Extent(double upper, double lower)
		{
			// Either extent going below −0.01 means the residue's bounding box does not reach the
			// backbone.
			if (upper < NEGATIVE_EPSILON || lower < NEGATIVE_EPSILON)
			{
				throw new IllegalStateException("SequenceElement should be aligned with the backbone.");
			}
			this.upper = upper;
			this.lower = lower;
		}
		
		public static Extent max(Extent e1, Extent e2)
		{
			// Combines the two extents by taking the larger upper and the larger lower value
			// separately.
			return new Extent(
	    			Math.max(e1.upper, e2.upper), 
	    			Math.max(e1.lower, e2.lower));
		}
	}
}
