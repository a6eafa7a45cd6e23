package beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.state;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.regex.Pattern;

/**
 * Checks if the charge on the atom should be displayed. Currently the criteria for the check is whether the charge is part
 * of the label or explicitly marked as non-visible with the charge location of the containing Sgroup.
 */
public class ChargeStateChecker {
	/**
	 * A label counts as carrying its charge when it starts or ends with a sign; the '|' inside the
	 * brackets is a literal character, so a leading or trailing '|' also matches.
	 */
	private static final Pattern CHARGE_IN_LABEL = Pattern.compile("(^[\\+|\\-].*)|(.*[\\+|\\-]$)");

	/**
	 * Checks if the charge should be visible for the given atom.
	 * @param atom the atom.
	 * @return true if the charge must be displayed, false otherwise.
	 */
	public static boolean isChargeVisible(MolAtom atom) {
		if (atom instanceof SgroupAtom) {
			SgroupAtom sa = (SgroupAtom)atom;
			if (CHARGE_IN_LABEL.matcher(sa.getSgroup().getSubscript()).matches()) {
				return false;
			}
		}
		if (atom.getParent() instanceof Molecule) {
			Molecule mol = (Molecule)atom.getParent();
			// check if the charge is visible (hidden)
			Sgroup sg = mol.findSmallestSgroupContaining(atom);
			// Charge location 2 on the innermost containing Sgroup hides the charge; outer Sgroups
			// are not consulted.
			if (sg != null && sg.getChargeLocation() == 2) {
				return false;
			}
		}
		return true;
	}
}
