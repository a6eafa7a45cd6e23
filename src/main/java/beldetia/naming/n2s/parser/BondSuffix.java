package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.BondNumber;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * "ene" and "yne": raise the bond from the locant atom to the next numbered atom (n to n+1) to a
 * double or triple bond. Without a locant the bond starts at atom 1, as in "ethene" or "propene".
 */
public class BondSuffix extends AbstractSuffix {

	private final int bondOrder;

	public BondSuffix(String name, int bondOrder, LocantList locants, int multiplier) {
		super(name, locants, multiplier, NOT_SET);
		this.bondOrder = bondOrder;
	}

	public int getBondOrder() {
		return bondOrder;
	}

	@Override
	public boolean connect(Str parent) {
		LocantList locants = getLocant();
		// Without locants, the parent may choose. If it does not, bonds start at 1, 3, 5 ...:
		// multiplicity 2 gives 1-2 and 3-4, as in butadiene.
		if (locants == null || locants.size() == 0) {
			locants = new LocantList();
			parent.setDefaultBondLocants(locants, getMultiplicity());
			if (locants.size() == 0) {
				for (int i = 0; i < getMultiplicity(); i++) {
					locants.tryAddLocant(new SimpleLocant(1 + 2 * i));
				}
			}
		}
		for (Locant l : locants.getLocantsList()) {
			MolBond b = bondAt(parent, l);
			if (b == null) {
				throw new RuntimeException("No bond for " + getName() + " at " + l + " in " + parent.getName());
			}
			// The order is set outright, not added to.
			b.setType(bondOrder);
		}
		return true;
	}

	private static MolBond bondAt(Str parent, Locant l) {
		if (l instanceof BondNumber) {
			BondNumber bn = (BondNumber) l;
			MolAtom a1 = parent.getAtom(bn.getFirstLocant());
			MolAtom a2 = bn.getSecondLocant() == null ? null : parent.getAtom(bn.getSecondLocant());
			// A bond number with two locants names its bond directly. Otherwise only its first
			// locant is used, as n.
			if (a2 != null) {
				return a1.getBondTo(a2);
			}
			l = bn.getFirstLocant();
		}
		MolBond res = parent.getBond(l);
		if (res == null) {
			MolAtom a = parent.getAtom(l);
			// a ring closure: the bond from the last atom back to a lower one
			for (int i = 0; i < a.getBondCount(); i++) {
				if (a.getBond(i).getType() == MolBond.SINGLE) {
					return a.getBond(i);
				}
			}
		}
		return res;
	}
}
