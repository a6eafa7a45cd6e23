/*
 * Turns superatoms with atom number 135 whose symbols are amino-acid abbreviations into residue
 * names, with optional D-/L- or N-methyl prefixes, and builds acyl names from them. Acyl naming
 * and isParentAminoAcid find the atom outside the superatom through the sgroup's crossing bonds.
 * Those bonds are read while the sgroup is temporarily expanded. isParentAminoAcid uses the bond
 * at the carbon attachment to decide whether a residue can be the parent.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Objects;

class AminoAcid {
	
	static boolean isAminoAcid(MolAtom atom) {
		return getAminoAcidName(atom) != null;
	}
	
	static boolean isAminoAcid(MolAtom[] chain) {
		return chain.length == 1 && isAminoAcid(chain[0]);
	}
	
	/**
	 * A leading D or L in a four-letter symbol, or before a hyphen, becomes a 'D-'/'L-' prefix,
	 * and a leading 'Me' on five or more letters becomes 'N-methyl'. Examples: 'D-Ala' →
	 * 'D-alanine', 'MeGly' → 'N-methylglycine'; '5Hyl' keeps its digit and maps directly.
	 */
	static String getAminoAcidName(MolAtom atom) {
		if(atom.getAtno() != 135) {
			return null;
		}
		String sym = atom.getSymbol();
		if(sym == null) {
			return null;
		}
		String prefix = null;
		if(sym.length() == 4 || (sym.length() == 5 && sym.charAt(1) == '-')) {
			char descriptor = sym.charAt(0);
			if(descriptor == 'D' || descriptor == 'L') {
				prefix = descriptor + "-";
				sym = sym.substring(sym.length() - 3);
			}
		}
		if(sym.startsWith("Me") && sym.length() >= 5) {
			prefix = "N-methyl";
			sym = sym.substring(2);
		}
		String res = getAminoAcidName(sym);
		if(res == null) {
			return null;
		} else if(prefix == null) {
			return res;
		} else {
			return prefix + res;
		}
	}
	
	/**
	 * Unknown abbreviations return null, which makes isAminoAcid false.
	 */
	private static String getAminoAcidName(String sym) {
		switch(sym) {
		case "Ala": return "alanine";
		case "Arg": return "arginine";
		case "Asn": return "asparagine";
		case "Asp": return "aspartic acid";
		case "Cys": return "cysteine";
		case "Gln": return "glutamine";
		case "Glu": return "glutamic acid";
		case "Gly": return "glycine";
		case "His": return "histidine";
		case "Ile": return "isoleucine";
		case "Leu": return "leucine";
		case "Lys": return "lysine";
		case "Met": return "methionine";
		case "Phe": return "phenylalanine";
		case "Pro": return "proline";
		case "Ser": return "serine";
		case "Thr": return "threonine";
		case "Trp": return "tryptophan";
		case "Tyr": return "tyrosine";
		case "Val": return "valine";
		
		case "5Hyl": return "5-hydroxylysine";
		case "3Hyp": return "3-hydroxyproline";
		case "4Hyp": return "4-hydroxyproline";
		case "Abu": return "2-aminobutyric acid";
		case "Aib": return "2-aminoisobutyric acid";
		case "Orn": return "ornithine";
		case "Sar": return "sarcosine";
		case "Thi": return "β-(2-thienyl)-L-alanine";
		
		case "Nva": return "norvaline";
		case "Nle": return "norleucine";
		case "aIle": return "alloisoleucine";
		case "aThr": return "allothreonine";
		
		case "pGlu": return "pyroglutamic acid";
		
		default: return null;
		}
	}
	
	static String acylName(MolAtom atom) {
		return acylName(atom, null);
	}
	
	/**
	 * The radical is the atom outside the superatom bonded to root. No radical, or a carbon or
	 * nitrogen one, gives plain 'yl'; any other element inserts its symbol, as in 'cystein-S-yl'.
	 */
	static String acylName(MolAtom atom, MolAtom root) {
		MolAtom radical = null;
		if(root != null) {
			radical = findAtomConnectedTo(root, atom);
		}
		String acylNameStart = acylNameStart(atom);
		if(radical == null || radical.getAtno() == Element.C || radical.getAtno() == Element.N) {
			return acylNameStart + "yl";
		} else {
			return acylNameStart + '-' + radical.getSymbol() + '-' + "yl";
		}
	}
	
	/**
	 * Throws for names unknown to getAminoAcidName. Generic names drop the 'e' after 'amine'
	 * ('glutaminyl'), drop 'ic acid' ('pyroglutamyl') or lose their last three letters ('alanine'
	 * → 'alanyl').
	 */
	private static String acylNameStart(MolAtom atom) {
		String base = getAminoAcidName(atom);
		Objects.requireNonNull(base);
		switch(base) {
		case "cysteine":
			return "cystein";
		case "tryptophan":
			return "tryptoph";
		case "aspartic acid":
		case "glutamic acid":
			// For these two acids, the carbon neighbour of the attached carbon is checked for a
			// nitrogen: one found gives 'α-', otherwise 'β-' for aspartic or 'γ-' for glutamic
			// acid.
			SuperatomSgroup sg = ((SgroupAtom)atom).getSgroup();
			MolAtom attach = findCarbonAttachment(sg);
			MolAtom neighbour = findNeighbour(attach, Element.C);
			boolean alpha = findNeighbour(neighbour, Element.N) != null;
			if(base.equals("aspartic acid")) {
				return alpha ? "α-aspart" : "β-aspart";
			} else {
				return alpha ? "α-glutam" : "γ-glutam";
			}
		}
		if(base.endsWith("amine")) {
			return base.substring(0, base.length() - 1);
		} else if(base.endsWith("ic acid")) {
			return base.substring(0, base.length() - 7);
		} else {
			return base.substring(0, base.length() - 3);
		}
	}
	
	static MolAtom findAtomConnectedTo(MolAtom root, MolAtom superAtom) {
		// Both atoms are mapped back through SubmoleculeBuilder.originalAtom before the sgroup is
		// read.
		root = SubmoleculeBuilder.originalAtom(root);
		superAtom = SubmoleculeBuilder.originalAtom(superAtom);
		SuperatomSgroup sg = ((SgroupAtom)superAtom).getSgroup();
		boolean expanded = false;
		try {
			// the crossing bonds are only available while the superatom is expanded
			expanded = sg.expand(0);
			MolBond[] crosses = sg.findCrossingBonds();
			for(int i = crosses.length; --i >= 0;) {
				MolBond b = crosses[i];
				if(b.getAtom1() == root) {
					return b.getAtom2();
				} else if(b.getAtom2() == root) {
					return b.getAtom1();
				}
			}
			return null;
		} finally {
			// Contracts only when this call did the expanding, so a superatom that was already
			// expanded stays expanded.
			if(expanded) {
				sg.contract(0);
			}
		}
	}

	/**
	 * Prefers a carbon among the bound attachment atoms, then any sgroup carbon with attachment
	 * point orders; returns null if there is neither.
	 */
	private static MolAtom findCarbonAttachment(SuperatomSgroup sg) {
		MolAtom[] attachments = sg.getBoundAttachAtoms();
		for(int i = attachments.length; --i >= 0;) {
			MolAtom atom = attachments[i];
			if(atom.getAtno() == Element.C) {
				return atom;
			}
		}
		for(int i = sg.getAtomCount(); --i >= 0;) {
			MolAtom a = sg.getAtom(i);
			if(a.getAtno() == Element.C && !sg.getAttachmentPointOrders(a).isEmpty()) {
				return a;
			}
		}
		return null;
	}

	private static MolAtom findNeighbour(MolAtom attach, int atno) {
		for(int i = attach.getBondCount(); --i >= 0;) {
			MolAtom a = attach.getLigand(i);
			if(a.getAtno() == atno) {
				return a;
			}
		}
		return null;
	}
	
	/**
	 * A residue is a parent unless the atom bonded at its carbon attachment is another 135
	 * superatom or has other than one bond; nothing bonded there also counts as a parent.
	 */
	static boolean isParentAminoAcid(MolAtom atom) {
		if(!isAminoAcid(atom)) {
			return false;
		}
		SuperatomSgroup sg = ((SgroupAtom)atom).getSgroup();
		MolAtom c = findCarbonAttachment(sg);
		if(c == null) {
			assert(false): "An amino acid should always have a carbon attachment point";
			return false;
		}
		MolAtom superAtom = findAtomConnectedTo(c, atom);
		if(superAtom != null && (superAtom.getAtno() == 135 || superAtom.getBondCount() != 1)) {
			return false;
		} else {
			return true;
		}
	}
}
