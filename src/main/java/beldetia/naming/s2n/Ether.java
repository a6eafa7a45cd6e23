/*
 * Builds prefix names for ether-like links through O, S, Se or Te by joining the linking atom's
 * prefix to the name of one substituent part. A nested link of the same element is folded into a
 * peroxy-style prefix. getName computes both the name and the complex flag.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

abstract class Ether extends SimplePart {
	private Part substituent;
	MolAtom atom; //main atom for ssas, one atom if terminal or peroxide
	boolean peroxide;
	MolAtom atom2;
	int atno;
	boolean complex;
	String name;

	Ether(Molecule m, int atno) {
		super(m);
		this.atno = atno;
	}

	Ether(MolAtom root, MolAtom atom) {
		super(root);
		this.atom = atom;
		atno = atom.getAtno();
	}

	Ether(MolAtom root, MolAtom atom, MolAtom atom2) {
		this(root, atom);
		this.atom2 = atom2;
		peroxide = atom2 != null;
	}

	@Override
	String getName() {
		// A nested ether of the same element is absorbed once: its substituent becomes ours, its
		// atom becomes atom2 and peroxide is set, so later calls skip this block.
		if (!peroxide && substituent instanceof Ether) {
			Ether e = (Ether)substituent;
			if (e.atom.getAtno() == atno) {
				substituent = e.substituent;
				atom2 = e.atom;
				peroxide = true;
			}
		}
		String innerName = substituent.getPrefixName();
		String prefix = etherName();
		prefix = SimpleGroup.printIsotope(atom, prefix);
		// For example, "4-chlorophenyl" with "oxy" loses the six letters of "phenyl" and becomes
		// "4-chlorophenoxy".
		if ("oxy".equals(prefix) && innerName.endsWith("phenyl")) {
			name = innerName.substring(0, innerName.length() - 6) + "phenoxy"; //replace phenyl with phenoxy
			complex = false;
		}
		else {
			int shortenedName = 0;
			// "methyl" ends in "ethyl", so 2 letters are cut and the name becomes "methoxy".
			// "propane" has 3 cut and becomes "propoxy". Any other name gives 0 and is not
			// shortened.
			if ("oxy".equals(prefix)) {
				shortenedName = shortName(innerName);
			}
			if (shortenedName > 0) {
				name = innerName.substring(0, innerName.length()-shortenedName) + prefix;
				complex = substituent.complex();
			}
			else if (substituent.complex()) {
				name = Util.parenthesize(innerName) + prefix;
				complex = true;
			}
			else {
				name = innerName + prefix;
				complex = true;
			}
		}
		if (modifiers.isEmpty())
			return name;
		StringBuffer res = new StringBuffer();
		modifiers.printSubstituents(null, res);
		Util.appendRemovingVowel(name, res);
		return res.toString();
	}

	String etherName() {
		String prefix = etherAnalogPrefix();
		// When there is no atom or no positive lambda valence, the plain prefix is returned;
		// otherwise the lambda designation is printed between hyphens in front of it.
		int valence = atom == null ? -1 : HeteroAnalyser.lambdaValence(atom);
		if (valence <= 0)
			return prefix;
		StringBuffer res = new StringBuffer("-");
		HeteroAnalyser.printLambda(valence, false, res);
		res.append('-').append(prefix);
		return res.toString();
	}

	String etherAnalogPrefix() {
		switch (atno) {
		case 8:
			// Atomic numbers 8, 16, 34 and 52 are O, S, Se and Te; any other value throws. A
			// radical oxygen is named "oxidanyl".
			return peroxide ? "peroxy" : hasRadical() ? "oxidanyl" : "oxy";
		case 16:
			return peroxide ? "disulfanyl" : "sulfanyl";
		case 34:
			return peroxide ? "diselanyl" : "selanyl";
		case 52:
			return peroxide ? "ditellanyl" : "tellanyl";
		}
		throw new S2NRuntimeException.UnexpectedFailure("incorrect ether"); 
	}

	static int shortName(String s) {
		if (s.endsWith("ethyl") || s.endsWith("propyl") || s.endsWith("butyl"))
			return 2;
		if (s.endsWith("ethane") || s.endsWith("propane") || s.endsWith("butane"))
			return 3;
		return 0;
	}

	@Override
	boolean complex() {
		// The complex flag is only set as a side effect of getName, so getName must run before the
		// flag is read.
		getName();
		return complex;
	}

	@Override
	boolean hasRadical() {
		if (atom == null)
			return false;
		return Chem.isRealRadical(atom);
	}

	@Override
	int[][][] recognize() {
		return (int[][][])null;
	}

	@Override
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		return getName();
	}

	@Override
	Part getRealParent(MolAtom atom) {
		// The ether's own atoms are matched through their original atoms first, then the
		// substituent's tree, then the superclass.
		if (this.atom != null && atom == SubmoleculeBuilder.originalAtom(this.atom))
			return this;
		if (atom2 != null && atom == SubmoleculeBuilder.originalAtom(atom2))
			return this;
		Part res = substituent.getRealParent(atom);
		if (res != null)
			return res;
		return super.getRealParent(atom);
	}

	Part getSubstituent() {
		return substituent;
	}

	void setSubstituent(Part substituent) {
		this.substituent = substituent;
		substituent.setParent(this);
	}

	@Override
	void addSubstituent(Part substituent) {
		// A part that is the current substituent, or replaces it, takes its place and is
		// reparented; any other part goes to the generic handling.
		if (substituent == this.substituent || substituent.replaced(this.substituent))
			setSubstituent(substituent);
		else
			super.addSubstituent(substituent);
	}
}
