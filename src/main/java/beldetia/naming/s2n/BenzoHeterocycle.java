package beldetia.naming.s2n;

import beldetia.struc.Molecule;

/**
 * Names two fused rings where one is an all-carbon six-membered ring,
 * as "benzo" followed by the name of the other monocycle.<br>
 * Most members of this class can be called only after {@link #recognize()},
 * which computes the candidate numberings.
 */
class BenzoHeterocycle extends SpecialFusedRingSystem {
	private final int[] benzo;
//	the six atom indexes of the benzene ring
	private final int[] hetero;
//	the atom indexes of the other ring, in ring order,
//	including the two fusion atoms


	/**
	 * Returns an instance of this class if the molecule has exactly two
	 * SSSR rings, one of them made of six carbons and the other one of at
	 * least five atoms, all of which can form replacement prefixes;
	 * null otherwise.
	 */
	static SimplePart create(Molecule m, int[] atomIndexMap) {
		// Only a system of exactly two smallest rings qualifies; any other count returns null.
		int[][] sssr = m.getSSSR();
		if (sssr.length == 2) {
			// The index of the first all-carbon six-membered ring, so sssr[1-benzo] is the other
			// ring because there are only two.
			final int benzo = findBenzo(m, sssr);
			if (benzo == -1)	return null;
			int[] other = sssr[1-benzo];
			// Every atom of the other ring, fusion atoms included, has to yield a replacement
			// prefix; one failure rejects the whole system.
			for (int i = other.length;	--i >= 0;) {
				if (Chem.aPrefixForAtom(m.getAtom(other[i]).getAtno(), true, false) == null)
					return null;
				// This check restricts heteroatoms to those from which replacement
				// prefixes can be formed. This generates an implicit list of the
				// heteroatoms supported by this function, consisting of the heteroatoms
				// supported by the replacement prefix nomenclature.
			}
			if (other.length >= 5)
				return new BenzoHeterocycle(m, atomIndexMap, sssr[benzo], other);
		}
		return null;
	}

	private static int findBenzo(Molecule m, final int[][] rings) {
		int i;
		for (i = 0; i < rings.length; ++i) {
			final int[] ring = rings[i];
			if (ring.length == 6) {
				int j;
				for (j=0; j < 6; ++j) {
					// Only the element is tested, so a saturated carbocycle passes just as benzene
					// does.
					if (m.getAtom(ring[j]).getAtno() == 6) {
						// this procedure guesses aromaticity
						// from atomic constitution
					} else	break;
				}
				// j reaches 6 only when no atom broke the loop.
				if (j == 6)	return i;
			}
		}
		return -1;	// no all-carbon six-membered ring
	}


	private BenzoHeterocycle(Molecule m, int[] atomIndexMap, int[] benzo, int[] hetero) {
		super(m, atomIndexMap, null);
		this.benzo = benzo;
		this.hetero = hetero;
	}

	@Override
	int[][][] recognize() {
		int fusion1 = -1;
		int len = hetero.length;
		//
		// Find a fusion atom: a benzene atom that also belongs
		// to the other ring.
		//
		for (int i = 0;	i < 6; ++i) {
			// The fusion atom found first may sit on either side of the shared bond; the check
			// below fixes which side.
			fusion1 = Util.indexOf(benzo[i], hetero);
			if (fusion1 != -1)	break;
		}
		
		if (fusion1 == -1)	throw new S2NRuntimeException.UnexpectedFailure("Could not find fusion indexes");
		int fusion2 = (fusion1 + 1) % len;
		// When the next atom in ring order is not shared with benzene, the pair is swapped so
		// fusion1 comes right before fusion2 in hetero order.
		if (Util.indexOf(hetero[fusion2], benzo) == -1) {
			// If we are here, then fusion1 points to the '>', fusion2 points to the '<'
			fusion2 = fusion1;
			fusion1 = (fusion2 + len-1) % len;
		}
		
		// There remain two options for the heterocyclic numbering: numbering hetero atoms
		// from atom '<', and numbering hetero atoms from atom '>'. We want to
		// choose the lowest set of hetero atom locants.
		int[] numbering1 = numbering(fusion1, false, false);
		int[] numbering2 = numbering(fusion2, true, false);
		HeteroAnalyser analyser = new HeteroAnalyser(this);
		// Get the heteroatom locants from each numbering, sorted;
		// and compare them
		int[] descriptor1 = analyser.heteroAtomLocations(numbering1, null);
		int[] descriptor2 = analyser.heteroAtomLocations(numbering2, null);
		
		// A set comparison comes first and a point-by-point comparison of the sorted locants only
		// breaks ties.
		int diff = compare(descriptor1, descriptor2);
		if (diff < 0)
		//descriptor1 precedes descriptor2
			return new int[][][]{{descriptor1, numbering1}};
		else
		if (diff > 0)
		//descriptor2 precedes descriptor1
			return new int[][][]{{descriptor2, numbering2}};
		else {
			//
			// If we are here, then descriptor1 and descriptor2 are equal.
			// Both numberings are returned; without heteroatom locants
			// the numbering starts on the benzene ring.
			//
			if (descriptor1.length == 0) {
				numbering1 = numbering(fusion1, false, true);
				numbering2 = numbering(fusion2, true, true);
			}
			return new int[][][]{{descriptor1, numbering1}, {descriptor2, numbering2}};
		}
	}

	
	/**
	 * Numbers the ring system, starting next to a fusion atom.
	 * @param fusion index in {@code hetero} of the fusion atom the numbering starts next to
	 * @param right if true, the numbering proceeds in increasing {@code hetero} index order,
	 * otherwise in decreasing order
	 * @param startOnBenzene when `false`, the numbering starts with the atoms of the
	 *                       other ring, when `true`, the numbers are counted down from
	 *                       the highest one
	 * @return an array of integers: each array index is an atom identifier,
	 * each value is an atomic locant
	 */
	private int[] numbering(int fusion, boolean right, boolean startOnBenzene) {

		// Indexed by molecule atom; atoms outside the two rings keep 0.
		final int[] res = new int[originalMolecule.getAtomCount()];

		int len = hetero.length;			
		int inc = right? 1 : -1;

		// The loop walks the non-fusion atoms of the other ring; on reaching
		// the second fusion atom it numbers the benzene ring atoms.
		int start = (fusion + len + inc) % len;
		final int max = originalMolecule.getAtomCount()-1;
		int n = 0;
		for (int i = 0;	;	++i) {
			// Adding len before the modulo keeps the index non-negative when inc is -1.
			final int atom = hetero[(start + i*inc + len) % len];
			if (i == len-2)	{		 		// reached the second fusion atom
				// end is the benzene position of the first fusion atom; the benzene walk runs away
				// from it so it arrives there last.
				final int end = Util.indexOf(hetero[(start-inc + len) % len], benzo);
				start = Util.indexOf(atom, benzo);
				// When end sits at start+1, the walk goes downward so it covers the four
				// non-shared atoms before reaching end.
				inc = (start + 1)%6 == end ? -1 : 1;
				for (int k = 0; 	k < 6;	++k) {
					int num;		// number before adjusting
					char letter = 0;
					// The first and last benzene atoms are the fusion atoms and take the locant of
					// the previous number plus 'a', for example 4a and 8a in a ten-atom system.
					if (k == 0 || k == 5)	letter = 'a';
					else
						++n;	// the fusion atoms at the beginning and the end of the
								// sequence get a lettered locant instead of a new number.
					if (! startOnBenzene)
						num = n;
					else {
						// Counting down from max = atomCount-1 reverses the order so that the
						// benzene atoms get the low numbers.
						num = max - n;
						// A lettered locant takes the number below its neighbour; when that would
						// be 1 it wraps to max-1.
						if (letter == 'a')
							num = (num==1)?
									max-1 :
									num-1;
					}
					int realAtom = benzo[(start + k*inc + 6) % 6];
					res[realAtom] = Util.locant(num, 0, letter, 0);
				}
				break;
			} else {
				++n;
				res[atom] = startOnBenzene?
									max-n	: n;
			}
		}
		return res;			
	}

	private int compare(int[] d1, int[] d2) {
		int diff = Util.setComparison(d1, d2);
		if (diff != 0)	return diff;
		else			return Util.pointToPointComparison(d1, d2);
	}

	
	// OVERRIDES FUNCTIONS IN SpecialFusedRingSystem

	@Override
	/**
	 * Prints prefixes which indicate the location of hetero atom replacements.
	 */
	void namePrefix(int[] oldDescriptor, int[] numbering, boolean bracket,
			boolean global,	boolean printHeteros, boolean printLambdas, StringBuffer to) {
		// The stored descriptor is not used; locants are recomputed from the numbering with the
		// current primes.
		int[] descriptor = new HeteroAnalyser(this).heteroAtomLocations(numbering, primes);
		HeteroAnalyser.printHeteroAtomLocations(descriptor, bracket, to);
	}
	
	
	@Override
	/**
	 * Returns the name of the fused ring part.
	 */
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {

		
		// The benzo name cannot be formed without its suffix.
		if (omitSuffix)
			throw new S2NRuntimeException.UnexpectedFailure("Unsupported");
		
		
		StringBuffer res = new StringBuffer("benzo");
		
		// The monocycle name is joined to "benzo", and the vowel clash at the join is resolved
		// during the append.
		Util.appendRemovingVowel(
				Monocycle.getName(originalMolecule, numbering, false, true, true, hetero.length),
				res);

		return res.toString();
	}
	

	@Override
	/**
	 * Hetero atoms are no suffixes here.
	 */
	boolean ignoreHeteroAtoms() {
		return true;
	}

	private boolean hasLongRing() {
		// The four benzene atoms not shared with the other ring are excluded.
		int heterocycleLength = getAtomCount() - 4;
		return heterocycleLength >= 8;
	}
	
	@Override
	/**
	 * True for long rings.
	 */
	boolean printBondStereochemistry() {
		return hasLongRing();
	}

	@Override
	boolean printBondsAsSuffixes() {
		return false;
	}
}
