/*
 * Reports a molecule whose chiral flag is set but does not match its stereocenters. When the flag
 * is set, check1 joins three StereoCheckUtility lists of problem chiral centres. It reports the
 * molecule when that list is non-empty or when no atom has any parity. Without the flag nothing is
 * reported.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
        name = "Chiral Flag Error Checker",
        localMenuName = "Chiral Flag Error",
        description = "Detects invalid chiral flags",
        noErrorMessage = "No invalid chiral flag found",
        oneErrorMessage = "invalid chiral flag found",
        moreErrorMessage = "invalid chiral flags found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "chiralflagerror",
        helpText = "Checker detects incorrectly set chiral flags"
)
@PublicAPI
public class ChiralFlagErrorChecker extends AbstractStructureChecker {

    public ChiralFlagErrorChecker() {
        super(StructureCheckerErrorType.INVALID_CHIRAL_FLAG);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        // Molecule object has one chiral flag /per molecule/
        if (!molecule.isAbsStereo()) {
            return null;
        }
        // Any of the three lists may be null, which the checks below treat as empty. An atom found
        // in more than one list is added more than once.
        final List<MolAtom> undefinedRS = StereoCheckUtility.getUndefinedRSChiralCenters(molecule);
        final List<MolAtom> notAbsoluteRS = StereoCheckUtility.getNotAbsoluteRSChiralCenters(molecule);
        final List<MolAtom> undefinedrs = StereoCheckUtility.getUndefinedrsChiralCenters(molecule);
        
        final List<MolAtom> atoms = new ArrayList<MolAtom>();
        if (undefinedRS != null){
        	atoms.addAll(undefinedRS);
        }
        if (notAbsoluteRS != null){
        	atoms.addAll(notAbsoluteRS);
        }
        if (undefinedrs != null){
        	atoms.addAll(undefinedrs);
        }
        // The result is null only when some atom has parity and no centre was collected. Example:
        // with the flag set and no parity on any atom, isChiral is false, giving a result with an
        // empty atom list. With the flag set and one undefined centre, the result marks that atom.
        // The count is 1 in both cases.
        return isChiral(molecule) && atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<>(), StructureCheckerErrorType.INVALID_CHIRAL_FLAG, molecule, getErrorDescription(1), getName(), getLocalMenuName(), getHelpText(), getIcon(), 1);
    }
    
    /**
     * Returns <code>true</code> if the molecule has parity on one or more atoms.
     * @param mol molecule
     * @return <code>true</code> if the molecule has parity on one or more atoms, <code>false</code> otherwise
     */
    private static boolean isChiral(Molecule mol) {
		// Stops at the first atom whose parity is non-zero; a molecule with no atoms returns
		// false.
		for (int i = 0; i < mol.getAtomCount(); i++) {
			if (mol.getParity(i) != 0) {
				return true;
			}
		}
		return false;
	}
}
