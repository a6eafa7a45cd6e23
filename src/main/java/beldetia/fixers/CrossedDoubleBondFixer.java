/*
 * Converts crossed or straight double bonds to a wiggly ligand bond. It first rewrites the flags
 * of every listed bond and stores each bond's index. If the molecule reports dimension 0, it
 * cleans it, and then it sets a wiggly bond at each stored index.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * Fixes crossed double bonds by marking them unspecified and drawing a wiggly ligand bond instead.
 */
@FixerInfo(
        name = "Convert to Wiggly Double Bond",
        description = "Converts unspecified double bond representation from crossed double bond symbol "
                + "to wiggly bonded ligand bond.",
        actionStringToken = "crossedtowiggly,converttowigglydoublebond")
@PublicAPI
@Deprecated
@Fixes({
		StructureCheckerErrorType.CROSSED_DOUBLE_BOND,
		StructureCheckerErrorType.STRAIGHT_DOUBLE_BOND
})
public class CrossedDoubleBondFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        // Written under mask 448 on each bond in the result.
        int cisOrTrans = 128 + 64;

		List<MolBond> bonds = result.getBonds();
		if (!bonds.isEmpty()) {
			int[] indexes = new int[bonds.size()];
			int i = 0;
			for (MolBond molBond : bonds) {
				molBond.setFlags(cisOrTrans, 448);

				indexes[i++] = result.getMolecule().indexOf(molBond);
			}

			// This check runs once, after all flags are written and before the wiggly bonds are
			// placed.
			if (result.getMolecule().getDim() == 0) {
				Cleaner.clean(result.getMolecule(), 2, null);
			}

			for (int j = 0; j < indexes.length; j++) {
				CleanUtil.setCTWigglyBond(result.getMolecule(), indexes[j]);
			}
		}

        // True is returned in every case, including an empty bond list.
        return true;
    }
}
