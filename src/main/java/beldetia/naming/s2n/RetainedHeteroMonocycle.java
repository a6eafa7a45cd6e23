package beldetia.naming.s2n;

class RetainedHeteroMonocycle {
	/** Returns the retained name for a five or six membered monocycle
	 *  with the given hetero atom, or null if there is none.
	 */
	static String retainedName(int ringLength,int atno,boolean saturated) {
		// atno is an atomic number. Saturated rings get retained names only for nitrogen.
		if(saturated) {
			switch(ringLength) {
				case 5:switch(atno) {
					case 7: return "pyrrolidine";
				}
				// This break stops an unmatched five-membered case from falling into the
				// six-membered switch.
				break;
				case 6:switch(atno) {
					case 7: return "piperidine";
				}
				break;
			}
		} else {
			switch(ringLength) {
				case 5:switch(atno) {
					case 7: return "pyrrole";
					case 8: return "furan";
					case 16: return "thiophene"; // S-Heterocyclic
					case 34: return "selenophene"; // Se Heterocyclic
					case 52: return "tellurophene"; // Te Heterocyclic
				}
				break;
				case 6:switch(atno) {
					case 7: return "pyridine";
					case 8: return "pyran";
					case 16: case 34: case 52: // S Se Te Heterocyclic
						// Built from the element's prefix and "opyran" through
						// Util.appendRemovingVowel.
						StringBuffer res = new StringBuffer();
						res.append(Chem.aPrefixForAtom(atno,true));
						Util.appendRemovingVowel("opyran",res);
						return res.toString();
					}
				break;
			}
		}
		return null;
	}
}
