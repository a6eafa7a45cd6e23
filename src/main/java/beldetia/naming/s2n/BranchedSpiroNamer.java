package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

/**
 * Names spiro ring systems that have a center ring system
 * with at least three spiro connections.
 */
class BranchedSpiroNamer extends GeneralSpiroNamer {

	int center;
	
	static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m) {
		// The search starts from ring system 0 with a fresh visited array.
		int center = findCenter(0, tree.ringSystems, new boolean[tree.ringSystems.length]);
		if (center != -1) {
			return new BranchedSpiroNamer(tree, m, center);
		}
		return null;
	}

	/**
	 * Walks the ring systems from {@code node} and finds the first one
	 * with at least three connections.
	 * @return index of that ring system,
	 * -1 if absent
	 */
	static int findCenter(final int node, RingSystem[] ringSystems, boolean[] visited) {
		visited[node] = true;

		final RingSystem rs = ringSystems[node];

		final IntVector neighbours = rs.connections;
		// A node with three or more connections is returned before any neighbours are looked at.
		if (neighbours.size() >= 3)	return node;
		// Only the first unvisited neighbour is followed, so the walk goes along one path; a chain
		// that ends without a branch yields -1.
		for (int i = 0; i < neighbours.size(); ++i)
			if (!visited[neighbours.get(i)])
				return findCenter(neighbours.get(i), ringSystems, visited);
		
		return -1;
	}
	
	BranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m, int center) {
		super(tree, m);
		this.center = center;
	}


	@Override
	protected void computePartNames() {
		getAllNames();
	}

	
	/**
	 * Names the center ring system and each ring system attached to it,
	 * inserts the attached components in sorted order and finally places
	 * the center component among them.<br>
	 * 
	 * Terminology:<br>
	 * Outgoing spiro atom: spiro atom in the center of the currently processed ring system component.<br>
	 *
	 */
	private void getAllNames() {
		final RingSystem centerRS = tree.ringSystems[center];
		NameComponent centerComponent = nameRingSystem(center, centerRS);
		
		final IntVector neighbours = centerRS.connections;					
		for (int i = 0; i < neighbours.size(); ++i) {
			int neighbourSystem = neighbours.get(i);
			// spiroAtoms is indexed in step with connections, so entry i is the atom shared with
			// neighbour i.
			final int outgoingSpiroAtom = centerRS.spiroAtoms.get(i);
			final int centerSpiroLocant = numbering[outgoingSpiroAtom];

			NameComponent component = nameRingSystem(neighbourSystem, tree.ringSystems[neighbourSystem]);

			final int terminalSpiroLocant = numbering[outgoingSpiroAtom];

			// The outgoing atom is recorded on the component before it is sorted.
			component.addSpiroAtom(outgoingSpiroAtom);
			
			insertSorted(component);
			// The index is read after insertSorted so that it matches the component's final
			// position.
			centerComponent.addSpiroAtom(outgoingSpiroAtom, components.indexOf(component));
		}
		
	    // The center is numbered only after all branches are attached, with their spiro atoms in
	    // place.
	    centerComponent.getNumbering(true);
	    findCenterLocation();
	    components.add(centerLocation, centerComponent);
	}
	
	private int centerLocation = -1;
	
	private void findCenterLocation() {
		int i = 0;
		String firstName = component(0).getFullName(true);
		// This counts how many leading components share the first name. If every component has
		// that name, the center goes first, at 0; otherwise it goes right after the run. Fewer
		// than two components would index past the end.
		while (component(i + 1).getFullName(true).equals(firstName)) {
			if (++i == components.size()-1) {
				centerLocation = 0;
				return;
			}
		}
		centerLocation = i+1;
	}	


	/**
	 * Determines the primes to put on the left branch.
	 */
	@Override
	protected String getFirstPrime(int rank, String rankPrime) {
		// Components before the center keep their own primes; those after it take the center's
		// primes first.
		return	rank < centerLocation? rankPrime : Util.primes(centerLocation);
	}
	
	@Override
	protected String getSecondPrime(int rank, String rankPrime) {
		return	rank < centerLocation? Util.primes(centerLocation) : rankPrime;
	}

	
	NameComponent getCenter() {
		return components.get(centerLocation);
	}
	

	/**
	 * This function is used by the parent class for the
	 * appropriate calculation of the first core spiro locant.
	 * @see #getSecondSpiroLocant(int, IntVector, int[])
	 * @param rank The name component is located in this rank of the final name.
	 * @param numbering numbering of the name component
	 * @return The first spiro locant as found in the final name.
	 */
	@Override
	int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
		final NameComponent center = getCenter();
		return rank < centerLocation?
				numbering[localSpiroAtoms.get(0)]
				: center.getNumbering()[center.localSpiroAtoms.get(rank)];
	}
		
	/**
	 * This function is used by the parent class for the
	 * appropriate calculation of the second core spiro locant.
	 * @see #getFirstSpiroLocant(int, IntVector, int[])
	 * @param rank The name component is located in this rank of the final name.
	 * @return The second spiro locant as found in the final name.
	 */
	@Override
	int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
		final NameComponent center = getCenter();
		// Components up to and including the center's slot use the center's spiro atom for the
		// previous rank, so rank must be at least 1 here.
		return rank <= centerLocation?
				center.getNumbering()[center.localSpiroAtoms.get(rank-1)]
				: numbering[localSpiroAtoms.get(0)];
	}

}
