package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**  SaltStr class is used for the formatting of salts: a single-atom structure,
 * negatively charged unless it is a hydro salt.
 *
 */
public class SaltStr extends Str {
	
	private final String atom;
	private final boolean hydro;
	
	/**
	 * @param atom Salt atom structure
	 * @param hydro is true, like hydro salts
	 */
	public SaltStr(Str atom, boolean hydro) {
		// The name gains an "ide" suffix; the atom symbol is taken from the value of the given
		// structure.
		super(atom.getName()+"ide");
		this.atom = atom.getValue();
		this.hydro = hydro;
	}

	@Override
	public Str clone() {
		// Clones share this same instance, so every field change is seen by all holders.
		return this;
	}
	
	String getAtom() {
		return atom;
	}
	
	public MolAtom getMolAtom() {
		return Util.newMolAtom(PeriodicSystem.findAtomicNumber(atom));
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule m = Util.newMolecule();
		MolAtom a = getMolAtom();
		if (!hydro) {
			a.setCharge(-1);
		}
		m.add(a);
		a.valenceCheck();
		return m;
	}
	
	/** Sulfide is a double radical so this will set radical=2 for sulfide*/
	@Override
	public void connectToParent(Str parent){
		if (is("sulfide")) {
			setRadicalBond(2);
			// Sulfide bonds with two bonds, so its -1 charge is removed before it is attached.
			getParentMol().getAtom(0).setCharge(0);
		}
		super.connectToParent(parent);
	}
	
	@Override
	public boolean isSalt(){
		return true;
	}
	
	@Override
	public boolean isSeparateFragment() {
		return false;
	}
	
	public boolean hasHydro() {
		return hydro;
	}
}
