/*
 * Suffix whose molecule is the molecule of a wrapped structure and whose name comes from that
 * structure. Changing the structure's SMILES resets both molecules so the next build sees the new
 * value.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.Molecule;

/**
 * A Suffix class built from a structure.
 */
public abstract class StrSuffix extends Suffix{
	protected Str structure;
	
	/**
	 * @param structure
	 * @param locants
	 * @param multiplicity
	 */
	public StrSuffix(Str structure, LocantList locants, int multiplicity){
		super(structure.getName());
		// A null locant list keeps the locant set by the superclass.
		if (locants != null) this.locant = locants;
		this.structure = structure;
		this.multiplicity = multiplicity;		
	}
	
	@Override
	public boolean nothingToGenerate() {
		return false;
	}
	
	@Override
	protected Molecule buildMol() {
		return structure.getMolPublic();
	}
	
	void resetStructure(String smiles) {
		structure.setValue(smiles);
		resetMol();
	}

	@Override
	void resetMol() {
		super.resetMol();
		structure.resetMol();
	}
}
