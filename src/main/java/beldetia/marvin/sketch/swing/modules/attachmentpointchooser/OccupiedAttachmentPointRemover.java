/*
 * Builds a trimmed copy of a superatom sgroup that keeps only the attachment points still free in
 * the given sgroup. The input is turned into a molecule, the first sgroup of that molecule is
 * taken, orders that are not free in the input are removed from it, and its attachment points are
 * then recalculated.
 */
package beldetia.marvin.sketch.swing.modules.attachmentpointchooser;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

public class OccupiedAttachmentPointRemover implements SGroupPreparator {

	@Override
	public SuperatomSgroup preparateSgroup(Sgroup sgroup) {
		if (!(sgroup instanceof SuperatomSgroup)) {
			throw new IllegalArgumentException("Only SuperAtomSgroups can be given to OccupiedAttachmentPointRemover");
		}
		return removeOccupiedAttachmentPointOrders((SuperatomSgroup) sgroup);
	}
	
	private SuperatomSgroup removeOccupiedAttachmentPointOrders(SuperatomSgroup originalSgroup) {
		SuperatomSgroup preparatedSuperatomSgroup = getChangeableSGroup(originalSgroup);
		List<Integer> ordersToRemove = getOrdersToRemove(preparatedSuperatomSgroup, originalSgroup);

		for (int i : ordersToRemove) {
			preparatedSuperatomSgroup.removeAttachmentPoint(i);
		}
		preparatedSuperatomSgroup.calculateAttachmentPoints();
		return preparatedSuperatomSgroup;
	}

	private List<Integer> getOrdersToRemove(SuperatomSgroup preparatedSuperatomSgroup, SuperatomSgroup originalSgroup) {
		// Example: if the copy has orders 1, 2 and 3 and only 2 is free in the original, then 1
		// and 3 are removed.
		List<Integer> ordersToRemove = preparatedSuperatomSgroup.getAttachmentPointOrders();
		ordersToRemove.removeAll(originalSgroup.getFreeAttachmentPointOrders());
		return ordersToRemove;
	}

	private SuperatomSgroup getChangeableSGroup(SuperatomSgroup sgroup) {
		Molecule tempClone = sgroup.createMolecule();
		return (SuperatomSgroup) tempClone.getSgroup(0);
	}
}
