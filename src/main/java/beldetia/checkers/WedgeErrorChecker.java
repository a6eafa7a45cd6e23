/*
 * Finds single bonds with wedge flags that stereoClean would alter, meaning wedges on atoms that
 * are not stereo centers. check1 runs stereoClean on a clone of the molecule, then compares bond
 * flags with the original index by index. It reports the original bonds whose flags differ.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This checker finds single bond wedge flags which would be removed by "stereoClean",
 * 
 * i.e. single bonds which have wedges, but their atoms are not stereo centers.
 * </p>
 */
@CheckerInfo(name = "Wedge Error Checker", 
		localMenuName = "Wedge Error", 
		description = "Detects wedges of non chiral atoms and other wedge errors", 
		noErrorMessage = "No Invalid wedge found", 
		oneErrorMessage = "invalid wedge found", 
		moreErrorMessage = "invalid wedges found", 
		severity = CheckerSeverity.ERROR, 
		actionStringToken = "wedge,wedgeerror", helpText = "Checker detects improper wedge bonds")
@PublicAPI
@Deprecated
public class WedgeErrorChecker extends AbstractStructureChecker {

    public WedgeErrorChecker() {
        super(StructureCheckerErrorType.INVALID_WEDGE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        Molecule clone = molecule.clone();
        // Cleaning the clone leaves the original's flags intact for the comparison that follows.
        clone.stereoClean();
        for (int i=0;i<molecule.getBondCount();i++) {
            int bondFlags = molecule.getBond(i).getFlags();
            // 0x30: stereo flag bits of the bond
            if ((bondFlags & 0x30) != 0) {
                // All flag bits are compared, not just the stereo ones, so any change that
                // stereoClean makes to a wedged bond counts.
                if (bondFlags != clone.getBond(i).getFlags()) {
                    bonds.add(molecule.getBond(i));
                }
            }
        }
        // Returns null when nothing differs; otherwise the result has no atoms and counts the
        // bonds.
        return  bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds, errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
    }

}
