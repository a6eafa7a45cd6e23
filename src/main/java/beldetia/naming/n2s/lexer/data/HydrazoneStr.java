package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.parser.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class HydrazoneStr extends StructureToken {
	public static boolean isHydrazoneClass(String name){
		return name.equals("hydrazone") || name.equals("semicarbazone") || name.equals("carbohydrazone");
	}
	
	public HydrazoneStr(String name, String struc){
		super(name, struc);
	}
	
    /** 
     * Note: Connection happens when a substring with the pattern: <Name> hydrazone appears,
     * e.g. ethanal hydrazone.
     */
	@Override
        public void connect(Str substituent){
		// A space separated substituent, as in "ethanal hydrazone", is merged at its carbonyl; any
		// other substituent is connected the usual way.
		if(specialConnect(substituent)){
			return;
		}
		super.connect(substituent);
	}

	/**
	 * For a space separated substituent, fuses it into this structure and merges
	 * its carbonyl atom with the first hydrazone atom.
	 */
	private boolean specialConnect(Str substituent) {
		if(!substituent.isSpaceSeparated()){
			return false;
		}
        Molecule subM = substituent.getMol();
        MolAtom al = getAldehydeOrOne(substituent);
        if(al == null){
        	return false;
        }
        // Fuses the substituent into this molecule before the merge so both atoms are in one
        // molecule; atom 0 is the first hydrazone atom.
        getMol().fuse(subM);
        MolAtom hydrazone2 = getMol().getAtom(0);
        mergeAtoms(al, hydrazone2);
		return true;
	}

	/**
	 * Gets the aldehyde's or the one's carbonyl atom, or null if it cannot be determined unambiguously
	 */
	private MolAtom getAldehydeOrOne(Str substituent) {
		// Lookup order: the al or aldehyde suffix, then the one suffix, then a C=O in a name
		// ending in "aldehyde", then a unique terminal C=O oxygen.
		Suffix aldehyde = substituent.getSuffix("al");
		if(aldehyde == null){
			aldehyde = substituent.getSuffix("aldehyde");
		}
		if(aldehyde != null){
			// Within a suffix's molecule the carbonyl is atom 1 for aldehydes and atom 0 for
			// ketones.
			return aldehyde.getMol().getAtom(1);
		}
		Suffix one = substituent.getSuffix("one");
		if(one != null){
			return one.getMol().getAtom(0);
		}
		if(substituent.getName().endsWith("aldehyde")){
			for(MolAtom c: substituent.getMol().getAtomArray()){
				if(c.getAtno() == 6){
					for(MolAtom o: c.getLigands()){
						if(o.getAtno() == 8){
							if(c.getBondTo(o).getType() == MolBond.DOUBLE){
								return o;
							}
						}
					}
				}
			}
		}
		
		MolAtom res = null;
		for(MolAtom a: substituent.getParentMol().getAtomArray()){
			if(a.getAtno() == 8 && a.getBondCount() == 1 && a.getBond(0).getType() == MolBond.DOUBLE){
				// More than one terminal C=O oxygen makes the choice ambiguous, so null is
				// returned.
				if(res != null)
					return null;
				res = a;
			}
		}
		return res;		
	}
}
