package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;

/**
 * Ionic endings ("ide", "ium", "ylium", "uide"): they add no atoms, they charge the parent's atom
 * at the locant (or the default suffix point). The hydrogen change is what the ending adds to or
 * takes from the atom beyond what the charge itself gives: "ylium" loses a hydride, "uide" gains
 * one.
 */
public class ChargeSuffix extends AbstractSuffix {

	private final int charge;
	private final int hydrogenChange;

	public ChargeSuffix(String name, int charge, int hydrogenChange, LocantList locants, int multiplier) {
		super(name, locants, multiplier, ION);
		this.charge = charge;
		this.hydrogenChange = hydrogenChange;
	}

	public int getCharge() {
		return charge;
	}

	@Override
	public boolean connect(Str parent) {
		if (hasLocant()) {
			for (Locant l : getLocant().getLocantsList()) {
				charge(parent.getAtom(l));
			}
		} else {
			// Without a default point, nothing is charged and false is returned.
			MolAtom a = getDefaultSuffixPoint(parent);
			if (a == null) {
				return false;
			}
			charge(a);
		}
		return true;
	}

	private void charge(MolAtom a) {
		// The hydrogen count is read before the charge changes it.
		int h = a.getImplicitHcount();
		// Charges add, so a repeated locant or an earlier charge accumulates.
		a.setCharge(a.getCharge() + charge);
		a.valenceCheck();
		if (hydrogenChange != 0) {
			// The count after the valence check is forced to the count before plus the change: 3
			// with -1 ends at 2. A negative target leaves the checked count.
			int expected = h + hydrogenChange;
			if (expected >= 0 && a.getImplicitHcount() != expected) {
				a.setImplicitHcount(expected);
			}
		}
	}
}
