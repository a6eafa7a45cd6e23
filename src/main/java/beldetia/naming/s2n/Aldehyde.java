/*
 * Defines an aldehyde group, passing 15 to the base constructor and calling carbonEating; a match
 * fails when the atom matched to query atom 0 has no hydrogen, otherwise the base check decides.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;

class Aldehyde extends GroupDictionary.Structure {
	Aldehyde(final int suffix2, final int suffix3, final String suffixName,
			final String prefixName, final String query) {
		super(15, suffix2, suffix3, suffixName, prefixName, query);
		carbonEating();
	}

	boolean specificCheckMatchedAtom(final MolAtom matchedAtom,
			final MolAtom queryAtom) {
		if (queryAtom == query.getAtom(0) && Chem.getHCount(matchedAtom) == 0) {
			return false;
		} else {
			return super.specificCheckMatchedAtom(matchedAtom, queryAtom);
		}
	}
}
