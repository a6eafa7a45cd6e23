package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * A heteroatom prefix ("oxa", "aza", "thia" ...): one atom, given by its symbol and charge. As a
 * replacement prefix it changes the parent's atoms at its locants instead of being attached.
 */
public class HeteroAtomStr extends Str {

	private final int atno;
	private final int charge;

	/**
	 * @param struc the element symbol, optionally in brackets and with a trailing charge ("N+")
	 * @param replacement true for a replacement ("a") prefix
	 */
	public static HeteroAtomStr create(String name, String struc, boolean replacement) {
		// Leading and trailing blanks are dropped first, so " [N+] " is read like "[N+]".
		String symbol = struc.trim();
		// Brackets are removed only when the symbol both opens and closes with one.
		if (symbol.startsWith("[") && symbol.endsWith("]")) {
			symbol = symbol.substring(1, symbol.length() - 1);
		}
		int charge = 0;
		// Signs are taken off the end one at a time, each adding +1 or -1: "N++" gives N with
		// charge 2, "O-" gives O with -1. Only trailing signs count.
		while (symbol.endsWith("+") || symbol.endsWith("-")) {
			charge += symbol.endsWith("+") ? 1 : -1;
			symbol = symbol.substring(0, symbol.length() - 1);
		}
		int atno = PeriodicSystem.findAtomicNumber(symbol);
		return replacement ? new ReplacementAtomStr(name, atno, charge) : new HeteroAtomStr(name, atno, charge);
	}

	public HeteroAtomStr(String name, int atno, int charge) {
		super(name);
		this.atno = atno;
		this.charge = charge;
	}

	public int getAtno() {
		return atno;
	}

	public int getCharge() {
		return charge;
	}

	public String getSymbol() {
		return PeriodicSystem.getSymbol(atno);
	}

	@Override
	public String getValue() {
		return getSymbol();
	}

	@Override
	public boolean isMonoAtomic() {
		return true;
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();
		MolAtom a = Util.newMolAtom(atno);
		a.setCharge(charge);
		res.add(a);
		setLocant(a, "1");
		// The charge is set before the valence check, so the check runs on the charged atom.
		a.valenceCheck();
		return res;
	}
}
