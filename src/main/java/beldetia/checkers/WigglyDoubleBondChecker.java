/*
 * Detects double bonds of unspecified cis/trans geometry that are drawn with wiggly ligand bonds.
 * check1 records a clone's getGrinvCC value, then applies CleanUtil.setCTCrossedBond to the clone.
 * If the value changes, it reports every wiggly bond in the original molecule. If the value stays
 * the same, it reports nothing.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * This checker finds wiggly double bonds represented by wiggly bonded
 * ligands, i.e. unknown or unspecified geometric configuration
 * (cis/trans).
 */
@CheckerInfo(name = "Wiggly Double Bond Checker", localMenuName = "Wiggly Double Bond", description = "Detects unspecified double bonds represented by wiggly bonded ligands", noErrorMessage = "No wiggly double bond found", oneErrorMessage = "wiggly double bond found", moreErrorMessage = "wiggly double bonds found", actionStringToken = "wigglydoublebond", helpText = "Checker detects wiggly double bonds (molecules with unknown or unspecified substituent configuration)")
@PublicAPI
public class WigglyDoubleBondChecker extends AbstractStructureChecker {

    public WigglyDoubleBondChecker() {
        super(StructureCheckerErrorType.WIGGLY);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        Molecule mol = molecule.clone();
        // Captured before the crossed-bond conversion so that any change it causes can be
        // detected.
        long grinvcc = mol.getGrinvCC();
        CleanUtil.setCTCrossedBond(mol);
        // The change in getGrinvCC only decides whether anything is reported; it does not say
        // which bonds changed.
        if (mol.getGrinvCC() != grinvcc) {
            List<MolBond> bonds = new ArrayList<MolBond>();
            // Every bond with both stereo bits set is collected, not only those next to a double
            // bond. If none are found, the result is still returned with a count of 0.
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                // both stereo bits set: wiggly bond
                if ((bond.getFlags() & 0x30) == 0x30) {
                    bonds.add(bond);
                }
            }
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds, errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
        }
        return null;
    }

}
