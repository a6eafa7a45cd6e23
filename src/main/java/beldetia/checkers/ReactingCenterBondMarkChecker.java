package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Checker checks for bonds with reacting center marks.
 */
@CheckerInfo(name="Reacting Center Bond Mark Checker", localMenuName="Reacting Center Bond Mark",
        description="Detects bonds with reacting center bond marks",
        noErrorMessage="No reacting center bond mark found", oneErrorMessage="bond with reacting center bond mark found", moreErrorMessage="bonds with reacting center bond marks found",
        actionStringToken="reactingcenterbondmark",
        helpText="Checker detects bonds with reacting center bond marks")
@PublicAPI
public class ReactingCenterBondMarkChecker extends BondChecker {

	/**
	 * Constructs a new reacting center bond mark checker instance. 
	 */
	public ReactingCenterBondMarkChecker() {
		// Each bond with a reacting center mark is reported under this error type.
		super(StructureCheckerErrorType.REACTING_CENTER_BOND_MARK);
	}
	
	// reacting center marks are stored in the 0xf000 bits of the bond flags
	protected boolean check(Molecule molecule, MolBond bond) {
		// Any nonzero value in those bits flags the bond. All other flag bits are masked off.
		return (bond.getFlags() & 0xf000) != 0;
	}
	
}
