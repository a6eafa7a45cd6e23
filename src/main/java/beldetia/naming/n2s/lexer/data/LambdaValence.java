/*
 * A lambda-convention locant, printed as λ followed by the valence, whose atom in a structure is
 * always atom 0 of the parent molecule.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;

public class LambdaValence extends Locant {
	private final int valence;
	public LambdaValence(int valence){
		this.valence = valence;
	}

	@Override
	public MolAtom getAtom(Str s) {
		return s.getParentMol().getAtom(0);
	}

	@Override
	public boolean applyToParent(Str parent){
		MolAtom a = parent.getAtom(this);
		applyTo(a);
		return true;
	}
	
	@Override
	public void applyTo(MolAtom a){
		applyTo(valence, a);
	}
	
	static void applyTo(int valence, MolAtom a){
		// The charge is subtracted first: valence 5 on an atom with charge +1 stores 4.
		a.setValenceProp(valence - a.getCharge());
	}

	@Override
	public String toString(){
		return "\u03BB" + valence;
	}
}
