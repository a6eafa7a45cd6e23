package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.s2n.Chem;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/** Suffix for salt formatting.
 * 
 */
public class SaltEnding extends Suffix implements Cloneable {
	
	private final int atno;
	private boolean hydro = false; //if it is true than it is like [Na+]
	private boolean doNotConnect = false; //if it is true than it will not connect even in substitutive formatting
	
	/**
	 * @param name Salt suffix name
	 * @param value Salt suffix value
	 * @param mul multiplicity
	 * @param atom Salt atom symbol
	 * @param hydro is hydrogen
	 */
	public SaltEnding(String name, String value, int mul, String atom, boolean hydro) {
		super(name, value, null, mul, 3);
		atno = PeriodicSystem.findAtomicNumber(atom);
		this.hydro = hydro;
	}
	
	/**
	 * @return is hydrogen
	 */
	public boolean hasHydro() {
		return hydro;
	}
	
	/**
	 * @param hydro is hydrogen
	 */
	public void setHydro(boolean hydro) {
		this.hydro = hydro;
	}
	
	@Override
	public String toString() {
		return super.toString() + " atom:" + PeriodicSystem.getSymbol(atno) +	(hydro?" hydro":"");
	}
	
	@Override
	public boolean is(String name) {
		if ("sulfide".equals(name))
			return atno == 16;
		return super.is(name);
	}
	
	@Override
	protected Molecule buildMol(){
		Molecule res = Util.newMolecule();
		MolAtom a = getMolAtom();
		res.add(a);
		// Oxygen is left out here; every other element takes its standard valence as the radical
		// count.
		if (a.getAtno() != 8) { //not oxygen: we must see radical 
			radical = Chem.standardValence(a.getAtno());
		}
		return res;
	}	
	public MolAtom getMolAtom() {
		return Util.newMolAtom(atno);
	}
	
	@Override
	public MolAtom getRadicalAtom() {
		return getMol().getAtom(0); //there is only one atom in the ending
	}
	
	/** Alters the suffixes radical value:
	 * atom does not bond to the parent structure in hydro salts: [Na+]
	 */
	@Override
	public int getRadical(Str parent) {
		if (doNotConnect(parent)) {
			// When the atom will not connect, a non-hydro "ide" ending becomes an anion, and -1
			// signals that no bond is to be made.
			if (!hydro && is("ide"))
				getMol().getAtom(0).setCharge(-1);
			return -1;
		}
		return super.getRadical(parent);
	}
	
	/** Connecting an atom to the structure (monoatomic cation or acid), adds new SaltEnding if multiplicity is higher
	 * than the maximum radicalcount of the Parent
	 *  */
	@Override
	public boolean connect(Str parent) {
		// When the multiplicity is unset (-1), it is taken from the metal's minimum valence for a
		// bare monoatomic metal parent with no substituents, but never for sulfur.
		if (multiplicity == -1 && this.atno != 16 && parent.isMonoAtomic()&& parent.substituentCount()==0) {
			MolAtom a = parent.getParentMol().getAtom(0);
			int atno = a.getAtno();
			if (PeriodicSystem.isMetal(atno)) {
				multiplicity = Chem.minValence(atno);
			}
		}
		int done = 0;
		MolAtom radical = null;
		for (MolAtom a: parent.getMolPublic().getAtomArray()) {
			if (a.getRadicalValue() != AtomProperty.Radical.NO_RADICAL) {
				radical = a;
				connectTo(a, parent);
				done++;
			}
		}
		// With exactly one radical atom, that atom gets further copies until the multiplicity is
		// reached. With several radical atoms, each gets one copy only.
		if  (done==1) for( ; done < multiplicity; done++) connectTo(radical, parent);
		// Returns false once at least one atom has been bonded here; only when no radical atom was
		// found does it fall back to the superclass.
		if (done > 0) return false;
		return super.connect(parent);
	}
	
	private void connectTo(MolAtom a, Str parent) {
		a.setRadicalValue(AtomProperty.Radical.NO_RADICAL);
		MolAtom ours = getMolAtom();
		parent.getMolPublic().add(ours);
		parent.getMolPublic().add(new MolBond(a, ours));
	}
	
	/** Examines if a substituent cannot connect to the parentstructure,
	 * because the parentstructure has a charged substituent or it is a salt or a fragment of a salt
	 * (in these cases a simple salt formatting has to be done).
	 * @param parent the parent structure
	 * @return true if it won't connect. 
	 */
	private boolean doNotConnect(Str parent) {
		if (hydro) return true;
		if (doNotConnect) return true;
		if (parent.isMultipliedStructure()) return true; 
		
		Molecule parentM = parent.getParentMol();
		for (MolAtom a : parentM.getAtomArray()) {
			if (a.getCharge() == 0) continue;
			// The parent has a charge whose sign differs from the ending atom's charge, so the two
			// are kept apart as a salt.
			if ((a.getCharge() > 0) != (getRadicalAtom().getCharge() > 0)) return true;
		}

		return false;
	}
	
	/**
	 * Connects to the esterification points of an acid parent, otherwise to the connection point.
	 */
	@Override
	public void connect(Str parent, MolAtom connectionPoint) {
		if (parent.isAcid()) { //generates like sulfate, nitrate, etc.
			MolAtom ohs[] = parent.getAllEsterificationPoints();
			if (ohs!= null && ohs.length > 0){
				for (MolAtom a: ohs){
					parent.removeEsterificationPoint(a);
					a.setAtno(atno);
					// For multiplicity above 1, or with two or more salt endings, only one
					// esterification point is converted per call.
					if (multiplicity > 1 || hasSeveralHalides(parent)) break;
				}
				return;
			}
		}
		if (connectionPoint != null && !parent.canSubstitute(connectionPoint, false))
			this.doNotConnect = true;
		super.connect(parent, connectionPoint);
	}
	
	private boolean hasSeveralHalides(Str parent) {
		int count = 0;
		for (Suffix suffix: parent.suffixes)
			if (suffix instanceof SaltEnding)
				count++;
		return count >= 2;
	}
}
