package beldetia.struc.builders;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods to prepare SGroup embedding: 
 * finding related sgroups, calculates the proper position in the SGroup hierarchy. 
 *
 */
class SgroupEmbedder {

	/**
	 * Places sgroup in the root hierarchy: it becomes the child of the smallest sgroup strictly
	 * containing it, and takes over as children the groups whose atoms it fully covers.
	 */
	public static void embedGroup(Molecule m, Sgroup sgroup) {
		
		Sgroup containing = findSmallestContainingSgroup(m, sgroup);
		
		if (containing == null) {
			
			// No container, so sgroup is a new root; roots it covers become its children.
			List<Sgroup> containedGroups = findLargestSgroupsContained(m, sgroup);
			
			// A data sgroup only adopts superatom sgroups; other covered groups stay where they
			// are.
			if (sgroup instanceof DataSgroup) {
				for (Sgroup contained : containedGroups) {
					if (contained instanceof SuperatomSgroup) {
						sgroup.addChildSgroup(contained);
					}
				}
			} else {
				for (Sgroup contained : containedGroups) {
					sgroup.addChildSgroup(contained);
				}
			}
			
		} else {
			
			// Only direct children of the container are candidates, so deeper descendants move
			// along with their adopted parent.
			List<Sgroup> containedGroups = findLargestSgroupsContained(sgroup, containing);
			
			if (sgroup instanceof DataSgroup) {
				for (Sgroup contained : containedGroups) {
					if (contained instanceof SuperatomSgroup) {
						// Detached from the container first so each group keeps a single parent.
						containing.removeChildSgroup(contained);
						sgroup.addChildSgroup(contained);
					}
				}
			} else {
				for (Sgroup contained : containedGroups) {
					containing.removeChildSgroup(contained);
					sgroup.addChildSgroup(contained);
				}
			}
			
			// Added after the moves so sgroup itself is not checked as one of its own children.
			containing.addChildSgroup(sgroup);
		}
	}
	
	/** 
	  * returns true if sg1 has all atoms of sg2 and it's not the same as sg2
	  * or sg1 is a data sgroup and sg2 a superatom sgroup with the same atoms
	  */
	private static boolean contains(Sgroup sg1, Sgroup sg2) {
		// Equal atom sets count as containment only for a data sgroup over a superatom, so
		// identical groups of other kinds never nest.
		if (sg1.containsAllAtomsOf(sg2)) {
			if (! sg2.containsAllAtomsOf(sg1)) {
				return true;
			} else {
				if (sg1 instanceof DataSgroup && sg2 instanceof SuperatomSgroup) {
					return true; // DataSGRoup preferred over superatom in case they contain the same atoms
				}
			}
		}
		return false;
	}
	

	/**
	 * returns the smallest Sgroup below the first containing root Sgroup that contains sg,
	 * or null if no root Sgroup contains it
	 */
	private static Sgroup findSmallestContainingSgroup(Molecule m, Sgroup sg) {
		for (Sgroup root : m.getRootSgroups()) {
			// Only the first containing root is searched; the search then descends from that root
			// alone.
			if (contains(root, sg)) {
				// search from this root
				return checkChildren(sg, root);
			}
		}
		return null;
	}
	
	/**
	 * Descends into the first child that contains sg and returns the deepest such group, or parent
	 * when no child contains it.
	 */
	private static Sgroup checkChildren(Sgroup sg, Sgroup parent) {
		for (int i=0; i<parent.getChildSgroupCount(); i++) {
			Sgroup child = parent.getChildSgroup(i);
			if (contains(child, sg) ) {
				return checkChildren(sg, child);
			}
		}
		return parent;
	}
	
		
	/**
	 * Find the Sgroups that are largest subSgroups of parent containing only atoms of sg
	 */
	private static List<Sgroup> findLargestSgroupsContained(Sgroup sg, Sgroup parent) {
		List<Sgroup> containedGroups = new ArrayList<Sgroup>();
		for (int i=0; i<parent.getChildSgroupCount(); i++) {
			Sgroup child = parent.getChildSgroup(i);
			// Equal atom sets also match here, unlike contains().
			if (sg.containsAllAtomsOf(child)) {
				containedGroups.add(child);
			}
		}
		return containedGroups;
	}
	
	/**
	 * Find the root Sgroups that are contained by sg
	 */
	private static List<Sgroup> findLargestSgroupsContained(Molecule m, Sgroup sg) {
		List<Sgroup> containedGroups = new ArrayList<Sgroup>();
		for (Sgroup root : m.getRootSgroups()) {
			// A root with the same atoms as sg is collected too.
			if (sg.containsAllAtomsOf(root)) {
				containedGroups.add(root);
			}
		}
		return containedGroups;
	}

}
